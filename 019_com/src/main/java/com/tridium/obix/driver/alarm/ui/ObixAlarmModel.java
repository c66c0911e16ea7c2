/*
 * Defines the table columns for alarm imports already under the device extension, and offers that
 * extension's alarm import type as the only new type to create.
 */
package com.tridium.obix.driver.alarm.ui;

import com.tridium.obix.driver.alarm.BObixAlarmImport;

import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class ObixAlarmModel
  extends MgrModel
{
  public ObixAlarmModel(BObixAlarmManager manager)
  {
    super(manager);
    this.manager = manager;
  }

  /**
   * Table columns based on BObixAlarmImport slots.
   */
  protected MgrColumn[] makeColumns()
  {
    // Keeping name and href here lets ObixAlarmLearn.toRow fill those cells for a discovered row.
    return new MgrColumn[]{
      name = new MgrColumn.Name(),
      href = new MgrColumn.Prop(BObixAlarmImport.href, 1),
      new MgrColumn.Prop(BObixAlarmImport.alarmClass, 1),
      new MgrColumn.Prop(BObixAlarmImport.subscription, 2)
    };
  }

  /**
   * Get the list of new objects to create.
   */
  public MgrTypeInfo[] getNewTypes()
  {
    // An r2 device extension yields BR2AlarmImport here.
    return new MgrTypeInfo[]{MgrTypeInfo.make(manager.getDeviceExt().getAlarmImportType())};
  }

  MgrColumn href;
  MgrColumn name;
  private BObixAlarmManager manager;
}

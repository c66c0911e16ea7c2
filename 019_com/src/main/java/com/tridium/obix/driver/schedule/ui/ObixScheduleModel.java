/*
 * Table model for the schedule manager: it accepts only BObixScheduleExport components, offers
 * that same type as the only new type, and lays out the export's properties as columns. The href
 * column is also kept in a field so that ObixScheduleLearn.toRow can fill the subordinate from a
 * discovered href.
 */
package com.tridium.obix.driver.schedule.ui;

import com.tridium.obix.driver.schedule.BObixScheduleExport;

import javax.baja.sys.BComponent;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * Plain model that just represents the slots of the schedule exports.
 */
public class ObixScheduleModel
  extends MgrModel
{
  public ObixScheduleModel(BObixScheduleManager manager)
  {
    super(manager);
  }

////////////////////////////////////////////////////////////////
// MgrModel
////////////////////////////////////////////////////////////////
  public boolean accept(BComponent c) { return c instanceof BObixScheduleExport; }

  public MgrTypeInfo[] getNewTypes()
  {
    // BObixScheduleExport is the only type offered for new rows, the same single type the learn
    // offers for schedule results.
    return new MgrTypeInfo[] { MgrTypeInfo.make(BObixScheduleExport.TYPE)};
  }

  protected MgrColumn[] makeColumns()
  {
    // The second entry is both placed in the array and stored in the href field, so the field is
    // set only once makeColumns has run.
    return new MgrColumn[]
    {
      new MgrColumn.Name(),
      href = new MgrColumn.Prop(BObixScheduleExport.subordinate,1),
      new MgrColumn.Prop(BObixScheduleExport.supervisor,1),
      new MgrColumn.Prop(BObixScheduleExport.enabled,1),
      new MgrColumn.Prop(BObixScheduleExport.executionTime,1),
      new MgrColumn.Prop(BObixScheduleExport.faultCause,0),
      new MgrColumn.Prop(BObixScheduleExport.subordinateExpires,2),
      new MgrColumn.Prop(BObixScheduleExport.supervisorVersion,2),
      new MgrColumn.Prop(BObixScheduleExport.state,2),
      new MgrColumn.Prop(BObixScheduleExport.lastAttempt,2),
      new MgrColumn.Prop(BObixScheduleExport.lastSuccess,2),
      new MgrColumn.Prop(BObixScheduleExport.lastFailure,2),
    };
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  MgrColumn href;
}

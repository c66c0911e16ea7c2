/*
 * Workbench manager view for schedule exports. When loaded on a BScheduleDeviceExt it keeps that
 * extension, and it supplies a ScheduleExportController for the export command and a
 * ScheduleExportModel for the table of exports.
 */
package javax.baja.schedule.driver.ui;

import javax.baja.schedule.driver.BScheduleDeviceExt;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;

/**
 * BScheduleExportManager
 *
 */
public class BScheduleExportManager
   extends BAbstractManager
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScheduleExportManager.class);

////////////////////////////////////////////////////////////////
// BAbstractManager overrides
////////////////////////////////////////////////////////////////

  public void doLoadValue(BObject value, Context cx)
  {
    super.doLoadValue(value, cx);
    // The cast throws a ClassCastException unless the loaded value is a BScheduleDeviceExt. The
    // base load runs first, so the manager is already loaded when the field is set.
    devicelet = (BScheduleDeviceExt)value;
  }

  protected MgrController makeController()
  {
    return new ScheduleExportController(this);
  }

  protected MgrModel makeModel()
  {
    return new ScheduleExportModel(this);
  }
  
////////////////////////////////////////////////////////////////
// Devicelet
////////////////////////////////////////////////////////////////
 
  protected BScheduleDeviceExt devicelet;
}

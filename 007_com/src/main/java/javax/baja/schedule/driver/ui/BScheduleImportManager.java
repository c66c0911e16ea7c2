/*
 * Workbench manager view for schedule imports, and the counterpart of the export manager. Loaded
 * on a BScheduleDeviceExt, it pairs a ScheduleImportController, which runs the import command,
 * with a ScheduleImportModel, which lists the schedules that carry an import extension.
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
 * BScheduleImportManager
 *
 */
public class BScheduleImportManager 
   extends BAbstractManager
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScheduleImportManager.class);
  
////////////////////////////////////////////////////////////////
// BAbstractManager overrides
////////////////////////////////////////////////////////////////

  public void doLoadValue(BObject value, Context cx)
  {                                                                       
    super.doLoadValue(value, cx);
    // Keeps the loaded extension for this manager. The cast throws a ClassCastException for any
    // other value, after the base load has already run.
    devicelet = (BScheduleDeviceExt)value;
  }

  /**
   * Both factories pass this manager along, so the controller reaches the model through it, as in
   * getManager().getModel().
   */
  protected MgrController makeController()
  {                    
    return new ScheduleImportController(this);                                     
  }                        
                             
  protected MgrModel makeModel()                   
  {      
    return new ScheduleImportModel(this);                             
  }
  
////////////////////////////////////////////////////////////////
// Devicelet
////////////////////////////////////////////////////////////////
 
  protected BScheduleDeviceExt devicelet;
}

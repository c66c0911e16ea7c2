package javax.baja.schedule.driver.ui;

import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.util.BDescriptor;
import javax.baja.schedule.driver.BScheduleDeviceExt;
import javax.baja.schedule.driver.BScheduleExport;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * ScheduleExportModel
 *
 */
public class ScheduleExportModel extends MgrModel
{  
  public int getSubscribeDepth()
  {
    // Subscribe three levels deep so values nested below each export, such as the execution time
    // trigger mode, stay live in the table.
    return 3;
  }

////////////////////////////////////////////////////////////////
// Class list
////////////////////////////////////////////////////////////////
  /** 
   * Function which gets the list of new types which
   * can be added into the Folder.  If the set is large
   * let this return an empty array so the user must
   * select types from the Palette sidebar.  The array can
   * be "modified and reused" or "created fresh each time".
   */
  public MgrTypeInfo[] getNewTypes()                 
  {
    // Empty, so this manager offers no New command types; exports are added elsewhere.
    return new MgrTypeInfo[] { };
  }

  /** Only BScheduleExport components are included.  */
  public Type[] getIncludeTypes()                    
  {
    return new Type[] { BScheduleExport.TYPE };          
  }
  
////////////////////////////////////////////////////////////////
// Initialization
////////////////////////////////////////////////////////////////
                                    
  public void load(BComponent c)
  {
    // Set before super.load so the field is ready for anything the load triggers.
    devicelet = (BScheduleDeviceExt)c; // use direct c cast
    super.load(c);
  }

  
////////////////////////////////////////////////////////////////
// Columns
////////////////////////////////////////////////////////////////

  protected MgrColumn[] makeColumns()                
  {
    // Configure table here
    return new MgrColumn[]                           
    {
      new MgrColumn.Prop(BScheduleExport.supervisorId, 4),
      new MgrColumn.Prop(BScheduleExport.state, 4),
      new MgrColumn.Prop(BScheduleExport.status, 4),
      new MgrColumn.Prop(BScheduleExport.enabled, 3),
      new MgrColumn.PropPath(BDescriptor.executionTime.getDefaultDisplayName(null), timePath, 3),
      new MgrColumn.Prop(BScheduleExport.lastAttempt, 6),
      new MgrColumn.Prop(BScheduleExport.lastSuccess, 4),
      new MgrColumn.Prop(BScheduleExport.lastFailure, 6),
      new MgrColumn.Prop(BScheduleExport.faultCause, 6),
    };
  }

////////////////////////////////////////////////////////////////
// Cast
////////////////////////////////////////////////////////////////
  
  private static final BScheduleExport x(Object row) 
  { 
    // Throws ClassCastException for any row that is not a BScheduleExport.
    return (BScheduleExport)row;
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  public ScheduleExportModel(BScheduleExportManager m)       
  { 
    super(m); 
  }

  BScheduleDeviceExt devicelet;
  /**
   * Path from an export to its execution time trigger, then to that trigger's triggerMode
   * property.
   */
  static Property[] timePath = new Property[] { BDescriptor.executionTime, BTimeTrigger.triggerMode};

}

/*
 * Table model for the import manager. It lists schedules that carry a schedule import extension,
 * offers six schedule types to add, and gives each new schedule an import extension made by the
 * loaded device extension, so the new schedule shows up in the list. Most columns read and write
 * slots of that extension rather than of the schedule, through the Ext column, while TimeCol edits
 * the trigger mode of the extension's execution time trigger. load must run before newInstance,
 * because newInstance uses the device extension that load stores.
 */
package javax.baja.schedule.driver.ui;

import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.control.trigger.BTriggerMode;
import javax.baja.driver.util.BDescriptor;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BBooleanSchedule;
import javax.baja.schedule.BCalendarSchedule;
import javax.baja.schedule.BEnumSchedule;
import javax.baja.schedule.BNumericSchedule;
import javax.baja.schedule.BStringSchedule;
import javax.baja.schedule.BTriggerSchedule;
import javax.baja.schedule.driver.BScheduleDeviceExt;
import javax.baja.schedule.driver.BScheduleImportExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * ScheduleImportModel
 *
 */
public class ScheduleImportModel extends MgrModel
{  
  public int getSubscribeDepth()
  {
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
    return new MgrTypeInfo[]                         
    {
      MgrTypeInfo.make(BBooleanSchedule.TYPE),                         
      MgrTypeInfo.make(BNumericSchedule.TYPE),                         
      MgrTypeInfo.make(BEnumSchedule.TYPE),                         
      MgrTypeInfo.make(BStringSchedule.TYPE),                         
      MgrTypeInfo.make(BCalendarSchedule.TYPE),
      MgrTypeInfo.make(BTriggerSchedule.TYPE)
    };                              
  }

  /** Include all schedule types.  */
  public javax.baja.sys.Type[] getIncludeTypes()                    
  {
    return new javax.baja.sys.Type[] { BAbstractSchedule.TYPE };          
  }

////////////////////////////////////////////////////////////////
// Accept
////////////////////////////////////////////////////////////////
  
  public boolean accept(BComponent c)
  {
    // A component is listed only if ext() finds an import extension for it. For example, a
    // schedule added without one is left out of the table.
    boolean accept = false;
    BScheduleImportExt isx = ext(c);
    if (isx!=null) accept = true;                
    return accept;
  }
  
////////////////////////////////////////////////////////////////
// Initialization
////////////////////////////////////////////////////////////////
                                    
  public void load(BComponent c)
  {
    // newInstance reads this field, so load must have run before any schedule is added. The cast
    // fails for anything but a BScheduleDeviceExt.
    devicelet = (BScheduleDeviceExt)c; // use direct c cast
    super.load(c);
  }
  
 public BComponent newInstance(MgrTypeInfo typeToAdd)
    throws Exception
  {
    BAbstractSchedule sched = (BAbstractSchedule) typeToAdd.newInstance();
    // The new schedule gets its import extension under the name "ext", made by the device
    // extension, so accept admits it to the table.
    sched.add("ext", devicelet.makeImportExt());
    return sched;
  }
  
////////////////////////////////////////////////////////////////
// Columns
////////////////////////////////////////////////////////////////

  protected MgrColumn[] makeColumns()                
  {
    // Configure table here
    return new MgrColumn[]                           
    {
      nameCol = new MgrColumn.Name(),
      new MgrColumn.Type(4),
      // NOTE we want to access supervisorId and state of the ext component, not the model
      idCol = new Ext(BScheduleImportExt.supervisorId, 1),
      new Ext(BScheduleImportExt.state, 4),
      new Ext(BScheduleImportExt.status, 4),
      new Ext(BScheduleImportExt.enabled, 3),
      new TimeCol(2),
      new Ext(BScheduleImportExt.lastAttempt, 6),
      new Ext(BScheduleImportExt.lastSuccess, 4),
      new Ext(BScheduleImportExt.lastFailure, 6),
      new Ext(BScheduleImportExt.faultCause, 6),
    };
  }

  private static final BScheduleImportExt ext(Object row) 
  { 
    // Casts the row to BAbstractSchedule and asks BScheduleDeviceExt for its import extension.
    // Rows that passed accept have one, because accept uses this same lookup.
    return BScheduleDeviceExt.getExt((BAbstractSchedule)row);
  }

  public MgrColumn nameCol;
  public Ext idCol;

////////////////////////////////////////////////////////////////
// Ext
////////////////////////////////////////////////////////////////
  
  public static
  class Ext
    extends MgrColumn
  {
   
   public Ext(Property prop, int align)
   {
     // The column header is the property's default display name. The property is read on each
     // row's import extension, not on the schedule.
     super(prop.getDefaultDisplayName(null),align);
     this.prop = prop;
   }

    
    public Object get(Object row) { return ext(row).get(prop); }
    
    public BValue load(MgrEditRow row) 
    { 
      // Hands the editor a copy, so editing does not change the live extension until save.
      return ((BValue)get(row.getTarget())).newCopy(); 
    }                                                       
    public void save(MgrEditRow row, BValue newVal, Context cx)
    {                
      BScheduleImportExt ext = ext(row.getTarget());    
      BValue oldVal = ext.get(prop);                      
      // Writes only when the new value is not equivalent to the current one. It stores a copy, so
      // the edit row's value is not shared with the component.
      if (!oldVal.equivalent(newVal))              
        ext.set(prop, newVal.newCopy(), cx);
    } 


   public BWbEditor toEditor(MgrEditRow[] rows, int column, BWbEditor editor)
   {      
     // The editor is built from the first selected row's slot facets and current value, even when
     // several rows are selected.
     BScheduleImportExt ext = ext(rows[0].getTarget());
     BFacets f = ext.getSlotFacets(prop);
     BWbFieldEditor fe = BWbFieldEditor.makeFor(ext.get(prop), f);
     fe.loadValue(ext.get(prop));
     return fe;
   }
 
   public void fromEditor(MgrEditRow[] rows, int column, BWbEditor e)
     throws Exception
   {

     BWbFieldEditor fe = (BWbFieldEditor)e;
     BValue val = (BValue)fe.saveValue();                       
     // The single edited value is applied to the cell of every selected row.
     for(int i = 0; i<rows.length; i++) rows[i].setCell(column, val);           
   }

    
    Property prop;
  }


////////////////////////////////////////////////////////////////
// TimeCol
////////////////////////////////////////////////////////////////
  
  public static
  class TimeCol
    extends MgrColumn
  {
   

    public TimeCol(int align)
    {
      // The header reuses the execution time property's display name. The cell shows the trigger
      // mode of the import extension's execution time trigger.
      super(BDescriptor.executionTime.getDefaultDisplayName(null),align);
    }
    
    public Object get(Object row) { return trig(row).getTriggerMode(); }

    public BValue load(MgrEditRow row) 
    { 
      return trig(row.getTarget()).getTriggerMode().newCopy(); 
    }                                                       
    public void save(MgrEditRow row, BValue newVal, Context cx)
    {                
      BScheduleImportExt ext = BScheduleDeviceExt.getExt((BAbstractSchedule)row.getTarget());    
      BValue oldVal = trig(row.getTarget()).getTriggerMode();
      // Compares with equals and sets a copy of the new mode only when the two differ.
      if (!oldVal.equals(newVal))                              
        trig(row.getTarget()).setTriggerMode((BTriggerMode)newVal.newCopy());
    } 


   public BWbEditor toEditor(MgrEditRow[] rows, int column, BWbEditor editor)
   { 
     // All selected rows must share the same trigger mode class
     BTriggerMode mode = trig(rows[0].getTarget()).getTriggerMode(); 
     Class modeClass = mode.getClass();                                
     for(int i = 1; i<rows.length; i++)                              
     {                         
       BTriggerMode modei = trig(rows[i].getTarget()).getTriggerMode(); 
       // If any row's mode class differs from the first row's, the method returns null and no
       // editor is offered.
       if (modei.getClass() != modeClass) return null;
     }               
     BFacets f;      
     // A single row uses that trigger's own slot facets. Several rows use the property's default
     // facets.
     if (rows.length==1)
       f = trig(rows[0].getTarget()).getSlotFacets(BTimeTrigger.triggerMode);  
     else
       f = BTimeTrigger.triggerMode.getFacets();
     BWbFieldEditor fe = BWbFieldEditor.makeFor(mode, f);        
     // Loads the first row's mode. The class check above guarantees that it has the same class as
     // every other row's mode.
     fe.loadValue(trig(rows[0].getTarget()).getTriggerMode());
     return fe;                 
   }

   public void fromEditor(MgrEditRow[] rows, int column, BWbEditor e)
     throws Exception
   {

     BWbFieldEditor fe = (BWbFieldEditor)e;
     BValue val = (BValue)fe.saveValue();                       
     for(int i = 0; i<rows.length; i++) rows[i].setCell(column, val);           
   }

  private final BTimeTrigger trig(Object o) 
  { 
    // Expects the schedule to have an import extension, which every row admitted by accept has.
    return BScheduleDeviceExt.getExt((BAbstractSchedule)o).getExecutionTime();
  }

    
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  public ScheduleImportModel(BScheduleImportManager m)       
  { 
    super(m);       
  }

  /**
   * The device extension the model was loaded on. newInstance asks it for each new schedule's
   * import extension.
   */
  BScheduleDeviceExt devicelet;

}

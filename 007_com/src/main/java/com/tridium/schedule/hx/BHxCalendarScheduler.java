package com.tridium.schedule.hx;

import javax.baja.hx.HxOp;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BCalendarSchedule;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHxCalendarScheduler is the Hx view of a BCalendarSchedule,
 * laid out like the special events view.
 */
public class BHxCalendarScheduler
  extends BHxSpecialEvents
{

////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////
  
  public static final BHxCalendarScheduler INSTANCE = new BHxCalendarScheduler();
  
  /**
   * Assigned only in the static initializer at the end of the class.
   */
  public static final Type TYPE;

  ////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
  
  protected BHxCalendarScheduler() {}

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  
  /**
   * Get the schedule to use for showing the days schedule.
   */
  public BAbstractSchedule getDaysSchedule(BAbstractSchedule sched, HxOp op)
  {
    // A calendar schedule acts as its own day schedule, so the input is returned as is with no
    // lookup.
    return sched;
  }

  /**
   * Return how to show the view title for the daySummary.
   */
  protected String getViewTitle(HxOp op)
  {
    return lex("HxCalendarScheduler.displayName", op);
  }

  /**
   * Return the child schedules to layout in the view.  Does not include the
   * children of any child schedules.
   */
  protected BAbstractSchedule[] getChildSchedules(HxOp op)
  {
    // The cast assumes this view is only used on a BCalendarSchedule; any other object throws
    // ClassCastException.
    BCalendarSchedule sched = (BCalendarSchedule)op.get();
    // Only direct children of type BAbstractSchedule are returned, and their children are left
    // out; the class is resolved once and then cached.
    return (BAbstractSchedule[])sched.getChildren(abstractScheduleClass == null ? abstractScheduleClass = class_("[Ljavax.baja.schedule.BAbstractSchedule;", false) : abstractScheduleClass);
  }

  // resolves a class through its array type name
  static Class class_(String name, boolean array)
  {
    try
    {
      Class cls = Class.forName(name);
      // Unwraps the array type so that getChildren receives the element class.
      if (!array) cls = cls.getComponentType();
      return cls;
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /**
   * Filled on first use by getChildSchedules, and null until then.
   */
  static Class abstractScheduleClass;
  
  static 
  { 
    TYPE = Sys.loadType(BHxCalendarScheduler.class);
  }
}

/*
 * A widget shell created without a shell manager that holds one widget and records a last-modified
 * time per widget in a weak-keyed map. setModified stamps a widget with the current clock time,
 * and getLastModified returns that stamp or BAbsTime.DEFAULT when there is none. It also answers
 * fw id 302 with the binder given through setBinder and passes every other id to the parent.
 */
package com.tridium.hx.px;

import com.tridium.ui.Binder;

import java.util.Map;
import java.util.WeakHashMap;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;

public class BHxWidgetShell
  extends BWidgetShell
{
  ///////////////////////////////////////////////////////////////////
  // Public BHxWidgetShell Methods
  ///////////////////////////////////////////////////////////////////
  
  /** Create new widget shell wrapping given widget */
  public BHxWidgetShell(BWidget widget)
  {
    super((com.tridium.ui.ShellManager)null);
    initFields();
    // The widget is added with a null name.
    add(null, widget);
  }
  
  /** Set last modified for given widget to now */
  public void setModified(BWidget w)
  {
    // Each call overwrites the widget's previous stamp.
    timestamps.put(w, Clock.time());
  }
  
  /** Get last modified time for widget */
  public BAbsTime getLastModified(BWidget w)
  {
    BAbsTime time = (BAbsTime)timestamps.get(w);
    // A widget that was never stamped reports BAbsTime.DEFAULT.
    return time == null ? BAbsTime.DEFAULT : time;
  }

////////////////////////////////////////////////////////////////
// Binder
////////////////////////////////////////////////////////////////
  
  void setBinder(Binder b) { binder = b; }
  
  @Override
  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    switch (id)
    {
      // request for this shell's binder
      case 302:
        // This is null until setBinder is called.
        return binder;
    }
    return super.fw(id, a, b, c, d);
  }


  ////////////////////////////////////////////////////////////////
  // Class
  ////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxWidgetShell.class);
  
  /**
   * Default constructor.
   */
  public BHxWidgetShell()
  {
    super((com.tridium.ui.ShellManager)null);
    initFields();
  }

  /**
   * The argument is ignored, so this behaves exactly like the default constructor.
   */
  protected BHxWidgetShell(Object o)
  {
    super((com.tridium.ui.ShellManager)null);
    initFields();
  }
  
  ////////////////////////////////////////////////////////////////
  // Implementation
  ////////////////////////////////////////////////////////////////
  
  private final void initFields()
  {
    binder = null;
    // The map holds its keys weakly, so stamps do not keep widgets alive. Every constructor calls
    // this method, so the map is never null.
    timestamps = new WeakHashMap();  
  }  

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private Binder binder;
  private Map    timestamps;

}

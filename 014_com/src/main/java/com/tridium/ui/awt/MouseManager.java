/*
 * Turns AWT mouse events on a shell into BMouseEvents for the widget under the pointer or the
 * widget that took the press. over tracks the widget under the pointer for ENTERED and EXITED.
 * active holds the pressed widget, which receives RELEASED, DRAGGED and PULSED until the release.
 * fire converts points to widget coordinates, records the last point and modifiers, and adds
 * synthetic events when there is no mouse. Two shared daemon threads deliver hover and repeating
 * pulse callbacks to whichever manager last registered itself in the static hoverManager or
 * pulseManager.
 */
package com.tridium.ui.awt;

import com.tridium.sys.Nre;
import com.tridium.ui.BNiagaraWidgetApplication;
import com.tridium.ui.UiEnv;

import java.awt.event.MouseEvent;

import javax.baja.gx.Point;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;

/**
 * MouseManager manages the mouse event logic 
 * for AwtShellManager.
 */
public class MouseManager
{           
  final void process(MouseEvent event)
  {    
    // notify that the user is interacting
    BNiagaraWidgetApplication.inputActivity();
    
    // if the mouse event gets consumed by the popup, then we are done
    if (NPopup.cancel(event)) return;
    
    // route mouse event to handler
    switch(event.getID())
    {
      // Other ids, such as clicks and wheel events, are ignored here.
      case MouseEvent.MOUSE_PRESSED: pressed(event); break;                                  
      case MouseEvent.MOUSE_RELEASED: released(event); break;
      case MouseEvent.MOUSE_EXITED: exited(event); break;
      case MouseEvent.MOUSE_MOVED: moved(event); break;
      case MouseEvent.MOUSE_DRAGGED: dragged(event); break;
    }
  }
  
  public BWidget over()
  {
    return over;
  }
  

  public int lastX() { return lastX; }
  public int lastY() { return lastY; }
  

  public void setMouseOverride(IMouseOverride override) {
    this.override = override;
  }


  private final void pressed(MouseEvent event)
  {    
    BWidget target = getTarget(event);
    
    // May be null when no widget under the pointer accepts input; later fire calls then do
    // nothing.
    active = target;                     
          
    // remember the pressed point for drag detection
    pressX = event.getX();
    pressY = event.getY();
    // Reset on each press so DRAG_STARTED can fire once per press.
    this.firedDragStarted = false;
    
    fire(PRESSED, event, target);
    startPulse();
  }

  /**
   * One-shot: when set, the next release is not delivered to active and the flag is cleared.
   */
  public boolean holdRelease;
  
  private final void released(MouseEvent event)
  {                
    stopPulse();
    if (holdRelease)
      holdRelease = false;
    else
      fire(RELEASED, event, active);
               
    BWidget target = getTarget(event);
    // After a release over a different widget, that widget gets ENTERED and the previous over gets
    // EXITED, since drags only report to active.
    if (target != active)
    {
      if (target != null)
        fire(ENTERED, event, target);  
      if (over != target)
      {
        if (over != null)
          fire(EXITED, event, over);         
      }
      over = target;       
    }        
    active = null;
  }

  // exit the widget currently under the mouse
  private final void exited(MouseEvent event)
  {
    if (over != null)
      fire(EXITED, event, over);
    over = null;
  }
  
  /**
   * Repeats the last pointer position as a move so over is refreshed without real mouse motion. It
   * is skipped while an enabled active widget has widget support.
   */
  void checkOver()
  {
    // leave the active widget alone while it has widget support
    if (active != null && active.isEnabled() && active.widgetSupport(null) != null)
      return;
      
    // send a synthetic MouseMoved at the last recorded point
    // to update the widget under the cursor
    MouseEvent me = new MouseEvent(shellManager, MouseEvent.MOUSE_MOVED, 
        System.currentTimeMillis(), this.lastModifiers, this.lastX, this.lastY, 0, false);
        
    moved(me);
  }

  private final void moved(MouseEvent event)
  {    
    BWidget target = getTarget(event);         
    // Crossing into another widget fires EXITED before ENTERED and refreshes the cursor. Staying
    // over the same widget fires MOVED.
    if (target != over)
    {  
      if (over != null) fire(EXITED, event, over);
      if (target != null) fire(ENTERED, event, target);
      over = target;
      shellManager.updateMouseCursor();
    }
    else
    {      
      if(target != null) fire(MOVED, event, target);
    }    
  }

  private final void dragged(MouseEvent event)
  {                   
    BWidget target = getTarget(event);                
    
    // During a drag only active gets ENTERED or EXITED, depending on whether the pointer is back
    // over it. over still follows the pointer.
    if (target != over)
    {
      if (target == active)
        fire(ENTERED, event, active);
      else
        fire(EXITED, event, active);
           
      over = target;
    }
    
    fire(DRAGGED, event, active);
    
    if (!firedDragStarted)
    {
      int x = event.getX();      
      int y = event.getY();
      
      // Example: press at (100,100) and drag to (108,111) gives dx=8 and dy=11; the max 11 exceeds
      // 10, so DRAG_STARTED fires. At (110,105) the max is 10, so it does not.
      int dx = x - pressX;      
      dx = dx < 0 ? -dx : dx;
      
      int dy = y - pressY;
      dy = dy < 0 ? -dy : dy;
      
      if (Math.max(dx, dy) > DRAG_TOLERANCE)
      {
        firedDragStarted = true;
        BWidget activeW = active;
        if (activeW != null)
        {
          // Uses the press point, not the current one, so the widget sees where the drag began.
          Point p = new Point(pressX, pressY);
          shellManager.shellToWidget(activeW, p); 
          
          fire(new BMouseEvent(DRAG_STARTED, activeW, 
              event.getWhen(), 
              lastModifiers, p.x, p.y, -1, false));
        }  
      }
    }
  }
  
///////////////////////////////////////////////////////////////////////////
// Callbacks
///////////////////////////////////////////////////////////////////////////   

  private final void hover()
  {    
    // Fires at the last recorded shell point, converted into the hovered widget's coordinates.
    BWidget target = over;
    if (target != null)
    {
      Point p = new Point(lastX, lastY);
      shellManager.shellToWidget(target, p);
      fire(new BMouseEvent(HOVER, target, lastModifiers, p.x, p.y, -1, false));
    }
  }
  
  private final void pulse()
  {           
    // Pulses go to the pressed widget only, and also advance any drag operation in progress.
    BWidget target = active;
    if (target != null)
    {
      Point p = new Point(lastX, lastY);
      shellManager.shellToWidget(target, p);
      fire(new BMouseEvent(PULSED, target, lastModifiers, p.x, p.y, -1, false));
      DragOperation drag = AwtShellManager.dragOperation;
      if (drag != null) drag.pulse();
    }
  }            
        
///////////////////////////////////////////////////////////////////////////
// Fire
///////////////////////////////////////////////////////////////////////////
       
  public BMouseEvent fire(int id, MouseEvent event, BWidget target)
  {    
    // Returns null and fires nothing for a null target.
    if (target == null) return null;
    
    try
    {                         
      // without a mouse, send entered and moved before a press
      if (!UiEnv.get().hasMouse())
      {
        // With no mouse, a press is preceded by ENTERED and MOVED so widgets see the usual
        // sequence.
        if (id == PRESSED)
        {
          fire(ENTERED, event, target);
          fire(MOVED, event, target);
        }
      }
      
      // Stored in shell coordinates, before conversion, for hover, pulse and checkOver.
      this.lastX = event.getX();
      this.lastY = event.getY();
      this.lastModifiers = event.getModifiers();
      
      // convert to widget point
      Point p = new Point(event.getX(), event.getY());      
      shellManager.shellToWidget(target, p);

      // create bMouseEvent
      BMouseEvent bEvent;
      if (id == WHEEL)
      {
        bEvent = ((AwtUiEnv)AwtUiEnv.get()).makeMouseWheelEvent(id, event, target, p);
      }
      else
      {
        boolean trigger = event.isPopupTrigger();
        // When the override reports a popup trigger, button 1 is swapped for button 3 in
        // lastModifiers, and this change persists. On release the trigger is forced true and the
        // override is told.
        if (override != null && override.isPopupTrigger())
        {
          if (id == RELEASED) 
          {
            trigger = true;
            override.mouseReleased();
          }
          lastModifiers &= ~MouseEvent.BUTTON1_MASK;
          lastModifiers |= MouseEvent.BUTTON3_MASK;          
        }
        bEvent = new BMouseEvent(id, target, event.getWhen(), 
                                 lastModifiers, p.x, p.y, 
                                 event.getClickCount(), trigger);
      }
      
      // fire event      
      fire(bEvent);

      // start a hover
      if (id == ENTERED)
        startHover();
        
      // without a mouse, send exited after a release
      if (!UiEnv.get().hasMouse())
      {
        // With no mouse, a release is followed by EXITED because no exit event would ever come.
        if (id == RELEASED)
          fire(EXITED, event, target);
      }
        
      return bEvent;
    }
    catch(Throwable e)
    {
      e.printStackTrace();
      return null;
    }
  }      
  
  /**
   * A throwing mouse handler is printed and swallowed.
   */
  private final void fire(BMouseEvent bEvent)
  {                  
    try
    {
      BWidget target = bEvent.getWidget();      
      target.fireMouseEvent(bEvent);
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  private final BWidget getTarget(MouseEvent event)
  {                                        	 
    // lookup widget at the event's point	
    Point p = new Point(event.getX(), event.getY());
    BWidget w = shellManager.widgetAt(p, true);
		
    // find first parent which is interaction candidate
    while(w != null && !(w.receiveInputEvents()))
      w = w.getParentWidget();                           
                                  	    	                                  
    return w;
  }
      
///////////////////////////////////////////////////////////////////////////
// Utils
///////////////////////////////////////////////////////////////////////////         
      
  private final String eventIdToString(int id)
  {
    switch(id)
    {
      case PRESSED: return "Pressed";
      case RELEASED: return "Released";
      case MOVED: return "Moved";
      case ENTERED: return "Entered";
      case EXITED: return "Exited";
      case DRAGGED: return "Dragged";
      default: return "????";
    }
  }
  
  private final String toString(BMouseEvent event, BWidget target)
  {
    switch(event.getId())
    {
      case PRESSED: return "Pressed:  " + target;
      case RELEASED: return "Released: " + target;
      case MOVED: return "Moved:    " + target;
      case ENTERED: return "Entered:  " + target;
      case EXITED: return "Exited:   " + target;
      case DRAGGED: return "Dragged:  " + target;
      default: return "????";
    }
  }                         
        
///////////////////////////////////////////////////////////////////////////
// Hover
///////////////////////////////////////////////////////////////////////////        

  private final void startHover()
  {                         
    // Interrupting wakes the hover thread from its sleep, which restarts the HOVER_MILLIS
    // countdown for this manager.
    hoverThread.interrupt();
    hoverManager = this;            
    synchronized(hoverThread) { hoverThread.notifyAll(); }
  }                  

  private final void stopHover()
  {
    hoverManager = null;
  }
  
  /**
   * The widget argument is ignored; the hover timer simply restarts.
   */
  void resetHover(BWidget w) 
  { 
    // restart the hover timer
    startHover();
  }
  
  /**
   * PRESSED through WHEEL equal the AWT MouseEvent ids; PULSED, DRAG_STARTED and HOVER are extra
   * ids.
   */
  public static final int PRESSED = 501;
  public static final int RELEASED = 502;
  public static final int ENTERED = 504;
  public static final int EXITED = 505;
  public static final int MOVED = 503;  
  public static final int DRAGGED = 506;
  public static final int WHEEL = 507;
  public static final int PULSED = 510;
  public static final int DRAG_STARTED = 511;
  public static final int HOVER = 512;
  
  /**
   * A pulse fires when the press is registered, again after 700 ms, then every 150 ms until
   * release. A new interrupt resets the gap to 700 ms.
   */
  static final int FIRST_PULSE_MILLIS = 700;
  static final int PULSE_MILLIS = 150;
  static final int DRAG_TOLERANCE = 10;

  private static class HoverThread extends Thread
  {
    /**
     * Each cycle sleeps HOVER_MILLIS, calls hover on the registered manager, then sleeps without
     * end until startHover interrupts it.
     */
    public void run()
    {
      while(true)
      {
        try
        {
          sleep(HOVER_MILLIS);
          if (hoverManager != null)
          {          
            try { hoverManager.hover(); }
            catch(Throwable e) { e.printStackTrace(); }
          }
          sleep(Long.MAX_VALUE);
        }
        catch(InterruptedException e) { }
        catch(Throwable e) { e.printStackTrace(); }
      }
    }    
    
    HoverThread() 
    { 
      // Daemon, so it does not keep the JVM alive.
      super(Nre.mainThreadGroup, "Ui:HoverThread");
      this.setDaemon(true);
    }
  }  
  
  static final int HOVER_MILLIS = FIRST_PULSE_MILLIS;

  /**
   * Static and shared: only the manager that started the hover or pulse last receives callbacks.
   */
  static MouseManager hoverManager = null;
  static final HoverThread hoverThread = new HoverThread();

  static
  {
    hoverThread.start();
  }
  
///////////////////////////////////////////////////////////////////////////
// Pulse
///////////////////////////////////////////////////////////////////////////

  private final void startPulse()
  {
    pulseThread.interrupt();
    pulseManager = this;
  }

  private final void stopPulse()
  {
    pulseManager = null;
  }

  private static class PulseThread extends Thread
  {
    public void run()
    {      
      while(true)
      {
        try
        {
          synchronized(this)
          {
            while(pulseManager == null)
            {
              pulseTime = FIRST_PULSE_MILLIS;
              // Waits here while no press is active, with the delay reset for the next press.
              wait();
            }          
          }
          
          if (pulseManager != null)
          {          
            try { pulseManager.pulse(); }
            catch(Throwable e) { e.printStackTrace(); }
          }

          sleep(pulseTime);
          // After the first gap, later pulses use the short interval.
          pulseTime = PULSE_MILLIS;
        }
        catch(InterruptedException e) { pulseTime = FIRST_PULSE_MILLIS; }
        catch(Throwable e) { e.printStackTrace(); }
      }
    }

    private int pulseTime;

    PulseThread() 
    { 
      super(Nre.mainThreadGroup, "Ui:PulseThread");
      this.setDaemon(true);
    }
  }

  static MouseManager pulseManager = null;
  static final PulseThread pulseThread = new PulseThread();

  static
  {
    pulseThread.start();
  }
  
///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////
  
  MouseManager(AwtShellManager shellManager) 
  { 
    this.shellManager = shellManager;
  }
           
  AwtShellManager shellManager;
  /**
   * Widget currently under the pointer, kept for ENTERED and EXITED pairing and for hover.
   */
  BWidget over;               // widget under mouse        
  BWidget active;             // widget active due to press
  int lastX;                  // last recorded mouse point
  int lastY;                  
  int lastModifiers;          
  int pressX;                 // last recorded pressed point
  int pressY;
  boolean firedDragStarted;  
  /**
   * Optional hook that can turn a plain press into a popup trigger.
   */
  IMouseOverride override;
  
  public static interface IMouseOverride
  {
    public boolean isPopupTrigger();
    
    public void mouseReleased();
  }                                   

}

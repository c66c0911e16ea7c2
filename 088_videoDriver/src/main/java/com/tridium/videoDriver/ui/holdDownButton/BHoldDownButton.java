package com.tridium.videoDriver.ui.holdDownButton;

import javax.baja.gx.BImage;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

/**
 * BHoldDownButton provides a hold down button. 
 * It sends events when the button is pressed, while it is held down
 * (once per keepDownInterval) and when it is released.
 *
 */

public class BHoldDownButton extends BButton

{

  /**
   * Target whose fire() carries the press and release events; when no manager widget is given, the
   * button fires on itself.
   */
  public final BWidget mgrWidget;
  protected void initVisual() { }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  private final void initTicket() 
  {
    // Starting with no ticket lets mousePressed and mouseReleased tell whether a repeat check has
    // ever been scheduled.
    checkMouseStillPressedTicket = null;
  }

  /**
   * Contruct a Button with given value for the
   * button's text and image.  The image may be used to render the
   * an icon for the button.
   * @param mgrWidget - the main application widget to be used for firing
   * @param topic - topic to fire the mouse events on
   * @param mousePressedEvt - value to send when the mouse is pressed
   * @param mouseReleasedEvt - value to send when the mouse is released
   * @param text - button text to display
   * @param image - image to display
   */
  public BHoldDownButton(BWidget mgrWidget,
                     Topic topic,
                     BValue mousePressedEvt,
                     BValue mouseReleasedEvt,
                     String text,
                     BImage image)
  {
    super(image, text);
    initTicket();
    if (mgrWidget == null)
      {
        // A null manager widget falls back to this button, so fire() is never called on null.
        this.mgrWidget = this;
      }
    else
      {
        this.mgrWidget = mgrWidget;
      }

    this.topic = topic;
    this.mousePressedEvt = mousePressedEvt;
    this.mouseReleasedEvt = mouseReleasedEvt;
    initVisual();
  }

  /**
   * Construct a Button with a given value for the
   * button's text.
   * @param mgrWidget - the main application widget to be used for firing
   * @param topic - topic to fire the mouse events on
   * @param mousePressedEvt - value to send when the mouse is pressed
   * @param mouseReleasedEvt - value to send when the mouse is released
   * @param text - button text to display
   */
  public BHoldDownButton(BWidget mgrWidget,
                         Topic topic,
                         BValue mousePressedEvt,
                         BValue mouseReleasedEvt,
                         String text)
  {
    super(text);
    initTicket();
    if (mgrWidget == null)
      {
        this.mgrWidget = this;
      }
    else
      {
        this.mgrWidget = mgrWidget;
      }

    this.topic = topic;
    this.mousePressedEvt = mousePressedEvt;
    this.mouseReleasedEvt = mouseReleasedEvt;
    initVisual();
  }

  /**
   * Contruct a Button with given value for the
   * button's image.  The image may be used to render the
   * an icon for the button.
   * @param mgrWidget - the main application widget to be used for firing
   * @param topic - topic to fire the mouse events on
   * @param mousePressedEvt - value to send when the mouse is pressed
   * @param mouseReleasedEvt - value to send when the mouse is released
   * @param image - image to display
   */
  public BHoldDownButton(BWidget mgrWidget,
                         Topic topic,
                         BValue mousePressedEvt,
                         BValue mouseReleasedEvt,
                         BImage image)
  {
    super(image);
    initTicket();
    if (mgrWidget == null)
      {
        this.mgrWidget = this;
      }
    else
      {
        this.mgrWidget = mgrWidget;
      }

    this.topic = topic;
    this.mousePressedEvt = mousePressedEvt;
    this.mouseReleasedEvt = mouseReleasedEvt;
    initVisual();
  }

  /**
   * Construct a new button with a null value for the
   * button's text.
   * @param mgrWidget - the main application widget to be used for firing
   * @param topic - topic to fire the mouse events on
   * @param mousePressedEvt - value to send when the mouse is pressed
   * @param mouseReleasedEvt - value to send when the mouse is released
   */
  public BHoldDownButton(BWidget mgrWidget,
                     Topic topic,
                     BValue mousePressedEvt,
                     BValue mouseReleasedEvt)
  {
    initTicket();
    if (mgrWidget == null)
      {
        this.mgrWidget = this;
      }
    else
      {
        this.mgrWidget = mgrWidget;
      }

    this.topic = topic;
    this.mousePressedEvt = mousePressedEvt;
    this.mouseReleasedEvt = mouseReleasedEvt;
    initVisual();
  }
  public BHoldDownButton() 
  { 
    initTicket();
    this.mgrWidget = this;
    this.topic = null;
    this.mousePressedEvt = null;
    this.mouseReleasedEvt = null;
    // With a null topic and null event values, any press would fire a null topic cast; the no-arg
    // form is only usable by subclasses that pass real values instead.
    initVisual();
  }

////////////////////////////////////////////////////////////////
// Property: keepDownInterval
////////////////////////////////////////////////////////////////

  public static final Property keepDownInterval = newProperty(0, BRelTime.make(1000), BFacets.make(BFacets.make("showMilliseconds",BBoolean.TRUE), BFacets.make("min",BRelTime.make(100))));

  /**
   * Get the keepDownInterval property.
   * @see com.tridium.videoDriver.ui.holdDownButton.BHoldDownButton#keepDownInterval
   */
  public BRelTime getKeepDownInterval() { return (BRelTime)get(keepDownInterval); }

  /**
   * Set the keepDownInterval property.
   * @see com.tridium.videoDriver.ui.holdDownButton.BHoldDownButton#keepDownInterval
   */
  public void setKeepDownInterval(BRelTime v) { set(keepDownInterval, v, null); }

////////////////////////////////////////////////////////////////
// Action: checkMouseStillPressed
////////////////////////////////////////////////////////////////

  public static final Action checkMouseStillPressed = newAction(0, null);

  /**
   * Invoke the checkMouseStillPressed action.
   * @see com.tridium.videoDriver.ui.holdDownButton.BHoldDownButton#checkMouseStillPressed
   */
  public void checkMouseStillPressed() { invoke(checkMouseStillPressed, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BHoldDownButton.class);

  /**
   * Get the TYPE for this instance
   */
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
 
  public Clock.Ticket checkMouseStillPressedTicket;

  public final Slot topic;
  public final BValue mousePressedEvt;
  public final BValue mouseReleasedEvt;
  public static javax.baja.util.Queue videoButtonQueue;
  public static javax.baja.util.Worker videoButtonWorker;

  /**
   * One worker thread and queue are shared by every hold down button, so repeat checks from all
   * buttons run one at a time in enqueue order.
   */
  static
  {
    videoButtonQueue = new Queue();
    videoButtonWorker = new Worker(videoButtonQueue);
    videoButtonWorker.start("BHoldDownButton:worker");
  }

////////////////////////////////////////////////////////////////
// Ui Callbacks
////////////////////////////////////////////////////////////////

  /**
   * Fire mouse activity notification to listeners.
   */
  public synchronized void mousePressed(BMouseEvent event)
  {
    super.mousePressed(event);
    // A press while an earlier check is still scheduled would otherwise leave two repeat chains
    // running and double the repeat rate.
    if (checkMouseStillPressedTicket != null) checkMouseStillPressedTicket.cancel();
    mgrWidget.fire((Topic)topic, mousePressedEvt);
    // The first repeat comes one keepDownInterval after the press, 1000 ms by default and no less
    // than the 100 ms facet minimum.
    checkMouseStillPressedTicket = Clock.schedule(this, getKeepDownInterval(), checkMouseStillPressed, null);
  }
  
  /**
   * Runs when the scheduled ticket fires; the check is handed to the shared worker so firing and
   * rescheduling happen off the clock thread.
   */
  public void doCheckMouseStillPressed()
  {
    videoButtonQueue.enqueue(new Runnable() 
    { 
      public void run() { asyncCheckMouseStillPressed(); } }
    ); 
  }

  /**
   * Each call fires at most one event; while still pressed it reschedules itself, so a 1000 ms
   * interval held for 3.5 s gives the initial press event plus 3 repeats.
   */
  public synchronized void asyncCheckMouseStillPressed()
  {
    if (this.isPressed())
    {
      mgrWidget.fire((Topic)topic, mousePressedEvt);
      checkMouseStillPressedTicket = Clock.schedule(this, getKeepDownInterval(), checkMouseStillPressed, null); 
    }
    else
    {
      // If the button is already up here, the released event is fired from this path, and
      // mouseReleased may also have fired it, so listeners can see released twice.
      mgrWidget.fire((Topic)topic, mouseReleasedEvt);
    }
  }

  /**
   * Fire mouse activity notification to listeners.
   */
  public synchronized void mouseReleased(BMouseEvent event)
  {
    // Released is only fired when a ticket was ever scheduled, so a release with no prior press
    // fires nothing; the ticket is not cleared, so later releases still fire.
    if (checkMouseStillPressedTicket != null)
    {
      checkMouseStillPressedTicket.cancel();
      mgrWidget.fire((Topic)topic, mouseReleasedEvt);
    }
    
    // The super call comes last so the pressed state is still set while the release event is
    // fired.
    super.mouseReleased(event);

    
  }


}

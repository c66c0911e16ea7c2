package javax.baja.ui;

import com.tridium.ui.theme.SpinnerButtonTheme;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.Graphics;
import javax.baja.sys.Action;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWidgetEvent;

/**
 * BSpinnerButton
 */
public class BSpinnerButton extends BWidget
{

    /*-
      class BSpinnerButton
      {
        properties
        {
        }

        topics
        {
          @ BWidgetEvent increment;
          decrement;
        }

        actions
        {
          handleUpMouseEvent ( event : BMouseEvent );
          handleDownMouseEvent ( event : BMouseEvent );
        }
      }
      -*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>handleUpMouseEvent</code> action.
   * @see javax.baja.ui.BSpinnerButton#handleUpMouseEvent()
   */
  public static final Action handleUpMouseEvent = newAction(0, new BMouseEvent(), null);

  /**
   * Invoke the <code>handleUpMouseEvent</code> action.
   * @see javax.baja.ui.BSpinnerButton#handleUpMouseEvent
   */
  public void handleUpMouseEvent(BMouseEvent event) { invoke(handleUpMouseEvent, event, null); }

  /**
   * Slot for the <code>handleDownMouseEvent</code> action.
   * @see javax.baja.ui.BSpinnerButton#handleDownMouseEvent()
   */
  public static final Action handleDownMouseEvent = newAction(0, new BMouseEvent(), null);

  /**
   * Invoke the <code>handleDownMouseEvent</code> action.
   * @see javax.baja.ui.BSpinnerButton#handleDownMouseEvent
   */
  public void handleDownMouseEvent(BMouseEvent event) { invoke(handleDownMouseEvent, event, null); }

////////////////////////////////////////////////////////////////
// Topics
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>increment</code> topic.
   * @see javax.baja.ui.BSpinnerButton#fireIncrement
   */
  public static final Topic increment = newTopic(0, null);

  /**
   * Fire an <code>event</code> for the <code>increment</code> topic.
   * @see javax.baja.ui.BSpinnerButton#increment
   */
  public void fireIncrement(BWidgetEvent event) { fire(increment, event, null); }

  /**
   * Slot for the <code>decrement</code> topic.
   * @see javax.baja.ui.BSpinnerButton#fireDecrement
   */
  public static final Topic decrement = newTopic(0, null);

  /**
   * Fire an <code>event</code> for the <code>decrement</code> topic.
   * @see javax.baja.ui.BSpinnerButton#decrement
   */
  public void fireDecrement(BWidgetEvent event) { fire(decrement, event, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSpinnerButton.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Zero-arg constructor.
   */
  public BSpinnerButton()
  {
    // Both buttons are non-focusable so keyboard focus stays on the spinner as a whole rather than
    // moving into its halves.
    up = new BButton();
    up.setFocusTraversable(false);
    add("up", up);

    down = new BButton();
    down.setFocusTraversable(false);
    add("down", down);

    // Each child's mouse events are routed into this widget's actions, so all press, hover and
    // repeat state is kept here, not in the buttons.
    linkTo(up, BButton.mouseEvent, handleUpMouseEvent);
    linkTo(down, BButton.mouseEvent, handleDownMouseEvent);
  }


////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Mouse event on "up" sub-component.
   */
  public void doHandleUpMouseEvent(BMouseEvent event)
  {
    switch(event.getId())
    {

      case 504: // mouse entered
        mUpInside = true;
        break;

      case 505: // mouse exited
        mUpInside = false;
        // Clearing the last pulse on exit means re-entering while still held fires on the first
        // repeat instead of waiting out the interval.
        lastUpPulse = 0L;
        break;

      case 501: // mouse pressed
        mUpPressed = true;
        break;

      // Repeat events only fire while the pointer is inside, and at most one increment per
      // MIN_PULSE_ELAPSED ticks; with 250, repeats at 0, 100 and 300 fire at 0 and 300 only,
      // taking a first pulse from 0 once the clock is past 250.
      case 510: // repeated while held
        if (mUpInside)
        {
          long now = Clock.ticks();
          if (now - lastUpPulse > MIN_PULSE_ELAPSED)
          {
            fireIncrement(event);
            lastUpPulse = now;
          }
        }
        break;

      case 502: // mouse released
        mUpPressed = false;
        // Resetting on release lets the next press fire at once, whatever the time since the last
        // pulse.
        lastUpPulse = 0L;
        break;

      default:
        break;
    }
  }

  /**
   * Mouse event on "down" sub-component.
   */
  public void doHandleDownMouseEvent(BMouseEvent event)
  {
    switch(event.getId())
    {

      case 504: // mouse entered
        mDownInside = true;
        break;

      case 505: // mouse exited
        mDownInside = false;
        lastDownPulse = 0L;
        break;

      case 501: // mouse pressed
        mDownPressed = true;
        break;

      // Mirrors the up handler: fires only while inside and no more often than MIN_PULSE_ELAPSED
      // ticks apart.
      case 510: // repeated while held
        if (mDownInside)
        {
          long now = Clock.ticks();
          if (now - lastDownPulse > MIN_PULSE_ELAPSED)
          {
            fireDecrement(event);
            lastDownPulse = now;
          }
        }
        break;

      case 502: // mouse released
        mDownPressed = false;
        lastDownPulse = 0L;
        break;

      default:
        break;
    }
  }

//////////////////////////////////////////////////////////////
// BWidget overrides
//////////////////////////////////////////////////////////////

  /**
   * Paint the widget.
   */
  @Override
  public void paint(Graphics g)
  {
    SpinnerButtonTheme spin = Theme.spinner();

    double width = getWidth();
    double height = getHeight();

// border
 g.setBrush(spin.getControlShadow(this));
    g.strokeLine(0.0, 0.0, width-1.0, 0.0);
    g.strokeLine(0.0, 0.0, 0.0, height-1.0);
    g.setBrush(spin.getControlHighlight(this));
    g.strokeLine(width-1.0, 1.0, width-1.0, height-1.0);
    g.strokeLine(1.0, height-1.0, width-1.0, height-1.0);

// subcomponents
 paintChild(g, up);
    paintChild(g, down);

// arrow icons
    g.setBrush(spin.getControlForeground(this));
    // An arrow is shown pressed only while the button is held and the pointer is still over it;
    // dragging off un-presses it visually without losing mPressed.
    spin.paintArrows(g, up, down, mUpInside && mUpPressed, mDownInside && mDownPressed);
  }

  /**
   * Style selector for this widget.
   */
  @Override
  public String getStyleSelector()
  {
    return "button spinner";
  }

  /**
   * The preferred size is the current size.
   */
  @Override
  public void computePreferredSize()
  {
    // The spinner asks for whatever size it already has, so its parent decides the dimensions.
    setPreferredSize(getWidth(), getHeight());
  }

  /**
   * Lay out the up and down buttons, stacked or side by side.
   */
  @Override
  public void doLayout(BWidget[] kids)
  {
    double width  = getWidth();
    double height = getHeight();
    SpinnerButtonTheme spin = Theme.spinner();
    // The one-pixel inset leaves room for the border painted in paint; for a 20x30 stacked spinner
    // each button is 18 wide and 15 high, with down starting at y=15.
    if (spin.isStacked())
    {
      double halfHeight = height/2;
      double widthLeft  = width-2;
      up.setBounds(1.0, 1.0 , widthLeft, halfHeight);
      down.setBounds(1.0, halfHeight, widthLeft, halfHeight);
    }
    else
    {
      double heightLeft = height-2;
      double halfWidth  = width/2;
      up.setBounds(1.0, 1.0, halfWidth, heightLeft);
      down.setBounds(halfWidth, 1.0, halfWidth, heightLeft);
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  BButton up;
  BButton down;

  boolean mUpInside     = false;
  boolean mUpPressed    = false;
  boolean mDownInside   = false;
  boolean mDownPressed  = false;
  long lastDownPulse  = 0;
  long lastUpPulse    = 0;

  /**
   * Minimum spacing between repeat pulses, in Clock.ticks units.
   */
  static final long MIN_PULSE_ELAPSED = 250;

}

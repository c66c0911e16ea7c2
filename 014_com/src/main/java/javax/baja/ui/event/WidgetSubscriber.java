package javax.baja.ui.event;

import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BValue;
import javax.baja.sys.Subscriber;

/**
 * A subscriber to the input events of widgets: subscribe it to
 * widgets and override the callbacks for the events wanted.  The
 * key, mouse and focus events fired on a widget's topics are
 * passed to the callback of their id.
 */
public class WidgetSubscriber
  extends Subscriber
{
  public void event(BComponentEvent event)
  {
    // Only fired topics carry input events; other component events are ignored.
    if (event.getId() != BComponentEvent.TOPIC_FIRED) return;
    BValue v = event.getValue();
    if (v instanceof BKeyEvent)
    {
      BKeyEvent e = (BKeyEvent)v;
      // Ids with no case here reach no callback.
      switch(e.getId())
      {
        case BKeyEvent.KEY_PRESSED:  keyPressed(e); break;
        case BKeyEvent.KEY_RELEASED: keyReleased(e); break;
        case BKeyEvent.KEY_TYPED:    keyTyped(e); break;
      }
    }
    else if (v instanceof BMouseEvent)
    {
      BMouseEvent e = (BMouseEvent)v;
      switch(e.getId())
      {
        case BMouseEvent.MOUSE_PRESSED:  mousePressed(e); break;
        case BMouseEvent.MOUSE_RELEASED: mouseReleased(e); break;
        case BMouseEvent.MOUSE_MOVED:    mouseMoved(e); break;
        case BMouseEvent.MOUSE_ENTERED:  mouseEntered(e); break;
        case BMouseEvent.MOUSE_EXITED:   mouseExited(e); break;
        case BMouseEvent.MOUSE_DRAGGED:  mouseDragged(e); break;
      }
    }
    else if (v instanceof BFocusEvent)
    {
      BFocusEvent e = (BFocusEvent)v;
      if (e.getId() == BFocusEvent.FOCUS_GAINED) focusGained(e);
      else if (e.getId() == BFocusEvent.FOCUS_LOST) focusLost(e);
    }
  }

  /**
   * Every callback is empty, so a subclass overrides only the ones it needs.
   */
  public void keyPressed(BKeyEvent event) {}
  public void keyReleased(BKeyEvent event) {}
  public void keyTyped(BKeyEvent event) {}

  public void mousePressed(BMouseEvent event) {}
  public void mouseReleased(BMouseEvent event) {}
  public void mouseMoved(BMouseEvent event) {}
  public void mouseEntered(BMouseEvent event) {}
  public void mouseExited(BMouseEvent event) {}
  public void mouseDragged(BMouseEvent event) {}

  public void focusGained(BFocusEvent event) {}
  public void focusLost(BFocusEvent event) {}
}

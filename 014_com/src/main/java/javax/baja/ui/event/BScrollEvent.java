package javax.baja.ui.event;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * The position of a scroll bar moved.
 */
public class BScrollEvent
  extends BWidgetEvent
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScrollEvent.class);

  /**
   * The one id this class defines.
   */
  public static final int SCROLLED = 3;

  public BScrollEvent(int id, BWidget source, double position)
  {
    super(id, source);
    this.position = position;
  }

  /**
   * Leaves the position at zero.
   */
  public BScrollEvent() {}

  public double getPosition() { return position; }

  private double position;
}

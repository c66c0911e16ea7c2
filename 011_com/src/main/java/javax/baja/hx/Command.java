package javax.baja.hx;

import javax.baja.gx.BImage;

/**
 * Command is an event of an hx view that the user invokes by a button
 * or a link: it has a display name and an icon.
 */
public abstract class Command
  extends Event
{
  public Command(BHxView view)
  {
    super(view);
  }

  /**
   * The text of the button or link; by default the event's id.
   */
  public String getDisplayName(HxOp op)
  {
    // For example, an event of class MyView$Save is shown as "MyView-Save".
    return getId();
  }

  /**
   * The icon of the button or link, or null for none.
   */
  public BImage getIcon(HxOp op)
  {
    return null;
  }

  /**
   * A command that only closes or changes the page does nothing on the
   * server.
   */
  public void handle(HxOp op)
    throws Exception
  {
  }
}

package javax.baja.ui;

import javax.baja.ui.event.BInputEvent;

/**
 * CommandEvent wraps the underlying UI toolkit
 * input event used to invoke a {@code Command}.
 *
 */
public class CommandEvent
{
  /**
   * Shared instance with no input event, so every modifier query on it returns false.
   */
  static final CommandEvent NULL = new CommandEvent (null);

  /**
   * The event may be null; each modifier query then reports false instead of throwing.
   */
  public CommandEvent(BInputEvent e)
  {
    this.event = e;
  }

  /**
   * Return the BInputEvent that triggered this
   * command.  This may return null.
   */
  public BInputEvent getInputEvent()
  {
    return event;
  }

  /**
   * @return {@code boolean} whether the <code>Alt</code> key is held down
   * on this event.
   */
  public boolean isAltDown()
  {
    // A command invoked without an input event has no modifiers, so report the key as up.
    if (event == null)
      return false;
    return event.isAltDown();
  }

  /**
   * @return {@code boolean} whether the <code>Alt Graph</code> key is held down
   * on this event.
   */
  public boolean isAltGraphDown()
  {
    if (event == null)
      return false;
    return event.isAltGraphDown();
  }

  /**
   * @return {@code boolean} whether the <code>Control</code> key is held down
   * on this event.
   */
  public boolean isControlDown()
  {
    if (event == null)
      return false;
    return event.isControlDown();
  }

  /**
   * @return {@code boolean} whether the <code>Meta</code> key is held down
   * on this event.
   */
  public boolean isMetaDown()
  {
    if (event == null)
      return false;
    return event.isMetaDown();
  }

  /**
   * @return {@code boolean} whether the <code>Shift</code> key is held down
   * on this event.
   */
  public boolean isShiftDown()
  {
    if (event == null)
      return false;
    return event.isShiftDown();
  }

  private BInputEvent event = null;
}

package javax.baja.ui;

import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.event.BInputEvent;
import javax.baja.ui.event.BWidgetEvent;

/**
 * A menu item which runs an action when chosen: it fires
 * actionPerformed and invokes its command, if it has one.
 */
public class BActionMenuItem
  extends BMenuItem
{

  public static final Action invokeAction = newAction(0, null);
  public void invokeAction() { invoke(invokeAction, null, null); }

  public static final Topic actionPerformed = newTopic(0, null);
  public void fireActionPerformed(BWidgetEvent event) { fire(actionPerformed, event, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BActionMenuItem.class);

  public BActionMenuItem() {}

  public BActionMenuItem(String text)
  {
    super(text);
  }

  public BActionMenuItem(String text, BAccelerator accelerator)
  {
    super(text, accelerator);
  }

  public BActionMenuItem(Command command)
  {
    setCommand(command);
  }

////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

  public void doInvokeAction()
  {
    // Called with no input event, e.g. through invokeAction, so the command gets a null event.
    doInvokeAction(null);
  }

  public void doInvokeAction(CommandEvent event)
  {
    // Listeners see actionPerformed before the command runs.
    fireActionPerformed(new BWidgetEvent(BWidgetEvent.ACTION_PERFORMED, this));
    if (command != null) command.invoke(event);
  }

  void doClick(BInputEvent e)
  {
    super.doClick(e);
    // The item's own click handling runs first; the click then becomes the CommandEvent handed to
    // the command.
    doInvokeAction(new CommandEvent(e));
  }

}

package javax.baja.ui;

import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A menu item with a selected state which flips when chosen.
 */
public class BToggleMenuItem
  extends BActionMenuItem
{

  public static final Property selected = newProperty(0, false, null);
  public boolean getSelected() { return getBoolean(selected); }
  public void setSelected(boolean v) { setBoolean(selected, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BToggleMenuItem.class);

  public BToggleMenuItem() {}

  public BToggleMenuItem(String text)
  {
    super(text);
  }

  public BToggleMenuItem(String text, boolean selected)
  {
    super(text);
    setSelected(selected);
  }

  public BToggleMenuItem(String text, BAccelerator accelerator, boolean selected)
  {
    super(text, accelerator);
    setSelected(selected);
  }

  public BToggleMenuItem(ToggleCommand command)
  {
    super(command);
    // Starts in the command's selected state.
    setSelected(command.isSelected());
  }

  public boolean isSelected() { return getSelected(); }

  /**
   * Flip the state, then fire actionPerformed and invoke the command.
   */
  public void doInvokeAction(CommandEvent event)
  {
    // Flipped before super, so listeners and the command already see the new state.
    setSelected(!getSelected());
    super.doInvokeAction(event);
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // Keeps a ToggleCommand in step with selected, however selected is set, the constructors
    // included.
    if (p == selected && command instanceof ToggleCommand)
      ((ToggleCommand)command).setSelected(getSelected());
  }
}

package javax.baja.ui;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.Graphics;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCheckBoxMenuItem is a menu item that can be selected or
 * deselected. If selected, the menu item typically has a check mark next to it;
 * if unselected, no check mark is displayed.
 *
 */
public class BCheckBoxMenuItem extends BToggleMenuItem
{

  @Override
  public Type getType() { return TYPE; }

  /**
   * Constructs a check box menu item with the given label, accelerator and selected state.
   *
   * @param text - the Menu's text label.
   * @param accelerator - the Menu's keyboard accelerator.
   * @param selected - the Menu's initial selected value.
   */
  public BCheckBoxMenuItem(String text, BAccelerator accelerator, boolean selected)
  {
    // Label, accelerator and initial state are all stored by the toggle menu item superclass.
    super(text, accelerator, selected);
  }

  /**
   * Constructs a check box menu item with the given label and selected state.
   *
   * @param text - the Menu's text label.
   * @param selected - the Menu's initial selected value.
   */
  public BCheckBoxMenuItem(String text, boolean selected)
  {
    super(text, selected);
  }

  /**
   * Constructs a check box menu item with the given label.
   *
   * @param text - checkbox menu item's name.
   */
  public BCheckBoxMenuItem(String text)
  {
    super(text);
  }

  /**
   * Constructs a check box menu item with the given command.
   *
   * @param command - the command assigned to a click on this menu item.
   */
  public BCheckBoxMenuItem(ToggleCommand command)
  {
    // The command supplies the toggle behaviour invoked when the item is clicked.
    super(command);
  }

  /**
   * Constructs a check box menu item with no label.
   */
  public BCheckBoxMenuItem() {}

//////////////////////////////////////////////////////////////////
// Paint
//////////////////////////////////////////////////////////////////

  void paintImage(Graphics g)
  {
    // Drawing is delegated to the menu item theme; the current selection decides whether the check
    // mark appears.
    Theme.menuItem().paintCheckBox(g, this, isSelected);
  }
  /**
   * One shared icon instance serves every menu item of this type.
   */
  private final static BIcon icon = BIcon.std("widgets/checkBoxMenuItem.png");

  //region Automatically generated code
  @Override
  public BIcon getIcon() { return icon; }

////////////////////////////////////////////////////////////////
// BCheckBoxMenuItem
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BCheckBoxMenuItem.class);

  //endregion

}

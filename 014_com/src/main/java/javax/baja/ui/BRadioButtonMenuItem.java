/*
 * Presents a ToggleCommand as a menu entry drawn with a radio box instead of an image. Every
 * constructor passes its arguments straight to BToggleMenuItem, so selection, text and accelerator
 * handling all come from there. This class changes only three things: how the indicator is
 * painted, which icon it reports and its registered type.
 */
package javax.baja.ui;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.Graphics;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRadioButtonMenuItem is used to represent the interface for
 * ToggleCommands through an icon-less mutually exclusive check box.
 */
public class BRadioButtonMenuItem
  extends BToggleMenuItem
{

////////////////////////////////////////////////////////////////
// RadioButtonMenuItem
////////////////////////////////////////////////////////////////

  public BRadioButtonMenuItem(String name, BAccelerator accelerator, boolean selected)
  {
    super(name, accelerator, selected);
  }

  public BRadioButtonMenuItem(String name, boolean selected)
  {
    super(name, selected);
  }

  public BRadioButtonMenuItem(String name)
  {
    super(name);
  }

  public BRadioButtonMenuItem(ToggleCommand cmd)
  {
    super(cmd);
  }

  public BRadioButtonMenuItem() {}

////////////////////////////////////////////////////////////////
// Misc
////////////////////////////////////////////////////////////////

  void paintImage(Graphics g)
  {
    // The menu-item theme draws the radio box from the current isSelected flag, so the box follows
    // the selection on each repaint.
    Theme.menuItem().paintRadioBox(g, this, this.isSelected);
  }

////////////////////////////////////////////////////////////////
// Icons
////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("widgets/radioButtonMenuItem.png");

  /**
   * Returns one shared icon, loaded once when the class loads.
   */
  public BIcon getIcon() { return icon; }

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BRadioButtonMenuItem.class);
}

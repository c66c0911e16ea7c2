package javax.baja.ui;

import com.tridium.ui.theme.MenuItemTheme;

import javax.baja.gx.Graphics;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BInputEvent;
import javax.baja.ui.event.BMouseEvent;

/**
 * BSubMenuItem implements a menu item which opens a sub menu.
 *
 * @see  javax.baja.ui.BMenu
 * @see  javax.baja.ui.BMenuItem
 */
public class BSubMenuItem extends BMenuItem
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  ////////////////////////////////////////////////////////////////
// Property "menu"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>menu</code> property.
   * @see javax.baja.ui.BSubMenuItem#getMenu
   * @see javax.baja.ui.BSubMenuItem#setMenu
   */
  public static final Property menu = newProperty(0, new BMenu(), null);

  /**
   * Get the <code>menu</code> property.
   * @see javax.baja.ui.BSubMenuItem#menu
   */
  public BMenu getMenu() { return (BMenu)get(menu); }

  /**
   * Set the <code>menu</code> property.
   * @see javax.baja.ui.BSubMenuItem#menu
   */
  public void setMenu(BMenu v) { set(menu, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSubMenuItem.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Zero-argument constructor.
   */
  public BSubMenuItem()
  {
  }

  /**
   * Construct with specified text.
   */
  public BSubMenuItem(String text)
  {
    super(text);
  }

  /**
   * Construct with specified menu.
   */
  public BSubMenuItem(BMenu menu)
  {
    // The item takes its label from the menu, and a disabled menu yields a disabled item; an
    // enabled menu leaves the item's own state untouched.
    super(menu.getText());
    setMenu(menu);
    if (!menu.isEnabled()) {setEnabled(false);}
  }

  /**
   * Construct with specified text and sub Menu.
   */
  public BSubMenuItem(String text, BMenu menu)
  {
    super(text);
    setMenu(menu);
    if (!menu.isEnabled()) {setEnabled(false);}
  }


////////////////////////////////////////////////////////////////
// Event Model
////////////////////////////////////////////////////////////////

  /**
   * Open the sub menu when clicked.
   */
  void doClick(BInputEvent e)
  {
    // Any pending hover timer is stopped first so it cannot close the menu just opened by the
    // click.
    stopTimer();
    openMenu();
  }

  /**
   * Open this menu item's submenu.
   */
  void openMenu()
  {
    // Returning early when already open keeps repeated clicks or timer callbacks from closing
    // siblings and reopening the same menu.
    if (getMenu().isOpen()) return;
    closeSiblings();
    // Positioned one pixel past this item's right edge, level with its top.
    getMenu().open(this, getWidth()+1, 0.0);
  }

  /**
   * Close this menu item's submenu.
   */
  void closeMenu()
  {
    getMenu().close();
  }

  /**
   * Callback after timer expires
   */
  void timerExpired()
  {
    // On timer expiry the hover state decides: still over the item opens the submenu, otherwise it
    // is closed.
    if (isOver) openMenu();
    else        closeMenu();
  }

////////////////////////////////////////////////////////////////
// Event Model
////////////////////////////////////////////////////////////////

  /**
   * MouseEvent callback.
   */
  public void mouseReleased(BMouseEvent event)
  {
    // A release only counts as a click if it lands inside the item, so dragging off before
    // releasing cancels.
    if (contains(event.getX(), event.getY()))
      doClick(event);
  }

////////////////////////////////////////////////////////////////
// BMenuItem
////////////////////////////////////////////////////////////////

  /**
   * Paint the background.
   */
  void paintBackground(Graphics g, MenuItemTheme theme)
  {
    super.paintBackground(g, theme);
    // The arrow is drawn over the inherited background so it shows whether selected or not.
    theme.paintSubMenuArrow(g, this, isSelected);
  }

}

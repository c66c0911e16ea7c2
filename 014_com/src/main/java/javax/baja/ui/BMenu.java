package javax.baja.ui;

import com.tridium.ui.UiEnv;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A popup menu: a column of menu items and separators, opened
 * next to an owner widget.
 */
public class BMenu
  extends BAbstractBar
{

  public static final Property text = newProperty(0, "", null);
  public String getText() { return getString(text); }
  /**
   * A null text is stored as "", so getText never returns null.
   */
  public void setText(String v) { setString(text, v == null ? "" : v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMenu.class);

  /**
   * Told when a menu it opened closes.
   */
  public static interface MenuCloseListener
  {
    public void menuClosed(BMenu menu);
  }

  public BMenu() {}

  public BMenu(String text)
  {
    setText(text);
  }

////////////////////////////////////////////////////////////////
// Items
////////////////////////////////////////////////////////////////

  /**
   * Add an item for the command: a check box item for a toggle
   * command, else an action item.
   */
  public BMenuItem add(String name, Command command)
  {
    BMenuItem item;
    // A toggle command gets a check box item, so its state shows as a check. Any other command
    // gets an action item.
    if (command instanceof ToggleCommand)
      item = new BCheckBoxMenuItem((ToggleCommand)command);
    else
      item = new BActionMenuItem(command);
    add(name, item);
    return item;
  }

  /**
   * Remove the item added under the name and return it; null if there is none.
   */
  public BMenuItem removeMenuItem(String name)
  {
    Object v = get(name);
    // A name that holds no menu item is left in place and gives null.
    if (!(v instanceof BMenuItem)) return null;
    remove(name);
    return (BMenuItem)v;
  }

  /**
   * The menu of the submenu item added under the name, or null.
   */
  public BMenu getSubMenu(String name)
  {
    Object v = get(name);
    return (v instanceof BSubMenuItem) ? ((BSubMenuItem)v).getMenu() : null;
  }

  public BMenu removeSubMenu(String name)
  {
    Object v = get(name);
    if (!(v instanceof BSubMenuItem)) return null;
    remove(name);
    // the menu is taken off its item, so it can be added elsewhere
    BMenu menu = ((BSubMenuItem)v).getMenu();
    ((BSubMenuItem)v).setMenu(new BMenu());
    return menu;
  }

  public BMenuItem[] getMenuItems()
  {
    return (BMenuItem[])getChildren(BMenuItem.class);
  }

////////////////////////////////////////////////////////////////
// Open / close
////////////////////////////////////////////////////////////////

  /**
   * Open the menu as a popup at (x, y) relative to the owner.
   */
  public void open(BWidget owner, double x, double y)
  {
    // x and y are relative to the owner.
    UiEnv.get().openPopup(this, owner, x, y);
  }

  /**
   * Open the menu as a popup where the mouse event happened, on the
   * widget it happened on.
   */
  public void open(javax.baja.ui.event.BMouseEvent event)
  {
    open(event.getWidget(), event.getX(), event.getY());
  }

  public void close()
  {
    // Closing a menu that is not open does nothing.
    if (isOpen()) UiEnv.get().closePopup(this);
  }

  public boolean isOpen()
  {
    return UiEnv.get().isPopupOpen(this);
  }

////////////////////////////////////////////////////////////////
// Layout and paint
////////////////////////////////////////////////////////////////

  public String getStyleSelector() { return "menu"; }

  public void computePreferredSize()
  {
    // Width is the widest visible child and height is the sum of the visible children's heights,
    // plus the insets. For example, children of 80x20 and 120x18 with insets of 2 on each side
    // give 124x42.
    BInsets in = Theme.menu().getInsets();
    double w = 0, h = 0;
    BWidget[] kids = getChildWidgets();
    for(int i=0; i<kids.length; ++i)
    {
      if (!kids[i].isVisible()) continue;
      kids[i].computePreferredSize();
      w = Math.max(w, kids[i].getPreferredWidth());
      h += kids[i].getPreferredHeight();
    }
    setPreferredSize(w + in.left + in.right, h + in.top + in.bottom);
  }

  public void doLayout(BWidget[] kids)
  {
    BInsets in = Theme.menu().getInsets();
    double y = in.top;
    // Every visible child gets the full inner width, so all rows line up whatever their preferred
    // width.
    double w = getWidth() - in.left - in.right;
    for(int i=0; i<kids.length; ++i)
    {
      // A hidden child gets empty bounds, so it takes no space in the column.
      if (!kids[i].isVisible()) { kids[i].setBounds(0, 0, 0, 0); continue; }
      kids[i].computePreferredSize();
      double h = kids[i].getPreferredHeight();
      kids[i].setBounds(in.left, y, w, h);
      y += h;
    }
  }

  public void paint(Graphics g)
  {
    Theme.menu().paintBackground(g, this);
    paintChildren(g);
  }
}

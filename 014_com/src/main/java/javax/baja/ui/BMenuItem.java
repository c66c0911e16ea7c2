package javax.baja.ui;

import com.tridium.ui.UiEnv;
import com.tridium.ui.theme.MenuItemTheme;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.Point;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BInputEvent;
import javax.baja.ui.event.BMouseEvent;

/**
 * One row of a BMenu: an optional image, a text and an
 * accelerator.  It highlights under the mouse and a click on it
 * runs doClick.
 */
public class BMenuItem
  extends BWidget
{

  public static final Property text = newProperty(0, "", null);
  public String getText() { return getString(text); }
  /**
   * A null text is stored as "", so getText never returns null.
   */
  public void setText(String v) { setString(text, v == null ? "" : v, null); }

  public static final Property image = newProperty(0, BImage.NULL, null);
  public BImage getImage() { return (BImage)get(image); }
  /**
   * A null image is stored as BImage.NULL.
   */
  public void setImage(BImage v) { set(image, v == null ? BImage.NULL : v, null); }

  public static final Property accelerator = newProperty(0, BAccelerator.NULL, null);
  public BAccelerator getAccelerator() { return (BAccelerator)get(accelerator); }
  public void setAccelerator(BAccelerator v) { set(accelerator, v == null ? BAccelerator.NULL : v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMenuItem.class);

  public BMenuItem() {}

  public BMenuItem(String text)
  {
    setText(text);
  }

  public BMenuItem(String text, BAccelerator accelerator)
  {
    setText(text);
    setAccelerator(accelerator);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * The command behind this item, or null.
   */
  public Command getCommand() { return command; }

  /**
   * Show the command's label, icon and accelerator and follow its
   * enabled state.
   */
  public void setCommand(Command command)
  {
    // The old command is unregistered first, so it no longer updates this item.
    if (this.command != null) this.command.unregister(this);
    this.command = command;
    // A null command only detaches. Text, image and accelerator keep their last values.
    if (command == null) return;
    // Only the parts the command gives are copied. Values it leaves null keep what was set before.
    if (command.getLabel() != null) setText(command.getLabel());
    if (command.getIcon() != null) setImage(command.getIcon());
    if (command.getAccelerator() != null) setAccelerator(command.getAccelerator());
    command.register(this);
  }

  /**
   * The menu which holds this item, or null.
   */
  public BMenu getMenu() { return null; }

  /**
   * getMenu always returns null in this class. The holding menu comes from the parent widget
   * instead.
   */
  BMenu parentMenu()
  {
    BWidget p = getParentWidget();
    return (p instanceof BMenu) ? (BMenu)p : null;
  }

  public String getStyleSelector() { return "menu-item"; }

////////////////////////////////////////////////////////////////
// Click and submenu timer
////////////////////////////////////////////////////////////////

  /**
   * The item was chosen: close the open menus.
   */
  void doClick(BInputEvent e)
  {
    UiEnv.get().closePopup(null);
  }

  /**
   * Close the submenus opened from the other items of this menu.
   */
  void closeSiblings()
  {
    BMenu m = parentMenu();
    if (m == null) return;
    // Only submenu items other than this one are closed.
    BMenuItem[] items = m.getMenuItems();
    for(int i=0; i<items.length; ++i)
      if (items[i] != this && items[i] instanceof BSubMenuItem)
        ((BSubMenuItem)items[i]).closeMenu();
  }

  void startTimer()
  {
    // Any pending timer is stopped first, so each item has at most one pending at a time.
    stopTimer();
    final Thread t = new Thread("MenuItem.timer")
    {
      public void run()
      {
        // Hover delay of 300 ms. An interrupt from stopTimer ends the thread without posting
        // anything.
        try { Thread.sleep(300); } catch(InterruptedException e) { return; }
        // timerExpired runs on the UI thread through invokeLater, not on the timer thread.
        UiEnv.get().invokeLater(new Runnable()
        {
          public void run() { if (timer == Thread.currentThread() || true) timerExpired(); }
        });
      }
    };
    // A daemon thread, so a pending timer never keeps the VM alive.
    t.setDaemon(true);
    timer = t;
    t.start();
  }

  void stopTimer()
  {
    // The field is cleared before the interrupt, so a new timer started later is not the one
    // cleared.
    Thread t = timer;
    timer = null;
    if (t != null) t.interrupt();
  }

  /**
   * The hover delay after entering the item passed (a submenu stays open when the pointer leaves
   * for it; a plain item entered or a sibling's submenu opening closes it).
   */
  void timerExpired()
  {
  }

////////////////////////////////////////////////////////////////
// Mouse
////////////////////////////////////////////////////////////////

  public void mouseEntered(BMouseEvent event)
  {
    isOver = true;
    isSelected = true;
    // A submenu item waits for the hover delay. A plain item closes the siblings' submenus at
    // once.
    if (this instanceof BSubMenuItem) startTimer();
    else closeSiblings();
    repaint();
  }

  public void mouseExited(BMouseEvent event)
  {
    isOver = false;
    isSelected = false;
    repaint();
  }

  public void mouseReleased(BMouseEvent event)
  {
    // The item is chosen only if it is enabled and the release lands inside it. Dragging off
    // before release chooses nothing.
    if (isEnabled() && contains(event.getX(), event.getY()))
      doClick(event);
  }

  /**
   * The pointer over an item is over the item itself: its only child is a submenu, which shows in
   * a popup of its own and is no part of this item's window.
   */
  public BWidget childAt(Point pt) { return null; }

////////////////////////////////////////////////////////////////
// Layout and paint
////////////////////////////////////////////////////////////////

  MenuItemTheme theme() { return Theme.menuItem(); }

  BFont font() { return theme().getTextFont(this); }

  static final double ICON = 16;
  static final double GAP = 20;

  public void computePreferredSize()
  {
    BInsets in = theme().getInsets();
    BFont f = font();
    // The text starts past the icon column. For example, inset 4, indent 2, icon 16, gap 6 and
    // text 50 give 78. An accelerator 30 wide adds 20+30, and the closing gap and right inset add
    // 24, for 152 in all.
    double w = in.left + theme().getIconIndent() + ICON + 6 + f.width(getText());
    BAccelerator acc = getAccelerator();
    if (acc != null && !acc.isNull())
      w += GAP + theme().getAcceleratorFont().width(acc.toString(null));
    w += GAP + in.right;
    // A row is at least as tall as the icon, even with a smaller font.
    double h = in.top + Math.max(ICON, f.getHeight()) + in.bottom;
    setPreferredSize(w, h);
  }

  void paintBackground(Graphics g, MenuItemTheme theme)
  {
    // Selection follows the mouse: it is set on enter and cleared on exit.
    theme.paintBackground(g, this, isSelected);
  }

  void paintImage(Graphics g)
  {
    BImage img = getImage();
    if (img != null && !img.isNull())
      g.drawImage(img, theme().getIconIndent(), (getHeight() - ICON) / 2.0);
  }

  public void paint(Graphics g)
  {
    MenuItemTheme t = theme();
    paintBackground(g, t);
    paintImage(g);

    BInsets in = t.getInsets();
    BFont f = font();
    // The text starts past the icon column whether or not there is an image, so the texts of all
    // rows line up.
    double x = t.getIconIndent() + ICON + 6;
    double y = (getHeight() - f.getHeight()) / 2.0 + f.getAscent();
    g.setFont(f);
    if (isEnabled())
    {
      g.setBrush(isSelected ? t.getSelectionForeground(this) : t.getTextBrush(this));
      g.drawString(getText(), x, y);
    }
    else
    {
      // The theme paints disabled text, and a disabled item never gets the selection brush.
      t.paintDisabledText(g, getText(), x, y);
    }

    BAccelerator acc = getAccelerator();
    if (acc != null && !acc.isNull())
    {
      String s = acc.toString(null);
      BFont af = t.getAcceleratorFont();
      g.setFont(af);
      g.setBrush(t.getAcceleratorBrush());
      // The accelerator is right aligned, half a GAP (10) inside the right inset, on the text's
      // baseline.
      g.drawString(s, getWidth() - in.right - GAP/2 - af.width(s), y);
    }
  }

  Command command;
  boolean isSelected;
  boolean isOver;
  private volatile Thread timer;
}

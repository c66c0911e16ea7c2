package com.tridium.ui.awt;

import com.tridium.ui.UiEnv;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Stack;

import javax.baja.gx.IRectGeom;
import javax.baja.gx.Point;
import javax.baja.ui.BDropDown;
import javax.baja.ui.BMenu;
import javax.baja.ui.BMenuItem;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;

/**
 * NPopup is an AWT heavy weight component for popup
 * menu windows.
 *
 */
public class NPopup extends Window
{

//////////////////////////////////////////////////////////////////////////
// Factories
//////////////////////////////////////////////////////////////////////////

  public static NPopup open(BWidget widget, BWidget owner, double x, double y)
  {
    // A width and height of -1 mean "use the widget's preferred size". The constructor checks for
    // exactly -1.0.
    return open(widget, owner, x, y, -1, -1);
  }

  public static NPopup open(BWidget widget, BWidget owner, double x, double y, double w, double h)
  {
    // get widget's manager
    AwtShellManager manager = null;
    // The first popup on the stack takes its shell manager from the owner. Nested popups reuse the
    // master's manager, so every popup parents to one window.
    if (stack.size() == 0)
    {
      manager = ((AwtShellManager)owner.widgetSupport(null));
    }
    else
    {
      // Entry 0 of the static stack is always the master (root) popup.
      NPopup master = ((PopupEntry)stack.elementAt(0)).popup;

      // nested popups share the master popup's shell manager
      manager = master.masterShellManager;
    }

    // The window is built inside doPrivileged, so creating it runs with this class's own
    // permissions.
    NPopup popup = (NPopup)AccessController.doPrivileged(
      new PrivilegedPopupFactory(manager, widget, owner, x, y, w, h));
    
    PopupEntry entry = new PopupEntry(popup, widget, owner);
    // Push only after construction. While the constructor runs, this popup is not yet on the
    // stack.
    stack.push(entry);

    widget.setVisible(true);

    popup.setVisible(true);
    popup.takeTempFocus();
    return popup;
  }

  /**
   * Closes popups from the top of the stack down to and including the entry for widget. A null
   * widget matches no entry, so every popup closes. A non-null widget that is not open closes
   * nothing.
   */
  public static void close(BWidget widget)
  {
    // nothing to do if the widget isn't open
    if (widget != null && !NPopup.isOpen(widget)) return;

    while(true)
    {
      if (stack.isEmpty())
        return;
      PopupEntry entry = (PopupEntry)stack.pop();
      
      // menuClosed fires only when the last (root) entry is popped, the owner is a listener and
      // the widget is a BMenu. Errors are printed so the rest of the close still runs.
      if (stack.isEmpty() && entry.owner instanceof BMenu.MenuCloseListener && entry.widget instanceof BMenu)
      {
        try
        {
          ((BMenu.MenuCloseListener)entry.owner).menuClosed((BMenu)entry.widget);
        }
        catch (Throwable t)
        {
          t.printStackTrace();
        }
      }

      entry.close();

      // Focus goes back to the popup that is now on top.
      if (stack.size() > 0)
      {
        PopupEntry top = (PopupEntry)stack.peek();
        top.popup.takeTempFocus();
      }

      entry.popup.shellManager.disposeBuffer();

      // Stop once the requested widget's entry has been popped. Entries above it are already
      // closed.
      if (entry.widget == widget)
        break;
    }
  }


/**
 * isOpen is a predicate to test if a have atleast one NPopup
 * open for the specified BWidget.
 */
  public static boolean isOpen(BWidget widget)
  {
    for(int i=0; i<stack.size(); ++i)
    {
      PopupEntry entry = (PopupEntry)stack.elementAt(i);
      if (entry.widget == widget) return true;
    }
    return false;
  }

//////////////////////////////////////////////////////////////////////////
// Cancel support
//////////////////////////////////////////////////////////////////////////

  public static boolean cancel(KeyEvent event)
  {
    // After a cancel, events are swallowed until a release. This keeps the press that cancelled
    // from reaching the window below. A key or mouse release clears the flag in either handler.
    if (consumeUntilRelease)
    {
      if (event.getID() == KeyEvent.KEY_RELEASED)
        consumeUntilRelease = false;
      return true;
    }

    if (stack.size() == 0) return false;

    // Only an Escape key press cancels.
    if (event.getID() == KeyEvent.KEY_PRESSED && event.getKeyCode() == KeyEvent.VK_ESCAPE)
      return doCancel();
    else
      return false;
  }

  public static boolean cancel(MouseEvent event)
  {
    if (consumeUntilRelease)
    {
      if (event.getID() == MouseEvent.MOUSE_RELEASED)
        consumeUntilRelease = false;
      return true;
    }

    if (stack.size() == 0) return false;

    if (event.getID() != MouseEvent.MOUSE_PRESSED)
    {
      return false;
    }

    // A press on a component whose parent is an NPopup stays inside the popups. Any other press
    // closes them all.
    Component comp = event.getComponent();
    Container parent = comp.getParent();
    if (parent instanceof NPopup) return false;

    return doCancel();
  }

  static boolean doCancel()
  {
    try
    {
      // An empty stack throws here. The catch absorbs it, so the close and the flag still happen.
      PopupEntry root = (PopupEntry)stack.get(0);
      if (root.widget instanceof BMenu)
      {
        BMenuItem[] items = ((BMenu)root.widget).getMenuItems();
        if (items.length > 0)
        {
          // Only the first menu item's command is checked for a drag popup command.
          Command cmd = items[0].getCommand();
          if (cmd instanceof DragOperation.PopupCommand)
            ((DragOperation.PopupCommand)cmd).popupCanceled();
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    NPopup.close(null);
    // Set after closing, so the release that follows the cancelling press is also consumed.
    consumeUntilRelease = true;
    return true;
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  private NPopup(AwtShellManager masterShellManager, BWidget widget, BWidget owner, double x, double y, double w, double h)
  {
    // The popup window is owned by the master shell manager's window.
    super(masterShellManager.getWindow());

    this.masterShellManager = masterShellManager;

    // create manager
    shellManager = ((AwtUiEnv) AwtUiEnv.get()).makeAwtShellManager(widget, new PanelPeer());

    // manager
    this.widget = widget;
    widget.widgetSupport(shellManager);

    this.setLayout(new BorderLayout());
    this.add(shellManager, BorderLayout.CENTER);

    // get absolute x/y
    Point p = owner.translateToScreen(new Point(x, y));
    x = p.x;
    y = p.y;

    // Only the dimensions passed as -1 are replaced by preferred sizes.
    if (w == -1.0 || h == -1.0)
    {
      widget.computePreferredSize();
      if (w == -1.0) w = widget.getPreferredWidth();
      if (h == -1.0) h = widget.getPreferredHeight();
    }

    // The casts truncate toward zero.
    this.setBounds((int)x, (int)y, (int)w, (int)h);
    // Runs before this popup is pushed, so parentOnStack uses the current top entry as parent.
    this.insureOnScreen(owner, (int)x, (int)y, (int)w, (int)h);
  }

/**
 * insureOnScreen translates this window on screen as appropriate
 * to insure it fits completely w/in the host screen's bounds.
 */
  private final void insureOnScreen(BWidget owner, int x, int y, int w, int h)
  {
    // test host screen bounds 
    IRectGeom temp = UiEnv.get().getScreenBounds(owner);
    int sx = (int)temp.x();
    int sy = (int)temp.y();
    int sw = (int)temp.width();
    int sh = (int)temp.height();

    // test right side
    if (x+w > sx+sw) x = fitX(x, w, sx, sw);

    // test bottom
    if (y+h > sy+sh) y = fitY(y, h, sy, sh);


    // test top-left
    if (x < sx) x = sx;
    if (y < sy) y = sy;

    setLocation(x, y);
  }

  /**
   * With no parent, the right edge aligns to the screen edge. For example, sx=0, sw=1024, w=200
   * gives x=824.
   */
  private final int fitX(int x, int w, int sx, int sw)
  {
    NPopup parent = parentOnStack();
    if (parent == null)
    {
      return sx+sw-w;
    }
    else
    {
      // place to the left of the parent popup
      return parent.getX()-w;
    }
  }

  /**
   * With no parent, the bottom edge aligns to the screen bottom. With a parent, the popup moves up
   * by its height less 14. For example, y=700, h=300 gives 414.
   */
  private final int fitY(int y, int h, int sy, int sh)
  {
    NPopup parent = parentOnStack();
    if (parent == null)
    {
      return sy+sh-h;
    }
    else
    {
      return y - h + 14;
    }
  }

  /**
   * Returns the popup one entry below this one on the stack, or the current top popup when this
   * one is not yet pushed, or null. Entry 0 has no parent, so the search starts at 1.
   */
  private final NPopup parentOnStack()
  {
    // find this popup on the stack
    for(int i=1; i<stack.size(); ++i)
    {
      PopupEntry entry = (PopupEntry)stack.elementAt(i);
      if (entry.popup == this)
      {
        PopupEntry parent = (PopupEntry)stack.elementAt(i-1);
        return parent.popup;
      }
    }
    // not yet pushed: the popup it opens from is the current top
    if (!stack.isEmpty() && ((PopupEntry)stack.elementAt(0)).popup != this)
      return ((PopupEntry)stack.peek()).popup;
    return null;
  }

//////////////////////////////////////////////////////////////////////////
// Focus and NPopup Stack
//////////////////////////////////////////////////////////////////////////

/**
 * takeTempFocus which mean focus to this popup
 * should be temporary for consumption of events.
 */
  public void takeTempFocus()
  {
    // Focus is taken only temporarily relative to the master manager, and released when the entry
    // closes.
    shellManager.takeTempFocus(masterShellManager);
  }

/**
 * releaseTempFocus.
 */
  public void releaseTempFocus()
  {
    shellManager.releaseTempFocus(masterShellManager);
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private AwtShellManager masterShellManager; // not always top of stack
  private BWidget widget;
  private AwtShellManager shellManager;

//////////////////////////////////////////////////////////////////////////
// AWT
//////////////////////////////////////////////////////////////////////////

  public void update(Graphics g) 
  { 
    // Calling paint directly skips AWT's default background clear before painting.
    this.paint(g); 
  }

//////////////////////////////////////////////////////////////////////////
// Privileged Factory
//////////////////////////////////////////////////////////////////////////

  static class PrivilegedPopupFactory
    implements PrivilegedAction
  {
    PrivilegedPopupFactory(AwtShellManager masterShellManager, BWidget widget, BWidget owner, double x, double y, double w, double h)
    {
      this.masterShellManager = masterShellManager;
      this.widget = widget;
      this.owner  = owner;
      this.x      = x;
      this.y      = y;
      this.w      = w;
      this.h      = h;
    }

    public Object run() 
    { 
      return new NPopup(masterShellManager, widget, owner, x, y, w, h);
    }

    AwtShellManager masterShellManager;
    BWidget widget; 
    BWidget owner;
    double x; 
    double y;
    double w;
    double h;
  }

//////////////////////////////////////////////////////////////////////////
// PopupEntry
//////////////////////////////////////////////////////////////////////////

  static class PopupEntry
  {

    PopupEntry(NPopup popup, BWidget widget, BWidget owner)
    {
      this.popup = popup;
      this.widget = widget;
      this.owner  = owner;
    }

    /**
     * Focus is released and both the widget and the window are hidden before the drop-down is
     * notified and the window disposed. Errors from the notify are printed so dispose still runs.
     */
    void close()
    {
      popup.releaseTempFocus();
      widget.setVisible(false);
      popup.setVisible(false);

      try { 
        popup.widget.getParent();
        if (owner instanceof BDropDown)
          ((BDropDown)owner).doCloseDropDown();
      }
      catch (Throwable e) { e.printStackTrace(); }

      popup.dispose();
    }
    
    NPopup popup;
    BWidget widget;
    BWidget owner;

  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private static Stack stack = new Stack();
  /**
   * Shared by all popups, as the stack is.
   */
  private static boolean consumeUntilRelease;

}

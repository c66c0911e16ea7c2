package com.tridium.ui.awt;

import com.tridium.ui.DialogPeer;
import com.tridium.ui.FramePeer;
import com.tridium.ui.ShellManager;
import com.tridium.ui.ShellPeer;
import com.tridium.ui.UiEnv;
import com.tridium.ui.WindowPeer;
import com.tridium.ui.file.BNDirectoryChooser;
import com.tridium.ui.file.BNFileChooser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import javax.baja.gx.IRectGeom;
import javax.baja.gx.Insets;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.BWindow;
import javax.baja.ui.MouseCursor;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.file.BDirectoryChooser;
import javax.baja.ui.file.BFileChooser;

/**
 * Abstract implementation for AWT.
 */
public abstract class AwtUiEnv
  extends UiEnv
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

public AwtUiEnv()
{
  // The default frame is created here so ownerToWindow and makeDialogPeer always have a parent to
  // fall back on.
  initDefaultFrame();
}

////////////////////////////////////////////////////////////////
// Generic UI handling
////////////////////////////////////////////////////////////////

/**
 * Default allowed screen bounds to use when none is known.
 */
public IRectGeom getDefaultScreenBounds()
{
  GraphicsDevice dev = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
  GraphicsConfiguration config = dev.getDefaultConfiguration();
  Rectangle bounds = config.getBounds();

  java.awt.Insets insets = getScreenInsets(config);

  // Example: bounds 0,0,1920x1080 with a 40 pixel bottom inset gives 0,0,1920x1040.
  return new RectGeom(
    bounds.x + insets.left, bounds.y + insets.top,
    bounds.width - insets.left - insets.right,
    bounds.height - insets.top - insets.bottom);
}

/**
 * Get allowed UI bounds for the given screen coordinates.
 * The x and y are hints to determine which screen to use;
 * the default screen is used if no screen contains them.
 * The bounds exclude the screen insets of that screen.
 */
public IRectGeom getScreenBounds(double x, double y)
{
  GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
  GraphicsDevice[] devs = env.getScreenDevices();
  GraphicsDevice dev = null;
  for (int i=0; i<devs.length; ++i)
  {
    GraphicsConfiguration config = devs[i].getDefaultConfiguration();
    Rectangle bounds = config.getBounds();
    // Coordinates are truncated to int before the test, so a point a fraction outside a screen
    // edge may still match it.
    if (bounds.contains((int)x, (int)y))
    {
      dev = devs[i];
      break;
    }
  }
  // No screen contains the point, for example when it lies in a gap between monitors; fall back to
  // the default screen.
  if (dev == null) dev = env.getDefaultScreenDevice();

  GraphicsConfiguration config = dev.getDefaultConfiguration();
  Rectangle bounds = config.getBounds();

  java.awt.Insets insets = getScreenInsets(config);

  return new RectGeom(
    bounds.x + insets.left, bounds.y + insets.top,
    bounds.width - insets.left - insets.right,
    bounds.height - insets.top - insets.bottom);
}

public IRectGeom getScreenBounds(BWidget widget)
{
  if (widget == null) return getDefaultScreenBounds();
  // The widget's widget support is cast to AwtShellManager, so this only works for widgets inside
  // an AWT shell.
  AwtShellManager sm = (AwtShellManager)widget.widgetSupport(null);
  // A showing shell reports the screen it is actually on; otherwise the peer's location decides
  // the screen.
  if (sm.isShowing())
  {
    GraphicsConfiguration config = sm.getGraphicsConfiguration();
    Rectangle bounds = config.getBounds();

    java.awt.Insets insets = getScreenInsets(config);

    return new RectGeom(
      bounds.x + insets.left, bounds.y + insets.top,
      bounds.width - insets.left - insets.right,
      bounds.height - insets.top - insets.bottom);
  }
  else
  {
    ShellPeer peer = sm.getShellPeer();
    if (peer instanceof Window)
    {
      Window w = (Window)peer;
      Point loc = w.getLocation();
      return getScreenBounds(loc.x, loc.y);
    }
    else
    {
      return getDefaultScreenBounds();
    }
  }
}

/**
 * Get the screen insets which defines the allowed area
 * within the specified graphics configuration.
 */
protected abstract java.awt.Insets getScreenInsets(GraphicsConfiguration config);

/**
 * This returns insets that the decorations on a toplevel window take.
 */
public Insets getWindowInsets(BWindow win)
{
  // create a temporary frame to get insets
  // REVIEW: This seems expensive, but I'm not sure why it
  // would be necessary to create a new window for this.
  AwtShellManager sm = (AwtShellManager)win.widgetSupport(null);
  // Walks up from the shell peer to the first Frame, Dialog or Window, and the result is cached
  // per kind in static fields.
  for(Container c = (Container)sm.getShellPeer(); c != null; c = c.getParent())
  {
    if (c instanceof Frame)
    {
      if (frameInsets == null)
      {
        Frame tmpFrame = new Frame();
        // The frame must be shown to report real decoration insets; placing it off screen at
        // -200,-200 keeps it out of view.
        tmpFrame.setBounds(new Rectangle(-200, -200, 100, 100));
        tmpFrame.setVisible(true);
        java.awt.Insets nInsets = tmpFrame.getInsets();
        tmpFrame.setVisible(false);
        // Disposed at once so the probe frame leaves no native resources behind.
        tmpFrame.dispose();
        frameInsets = makeInsets(nInsets);
      }
      return frameInsets;
    }
    else if (c instanceof Dialog)
    {
      if (dialogInsets == null)
      {
        Frame tmpFrame = new Frame();
        tmpFrame.setBounds(new Rectangle(-200, -200, 100, 100));
        tmpFrame.setVisible(true);
        // A dialog needs a shown owner frame to report its decoration insets, so both are created
        // and both disposed.
        Dialog tmpDialog = new Dialog(tmpFrame, "Test");
        tmpDialog.setBounds(-200, -200, 100, 100);
        tmpDialog.setVisible(true);
        java.awt.Insets nInsets = tmpDialog.getInsets();
        tmpDialog.setVisible(false);
        tmpDialog.dispose();
        tmpFrame.setVisible(false);
        tmpFrame.dispose();

        dialogInsets = makeInsets(nInsets);
      }
      return dialogInsets;
    }
    else if (c instanceof Window)
    {
      if (windowInsets == null)
      {
        // Owned by the shell's own window so the probe window is created in the same context as
        // the real one.
        Window tmpWindow = new Window(sm.getWindow());
        tmpWindow.setBounds(-200, -200, 100, 100);
        tmpWindow.setVisible(true);
        java.awt.Insets nInsets = tmpWindow.getInsets();
        tmpWindow.setVisible(false);
        tmpWindow.dispose();

        windowInsets = makeInsets(nInsets);
      }
      return windowInsets;
    }
  }
  // The peer chain held no window, for example a shell not yet placed in a top level window.
  return null;
}

private static final Insets makeInsets(java.awt.Insets nInsets)
{
  Insets insets = new Insets();
  insets.top =    nInsets.top;
  insets.bottom = nInsets.bottom;
  insets.left =   nInsets.left;
  insets.right =  nInsets.right;
  return insets;
}

/**
 * Cached once for the whole process; they assume decoration sizes do not change while running.
 */
private static Insets frameInsets;
private static Insets dialogInsets;
private static Insets windowInsets;


////////////////////////////////////////////////////////////////
// Windowing
////////////////////////////////////////////////////////////////

public abstract boolean isIconified(Frame frame);
public abstract void setIconified(Frame frame, boolean iconified);
public abstract boolean isMaximized(Frame frame);
public abstract void setMaximized(Frame frame, boolean maximized);

public final ShellManager makeShellManager(BWidgetShell shell)
{
  // A shell may supply its own peer; otherwise a PanelPeer is used.
  ShellPeer shellPeer = (shell instanceof ShellManager.ShellPeerFactory) ?
    ((ShellManager.ShellPeerFactory)shell).newShellPeer() : (ShellPeer)new PanelPeer();
  return makeAwtShellManager(shell, shellPeer);
}

public final ShellManager makeShellManager(BWidgetShell shell, ShellPeer peer)
{
  return makeAwtShellManager(shell, peer);
}

/**
 * Get the platform specific AwtShellManager.
 */
public abstract AwtShellManager makeAwtShellManager(BWidget shell, ShellPeer peer);

public final FramePeer makeFramePeer(String title)
{
  return new AwtFramePeer(title);
}

public final DialogPeer makeDialogPeer(BWidget owner, String title, boolean modal)
{
  Window win = ownerToWindow(owner);
  // Dialog is tested first so a dialog owner keeps dialog ownership instead of the default frame.
  if (win instanceof Dialog)
    return new AwtDialogPeer((Dialog)win, title, modal);
  if (win instanceof Frame)
    return new AwtDialogPeer((Frame)win, title, modal);
  else
    return new AwtDialogPeer(defaultFrame, title, modal);
}

/**
 * Make a window peer for a UI Window.
 */
public final WindowPeer makeWindowPeer(BWidget owner)
{
  Window win = ownerToWindow(owner);
  if (win instanceof Frame)
    return new AwtWindowPeer((Frame)win);
  else
    return new AwtWindowPeer(win);
}

public WindowPeer makeRoundedWindowPeer(BWidget owner, float arcw, float arch)
{
  return makeWindowPeer(owner);
}
public FramePeer makeRoundedFramePeer(String title, float arcw, float arch)
{
  return makeFramePeer(title);
}
public DialogPeer makeRoundedDialogPeer(BWidget owner, String title, boolean modal, float arcw, float arch)
{
  return makeDialogPeer(owner,title, modal);
}
////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

/**
 * Map an owner widget to AWT Window.
 */
protected Window ownerToWindow(BWidget owner)
{
  Window w = null;
  if (owner != null)
  {
    AwtShellManager sm = (AwtShellManager)owner.widgetSupport(null);
    if (sm == null)
      throw new IllegalArgumentException("Not in windowing system");
    w = sm.getWindow();
  }
  // A null owner, or a shell with no window, falls back to the default frame.
  if (w == null) w = this.defaultFrame;
  return w;
}

/**
 * Map an owner widget to AWT Frame.
 */
Frame ownerToFrame(BWidget owner)
{
  Component c = ownerToWindow(owner);
  // Walks up the parents because the owner window may be a dialog or window nested under a frame.
  for(; c != null; c = c.getParent())
    if (c instanceof Frame) return (Frame)c;

  // we shouldn't get here, but if we do,
  // then it must indicate that we haven't
  // correctly initialized the default frame
  AwtUiEnv env = (AwtUiEnv)AwtUiEnv.get();
  return env.defaultFrame;
}

////////////////////////////////////////////////////////////////
// MouseCursor
////////////////////////////////////////////////////////////////

public MouseCursor makeCursor(int constant)
{
  // Constants 0 to 13 map to predefined AWT cursors; 14 to 25 are image cursors given with a
  // hotspot x, y and an actions mask; any other value throws.
  switch(constant)
  {
    case 0:  return toCursor(Cursor.getDefaultCursor());
    case 1:  return toCursor(Cursor.CROSSHAIR_CURSOR);
    case 2:  return toCursor(Cursor.HAND_CURSOR);
    case 3:  return toCursor(Cursor.MOVE_CURSOR);
    case 4:  return toCursor(Cursor.TEXT_CURSOR);
    case 5:  return toCursor(Cursor.WAIT_CURSOR);
    case 6:  return toCursor(Cursor.E_RESIZE_CURSOR);
    case 7:  return toCursor(Cursor.W_RESIZE_CURSOR);
    case 8:  return toCursor(Cursor.N_RESIZE_CURSOR);
    case 9:  return toCursor(Cursor.S_RESIZE_CURSOR);
    case 10: return toCursor(Cursor.NE_RESIZE_CURSOR);
    case 11: return toCursor(Cursor.NW_RESIZE_CURSOR);
    case 12: return toCursor(Cursor.SE_RESIZE_CURSOR);
    case 13: return toCursor(Cursor.SW_RESIZE_CURSOR);
    case 14: return toCursor("grabHand", 16, 16, 0);
    case 15: return toCursor("openHand", 16, 16, 0);
    case 16: return toCursor("doNotEnter", 16, 16, 0);
    case 17: return toCursor("stacked", 16, 16, 0);
    // The drop arrows use off-centre hotspots, for example dropLeft at x 9 and dropRight at x 22
    // on the same row 16.
    case 18: return toCursor("dropLeft", 9, 16, 0);
    case 19: return toCursor("dropRight", 22, 16, 0);
    case 20: return toCursor("dropTop", 16, 9, 0);
    case 21: return toCursor("dropBottom", 16, 22, 0);
    case 22: return toCursor("dropper", 8, 23, 0);
    case 23: return toCursor("linkLeft", 9, 16, 10);
    case 24: return toCursor("linkRight", 22, 16, 11);
    case 25: return toCursor("magnify", 16, 16, 0);
    default: throw new IllegalStateException();
  }
}

private static final MouseCursor toCursor(Cursor nCursor)
{
  return new NMouseCursor(nCursor);
}

private static final MouseCursor toCursor(int nCursorConst)
{
  return new NMouseCursor(Cursor.getPredefinedCursor(nCursorConst));
}

protected abstract MouseCursor toCursor(String imageName, int hotspotX, int hotspotY, int actionsMask);

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

public void invokeLater(Runnable runnable)
{
  EventQueue.invokeLater(runnable);
}

/**
 * Make a mouse event given the platform's native mouse wheel event.
 */
public abstract BMouseEvent makeMouseWheelEvent(int id, MouseEvent cause, BWidget target, javax.baja.gx.Point pt);

/**
 * Return the opposite component of the specified focus event.
 */
public abstract Component getOpposite(FocusEvent event);

////////////////////////////////////////////////////////////////
// Popups
////////////////////////////////////////////////////////////////

/**
 * Check whether a popup is open for the given owner.
 */
public boolean isPopupOpen(BWidget owner)
{
  return NPopup.isOpen(owner);
}

/**
 * Open a popup widget in platform lightweight fashion.
 */
public void openPopup(BWidget owner, BWidget popup, double x, double y)
{
  NPopup.open(owner, popup, x, y);
}

/**
 * Open a popup widget in platform lightweight fashion with the
 * specified location hint.  Location hint can be used to decide
 * whether the popup should be shown above, right, left, or below
 * the bounding rect.
 */
public void openPopup(BWidget owner, BWidget popup, double x, double y, double hintX, double hintY)
{
  NPopup.open(owner, popup, x, y, hintX, hintY);
}

/**
 * Close a popup widget in platform lightweight fashion.
 */
public void closePopup(BWidget owner)
{
  NPopup.close(owner);
}

/**
 * Open a bubble help popup.
 */
public void openBubbleHelp(BWidget owner, double x, double y, String s)
{
  try
  {
    // translateToScreen can throw IllegalComponentStateException when the owner is not showing;
    // the bubble is then just not shown.
    javax.baja.gx.Point p = owner.translateToScreen(new javax.baja.gx.Point(x, y));
    BubbleHelp.open((int)p.x, (int)p.y, s);
  }
  catch (IllegalComponentStateException e)
  {
  }
}

/**
 * Update a bubble help popup.
 */
public void updateBubbleHelp(BWidget owner, double x, double y, String s)
{
  try
  {
    javax.baja.gx.Point p = owner.translateToScreen(new javax.baja.gx.Point(x, y));
    BubbleHelp.update((int)p.x, (int)p.y, s);
  }
  catch (IllegalComponentStateException e)
  {
  }
}

/**
 * Close a bubble help popup.
 */
public void closeBubbleHelp()
{
  BubbleHelp.close();
}

public void setPopupOpacity(BWidget popup, float opacity)
{
  // no-op by default; subclasses may override
}

////////////////////////////////////////////////////////////////
// Choosers
////////////////////////////////////////////////////////////////

/**
 * Make a file chooser for opening files.
 */
public BFileChooser makeOpenFileChooser(BWidget owner)
{
  return BNFileChooser.makeOpen(owner);
}

/**
 * Make a file chooser for saving files.
 */
public BFileChooser makeSaveFileChooser(BWidget owner)
{
  return BNFileChooser.makeSave(owner);
}

/**
 * Make a directory chooser UI.
 */
public BDirectoryChooser makeDirectoryChooser(BWidget owner)
{
  return new BNDirectoryChooser(owner);
}

////////////////////////////////////////////////////////////////
// Clipboard
////////////////////////////////////////////////////////////////

public ClipboardManager makeDefaultClipboardManager()
{
  return TransferManager.defaultClipboardManager;
}

public abstract DataFlavor makeMarkDataFlavor()
  throws Exception;


////////////////////////////////////////////////////////////////
// Defaults
////////////////////////////////////////////////////////////////

private final void initDefaultFrame()
{
  defaultFrame = new Frame();
}

public Frame defaultFrame;
// The default frame is used to parent other
// ShellManagers that don't have an owning shell
// with an associated peer.

}

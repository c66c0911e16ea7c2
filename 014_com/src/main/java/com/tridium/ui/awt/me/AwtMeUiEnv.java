/*
 * Micro edition UI environment that reduces AwtUiEnv behaviour. It uses zero screen insets and
 * does kiosk mode by sizing the frame to the screen bounds. Iconify and maximize state are no-ops,
 * wheel events and the opposite focus component are unsupported, and cursors come only from AWT
 * predefined types. It builds AwtMeShellManager for shells and makes the local mark flavor from a
 * cached class.
 */
package com.tridium.ui.awt.me;

import com.tridium.ui.ShellManager;
import com.tridium.ui.ShellPeer;
import com.tridium.ui.awt.AwtShellManager;
import com.tridium.ui.awt.AwtUiEnv;
import com.tridium.ui.awt.NMouseCursor;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import javax.baja.gx.IRectGeom;
import javax.baja.gx.Point;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.MouseCursor;
import javax.baja.ui.event.BMouseEvent;

public class AwtMeUiEnv
  extends AwtUiEnv
{

  public boolean isMicroEdition() { return true; }

  protected Insets getScreenInsets(GraphicsConfiguration gc)
  {
    // Zero insets mean the whole screen area counts as usable, with no margin kept for task bars.
    return new Insets(0, 0, 0, 0);
  }

////////////////////////////////////////////////////////////////
// Window Modes
////////////////////////////////////////////////////////////////

  public void setKiosk(BWidgetShell shell)
  {
    Frame peer = null;
    if (shell != null)
    {
      peer = (Frame)((ShellManager)shell.widgetSupport(null)).getShellPeer();
      peer.setUndecorated(true);
    }
    // The frame is fixed in place at the screen bounds rather than maximized. The casts truncate,
    // so a width of 800.9 becomes 800.
    IRectGeom r = getScreenBounds(shell);
    peer.setResizable(false);
    peer.setBounds((int)r.x(), (int)r.y(), (int)r.width(), (int)r.height());
  }

  /**
   * Frame state is not tracked: a frame always reports not iconified and setting the state does
   * nothing, and the maximize pair below behaves the same way.
   */
  public boolean isIconified(Frame peer) { return false; }
  public void setIconified(Frame peer, boolean b) {}

  public boolean isMaximized(Frame peer) { return false; }
  public void setMaximized(Frame peer, boolean b) {}


////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public AwtShellManager makeAwtShellManager(BWidget widget, ShellPeer shellPeer)
  {
    return new AwtMeShellManager(widget, shellPeer);
  }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  public BMouseEvent makeMouseWheelEvent(int id, MouseEvent ev, BWidget consumer, Point p)
  {
    // Callers must not route wheel events to this environment, since every call fails with
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

////////////////////////////////////////////////////////////////
// Focus
////////////////////////////////////////////////////////////////

  public Component getOpposite(FocusEvent ev)
  {
    return null;
  }

////////////////////////////////////////////////////////////////
// Cursor
////////////////////////////////////////////////////////////////

  protected MouseCursor toCursor(String imageName, int hotX, int hotY, int res)
  {
    // The image name and hot spot are ignored. res is passed on as an AWT predefined cursor type,
    // and getPredefinedCursor throws IllegalArgumentException if it is not a valid Cursor
    // constant.
    return new NMouseCursor(Cursor.getPredefinedCursor(res));
  }

////////////////////////////////////////////////////////////////
// Drag and Drop
////////////////////////////////////////////////////////////////

  public DataFlavor makeMarkDataFlavor()
  {
    Class clazz = markTransferableClass;
    if (clazz == null)
      markTransferableClass = clazz = loadClass("[Lcom.tridium.ui.awt.MarkTransferable;", false);
    return new DataFlavor(clazz, "Local Mark");
  }
  static Class markTransferableClass;

////////////////////////////////////////////////////////////////
// Class Loading
////////////////////////////////////////////////////////////////

  static Class loadClass(String name, boolean array)
  {
    try
    {
      // With array false, a non-array name gives a null result, because getComponentType returns
      // null for classes that are not arrays.
      Class clazz = Class.forName(name);
      if (!array)
        clazz = clazz.getComponentType();
      return clazz;
    }
    catch(ClassNotFoundException e)
    {
      // rethrow as an error carrying the original message
      String msg = e.getMessage();
      // Because the error is unchecked, makeMarkDataFlavor needs no throws clause; the
      // ClassNotFoundException is not attached as its cause.
      throw new NoClassDefFoundError(msg);
    }
  }

}

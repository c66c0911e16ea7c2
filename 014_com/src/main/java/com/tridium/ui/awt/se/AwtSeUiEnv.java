/*
 * Standard edition UI environment that maps window modes to AWT frame extended state and builds
 * AwtSeShellManager for shells. It creates windows, frames and dialogs that reshape themselves to
 * a rounded rectangle on each resize, and sets popup opacity where the screen supports
 * translucency. It also builds wheel events with scroll data, loads custom cursors from module
 * images and makes the JVM-local mark data flavor.
 */
package com.tridium.ui.awt.se;

import com.tridium.gx.awt.AwtEnv;
import com.tridium.ui.DialogPeer;
import com.tridium.ui.FramePeer;
import com.tridium.ui.ShellManager;
import com.tridium.ui.ShellPeer;
import com.tridium.ui.WindowPeer;
import com.tridium.ui.awt.AwtShellManager;
import com.tridium.ui.awt.AwtUiEnv;
import com.tridium.ui.awt.AwtWindowPeer;
import com.tridium.ui.awt.NMouseCursor;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.RoundRectangle2D;

import javax.baja.gx.BImage;
import javax.baja.gx.Point;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.MouseCursor;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BMouseWheelEvent;

public class AwtSeUiEnv
  extends AwtUiEnv
{

  public boolean isMicroEdition() { return false; }

////////////////////////////////////////////////////////////////
// Screen Bounds
////////////////////////////////////////////////////////////////

  protected Insets getScreenInsets(GraphicsConfiguration graphicsConfiguration)
  {
    // The toolkit's insets leave room for task bars and docks on the given screen.
    return Toolkit.getDefaultToolkit().getScreenInsets(graphicsConfiguration);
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

      // Frame.setUndecorated works only while the frame is not displayable, so this must run
      // before the frame is shown.
      peer.setUndecorated(true);
    }

    // Kiosk mode fills the screen by maximizing in both directions, not by setting bounds.
    peer.setExtendedState(Frame.MAXIMIZED_BOTH);
  }

  public boolean isIconified(Frame peer)
  {
    int state = peer.getExtendedState();
    // For example, a state of MAXIMIZED_BOTH plus ICONIFIED (6 | 1 = 7) reports iconified.
    return (state & Frame.ICONIFIED) != 0;
  }

  public void setIconified(Frame peer, boolean b)
  {
    int state = peer.getExtendedState();
    // Only the ICONIFIED bit changes, so clearing it on a state of 7 gives 6 and the frame comes
    // back maximized.
    if(b) peer.setExtendedState(state | Frame.ICONIFIED);
    else peer.setExtendedState(state & ~Frame.ICONIFIED);
  }

  public boolean isMaximized(Frame peer)
  {
    int state = peer.getExtendedState();
    // True if either the horizontal or the vertical maximize bit is set.
    return (state & Frame.MAXIMIZED_BOTH) != 0;
  }

  public void setMaximized(Frame peer, boolean b)
  {
    // The whole state is replaced, so this also clears ICONIFIED.
    if (b)
      peer.setExtendedState(Frame.MAXIMIZED_BOTH);
    else
      peer.setExtendedState(Frame.NORMAL);
  }

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public AwtShellManager makeAwtShellManager(BWidget widget, ShellPeer shellPeer)
  {
    return new AwtSeShellManager(widget, shellPeer);
  }

  public final WindowPeer makeRoundedWindowPeer(BWidget parent, final float arcWidth, final float arcHeight)
  {
    Window peer = ownerToWindow(parent);
    AwtWindowPeer awtWinPeer = null;

    // A Frame owner uses the Frame constructor, and any other owner uses the Window one.
    if (peer instanceof Frame)
      awtWinPeer = new AwtWindowPeer((Frame)peer);
    else
      awtWinPeer = new AwtWindowPeer(peer);

    makeRoundRectShape(awtWinPeer, arcWidth, arcHeight);

    return (WindowPeer)awtWinPeer;
  }

  public FramePeer makeRoundedFramePeer(String id, final float arcWidth, final float arcHeight)
  {
    AwtShapedFramePeer ret = new AwtShapedFramePeer(id);
    makeRoundRectShape(ret, arcWidth, arcHeight);
    return ret;
  }

  public DialogPeer makeRoundedDialogPeer(BWidget parent, String id, boolean modal, final float arcWidth, final float arcHeight)
  {
    Window peer = ownerToWindow(parent);
    AwtShapedDialogPeer dp = null;

    // The owner is used as a Dialog if it is one, else as a Frame, else defaultFrame becomes the
    // owner.
    if (peer instanceof Dialog)
      dp = new AwtShapedDialogPeer((Dialog)peer, id, modal);
    else if (peer instanceof Frame)
      dp = new AwtShapedDialogPeer((Frame)peer, id, modal);
    else
      dp = new AwtShapedDialogPeer(defaultFrame, id, modal);

    if (null != dp)
      makeRoundRectShape(dp, arcWidth, arcHeight);

    return dp;
  }

  private void makeRoundRectShape(final Window dialog, final float arcWidth, final float arcHeight)
  {
    // reshape the window to a rounded rectangle whenever it is resized
    dialog.addComponentListener(new ComponentAdapter()
    {
      @Override
      public void componentResized(ComponentEvent e)
      {
        // The shape is in absolute pixels, so it is rebuilt from the current size on every resize.
        // A 200 by 100 window with arcs of 20 gets corners rounded with 20-pixel arcs. Until the
        // first resize event the window keeps its default shape.
        Shape shape = new RoundRectangle2D.Float(0,0, dialog.getWidth(), dialog.getHeight(), arcWidth, arcHeight);
        dialog.setShape(shape);
        super.componentResized(e);
      }
    }
    );
  }

  public void setPopupOpacity(BWidget popup, float opacityLevel)
  {
      
    // Opacity changes only when the default screen device supports both per-pixel and uniform
    // translucency; otherwise the call does nothing. Only the default device is checked, not the
    // popup's own screen.
    if (java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().isWindowTranslucencySupported(java.awt.GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT) &&
             java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().isWindowTranslucencySupported(java.awt.GraphicsDevice.WindowTranslucency.TRANSLUCENT))
    {
        Window topLevel = ownerToWindow(popup);
        // Window.setOpacity expects a level from 0.0 to 1.0 and throws IllegalArgumentException
        // outside that range.
        topLevel.setOpacity(opacityLevel);
    }

  }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  public BMouseEvent makeMouseWheelEvent(int id, MouseEvent ev, BWidget consumer, Point p)
  {
    // ev must be a MouseWheelEvent or the cast throws. The widget-relative point p replaces the
    // event's own coordinates.
    MouseWheelEvent wev = (MouseWheelEvent)ev;
    return new BMouseWheelEvent(
      id, consumer, ev.getWhen(), ev.getModifiers(), p.x, p.y,
      ev.getClickCount(), ev.isPopupTrigger(),
      wev.getScrollType(), wev.getScrollAmount(), wev.getWheelRotation());
  }

////////////////////////////////////////////////////////////////
// Focus
////////////////////////////////////////////////////////////////

  public Component getOpposite(FocusEvent ev)
  {
    return ev.getOppositeComponent();
  }

////////////////////////////////////////////////////////////////
// Cursor
////////////////////////////////////////////////////////////////

  protected MouseCursor toCursor(String imageName, int hotX, int hotY, int res)
  {
    Image awtImage = AwtEnv.peer(BImage.make("module://bajaui/com/tridium/ui/cursors/"+imageName+".png")).image();
    java.awt.Point awtPoint = new java.awt.Point(hotX, hotY);
    return new NMouseCursor(Toolkit.getDefaultToolkit().createCustomCursor(awtImage, awtPoint, imageName));
  }

////////////////////////////////////////////////////////////////
// Drag and Drop
////////////////////////////////////////////////////////////////

  public DataFlavor makeMarkDataFlavor() throws Exception
  {
    Class clazz = markTransferableClass;
    // The class is loaded only for its class loader, which resolves javax.baja.space.Mark named in
    // the MIME type. The JVM-local object reference type transfers the object by reference inside
    // this JVM.
    if (clazz == null) clazz = markTransferableClass = loadClass("com.tridium.ui.awt.MarkTransferable");
    ClassLoader classLoader = clazz.getClassLoader();
    return new DataFlavor("application/x-java-jvm-local-objectref; class=javax.baja.space.Mark", "Local Mark", classLoader);

  }

////////////////////////////////////////////////////////////////
// Class Loading
////////////////////////////////////////////////////////////////

  static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch(ClassNotFoundException e)
    {
      // rethrow as an error carrying the original message
      String msg = e.getMessage();
      // Being unchecked, the error needs no throws clause in callers. The ClassNotFoundException
      // is not attached as its cause.
      throw new NoClassDefFoundError(msg);
    }
  }

  /**
   * Filled on the first makeMarkDataFlavor call and reused after that.
   */
  static Class markTransferableClass;
}

package com.tridium.ui.awt;

import com.tridium.ui.ShellManager;
import com.tridium.ui.WindowPeer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.baja.gx.IRectGeom;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BWindow;
import javax.baja.ui.event.BWindowEvent;

/**
 * AwtWindowPeer is the peer of AWT Window.
 */
public class AwtWindowPeer
  extends java.awt.Window
  implements WindowPeer
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public AwtWindowPeer(Frame owner)
  {
    super(owner);
    // receive window events so they can be forwarded to the shell
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
  }

  public AwtWindowPeer(Window owner)
  {
    super(owner);
    // receive window events so they can be forwarded to the shell
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
  }

////////////////////////////////////////////////////////////////
// WindowPeer
////////////////////////////////////////////////////////////////

/**
 * Install a ShellManager into this window peer.
 */
public void installShellManager(ShellManager sm)
{
  // Must be installed before open, close or any window event, which all go through shellManager.
  shellManager = sm;
  // The shell manager fills the whole window through the center region.
  setLayout(new BorderLayout());
  add("Center", (Component)sm);
}

/**
 * Get the absolute UI bounds of this window peer.
 * Merely the x,y,w,h coords of the window peer.
 */
public IRectGeom getScreenBounds()
{
  return new RectGeom(getX(), getY(), getWidth(), getHeight());
}

/**
 * Set the absolute screen coordinates for the
 * window peer's bounds.  This is only a request to
 * size the widget; the final size may not be the one
 * requested here.
 */
public void setScreenBounds(double x, double y, double w, double h)
{
  // Fractions are truncated; the platform may still adjust the final size.
  setBounds((int)x, (int)y, (int)w, (int)h);
}

/**
 * Open this window peer on the screen.
 */
public void open()
{
  // The shell is activated before the window becomes visible so it is ready for the first paint
  // and events.
  shellManager.activate();
  setVisible(true);
}

/**
 * Close this window.
 */
public void close()
{
  shellManager.deactivate();
  setVisible(false);
  // Disposed after hiding so the native window resources are released; the peer is not meant to be
  // reopened.
  dispose();
}

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////
public void processWindowEvent(WindowEvent e)
{
  // Every window event is forwarded, and the super call is not made, so AWT window listeners on
  // this peer get none of them.
  BWindow win = (BWindow)shellManager.getShell();
  win.fireWindowEvent(new BWindowEvent(e.getID(), win));
}


////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private ShellManager shellManager;

}

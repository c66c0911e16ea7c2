/*
 * Hosts a shell manager inside a native AWT frame, so the shell's screen bounds, visibility, icon
 * and window events go through this frame. installShellManager must run before open, close or any
 * window event. open activates the manager and then shows the frame; close deactivates it and
 * hides the frame without disposing it.
 */
package com.tridium.ui.awt;

import com.tridium.gx.awt.AwtEnv;
import com.tridium.ui.FramePeer;
import com.tridium.ui.ShellManager;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.WindowEvent;

import javax.baja.gx.BImage;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BFrame;
import javax.baja.ui.event.BWindowEvent;

/**
 * AwtFramePeer is the AWT implementation of FramePeer
 * using a Frame.
 *
 */
public class AwtFramePeer
  extends Frame
  implements FramePeer
{

  public void installShellManager(ShellManager shellManager)
  {
    this.shellManager = shellManager;
    setLayout(new BorderLayout());
    add("Center", (Component)shellManager);
  }

  public IRectGeom getScreenBounds()
  {
    return new RectGeom(getX(), getY(), getWidth(), getHeight());
  }

  public void setScreenBounds(double x, double y, double w, double h)
  {
    // The int casts truncate, so (10.7, 5.2) places the frame at (10, 5).
    setBounds((int)x, (int)y, (int)w, (int)h);
  }

  public void open()
  {
    shellManager.activate();
    setVisible(true);
  }

  public void close()
  {
    shellManager.deactivate();
    setVisible(false);
  }

  public BImage getIconGxImage()
  {
    return iconImage;
  }

  public void setIconGxImage(BImage icon)
  {
    // The widget image is kept for getIconGxImage, and its AWT environment peer supplies the
    // native image used as the frame icon.
    iconImage = icon;
    this.setIconImage(AwtEnv.peer(icon).image());
  }

/**
 * Each AWT window event becomes a widget window event with the same id, fired by the shell cast to
 * a frame widget.
 */
public void processWindowEvent(WindowEvent e)
  {
	BFrame frame = (BFrame)shellManager.getShell();
  	frame.fireWindowEvent(new BWindowEvent(
        e.getID(), frame));
  }

  public AwtFramePeer(String title)
  {
    super(title);
    // Enabling the window event mask makes AWT deliver window events to processWindowEvent even
    // with no listener registered.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private ShellManager shellManager;
  private BImage iconImage;
}

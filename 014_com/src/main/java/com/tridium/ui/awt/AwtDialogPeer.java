/*
 * Hosts a shell manager inside a native AWT dialog, so the shell's screen bounds, visibility and
 * window events go through this dialog. installShellManager must run before open, close or any
 * window event, since each of them uses the stored manager. open activates the manager and then
 * shows the dialog; close deactivates it, hides the dialog and disposes it.
 */
package com.tridium.ui.awt;

import com.tridium.ui.DialogPeer;
import com.tridium.ui.ShellManager;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.WindowEvent;

import javax.baja.gx.IRectGeom;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BDialog;
import javax.baja.ui.event.BWindowEvent;

/**
 * AwtDialogPeer is the AWT implementation of DialogPeer
 * using a Dialog.
 *
 */
public class AwtDialogPeer
  extends Dialog
  implements DialogPeer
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
    // The int casts truncate toward zero, so a width of 120.9 becomes 120.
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
    dispose();
  }

/**
 * Each AWT window event is passed to the shell, cast to a dialog widget, as a widget window event
 * with the same id.
 */
public void processWindowEvent(WindowEvent e)
  {
	BDialog dialog = (BDialog)shellManager.getShell();
  	dialog.fireWindowEvent(new BWindowEvent(
        e.getID(), dialog));
  }

  public AwtDialogPeer(Frame owner, String title, boolean modal)
  {
    super(owner, title, modal);
    // Enabling the window event mask makes AWT call processWindowEvent even when no window
    // listener is registered.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
  }
  public AwtDialogPeer(Dialog owner, String title, boolean modal)
  {
    super(owner, title, modal);
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private ShellManager shellManager;
}

/*
 * An undecorated AWT dialog that hosts a shell manager component and relays its window events to
 * the BRoundedDialog shell. installShellManager must run before open, close or any window event,
 * since all of them go through the stored manager. open activates the manager and then shows the
 * dialog; close deactivates it, hides the dialog and disposes it.
 */
package com.tridium.ui.awt.se;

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
import javax.baja.ui.BRoundedDialog;
import javax.baja.ui.event.BWindowEvent;

public class AwtShapedDialogPeer
  extends Dialog
  implements DialogPeer
{
  private ShellManager shellMgr;

  public AwtShapedDialogPeer(Frame owner, String title, boolean modal)
  {
    super(owner, title, modal);
    
    // Window events are enabled so that processWindowEvent receives them even when no listener is
    // registered.
    this.enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    // No native title bar or border is drawn, so the dialog shows only its hosted component.
    this.setUndecorated(true);
  }

  public AwtShapedDialogPeer(Dialog owner, String title, boolean modal)
  {
    super(owner, title, modal);

    this.enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    this.setUndecorated(true);
  }

  public void installShellManager(ShellManager manager)
  {
    this.shellMgr = manager;
    this.setLayout(new BorderLayout());
    // The manager fills the dialog as its centered child; the cast requires the manager to be an
    // AWT Component.
    this.add("Center", (Component)manager);
  }
  
  public IRectGeom getScreenBounds()
  {
    return new RectGeom(this.getX(), this.getY(), this.getWidth(), this.getHeight());
  }
  
  public void setScreenBounds(double x, double y, double width, double height)
  {
    // The casts truncate fractional values toward zero, so 10.9 becomes 10.
    this.setBounds((int)x, (int)y, (int)width, (int)height);
  }
  
  public void open()
  {
    this.shellMgr.activate();
    this.setVisible(true);
  }
  
  public void close()
  {
    this.shellMgr.deactivate();
    this.setVisible(false);
    this.dispose();
  }
  
  public void processWindowEvent(WindowEvent e)
  {
    // Every window event becomes a BWindowEvent with the same id on the shell, which must be a
    // BRoundedDialog.
    BRoundedDialog dlg = (BRoundedDialog)this.shellMgr.getShell();
    dlg.fireWindowEvent(new BWindowEvent(e.getID(), dlg));
  }
}

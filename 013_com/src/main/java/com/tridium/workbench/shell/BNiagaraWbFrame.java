package com.tridium.workbench.shell;

import com.tridium.ui.ShellPeer;
import com.tridium.ui.awt.AwtFramePeer;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraWbFrame is a workbench shell in its own top level frame:
 * the title and icon come from the profile, closing the window goes
 * through WbMain.closeFrame (the last frame exits).
 */
public class BNiagaraWbFrame
  extends BNiagaraWbShell
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraWbFrame.class);

  public BNiagaraWbFrame()
  {
    // A null profile type makes the shell use WbMain.defaultProfileType.
    this(null);
  }

  public BNiagaraWbFrame(Type profileType)
  {
    super(profileType);
    // The cast expects the shell peer to be the Frame made by newShellPeer.
    frame = (Frame)getShellPeer();
    // The profile is only made by initShell, so the title and icon must be set after this call.
    initShell();
    String title = profile.getFrameTitle();
    frame.setTitle(title == null ? "Workbench" : title);
    try
    {
      if (profile.getFrameIcon() != null) ((AwtFramePeer)frame).setIconGxImage(profile.getFrameIcon());
    }
    catch(Exception e)
    {
      // a missing icon leaves the platform's
    }
    // Fixed start bounds: 1000 by 720 at (50, 50).
    frame.setBounds(50, 50, 1000, 720);
  }

  /** A frame peer which routes window events to this shell. */
  public ShellPeer newShellPeer()
  {
    return new Peer(this);
  }

////////////////////////////////////////////////////////////////
// Open / close
////////////////////////////////////////////////////////////////

  public void open()
  {
    ((Peer)frame).open();
  }

  public void close()
  {
    shutdownShell();
    ((Peer)frame).close();
    // Dispose after close releases the native window, and isOpen then reads false.
    frame.dispose();
  }

  public boolean isOpen() { return frame.isVisible(); }

  /**
   * Ask to save modified views before the frame closes: false if the
   * user cancels.
   */
  public boolean confirmClose()
  {
    int r = BSaveAllDialog.saveTabs(this, "Close");
    return r != BSaveAllDialog.CANCEL;
  }

  public Rectangle getFrameBounds()
  {
    return frame.getBounds();
  }

  void windowEvent(WindowEvent e)
  {
    // Only WINDOW_CLOSING is acted on; WbMain decides whether the frame really closes.
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
      WbMain.closeFrame(this);
  }

  static class Peer
    extends AwtFramePeer
  {
    Peer(BNiagaraWbFrame shell)
    {
      super("");
      this.shell = shell;
    }

    public void processWindowEvent(WindowEvent e)
    {
      // A failure in the shell is printed instead of being thrown into the AWT event thread.
      try
      {
        shell.windowEvent(e);
      }
      catch(Throwable t)
      {
        t.printStackTrace();
      }
    }

    final BNiagaraWbFrame shell;
  }

  public final Frame frame;
}

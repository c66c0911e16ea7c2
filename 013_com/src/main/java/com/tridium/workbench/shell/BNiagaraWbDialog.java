package com.tridium.workbench.shell;

import com.tridium.ui.ShellPeer;
import com.tridium.ui.awt.AwtDialogPeer;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraWbDialog is a workbench shell in a (non modal) dialog owned
 * by another shell's frame: it shows one ord with its own view tabs.
 * The open dialogs are kept by owner so that "save all" finds their
 * modified views.
 */
public class BNiagaraWbDialog
  extends BNiagaraWbShell
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraWbDialog.class);

  /**
   * A dialog always needs an owner and a profile type, so the no-argument constructor always
   * throws.
   */
  public BNiagaraWbDialog() { throw new IllegalStateException(); }

  public BNiagaraWbDialog(BNiagaraWbShell owner, Type profileType)
  {
    super(init(owner, profileType));
    this.owner = owner;
    // Clear the owner once the super constructor has used it, so a later shell made on this thread
    // does not pick it up.
    pendingOwner.set(null);
    initShell();
  }

  // the peer is made in the super constructor, before fields are set
  private static Type init(BNiagaraWbShell owner, Type profileType)
  {
    // newShellPeer reads this while super(...) is still running, when the owner field is still
    // null.
    pendingOwner.set(owner);
    return profileType;
  }

  public ShellPeer newShellPeer()
  {
    BNiagaraWbShell o = (BNiagaraWbShell)pendingOwner.get();
    // An owner that is not a frame shell gives the dialog no owner frame.
    Frame f = (o instanceof BNiagaraWbFrame) ? ((BNiagaraWbFrame)o).frame : null;
    return new Peer(this, f);
  }

  public BNiagaraWbShell getOwner() { return owner; }

  public void open()
  {
    // Added before the peer opens, so getDialogsForOwner already finds the dialog while it is
    // showing.
    synchronized(open) { open.add(this); }
    ((Peer)getShellPeer()).open();
  }

  public void close()
  {
    shutdownShell();
    ((Peer)getShellPeer()).close();
    synchronized(open) { open.remove(this); }
  }

  /** The open dialogs owned by the shell. */
  public static BNiagaraWbDialog[] getDialogsForOwner(BNiagaraWbShell owner)
  {
    ArrayList r = new ArrayList();
    synchronized(open)
    {
      for(int i=0; i<open.size(); ++i)
        if (((BNiagaraWbDialog)open.get(i)).owner == owner) r.add(open.get(i));
    }
    return (BNiagaraWbDialog[])r.toArray(new BNiagaraWbDialog[r.size()]);
  }

  static class Peer
    extends AwtDialogPeer
  {
    Peer(BNiagaraWbDialog shell, Frame owner)
    {
      super(owner, "", false);
      this.shell = shell;
    }

    public void processWindowEvent(WindowEvent e)
    {
      if (e.getID() == WindowEvent.WINDOW_CLOSING) shell.close();
    }

    final BNiagaraWbDialog shell;
  }

  static final ThreadLocal pendingOwner = new ThreadLocal();
  static final ArrayList open = new ArrayList();
  BNiagaraWbShell owner;
}

/*
 * Declares what a widget shell needs from its platform layer. This covers access to the shell and
 * its ShellPeer, activation, repainting all or a region, immediate or queued relayout, focus and
 * hover, starting a drag with a renderer, mouse-over and cursor refresh, busy state, and a
 * design-time flag. UiEnv.makeShellManager builds the implementations. The nested ShellPeerFactory
 * supplies a new ShellPeer on request, and DebugShell offers a single debug hook.
 */
package com.tridium.ui;

import javax.baja.gx.Point;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.transfer.DragRenderer;
import javax.baja.ui.transfer.TransferContext;

public interface ShellManager
{
  //////////////////////////////////////////////////////////////////////////
  // ShellPeerFactory
  //////////////////////////////////////////////////////////////////////////

  /**
   * Local callback used to define what to do when setting
   * the shell's peer
   */
  public static interface ShellPeerFactory
  {
    public ShellPeer newShellPeer();
  }


  BWidget getShell();

  public ShellPeer getShellPeer();

  void activate();

  void deactivate();

  void repaint();

  void repaint(BWidget src, int x, int y, int w, int h);

  Point translateToScreen(BWidget src, Point result);

  void relayout(BWidget root, boolean inited);

  boolean enqueueRelayout(BWidget root);

  boolean hasFocus(BWidget source);

  void requestFocus(BWidget source);

  BWidget getCurrentFocus();

  void resetHover(BWidget source);

  void startDragOperation(
    BTransferWidget source,
    BMouseEvent mouseEvent,
    TransferContext context,
    DragRenderer dragRenderer);

  void checkMouseOver();

  void updateMouseCursor();

  void enterBusy(BWidget source);

  void exitBusy(BWidget source);

  boolean isDesignTime();

  //////////////////////////////////////////////////////////////////////////
  // DebugShell
  //////////////////////////////////////////////////////////////////////////

  public static interface DebugShell
  {
    public void debug();    
  }

}

/*
 * Shell manager for the micro edition, created by AwtMeUiEnv.makeAwtShellManager. It reports
 * itself as focus traversable and leaves startDragOperation empty, so a drag gesture starts no
 * drag operation here; everything else comes from AwtShellManager.
 */
package com.tridium.ui.awt.me;

import com.tridium.ui.ShellPeer;
import com.tridium.ui.awt.AwtShellManager;

import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.transfer.DragRenderer;
import javax.baja.ui.transfer.TransferContext;

public class AwtMeShellManager extends AwtShellManager
{

  /**
   * Adds nothing to the base setup: no extra event masks, drop target or input method handling are
   * enabled.
   */
  public AwtMeShellManager(BWidget widget, ShellPeer shellPeer)
  {
    super(widget, shellPeer);
  }

////////////////////////////////////////////////////////////////
// Event Processing
////////////////////////////////////////////////////////////////

  public boolean isFocusTraversable() { return true; }

////////////////////////////////////////////////////////////////
// Drag and Drop
////////////////////////////////////////////////////////////////

  public void startDragOperation(
    BTransferWidget source,
    BMouseEvent gesture,
    TransferContext context,
    DragRenderer renderer)
  {
  }

}

package com.tridium.workbench.transfer;

import com.tridium.sys.transfer.TransferResult;
import com.tridium.sys.transfer.TransferStrategy;

import javax.baja.space.Mark;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;

/**
 * TransferArtifact is the undoable artifact of one transfer (copy or
 * move of a mark's objects into a target): redo runs the transfer
 * strategy for them, undo takes its result back.
 */
public class TransferArtifact
  implements CommandArtifact
{
  public TransferArtifact(BWidget owner, int action, Mark source, BObject target, BComponent template, Context cx)
  {
    this.owner = owner;
    this.action = action;
    this.source = source;
    this.target = target;
    this.template = template;
    this.cx = cx;
  }

  /**
   * The result of the last redo, or null before it or after undo.
   */
  public TransferResult getResult() { return result; }

  public BWidget getOwner() { return owner; }

  public void redo()
    throws Exception
  {
    // Only the copy and move bits reach the strategy; other bits of the action are dropped.
    int a = action & (TransferStrategy.ACTION_COPY | TransferStrategy.ACTION_MOVE);
    // An action with neither bit set copies.
    if (a == 0) a = TransferStrategy.ACTION_COPY;
    TransferStrategy ts = TransferStrategy.make(a, source, target, template, cx);
    result = ts.transfer();
  }

  public void undo()
    throws Exception
  {
    // Undo before any redo, or a second undo, does nothing.
    if (result == null) return;
    result.undo();
    // Cleared so the same result is never undone twice; a later redo transfers again.
    result = null;
  }

  final BWidget owner;
  final int action;
  final Mark source;
  final BObject target;
  final BComponent template;
  final Context cx;
  TransferResult result;
}

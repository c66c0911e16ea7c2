package com.tridium.sys.transfer;

import javax.baja.space.Mark;
import javax.baja.sync.Transaction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

/**
 * Action result for a move/copy/insert into a target space.
 *
 */
public class CompTransferResult
  extends TransferResult
{

  public CompTransferResult(int action, BComponent origParent,String[] origNames,
                            BComponent target, String[] insertNames)
  {
    super(insertNames);
    this.action  = action;
    this.origParent  = origParent;
    this.origNames = origNames;
    this.target  = target;
    this.insertNames  = insertNames;
  }

  public void undo()
    throws Exception
  {
    // Action 16 is undone by deleting the inserted slots; every other action is reversed by
    // transferring back.
    if (action == 16)
    {
      undoCopy();
    }
    else
    {
      undoMove();
    }
  }

  private final void undoCopy()
    throws Exception
  {
    // simply remove the components that were inserted
    String[] names = getInsertNames();
    
    Context cx = Transaction.start(target, null);
    for(int i=0; i<names.length; ++i)
    {
      // Names are looked up now, so inserted slots that were renamed or removed since the transfer
      // are not found here.
      Property propIn = target.getProperty(names[i]);
      target.remove(propIn, cx);
    }
    Transaction.end(target, cx);
  }

  public void undoMove() throws Exception
  {
    // The undo moves the inserted components back under the original parent, suggesting their
    // original names.
    TransferStrategy.make(32,
                          rebuildMark(target, insertNames, origNames),
                          origParent,
                          makeParams(),
                          null).

      transfer();
  }

  /**
   * Make the parameters vector for the undo op.
   */
  protected BComponent makeParams()
  {
    return new BVector();
  }

  /**
   * Rebuild a Mark instance based on the current names.
   */
  static Mark rebuildMark(BComponent parent, String[] names, String[] sugestedNames)
    throws Exception
  {
    // load in the component subtree
    parent.loadSlots();
    
    // build new list of value, names
    BObject[] values = new BObject[names.length];
    for(int i=0; i<values.length; ++i)
    {
      values[i] = parent.get(names[i]);
    }

    return new Mark(values, sugestedNames);
  }

/////////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////////

  public final int action;
  public final BComponent origParent;
  public final String[] origNames;
  public final BComponent target;
  public final String[] insertNames;

}

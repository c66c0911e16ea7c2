package com.tridium.smartTableHx;

import javax.baja.hx.HxOp;

/**
 * IFinishableTable is a finishable view of a table: its rows are
 * written on a thread of their own (FinishTableThread) into contents.
 */
public interface IFinishableTable
  extends IFinishable
{
  /**
   * Write the rows of the table of the op's target.
   */
  public TableContents writeContents(HxOp op)
    throws Exception;
}

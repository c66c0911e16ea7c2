package com.tridium.sys.transfer;

/**
 * TransferResult models the result of a TransferStrategy invocation.
 * It contains the names used for each mark element which can be used
 * to query the new ORDs or paths.  The undo method can be used to
 * undo a move operation (if applicable).
 *
 */
public abstract class TransferResult
{

  /**
   * The names used for each element of the mark.
   */
  public String[] getInsertNames() { return insertNames; }

  /**
   * Undo a move operation.
   */
  public abstract void undo() throws Exception;

  /**
   * Names are positional: the i-th entry belongs to the i-th element of the mark.
   */
  public TransferResult(String[] insertNames)
  {
    this.insertNames = insertNames;
  }

  private String[] insertNames;
}

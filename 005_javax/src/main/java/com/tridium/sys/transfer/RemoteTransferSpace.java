package com.tridium.sys.transfer;

/**
 * RemoteTransferSpace is implemented by spaces whose objects
 * are held remotely: a transfer within such a space is sent to
 * the remote side to be done there.
 */
public interface RemoteTransferSpace
{
  /**
   * Carry out the transfer within this space and return its result.
   */
  public TransferResult transfer(TransferStrategy strategy)
    throws Exception;
}

package com.tridium.sys.transfer;

/**
 * TransferListener is told the progress of a long transfer
 * (copy, move, mount, ...) as status text.
 */
public interface TransferListener
{
  /**
   * Report the current step of the transfer.
   */
  public void updateStatus(String status);
}

/*
 * Hands the whole transfer to the remote space that owns the target node, passing this strategy.
 */
package com.tridium.sys.transfer;

import javax.baja.space.BISpaceNode;

public class RemoteIntraSpace extends TransferStrategy
{
  public TransferResult transfer() throws Exception
  {
    BISpaceNode node = (BISpaceNode)target;
    RemoteTransferSpace space = (RemoteTransferSpace)node.getSpace();
    return space.transfer(this);
  }
  
}

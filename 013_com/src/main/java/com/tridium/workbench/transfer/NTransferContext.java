package com.tridium.workbench.transfer;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;

/**
 * NTransferContext extends TransferContext with a parameters component.
 *
 */
public class NTransferContext
    extends TransferContext
{
  /**
   * Carries the transfer context plus an optional parameters component that callers may fill in
   * after construction; the constructor leaves it null.
   */
  public NTransferContext(Context cx, int action, TransferEnvelope envelope)
  {
    super(cx, action, envelope);
  }

  /**
   * The parameters object
   */
  public BComponent params;
}

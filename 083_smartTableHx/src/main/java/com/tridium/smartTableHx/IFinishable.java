package com.tridium.smartTableHx;

import javax.baja.hx.HxOp;

/**
 * IFinishable is a view whose content is written later than the page:
 * the page runs its finish code once loaded to fetch it.
 */
public interface IFinishable
{
  /**
   * True if the content of the view is still to be written.
   */
  public boolean requiresFinishing(HxOp op);

  /**
   * The script the page runs to fetch the content.
   */
  public String getFinishInvokeCode(HxOp op);
}

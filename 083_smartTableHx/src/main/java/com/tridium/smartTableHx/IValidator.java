package com.tridium.smartTableHx;

import javax.baja.hx.HxOp;

/**
 * IValidator is a view that checks its posted values before any are
 * saved: validate() throws when one is not right.
 */
public interface IValidator
{
  /**
   * Runs before saving; a throw keeps the posted values from being saved.
   */
  public void validate(HxOp op)
    throws Exception;
}

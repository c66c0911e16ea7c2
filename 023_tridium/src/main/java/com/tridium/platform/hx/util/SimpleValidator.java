package com.tridium.platform.hx.util;

import javax.baja.sys.BSimple;
import javax.baja.sys.Context;

/**
 * SimpleValidator checks the value of a simple that a web field edits before it is saved.
 */
public interface SimpleValidator
{
  /**
   * Throws when the value is not valid; name is the property the value is edited for, the one
   * that the error message names.
   */
  public void checkValid(String name, BSimple value, Context context) throws Exception;
}

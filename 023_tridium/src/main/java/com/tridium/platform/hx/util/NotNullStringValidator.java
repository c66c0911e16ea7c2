package com.tridium.platform.hx.util;

import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;

/**
 * NotNullStringValidator refuses a missing value; an empty string is a value.
 */
public class NotNullStringValidator implements SimpleValidator
{
  public void checkValid(String name, BSimple value, Context context) throws Exception
  {
    // Both a Java null and the simple's own null value are refused; the property's name goes into
    // the message.
    if (value == null || value.isNull())
      throw new LocalizableRuntimeException("platform", "validator.error.null", new String[] { name });
  }

  public static final NotNullStringValidator INSTANCE = new NotNullStringValidator();
}

/*
 * Checks that a simple value is not null, then accepts its string form only when it is empty or
 * IPAddressUtil judges it a host name, and otherwise throws a localized error.
 */
package com.tridium.platform.hx.util;

import com.tridium.nre.util.IPAddressUtil;

import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;

/**
 * Validates that a value is either empty or a valid host name.
 */
public class HostNameValidator implements SimpleValidator
{
/*+ SimpleValidator interface +*/

   public void checkValid(String name, BSimple parent, Context context) throws Exception
   {
      NotNullStringValidator.INSTANCE.checkValid(name, parent, context);

      // The text tested is the value's string form; name only labels the error message.
      String s = parent.toString();
      boolean valid = (s.length() == 0) || IPAddressUtil.isHostname(s);
      if (!valid)
         throw new LocalizableRuntimeException("platform","validator.error.badHostName", new String[] { name });
   }

   /**
    * One shared instance; the class holds no state.
    */
   public static HostNameValidator INSTANCE = new HostNameValidator();

}

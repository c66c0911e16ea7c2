package com.tridium.obix.driver.util;

import javax.baja.sys.Sys;
import javax.baja.driver.util.BIPollable;
import javax.baja.sys.Type;

/**
 * Items the obix poll scheduler can poll; it calls poll() on each.
 */
public interface BIObixPollable
  extends BIPollable
{

  // The class is resolved once and cached in ClassLookup.
  Type TYPE = Sys.loadType(ClassLookup.typeClass != null
    ? ClassLookup.typeClass
    : (ClassLookup.typeClass = ClassLookup.loadClass("[Lcom.tridium.obix.driver.util.BIObixPollable;", false)));

  void poll();

}

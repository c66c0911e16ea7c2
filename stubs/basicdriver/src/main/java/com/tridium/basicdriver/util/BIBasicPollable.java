// Stands in for a part this project does not ship (com.tridium.basicdriver.util).
package com.tridium.basicdriver.util;

import javax.baja.driver.util.BIPollable;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIBasicPollable is polled by a basic network's poll scheduler: poll reads
 * its value from the device.
 */
public interface BIBasicPollable
  extends BIPollable
{
  public void poll();

  public static final Type TYPE = Sys.loadType(BIBasicPollable.class);
}

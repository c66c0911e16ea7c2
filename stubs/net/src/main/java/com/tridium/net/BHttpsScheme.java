// Stands in for a part this project does not ship: the HTTP support of com.tridium.net.
package com.tridium.net;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHttpsScheme is the "https:" scheme, read as BHttpScheme reads
 * "http:".
 */
public class BHttpsScheme
  extends BHttpScheme
{
  private BHttpsScheme()
  {
    super("https");
  }

  public Type getType() { return TYPE; }

  public static final BHttpsScheme INSTANCE = new BHttpsScheme();

  public static final Type TYPE = Sys.loadType(BHttpsScheme.class);
}

// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIFoxProxySpace is a space of a fox session that stands for a space of the remote station;
 * the session calls init when it mounts the space and cleanup when it closes.
 */
public interface BIFoxProxySpace
  extends BInterface
{
  public void init(BFoxSession session);

  public void cleanup(BFoxSession session);

  public static final Type TYPE = Sys.loadType(BIFoxProxySpace.class);
}

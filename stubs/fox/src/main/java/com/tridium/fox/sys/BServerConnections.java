// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BServerConnections holds the server connections of the fox service that no station of the
 * station network owns (the shells and tools logged in), one child each while it is open.
 */
public class BServerConnections
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BServerConnections.class);
}

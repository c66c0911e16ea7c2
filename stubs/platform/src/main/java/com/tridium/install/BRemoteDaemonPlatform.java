// Stands in for a part this project does not ship (the platform daemon and installation model).
package com.tridium.install;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRemoteDaemonPlatform is the platform of another host, reached through its daemon.
 */
public abstract class BRemoteDaemonPlatform
  extends BDaemonPlatform
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRemoteDaemonPlatform.class);
}

// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNCommConfig is the configuration of one comm of a network (a property of the network): it
 * makes the comm when it is first asked for, and the network starts it with itself and stops it
 * when it stops.
 */
public abstract class BNCommConfig
  extends BStruct
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNCommConfig.class);

  /** The comm of this configuration, made on first use. */
  public final synchronized Object comm()
  {
    if (comm == null) comm = makeComm();
    return comm;
  }

  protected abstract Object makeComm();

  /** Starts the comm (opens what it listens on); the network calls it when it starts. */
  public void startComm()
    throws Exception
  {
  }

  /** Stops the comm and closes its sockets; the network calls it when it stops. */
  public synchronized void stopComm()
  {
    if (comm instanceof java.io.Closeable)
      try { ((java.io.Closeable)comm).close(); } catch (Exception e) { }
    comm = null;
  }

  private Object comm;
}

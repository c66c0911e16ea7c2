// Stands in for a part this project does not ship (javax.baja.driver.ping).
package javax.baja.driver.ping;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIPingable is something a ping monitor checks: doPing talks to it and
 * reports the outcome with pingOk or pingFail, which its health records.
 */
public interface BIPingable
  extends BInterface
{
  /** The outcome of the pings so far. */
  public BPingHealth getHealth();

  /** The monitor that pings this, or null. */
  public BPingMonitor getMonitor();

  /** Check the other end now (called on the monitor's thread). */
  public void doPing()
    throws Exception;

  /** The other end answered. */
  public void pingOk();

  /** The other end did not answer, for the cause. */
  public void pingFail(String cause);

  public static final Type TYPE = Sys.loadType(BIPingable.class);
}

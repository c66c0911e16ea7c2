// Stands in for a part this project does not ship (javax.baja.driver.history).
package javax.baja.driver.history;

import javax.baja.driver.BNetworkExt;
import javax.baja.history.BHistoryConfig;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryNetworkExt holds the history policies of a network: makeConfig
 * gives the configuration a history pushed to this station takes.
 */
public class BHistoryNetworkExt
  extends BNetworkExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryNetworkExt.class);

  /** The configuration for a history exported to this station: a copy of the sender's. */
  public BHistoryConfig makeConfig(BHistoryConfig config)
  {
    return (BHistoryConfig)config.newCopy(true);
  }
}

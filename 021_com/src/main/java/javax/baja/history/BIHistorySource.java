package javax.baja.history;

import javax.baja.sys.BInterface;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIHistorySource is a standard interface used by online
 * history extensions.
 *
 */
public interface BIHistorySource
  extends BInterface
{
  /** Static type for BIHistorySource. */
  public static final Type TYPE = Sys.loadType(BIHistorySource.class);

  /**
   * This method is called when the config for an online
   * BHistorySpace changes.
   */
  public void historyConfigChanged(BHistoryConfig config, Property changed);

}

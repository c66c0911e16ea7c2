package javax.baja.history;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIPollableHistorySource can be implemented by an
 * online extension which supports histories which may
 * be configured as polling sources.
 *
 */
public interface BIPollableHistorySource
  extends BInterface
{
  /** Static type for BIPollableHistorySource. */
  public static final Type TYPE = Sys.loadType(BIPollableHistorySource.class);

  /**
   * Return if the history polling enabled on this source.
   */
  public boolean historyPollingEnabled();  
  
  /** 
   * Update the number of subscriptions for this history.  The delta 
   * will be added to the current subscription count for the history.
   */
  public int updateHistorySubscriptionCount(int delta);

}

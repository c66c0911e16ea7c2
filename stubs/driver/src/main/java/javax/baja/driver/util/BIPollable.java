// Stands in for a part this project does not ship (javax.baja.driver.util).
package javax.baja.driver.util;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIPollable is something a poll scheduler polls, as often as its poll
 * frequency says.
 */
public interface BIPollable
  extends BInterface
{
  public BPollFrequency getPollFrequency();

  public static final Type TYPE = Sys.loadType(BIPollable.class);
}

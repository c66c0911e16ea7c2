// Stands in for a part this project does not ship: the oBIX toolkit (obix).
package obix;

import java.time.Duration;

/**
 * Reltime is the oBIX "reltime" value: a duration in milliseconds, written
 * as an ISO 8601 duration.
 */
public class Reltime
  extends Val
{
  public Reltime() {}

  public Reltime(String name, long millis) { super(name); this.millis = millis; }

  public String getElement() { return "reltime"; }

  public long get() { return millis; }
  public void set(long millis) { this.millis = millis; }

  public String encodeVal() { return Duration.ofMillis(millis).toString(); }
  public void decodeVal(String val) { millis = Duration.parse(val.trim()).toMillis(); }

  private long millis;
}

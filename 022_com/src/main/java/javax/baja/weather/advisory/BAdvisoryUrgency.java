/*
 * Frozen enum of five advisory urgency levels with ordinals 0 to 4, running from IMMEDIATE through
 * EXPECTED, FUTURE and PAST to UNKNOWN, with IMMEDIATE as the default. Both make methods resolve
 * values through the range of the shared immediate instance, one by ordinal and one by tag.
 */
package javax.baja.weather.advisory;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BAdvisoryUrgency
  extends BFrozenEnum
{ 

  private BAdvisoryUrgency(int ordinal) { super(ordinal); }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final int IMMEDIATE = 0;
  public static final int EXPECTED = 1;
  public static final int FUTURE = 2;
  public static final int PAST = 3;
  public static final int UNKNOWN = 4;

  public static final BAdvisoryUrgency immediate = new BAdvisoryUrgency(IMMEDIATE);
  public static final BAdvisoryUrgency expected = new BAdvisoryUrgency(EXPECTED);
  public static final BAdvisoryUrgency future = new BAdvisoryUrgency(FUTURE);
  public static final BAdvisoryUrgency past = new BAdvisoryUrgency(PAST);
  public static final BAdvisoryUrgency unknown = new BAdvisoryUrgency(UNKNOWN);

  public static final BAdvisoryUrgency DEFAULT = immediate;

  public static final BAdvisoryUrgency make(int ordinal)
  {
    return (BAdvisoryUrgency)immediate
      .getRange().get(ordinal, false);
  }

  /**
   * Looks up the constant whose tag matches, such as "past" for PAST (3).
   */
  public static final BAdvisoryUrgency make(String tag)
  {
    return (BAdvisoryUrgency)immediate.getRange().get(tag);
  }

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAdvisoryUrgency.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}

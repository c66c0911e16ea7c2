/*
 * Frozen enum of five advisory severity levels with ordinals 0 to 4, running from EXTREME through
 * SEVERE, MODERATE and MINOR to UNKNOWN, with EXTREME as the default. Both make methods resolve
 * values through the range of the shared extreme instance, one by ordinal and one by tag.
 */
package javax.baja.weather.advisory;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Advisory severity can be used for filtering or to
 * identify very important alarms from less. 
 */
public final class BAdvisorySeverity
  extends BFrozenEnum
{ 

  private BAdvisorySeverity(int ordinal) { super(ordinal); }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final int EXTREME = 0;
  public static final int SEVERE = 1;
  public static final int MODERATE = 2;
  public static final int MINOR = 3;
  public static final int UNKNOWN = 4;

  public static final BAdvisorySeverity extreme = new BAdvisorySeverity(EXTREME);
  public static final BAdvisorySeverity severe = new BAdvisorySeverity(SEVERE);
  public static final BAdvisorySeverity moderate = new BAdvisorySeverity(MODERATE);
  public static final BAdvisorySeverity minor = new BAdvisorySeverity(MINOR);
  public static final BAdvisorySeverity unknown = new BAdvisorySeverity(UNKNOWN);

  public static final BAdvisorySeverity DEFAULT = extreme;

  /**
   * Returns one of the five shared constants for the given ordinal, so values can be compared by
   * identity.
   */
  public static final BAdvisorySeverity make(int ordinal)
  {
    return (BAdvisorySeverity)extreme
      .getRange().get(ordinal, false);
  }

  public static final BAdvisorySeverity make(String tag)
  {
    return (BAdvisorySeverity)extreme.getRange().get(tag);
  }

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAdvisorySeverity.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}

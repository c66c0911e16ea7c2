package com.tridium.eas.api;

/**
 * How the samples of a data point's log are restored into the intervals of a regular series:
 * summed (consumption), the maximum taken (demand), averaged (other readings), or none (the value
 * as logged, for multistate points). Each method has an id that the client sends to the server
 * ("accum").
 */
public class RestorationMethod
{
  public static final int NON_ID = 0;
  public static final int SUM_ID = 1;
  public static final int MAX_ID = 2;
  public static final int AVG_ID = 3;

  public static final RestorationMethod NON = new RestorationMethod(NON_ID);
  public static final RestorationMethod SUM = new RestorationMethod(SUM_ID);
  public static final RestorationMethod MAX = new RestorationMethod(MAX_ID);
  public static final RestorationMethod AVG = new RestorationMethod(AVG_ID);

  private static final RestorationMethod[] allMethods = { NON, SUM, MAX, AVG };

  private RestorationMethod(int id)
  {
    this.id = id;
  }

  public int getId()
  {
    return id;
  }

  public boolean equals(Object o)
  {
    // The constructor is private, so only the four constants exist, but equality still compares
    // ids.
    return o instanceof RestorationMethod && ((RestorationMethod)o).id == id;
  }

  public int hashCode()
  {
    return id;
  }

  /** The method of the id, as the client sent it. */
  public static RestorationMethod getById(int id)
  {
    // ids index allMethods, so its order must follow NON_ID to AVG_ID. Any id outside 0 to 3
    // throws ArrayIndexOutOfBoundsException.
    return allMethods[id];
  }

  /**
   * The method that suits the readings of the subtype: a sum for energy, the maximum for power,
   * the average for the others.
   */
  public static RestorationMethod getByRcSubType(RcSubtype sub)
  {
    // Compares subtypes by code rather than by instance.
    int code = sub.getCode();
    if (code == RcSubtype.CONSUMPTION.getCode() || code == RcSubtype.APPARENT_ENERGY.getCode() ||
        code == RcSubtype.REACTIVE_ENERGY.getCode())
      return SUM;
    if (code == RcSubtype.DEMAND.getCode() || code == RcSubtype.APPARENT_POWER.getCode() ||
        code == RcSubtype.REACTIVE_POWER.getCode())
      return MAX;
    return AVG;
  }

  public String toString()
  {
    return "RestorationMethod[" + id + "]";
  }

  private final int id;
}

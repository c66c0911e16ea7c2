package com.tridium.platDataRecovery.config;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BDataRecoveryFullPolicy represents the set of Data Recovery Full Policy property values. 
 */
public final class BDataRecoveryFullPolicy extends BFrozenEnum
{
  /* Factories and Constants */

  public static final int FLUSH        = 0;
  /**
   * These ordinals back the enum's range and its encoded form; renumbering them changes how saved
   * values decode.
   */
  public static final int SAVE_STATION = 1;

  public static final BDataRecoveryFullPolicy flush        = new BDataRecoveryFullPolicy(FLUSH);
  public static final BDataRecoveryFullPolicy saveStation = new BDataRecoveryFullPolicy(SAVE_STATION);

  /**
   * The false argument makes an unknown ordinal throw instead of returning a fallback value.
   */
  public static final BDataRecoveryFullPolicy make(int ordinal) { return (BDataRecoveryFullPolicy)flush.getRange().get(ordinal, false); }
  public static final BDataRecoveryFullPolicy make(String tag) { return (BDataRecoveryFullPolicy)flush.getRange().get(tag); }



  /* BOBJECT INTERFACE */

  /**
   * Get the type for this object.
   */
  public final Type getType()
  {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BDataRecoveryFullPolicy.class);

  /* Private Constructors */

  private BDataRecoveryFullPolicy(int ordinal) { super(ordinal); }
  /**
   * Matches the default used by the activeFullPolicy property.
   */
  public static final BDataRecoveryFullPolicy DEFAULT = flush;
}

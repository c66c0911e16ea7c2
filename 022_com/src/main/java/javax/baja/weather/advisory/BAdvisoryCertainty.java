package javax.baja.weather.advisory;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAdvisoryCertainty is an enum that describes how certain the advisory is.
 *
 */

public final class BAdvisoryCertainty
    extends BFrozenEnum
{

    private BAdvisoryCertainty(int ordinal) { super(ordinal); }

     /**
      * The primary factory method for extracting a BAdvisoryCertainty
      * singleton from the BAdvisoryCertainty enum range by tag ordinal.
      */
     public static final BAdvisoryCertainty make(int ordinal)
     {
        // Ordinals 0 to 4 map to the singletons below; false asks for no range check.
        return (BAdvisoryCertainty)observed.getRange().get(ordinal, false);
     }

     /**
      * The primary factory method for extracting a BAdvisoryCertainty
      * singleton from the BAdvisoryCertainty enum range by string tag.
      */
     public static final BAdvisoryCertainty make(String tag)
     {
        // Accepts only exact tags such as "likely"; unlike BWeatherState.make(String) there is no
        // keyword matching and no fallback to unknown.
        return (BAdvisoryCertainty)observed.getRange().get(tag);
     }

   /**
     * Code representing a pre-defined AdvisoryCertainty condition.
     */
   public static final int OBSERVED = 0;
   public static final int LIKELY = 1;
   public static final int POSSIBLE = 2;
   public static final int UNLIKELY = 3;
   public static final int UNKNOWN = 4;


   /**
     * Enum tag singleton for BAdvisoryCertainty.
     */
   public static final BAdvisoryCertainty observed = new BAdvisoryCertainty(OBSERVED);
   public static final BAdvisoryCertainty likely = new BAdvisoryCertainty(LIKELY);
   public static final BAdvisoryCertainty possible = new BAdvisoryCertainty(POSSIBLE);
   public static final BAdvisoryCertainty unlikely = new BAdvisoryCertainty(UNLIKELY);
   public static final BAdvisoryCertainty unknown = new BAdvisoryCertainty(UNKNOWN);

   /**
    * Implementation of Type.  This is essential for BEnum.
    */
   public final Type getType() { return TYPE; }
   /** The Type of BAdvisoryCertainty */
   public static final Type TYPE = Sys.loadType(BAdvisoryCertainty.class);

   /**
    * Default value is BAdvisoryCertainty.observed
    */
   public static final BAdvisoryCertainty DEFAULT = observed;

}//BAdvisoryCertainty

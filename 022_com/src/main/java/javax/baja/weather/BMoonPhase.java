/*
 * Defines the eight moon phases as a frozen enum, ordinals 0 to 7 running in cycle order from new
 * moon through the waxing phases, full moon and the waning phases. Each phase has an int constant
 * and a matching singleton, and the private constructor keeps these the only instances, reached
 * through the constants or the make lookups.
 */
package javax.baja.weather;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BMoonPhase extends BFrozenEnum
{

  public static final int NEW_MOON = 0;
    
  public static final int WAXING_CRESCENT = 1;
    
  public static final int FIRST_QUARTER = 2;
    
  public static final int WAXING_GIBBOUS = 3;
    
  public static final int FULL_MOON = 4;
    
  public static final int WANING_GIBBOUS = 5;
    
  public static final int LAST_QUARTER = 6;
    
  public static final int WANING_CRESCENT = 7;
    
  public static final BMoonPhase newMoon = new BMoonPhase(NEW_MOON);
    
  public static final BMoonPhase waxingCrescent = new BMoonPhase(WAXING_CRESCENT);
    
  public static final BMoonPhase firstQuarter = new BMoonPhase(FIRST_QUARTER);
    
  public static final BMoonPhase waxingGibbous = new BMoonPhase(WAXING_GIBBOUS);
    
  public static final BMoonPhase fullMoon = new BMoonPhase(FULL_MOON);
    
  public static final BMoonPhase waningGibbous = new BMoonPhase(WANING_GIBBOUS);
    
  public static final BMoonPhase lastQuarter = new BMoonPhase(LAST_QUARTER);
    
  public static final BMoonPhase waningCrescent = new BMoonPhase(WANING_CRESCENT);

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMoonPhase.class);

  /**
   * Looks the ordinal up in the range shared by all phases, using newMoon only as the way in to
   * that range.
   */
  public static final BMoonPhase make(int ordinal) { return (BMoonPhase)newMoon.getRange().get(ordinal, false); }
  /**
   * Resolves a tag name through the same shared range.
   */
  public static final BMoonPhase make(String tag)     { return (BMoonPhase)newMoon.getRange().get(tag); }

  public static final BMoonPhase DEFAULT = newMoon;
  
  private BMoonPhase(int ordinal) { super(ordinal); }
  
}

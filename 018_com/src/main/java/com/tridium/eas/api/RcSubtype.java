/*
 * Defines a fixed set of reading-channel subtypes, each pairing a numeric code with a description
 * that also serves as a lexicon key. Every code equals the instance's position in allSubtypes,
 * which is what lets getByCode look one up by plain array indexing.
 */
package com.tridium.eas.api;

import javax.baja.util.Lexicon;

public class RcSubtype
{
  private int code;
  public String description;

  public static RcSubtype CONSUMPTION      = new RcSubtype(0, "Consumption");
  public static RcSubtype DEMAND           = new RcSubtype(1, "Demand");
  public static RcSubtype POWER_FACTOR     = new RcSubtype(2, "PowerFactor");
  public static RcSubtype OTHER            = new RcSubtype(3, "Other");
  public static RcSubtype VOLUME           = new RcSubtype(4, "Volume");
  public static RcSubtype PEAK_FLOW        = new RcSubtype(5, "PeakFlow");
  public static RcSubtype REACTIVE_ENERGY  = new RcSubtype(6, "ReactiveEnergy");
  public static RcSubtype APPARENT_ENERGY  = new RcSubtype(7, "ApparentEnergy");
  public static RcSubtype REACTIVE_POWER   = new RcSubtype(8, "ReactivePower");
  public static RcSubtype APPARENT_POWER   = new RcSubtype(9, "ApparentPower");

  private static RcSubtype[] allSubtypes = {
    CONSUMPTION, DEMAND, POWER_FACTOR, OTHER, VOLUME, PEAK_FLOW,
    REACTIVE_ENERGY, APPARENT_ENERGY, REACTIVE_POWER, APPARENT_POWER };

  private RcSubtype(int code, String description)
  {
    this.code        = code;
    this.description = description;
  }

  public int getCode()
  {
    return code;
  }

  public String getDescription()
  {
    return description;
  }
  
  /** Return a description of the RcSubType */
  public String getDescription(Lexicon lex)
  {
    // The description is used as the lexicon key; with no lexicon the raw description is returned.
    if (lex!=null)
      return lex.getText(description);
    else 
      return description;
  }
  

  public String toString()
  {
    return getDescription();
  }

  public static RcSubtype getByCode(int code)
  {
    // Valid codes are 0 to 9; any other value throws ArrayIndexOutOfBoundsException.
    return allSubtypes[code];
  }

  public static RcSubtype[] getAllSubtypes()
  {
    // This returns the same array getByCode reads, so writing into it changes later lookups.
    return allSubtypes;
  }

}

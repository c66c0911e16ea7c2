/*
 * Defines a fixed set of reading-channel types, each with a code, a description used as a lexicon
 * key, the subtypes it allows and a list of default units. The units list lines up by position
 * with the subtypes list but may be shorter, and a subtype with no unit at its position has no
 * default unit. As with RcSubtype, each code equals the instance's index in typesByCode.
 */
package com.tridium.eas.api;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

public class RcType
{
  private int code;
  public String description;
  private RcSubtype[] validSubtypes;
  private BUnit [] subtypeUnits;

  /**
   * The seven units pair with the first seven subtypes in order. OTHER sits at position 7 with no
   * unit, so it has no default.
   */
  public static RcType ELECTRIC = new RcType(0, "Electric",
    new RcSubtype[] { RcSubtype.CONSUMPTION, RcSubtype.DEMAND, RcSubtype.POWER_FACTOR,
      RcSubtype.REACTIVE_ENERGY, RcSubtype.APPARENT_ENERGY, RcSubtype.REACTIVE_POWER, 
      RcSubtype.APPARENT_POWER, RcSubtype.OTHER },
    new BUnit[] {BUnit.getUnit("kilowatt hour"), BUnit.getUnit("kilowatt"), BUnit.getUnit("null"), 
     BUnit.getUnit("kilovolt ampere reactive hour"), BUnit.getUnit("kilovolt ampere hour"), 
     BUnit.getUnit("kilovolt ampere reactive"), BUnit.getUnit("kilovolt ampere") });
  /**
   * The units cover only consumption and demand. OTHER is at position 2, past the end of the units
   * array, so it gets null.
   */
  public static RcType GAS = new RcType(1, "Gas",
    new RcSubtype[] { RcSubtype.CONSUMPTION, RcSubtype.DEMAND, RcSubtype.OTHER }, 
    new BUnit[] {BUnit.getUnit("btu"), BUnit.getUnit("btus per hour")});
  public static RcType WATER = new RcType(2, "Water",
    new RcSubtype[] { RcSubtype.CONSUMPTION, RcSubtype.DEMAND, RcSubtype.OTHER },
    new BUnit[] {BUnit.getUnit("gallon"), BUnit.getUnit("gallons per minute")});
  public static RcType SEWER = new RcType(3, "Sewer",
    new RcSubtype[] { RcSubtype.VOLUME, RcSubtype.PEAK_FLOW, RcSubtype.OTHER },
    new BUnit[] {BUnit.getUnit("gallon")});
  /**
   * An empty units array means none of this type's subtypes has a default unit.
   */
  public static RcType OTHER = new RcType(4, "Other",
    new RcSubtype[] { RcSubtype.OTHER },
    new BUnit[0]);
  public static RcType OUTSIDE_AIR_TEMP = new RcType(5, "OutsideAirTemp",
    new RcSubtype[] { RcSubtype.OTHER },
    new BUnit[] {BUnit.getUnit("fahrenheit")});
  public static RcType OTHER_CONSUMPTION = new RcType(6, "OtherConsumption",
    new RcSubtype[] { RcSubtype.CONSUMPTION },
    new BUnit[0]);
  public static RcType PRODUCTION_UNITS = new RcType(7, "ProductionUnits",
    new RcSubtype[] { RcSubtype.CONSUMPTION },
    new BUnit[0]);

  /**
   * The order of this array must match each type's code, because getByCode indexes it directly.
   */
  private static RcType[] typesByCode = {
    ELECTRIC, GAS, WATER, SEWER, OTHER, OUTSIDE_AIR_TEMP,
    OTHER_CONSUMPTION, PRODUCTION_UNITS };

  private RcType(int code, String description, RcSubtype[] validSubtypes,
                 BUnit[] subtypeUnits)
  {
    this.code          = code;
    this.description   = description;
    this.validSubtypes = validSubtypes;
    this.subtypeUnits  = subtypeUnits;
  }

  public int getCode()
  {
    return code;
  }

  public String getDescription()
  {
    return description;
  }

  public String getDescription(Lexicon lex)
  {
    if (lex!=null)
      return lex.getText(description);
    else 
      return description;
  }
  
  public RcSubtype[] getValidSubtypes()
  {
    return validSubtypes;
  }

  public String toString()
  {
    return getDescription();
  }

  /**
   * Only positions below subtypeUnits.length are searched. For example, GAS with DEMAND matches at
   * position 1 and returns the second unit, while GAS with OTHER is never reached and the method
   * returns null. A subtype that is not valid for the type also returns null.
   */
  public BUnit getDefaultUnitForSubtype(RcSubtype forSubtype)
  {
    for (int i = 0; i < subtypeUnits.length; i++)
      if (validSubtypes[i] == forSubtype)
        return subtypeUnits[i];

    return null;
  }

  public static RcType getByCode(int code)
  {
    // Valid codes are 0 to 7; any other value throws ArrayIndexOutOfBoundsException.
    return typesByCode[code];
  }

  public static RcType[] getAll()
  {
    return typesByCode;
  }
}

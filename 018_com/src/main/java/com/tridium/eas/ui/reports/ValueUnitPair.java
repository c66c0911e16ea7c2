package com.tridium.eas.ui.reports;

import javax.baja.units.BUnit;

/**
 * A number of a report table together with its unit, drawn as "value (unit)".
 */
public class ValueUnitPair
{
  public ValueUnitPair(Number value, BUnit unit)
  {
    this.value = value;
    this.unit = unit;
  }

  public Number getValue() { return value; }

  public BUnit getUnit() { return unit; }

  public String toString()
  {
    // A null value or unit is printed as "null" by concatenation. Example: 5 with no unit gives "5
    // (null)".
    return value + " (" + unit + ")";
  }

  private final Number value;
  private final BUnit unit;
}

/*
 * Pairs a number with an optional unit for sorting and display. Ordering comes from the number
 * alone, and toString formats it with the lexicon's "costValueFormat" pattern, putting the unit
 * after the number when labelFirst is true and before it otherwise.
 */
package com.tridium.eas.cost.ui;

import java.text.DecimalFormat;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

public class CostValueUnitPair
  implements Comparable
{
  public CostValueUnitPair(Number value, BUnit unit, boolean labelFirst, Lexicon lex)
  {
    this.value = value;
    this.unit = unit;
    this.labelFirst = labelFirst;
    this.lex = lex;
  }

  public Number getValue()
  {
    return value;
  }

  public BUnit getUnit()
  {
    return unit;
  }

  public byte   byteValue()     {return value.byteValue();}
  public double doubleValue()   {return value.doubleValue();}
  public int    intValue()      {return value.intValue();}
  public float  floatValue()    {return value.floatValue();}
  public long   longValue()     {return value.longValue();}
  public short  shortValue()    {return value.shortValue();}


  public int compareTo(Object o)
  {
    // Both values must be Comparable with each other, for example both Double; mixing types such
    // as Double and Integer throws ClassCastException.
    return ((Comparable)value).compareTo((Comparable)((CostValueUnitPair)o).getValue());
  }

  public String toString()
  {
    String units = "";

    BUnit unit = getUnit();
    if ( unit != null )
    {
      // With labelFirst true the result is the number, a space, then the unit text; otherwise the
      // unit text, a space, then the number.
      if ( labelFirst )
      {
        units = " " + unit.toString();
      }
      else
      {
        units = unit.toString() + " ";
      }
    }

    // The pattern is looked up and parsed on every call.
    DecimalFormat format = new DecimalFormat(lex.getText("costValueFormat"));
    if ( labelFirst )
    {
      return format.format(doubleValue()) + units;
    }

    return units + format.format(doubleValue());
  }

  private Number value = null;
  private BUnit unit = null;
  private boolean labelFirst = false;
  private Lexicon lex = null;
}

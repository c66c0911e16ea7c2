/*
 * Holds a numeric default for an SNMP agent value as a double property starting at 0.0. getValue
 * wraps it as a BDouble, and valueToString formats it through the given context for the base
 * class's display text.
 */
package com.tridium.snmp.datatypes;

import javax.baja.sys.BDouble;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSnmpAgentNumericDefaultValue
  extends BSnmpAgentDefaultValue
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "defaultValue"
////////////////////////////////////////////////////////////////
  
  /*
   * @doc property defaultValue
   */
  public static final Property defaultValue = newProperty(0, 0.0,null);

  /*
   * Get the <code>defaultValue</code> property.
   * @doc property defaultValue
   */
  public double getDefaultValue() { return getDouble(defaultValue); }

  /*
   * Set the <code>defaultValue</code> property.
   * @doc property defaultValue
   */
  public void setDefaultValue(double v) { setDouble(defaultValue,v,null); }
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  @Override
  public Type getType() { return TYPE; }

  /*
   * This type's static Type instance.
   */
  public static final Type TYPE = Sys.loadType(BSnmpAgentNumericDefaultValue.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BSnmpAgentNumericDefaultValue() {
  }

  /**
   * Leaves autoSet at its declared default of true.
   */
  public BSnmpAgentNumericDefaultValue(double defaultValue) {
    setDefaultValue(defaultValue);
  }

  /**
   * The base constructor sets autoSet before this one stores the number.
   */
  public BSnmpAgentNumericDefaultValue(double defaultValue, boolean autoSet) {
    super(autoSet);
    setDefaultValue(defaultValue);
  }

  /**
   * Wraps the stored double as a BDouble, so callers get a BObject whatever the subclass.
   */
  public final BObject getValue() { return BDouble.make(getDefaultValue()); }

  /**
   * Tells callers which property holds the value, so they can read or set it generically.
   */
  public final Property getValueProperty() { return defaultValue; }

  /**
   * Context-aware formatting, so the display text can follow the caller's formatting context.
   */
  public String valueToString(Context cx) {
    return BDouble.toString(getDefaultValue(), cx);
  }

}

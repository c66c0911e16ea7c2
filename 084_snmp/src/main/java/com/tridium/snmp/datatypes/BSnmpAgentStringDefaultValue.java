/*
 * Holds a string default for an SNMP agent value, starting as an empty string. getValue wraps it
 * as a BString, and valueToString returns the raw text unchanged for the base class's display
 * text.
 */
package com.tridium.snmp.datatypes;

import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSnmpAgentStringDefaultValue
  extends BSnmpAgentDefaultValue
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "defaultValue"
////////////////////////////////////////////////////////////////
  
  /*
   * @doc property defaultValue
   */
  public static final Property defaultValue = newProperty(0, "",null);

  /*
   * Get the <code>defaultValue</code> property.
   * @doc property defaultValue
   */
  public String getDefaultValue() { return getString(defaultValue); }

  /*
   * Set the <code>defaultValue</code> property.
   * @doc property defaultValue
   */
  public void setDefaultValue(String v) { setString(defaultValue,v,null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  @Override
  public Type getType() { return TYPE; }

  /*
   * This type's static Type instance.
   */
  public static final Type TYPE = Sys.loadType(BSnmpAgentStringDefaultValue.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BSnmpAgentStringDefaultValue() {
  }

  /**
   * Leaves autoSet at its declared default of true.
   */
  public BSnmpAgentStringDefaultValue(String defaultValue) {
    setDefaultValue(defaultValue);
  }

  /**
   * The base constructor sets autoSet before this one stores the text.
   */
  public BSnmpAgentStringDefaultValue(String defaultValue, boolean autoSet) {
    super(autoSet);
    setDefaultValue(defaultValue);
  }

  /**
   * Wraps the stored text as a BString, so callers get a BObject whatever the subclass.
   */
  public final BObject getValue() { return BString.make(getDefaultValue()); }

  /**
   * Tells callers which property holds the value, so they can read or set it generically.
   */
  public final Property getValueProperty() { return defaultValue; }

  /**
   * Ignores the context and returns the stored text as is.
   */
  public String valueToString(Context cx) {
    return getDefaultValue();
  }

}

/*
 * Holds a boolean default for an SNMP agent value. getValue wraps the defaultValue property as a
 * BBoolean, and valueToString formats it through the given context for the base class's display
 * text.
 */
package com.tridium.snmp.datatypes;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSnmpAgentBooleanDefaultValue
  extends BSnmpAgentDefaultValue
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "defaultValue"
////////////////////////////////////////////////////////////////
  
  /*
   * @doc property defaultValue
   */
  public static final Property defaultValue = newProperty(0, false,null);

  /*
   * Get the <code>defaultValue</code> property.
   * @doc property defaultValue
   */
  public boolean getDefaultValue() { return getBoolean(defaultValue); }

  /*
   * Set the <code>defaultValue</code> property.
   * @doc property defaultValue
   */
  public void setDefaultValue(boolean v) { setBoolean(defaultValue,v,null); }
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  @Override
  public Type getType() { return TYPE; }

  /*
   * This type's static Type instance.
   */
  public static final Type TYPE = Sys.loadType(BSnmpAgentBooleanDefaultValue.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BSnmpAgentBooleanDefaultValue() {
  }

  /**
   * Leaves autoSet at its declared default of true.
   */
  public BSnmpAgentBooleanDefaultValue(boolean defaultValue) {
    setDefaultValue(defaultValue);
  }

  /**
   * The base constructor sets autoSet before this one sets the value.
   */
  public BSnmpAgentBooleanDefaultValue(boolean defaultValue, boolean autoSet) {
    super(autoSet);
    setDefaultValue(defaultValue);
  }

  /**
   * Wraps the stored flag as a BBoolean, so callers get a BObject whatever the subclass.
   */
  public final BObject getValue() { return BBoolean.make(getDefaultValue()); }

  /**
   * Tells callers which property holds the value, so they can read or set it generically.
   */
  public final Property getValueProperty() { return defaultValue; }

  public String valueToString(Context cx) {
    return BBoolean.toString(getDefaultValue(), cx);
  }

}

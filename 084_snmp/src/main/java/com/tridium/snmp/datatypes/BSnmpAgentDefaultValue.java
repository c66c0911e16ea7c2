/*
 * Serves as the abstract base struct for an SNMP agent default value paired with an autoSet flag
 * that defaults to true. Each subclass stores its value in its own defaultValue property and
 * exposes it three ways: as a BObject through getValue, as the backing Property through
 * getValueProperty, and as display text through valueToString. toString joins that text with a
 * lexicon phrase chosen by autoSet.
 */
package com.tridium.snmp.datatypes;

import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BSnmpAgentDefaultValue
  extends BStruct
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "autoSet"
////////////////////////////////////////////////////////////////
  
  /*
   * @doc property autoSet
   */
  public static final Property autoSet = newProperty(0, true,null);

  /*
   * Get the <code>autoSet</code> property.
   * @doc property autoSet
   */
  public boolean getAutoSet() { return getBoolean(autoSet); }

  /*
   * Set the <code>autoSet</code> property.
   * @doc property autoSet
   */
  public void setAutoSet(boolean v) { setBoolean(autoSet,v,null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  @Override
  public Type getType() { return TYPE; }

  /*
   * This type's static Type instance.
   */
  public static final Type TYPE = Sys.loadType(BSnmpAgentDefaultValue.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BSnmpAgentDefaultValue() {
  }

  /**
   * Only sets the flag; the subclass constructor then sets its value.
   */
  public BSnmpAgentDefaultValue(boolean autoSet) {
    setAutoSet(autoSet);
  }

  /**
   * Formats the subclass's value for display; toString uses it as the first part of its text.
   */
  public abstract String valueToString(Context cx);

  /**
   * Returns the value wrapped as a BObject.
   */
  public abstract BObject getValue();

  /**
   * Returns the property that stores the value.
   */
  public abstract Property getValueProperty();


  /**
   * Builds the value text, a space, then the autoOn lexicon text when autoSet is true or the
   * autoOff text when it is false.
   */
  public String toString(Context cx) {
    String valueStr = valueToString(cx);

    String askStr;
    if (getAutoSet())
      askStr = getLexicon().getText("agentDefault.strings.autoOn");
    else
      askStr = getLexicon().getText("agentDefault.strings.autoOff");

    StringBuffer sb = new StringBuffer();
    sb.append(valueStr).append(' ').append(askStr);
    return sb.toString();
  }

}

// Stands in for a part this project does not ship (scripting).
package com.tridium.script;

import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

/**
 * ScriptField is one field a script or query can read from an object:
 * a property, or one of the values every component has (its name,
 * display name, slot path and type).
 */
public class ScriptField
{
  ScriptField(Property prop)
  {
    this.name = prop.getName();
    this.prop = prop;
    this.type = prop.getType();
  }

  ScriptField(String name, Type type)
  {
    this.name = name;
    this.prop = null;
    this.type = type;
  }

  /**
   * The name a script or query uses for the field.
   */
  public String scriptName() { return name; }

  /**
   * The name to show for the field on the object.
   */
  public String scriptDisplayName(BObject obj, Context cx)
  {
    if (prop != null && obj instanceof BComplex) return ((BComplex)obj).getDisplayName(prop, cx);
    if (prop != null) return prop.getDefaultDisplayName(cx);
    return name;
  }

  /**
   * The type spec of the field's values, such as "baja:String".
   */
  public String scriptType() { return type.toString(); }

  public String toString() { return name; }

  final String name;
  final Property prop;
  final Type type;
}

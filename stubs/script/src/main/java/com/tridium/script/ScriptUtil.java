// Stands in for a part this project does not ship (scripting).
package com.tridium.script;

import java.util.ArrayList;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;

/**
 * ScriptUtil lists the script fields of objects.
 */
public class ScriptUtil
{
  /**
   * The fields of obj: its properties that are not hidden and, for a
   * component with withComponentFields, also "name", "displayName",
   * "slotPath" and "type".  A null or non complex object has none of
   * its own.
   */
  public static ScriptField[] scriptFields(BObject obj, boolean withComponentFields)
  {
    ArrayList acc = new ArrayList();
    if (obj instanceof BComplex)
    {
      BComplex c = (BComplex)obj;
      Property[] props = c.getPropertiesArray();
      for(int i=0; i<props.length; ++i)
        if (!Flags.isHidden(c, props[i])) acc.add(new ScriptField(props[i]));
    }
    if (withComponentFields && obj instanceof BComponent)
    {
      String[] names = { "name", "displayName", "slotPath", "type" };
      for(int i=0; i<names.length; ++i) acc.add(new ScriptField(names[i], BString.TYPE));
    }
    return (ScriptField[])acc.toArray(new ScriptField[acc.size()]);
  }
}

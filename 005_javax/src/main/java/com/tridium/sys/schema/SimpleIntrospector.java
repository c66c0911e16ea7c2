/*
 * Builds the Type for a BSimple class. It rejects concrete classes that are not final, then
 * creates a SimpleType from the class's DEFAULT constant and a one-character data type symbol
 * looked up by class name. The symbol table is filled once, when this class is initialized.
 */
package com.tridium.sys.schema;

import java.lang.reflect.Modifier;
import java.util.HashMap;

import javax.baja.sys.BSimple;
import javax.baja.sys.Type;

/**
 * Introspector for BSimple types.
 *
 */
class SimpleIntrospector
  extends Introspector
{

////////////////////////////////////////////////////
// Introspector
////////////////////////////////////////////////////

  Type introspect() throws Exception
  {
    // Abstract BSimples are exempt; only concrete ones must be final.
    if (!isAbstract && !Modifier.isFinal(cls.getModifiers()))
      throw err("Concrete BSimples must be declared final");
    return new SimpleType(this, (BSimple)getConstantFieldObject("DEFAULT"), getDataTypeSymbol(cls));
  }

////////////////////////////////////////////////////
// Data Types Mapping
////////////////////////////////////////////////////

  static char getDataTypeSymbol(Class cls)
  {
    // Lookup is by fully qualified name, so only the exact classes listed get a symbol: BBoolean
    // gives 'b', while an unlisted class gives the char 0.
    Character type = (Character)dataTypes.get(cls.getName());
    if (type == null) return 0;
    return type.charValue();
  }

  static HashMap dataTypes = new HashMap();
  static
  {
    dataTypes.put("javax.baja.sys.BBoolean", new Character('b'));
    dataTypes.put("javax.baja.sys.BInteger", new Character('i'));
    dataTypes.put("javax.baja.sys.BLong", new Character('l'));
    dataTypes.put("javax.baja.sys.BFloat", new Character('f'));
    dataTypes.put("javax.baja.sys.BDouble", new Character('d'));
    dataTypes.put("javax.baja.sys.BString", new Character('s'));
    dataTypes.put("javax.baja.sys.BDynamicEnum", new Character('e'));
    dataTypes.put("javax.baja.sys.BEnumRange", new Character('E'));
    dataTypes.put("javax.baja.sys.BAbsTime", new Character('a'));
    dataTypes.put("javax.baja.sys.BRelTime", new Character('r'));
    dataTypes.put("javax.baja.timezone.BTimeZone", new Character('z'));
    dataTypes.put("javax.baja.units.BUnit", new Character('u'));
  }

////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////

  SimpleIntrospector(int id, Class cls) { super(id, cls); }

}

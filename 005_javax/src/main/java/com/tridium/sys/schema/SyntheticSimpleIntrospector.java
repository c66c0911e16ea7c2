package com.tridium.sys.schema;

import java.lang.reflect.Modifier;

import javax.baja.sys.BSimple;
import javax.baja.sys.Type;

/**
 * Introspects BSimple classes, taking the default value from a static DEFAULT constant.
 */
public class SyntheticSimpleIntrospector extends SimpleIntrospector {
  public SyntheticSimpleIntrospector(int moduleId,Class cls) {
    super(moduleId,cls);
  }

  Type introspect()
          throws Exception
  {
    if (!isAbstract)
    {
      // must be final
      if (!Modifier.isFinal(cls.getModifiers()))
        throw err("Concrete BSimples must be declared final");
    }

    // get static DEFAULT constant to get default value
    BSimple def = (BSimple)getConstantFieldObject("DEFAULT");

    // introspect appropriately based on datatype
    return new SyntheticSimpleType(this, def,getDataTypeSymbol(cls));
  }

}

package com.tridium.sys.schema;

import javax.baja.sys.BSingleton;
import javax.baja.sys.Type;

/**
 * SingletonIntrospector.
 * 
 */
class SingletonIntrospector extends Introspector
{
  Type introspect()
    throws Exception
  {
    // The class must declare a constant field INSTANCE holding a BSingleton; otherwise
    // introspection throws.
    // a class that declares TYPE before INSTANCE has no instance yet: the type reads it when
    // it is first asked for it
    return new SingletonType(this, (BSingleton)getConstantFieldObject("INSTANCE", true));
  }

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////
  
  SingletonIntrospector(int orientation, Class cls)
  {
    super(orientation, cls);
  }
}

/*
 * Introspects interface classes by passing itself straight to an InterfaceType.
 */
package com.tridium.sys.schema;

import javax.baja.sys.Type;

/**
 * InterfaceIntrospector is used to introspect interfaces.
 *
 */
class InterfaceIntrospector
  extends Introspector
{ 

////////////////////////////////////////////////////////////////
// Reflect
////////////////////////////////////////////////////////////////

  Type introspect()
    throws Exception
  {
    // No members are reflected here; the type is built from the introspector alone.
    return new InterfaceType(this);
  }

  InterfaceIntrospector(int typeId, Class cls)
  {
    super(typeId, cls);
  }

}

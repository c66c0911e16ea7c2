/*
 * Turns a class into an ObjectType, which takes its id, module, class, name and abstract/final
 * flags from this introspector and adds no slot or default-value handling.
 */
package com.tridium.sys.schema;

import javax.baja.sys.Type;

/**
 * Introspector for Object primitive type
 *
 */
class ObjectIntrospector
  extends Introspector
{ 

////////////////////////////////////////////////////
// Introspector
////////////////////////////////////////////////////  
    
  Type introspect() throws Exception
  {
    return new ObjectType(this);
  }
  
////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////

  ObjectIntrospector(int id, Class cls) { super(id, cls); }
                           
}

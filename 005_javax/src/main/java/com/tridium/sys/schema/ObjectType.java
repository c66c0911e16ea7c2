/*
 * Type for classes handled by ObjectIntrospector; it builds instances by calling the class's
 * no-argument constructor reflectively.
 */
package com.tridium.sys.schema;

import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;

/**
 * ObjectType models type meta-data for Object type
 *
 */
public class ObjectType
  extends NType
{

////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////

  public final BObject getInstance()
  {
    BObject result;
    // Runtime exceptions from the constructor pass through unchanged; checked failures, such as an
    // abstract class or an inaccessible constructor, are wrapped with this type's name.
    try
    {
      result = (BObject)getTypeClass().newInstance();
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Throwable e)
    {
      throw new BajaRuntimeException("Class.newInstance() failed (insure public ctor and not abstract): " + this, e);
    }
    return result;
  }

  public boolean isInterface() { return false; }

////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////

  ObjectType(Introspector ins)
  {
    super(ins);
  }

}

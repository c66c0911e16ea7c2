package com.tridium.sys.schema;

import javax.baja.sys.BObject;
import javax.baja.sys.InterfaceTypeException;

/**
 * InterfaceType models all types which could be configured
 * as a Baja interface type.
 *
 */
public class InterfaceType
  extends NType
{ 

////////////////////////////////////////////////////////////////
// NType
////////////////////////////////////////////////////////////////

  public final BObject getInstance()
    { throw new InterfaceTypeException(toString()); }

  /**
   * Instances cannot be made; getInstance always throws InterfaceTypeException with this type's
   * name.
   */
  public boolean isInterface() { return true; }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  InterfaceType(InterfaceIntrospector i) { super(i); }

}

package com.tridium.platdialup;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base struct for a modem description. It declares no properties itself, and subclasses add the
 * settings for each platform.
 */
public class BModem
  extends BStruct

{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * The Type for this class, set once by the static initializer.
   */
  public static final Type TYPE;
  // Resolves the class through its array type name and returns the element class.
static Class loadClass(String className, boolean isArrayType) { try { Class c = Class.forName(className); if (!isArrayType) c = c.getComponentType(); return c; } catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
  /**
   * Holds BModem resolved through its array name. A lookup failure becomes NoClassDefFoundError.
   */
  static Class typeClass;
  static { TYPE = Sys.loadType((typeClass != null) ? typeClass : (typeClass=loadClass("[Lcom.tridium.platdialup.BModem;", false))); }

}

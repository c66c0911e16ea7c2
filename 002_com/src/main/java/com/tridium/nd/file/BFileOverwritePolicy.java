/*
 * Defines a two-valued frozen enum that selects how an existing destination file is judged out of
 * date: by checksum or by last-modified time. Both values are static constants. The make methods
 * look them up by ordinal or tag through the enum's range, and the static initializer registers
 * the type and makes checksum the default.
 */
package com.tridium.nd.file;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The various options available for the File Overwrite Policy
 *
 */
public final class BFileOverwritePolicy
  extends BFrozenEnum
{
  public final static int CHECKSUM  = 0;
  public final static int LAST_MODIFIED = 1;

  /**
   * Ordinals 0 and 1 match the CHECKSUM and LAST_MODIFIED ints above.
   */
  public static final BFileOverwritePolicy checksum = new BFileOverwritePolicy(CHECKSUM);
  public static final BFileOverwritePolicy lastModified = new BFileOverwritePolicy(LAST_MODIFIED);

  public static final Type TYPE;
  public static final BFileOverwritePolicy DEFAULT;

  //////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////

  public final Type getType() { return TYPE; }

  public static final BFileOverwritePolicy make (int ordinal)
  {
    // Lookup goes through the range of any one constant, here checksum. That range covers every
    // value of this frozen enum.
    return (BFileOverwritePolicy)BFileOverwritePolicy.checksum.getRange().get(ordinal, false);
  }

  public static final BFileOverwritePolicy make (String tag)
  {
    return (BFileOverwritePolicy)BFileOverwritePolicy.checksum.getRange().get(tag);
  }

//////////////////////////////////////////////////
// Framework
//////////////////////////////////////////////////

  private BFileOverwritePolicy (int ordinal) { super(ordinal); }

  static Class typeClass;
  static
  {
    Class c = typeClass;
    if (c == null)
      typeClass = c = loadClass("[Lcom.tridium.nd.file.BFileOverwritePolicy;", false);
    TYPE = Sys.loadType(c);
    // DEFAULT is assigned only after TYPE is loaded. It matches the checksum default used by the
    // descriptor's property.
    DEFAULT = checksum;
  }
  static Class loadClass(String className, boolean asArray)
  {
    try {
      Class c = Class.forName(className);
      if (asArray) return c;
      else return c.getComponentType();
    }
    catch (ClassNotFoundException cnfe) { throw new NoClassDefFoundError(cnfe.getMessage()); }
  }
}

package com.tridium.nd.user;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This enumeration defines how user synchronization treats user prototypes.
 */
public final class BUserSyncStrategy extends BFrozenEnum {
  ////////////////////////////////////////////////////////////////
// Simple enum tag values
////////////////////////////////////////////////////////////////

  /**
   * The prototypeRequired Simple enum tag value (ordinal {0})
   */
  public static final int PROTOTYPE_REQUIRED = 0;

  /**
   * The useDefaultPrototype Simple enum tag value (ordinal {1})
   */
  public static final int USE_DEFAULT_PROTOTYPE = 1;

////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////

  /**
   * This is the prototypeRequired range value.
   */
  public static final BUserSyncStrategy prototypeRequired = new BUserSyncStrategy(PROTOTYPE_REQUIRED);

  /**
   * This is the useDefaultPrototype range value.
   */
  public static final BUserSyncStrategy useDefaultPrototype = new BUserSyncStrategy(USE_DEFAULT_PROTOTYPE);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Type info for BUserSyncStrategy
   */
  public static final Type TYPE;
  /**
   * Set to prototypeRequired once the type is loaded, so it is the value a fresh slot of this enum
   * takes.
   */
  public static final BUserSyncStrategy DEFAULT;
  static Class typeClass;

  static
  {
    Class localClass = typeClass;
    // The array-class name is loaded and its component type taken, which yields this class itself
    // without naming a class literal.
    if (localClass == null) localClass = classFor("[Lcom.tridium.nd.user.BUserSyncStrategy;", false);
    // The class is stored in typeClass as it is loaded, so a later pass finds it already set.
    TYPE = Sys.loadType(typeClass = localClass);
    DEFAULT = prototypeRequired;
  }

  /**
   * @return the Type instance for this Object.
   */
  public final Type getType() {
    return TYPE;
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * makes a frozen instance of BUserSyncStrategy
   * from the given <code>int</code> value.
   */
  public static final BUserSyncStrategy make(int tag) {
    // With the false flag, an ordinal outside the two known tags is not accepted as a dynamic
    // value; only 0 and 1 are meant to resolve.
    return (BUserSyncStrategy) prototypeRequired.getRange().get(tag, false);
  }

  /**
   * makes a frozen instance of BUserSyncStrategy from
   * the given string representation.
   */
  public static final BUserSyncStrategy make(String s) {
    // Resolves by tag name, for example "useDefaultPrototype" gives the useDefaultPrototype
    // instance.
    return (BUserSyncStrategy) prototypeRequired.getRange().get(s);
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Simple enum constructor
   *
   * @param ordinal the ordinal
   */
  private BUserSyncStrategy(int ordinal)
  {
    super(ordinal);
  }

////////////////////////////////////////////////////////////////
// class literal support
////////////////////////////////////////////////////////////////

    static Class classFor(String name, boolean loadClass)
    {
        try
        {
            // When loadClass is false the caller passes an array name such as "[Lpkg.Cls;", and
            // the element class is returned.
            Class theClass = Class.forName(name);
            if(loadClass)
            {
                return theClass;
            }
            else
            {
                return theClass.getComponentType();
            }
        }
        catch(ClassNotFoundException e)
        {
            String msg = e.getMessage();
            // A missing class is turned into an Error, so static initialisation fails outright
            // rather than leaving TYPE null.
            throw new NoClassDefFoundError(msg);
        }
    }
}

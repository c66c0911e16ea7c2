package com.tridium.alarm;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

//
// Enum for Text Customizers
//
public final class BTextOp
  extends BFrozenEnum
{
  /**
   * These ordinals are used directly as switch labels in BTextCustomizer.customize, so changing
   * their values changes customization behaviour.
   */
  public static final int USE_EXISTING  = 0;
  public static final int PREPEND       = 1;
  public static final int APPEND        = 2;
  public static final int REPLACE       = 3;

  //-- Pseudo-Statics -----------------------------------------------------------------------------

  public static final BTextOp useExisting   = new BTextOp(USE_EXISTING);
  /**
   * The construction order of these instances defines the enum range; each ordinal must be
   * distinct.
   */
  public static final BTextOp prepend = new BTextOp(PREPEND);
  public static final BTextOp append    = new BTextOp(APPEND);
  public static final BTextOp replace   = new BTextOp(REPLACE);



  //-- Private constructor -----------------------------------------------------------------------

  private BTextOp(int ordinal) { super(ordinal);}


  //-- Object & BObject interface methods ---------------------------------------------------------

  /**
   * Type for this enum instance.
   *
   * @see          #getType
   */
  public static final Type TYPE = Sys.loadType(BTextOp.class);

  /**
   * Get the runtime type info for this object instance.
   *
   * @see          #TYPE
   */
  public final Type getType() { return TYPE; }


  //-- Additional methods -------------------------------------------------------------------------

  /**
   * Factory method to create a BTextOp instance
   * given the specified ordinal.
   */
  public final static BTextOp make(int ordinal) {
    // With the false argument, no new value is created for an ordinal outside the range; only the
    // four ordinals declared above are valid.
    return (BTextOp)useExisting.getRange().get(ordinal, false);
  }
  /**
   * Factory method to create a BTextOp instance
   * given the specified simple (non-parameterized) tag name.
   */
  public final static BTextOp make(String name) {
    // The lookup is by tag name, which is the name of the matching static field, such as
    // "prepend".
    return (BTextOp)useExisting.getRange().get(name);
  }


  //-- Static defaults ----------------------------------------------------------------------------

  public static final BTextOp DEFAULT = useExisting;

}

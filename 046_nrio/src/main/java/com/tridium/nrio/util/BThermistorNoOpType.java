package com.tridium.nrio.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * No Op.
 *
 */

public class BThermistorNoOpType
  extends BAbstractThermistorType
{
  @Override
  public float convertValue(float value)
  {
    // The value passes through unchanged, for inputs that need no thermistor conversion.
    return value;
  }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  public static final BThermistorNoOpType INSTANCE = new BThermistorNoOpType();
  /** BThermistorNoOpType.TYPE */
  public static final Type TYPE;

  /**
   * The constructor is protected, so INSTANCE is the usual way to get this type.
   */
  protected BThermistorNoOpType(){}

  static {TYPE = Sys.loadType(BThermistorNoOpType.class);}

  @Override
  public Type getType() { return TYPE; }
  //@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}

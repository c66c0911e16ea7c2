package com.tridium.nrio.util;

import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A base class for specifying various thermistor types.
 *
 */

public abstract class BAbstractThermistorType
  extends BSingleton
{
  /**
   * Each subclass maps a raw reading to a converted value; callers pick the type by singleton, so
   * implementations should hold no per-call state.
   */
  public abstract float convertValue(float value);

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  /** BAbstractThermistorType.TYPE */
  public static final Type TYPE;

  static {TYPE = Sys.loadType(BAbstractThermistorType.class);}

  @Override
  public Type getType() { return TYPE; }
  //@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  protected BAbstractThermistorType() {}
}

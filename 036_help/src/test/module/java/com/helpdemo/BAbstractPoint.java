package com.helpdemo;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An abstract component of the help checkers' test module: the checkers skip it.
 */
public abstract class BAbstractPoint
  extends BComponent
{
  /**
   * Every Niagara object answers its type; TYPE is registered from this class.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractPoint.class);
}

package com.helpdemo;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A component of the help checkers' test module.
 */
public class BBarePoint
  extends BComponent
{
  /**
   * Every Niagara object answers its type; TYPE is registered from this class.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBarePoint.class);
}

package com.tridium.nrio.types;

import com.tridium.nrio.points.BNrioCounterInputProxyExt;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.sys.BAction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * RecalcRateAction is a BAction that calls into the proxy point's
 * recalculateRate method. BRecalcRateAction extends from BAction
 */
public class BRecalcRateAction extends BAction
{

//region Type
  public Type getType() { return TYPE; }
//endregion Type

  public Type getParameterType()
  {
    // A null parameter type means the action takes no argument.
    return null;
  }

  public BValue getParameterDefault()
  {
    return null;
  }

  public BValue invoke(BComponent target, BValue arg)
  {
    doRecalculateRate(target, arg);
    return null;
  }

  /** Requires a control point whose proxy extension is a counter input proxy. */
  public void doRecalculateRate(BComponent target, BValue arg)
  {
    // Checked before the proxy extension is read, so a wrong target fails with a message naming
    // its type.
    if (!(target instanceof BControlPoint))
      throw new IllegalArgumentException("BRecalcRateAction cannot be invoked on " + target.getType());
    BAbstractProxyExt proxyExt = ((BControlPoint)target).getProxyExt();
    // A control point on another driver gets the same error, naming its extension type.
    if (!(proxyExt instanceof BNrioCounterInputProxyExt))
      throw new IllegalArgumentException("BRecalcRateAction cannot be invoked on " + proxyExt.getType());
    ((BNrioCounterInputProxyExt)proxyExt).recalculateRate();
  }

  public Type getReturnType()
  {
    return null;
  }

//////////////////////////////////////////////////////////////////
// Factory Methods
//////////////////////////////////////////////////////////////////

  /** Get the NiagaraType for this Object */
  public static final Type TYPE = Sys.loadType(BRecalcRateAction.class);
}

package com.tridium.nrio.components;

import com.tridium.nrio.enums.BNrioIoTypeEnum;
import com.tridium.nrio.points.BNrio16ProxyExt;
import com.tridium.nrio.points.BNrioRelayOutputProxyExt;
import com.tridium.nrio.points.BNrioVoltageOutputProxyExt;
import com.tridium.nrio.points.BUiProxyExt;

import javax.baja.control.BControlPoint;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BUIPointEntry is one io channel of a 16 or 34 point module (universal
 * input, relay output or analog output), with the name of the point that
 * uses it: points use it through the proxy of its kind at its instance.
 */
public class BUIPointEntry
  extends BNrioIOPointEntry
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUIPointEntry.class);

  public BUIPointEntry()
  {
  }

  public BUIPointEntry(BNrioIoTypeEnum ioType, int instance)
  {
    super(ioType, instance);
  }

  /** An enabled point whose proxy is of this channel's kind, at its instance. */
  public boolean matches(BComponent component)
  {
    BNrio16ProxyExt ext = proxy(component);
    // A disabled point never counts as using the channel, even at the right instance.
    return ext != null && !ext.isDisabled() && ext.getInstance() == getInstance() && isOfKind(ext);
  }

  /** A point of this channel's kind whose proxy is at no instance yet. */
  public boolean isMatchable(BComponent component)
  {
    BNrio16ProxyExt ext = proxy(component);
    // Instance 0 means the proxy has no channel yet. A disabled point can still be matchable.
    return ext != null && ext.getInstance() == 0 && isOfKind(ext);
  }

  private boolean isOfKind(BNrio16ProxyExt ext)
  {
    if (getIoType() == BNrioIoTypeEnum.relayOutput) return ext instanceof BNrioRelayOutputProxyExt;
    if (getIoType() == BNrioIoTypeEnum.analogOutput) return ext instanceof BNrioVoltageOutputProxyExt;
    // Every other io type, digital inputs included, needs a universal input proxy.
    return ext instanceof BUiProxyExt;
  }

  private static BNrio16ProxyExt proxy(BComponent c)
  {
    // Points that are not control points, or whose proxy is not a BNrio16ProxyExt, give null, so
    // they neither match nor are matchable.
    if (!(c instanceof BControlPoint)) return null;
    Object ext = ((BControlPoint)c).getProxyExt();
    return ext instanceof BNrio16ProxyExt ? (BNrio16ProxyExt)ext : null;
  }
}

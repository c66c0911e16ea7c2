// Stands in for a part this project does not ship (javax.baja.control).
package javax.baja.control;

import javax.baja.control.enums.BPriorityLevel;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.control.ext.BNullProxyExt;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BControlPoint is a point with a status value (out) and facets. execute runs
 * its extensions (BPointExtension children) in order on the current value.
 * Its proxy extension ties it to a device (none: BNullProxyExt) and hears
 * when the point is subscribed.
 */
public abstract class BControlPoint
  extends BComponent
{
  public static final Property facets = newProperty(0, BFacets.NULL, null);
  public BFacets getFacets() { return (BFacets)get(facets); }
  public void setFacets(BFacets v) { set(facets, v, null); }

  public static final Property proxyExt = newProperty(0, new BNullProxyExt(), null);
  public BAbstractProxyExt getProxyExt() { return (BAbstractProxyExt)get(proxyExt); }
  public void setProxyExt(BAbstractProxyExt v) { set(proxyExt, v, null); }

  /** Run the point's extensions on its out value. */
  public static final Action execute = newAction(0, null);
  public void execute() { invoke(execute, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BControlPoint.class);

  /** The point's value with its status. */
  public abstract BStatusValue getOutStatusValue();

  /** A point reads as its value. */
  public String toString(Context cx) { return getOutStatusValue().toString(cx); }

  /** The property of the point's value (out). */
  public Property getOutProperty() { return getProperty("out"); }

  /** True for points whose value is commanded (written) rather than only read. */
  public boolean isWritablePoint() { return false; }

  /** The proxy extension keeps the device value up to date while the point is subscribed. */
  public void subscribed()
  {
    super.subscribed();
    getProxyExt().pointSubscribed();
  }

  public void unsubscribed()
  {
    super.unsubscribed();
    getProxyExt().pointUnsubscribed();
  }

  /** The point's current value with its status (its out value). */
  public BStatusValue getStatusValue() { return getOutStatusValue(); }

  /** The status of the point's current value. */
  public BStatus getStatus() { return getStatusValue().getStatus(); }

  /** The execute action without a context. */
  public void doExecute() { doExecute(null); }

  public void doExecute(Context cx)
  {
    doExecuteExtensions(cx);
  }

  private void doExecuteExtensions(Context cx)
  {
    BStatusValue out = getOutStatusValue();
    BPointExtension[] exts = getExtensions();
    for (int i=0; i<exts.length; ++i)
      exts[i].onExecute(out, cx);
  }

  /** A commanded point's execute: out takes the command, then the extensions run. */
  protected void commandFrom(BStatusValue command, Context cx)
  {
    getOutStatusValue().copyFrom(command);
    doExecuteExtensions(cx);
  }

  /** The extensions of this point, in slot order. */
  public BPointExtension[] getExtensions()
  {
    return (BPointExtension[])getChildren(BPointExtension.class);
  }

  /** Does any extension need the point subscribed? */
  public boolean isSubscriptionRequired()
  {
    return subscriptionRequired;
  }

  /**
   * Ask every extension again whether it needs the point subscribed.
   */
  public void checkExtensionsRequireSubscription()
  {
    boolean req = false;
    BPointExtension[] exts = getExtensions();
    for (int i=0; i<exts.length; ++i)
      if (exts[i].requiresPointSubscription()) req = true;
    subscriptionRequired = req;
  }

  public void started() throws Exception
  {
    super.started();
    checkExtensionsRequireSubscription();
  }

  /** A writable's input at the level (in1..in16); null for none and fallback. */
  public BStatusValue getInStatusValue(BPriorityLevel level)
  {
    Property p = getProperty("in" + level.getOrdinal());
    return isInput(p) ? (BStatusValue)get(p) : null;
  }

  /** Is the property one of a writable's priority inputs in1..in16? */
  protected boolean isInput(Property p)
  {
    if (p == null || !p.getName().startsWith("in")) return false;
    try { int n = Integer.parseInt(p.getName().substring(2)); return n >= 1 && n <= 16; }
    catch (NumberFormatException e) { return false; }
  }

  /** A writable's command: its first input (in1 first) that is not null, else its fallback. */
  protected BStatusValue activeInput(BStatusValue fallback)
  {
    for (int i=1; i<=16; ++i)
    {
      BStatusValue in = getInStatusValue(BPriorityLevel.make(i));
      if (in != null && !in.getStatus().isNull()) return in;
    }
    return fallback;
  }

  /** An input that no level commands yet: its status is null. */
  protected static BStatusValue nullInput(BStatusValue v)
  {
    v.setStatus(BStatus.nullStatus);
    return v;
  }

  private boolean subscriptionRequired;
}

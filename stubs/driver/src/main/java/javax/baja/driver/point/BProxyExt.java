// Stands in for a part this project does not ship (javax.baja.driver.point).
package javax.baja.driver.point;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceExt;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BProxyExt ties a control point to a value in a device, through the driver's
 * own code: while the point is subscribed the driver reads (readSubscribed)
 * and reports with readOk/readFail, which set readValue and, converted by
 * conversion, the point's value; a writable point's value is converted back
 * into writeValue and handed to the driver's write, which reports with
 * writeOk/writeFail. The status follows the device (disabled, down) and the
 * faults reported. Nothing is read or written while the network is fatally
 * faulted.
 */
public abstract class BProxyExt
  extends BAbstractProxyExt
{
  public static final Property status = newProperty(Flags.READONLY|Flags.TRANSIENT|Flags.SUMMARY, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Property faultCause = newProperty(Flags.READONLY|Flags.TRANSIENT, "", null);
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  /** facets of the value in the device (units, range) */
  public static final Property deviceFacets = newProperty(0, BFacets.NULL, null);
  public BFacets getDeviceFacets() { return (BFacets)get(deviceFacets); }
  public void setDeviceFacets(BFacets v) { set(deviceFacets, v, null); }

  public static final Property conversion = newProperty(0, BDefaultProxyConversion.DEFAULT, null);
  public BProxyConversion getConversion() { return (BProxyConversion)get(conversion); }
  public void setConversion(BProxyConversion v) { set(conversion, v, null); }

  /** the name of the network's tuning policy this point follows */
  public static final Property tuningPolicyName = newProperty(0, "defaultPolicy", null);
  public String getTuningPolicyName() { return getString(tuningPolicyName); }
  public void setTuningPolicyName(String v) { setString(tuningPolicyName, v, null); }

  /** the value last read from the device */
  public static final Property readValue = newProperty(Flags.READONLY|Flags.TRANSIENT, new BStatusNumeric(), null);
  public BStatusValue getReadValue() { return (BStatusValue)get(readValue); }
  public void setReadValue(BStatusValue v) { set(readValue, v, null); }

  /** the value last handed to the device */
  public static final Property writeValue = newProperty(Flags.READONLY|Flags.TRANSIENT, new BStatusNumeric(), null);
  public BStatusValue getWriteValue() { return (BStatusValue)get(writeValue); }
  public void setWriteValue(BStatusValue v) { set(writeValue, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProxyExt.class);

////////////////////////////////////////////////////////////////
// Driver
////////////////////////////////////////////////////////////////

  /** The type of the point extension these proxies live in. */
  public abstract Type getDeviceExtType();

  /** Does this proxy read, write or both. */
  public abstract BReadWriteMode getMode();

  /** The point is subscribed: keep readValue up to date. */
  public abstract void readSubscribed(Context cx)
    throws Exception;

  /** The point is no longer subscribed. */
  public abstract void readUnsubscribed(Context cx)
    throws Exception;

  /**
   * Hand writeValue to the device; true when the write was taken (the
   * driver reports with writeOk or writeFail).
   */
  public abstract boolean write(Context cx)
    throws Exception;

////////////////////////////////////////////////////////////////
// Parents
////////////////////////////////////////////////////////////////

  public BPointDeviceExt getDeviceExt()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BPointDeviceExt) return (BPointDeviceExt)p;
    return null;
  }

  public BDevice getDevice()
  {
    BPointDeviceExt ext = getDeviceExt();
    return ext == null ? null : ext.getDevice();
  }

  public BDeviceNetwork getNetwork()
  {
    BDevice d = getDevice();
    return d == null ? null : d.getNetwork();
  }

  /** The network's policy of tuningPolicyName (its tuningPolicies), else a default one. */
  public BTuningPolicy getTuningPolicy()
  {
    BDeviceNetwork n = getNetwork();
    BValue map = n == null ? null : n.get("tuningPolicies");
    if (map instanceof BTuningPolicyMap) return ((BTuningPolicyMap)map).getPolicy(getTuningPolicyName());
    return DEFAULT_POLICY;
  }

  /** The write scheduling of this proxy. */
  public Tuning getTuning() { return tuning; }

  /** The lexicon of the driver's module. */
  public Lexicon getLexicon() { return Lexicon.make(getType().getModule()); }

  public boolean isDisabled()
  {
    BDevice d = getDevice();
    return !getEnabled() || (d != null && d.isDisabled());
  }

  public boolean isParentPointSubscribed()
  {
    BControlPoint p = getParentPoint();
    return p != null && p.isSubscribed();
  }

  /** True when the point's value goes to the device. */
  boolean isWriter()
  {
    BControlPoint p = getParentPoint();
    return p != null && p.isWritablePoint() && getMode().isWrite();
  }

////////////////////////////////////////////////////////////////
// Subscription
////////////////////////////////////////////////////////////////

  /** True while the network of the device is fatally faulted. */
  boolean isNetworkFatal()
  {
    BDeviceNetwork n = getNetwork();
    return n != null && n.isFatalFault();
  }

  public void pointSubscribed()
  {
    if (!isRunning() || !getMode().isRead() || isDisabled() || isNetworkFatal()) return;
    subscribedRead = true;
    try { readSubscribed(null); }
    catch (Exception e) { readFail(String.valueOf(e.getMessage())); }
  }

  public void pointUnsubscribed()
  {
    if (!subscribedRead) return;
    subscribedRead = false;
    try { readUnsubscribed(null); }
    catch (Exception e) { readFail(String.valueOf(e.getMessage())); }
  }

////////////////////////////////////////////////////////////////
// Reads
////////////////////////////////////////////////////////////////

  /**
   * The device value was read: it becomes readValue and, converted, the
   * value of a point that is not written; the point executes.
   */
  public void readOk(BStatusValue v)
  {
    BStatusValue read = (BStatusValue)v.newCopy(true);
    read.setStatus(BStatus.ok);
    setReadValue(read);
    readCause = null;
    stale = false;
    BControlPoint p = getParentPoint();
    if (p != null && !isWriter())
    {
      try
      {
        BStatusValue out = (BStatusValue)p.getOutStatusValue().newCopy(true);
        getConversion().convertDeviceToProxy(this, read, out);
        p.getOutStatusValue().copyFrom(out);
      }
      catch (Exception e)
      {
        readCause = "Conversion: " + e.getMessage();
      }
    }
    updateStatus();
    executePoint();
  }

  public void readFail(String cause)
  {
    readCause = cause == null ? "" : cause;
    updateStatus();
  }

  /** Forget a read failure. */
  public void readReset()
  {
    readCause = null;
    updateStatus();
  }

  public void setStale(boolean stale, Context cx)
  {
    this.stale = stale;
    updateStatus();
  }

////////////////////////////////////////////////////////////////
// Writes
////////////////////////////////////////////////////////////////

  /**
   * The point executed: a writable point's value is converted into
   * writeValue and written when it differs from the last write (or a write
   * is desired).
   */
  public void onExecute(BStatusValue out, Context cx)
  {
    if (!isRunning() || !isWriter() || isDisabled() || isNetworkFatal()) return;
    try
    {
      BStatusValue dev = (BStatusValue)getWriteValue().newCopy(true);
      getConversion().convertProxyToDevice(this, out, dev);
      if (!tuning.desired && written && dev.equivalent(getWriteValue())) return;
      tuning.desired = false;
      setWriteValue(dev);
      written = true;
      write(cx);
    }
    catch (Exception e)
    {
      writeFail(String.valueOf(e.getMessage()));
    }
  }

  public void writeOk(BStatusValue v)
  {
    if (v != getWriteValue()) setWriteValue((BStatusValue)v.newCopy(true));
    writeCause = null;
    updateStatus();
  }

  public void writeFail(String cause)
  {
    writeCause = cause == null ? "" : cause;
    updateStatus();
  }

  /** Forget a write failure. */
  public void writeReset()
  {
    writeCause = null;
    updateStatus();
  }

////////////////////////////////////////////////////////////////
// Status
////////////////////////////////////////////////////////////////

  /** The configuration is good again (a fatal fault stays). */
  public void configOk()
  {
    configCause = null;
    updateStatus();
  }

  public void configFail(String cause)
  {
    configCause = cause == null ? "" : cause;
    updateStatus();
  }

  public void configFatal(String cause)
  {
    fatalCause = cause == null ? "" : cause;
    updateStatus();
  }

  /**
   * Status from the device (disabled, down), enabled, the faults reported
   * and staleness; a point that is not written takes it on its value.
   */
  public void updateStatus()
  {
    BDevice d = getDevice();
    boolean wasDown = getStatus().isDown();
    int bits = 0;
    if (isDisabled()) bits |= BStatus.DISABLED;
    if (d != null && d.isDown()) bits |= BStatus.DOWN;
    String cause = fatalCause != null ? fatalCause : configCause != null ? configCause : readCause != null ? readCause : writeCause;
    if (cause == null && d != null && d.isFault()) cause = d.getFaultCause();
    if (cause != null) bits |= BStatus.FAULT;
    if (stale) bits |= BStatus.STALE;
    setFaultCause(cause == null ? "" : cause);
    setStatus(BStatus.make(bits));
    BControlPoint p = getParentPoint();
    if (p != null && !isWriter() && p.getOutStatusValue().getStatus().getBits() != bits)
      p.getOutStatusValue().setStatus(BStatus.make(bits));
    if (wasDown && !getStatus().isDown() && isWriter() && getTuningPolicy().getWriteOnUp())
      tuning.writeDesired();
  }

  public void started()
    throws Exception
  {
    super.started();
    BControlPoint p = getParentPoint();
    if (p != null)
    {
      Type t = p.getOutStatusValue().getType();
      if (getReadValue().getType() != t) setReadValue((BStatusValue)t.getInstance());
      if (getWriteValue().getType() != t) setWriteValue((BStatusValue)t.getInstance());
    }
    updateStatus();
    if (isWriter() && getTuningPolicy().getWriteOnStart()) tuning.desired = true;
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (!isRunning()) return;
    if (p == enabled)
    {
      updateStatus();
      if (getEnabled() && isWriter() && getTuningPolicy().getWriteOnEnabled()) tuning.writeDesired();
    }
  }

  /**
   * Proxy extensions live in control points: one under a device extension that is not of
   * getDeviceExtType() is refused.
   */
  public boolean isParentLegal(BComponent parent)
  {
    if (!(parent instanceof BControlPoint)) return false;
    Type t = getDeviceExtType();
    for (BComplex p = parent.getParent(); p != null && t != null; p = p.getParent())
      if (p instanceof BDeviceExt) return p.getType().is(t);
    return true;
  }

  /**
   * Tuning schedules the writes of a proxy: writeDesired asks for the
   * point's value to be written again.
   */
  public class Tuning
  {
    public void writeDesired()
    {
      desired = true;
      executePoint();
    }

    boolean desired;
  }

  static final BTuningPolicy DEFAULT_POLICY = new BTuningPolicy();

  private final Tuning tuning = new Tuning();
  private String fatalCause, configCause, readCause, writeCause;
  private boolean stale, written, subscribedRead;
}

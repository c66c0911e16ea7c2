/*
 * Connects a control point to one object on an oBIX server, reading it by subscription or polling
 * and writing it either directly or through a write operation. Reads move through the subscription
 * property: readSubscribed marks it pending and asks the device extension to subscribe, and the
 * outcome comes back through subscribeOk, subscribeFail or subscribeFailTryPolling, with values
 * arriving in readOk. Writes pass from write to the device extension, which calls back into
 * batchWrite and batchWriteResult or performWrite. The device facets are shared state: they carry
 * the element name, writeOp, the bool, enum and units URIs and an uninitialized marker. On the
 * first read, or after forceUpdate, force rebuilds the point's action slots and resolves these
 * facets.
 */
package com.tridium.obix.driver.point;

import com.tridium.obix.driver.util.BIObixPollable;
import com.tridium.obix.driver.util.BObixSubscription;
import com.tridium.obix.driver.util.BObixTuningPolicy;

import java.util.Hashtable;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BIRemoteAlarmSource;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BIWritablePoint;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.obix.driver.BObixClient;
import javax.baja.obix.driver.BObixNetwork;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BDouble;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BInteger;
import javax.baja.sys.BNumber;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;

import obix.Contract;
import obix.Err;
import obix.Int;
import obix.Obj;
import obix.Op;
import obix.Reltime;
import obix.Uri;
import obix.io.ObixEncoder;
import obix.net.BatchIn;
import obix.net.ErrException;

/**
 * Proxy extension for points read and written through an oBIX client.
 */
public class BObixProxyExt
  extends BProxyExt
  implements BIObixPollable, BIRemoteAlarmSource
{
  /**
   * Starts as facets holding only uninitialized=true, which makes the first successful readOk call
   * force and is removed there once the metadata has been resolved.
   */
  public final static Property deviceFacets = newProperty(0, makeDeviceFacets(), null);
  /**
   * Address of the remote object; an empty string makes write return false without writing and
   * makes readSubscribed fail with "Empty href".
   */
  public final static Property href = newProperty(0, "", null);
  /**
   * Tracks unsubscribed, pending or subscribed state, which decides whether poll reads directly
   * and how readUnsubscribed releases the point.
   */
  public final static Property subscription = newProperty(67, BObixSubscription.unsubscribed, null);

  /**
   * Sets the force flag and rereads, so the next readOk rebuilds the action slots and facets.
   */
  public final static Action forceUpdate = newAction(0, null);
  /**
   * Handled by doAckAlarm, which passes the record to the client's alarm support.
   */
  public final static Action ackAlarm = newAction(4, new BAlarmRecord(), null);

  /**
   * Get the href slot.
   */
  public String getHref() { return getString(href); }

  /**
   * Set the href slot.
   */
  public void setHref(String v) { setString(href, v, null); }

  /**
   * Get the subscription slot.
   */
  public BObixSubscription getSubscription() { return (BObixSubscription)get(subscription); }

  /**
   * Set the subscription slot.
   */
  public void setSubscription(BObixSubscription v) { set(subscription, v, null); }

  /**
   * Invoke the forceUpdate action.
   */
  public void forceUpdate() { invoke(forceUpdate, null, null); }

  /**
   * Invoke the ackAlarm action.
   */
  public BBoolean ackAlarm(BAlarmRecord rec) { return (BBoolean)invoke(ackAlarm, rec, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BObixProxyExt.class);

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  public final void atSteadyState()
    throws Exception
  {
    // The license check is queued on the network's queue rather than run here, and is skipped for
    // a disabled point; enabling it later runs the check from changed.
    super.atSteadyState();
    if (!isDisabled()) getObixNetwork().enqueue(new Runnable()
    {
      public final void run() { checkObixLicense(); }
    });
    // Hook for subclasses, run after the check has been queued.
    proxyAtSteadyState();
  }

  /**
   * Empty by default; subclasses override to add their own steady-state work.
   */
  protected void proxyAtSteadyState()
    throws Exception
  {
  }

  /**
   * Reacts to href, enabled and tuningPolicyName changes, and keeps the context so batchWrite can
   * later pick the lexicon language from it.
   */
  public void changed(Property prop, Context context)
  {
    super.changed(prop, context);
    this.context = context;

    // Property sets while decoding or before the component is running trigger no subscribe,
    // license or tuning work.
    if (context == Context.decoding) return;
    if (!isRunning()) return;

    if (prop.equals(href))
    {
      // subscribedHref still holds the address from the last subscribeOk, so the old subscription
      // is released at the old address, not at the new href.
      if ((subscribedHref != null) && getSubscription().isSubscribed())
      {
        // unsubscribe old address
        getObixPointDeviceExt().unsubscribe(subscribedHref, this, context);
      }

      // subscribe if this point should be subscribed
      if (isReadSubscribed())
        readSubscribed(context);
    }
    else if (prop.equals(enabled))
    {
      if (!isDisabled()) checkObixLicense();
    }
    else if (prop.equals(tuningPolicyName))
    {
      // The tuning policy's stale time becomes the device extension's refresh period.
      getObixPointDeviceExt().updateRefreshPeriod(getTuningPolicy().getStaleTime());
    }
  }

////////////////////////////////////////////////////////////////
// IObixPollable
////////////////////////////////////////////////////////////////

  public boolean isReadSubscribed() { return readSubscribed; }

  public BPollFrequency getPollFrequency()
  {
    // Assumes the tuning policy is a BObixTuningPolicy; any other policy type fails this cast.
    return ((BObixTuningPolicy)getTuningPolicy()).getPollFrequency();
  }

  public void poll()
  {
    // Points left unsubscribed, such as those moved to polling by subscribeFailTryPolling, are
    // read directly on each poll.
    if (getSubscription().isUnsubscribed()) read();

    // polled points on a Tridium server are resubscribed on every poll
    if (Boolean.TRUE.equals(getObixClient().isTridiumServer()))
    {
      BObixPointDeviceExt pox = getObixPointDeviceExt();
      if (pox.getSubLog().isTraceOn())
        pox.getSubLog().trace("resubscribing polled point " + toPathString() + " in " + getObixClient());
      getObixPointDeviceExt().subscribe(this, BObixPointDeviceExt.pollCx);
    }
  }

////////////////////////////////////////////////////////////////
// BProxyExt
////////////////////////////////////////////////////////////////

  public Type getDeviceExtType() { return BObixPointDeviceExt.TYPE; }

  /**
   * Return readWrite if the parent point implements
   * BIWritablePoint, otherwise readonly.
   */
  public BReadWriteMode getMode()
  {
    // Decided only by the parent's type: a parent implementing BIWritablePoint gives readWrite.
    if (getParent() instanceof BIWritablePoint) return BReadWriteMode.readWrite;
    else return BReadWriteMode.readonly;
  }

  /**
   * Return the nearest ancestor point folder, cached after the first lookup.
   */
  public BObixPointFolder getFolder()
  {
    // Walks up the parent chain to the first point folder. The result is cleared in stopped, and a
    // null result is not cached, so the walk repeats on each call until a folder is found.
    if (folder == null)
    {
      BComplex c = getParent();
      while (c != null)
      {
        if (c instanceof BObixPointFolder)
        {
          folder = (BObixPointFolder)c;
          break;
        }
        c = c.getParent();
      }
    }
    return folder;
  }

  public Log getLog() { return getObixPointDeviceExt().getLog(); }

  public BObixClient getObixClient() { return (BObixClient)getDevice(); }

  public BObixPointDeviceExt getObixPointDeviceExt()
  {
    // Cached on first use and cleared in stopped, so a restarted point resolves its device
    // extension again.
    if (deviceExt == null) deviceExt = (BObixPointDeviceExt)getDeviceExt();
    return deviceExt;
  }

  public BObixNetwork getObixNetwork() { return getObixClient().getObixNetwork(); }

  /**
   * Write the point.  Return true if a write will occur, false if not.
   */
  public boolean write(Context cx)
  {
    // Keeps the write context for the later asynchronous batchWrite.
    this.context = cx;
    
    // Runs the license check here as well, in case the queued check from atSteadyState has not yet
    // run or found the server type.
    if (!licenseChecked) checkObixLicense();
    if (fatalFault)
    {
      writeFail(fatalFaultCause);
      return false;
    }

    // With no href there is nothing to address, so the caller is told no write will occur.
    if (getHref().equals("")) return false;
    getObixPointDeviceExt().write(this, cx);
    return true;
  }

  /**
   * Read the point.
   */
  public void read()
  {
    // The device extension performs the read and delivers the result to readOk.
    getObixPointDeviceExt().read(this);
  }

  /**
   * Unsubscribe from the point.
   */
  public void readUnsubscribed(Context cx)
  {
    // The flag is cleared first so later href changes in changed no longer resubscribe.
    readSubscribed = false;
    this.context = cx;

    // unsubscribe from the device, or stop polling
    if (!getSubscription().isUnsubscribed())
      getObixPointDeviceExt().unsubscribe(subscribedHref != null ? subscribedHref : getHref(), this, cx);
    else
      getObixClient().getPollScheduler().unsubscribe(this);

    // Whichever branch ran, the point ends unsubscribed.
    setSubscription(BObixSubscription.unsubscribed);
  }

  /**
   * Subscribe to the point.
   */
  public void readSubscribed(Context cx)
  {
    this.context = cx;
    if (!licenseChecked) checkObixLicense();
    if (fatalFault)
    {
      readFail(fatalFaultCause);
      return;
    }

    // Set before the href check, so a point that failed with an empty href is subscribed by
    // changed once an href is assigned.
    readSubscribed = true;
    
    // bail if already subscribed
    if (getSubscription().isSubscribed()) return;

    // check for an empty href
    if (getHref().equals(""))
    {
      subscribeFail("Empty href");
    }
    else  // Okay to Subscribe now
    {
      // Pending until the device extension answers with subscribeOk or one of the subscribe
      // failure methods.
      setSubscription(BObixSubscription.pending);
      getObixPointDeviceExt().subscribe(this, BObixPointDeviceExt.readSubscribedCx);
    }
  }

  /** The obix:WritePointIn argument of a write operation, holding the value. */
  private static Obj writePointIn(Obj val)
  {
    // Builds the obix:WritePointIn argument with the value as its "value" child; the write paths
    // use it when a writeOp facet is present.
    Obj in = new Obj();
    in.setIs(new Contract("obix:WritePointIn"));
    in.add("value", val);
    return in;
  }

  /**
   * When the point goes stale while the client is valid and
   * the point is subscribed, resubscribe it.
   */
  public void setStale(boolean stale, Context cx)
  {
    // Resubscribes only at station steady state, on a change to stale, when the client status is
    // valid and the point is subscribed; it uses staleCx to mark the cause.
    super.setStale(stale, cx);
    this.context = cx;

    if (Sys.atSteadyState() && stale)
    {
      if (getObixClient().getStatus().isValid() && getSubscription().isSubscribed())
      {
        if (getObixPointDeviceExt().getSubDebug())
          System.out.println("setting stale on " + this + " in " + getObixClient() + "; resubscribing");
        getObixPointDeviceExt().subscribe(this, BObixPointDeviceExt.staleCx);
      }
    }
  }

  public void spy(SpyWriter out)
    throws Exception
  {
    // Shows the cached references and internal flags, which are not properties, before the
    // inherited spy output.
    out.startProps("ObixProxyExt");
    out.prop("deviceExt", deviceExt);
    out.prop("folder", folder);
    out.prop("force", force);
    out.prop("readSubscribed", readSubscribed);
    out.prop("subscribedHref", subscribedHref);
    out.prop("licenseChecked", licenseChecked);
    out.prop("fatalFault", fatalFault);
    out.prop("fatalFaultCause", fatalFaultCause);
    out.endProps();
    super.spy(out);
  }

  /**
   * Final so the base startup always runs; subclasses extend it through proxyStarted.
   */
  public final void started()
    throws Exception
  {
    super.started();
    proxyStarted();
  }

  protected void proxyStarted()
    throws Exception
  {
  }

  public void stopped()
    throws Exception
  {
    // Cached lookups are dropped so that a restart in a new place does not reuse a stale device
    // extension or folder.
    deviceExt = null;
    folder = null;
    super.stopped();
  }

  /**
   * Displays the point by its href, for example ObixPxExt:/obix/points/a/ for that href.
   */
  public String toString(Context cx) { return "ObixPxExt:" + getHref(); }

////////////////////////////////////////////////////////////////
// BIRemoteAlarmSource API
////////////////////////////////////////////////////////////////

  public IFuture post(Action action, BValue arg, Context cx)
  {
    // Queues the action on the network's queue instead of running it on the caller's thread, and
    // returns null so the caller gets no future.
    getObixNetwork().enqueue(new Invocation(this, action, arg, cx));
    return null;
  }

  public BBoolean doAckAlarm(BAlarmRecord rec)
    throws Exception
  {
    return getObixClient().getAlarms().doAckAlarm(rec);
  }

////////////////////////////////////////////////////////////////
// Action Invocation
////////////////////////////////////////////////////////////////

  public void doForceUpdate() { force = true; read(); }

////////////////////////////////////////////////////////////////
// IReadWriteOps Async Errors
////////////////////////////////////////////////////////////////

  protected void batchWrite(BatchIn batchIn)
  {
    // An enum writable needs a range to turn its ordinal into a remote value, so without one it
    // fails with a localized message instead of writing.
    BComplex parent = getParent();
    BFacets facets = getDeviceFacets();
    BEnumRange range = (facets == null ? null : (BEnumRange)facets.get("range"));
    if ((parent instanceof BEnumWritable) && (range == null || range.isNull()))
    {
      // Uses the language of the last stored context, or an empty language when none was stored;
      // the default text is used when no lexicon or key is found.
      Lexicon lexicon = Lexicon.make("obixDriver", context == null ? "" : context.getLanguage());
      String err = lexicon == null ? "No Range defined" : lexicon.get("ErrorMsg.enumRange", "No Range defined");
      writeFail(err);
    }
    else
    {
      // The status is cleared so that only the value is sent to the server.
      Obj val = convert(getWriteValue());
      val.setStatus(null);

      try
      {
        // Without a writeOp facet the value is written to the href itself, and a null value resets
        // the write instead of being sent. With a writeOp facet, that operation is invoked with a
        // WritePointIn argument.
        if (getWriteOp() == null)
        {
          if (!val.isNull())
            batchIn.write(val);
          else
            writeReset();
        }
        else
        {
          batchIn.invoke(new Uri(getWriteOp()), writePointIn(val));
        }
      }
      catch (ErrException e)
      {
        // Failures are reported only while running, so a stopped point records no write fault.
        if (isRunning()) writeFail(getErrorString(e.err));
      }
      catch (Exception e)
      {
        if (isRunning()) writeFail(e.toString());
      }
    }
  }

  /**
   * Receives the server's reply to the batched write: an Err becomes a write fault, and any other
   * object is converted and accepted as the new written value.
   */
  protected void batchWriteResult(Obj result)
  {
    if (result.isErr())
      writeFail(getErrorString((Err)result));
    else
      writeOk(convert(result));
  }

  /**
   * Unbatched counterpart of batchWrite that performs the write or invoke directly and handles the
   * returned object. Only ErrException is caught here; any other exception reaches the caller.
   */
  protected void performWrite()
    throws Exception
  {
    BStatusValue writeValue = getWriteValue();
    Obj val = convert(writeValue);
    val.setStatus(null);

    try
    {
      if (getWriteOp() == null)
      {
        if (!val.isNull())
          val = getObixClient().obixWrite(val);
        else
          writeReset();
      }
      else
      {
        val = getObixClient().obixInvoke(new Uri(getWriteOp()), writePointIn(val));
      }

      if (val.isErr())
      {
        writeFail(getErrorString((Err)val));
      }
      else
      {
        writeOk(convert(val));
        getLog().trace("Write success (" + toPathString() + ") - " + writeValue);
      }
    }
    catch (ErrException e)
    {
      if (isRunning()) writeFail(getErrorString(e.err));
    }
  }

////////////////////////////////////////////////////////////////
// Subscriptions
////////////////////////////////////////////////////////////////
  
  protected void subscribeFail(String cause)
  {
    // Subscription ends in unsubscribed and the failure cause becomes a read fault.
    getLog().trace(toPathString() + ": subscribe failure (" + cause + ')');
    setSubscription(BObixSubscription.unsubscribed);
    readFail(cause);
  }
  
  /**
   * Unlike subscribeFail, a point with an href is handed to the poll scheduler, and poll then
   * reads it directly because it is unsubscribed. Only an empty href reports a read fault.
   */
  protected void subscribeFailTryPolling(String cause)
  {
    getLog().trace(toPathString() + ": subscribe failure (" + cause + ')');
    setSubscription(BObixSubscription.unsubscribed);
    if (!getHref().equals(""))
    {
      getObixClient().getPollScheduler().subscribe(this);
    }
    else
    {
      readFail(cause);
    }
  }
  
  /**
   * Stores the href the subscription was made with, which changed and readUnsubscribed later use
   * to release it.
   */
  protected void subscribeOk()
  {
    subscribedHref = getHref();
    setSubscription(BObixSubscription.subscribed);

    // unsubscribe if we were previously polled
    getObixClient().getPollScheduler().unsubscribe(this);
  }

  /**
   * Handles each value received from a read, poll or subscription update. It refreshes the facets,
   * runs force on the first or a forced read, converts the object and sets the fault cause from
   * the received status.
   */
  protected void readOk(Obj result)
  {
    try
    {
      // bail if a fatal fault is set
      if (fatalFault) { readFail(fatalFaultCause); return; }
      
      if (result.isErr()) { readFail(getErrorString((Err)result)); return; }

      // update the device facets from the received object
      BFacets facets = getDeviceFacets();
      // Facets are rebuilt from every received object but only stored when they differ, so
      // unchanged reads leave the property alone.
      BFacets newFacets = makeFacets(facets, result, getObixClient());
      if (!facets.equals(newFacets)) setDeviceFacets(newFacets);

      // on a forced update or the first read, rebuild the
      // point's action slots and facets
      if (force || getDeviceFacets().getb("uninitialized", false))
      {
        Obj forceObj = getObixPointDeviceExt().getForceObj(result);
        // The flag is cleared before force runs, so only a later forceUpdate triggers another
        // rebuild.
        this.force = false;
        force(forceObj);
      }

      // Converted with the facets just updated, so range or units learned from this object already
      // apply.
      BStatusValue val = convert(result);
      readOk(val);
      // A non-ok status from the server gets a fault cause, and an ok status clears it.
      if (!val.getStatus().isOk())
        setFaultCause("Status reported by server.");
      else
        setFaultCause("");
    }
    catch(Exception e)
    {
      // Errors while handling a received value are logged with the object's href and reported as
      // read faults, but only while running.
      if (isRunning())
      {
        getLog().error("Receiving - " + result.getHref(), e);
        readFail(e.toString());
      }
    }
  }

  /**
   * Rebuild the parent point's action slots from the ops of the
   * given object and resolve the bool, enum and units facets.
   */
  protected void force(Obj obj)
  {
    // Returns early when stopped, when there is no parent point or when there is no client.
    if (!isRunning()) return;
    BControlPoint point = (BControlPoint)getParent();
    if (point == null) return;
    BObixClient client = getObixClient();
    if (client == null) return;

    // remove the action slots added previously
    Property[] props = point.getPropertiesArray();
    // Every action slot that an earlier force added is removed first, so repeated forces do not
    // leave duplicates or ops the server no longer offers.
    for (int i = 0; i < props.length; i++)
    {
      BValue value = point.get(props[i]);
      if (value instanceof BObixForceUpdate) point.remove(props[i]);
      if (value instanceof BObixProxyAction) point.remove(props[i]);
    }
    // The forceUpdate slot is added again on every force.
    point.add("forceUpdate?", new BObixForceUpdate());

    // add an action for each op with simple input and output
    Obj[] kids = obj.list();
    for (int i = 0; i < kids.length; i++)
    {
      if (kids[i].isOp())
      {
        Op op = (Op)kids[i];
        Uri opHref = getObixPointDeviceExt().getFullNormalizedHref(op, obj);
        // An op becomes an action only if its href resolves and both its input and output pass
        // isSimple.
        if (opHref != null && isSimple(op.getIn()) && isSimple(op.getOut()))
        {
          Type inType = getSimpleType(op.getIn().primary());
          Type outType = getSimpleType(op.getOut().primary());
          // The action stores the op address relative to the client, not the full URI.
          Uri relUri = client.getRelativeUri(opHref);
          BObixProxyAction action = new BObixProxyAction(relUri.get(), inType, outType);

          // Slot flags start at zero and gain extra flags below for the listed command names and
          // for ops without a display name.
          int flags = 0;
          String name = op.getName();
          // extra slot flag for the standard R2 point commands
          if (name.equals(R2CMD_MANUAL_SET) || name.equals(R2CMD_MANUAL_ACTIVE) || name.equals(R2CMD_MANUAL_INACTIVE)
              || name.equals(R2CMD_MANUAL_AUTO) || name.equals(R2CMD_OVERRIDE) || name.equals(R2CMD_CANCEL)
              || name.equals(R2CMD_SET_OVERRIDE_VALUE))
            flags |= 0x100;

          // ops without a display name are added hidden
          String displayName = op.toDisplayName();
          if (displayName.equals(""))
          {
            flags |= 4;
            displayName = op.getName();
          }
          // The display name is escaped to make a legal slot name, and the trailing '?' follows
          // the forceUpdate? naming.
          String slotName = SlotPath.escape(displayName);
          point.add(slotName + '?', action, flags);
        }
      }
    }

    // Each URI recorded in the facets is resolved through the client into real facets: a bool
    // range, an enum "range" or "units".
    String boolUri = getDeviceFacets().gets("boolUri", null);
    if (boolUri != null)
    {
      BFacets boolFacets = client.makeBoolRange(new Uri(boolUri));
      setDeviceFacets(BFacets.make(getDeviceFacets(), boolFacets));
    }
    String enumUri = getDeviceFacets().gets("enumUri", null);
    if (enumUri != null)
    {
      Uri uri = new Uri(enumUri);
      setDeviceFacets(BFacets.make(getDeviceFacets(), "range", client.makeEnumRange(uri)));
    }
    String unitsUri = getDeviceFacets().gets("unitsUri", null);
    if (unitsUri != null)
    {
      Uri uri = new Uri(unitsUri);
      setDeviceFacets(BFacets.make(getDeviceFacets(), "units", client.makeUnits(uri)));
    }

    // Only on the first force: the uninitialized marker is removed so later reads skip this step.
    if (getDeviceFacets().getb("uninitialized", false))
    {
      BFacets initialized = BFacets.makeRemove(getDeviceFacets(), "uninitialized");
      setDeviceFacets(initialized);

      // merge the device facets, minus the internal keys, into the point's facets
      BFacets pointFacets = BFacets.makeRemove(BFacets.makeRemove(BFacets.makeRemove(BFacets.makeRemove(initialized,
        "element"), "boolUri"), "enumUri"), "unitsUri");
      BFacets merged = BFacets.make((BFacets)getParent().get("facets"), pointFacets);
      getParent().set("facets", merged);
    }

    // A point that wants subscription but is still unsubscribed is subscribed now, marked with
    // forceCx.
    if (isReadSubscribed() && getSubscription().isUnsubscribed())
      getObixPointDeviceExt().subscribe(this, BObixPointDeviceExt.forceCx);
  }

////////////////////////////////////////////////////////////////
// Internals
////////////////////////////////////////////////////////////////

  /**
   * Make the facets from a prototype point and the stored
   * facets and device specific meta tag slot.
   */
  static BFacets makeFacets(BFacets old, Obj proto, BObixClient client)
    throws Exception
  {
    // The client derives the base facets from the old facets and the received object; this method
    // adds only the element name and the writeOp.
    BFacets result = client.makeFacets(old, proto);

    // record the obix element name
    Hashtable table = new Hashtable();
    // The element name lets convert choose an Int, Reltime or Uri object when writing.
    table.put("element", BString.make(proto.getElement()));

    // Handle the case of a builtIn WritablePoint
    if ((proto.getIs() != null) && proto.getIs().contains(writablePoint))
    {
      // For an obix:WritablePoint, the href of its writePoint child is stored as writeOp, relative
      // to the client, which switches both write paths to invoking that op.
      Obj writeObj = proto.get("writePoint");
      if (writeObj != null)
      {
        Uri writeUri = client.getRelativeUri(writeObj.getNormalizedHref());
        table.put("writeOp", BString.make(writeUri.get()));
      }
    }

    // The extra keys are made into facets and combined with the client-derived facets.
    return BFacets.make(result, BFacets.make(table));
  }

  /**
   * For non-Tridium servers, check the foreign point license
   * limit and set a config fatal fault if it is exceeded.
   */
  private final void checkObixLicense()
  {
    // Runs once. If the server type is still unknown, licenseChecked stays false so a later write,
    // subscribe or enable retries the check.
    if (licenseChecked) return;
    Boolean isTridium = getObixClient().isTridiumServer();
    if (isTridium == null) return;
    if (!isTridium)
    {
      // Only non-Tridium servers are counted against the foreign point limit; a returned message
      // is applied through configFatal.
      String fault = getObixNetwork().checkObixLimit("foreignPoint.limit");
      if (fault != null) configFatal(fault);
    }
    licenseChecked = true;
  }

  private final BStatusValue convert(Obj obj)
  {
    // Builds the status value with the current device facets, so range and units affect the
    // conversion.
    return getObixClient().makeStatusValue(obj, getDeviceFacets());
  }
  
  private final Obj convert(BStatusValue val)
  {
    // For an int element, the numeric value is cast to int, so 21.7 becomes 21 and -21.7 becomes
    // -21. For reltime, the number is read as a long and turned into a BRelTime. Each branch
    // copies the null state of the client-made object.
    Obj result = getObixClient().makeObj(val, getDeviceFacets());
    String element = getElement();
    if (element.equals("int") && (val instanceof BStatusNumeric))
    {
      BDouble num = (BDouble)val.getValueValue();
      Int intObj = new Int();
      intObj.set((int)num.getDouble());
      intObj.setNull(result.isNull());
      result = intObj;
    }
    else if (element.equals("reltime") && (val instanceof BStatusNumeric))
    {
      BRelTime rt = BRelTime.make(((BNumber)val.getValueValue()).getLong());
      Reltime rtObj = new Reltime();
      rtObj.set(rt.getMillis());
      rtObj.setNull(result.isNull());
      result = rtObj;
    }
    else if (element.equals("uri") && (val instanceof BStatusString))
    {
      BStatusString val2 = (BStatusString)val;
      Uri uri = new Uri(val2.getValue());
      uri.setNull(result.isNull());
      result = uri;
    }

    // Each outgoing object carries the point's href as its address.
    result.setHref(new Uri(getHref()));
    return result;
  }

  private final String getElement()
  {
    // Defaults to "obj" when no element was recorded, so none of the special cases in convert
    // apply.
    return getDeviceFacets().gets("element", "obj");
  }

  private final String getErrorString(Err err)
  {
    // Uses the error's display text, and falls back to the encoded error object when the text is
    // null or empty.
    String display = err.getDisplay();
    if ((display == null) || (display.length() == 0))
      return ObixEncoder.toString(err);
    return display;
  }

  private final Type getSimpleType(Uri contractID)
  {
    // Maps only the listed obix: contracts to types and returns null for anything else, including
    // URIs without the obix: prefix.
    if (contractID == null) return null;
    String contract = contractID.get();
    if (!contract.startsWith("obix:")) return null;
    if (contract.equals("obix:abstime")) return BAbsTime.TYPE;
    if (contract.equals("obix:bool")) return BBoolean.TYPE;
    if (contract.equals("obix:enum")) return BIEnum.TYPE;
    if (contract.equals("obix:int")) return BInteger.TYPE;
    if (contract.equals("obix:real")) return BDouble.TYPE;
    if (contract.equals("obix:reltime")) return BRelTime.TYPE;
    if (contract.equals("obix:str")) return BString.TYPE;
    return null;
  }

  private final String getWriteOp()
  {
    // Null unless makeFacets found a writePoint op, and the write paths branch on that null.
    return getDeviceFacets().gets("writeOp", null);
  }

  private final boolean isSimple(Contract ins)
  {
    // An absent contract, obix:Nil, a bare obix:obj with exactly one contract, or any mapped
    // contract counts as simple. For example, obix:obj together with a second contract gives size
    // 2 and fails.
    if (ins == null) return true;
    Uri primary = ins.primary();
    if (primary == null) return true;
    if (primary.get().equals("obix:Nil")) return true;
    if (primary.get().equals("obix:obj") && (ins.size() == 1)) return true;
    if (getSimpleType(primary) != null) return true;
    return false;
  }

  private final static BFacets makeDeviceFacets()
  {
    // The initial facets hold only uninitialized=true.
    return BFacets.make(BFacets.NULL, "uninitialized", BBoolean.TRUE);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  static Uri writablePoint = new Uri("obix:WritablePoint");
  
  /**
   * Ops with these names get an extra slot flag in force; the names are not used anywhere else.
   */
  private static final String
    R2CMD_MANUAL_SET        = "manualSet",
    R2CMD_MANUAL_ACTIVE     = "manualActive",
    R2CMD_MANUAL_INACTIVE   = "manualInactive",
    R2CMD_MANUAL_AUTO       = "manualAuto",
    R2CMD_OVERRIDE          = "override",
    R2CMD_CANCEL            = "cancel",
    R2CMD_SET_OVERRIDE_VALUE  = "setOverrideValue";

  /**
   * Cache for getObixPointDeviceExt, cleared in stopped.
   */
  private BObixPointDeviceExt deviceExt;
  /**
   * Cache for getFolder, cleared in stopped.
   */
  private BObixPointFolder folder;
  /**
   * Set by doForceUpdate and cleared in readOk just before force runs.
   */
  private boolean force;
  
  /** Whether point is subscribed to */
  private boolean readSubscribed;
  /**
   * Href at the last subscribeOk, used to release the subscription after href changes; null until
   * the first success.
   */
  private String subscribedHref;
  /**
   * Last context passed to changed, write, readSubscribed, readUnsubscribed or setStale;
   * batchWrite reads its language.
   */
  private Context context;

  /**
   * Set only once checkObixLicense has learned the server type.
   */
  private boolean licenseChecked;
  /**
   * When set, write and readSubscribed fail with fatalFaultCause, and readOk does the same.
   */
  private boolean fatalFault;
  private String fatalFaultCause;

////////////////////////////////////////////////////////////////
// Initialize
////////////////////////////////////////////////////////////////

  {
    // Every instance starts from the same cleared state through initialize.
    initialize();
  }

  /**
   * Resets every non-property field to its starting value, with nothing cached and nothing
   * subscribed.
   */
  private void initialize()
  {
    force = false;
    licenseChecked = false;
    fatalFault = false;
    fatalFaultCause = null;
    deviceExt = null;
    folder = null;
    readSubscribed = false;
    subscribedHref = null;
    context = null;
  }
}

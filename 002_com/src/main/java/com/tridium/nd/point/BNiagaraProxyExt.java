/*
 * Proxy extension that links a local control point to a point in a remote station reached over a
 * Fox client connection, and is read-only. On start it registers with the station's points
 * container. It then chooses an initial subscription state under the device extension's state
 * lock, and rejects writable parent points. Subscription transitions are delegated to
 * NiagaraProxyExtSupport, which is handed this object and works through its volatile state, error
 * and status fields. Remote actions appear as BVirtualAction slots on the parent point through
 * updateActions, and invokeAction runs them through the point channel while the connection is
 * engaged.
 */
package com.tridium.nd.point;

import com.tridium.dataRecovery.BDataRecoveryComponentRecorder;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.spy.FoxLog;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nv.point.BSubscriptionState;
import com.tridium.nv.point.BVirtualAction;
import com.tridium.nv.point.INiagaraProxyExt;
import com.tridium.nv.point.IProxyActionParent;
import com.tridium.nv.point.NiagaraProxyExtSupport;

import java.util.HashMap;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.log.Log;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.DuplicateSlotException;
import javax.baja.sys.LinkCheck;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.util.Lexicon;

/**
 * Implements INiagaraProxyExt and IProxyActionParent so that the shared support code and the
 * virtual actions added to the parent point can call back into this extension.
 */
public class BNiagaraProxyExt
  extends BProxyExt
  implements INiagaraProxyExt, IProxyActionParent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "pointId"
  
  /**
   * Slot for the <code>pointId</code> property.
   * @see com.tridium.nd.point.BNiagaraProxyExt#getPointId
   * @see com.tridium.nd.point.BNiagaraProxyExt#setPointId
   */
  public static final Property pointId = newProperty(0, BString.DEFAULT, null);
  
  /**
   * Get the <code>pointId</code> property.
   * @see com.tridium.nd.point.BNiagaraProxyExt#pointId
   */
  public String getPointId() { return getString(pointId); }
  
  /**
   * Set the <code>pointId</code> property.
   * @see com.tridium.nd.point.BNiagaraProxyExt#pointId
   */
  public void setPointId(String v) { setString(pointId, v, null); }
  
  //endregion Property "pointId"

  //region Property "writeValue"
  
  /**
   * Slot for the <code>writeValue</code> property.
   */
  public static final Property writeValue = newProperty(4, BProxyExt.writeValue.getDefaultValue());
  
  //endregion Property "writeValue"

  //region Property "subscriptionStatus"
  
  /**
   * Slot for the <code>subscriptionStatus</code> property.
   * Status of the demand for a subscription.
   * @see com.tridium.nd.point.BNiagaraProxyExt#getSubscriptionStatus
   * @see com.tridium.nd.point.BNiagaraProxyExt#setSubscriptionStatus
   */
  public static final Property subscriptionStatus = newProperty(3, "-", null);
  
  /**
   * Get the <code>subscriptionStatus</code> property.
   * Status of the demand for a subscription.
   * @see com.tridium.nd.point.BNiagaraProxyExt#subscriptionStatus
   */
  public String getSubscriptionStatus() { return getString(subscriptionStatus); }
  
  /**
   * Set the <code>subscriptionStatus</code> property.
   * Status of the demand for a subscription.
   * @see com.tridium.nd.point.BNiagaraProxyExt#subscriptionStatus
   */
  public void setSubscriptionStatus(String v) { setString(subscriptionStatus, v, null); }
  
  //endregion Property "subscriptionStatus"

  //region Action "forceUpdate"
  
  /**
   * Slot for the <code>forceUpdate</code> action.
   * @see com.tridium.nd.point.BNiagaraProxyExt#forceUpdate()
   */
  public static final Action forceUpdate = newAction(0, null);
  
  /**
   * Invoke the <code>forceUpdate</code> action.
   * @see com.tridium.nd.point.BNiagaraProxyExt#forceUpdate
   */
  public void forceUpdate() { invoke(forceUpdate, null, null); }
  
  //endregion Action "forceUpdate"

  //region Action "getProxyActionDefault"
  
  /**
   * Slot for the <code>getProxyActionDefault</code> action.
   * @see com.tridium.nd.point.BNiagaraProxyExt#getProxyActionDefault(BString arg)
   */
  public static final Action getProxyActionDefault = newAction(260, BString.DEFAULT, null);
  
  /**
   * Invoke the <code>getProxyActionDefault</code> action.
   * Invoke action to get default value.
   * @see com.tridium.nd.point.BNiagaraProxyExt#getProxyActionDefault
   */
  public BValue getProxyActionDefault(BString arg) { return invoke(getProxyActionDefault, arg, null); }
  
  //endregion Action "getProxyActionDefault"

  //region Action "updateSubscriptionStatus"
  
  /**
   * Slot for the <code>updateSubscriptionStatus</code> action.
   * @see com.tridium.nd.point.BNiagaraProxyExt#updateSubscriptionStatus()
   */
  public static final Action updateSubscriptionStatus = newAction(20, null);
  
  /**
   * Invoke the <code>updateSubscriptionStatus</code> action.
   * Triggered by the BNiagaraProxyExt when the subscription status changes
   * @see com.tridium.nd.point.BNiagaraProxyExt#updateSubscriptionStatus
   */
  public void updateSubscriptionStatus() { invoke(updateSubscriptionStatus, null, null); }
  
  //endregion Action "updateSubscriptionStatus"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraProxyExt.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public Type getDeviceExtType() { return BNiagaraPointDeviceExt.TYPE; }
  /**
   * Values only flow in from the remote station, so write() below always returns false.
   */
  public BReadWriteMode getMode() { return BReadWriteMode.readonly; }

  /**
   * These casts throw ClassCastException if the device extension or tuning policy is not the
   * Niagara type; started and stopped catch that for getNiagaraPoints.
   */
  public final BNiagaraPointDeviceExt getNiagaraPoints() { return (BNiagaraPointDeviceExt)getDeviceExt(); }
  public final BNiagaraTuningPolicy getNiagaraTuningPolicy() { return (BNiagaraTuningPolicy)getTuningPolicy(); }

  /**
   * Gives a one-letter code from the parent point's class, tested in order; for example a
   * BNumericPoint parent gives "n", and any other parent, including none, gives "s".
   */
  public final String getPointType()
  {
    BComplex parent = getParent();
    if (parent instanceof BBooleanPoint) return "b";
    if (parent instanceof BNumericPoint) return "n";
    if (parent instanceof BEnumPoint) return "e";
    return "s";
  }

  /**
   * Returns the "fox.point" default log until started swaps in the client channel's log.
   */
  public Log getLog() { return log.log(); }
  public BNiagaraStation getNiagaraStation() { return (BNiagaraStation)getDevice(); }
  public String getStationName() { return getNiagaraStation().getStationName(); }

  /**
   * Exposes the device extension's lock, which started holds while choosing the initial
   * subscription state.
   */
  public Object getStateLock() { return getNiagaraPointDeviceExt().stateLock; }
  public final BSubscriptionState getSubscriptionState()
  {
    return subscriptionState;
  }

  public final void setSubscriptionState(BSubscriptionState v)
  {
    subscriptionState = v;
  }

  public final String getSubscriptionError()
  {
    return subscriptionError;
  }

  /**
   * Goes through the support class, whereas commitSubscriptionError below only stores the field.
   */
  public final void setSubscriptionError(String err)
  {
    NiagaraProxyExtSupport.setSubscriptionError(this, err);
  }

  public final void commitSubscriptionError(String err)
  {
    subscriptionError = err;
  }

  /**
   * Ignored while the component is not running, so a pointId change made before start does not
   * touch the subscription state.
   */
  private final void forceUnsubscribe()
  {
    if (!isRunning()) return;
    NiagaraProxyExtSupport.unsubscribed(this);
  }

  public boolean isPointSubscribed()
  {
    return isParentPointSubscribed();
  }

  /**
   * Fixed once per instance by init from NiagaraProxyExtSupport.newMessageId.
   */
  public int getMessageId() { return messageId; }
  public BNiagaraPointDeviceExt getNiagaraPointDeviceExt() { return getNiagaraPoints(); }

  /**
   * Stores the text in a volatile field, then invokes the updateSubscriptionStatus action, whose
   * handler copies it into the subscriptionStatus property.
   */
  public void setProxySubscriptionStatus(String status)
  {
    this.proxyExtSubStatus = status;
    updateSubscriptionStatus();
  }

  void sessionClosed() { NiagaraProxyExtSupport.close(this); }
  public final void sendingSubscribe()   { NiagaraProxyExtSupport.sendingSubscribe(this); }
  public final void sentSubscribe()      { NiagaraProxyExtSupport.sentSubscribe(this); }
  public final void sendingUnsubscribe() { NiagaraProxyExtSupport.sendingUnsubscribe(this); }
  public final void sentUnsubscribe()    { NiagaraProxyExtSupport.sentUnsubscribe(this); }
  public final void pendingSubscribe()   { NiagaraProxyExtSupport.pendingSubscribe(this); }

  ////////////////////////////////////////////////////////////////
  // Component
  ////////////////////////////////////////////////////////////////

  public void changed(Property property, Context context)
  {
    // A new pointId means the current subscription refers to the old remote point, so the state is
    // reset to unsubscribed.
    super.changed(property, context);
    if (property == pointId) forceUnsubscribe();
  }

  public void started()
    throws Exception
  {
    // The superclass start runs first, then this extension registers with the station's points
    // container before the channel lookup below.
    super.started();
    ((BNiagaraStation)getDevice()).getPoints().registerProxyExt(this);
    BNiagaraPointDeviceExt ndx = null;
    // If getNiagaraPoints throws, ndx stays null and start ends with no state set; if only the
    // channel lookup fails, ndx is already set and the default log is kept.
    try
    {
      ndx = getNiagaraPoints();
      log = ndx.getClientChannel().log;
    } catch(Exception e) { }
    if (ndx == null) return;

    synchronized(ndx.stateLock)
    {
      // Writable parent points are not supported, so the error is recorded and the proxy goes to
      // the error state instead of unsubscribed.
      if (getParentPoint().isWritablePoint())
      {
        setSubscriptionError("Cannot use writable point");
        NiagaraProxyExtSupport.proxyError(this);
      }
      else
      {
        NiagaraProxyExtSupport.unsubscribed(this);
      }
    }
  }

  public void stopped()
    throws Exception
  {
    // Reverses started: unregisters from the points container, then tells the client worker, when
    // one exists, that this proxy stopped.
    super.stopped();
    ((BNiagaraStation)getDevice()).getPoints().unregisterProxyExt(this);
    BNiagaraPointDeviceExt ndx = null;
    try
    {
      ndx = getNiagaraPoints();
    } catch(Exception e) { }
    if (ndx == null) return;
    if (ndx.clientWorker != null) ndx.clientWorker.stopped(this);
  }

  ////////////////////////////////////////////////////////////////
  // Writes
  ////////////////////////////////////////////////////////////////

  public boolean write(Context cx) { return false; }

  ////////////////////////////////////////////////////////////////
  // Reads
  ////////////////////////////////////////////////////////////////

  public void readSubscribed(Context cx) { NiagaraProxyExtSupport.subscribed(this); }
  /**
   * Called by the proxy framework as the parent point gains or loses subscribers; both just move
   * the state through the support class.
   */
  public void readUnsubscribed(Context cx) { NiagaraProxyExtSupport.unsubscribed(this); }

  /**
   * The value must be a BStatusValue matching the parent point, or the cast throws.
   */
  public final void readValueOk(BValue value)
  {
    readOk((BStatusValue)value);
  }

  ////////////////////////////////////////////////////////////////
  // Actions
  ////////////////////////////////////////////////////////////////

  public boolean isActionFetchRequired() { return actionFetchRequired; }

  /**
   * Marks actions for refetch, resets to unsubscribed, then leases the parent so it is subscribed
   * again for a short time.
   */
  public void doForceUpdate()
  {
    log.message("Force update "+NiagaraProxyExtSupport.toTraceString(this));
    actionFetchRequired = true;
    NiagaraProxyExtSupport.unsubscribed(this);
    getParentComponent().lease();
  }

  public BValue doGetProxyActionDefault(BString actionName)
    throws Exception
  {
    if (log.isTraceOn()) log.trace("getProxyActionDefault "+actionName);
    // actionName must name a property on the parent point that holds a BVirtualAction; a value of
    // another type makes the cast throw.
    BVirtualAction vac = (BVirtualAction) getParentPoint().get(actionName.toString());
    return getNiagaraPointDeviceExt().getClientChannel().getActionDefault(this, vac);
  }

  /**
   * Replaces the parent point's virtual actions with the given ones. It first removes every
   * BNameMap and BVirtualAction property, keeping only the old "displayNames" map. It then adds
   * each action and finally re-adds a merged "displayNames" map. The properties array is a
   * snapshot taken before the loop, so removing slots inside it does not disturb iteration.
   */
  public void updateActions(BVirtualAction[] actions)
  {
    BComponent pt = (BComponent)getParent();
    if(getLog().isTraceOn())
    {
      getLog().trace("updateActions "+ pt.getSlotPathOrd());
    }

    //Clean properties and actions and record any display names
    Property[] p = pt.getPropertiesArray();
    BNameMap currentDisplayNames = null;
    for(int i=0; i< p.length; i++)
    {
      BValue v = pt.get(p[i]);
      if(v instanceof BNameMap)
      {
        pt.remove(p[i], BDataRecoveryComponentRecorder.SKIP_CRITICAL_CX);
        // Other BNameMap properties are removed and not restored; only the one named
        // "displayNames" is carried over.
        if(p[i].getName().equals("displayNames"))
        {
          currentDisplayNames = (BNameMap)v;
        }
      }
      if(v instanceof BVirtualAction)
      {
        pt.remove(p[i], BDataRecoveryComponentRecorder.SKIP_CRITICAL_CX);
      }
    }

    //Add all actions and record any new display names
    HashMap newDisplayNames = new HashMap();
    for(int i=0; i< actions.length; i++)
    {
      BVirtualAction vaction = actions[i];
      // The display name is recorded before the add, so it is kept even when the add fails.
      newDisplayNames.put(vaction.getProxyActionName(), BFormat.make(vaction.getProxyActionDisplayName()));
      try
      {
        pt.add(vaction.getProxyActionName(), vaction, vaction.getProxyActionFlags() | 0x10000);
      }
      catch(DuplicateSlotException ex)
      {
        // A duplicate name leaves the existing slot in place and is only traced, not treated as an
        // error.
        if(getLog().isTraceOn())
        {
          getLog().trace("Duplicate Slot detected when adding action \"" + vaction.getProxyActionName() + "\" on " + this.toPathString());
        }
      }
      catch(Exception e)
      {
        getLog().error("Cannot add action \"" + vaction.getProxyActionName() + "\" on " + this.toPathString(), e);
      }
    }

    //Merge the recorded display names into newDisplayNames
    pt.add("displayNames", mergeDisplayNames(newDisplayNames, currentDisplayNames), 65797);
  }

  /**
   * Returns null without contacting the station when there is no point channel or client
   * connection.
   */
  public BValue invokeAction(BVirtualAction vac, BValue arg)
    throws Exception
  {
    BPointChannel chan = getNiagaraPoints().getClientChannel();
    if(chan == null) return null;
    BFoxClientConnection conn = getNiagaraStation().getClientConnection();
    if(conn == null) return null;

    BFoxClientConnection.Interest targetConn = new BFoxClientConnection.Interest()
    {
      public final String toString() { return "NiagaraProxyExt - invokeAction"; }
    };
    try
    {
      // The connection is engaged for this call and disengaged in the finally block, whether the
      // invoke returns or throws.
      conn.engageNoRetry(targetConn);
      return chan.invoke(this, vac, arg);
    }
    catch (Exception ex)
    {
      throw ex;
    }
    finally
    {
      conn.disengage(targetConn);
    }
  }

  /**
   * MergeDisplayNames
   * Copies every entry of currentDisplayNames into newDisplayNames,
   * replacing any new entry with the same name.
   *
   * @param newDisplayNames - new display names, will be modified to also contain the current values
   * @param currentDisplayNames - current display names from component
   * @return map containing the new display names plus the current values
   */
  private final BNameMap mergeDisplayNames(HashMap newDisplayNames, BNameMap currentDisplayNames)
  {
    // Current names win over new ones: new {a:"A"} merged with current {a:"X", b:"Y"} gives
    // {a:"X", b:"Y"}. The passed HashMap is modified in place.
    if(currentDisplayNames == null) return BNameMap.make(newDisplayNames);
    if(newDisplayNames == null) return currentDisplayNames;

    String[] curNames = currentDisplayNames.list();
    if(curNames != null)
    {
      for(int i=0; i< curNames.length; i++)
      {
        newDisplayNames.put(curNames[i], currentDisplayNames.get(curNames[i]));
      }
    }
    return BNameMap.make(newDisplayNames);
  }

  /**
   * Handler for updateSubscriptionStatus; copies the value last given to
   * setProxySubscriptionStatus into the property.
   */
  public void doUpdateSubscriptionStatus()
  {
    this.setSubscriptionStatus(this.proxyExtSubStatus);
  }

  ////////////////////////////////////////////////////////////////
  // Misc
  ////////////////////////////////////////////////////////////////

  public String toString(Context cx) { return getPointId(); }

  /**
   * Leases when mounted, and refuses any link whose target property on the parent holds a
   * BVirtualAction, using the lexicon text "cannotLinkToAction".
   */
  protected LinkCheck doCheckParentLink(BComponent parent, Slot src, Slot dest, Context cx)
  {
    if (isMounted()) lease();
    if(dest.isProperty())
    {
      BValue v = parent.get(dest.asProperty());
      if(v != null && v instanceof BVirtualAction)
        return LinkCheck.makeInvalid(Lexicon.make(this.getClass()).get("cannotLinkToAction"));
    }
    return LinkCheck.makeValid();
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private FoxLog log;

  private int messageId;

  /**
   * Volatile because the support code and client worker read and set these outside the component's
   * own calls.
   */
  volatile private BSubscriptionState subscriptionState;
  volatile private String subscriptionError;

  private boolean   actionFetchRequired;
  volatile private String proxyExtSubStatus;

  /**
   * One static log shared by every instance until started replaces it.
   */
  private static FoxLog defaultLog = FoxLog.make("fox.point");

  /**
   * Runs from the instance initializer, before any constructor body. Each instance therefore
   * starts unsubscribed, with actions due for fetch and a status of "-", which matches the
   * subscriptionStatus default.
   */
  private final void init()
  {
    log = defaultLog;
    messageId = NiagaraProxyExtSupport.newMessageId();
    subscriptionState = BSubscriptionState.unsubscribed;
    actionFetchRequired = true;
    proxyExtSubStatus = "-";
  }

  {
    init();
  }
}

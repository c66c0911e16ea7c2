package com.tridium.nd.point;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nv.BNiagaraVirtualComponent;
import com.tridium.nv.point.BSubscriptionState;
import com.tridium.nv.point.BVirtualAction;
import com.tridium.nv.point.INiagaraProxyExt;
import com.tridium.nv.point.IProxyActionParent;

import java.util.ArrayList;

import javax.baja.control.util.BOverride;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.IntHashMap;
import javax.baja.security.BPermissions;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.ActionInvokeException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The point channel performs Niagara to Niagara specific point communcations.
 * It is a client and server for the point protocol.  It communicates
 * with {@link BNiagaraPointDeviceExt} point device extension.
 */
public class BPointChannel
  extends BFoxChannel
{

////////////////////////////////////////////////////////////////
// BObject Virtuals
////////////////////////////////////////////////////////////////

  /** Return {@link #TYPE <code>TYPE</code>}. */
  public Type getType() { return TYPE; }
  /** Type information. */
  public static final Type TYPE = Sys.loadType(BPointChannel.class);

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  public final BNiagaraPointDeviceExt getPoints()
  {
    // Any failure while resolving the station, including a parent that is not a BNiagaraStation,
    // yields null instead of throwing.
    try
    {
      return ((BNiagaraStation)getConnection().getParent()).getPoints();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public final ServerWorker getServerWorker()
  {
    // Unlike getPoints, this does not catch, so a detached channel throws here.
    return ((BNiagaraStation)getConnection().getParent()).getPoints().serverWorker;
  }

  private final BNiagaraNetwork getNiagaraNetwork() { return ((BNiagaraStation)getConnection().getParent()).getNiagaraNetwork(); }

////////////////////////////////////////////////////////////////
// Server
////////////////////////////////////////////////////////////////

  public FoxResponse process(FoxRequest req)
    throws Exception
  {
    // Commands are compared by reference, so req.command must be the same interned String as these
    // literals; an equal but separate string falls through to InvalidCommandException.
    String cmd = req.command;
    if (cmd == "sub")        return subscribe(req);
    if (cmd == "unsub")      return unsubscribe(req);
    if (cmd == "change")     return change(req);
    if (cmd == "getActionDefault") return getActionDefault(req);
    if (cmd == "invoke")     return invoke(req);
    if (cmd ==  "getActions")  return getActions(req);
    if (cmd == "write")      return write(req);

    throw new InvalidCommandException(cmd);
  }

////////////////////////////////////////////////////////////////
// Subscribe
////////////////////////////////////////////////////////////////

  /**
   * Subscribe to proxies for the specified list of points.
   * If an error occurs, the points are unsubscribed again
   * and the error is rethrown.
   */
  public synchronized void subscribe(ArrayList entries)
    throws Exception
  {
    try
    {
      //get the default tuning policy and the client request.
      BNiagaraTuningPolicy defaultPolicy = (BNiagaraTuningPolicy)getNiagaraNetwork().getTuningPolicies().getDefaultPolicy();
      FoxRequest req = makeRequest("sub");

      //add a subscription message for each point to subscribe.
      for(int i=0; i<entries.size(); i++)
      {
        INiagaraProxyExt px = (INiagaraProxyExt)entries.get(i);

        //get tuning policy - if none, then use the default
        BNiagaraTuningPolicy tp;
        if (px instanceof BNiagaraProxyExt)
          tp = ((BNiagaraProxyExt)px).getNiagaraTuningPolicy();
        else
          tp = defaultPolicy;

        //add proxy to the request
        FoxMessage msg = new FoxMessage("pt");
        msg.add("mid", px.getMessageId());
        msg.add("pid", px.getPointId());
        msg.add("t",   px.getPointType());
        // Both policy times are sent as int milliseconds.
        msg.add("minSend", (int)tp.getMinUpdateTime().getMillis());
        msg.add("maxSend", (int)tp.getMaxUpdateTime().getMillis());
        // Only requested when the proxy needs them; the server then attaches an "actions" message
        // that subscribed() loads.
        if (px.isActionFetchRequired()) msg.add("fetchActions", true);

        req.add(msg);
      }

      //send the request
      FoxResponse res = sendSync(req);
      if (isTraceOn()) { trace("c:sub"); res.dump(); }

      //process response message for each entry
      FoxTuple[] tts = res.list("pt");
      // Response tuples are matched to entries by index, which relies on the server answering in
      // request order; subscribed() checks the message id to catch a mismatch.
      for(int i=0; i<tts.length; i++)
      {
        INiagaraProxyExt px = (INiagaraProxyExt)entries.get(i);
        FoxMessage msg = (FoxMessage)tts[i];
        try
        {
          // A failure for one point is logged and does not stop the rest of the batch.
          subscribed(px, msg);
        }
        catch(Throwable t) { log.error("subscribe", t); }
      }

    }
    catch (Exception e)
    {
      // Undo the whole batch so the server keeps no half-made subscriptions; a failure here is
      // dropped so the original exception is the one rethrown.
      try { unsubscribe(entries); } catch (Exception i) {}
      throw e;
    }
  }

  /**
   * Callback to handle the response from a subscription
   * from the client.  Generally this is success.  This is
   * a client side callback.
   */
  private final void subscribed(INiagaraProxyExt px, FoxMessage msg)
    throws Exception
  {
    // The reply at this index must belong to this proxy; otherwise its value would be applied to
    // the wrong point.
    if (px.getMessageId() != msg.getInt("mid"))
      throw new IllegalStateException("messageId mismatch");

    //load current value
    refreshValue(px, msg);

    //if the actions are attached then load them also
    FoxMessage actions = (FoxMessage)msg.getOptional("actions");
    if (actions != null)
      px.updateActions(ServerEntry.messageToActions(actions, log));

  }

  /**
   * Process a subscribe request.  This is a server side callback.
   */
  private final FoxResponse subscribe(FoxRequest req)
    throws Exception
  {
    //lookup the points
    FoxTuple[] tts = req.list("pt");
    if (isTraceOn()) { trace("s:sub"); req.dump(); }

    //process response message for each entry
    FoxResponse res = new FoxResponse(req);
    for(int i=0; i<tts.length; i++)
    {
      //decode message
      FoxMessage msg = (FoxMessage)tts[i];
      // One reply per request tuple, added in the same order, because the client pairs replies
      // with its entries by position.
      res.add(new ServerEntry(msg).init(this));
    }
    return res;
  }

////////////////////////////////////////////////////////////////
// Unsubscribe
////////////////////////////////////////////////////////////////

  /**
   * Unsubscribe to proxies for the specified points.
   */
  public synchronized void unsubscribe(ArrayList entries)
    throws Exception
  {
    //create the request
    FoxRequest req = makeRequest("unsub");

    //add a unsubscription message for each point to subscribe.
    for(int i=0; i<entries.size(); i++)
    {
      //decode message
      FoxMessage msg = new FoxMessage("pt");
      // Entries are either proxies or Integer message ids, the latter coming from ClientWorker's
      // stopped batch.
      Object o = entries.get(i);
      if (o instanceof INiagaraProxyExt)
        msg.add("mid", ((INiagaraProxyExt)o).getMessageId());
      else
        msg.add("mid", ((Integer)o).intValue());
      req.add(msg);
    }

    //send the request
    if (isTraceOn()) { trace("c:unsub"); req.dump(); }
    sendSync(req);
  }

  /**
   * Process an unsubscribe request.  This is a server side callback.
   */
  private final FoxResponse unsubscribe(FoxRequest req)
    throws Exception
  {
    //lookup the points
    FoxTuple[] tts = req.list("pt");

    //process response message for each entry
    for(int i=0; i<tts.length; i++)
      unsubscribePoint((FoxMessage)tts[i]);

    // An empty response only acknowledges the batch.
    return new FoxResponse(req);
  }

  /**
   * Unsubscribe the specified point.  This is a server
   * side operation.
   */
  private final void unsubscribePoint(FoxMessage msg)
  {
    try
    {
      int mid = msg.getInt("mid");
      if (isTraceOn()) trace("s:unsub "+mid);
      // Errors are logged per point so one bad id does not keep the others subscribed.
      getServerWorker().unsub(mid);
    }
    catch(Exception e) { log.error("unsubscribePoint", e); }
  }

////////////////////////////////////////////////////////////////
// Change
////////////////////////////////////////////////////////////////

  /**
   * Send change back to client.  This is a server side operation.
   */
  public void sendChange(FoxRequest req)
    throws Exception
  {
    //sent asynchronously - no response is handled for this message
    sendAsync(req);
  }

  /**
   * Update the points state for change message.
   * This is a client side callback.
   */
  public FoxResponse change(FoxRequest req)
    throws Exception
  {
    //lookup the points
    FoxTuple[] tts = req.list("pt");

    //build a hashtable of messages
    IntHashMap msgs = new IntHashMap();
    for(int i=0; i<tts.length; i++)
    {
      FoxMessage msg = (FoxMessage)tts[i];
      // If a message id appears twice, the later message replaces the earlier one.
      msgs.put(msg.getInt("mid"), msg);
    }

    //fetch the proxies without taking the state lock
    INiagaraProxyExt[] pxs = getPoints().getProxyExtensions();

    //process change for each point
    for(int i=0; i<pxs.length; i++)
    {
      //make sure this proxy is still subscribed
      if (pxs[i].getSubscriptionState() != BSubscriptionState.subscribed) continue;

      //lookup message entry by messageId
      FoxMessage msg = (FoxMessage)msgs.get(pxs[i].getMessageId());
      // A change message carries only the points that changed.
      if (msg == null) continue;

      //refresh the new value
      try
      {
        refreshValue(pxs[i], msg);
      }
      catch(Throwable t) { log.error("refreshValue", t); }
    }
    // Changes arrive through sendAsync, so no response is expected.
    return null;
  }

  /**
   * Refresh the value based on a incoming message response
   * from either a subscribe or change.
   */
  void refreshValue(INiagaraProxyExt px, FoxMessage msg)
    throws Exception
  {
    //get error internally
    String err = msg.getString("err", null);
    // Set before the early return so that a message without "err" clears a previous error.
    px.setSubscriptionError(err);
    if (err != null) return;

    //create the value decoded from transport representation
    BValue val = null;
    String t = px.getPointType();
    // Type codes are compared by reference, as in process(); any code other than b, n, e or v is
    // decoded as a string.
    if (t == "b") val = new BStatusBoolean(msg.getBoolean("v"));
    else if (t == "n") val = new BStatusNumeric(msg.getFloat("v"));
    else if (t == "e") val = new BStatusEnum(BDynamicEnum.make(msg.getInt("v")));
    else if (t == "v") val = ValueDocDecoder.unmarshal(msg.getString("v"));
    else val = new BStatusString(msg.getString("v"));

    //decode the status and set into the new value
    if (val instanceof BStatusValue)
    {
      // A missing status is decoded from "0".
      BStatus s = (BStatus)BStatus.DEFAULT.decodeFromString(msg.getString("s", "0"));
      ((BStatusValue)val).setStatus(s);
    }

    //now we have read the remote value - set the value back into the proxy
    px.readValueOk(val);
  }

////////////////////////////////////////////////////////////////
// Action Default
////////////////////////////////////////////////////////////////

  /**
   * Get the default value for an action invocation.
   * This can return null if there is not a default.
   */
  public BValue getActionDefault(IProxyActionParent proxy, BVirtualAction action)
    throws Exception
  {
    FoxRequest req = makeRequest("getActionDefault");
    req.add("pid", proxy.getPointId());
    req.add("name", action.getProxyActionName());
    if (isTraceOn()) { trace("c:getActionDefault"); req.dump(); }
    FoxResponse res = sendSync(req);
    String enc = res.getString("default", null);
    BValue val = null;
    if (enc != null)
    {
      val = ValueDocDecoder.unmarshal(enc);
      if (val instanceof BOverride)
      {
        // The server sends this only when it differs from BRelTime.DEFAULT; if it is absent, the
        // unmarshalled value is left as is.
        enc = res.getString("maxOverrideDuration", null);
        if (enc != null)
          ((BOverride)val).setMaxOverrideDuration((BRelTime)BRelTime.DEFAULT.decodeFromString(enc));
      }
    }
    return val;
  }

  /**
   * Get the default for the specified action.
   */
  private final FoxResponse getActionDefault(FoxRequest req)
    throws Exception
  {
    //resolve pid
    String pid = req.getString("pid");
    String actionName = req.getString("name");
    BComponent comp = (BComponent)BOrd.make(pid).resolve(Sys.getStation()).getComponent();
    // A pid that does not resolve to a component is reported to the client as unresolved.
    if (comp == null) throw new UnresolvedException(pid);

    //resolve action by name
    Action a = comp.getAction(actionName);
    if (a == null) throw new UnresolvedException("No action " + actionName);
    BValue v = comp.getActionParameterDefault(a);

    //build the response
    FoxResponse res = new FoxResponse(req);
    if (v != null)
    {
      res.add("default", ValueDocEncoder.marshal(v));
      if (v instanceof BOverride)
      {
        BOverride o = (BOverride)v;
        // Sent only when it is not the default, which is the case the client checks for.
        if (!o.getMaxOverrideDuration().equals(BRelTime.DEFAULT))
        {
          res.add("maxOverrideDuration", o.getMaxOverrideDuration().encodeToString());
        }
      }
    }
    if (isTraceOn()) { trace("s:getActionDefault"); res.dump(); }
    return res;
  }

////////////////////////////////////////////////////////////////
// Invoke
////////////////////////////////////////////////////////////////

  /**
   * Invoke the specified proxy action.  This is a
   * client side operation.
   */
  public BValue invoke(IProxyActionParent proxy, BVirtualAction action, BValue arg)
    throws Exception
  {
    return invoke(proxy.getPointId(), action.getProxyActionName(), arg);
  }

  /**
   * Invoke the specified point id and action name.  This is a
   * client side operation.
   */
  public BValue invoke(String pointId, String actionName, BValue arg)
    throws Exception
  {
    FoxRequest req = makeRequest("invoke");
    req.add("pid", pointId);
    req.add("name", actionName);
    // A null arg is simply left out; the server then invokes with a null argument.
    if (arg != null) req.add("arg", ValueDocEncoder.marshal(arg));
    if (isTraceOn()) { trace("c:invoke"); req.dump(); }
    FoxResponse res = sendSync(req);
    String ret = res.getString("return", null);
    BValue val = null;
    if (ret != null) val = ValueDocDecoder.unmarshal(ret);
    return val;
  }

  /**
   * Invoke the specified action.  This is a
   * server side operation.
   */
  private final FoxResponse invoke(FoxRequest req)
    throws Exception
  {
    //resolve pid
    String pid = req.getString("pid");
    String actionName = req.getString("name");
    String enc = req.getString("arg", null);
    BComponent comp = (BComponent)BOrd.make(pid).resolve(Sys.getStation()).getComponent();
    if (comp == null) throw new UnresolvedException(pid);

    //resolve action by name
    Action a = comp.getAction(actionName);
    if (a == null) throw new UnresolvedException("No action " + actionName);

    //get the invocation arguments if they are there
    BValue arg = null;
    if (enc != null) arg = ValueDocDecoder.unmarshal(enc);

    //invoke the action - unwrap any invocation wrappers
    BValue res;
    try
    {
      res = comp.invoke(a, arg, getSessionContext());
    }
    catch (ActionInvokeException e)
    {
      // Rethrow the wrapped cause so the client sees the action's own exception instead of the
      // invocation wrapper.
      throw (Exception)e.getCause();
    }

    //build the return response
    FoxResponse ret = new FoxResponse(req);
    if (res != null) ret.add("return", ValueDocEncoder.marshal(res));
    if (isTraceOn()) { trace("s:invoke"); ret.dump(); }
    return ret;
  }

////////////////////////////////////////////////////////////////
// Actions Fetch
////////////////////////////////////////////////////////////////

  /**
   * Fetch the actions of the specified proxy.  This is a
   * client side operation.
   */
  public BVirtualAction[] getActions(IProxyActionParent proxy)
    throws Exception
  {
    //build the client request
    FoxRequest req = makeRequest("getActions");
    req.add("pid", proxy.getPointId());
    req.add("virtual", true);
    if (isTraceOn()) {trace("c:getActions"); req.dump(); }

    //this operation is synchronous
    FoxResponse res = sendSync(req);
    return ServerEntry.messageToActions((FoxMessage)res.get("actions"), log);
  }

  /**
   * Return the actions of the requested component.  This is a
   * server side operation.
   */
  public FoxResponse getActions(FoxRequest req)
    throws Exception
  {
    //resolve pid
    FoxResponse res = new FoxResponse(req);
    String pid = req.getString("pid");
    BComponent comp = (BComponent)BOrd.make(pid).get(Sys.getStation());

    //before returning a response do a permissions check
    BPermissions perms = getPermissionsFor(comp);
    // The same permissions are passed on below to filter which actions are listed.
    if (!perms.hasOperatorRead()) throw new Exception("Invalid permissions to read Actions");

    //if this is a virtual comp, check the actions.
    if (comp instanceof BNiagaraVirtualComponent) ((BNiagaraVirtualComponent)comp).niagaraVirtualCompCheckActions();

    //add actions
    boolean virtualsOnly = req.getBoolean("virtual");
    // With "virtual" set, only virtual actions are listed; the client path always sets it.
    res.add(ServerEntry.actionsToMessage(comp, perms, log, virtualsOnly));
    return res;
  }

////////////////////////////////////////////////////////////////
// Write
////////////////////////////////////////////////////////////////

  /**
   * write, sets up the write request.  This is a
   * client side operation.
   */
  public void write(BOrd ord, String name, BValue val)
    throws Exception
  {
    //build the client request
    FoxRequest req = makeRequest("write");
    req.add("pid", ord.toString());
    req.add("name", name);
    req.add("val", ValueDocEncoder.marshal(val));

    if (isTraceOn()) { trace("c:write"); req.dump(); }

    //this operation is synchronous
    sendSync(req);
  }

  /**
   * Process a write request.  Resolve the pid and name
   * to a Property and set the new value.
   */
  private final FoxResponse write(FoxRequest req)
    throws Exception
  {
    FoxResponse res = new FoxResponse(req);

    //resolve pid and property
    String pid = req.getString("pid");
    BComponent comp = (BComponent)BOrd.make(pid).get(this);


    //lookup the property from the name
    String name = req.getString("name");
    if (name == null)
      throw new UnresolvedException("No Property name decoded");
      Property prop = comp.getProperty(name);
    if (prop == null)
      throw new UnresolvedException("Invalid Property name");

    //get new value
    String enc = req.getString("val");
    BValue val = ValueDocDecoder.unmarshal(enc);

    //set new value
    comp.set(prop, val, getSessionContext());
    return res;
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BPointChannel()
  {
    // "point" is the name ClientWorker uses to look this channel up on the connection.
    super("point");
  }

}

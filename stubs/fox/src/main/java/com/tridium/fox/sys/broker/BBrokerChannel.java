// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys.broker;

import java.util.ArrayList;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.UnresolvedException;
import javax.baja.security.PermissionException;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBrokerChannel ("station") brokers the station's component space to the peer's proxy space
 * (BFoxStationSpace). The station end answers: "root" (the station's handle and type), "load"
 * (the properties of a component: for a child component its type and handle, for any other
 * value its encoding), "sub"/"unsub" (watch components: each is loaded again at once, and
 * after that its property changes are sent as "ev", other changes of its slots as "ld"),
 * "service" (the slot path of the service of a type), "path" (the slot path of a handle), and "set" and "invoke" (a property set or
 * an action invoked on a proxy, done as the user at the other end). The proxy end applies "ev"
 * and "ld".
 */
public class BBrokerChannel
  extends BFoxChannel
{
  public BBrokerChannel() { super("station"); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBrokerChannel.class);

////////////////////////////////////////////////////////////////
// Proxy end
////////////////////////////////////////////////////////////////

  /** The space of the proxies this channel fills (proxy end). */
  BFoxStationSpace space;

  FoxMessage root() throws Exception { return sendSync(makeRequest("root")); }

  FoxMessage load(String handle)
    throws Exception
  {
    FoxRequest req = makeRequest("load");
    req.add("h", handle);
    return sendSync(req);
  }

  void subscribe(String cmd, BComponent[] comps)
    throws Exception
  {
    FoxRequest req = makeRequest(cmd);
    for (int i=0; i<comps.length; ++i)
      if (comps[i].getHandle() != null) req.add("h", comps[i].getHandle().toString());
    sendAsync(req);
  }

  void set(BComponent c, Property p, BValue v)
    throws Exception
  {
    FoxRequest req = makeRequest("set");
    req.add("h", c.getHandle().toString());
    req.add("n", p.getName());
    req.add("v", ValueDocEncoder.marshal(v));
    sendSync(req);
  }

  BValue invoke(BComponent c, Action a, BValue arg)
    throws Exception
  {
    FoxRequest req = makeRequest("invoke");
    req.add("h", c.getHandle().toString());
    req.add("a", a.getName());
    if (arg != null) req.add("v", ValueDocEncoder.marshal(arg));
    String r = sendSync(req).getString("r", null);
    return r == null ? null : ValueDocDecoder.unmarshal(r);
  }

  String servicePath(Type type)
    throws Exception
  {
    FoxRequest req = makeRequest("service");
    req.add("t", type.toString());
    return sendSync(req).getString("path", null);
  }

  String handlePath(String handle)
    throws Exception
  {
    FoxRequest req = makeRequest("path");
    req.add("h", handle);
    return sendSync(req).getString("path", null);
  }

  public FoxResponse process(FoxRequest req)
    throws Throwable
  {
    String cmd = req.command;
    if (cmd == "root") return root(req);
    if (cmd == "load") return load(req);
    if (cmd == "sub") return subscribe(req, true);
    if (cmd == "unsub") return subscribe(req, false);
    if (cmd == "service") return service(req);
    if (cmd == "path") return path(req);
    if (cmd == "set") return set(req);
    if (cmd == "invoke") return invoke(req);
    if (cmd == "ev" || cmd == "ld")
    {
      if (space != null) space.update(req);
      return null;
    }
    throw new InvalidCommandException(cmd);
  }

////////////////////////////////////////////////////////////////
// Station end
////////////////////////////////////////////////////////////////

  private FoxResponse root(FoxRequest req)
  {
    BStation station = Sys.getStation();
    if (station == null) throw new UnresolvedException("No station");
    FoxResponse res = new FoxResponse(req);
    res.add("h", station.getHandle().toString());
    res.add("t", station.getType().toString());
    res.add("name", station.getStationName());
    return res;
  }

  private BComponent find(String handle)
  {
    BStation station = Sys.getStation();
    BComponent c = station == null ? null : station.getComponentSpace().findByHandle(handle);
    if (c == null) throw new UnresolvedException("h:" + handle);
    if (!getPermissionsFor(c).hasOperatorRead()) throw new PermissionException("Cannot read " + c.getSlotPath());
    return c;
  }

  private FoxResponse load(FoxRequest req)
    throws Exception
  {
    FoxResponse res = new FoxResponse(req);
    slots(find(req.getString("h")), res);
    return res;
  }

  /** The properties of the component: each a "p" message. */
  static void slots(BComponent c, FoxMessage into)
    throws Exception
  {
    c.loadSlots();
    for (SlotCursor cur = c.getProperties(); cur.next(); )
    {
      Property p = cur.property();
      BValue v = c.get(p);
      FoxMessage m = new FoxMessage("p");
      m.add("n", p.getName());
      m.add("d", p.isDynamic());
      if (p.isDynamic())
      {
        m.add("f", c.getFlags(p));
        m.add("x", c.getSlotFacets(p).encodeToString());
      }
      if (v instanceof BComponent)
      {
        m.add("t", v.getType().toString());
        m.add("h", ((BComponent)v).getHandle().toString());
      }
      else
        m.add("v", ValueDocEncoder.marshal(v));
      into.add(m);
    }
  }

  private FoxResponse subscribe(FoxRequest req, boolean sub)
    throws Exception
  {
    FoxTuple[] hs = req.list("h");
    for (int i=0; hs != null && i<hs.length; ++i)
    {
      String h = hs[i].toString();
      try
      {
        BComponent c = find(h);
        if (!sub) { watcher.unsubscribe(c); continue; }
        watcher.subscribe(c);
        FoxRequest ld = makeRequest("ld");
        ld.add("h", h);
        slots(c, ld);
        sendAsync(ld);
      }
      catch (Exception e)
      {
        log.trace("sub " + h + ": " + e);
      }
    }
    return null;
  }

  /** Set a property of a component as the user at the other end. */
  private FoxResponse set(FoxRequest req)
    throws Exception
  {
    BComponent c = find(req.getString("h"));
    Property p = c.getProperty(req.getString("n"));
    if (p == null) throw new UnresolvedException(req.getString("n"));
    c.set(p, ValueDocDecoder.unmarshal(req.getString("v")), getSessionContext());
    return null;
  }

  /** Invoke an action of a component as the user at the other end. */
  private FoxResponse invoke(FoxRequest req)
    throws Exception
  {
    BComponent c = find(req.getString("h"));
    Action a = c.getAction(req.getString("a"));
    if (a == null) throw new UnresolvedException(req.getString("a"));
    String arg = req.getString("v", null);
    BValue r = c.invoke(a, arg == null ? null : ValueDocDecoder.unmarshal(arg), getSessionContext());
    FoxResponse res = new FoxResponse(req);
    if (r != null) res.add("r", ValueDocEncoder.marshal(r));
    return res;
  }

  private FoxResponse service(FoxRequest req)
  {
    BComponent c = Sys.getService(Sys.getType(req.getString("t")));
    FoxResponse res = new FoxResponse(req);
    res.add("path", c.getSlotPath().getBody());
    return res;
  }

  private FoxResponse path(FoxRequest req)
  {
    FoxResponse res = new FoxResponse(req);
    res.add("path", find(req.getString("h")).getSlotPath().getBody());
    return res;
  }

  /** The broker's side of the channel: what it watches for the peer. */
  public ProxyBroker getProxyBroker() { return broker; }

  /** The station end's record of the components it watches for the proxy end. */
  public final class ProxyBroker
  {
    public void spy(javax.baja.spy.SpyWriter out)
      throws java.io.IOException
    {
      BComponent[] cs = watcher.getSubscriptions();
      out.startProps("Proxy broker");
      out.prop("watched", cs.length);
      for (int i=0; i<cs.length; ++i) out.prop("h:" + cs[i].getHandle(), String.valueOf(cs[i].getSlotPath()));
      out.endProps();
    }
  }

  private final ProxyBroker broker = new ProxyBroker();

  public void sessionClosed(Throwable cause)
  {
    watcher.unsubscribeAll();
    if (space != null) space.cleanup(null);
  }

  /** Sends the changes of the watched components to the proxy end. */
  private final Subscriber watcher = new Subscriber()
  {
    public void event(BComponentEvent e)
    {
      BComponent c = e.getSourceComponent();
      try
      {
        FoxRequest req;
        Property p = e.getSlot() instanceof Property ? (Property)e.getSlot() : null;
        if (e.getId() == BComponentEvent.PROPERTY_CHANGED && p != null && !(c.get(p) instanceof BComponent))
        {
          req = makeRequest("ev");
          req.add("h", c.getHandle().toString());
          req.add("n", p.getName());
          req.add("v", ValueDocEncoder.marshal(c.get(p)));
        }
        else if (e.getId() <= BComponentEvent.PROPERTIES_REORDERED || e.getId() == BComponentEvent.FLAGS_CHANGED || e.getId() == BComponentEvent.FACETS_CHANGED)
        {
          req = makeRequest("ld");
          req.add("h", c.getHandle().toString());
          slots(c, req);
        }
        else return;
        sendAsync(req);
      }
      catch (Exception x)
      {
        log.trace("event " + e + ": " + x);
      }
    }
  };
}

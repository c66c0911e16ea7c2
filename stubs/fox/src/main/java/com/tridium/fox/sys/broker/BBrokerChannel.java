// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys.broker;

import java.util.ArrayList;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;

import javax.baja.category.BCategoryMask;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.UnresolvedException;
import javax.baja.security.PermissionException;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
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
 * "service" (the slot path of the service of a type), "path" (the slot path of a handle), "set" and "invoke" (a property set or
 * an action invoked on a proxy), and the other changes of a proxy that the proxy space traps:
 * "add" (answering the name of the property added), "remove", "rename", "reorder", "flags",
 * "facets" and "cat" (its category mask), each done as the user at the other end. The proxy end
 * applies "ev" and "ld".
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

  /** A request for a trapped change of the slots of the proxy c. */
  FoxRequest change(String cmd, BComponent c)
  {
    FoxRequest req = makeRequest(cmd);
    req.add("h", c.getHandle().toString());
    return req;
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
    if (cmd == "add" || cmd == "remove" || cmd == "rename" || cmd == "reorder" || cmd == "flags" || cmd == "facets" || cmd == "cat")
      return change(req);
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

  /**
   * The properties of the component: each a "p" message (with its flags); the flags of its
   * other slots, each an "s" message; its category mask "cm".
   */
  static void slots(BComponent c, FoxMessage into)
    throws Exception
  {
    c.loadSlots();
    into.add("cm", c.getCategoryMask().encodeToString());
    for (SlotCursor cur = c.getSlots(); cur.next(); )
    {
      if (cur.slot() instanceof Property) continue;
      FoxMessage m = new FoxMessage("s");
      m.add("n", cur.slot().getName());
      m.add("f", c.getFlags(cur.slot()));
      into.add(m);
    }
    for (SlotCursor cur = c.getProperties(); cur.next(); )
    {
      Property p = cur.property();
      BValue v = c.get(p);
      FoxMessage m = new FoxMessage("p");
      m.add("n", p.getName());
      m.add("d", p.isDynamic());
      m.add("f", c.getFlags(p));
      if (p.isDynamic())
        m.add("x", c.getSlotFacets(p).encodeToString());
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

  /** A trapped change of a proxy's slots, done to its component as the user at the other end. */
  private FoxResponse change(FoxRequest req)
    throws Exception
  {
    BComponent c = find(req.getString("h"));
    Context cx = getSessionContext();
    String cmd = req.command;
    FoxResponse res = new FoxResponse(req);
    if (cmd == "add")
    {
      String x = req.getString("x", null);
      BFacets facets = x == null ? null : (BFacets)BFacets.DEFAULT.decodeFromString(x);
      Property p = c.add(req.getString("n", null), ValueDocDecoder.unmarshal(req.getString("v")), req.getInt("f", 0), facets, cx);
      if (p != null) res.add("n", p.getName());
    }
    else if (cmd == "reorder")
    {
      String[] names = req.listStrings("n");
      Property[] ps = new Property[names.length];
      for (int i=0; i<ps.length; ++i) ps[i] = (Property)slot(c, names[i]);
      c.reorder(ps, cx);
    }
    else if (cmd == "cat")
      c.setCategoryMask(BCategoryMask.make(req.getString("m")), cx);
    else
    {
      Slot s = slot(c, req.getString("n"));
      if (cmd == "remove") c.remove((Property)s, cx);
      else if (cmd == "rename") c.rename((Property)s, req.getString("to"), cx);
      else if (cmd == "flags") c.setFlags(s, req.getInt("f"), cx);
      else c.setFacets(s, (BFacets)BFacets.DEFAULT.decodeFromString(req.getString("x")), cx);
    }
    return res;
  }

  private static Slot slot(BComponent c, String name)
  {
    Slot s = c.getSlot(name);
    if (s == null) throw new UnresolvedException(name);
    return s;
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
        else if (e.getId() <= BComponentEvent.PROPERTIES_REORDERED || e.getId() == BComponentEvent.FLAGS_CHANGED || e.getId() == BComponentEvent.FACETS_CHANGED || e.getId() == BComponentEvent.RECATEGORIZED)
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

// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys.broker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.BIFoxProxySpace;
import com.tridium.sys.schema.ComponentSlotMap;

import javax.baja.agent.BIAgent;
import javax.baja.category.BCategoryMask;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.space.BComponentSpace;
import javax.baja.space.LoadCallbacks;
import javax.baja.space.SubscribeCallbacks;
import javax.baja.space.TrapCallbacks;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxStationSpace is the component space of the station at the other end of a fox session
 * ("station:" on the session): its components are proxies that the broker channel fills, each
 * with its properties when it is first looked into, and kept up to date while subscribed; sync
 * and update load the loaded ones again from the station.
 * A change of a proxy that the core traps (a property set, add, remove, rename, reorder, a
 * change of flags, facets or category mask, an action invoked) is done at the station.
 */
public class BFoxStationSpace
  extends BComponentSpace
  implements BIFoxProxySpace, BIAgent
{
  public BFoxStationSpace()
  {
    super("station", null, BOrd.make("station:"));
    setLoadCallbacks(new Load());
    setSubscribeCallbacks(new Subscribe());
    setTrapCallbacks(new Trap());
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxStationSpace.class);

  public boolean isProxyComponentSpace() { return true; }

  /** The session whose station this space holds. */
  public BFoxSession getFoxSession() { return (BFoxSession)getSession(); }

  public void init(BFoxSession session) {}

  /** The session closed: the proxies go, the next use loads them again. */
  public synchronized void cleanup(BFoxSession session)
  {
    if (super.getRootComponent() != null) setRootComponent(null);
  }

  /** The proxy of the remote station, made (connecting the session if needed) on first use. */
  public synchronized BComponent getRootComponent()
  {
    BComponent root = super.getRootComponent();
    if (root != null || getSession() == null) return root;
    try
    {
      BFoxSession s = getFoxSession();
      if (!s.isConnected()) s.connect();
      FoxMessage m = channel().root();
      root = proxy(m.getString("t"), m.getString("h"));
      setRootComponent(root);
      return root;
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new UnresolvedException("station: " + e, e); }
  }

  /** The proxy of the remote station's service of the type. */
  public BComponent getService(Type type)
  {
    String path;
    try { path = channel().servicePath(type); }
    catch (Exception e) { throw new ServiceNotFoundException(type.toString()); }
    getRootComponent();
    return (BComponent)BOrd.make("slot:" + path).get(this);
  }

  /** The proxy of the handle; one not loaded yet is loaded by its slot path at the station. */
  public BComponent findByHandle(Object handle, boolean create)
  {
    BComponent c = super.findByHandle(handle, create);
    if (c != null || !create || handle == null) return c;
    String path;
    try { path = channel().handlePath(handle.toString()); }
    catch (Exception e) { return null; }
    getRootComponent();
    return (BComponent)BOrd.make("slot:" + path).get(this);
  }

  BBrokerChannel channel()
  {
    BBrokerChannel ch = (BBrokerChannel)getFoxSession().getConnection().getChannels().get("station", BBrokerChannel.TYPE);
    ch.space = this;
    return ch;
  }

////////////////////////////////////////////////////////////////
// Proxies
////////////////////////////////////////////////////////////////

  private static BComponent proxy(String typeSpec, String handle)
  {
    BComponent c;
    try
    {
      BObject o = Sys.getType(typeSpec).getInstance();
      c = o instanceof BComponent ? (BComponent)o : new BComponent();
    }
    catch (Exception e)
    {
      c = new BComponent();
    }
    ((ComponentSlotMap)c.fw(1)).setHandle(handle);
    mark(c);
    return c;
  }

  /**
   * The frozen child components a proxy type makes itself get handles of their own ("p" and a
   * number, never one of the station's) until the station's proxies replace them.
   */
  private static void mark(BComponent c)
  {
    Property[] ps = c.getFrozenPropertiesArray();
    for (int i=0; i<ps.length; ++i)
    {
      BValue v = c.get(ps[i]);
      if (!(v instanceof BComponent)) continue;
      synchronized (BFoxStationSpace.class) { ((ComponentSlotMap)v.fw(1)).setHandle("p" + (++marks)); }
      mark((BComponent)v);
    }
  }

  private static int marks;

  /**
   * Bring the proxy's slots to what the station sent: a child the station holds under another
   * name is renamed, the frozen properties are set, the dynamic ones added or set, the dynamic
   * ones the station no longer has removed and the rest put in the station's order; flags,
   * facets and the category mask follow the station's. A load and a reload from the station's
   * watch may come at once: one applies after the other.
   */
  void apply(BComponent c, FoxMessage m)
    throws Exception
  {
    synchronized (c) { applyNow(c, m); }
  }

  private void applyNow(BComponent c, FoxMessage m)
    throws Exception
  {
    FoxTuple[] ps = m.list("p");
    for (int i=0; ps != null && i<ps.length; ++i)
    {
      FoxMessage p = (FoxMessage)ps[i];
      BComponent known = super.findByHandle(p.getString("h", null), false);
      String name = p.getString("n");
      if (known != null && known.getParent() == c && !known.getName().equals(name) && c.getProperty(name) == null)
        c.rename(known.getPropertyInParent(), name, Context.commit);
    }
    HashSet names = new HashSet();
    ArrayList order = new ArrayList();
    for (int i=0; ps != null && i<ps.length; ++i)
    {
      FoxMessage p = (FoxMessage)ps[i];
      String name = p.getString("n");
      names.add(name);
      Property prop = c.getProperty(name);
      BValue v = null;
      String h = p.getString("h", null);
      if (h != null)
      {
        BValue old = prop == null ? null : c.get(prop);
        if (!(old instanceof BComponent && h.equals(((BComponent)old).getHandle()))) v = proxy(p.getString("t"), h);
      }
      else
        v = ValueDocDecoder.unmarshal(p.getString("v"));
      BFacets facets = (BFacets)BFacets.DEFAULT.decodeFromString(p.getString("x", ""));
      if (prop != null)
      {
        if (v != null && (v instanceof BComponent || !v.equivalent(c.get(prop)))) c.set(prop, v, Context.commit);
        if (prop.isDynamic() && !facets.equivalent(c.getSlotFacets(prop))) c.setFacets(prop, facets, Context.commit);
      }
      else
        prop = c.add(name, v, p.getInt("f", 0), facets, Context.commit);
      int flags = p.getInt("f", c.getFlags(prop));
      if (c.getFlags(prop) != flags) c.setFlags(prop, flags, Context.commit);
      if (prop.isDynamic()) order.add(prop);
    }
    FoxTuple[] ss = m.list("s");
    for (int i=0; ss != null && i<ss.length; ++i)
    {
      FoxMessage s = (FoxMessage)ss[i];
      Slot slot = c.getSlot(s.getString("n"));
      if (slot != null && c.getFlags(slot) != s.getInt("f")) c.setFlags(slot, s.getInt("f"), Context.commit);
    }
    Property[] dyn = c.getDynamicPropertiesArray();
    for (int i=0; i<dyn.length; ++i)
      if (!names.contains(dyn[i].getName())) c.remove(dyn[i], Context.commit);
    if (!order.equals(Arrays.asList(c.getDynamicPropertiesArray())))
      c.reorder((Property[])order.toArray(new Property[order.size()]), Context.commit);
    String cm = m.getString("cm", null);
    if (cm != null && !cm.equals(c.getCategoryMask().encodeToString()))
      c.setCategoryMask(BCategoryMask.make(cm), Context.commit);
  }

  /** Every proxy whose slots are loaded follows the station's slots again, from the root down. */
  public void sync()
    throws Exception
  {
    BComponent root = super.getRootComponent();
    if (root != null) reload(root, Integer.MAX_VALUE);
  }

  /** The proxy, and its loaded children to the depth, follow the station's slots again (connected). */
  public void update(BComponent c, int depth)
  {
    try { reload(c, depth); }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new BajaRuntimeException(e.toString(), e); }
  }

  private void reload(BComponent c, int depth)
    throws Exception
  {
    if (!((ComponentSlotMap)c.fw(1)).isBrokerPropsLoaded() || !getFoxSession().isConnected()) return;
    apply(c, channel().load(c.getHandle().toString()));
    BComponent[] kids = depth > 0 ? c.getChildComponents() : new BComponent[0];
    for (int i=0; i<kids.length; ++i) reload(kids[i], depth-1);
  }

  /** An "ev" (a property changed) or "ld" (the slots again) from the station. */
  void update(FoxMessage m)
  {
    BComponent c = findByHandle(m.getString("h"));
    if (c == null) return;
    try
    {
      if (m.getString("n", null) == null) { apply(c, m); return; }
      Property p = c.getProperty(m.getString("n"));
      if (p != null) c.set(p, ValueDocDecoder.unmarshal(m.getString("v")), Context.commit);
    }
    catch (Exception e)
    {
      channel().log.error("update of h:" + m.getString("h"), e);
    }
  }

  class Load
    extends LoadCallbacks
  {
    public boolean isLazyLoad() { return true; }

    public void loadSlots(BComponent c)
    {
      try
      {
        apply(c, channel().load(c.getHandle().toString()));
      }
      catch (RuntimeException e) { throw e; }
      catch (Exception e) { throw new UnresolvedException("h:" + c.getHandle() + ": " + e, e); }
    }

    public javax.baja.sys.Slot loadSlot(BComponent c, String name)
    {
      c.loadSlots();
      return c.getSlot(name);
    }
  }

  class Trap
    extends TrapCallbacks
  {
    public boolean isTrapEnabled() { return true; }

    public boolean trapSets() { return true; }

    /** The station sets the property (a property of a struct: the whole struct); then the proxy. */
    public boolean set(BComponent c, Property[] path, BValue value, Context cx)
    {
      try
      {
        BValue top = value;
        if (path.length > 1)
        {
          top = c.get(path[0]).newCopy();
          BComplex at = (BComplex)top;
          for (int i=1; i<path.length-1; ++i) at = (BComplex)at.get(path[i]);
          at.set(path[path.length-1], value);
        }
        channel().set(c, path[0], top);
        return true;
      }
      catch (RuntimeException e) { throw e; }
      catch (Exception e) { throw new BajaRuntimeException(e.toString(), e); }
    }

    /** The station adds the property; the proxy is loaded again at once and its new property returned. */
    public Property add(BComponent c, String name, BValue value, int flags, BFacets facets, Context cx)
    {
      FoxRequest req = channel().change("add", c);
      if (name != null) req.add("n", name);
      req.add("f", flags);
      try
      {
        req.add("v", ValueDocEncoder.marshal(value));
        if (facets != null) req.add("x", facets.encodeToString());
      }
      catch (IOException e) { throw new BajaRuntimeException(e.toString(), e); }
      return c.getProperty(change(c, req));
    }

    public void remove(BComponent c, Property property, Context cx)
    {
      FoxRequest req = channel().change("remove", c);
      req.add("n", property.getName());
      change(c, req);
    }

    public void rename(BComponent c, Property property, String newName, Context cx)
    {
      FoxRequest req = channel().change("rename", c);
      req.add("n", property.getName());
      req.add("to", newName);
      change(c, req);
    }

    public void reorder(BComponent c, Property[] properties, Context cx)
    {
      FoxRequest req = channel().change("reorder", c);
      for (int i=0; i<properties.length; ++i) req.add("n", properties[i].getName());
      change(c, req);
    }

    public void setFlags(BComponent c, Slot slot, int flags, Context cx)
    {
      FoxRequest req = channel().change("flags", c);
      req.add("n", slot.getName());
      req.add("f", flags);
      change(c, req);
    }

    public void setFacets(BComponent c, Slot slot, BFacets facets, Context cx)
    {
      FoxRequest req = channel().change("facets", c);
      req.add("n", slot.getName());
      try { req.add("x", (facets == null ? BFacets.NULL : facets).encodeToString()); }
      catch (IOException e) { throw new BajaRuntimeException(e.toString(), e); }
      change(c, req);
    }

    public void setCategoryMask(BComponent c, BCategoryMask mask, Context cx)
    {
      FoxRequest req = channel().change("cat", c);
      req.add("m", mask.encodeToString());
      change(c, req);
    }

    /**
     * The station makes the change; the proxy then follows the station's slots at once (its
     * watch sends them too). Returns the name the station answered, if any.
     */
    private String change(BComponent c, FoxRequest req)
    {
      try
      {
        String name = channel().sendSync(req).getString("n", null);
        apply(c, channel().load(c.getHandle().toString()));
        return name;
      }
      catch (RuntimeException e) { throw e; }
      catch (Exception e) { throw new BajaRuntimeException(e.toString(), e); }
    }

    public BValue invoke(BComponent c, Action action, BValue arg, Context cx)
    {
      try
      {
        return channel().invoke(c, action, arg);
      }
      catch (RuntimeException e) { throw e; }
      catch (Exception e) { throw new BajaRuntimeException(e.toString(), e); }
    }
  }

  class Subscribe
    extends SubscribeCallbacks
  {
    /**
     * The proxies are brought up to what the station has before the subscription returns, as a
     * subscriber reads them at once; the station then sends their changes.
     */
    public void subscribe(BComponent[] comps, int mask)
    {
      for (int i=0; i<comps.length; ++i)
      {
        if (comps[i].getHandle() == null || getFoxSession() == null || !getFoxSession().isConnected()) continue;
        try
        {
          apply(comps[i], channel().load(comps[i].getHandle().toString()));
          ((ComponentSlotMap)comps[i].fw(1)).setBrokerPropsLoaded(true);
        }
        catch (Exception e)
        {
          channel().log.trace("sub: " + e);
        }
      }
      send("sub", comps);
    }

    public void unsubscribe(BComponent[] comps) { send("unsub", comps); }

    private void send(String cmd, BComponent[] comps)
    {
      try
      {
        if (getFoxSession() != null && getFoxSession().isConnected()) channel().subscribe(cmd, comps);
      }
      catch (Exception e)
      {
        channel().log.trace(cmd + ": " + e);
      }
    }
  }
}

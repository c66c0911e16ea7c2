// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys.broker;

import java.util.HashSet;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.BIFoxProxySpace;
import com.tridium.sys.schema.ComponentSlotMap;

import javax.baja.agent.BIAgent;
import javax.baja.io.ValueDocDecoder;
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
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxStationSpace is the component space of the station at the other end of a fox session
 * ("station:" on the session): its components are proxies that the broker channel fills, each
 * with its properties when it is first looked into, and kept up to date while subscribed.
 * A property set or action invoked on a proxy is done at the station.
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
   * Bring the proxy's properties to what the station sent: set the frozen ones, add or set the
   * dynamic ones, remove the dynamic ones the station no longer has. A load and a reload
   * from the station's watch may come at once: one applies after the other.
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
    HashSet names = new HashSet();
    for (int i=0; ps != null && i<ps.length; ++i)
    {
      FoxMessage p = (FoxMessage)ps[i];
      String name = p.getString("n");
      names.add(name);
      Property prop = c.getProperty(name);
      BValue v;
      String h = p.getString("h", null);
      if (h != null)
      {
        BValue old = prop == null ? null : c.get(prop);
        if (old instanceof BComponent && h.equals(((BComponent)old).getHandle())) continue;
        v = proxy(p.getString("t"), h);
      }
      else
        v = ValueDocDecoder.unmarshal(p.getString("v"));
      if (prop != null)
      {
        if (v instanceof BComponent || !v.equivalent(c.get(prop))) c.set(prop, v, Context.commit);
      }
      else
      {
        BFacets facets = (BFacets)BFacets.DEFAULT.decodeFromString(p.getString("x", ""));
        c.add(name, v, p.getInt("f", 0), facets, Context.commit);
      }
    }
    Property[] dyn = c.getDynamicPropertiesArray();
    for (int i=0; i<dyn.length; ++i)
      if (!names.contains(dyn[i].getName())) c.remove(dyn[i], Context.commit);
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

/*
 * A component holding what is known about one station: its name, alias, address, fox, http and
 * daemon ports, tunneling flags, name lists of services, subordinates and supervisors, and two
 * version counters. Service type specs are stored slot-escaped in the services name list, and
 * getServiceTypes and setServiceTypes convert them each way. Subordinate and supervisor references
 * are read and changed under a per-instance lock and mapped by role ordinal to the matching list;
 * peer roles are ignored. Resolve bits live in an optional dynamic slot named by BITS. Engage and
 * action calls reach the station through a fox session, obtained via a provider session from the
 * network field or, when that field is null, from the registered network service.
 */
package com.tridium.nd.sysdef;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.point.BPointChannel;

import java.util.Iterator;

import javax.baja.naming.BIpHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nd.BStationRole;
import javax.baja.nre.util.Array;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNameList;
import javax.baja.util.BTypeSpec;

/**
  * BProviderStation
  *
  */
public class BProviderStation extends BComponent implements BINiagaraStation
{
  public static final Property stationName = newProperty(1, "", null);
  public static final Property alias = newProperty(1, "", null);
  /**
   * The address defaults to the loopback address.
   */
  public static final Property address = newProperty(1, "127.0.0.1", null);
  /**
   * Ports start at -1; toString treats a foxs port of -1 as absent and leaves that address out.
   */
  public static final Property foxPort = newProperty(1, -1, null);
  public static final Property foxsPort = newProperty(1, -1, null);
  public static final Property httpPort = newProperty(1, -1, null);
  public static final Property httpsPort = newProperty(1, -1, null);
  public static final Property niagaraDaemonPort = newProperty(1, -1, null);
  public static final Property niagaraDaemonSslPort = newProperty(1, -1, null);
  /**
   * The tunneling flags start as stale rather than as true or false.
   */
  public static final Property foxTunneling = newProperty(1, BBooleanPropertyState.stale, null);
  public static final Property httpTunneling = newProperty(1, BBooleanPropertyState.stale, null);
  public static final Property onlyTunnelKnownStations = newProperty(1, BBooleanPropertyState.stale, null);
  public static final Property proxyAuthenticationWhenTunneling = newProperty(1, BBooleanPropertyState.stale, null);
  public static final Property services = newProperty(5, BNameList.DEFAULT, null);
  public static final Property subordinates = newProperty(5, BNameList.DEFAULT, null);
  public static final Property supervisors = newProperty(5, BNameList.DEFAULT, null);
  public static final Property stationVersion = newProperty(5, BSysDefVersion.DEFAULT, null);
  public static final Property networkVersion = newProperty(5, BSysDefVersion.DEFAULT, null);

  public String getStationName() { return getString(stationName); }
  public void setStationName(String v) { setString(stationName, v, null); }

  public String getAlias() { return getString(alias); }
  public void setAlias(String v) { setString(alias, v, null); }

  public String getAddress() { return getString(address); }
  public void setAddress(String v) { setString(address, v, null); }

  public int getFoxPort() { return getInt(foxPort); }
  public void setFoxPort(int v) { setInt(foxPort, v, null); }

  public int getFoxsPort() { return getInt(foxsPort); }
  public void setFoxsPort(int v) { setInt(foxsPort, v, null); }

  public int getHttpPort() { return getInt(httpPort); }
  public void setHttpPort(int v) { setInt(httpPort, v, null); }

  public int getHttpsPort() { return getInt(httpsPort); }
  public void setHttpsPort(int v) { setInt(httpsPort, v, null); }

  public int getNiagaraDaemonPort() { return getInt(niagaraDaemonPort); }
  public void setNiagaraDaemonPort(int v) { setInt(niagaraDaemonPort, v, null); }

  public int getNiagaraDaemonSslPort() { return getInt(niagaraDaemonSslPort); }
  public void setNiagaraDaemonSslPort(int v) { setInt(niagaraDaemonSslPort, v, null); }

  public BBooleanPropertyState getFoxTunneling() { return (BBooleanPropertyState)get(foxTunneling); }
  public void setFoxTunneling(BBooleanPropertyState v) { set(foxTunneling, v, null); }

  public BBooleanPropertyState getHttpTunneling() { return (BBooleanPropertyState)get(httpTunneling); }
  public void setHttpTunneling(BBooleanPropertyState v) { set(httpTunneling, v, null); }

  public BBooleanPropertyState getOnlyTunnelKnownStations() { return (BBooleanPropertyState)get(onlyTunnelKnownStations); }
  public void setOnlyTunnelKnownStations(BBooleanPropertyState v) { set(onlyTunnelKnownStations, v, null); }

  public BBooleanPropertyState getProxyAuthenticationWhenTunneling() { return (BBooleanPropertyState)get(proxyAuthenticationWhenTunneling); }
  public void setProxyAuthenticationWhenTunneling(BBooleanPropertyState v) { set(proxyAuthenticationWhenTunneling, v, null); }

  public BNameList getServices() { return (BNameList)get(services); }
  public void setServices(BNameList v) { set(services, v, null); }

  public BNameList getSubordinates() { return (BNameList)get(subordinates); }
  public void setSubordinates(BNameList v) { set(subordinates, v, null); }

  public BNameList getSupervisors() { return (BNameList)get(supervisors); }
  public void setSupervisors(BNameList v) { set(supervisors, v, null); }

  public BSysDefVersion getStationVersion() { return (BSysDefVersion)get(stationVersion); }
  public void setStationVersion(BSysDefVersion v) { set(stationVersion, v, null); }

  public BSysDefVersion getNetworkVersion() { return (BSysDefVersion)get(networkVersion); }
  public void setNetworkVersion(BSysDefVersion v) { set(networkVersion, v, null); }

//{{{ Type definition
  /** Type definition for BProviderStation */
  public static final Type TYPE = Sys.loadType(BProviderStation.class);

  /** Get the type. */
  public Type getType() { return TYPE; }

//}}}

  public BProviderStation()
  {
    // Both constructors call this_ so that refLock exists; without it, the synchronized blocks in
    // the reference methods would throw NullPointerException.
    this_();
  }

  public BProviderStation(String stationName)
  {
    this_();
    setStationName(stationName);
  }

  /** Return the address as an IP host. */
  public BIpHost getIpHost()
  {
    // A new BIpHost is built from the current address string on each call.
    return new BIpHost(getAddress());
  }
  
  /**
   * The read-increment-write runs under the instance monitor, so two concurrent updates cannot
   * both read the same old version and lose one increment.
   */
  public final synchronized void updateStationVersion()
  {
    setStationVersion(getStationVersion().increment());
  }
  
  public final synchronized void updateNetworkVersion()
  {
    setNetworkVersion(getNetworkVersion().increment());
  }

  public final synchronized void resetVersions()
  {
    // Both versions are replaced with fresh values under the same monitor as the two update
    // methods.
    setStationVersion(BSysDefVersion.make());
    setNetworkVersion(BSysDefVersion.make());    
  }  
  
  public final void setResolved(BResolveBits bits)
  {
    // BITS is a dynamic slot: it is added with flag 1 on the first call and set on later calls.
    if (get(BITS)==null)
      add(BITS, bits, 1);
    else
      set(BITS, bits);
  }
  
  public final void removeResolved()
  {
    // After removal, getResolved reports NONE.
    if (get(BITS)!=null) remove(BITS);
  }

  public final BResolveBits getResolved()
  {
    BResolveBits bits = null;
    // A missing slot yields NONE rather than null, so callers can test the bits without a null
    // check.
    if ((bits = (BResolveBits)get(BITS))==null)
      return BResolveBits.NONE;
    else
      return bits;
  }

  public final boolean hasService(BTypeSpec spec)
  {
    try
    {
      // The spec is encoded and escaped the same way setServiceTypes stores it, so the lookup
      // compares like with like; any throwable, including one from a null spec, gives false.
      return getServices().contains(SlotPath.escape(spec.encodeToString()));
    }
    catch (Throwable t) { return false; }
  }
    
  public final Array getServiceTypes()
  {
    // Names that fail to decode are printed and skipped, so the result can hold fewer entries than
    // the list.
    Array a = new Array(BTypeSpec.class);
    String[] s = getServices().getNames();
    if (s != null)
    {
      for(int i=0; i<s.length; i++)
        try
        {
          a.add(BTypeSpec.DEFAULT.decodeFromString(SlotPath.unescape(s[i])));
        }
        catch (Throwable t)  { t.printStackTrace(); }
    }
    return a;
  }
  
  public final void setServiceTypes(Array a)
  {
    Object[] o = a.trim();
    // A null trim result is treated as size 0, which gives an empty name list.
    int size = o==null?0:o.length;
    String[] s = new String[size];
    for(int i=0; i<size; i++)
      try
      {
        s[i] = SlotPath.escape(((BTypeSpec)o[i]).encodeToString());
      }
      catch (Throwable t)  { t.printStackTrace(); }
       
    BNameList nl = BNameList.make(s);
    // The property is set only when the new list differs, so an unchanged set of services leaves
    // it alone.
    if (!getServices().equals(nl))
    {
      setServices(nl);
    }
  }

  /**
   * Returns true only if name was not yet in the list for role; a peer role returns false and
   * changes nothing.
   */
  public boolean addRef(String name, BStationRole role)
  {
    // ignore peers
    if (role.equals(BStationRole.peer))
      return false;

    // The lock makes the contains check and the replacement one step, so two threads adding
    // different names cannot both read the old list and drop one name.
    synchronized(refLock)
    {
      BNameList list = getList(role);
      if (!list.contains(name))
      {
        // The list is replaced, not changed in place: the union of the old list and a one-name
        // list becomes the new property value.
        setList(BNameList.union(list, BNameList.make(name)), role);
        return true;
      }
      return false;
    }
  }

  /**
   * Mirrors addRef: returns true only when name was present and has been taken out by set
   * difference; a peer role returns false.
   */
  public boolean removeRef(String name, BStationRole role)
  {
    if (role.equals(BStationRole.peer))
      return false;

    synchronized(refLock)
    {
      BNameList list = getList(role);
      if (list.contains(name))
      {
        setList(BNameList.difference(list, BNameList.make(name)), role);
        return true;
      }
      return false;
    }
  }

  public final String[] getStationRefs(BStationRole role)
  {
    // ignore peers
    if (role.equals(BStationRole.peer))
      return new String[0];

    // Reading under refLock makes the read wait for any addRef or removeRef in progress.
    synchronized(refLock)
    {
      return getList(role).getNames();
    }
  }

  public final boolean isReferenced(String name, BStationRole role)
  {
    // ignore peers
    if (role.equals(BStationRole.peer))
      return false;

    synchronized(refLock)
    {
      return getList(role).contains(name);
    }
  }

  protected final void setList(BNameList nl, BStationRole role)
  {
    // Ordinal 1 maps to subordinates and 2 to supervisors; any other ordinal throws
    // IllegalStateException, and the public methods return early for peer before they reach here.
    switch(role.getOrdinal())
    {
      case 1: // subordinate
        setSubordinates(nl);
        break;
      case 2: // supervisor
        setSupervisors(nl);
        break;
      default:
        throw new IllegalStateException("Role: "+role.toString()+" not supported.");
    }    
  }

  protected final BNameList getList(BStationRole role)
  {
    switch(role.getOrdinal())
    {
      case 1: // subordinate
        return getSubordinates();
      case 2: // supervisor
        return getSupervisors();
    }    
    throw new IllegalStateException("Role: "+role.toString()+" not supported.");
  }

  /** Create a sys def provider session. */
  ProviderSession getProviderSession()
  {
    // Uses the network field when it is set; otherwise it looks up the registered BNiagaraNetwork
    // service.
    if (network!=null)
      return (ProviderSession)network.createSysDefSession(null);
    else
      return (ProviderSession)((BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE)).createSysDefSession(null);
  }

  /** Get the fox session for this station. */
  public BFoxSession getFoxSession()
  {
    // A new provider session is created on each call and closed in finally, whether getFoxSession
    // succeeds or throws; the fox session it returned goes back to the caller after that close.
    ProviderSession session = null;
    try
    {
      session = getProviderSession();
      return session.getFoxSession(this);
    }
    finally
    {
      if (session != null) session.close();
    }
  }

  public boolean isEngaged(String authUser)
  {
    // This method and the engage and disengage methods below each fetch the fox session afresh and
    // delegate to it.
    return getFoxSession().isEngaged(authUser);
  }

  public void engageNoRetry(String authUser) throws Exception
  {
    getFoxSession().engageNoRetry(authUser);
  }

  public void engageNoRetry(String authUser, long timeout) throws Exception
  {
    getFoxSession().engageNoRetry(authUser, timeout);
  }

  public void engageRetry(String user) throws Exception
  {
    getFoxSession().engageRetry(user);
  }

  public void disengage(String authUser)
  {
    getFoxSession().disengage(authUser);
  }

  public BValue invokeAction(BOrd targetOrd, String actionName, BValue arg)
    throws Exception
  {
    // Looks up the channel named point on the fox connection, casts it to BPointChannel, and
    // invokes the action on the target ord encoded as a string.
    return ((BPointChannel)getFoxSession().getConnection().getChannels().get("point", BPointChannel.TYPE)).invoke(targetOrd.encodeToString(), actionName, arg);
  }

  public void spy(SpyWriter out)
    throws Exception
  {
    // Shows the decoded service types, sorted and headed by their count, before the inherited spy
    // output.
    Array a = getServiceTypes().sort();
    out.startTable(true);
    out.w("<tr>").thTitle(a.size()+" Services").w("</tr>");
    for (Iterator it = a.iterator(); it.hasNext();)
    {
      BTypeSpec service = (BTypeSpec)it.next();
      out.w("<tr>").td(service).w("</tr>");
    }
    out.endTable();
    super.spy(out);
  }

  public String toString(Context c)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(getStationName()).append(" [ ")
      .append(BOrd.make(getIpHost().getAbsoluteOrd(),"fox:"+getFoxPort()).toString(c));
    if (getFoxsPort() != -1) sb.append(", ")
      .append(BOrd.make(getIpHost().getAbsoluteOrd(),"foxs:"+getFoxsPort()).toString(c));
    sb.append(" ]");        
    return sb.toString();
  }


  private final void this_()
  {
    refLock = new Object();
    // A null network makes getProviderSession fall back to the registered network service.
    network = null;
  }

  //Station Reference Synchronization Object
  private Object refLock;
  /**
   * One icon instance is shared by all stations.
   */
  private static final BIcon icon = BIcon.make("module://niagaraDriver/rc/sysDefStation.png");
  public BIcon getIcon() { return icon; } 
  /**
   * Name of the dynamic slot used by setResolved, removeResolved and getResolved.
   */
  protected static final String BITS = "bits";

  /**
   * Package-visible and not a property, so only code in this package can assign it; null means the
   * registered network service is used.
   */
  BNiagaraNetwork network;
}

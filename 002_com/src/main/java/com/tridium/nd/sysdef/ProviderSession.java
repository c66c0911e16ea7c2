package com.tridium.nd.sysdef;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraStation;

import java.util.Comparator;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BLocalHost;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nd.BStationRole;
import javax.baja.nd.SysDefSession;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.util.BNameList;

/**
 * <p/>
 * Base class of the sys-def sessions. It checks that the session is open
 * and fires the provider events around the <code>do*</code> operations
 * implemented by subclasses, and computes fox routes between stations.
 * <p/>
 */
public abstract class ProviderSession
  implements SysDefSession
{
/*- Constants -*/

  /**
   * Facet key sets the name of the session.
   */
  public static final String SESSION_NAME = "sessionName_";

/*- Fields -*/

  private final  Context base;
  private final  BSysDefProvider provider;
  private final  BAbsTime creation;

/*- Constructor -*/

  public ProviderSession(BSysDefProvider provider)
  {
    this(provider, null);
  }
  
  public ProviderSession(BSysDefProvider provider, Context base)
  {
    // A null base is allowed; the Context accessors below then fall back to defaults.
    this.base     = base;
    this.provider = provider;
    this.creation = BAbsTime.now();
  }

/*- Methods -*/

  /**
   * Returns the value of the {@link #SESSION_NAME} facet in this session's
   * <code>Context</code>.
   * <p/>
   * The default session name is &lt;anonymous&gt;.
   */
  public final String getSessionName()
  {
    return getFacets().gets(SESSION_NAME, "<anonymous>");
  }
  
  public final BAbsTime getCreation() { return creation; }
  
  protected void checkClosed()
    throws SysDefException
  {
    if (!isOpen())
      throw new SysDefException("SysDefSession is closed.");    
  }

  private final BINiagaraStation[] resolveStations(String[] names)
  {
    Array refs = new Array(BINiagaraStation.class);
    for(int i=0; i<names.length; i++)
    {
      BINiagaraStation r = getStation(names[i]);
      if (r != null)
        refs.add(r);
    }
    // Names that do not resolve are dropped, so the result can be shorter than the input.
    return (BINiagaraStation[])refs.trim();
  }

 /**
  * Tells the provider this session is closed and closes it.
  */
 public final void close()
 {
   // The provider is told first, so it drops the session even if doClose then throws.
   provider.sessionClosed(this);
   doClose();
 }
 
 /**
  * Closes the session.
  */
 public abstract void doClose();
 
 /**
  * Returns the station named like the running station, looked up
  * through this session.
  *
  * @return the local station or null
  */
 public BINiagaraStation getLocalStation()
 {
   return getStation(Sys.getStation().getStationName());
 }

 /**
  * Get the station for the station name specified. The result is permitted 
  * to be null if it does not exist.
  */
 public final BINiagaraStation getStation(String stationName)
 {
   checkClosed();
   return doGetStation(stationName);
 }
 
 public abstract BProviderStation doGetStation(String stationName);

 /**
  * @see BStationRole#subordinate
  */
 public BINiagaraStation[] getSubordinates(BINiagaraStation station)
 {
   checkClosed();
   return resolveStations(getRoleRefs(station, BStationRole.subordinate));
 }

 /**
  * @see BStationRole#supervisor
  */
 public BINiagaraStation[] getSupervisors(BINiagaraStation station)
 {
   checkClosed();
   return resolveStations(getRoleRefs(station, BStationRole.supervisor));
 }

 private final String getFoxTunnelAuthority(BProviderStation local,
                                            BProviderStation remote)
 {
   StringBuffer auth = new StringBuffer();

   // Ordinal 0 tunnels by station name; otherwise by host and port.
   if (local.getOnlyTunnelKnownStations().getOrdinal() == 0)
     auth.append(remote.getStationName());
   else
   {
     String hostName = remote.getIpHost().getHostname();
     // bracket IPv6 addresses
     if ((hostName.indexOf(':')  != hostName.lastIndexOf(':')) &&
         !hostName.startsWith("[") &&
         !hostName.endsWith("]"))
     {
       auth.append("[").append(hostName).append("]");
     }
     else
       auth.append(hostName);
   }

   auth.append(":").append(remote.getFoxPort());
   return auth.toString();
 }

 /**
  * Makes a fox session to <code>station</code>, tunnelling along the
  * shortest route when one is known.
  */
 public BFoxSession getFoxSession(BINiagaraStation station)
 {
   BFoxSession conn;
   BProviderStation remoteStation = (BProviderStation)station;

   // A null origin means the local station; an empty result means no known route.
   String[][] routes = getRoutes(null, remoteStation.getStationName());
   
   int tunnelCount = 0;
   String[] route = null;
   if (routes != null && routes.length > 0)
   {
     route = routes[0]; // shortest route
     tunnelCount = route.length;
   }

   // A route of 0 or 1 entries connects directly without tunnelling.
   if (tunnelCount <= 1)
   {
     BHost host = BHost.getHost(remoteStation.getIpHost().getHostname());
     if (host == null)
     {
       String adr = Sys.getLocalHost().getHostAddress();
       if (adr.equals(remoteStation.getIpHost().getHostname()))
         host = BLocalHost.INSTANCE;
       else
         host = remoteStation.getIpHost();
     }
     int port = remoteStation.getFoxPort();
     boolean isSecure = false;
     // A positive foxs port takes precedence over the plain fox port and makes the session secure.
     if (remoteStation.getFoxsPort() > 0)
     {
       port = remoteStation.getFoxsPort();
       isSecure = true;
     }
     conn = BFoxSession.make(null, host, port, isSecure);
     if (conn.getCredentials() == null)
     {
       try
       {
         // Credentials come from the network entry of the station connected to directly.
         BNiagaraStation cred = (BNiagaraStation)provider.getNiagaraNetwork().getNiagaraStation(remoteStation.getStationName());
         BUsernameAndPassword up = new BUsernameAndPassword(cred.getClientConnection().getUsername(),
                                                            cred.getClientConnection().getPassword());
         conn.setCredentials(up);
         conn.getConnection().setUsername(up.getUsername());
         conn.getConnection().setPassword(up.getPassword());
       }
       catch(Throwable ex)
       {
         ex.printStackTrace();
       }
     }
   }
   else
   {
     Array tunnel = new Array(String.class);
     BISession ses = provider.getSession();
     BICredentials creds = null;
     BProviderStation rs;
     BHost host = null;
     // Fallback port used only if neither branch below sets one.
     int port = 1911;
     int ind = 1;
     if (ses instanceof BFoxSession)
     {
       BFoxSession ns = (BFoxSession)ses;
       creds = ns.getCredentials();
       host = ns.getHost();
       port = ns.getPort();
       // Existing tunnel hops of the provider's own session are kept and the route's hops are
       // appended after them.
       String[] tunnels = ns.getTunnelAuthorities();
       if (tunnels != null)
       {
         for (int i=0; i<tunnels.length; i++)
           tunnel.add(tunnels[i]);
       }
     }
     else
     {
       rs = doGetStation(route[1]);
       BHost h = BHost.getHost(rs.getIpHost().getHostname());
       if (h == null)
       {
         String adr = Sys.getLocalHost().getHostAddress();
         if (adr.equals(rs.getIpHost().getHostname()))
           host = BLocalHost.INSTANCE;
         else
           host = rs.getIpHost();
       }
       else
         host = h;
       port = rs.getFoxPort();
       // Here the first hop is connected to directly, so tunnel authorities start from the second
       // pair.
       ind = 2;
       try
       {
         BNiagaraStation cred = (BNiagaraStation)provider.getNiagaraNetwork().getNiagaraStation(route[1]);
         creds = new BUsernameAndPassword(cred.getClientConnection().getUsername(),
                                          cred.getClientConnection().getPassword());
       }
       catch(Throwable ex)
       {
         ex.printStackTrace();
       }
     }

     for (int i=ind; i<tunnelCount; i++)
     {
       // Each authority is built from consecutive route entries, using the earlier station's
       // tunnel setting.
       rs = (BProviderStation)getStation(route[i-1]);
       BProviderStation rt = (BProviderStation)getStation(route[i]);
       String authority = getFoxTunnelAuthority(rs, rt);
       tunnel.add(authority);
     }

     // Tunnelled sessions are always opened without TLS.
     conn = BFoxSession.make(remoteStation.getStationName(), host, port, false, (String[])tunnel.trim());
     
     if (conn.getCredentials() == null && creds != null)
     {
       conn.setCredentials(creds);
       // Assumes creds are user name and password; another BICredentials type throws
       // ClassCastException.
       conn.getConnection().setUsername(((BUsernameAndPassword)creds).getUsername());
       conn.getConnection().setPassword(((BUsernameAndPassword)creds).getPassword());
     }

   }
   
   return conn;
}
 
 
	/**
	 * @return an array of route arrays from <code>fromStation</code> to
	 * <code>toStation</code> sorted shortest to longest path.
	 */
	public String[][] getRoutes(String fromStation, String toStation)
	{
		// ensure it's valid origin 
		if (fromStation == null) {
			BINiagaraStation s = getLocalStation();
			if (s == null)
				return new String[][]{};
			
			fromStation = s.getStationName(); 
		}
		else if (getStation(fromStation) == null)
			return new String[][]{};
		
		// ensure it's valid destination
		BINiagaraStation to = null;
		if ((to = getStation(toStation)) == null)
			return new String[][]{};
		
		Array results = new Array(String[].class);
		Array path = new Array(String.class);
		// Routes are built backward from the destination by walking supervisors, then reversed on
		// a hit.
		path.push(toStation);
		getRoutes(path, results, getRoleRefs(to, BStationRole.supervisor), fromStation);

		String[][] routes = (String[][])results.trim();
		// Sorted by hop count so index 0 is the shortest route, which getFoxSession relies on.
		SortUtil.sort(routes, routes,
      new Comparator()
      {
        public final int compare(Object o1, Object o2)
        {
          return ((String[])o1).length - ((String[])o2).length;
        }
      });
		
		return routes;
	}
	
	/**
	 * Depth-first search; stations already on the current path are skipped, so a cycle in the
	 * supervisor links does not recurse without end.
	 */
	private final void getRoutes(Array path, Array results, String[] refs, String fromStation)
	{
		for (int i=0; i<refs.length; i++)
		{
			if (!refs[i].equals(fromStation) && path.contains(refs[i]))
				continue;
			path.push(refs[i]);
	
			if (refs[i].equals(fromStation))
				results.add((String[])path.reverse().trim());
			else
				getRoutes(path, results, getRoleRefs(new BProviderStation(refs[i]), BStationRole.supervisor), fromStation);
			
			// Backtracks so the shared path holds only the current branch.
			path.pop();
		}
	}
	
	
  /**
   * Get the names of the stations with the specified role
   * relative to <code>station</code>.
   */
  public final String[] getRoleRefs(BINiagaraStation station, BStationRole role)
  {
    checkClosed();
    return doGetRoleRefs(station, role);
  }
  
  protected abstract String[] doGetRoleRefs(BINiagaraStation station, BStationRole role);

  /**
   * Get this resolved station entry.
   */
  public final BProviderStation read(String name)
  {
    checkClosed();
    return doRead(name);
  }

  protected BProviderStation doRead(String name)
  {
    BProviderStation station = (BProviderStation)getStation(name);

    // A station already fully resolved is returned as is.
    if (station != null && !station.getResolved().equals(BResolveBits.ALL))
    {
      if (station.getResolved().getBit(1))
      {
        if (!station.getResolved().getBit(2))
          station.setServiceTypes(getServices(station));

        // Role names are fetched unless all bits of 4 are set; after this step the station is
        // marked fully resolved.
        if (!station.getResolved().isBits(4))
        {
          station.setSubordinates( BNameList.make(getRoleRefs(station, BStationRole.subordinate)));
          station.setSupervisors(BNameList.make(getRoleRefs(station, BStationRole.supervisor)));
        }

        station.setResolved(BResolveBits.ALL);
      }
      else
        throw new IllegalStateException("HOST should have been resolved.");
    }
    return station;
  }

  /**
   * Stores <code>station</code> and fires an insert event.
   */
  public final void insert(BProviderStation station)
    throws SysDefException
  {
    checkClosed();

    try
    {
      doInsert(station);
    }
    catch (SysDefException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new SysDefException("insert failed.", ex);
    }
    
    provider.fireProviderEvent(BProviderEvent.makeInsert(station.getStationName()));
  }

  protected abstract void doInsert(BProviderStation station);

  public final BResolveBits update(BProviderStation station, BResolveBits toUpdate)
    throws SysDefException
  {
    return update(station, toUpdate, true);
  }

  /**
   * Update the bits represented by <code>toUpdate</code>
   * with <code>station</code> and fire an update event.
   *
   * @param station the station defining the values
   * to be updated.
   * @param toUpdate a <code>BResolveBits</code> value that indicates which
   * fields are being updated.
   */
  public final BResolveBits update(BProviderStation station, BResolveBits toUpdate, boolean clearMissing)
    throws SysDefException
  {
    checkClosed();
    BResolveBits bits = BResolveBits.NONE;

    // Rejects partial masks that set bit 1 or 2 without the whole STATION set.
    if (!toUpdate.isBits(BResolveBits.STATION) && (toUpdate.getBit(1) || toUpdate.getBit(2)))
      throw new SysDefException("toUpdate bits must be one of ALL, NONE, STATION, or NETWORK: " + toUpdate);

    try
    {
      bits = doUpdate(station, toUpdate, clearMissing);
    }
    catch (SysDefException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new SysDefException("update failed.", ex);
    }

    // The event fires only after doUpdate succeeds, carrying the bits it reported.
    provider.fireProviderEvent(BProviderEvent.makeUpdate(station.getStationName(), bits));
    return bits;
  }

  protected abstract BResolveBits doUpdate(BProviderStation station, BResolveBits toUpdate, boolean force);

  /**
   * Delete the station with the specified name. Returns true if successful.
   */
  public final boolean delete(BProviderStation station)
  {
    return delete(station.getStationName());
  }
  
  public final boolean delete(String stationName)
  {
    checkClosed();
    boolean result = false;
    try
    {
      // Any failure, including from the event, is swallowed and gives false; the event fires even
      // if doDelete returns false.
      result = doDelete(stationName);
      provider.fireProviderEvent(BProviderEvent.makeDelete(stationName));
    }
    catch (Exception ex) { }
    return result;
  }
  
  protected abstract boolean doDelete(String stationName);

  /**
   * If not existing, inserts station, otherwise
   * {@link #update(BProviderStation, BResolveBits, boolean)} with
   * <code>toUpdate=BResolveBits.ALL</code>.
   */
  public final BResolveBits persist(BProviderStation station)
  {
    return persist(station, true);
  }

  public BResolveBits persist(BProviderStation s, boolean clearMissing)
  {
    checkClosed();
    // With clearMissing false a missing station is neither inserted nor updated, yet ALL is still
    // returned.
    if (getStation(s.getStationName()) == null)
    {
      if (clearMissing)
        insert(s);
      return  BResolveBits.ALL;
    }
    
    return update(s, BResolveBits.ALL, clearMissing);
  }

  public Context getBase()            { return base; }
  
  public BObject getFacet(String key) { return base == null ? null   : base.getFacet(key); }
  public BFacets getFacets()          { return base == null ? BFacets.DEFAULT  : base.getFacets(); }
  public String getLanguage()         { return base == null ? Sys.getLanguage() : base.getLanguage(); }
  public BUser getUser()              { return base == null ? null   : base.getUser(); }



}

/*
 * Hands out one BHttpTunnel per station key and reuses it on later requests, but only when the
 * license grants the http tunneling feature. When the fox module's onlyTunnelKnownStations flag is
 * set, the requested authority is treated as a station id. It is then resolved by reflection
 * through the fox NiagaraNetwork to the station's remote hostname, which becomes the cache key.
 * notifyTunnelClosed passes a closed socket to every cached tunnel so each can react to it.
 */
package com.tridium.web;

import com.tridium.httpd.BIHttpTunnel;
import com.tridium.httpd.BIHttpTunnelFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;

import javax.baja.license.Feature;
import javax.baja.log.Log;
import javax.baja.naming.BHost;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHttpTunnelFactory is a BIHttpTunnelFactory that makes
 * BHttpTunnels.
 *
 */
public class BHttpTunnelFactory
    extends BObject
    implements BIHttpTunnelFactory
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.web.BHttpTunnelFactory(2745797273)1.0$ @*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BHttpTunnelFactory.class);
  public Type getType() { return TYPE; }
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  
  public final void init() {}
  
  public final void destroy() {}  
  
  /**
   *  Create a new BHttpTunnel for the requested
   *  station. 
   */
  public final BIHttpTunnel make(String stationAuthority)
  {
    // The license result is computed once per JVM and kept in static fields, so an unlicensed host
    // gets null from every call.
    if (!httpTunnelingLicensed()) return null;

    String stationId = stationAuthority;
    boolean foxFactory = onlyTunnelKnownStations();
    
    if (foxFactory)
    {
      // we really have a uuid, find the fox host based on the uuid
      try
      {
        stationId = findMatchingStationAuthority(stationAuthority);
      }
      catch(Exception e)
      {
        // On a failed lookup no tunnel is created or cached, and the caller receives null.
        log.error("Cannot find matching NiagaraStation for tunnel authority '" + stationAuthority + '\'', e);
        return null;
      }
    }

    // Tunnels are keyed by the resolved authority, so two ids that resolve to the same hostname
    // and suffix share one tunnel.
    BHttpTunnel tunnel = (BHttpTunnel)tunnels.get(stationId);
    if (tunnel == null)
    {
      tunnel = new BHttpTunnel(authenticateProxy, stationId);
      tunnels.put(stationId, tunnel);
    }

    // only stash off the uuid if we're using the fox factory
    tunnel.stationAuthority = (foxFactory) ? stationAuthority : null;
    
    return tunnel;
  }
  
  /**
   *  Locate any tunnels using this socket and tell them the
   *  socket is closed. 
   */        
  public final void notifyTunnelClosed(Socket socket)
  {
    if (tunnels == null || tunnels.isEmpty()) return;
    
    for(Iterator i = tunnels.values().iterator(); i.hasNext(); )
      ((BHttpTunnel)i.next()).notifyClosedExternally(socket);
  }
  
  /**
   * Loads the fox class by reflection and caches its Field and a fresh Fox instance. If loading
   * fails, a cache field stays null and the load is retried on the next call. Any exception prints
   * the trace and yields false, which turns the station lookup path off.
   */
  boolean onlyTunnelKnownStations()
  {
    try
    {
      if (fox == null || onlyTunnelKnownStations == null)
      {
        Class foxClass = Sys.loadClass("fox", "com.tridium.fox.session.Fox");
        onlyTunnelKnownStations = foxClass.getField("onlyTunnelKnownStations");
        fox = foxClass.newInstance();
      }
      
      return onlyTunnelKnownStations.getBoolean(fox);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }
  
  String findMatchingStationAuthority(String uuid)
    throws Exception
  {
    // Only the host part is looked up, and whatever follows it in uuid is kept. For example, if
    // parseHost returned "abc" for "abc:80/x" and the station's host were "h1", the result would
    // be "h1:80/x".
    String uuidHostOnly = BHttpTunnel.parseHost(uuid);

    Class foxServiceClass = Sys.loadClass("fox", "com.tridium.fox.sys.BFoxService");
 
    Method getNiagaraNetwork = foxServiceClass.getMethod("getNiagaraNetwork", null);
    // getNiagaraNetwork is invoked as a static method, hence the null receiver.
    Object networkObject = getNiagaraNetwork.invoke(null, null);

    Class networkClass = Sys.loadClass("fox", "com.tridium.fox.sys.NiagaraNetwork");
    Method getStationObject = networkClass.getMethod("getStation", new Class[] {String.class});
    Object stationObject = getStationObject.invoke(networkObject, uuidHostOnly);

    Class stationClass = Sys.loadClass("fox", "com.tridium.fox.sys.NiagaraStation");
    Method getRemoteHost = stationClass.getMethod("getRemoteHost", null);
    Object hostObject = getRemoteHost.invoke(stationObject, null);

    String hostname = ((BHost)hostObject).getHostname();
    String ret = hostname + uuid.substring(uuidHostOnly.length());
    return ret;
  }

  public static final boolean httpTunnelingLicensed()
  {
    if (!licenseChecked)
    {
      // Set before the check so a failed check is not retried; the false result then holds for the
      // life of the JVM.
      licenseChecked = true;

      try
      {
        Feature tunnelingFeature = Sys.getLicenseManager().getFeature("tridium", "tunneling");
        tunnelingFeature.check();
        // Licensed only when the feature passes check() and its http attribute is true; a missing
        // attribute counts as false.
        httpTunnelingLicensed = tunnelingFeature.getb("http", false);
      }
      catch (Exception err)
      {
        httpTunnelingLicensed = false;
        log.trace("Http tunneling not licensed.");
        return false;
      }
    }
    return httpTunnelingLicensed;
  }

  private static boolean licenseChecked = false;
  private static boolean httpTunnelingLicensed = false;
    
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  
  private HashMap tunnels = new HashMap();    // All the tunnels we've created so far,
                                              // keyed by station authority.
                              
  Object fox;
  Field onlyTunnelKnownStations;
  /**
   * true if we should require the proxy to authenticate
   * our station with the external viewer
   */ 
  boolean authenticateProxy;
  
  static final Log log = Log.getLog("web");



////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  public BHttpTunnelFactory(boolean authenticateProxy)
  {
    this.authenticateProxy = authenticateProxy;
  }
}

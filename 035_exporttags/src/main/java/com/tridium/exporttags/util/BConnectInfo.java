/*
 * Holds the settings for connecting to a station as component properties: station name, user name,
 * password, host ord, port, and a useFoxs flag. Each property has a typed getter and setter that
 * pass a null context. getHostFromOrd resolves the stored host ord into a host object.
 */
package com.tridium.exporttags.util;

import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Holds station connection properties.
 */
public final class BConnectInfo extends BComponent
{
  public BConnectInfo()
  {
  }

  /* default property values */
  public final static Property stationName = newProperty(0, "", null);
  public final static Property username  = newProperty(0, "", null);
  /**
   * Starts as BPassword.DEFAULT; the getter casts whatever is stored back to BPassword.
   */
  public final static Property password  = newProperty(0, BPassword.DEFAULT, null);
  public final static Property hostOrd   = newProperty(0, BOrd.NULL, null);
  /**
   * The port defaults to 1911, and useFoxs below defaults to false.
   */
  public final static Property port      = newProperty(0, 1911, null);
  public final static Property useFoxs   = newProperty(0, false, null);

  /* setters and getters */
  public final String getStationName() { return getString(stationName); }
  public final void   setStationName(String v) { setString(stationName, v, null); }

  public final String getUsername() { return getString(username); }
  public final void   setUsername(String v) { setString(username, v, null); }

  public final BPassword getPassword() { return (BPassword)get(password); }
  public final void      setPassword(BPassword v) { set(password, v, null); }

  public final BOrd   getHostOrd() { return (BOrd)get(hostOrd); }
  public final void   setHostOrd(BOrd v) { set(hostOrd, v, null); }

  public final int    getPort() { return getInt(port); }
  public final void   setPort(int v) { setInt(port, v, null); }

  public final boolean  getUseFoxs() { return getBoolean(useFoxs); }
  public final void  setUseFoxs(boolean v) { setBoolean(useFoxs, v, null); }

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  /**
   * TYPE is loaded once for the class and returned by getType for every instance.
   */
  public final static Type TYPE = Sys.loadType(BConnectInfo.class);

  /**
   * Resolves the ord with no base and casts the result; an ord that resolves to something other
   * than a BHost throws a ClassCastException.
   */
  public final BHost getHostFromOrd()
  {
    return (BHost)getHostOrd().get();
  }
}

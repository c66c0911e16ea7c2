/*
 * Publishes station facts as the "about" entry of the oBIX lobby. Property defaults come from the
 * static helpers at the bottom, which run once when the class initializes, so host name, time
 * zone, version and the two counts are snapshots from that moment. Only serverTime is refreshed,
 * on each resolve call. resolve maps lobby URIs onto this component's own slot path, so the
 * properties are served as ordinary station slots, and processAttr rewrites the "is" attribute so
 * the encoded object carries the obix:About contract.
 */
package com.tridium.obix.server;

import com.tridium.history.db.BLocalHistoryDatabase;
import com.tridium.obix.util.ObixConstants;
import com.tridium.obix.util.Obj;
import com.tridium.obix.util.WrapperException;

import java.net.InetAddress;

import javax.baja.history.BHistoryService;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.obix.driver.lobby.BIObixLobbyAgent;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * BObixAbout provides basic system information on the station.
 */
public class BObixAbout 
  extends BObixAgent
  implements BIObixLobbyAgent, ObixConstants
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////
 
  /** oBIX Version - "1.0". */
  public String getObixVersion() { return getString(obixVersion); }
  public void setObixVersion(String val) { setString(obixVersion, val, null); }
  public static final Property obixVersion = 
    newProperty(257, "1.0", null);

  /** Current local host name. */
  public String getServerName() { return getString(serverName); }
  public void setServerName(String val) { setString(serverName, val, null); }
  public static final Property serverName =
    newProperty(257, serverName(), null);

  /** Current local time. */
  public BAbsTime getServerTime() { return (BAbsTime)get(serverTime); }
  public void setServerTime(BAbsTime val) { set(serverTime, val, null); }
  /**
   * This default is overwritten with the current clock time each time resolve runs.
   */
  public static final Property serverTime =
    newProperty(257, Clock.time(), null);

  /** Nominal time that the server booted. */
  public BAbsTime getServerBootTime() { return (BAbsTime)get(serverBootTime); }
  public void setServerBootTime(BAbsTime val) { set(serverBootTime, val, null); }
  /**
   * The default is the clock reading taken when this class initialized, so it only approximates
   * the boot time when the class loads during startup.
   */
  public static final Property serverBootTime =
    newProperty(257, Clock.time(), null);

  /** Vendor name - "Sample Systems, Inc.". */
  public String getVendorName() { return getString(vendorName); }
  public void setVendorName(String val) { setString(vendorName, val, null); }
  public static final Property vendorName =
    newProperty(257, "Sample Systems, Inc.", null);

  /** Vendor URL - "http://www.vendor.example". */
  public BOrd getVendorUrl() { return (BOrd)get(vendorUrl); }
  public void setVendorUrl(BOrd val) { set(vendorUrl, val, null); }
  public static final Property vendorUrl =
    newProperty(257, BOrd.make("http://www.vendor.example"), null);

  /** Product name. */
  public String getProductName() { return getString(productName); }
  public void setProductName(String val) { setString(productName, val, null); }
  public static final Property productName =
    newProperty(257, "Niagara AX", null);

  /** Product version. */
  public String getProductVersion() { return getString(productVersion); }
  public void setProductVersion(String val) { setString(productVersion, val, null); }
  public static final Property productVersion =
    newProperty(257, version(), null);

  /** Product URL - "http://www.vendor.example". */
  public BOrd getProductUrl() { return (BOrd)get(productUrl); }
  public void setProductUrl(BOrd val) { set(productUrl, val, null); }
  public static final Property productUrl =
    newProperty(257, BOrd.make("http://www.vendor.example"), null);

  /** Timezone ID. */
  public String getTz() { return getString(tz); }
  public void setTz(String val) { setString(tz, val, null); }
  public static final Property tz =
    newProperty(257, tz(), null);

  /** Number of components in this station. */
  public String getComponentCount() { return getString(componentCount); }
  public void setComponentCount(String val) { setString(componentCount, val, null); }
  /**
   * The count is stored as a string so the helper can return error text or "workbench" in place of
   * a number.
   */
  public static final Property componentCount =
    newProperty(261, componentCount(), null);
    
  /** Number of local histories. */
  public String getLocalHistoryCount() { return getString(localHistoryCount); }
  public void setLocalHistoryCount(String val) { setString(localHistoryCount, val, null); }
  public static final Property localHistoryCount =
    newProperty(261, localHistoryCount(), null);
    
////////////////////////////////////////////////////////////////
// BIObixLobbyAgent
////////////////////////////////////////////////////////////////
  
  /** Extends to convert "is" to obix:About. */
  public String processAttr(String name, String val)
  {
    // Every "is" attribute is replaced with the About contract name, and all other attributes pass
    // through unchanged.
    if (name.equals("is")) { return "obix:About"; }
    return val;
  }

  /** 
   * Reset serverTime, then resolve the uri relative to this
   * component's slot path in the station.
   */
  public OrdTarget resolve(String uri, Context cx)
  { 
    // update the current time 
    setServerTime(Clock.time());
    
    try
    {
      // Builds an absolute ord from "station:" plus this component's slot path, so resolution is
      // anchored at this component wherever it sits.
      BOrd station = BOrd.make(BOrd.make("station:"), getSlotPathOrd());
      // Both an empty URI and "/" address the component itself. Any other URI drops its first
      // character and becomes a relative slot path, e.g. "/serverTime" resolves as the station
      // slot path plus "slot:serverTime".
      if (uri.equals("") || uri.equals("/"))
        return station.resolve(Sys.getStation(), cx);
      else
        return BOrd.make(station, "slot:" + uri.substring(1)).resolve(Sys.getStation(), cx);
    }
    catch(Exception e) { throw new WrapperException(e); }
  }

  public void encodeLobbyChild(ObixEncoder enc, Context cx)
  {
    try
    {
      // Nothing is resolved here; a fixed ref named about with the obix:About contract is written.
      Obj ref = new Obj();
      ref.setHref(enc.getHref());
      ref.setName("about");
      ref.setElement("ref");
      ref.setIs("obix:About");
      ref.write(enc, false);
    }
    catch(Exception e) { throw new WrapperException(e); }
  }

  public String getLobbyName() { return "about"; }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////
  
  /** Count the number of components in the station */
  private static final String componentCount()
  {
    try
    {
      BStation station = Sys.getStation();
      // Without a running station the literal "workbench" is returned in place of a count.
      if (station == null) return "workbench";

      return ""+station.getComponentSpace().getComponentCount();
    }
    catch(Exception e) { return e.toString(); }
  }
  
  /** Get the number of histories in the local database */
  private static final String localHistoryCount() {
    try {
      // Looks up the history service; a missing service or a failing lookup lands in the catch
      // block and yields the exception text.
      BHistoryDatabase db = ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();
      // Only a local history database is counted; any other database reports "0".
      if (db instanceof BLocalHistoryDatabase) {
        Cursor c = ((BLocalHistoryDatabase)db).cursor();
        // The cursor is walked to the end, one increment per history, so the cost grows with the
        // number of histories.
        int count = 0;
        while(c.next()) count++;
  
        return "" + count;
      } else 
        return "0"; 
    }
    catch(Exception e) { return e.toString(); }
  }

  /** Get the local server name */
  private static final String serverName()
  {
    try
    {
      // Returns the local host's name as resolved by InetAddress; on failure the exception message
      // is used as the value.
      return InetAddress.getLocalHost().getHostName();
    }
    catch(Exception e) { return e.getMessage(); }
  }

  /** Get the local time zone id */
  private static final String tz()
  {
    try
    {
      return BTimeZone.getLocal().getId();
    }
    catch(Exception e) { return e.getMessage(); }
  }

  /** Get the product version */
  private static final String version()
  {
    try
    {
      // The version reported is that of the baja module, taken from its vendor version.
      return Sys.getBajaModule().getVendorVersion().toString();
    }
    catch(Exception e) { return e.getMessage(); }
  }  
   
////////////////////////////////////////////////////////////////
// Reflection
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  
  public static final Type TYPE =
    Sys.loadType(com.tridium.obix.server.BObixAbout.class);
}

package com.tridium.alarm.ui.portal;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** 
 * Alarm destination database record.
 *
 * Associates host ord, fox port number to a alarm destination Console ord.
 */
public class BConsoleRecord
  extends BStruct
{

////////////////////////////////////////////////////////////////
//  Setup methods
////////////////////////////////////////////////////////////////
  
  /**
   * Constructor
   *
   */
  public BConsoleRecord()
  {
    
  }
  
  public BConsoleRecord(BOrd hostOrd, int port, boolean useFoxs,  BOrd consoleOrd)
  {
    this.setHostOrd(hostOrd);
    this.setPort(port);
    this.setUseFoxs(useFoxs);
    this.setConsoleOrd(consoleOrd);
  }

  protected void setInitialLoadComplete(boolean status)
  {
    loaded=status;
  }

  protected boolean isInitialLoadComplete()
  {
    return loaded;
  }
  boolean loaded=false;

  /**
   * The times the portal last connected to and disconnected from this console (its monitor
   * table's columns), NULL until then.
   */
  public BAbsTime getConnectTime() { return connectTime; }
  public void setConnectTime(BAbsTime time) { connectTime = time; }
  public void setDisconnectTime(BAbsTime time) { disconnectTime = time; }
  BAbsTime connectTime = BAbsTime.NULL;
  BAbsTime disconnectTime = BAbsTime.NULL;

  /**
   * Convert Console Record to a String
  */
  
  public String encodeToString() throws IOException
  {
    // Fields are joined with a backslash in the order host, port, console, useFoxs;
    // decodeFromString reads the same order.
    return (this.getHostOrd().encodeToString()+"\\"+this.getPort()+"\\"+this.getConsoleOrd().encodeToString()+"\\"+this.getUseFoxs());
  }

  /**
   * Convert String to a Console Record 
   * 
   */
  
  public BObject decodeFromString(String str) throws IOException  
  {
    // A missing host or console token throws NoSuchElementException; it is not caught.
    StringTokenizer tkn = new StringTokenizer(str,"\\");
    BOrd newhostOrd = (BOrd)BOrd.NULL.decodeFromString(tkn.nextToken());
    int port;
    try
    {
      // A bad or missing port falls back to 1911, the same as the property default.
      port = Integer.parseInt(tkn.nextToken());
    }
    catch (Exception e)
    {
      port = 1911;
    }
    // The console ord is built with make, not decoded, unlike the host ord.
    BOrd consoleOrd = BOrd.make(tkn.nextToken());
    boolean useFoxs = false;
    try
    {
      // A missing fourth token, as in records saved without useFoxs, leaves it false.
      useFoxs = Boolean.parseBoolean(tkn.nextToken());
    }
    catch (Exception e)
    {
    }
    return new BConsoleRecord(newhostOrd,port, useFoxs, consoleOrd);
    
  }

  /**
   * Slot for the {@code hostOrd} property.
   * @see #getHostOrd
   * @see #setHostOrd
   */
  public static final Property hostOrd = newProperty(0, BOrd.NULL, null);
  
  /**
   * Get the {@code hostOrd} property.
   * @see #hostOrd
   */
  public BOrd getHostOrd() { return (BOrd)get(hostOrd); }
  
  /**
   * Set the {@code hostOrd} property.
   * @see #hostOrd
   */
  public void setHostOrd(BOrd v) { set(hostOrd, v, null); }

  /**
   * Slot for the {@code port} property.
   * @see #getPort
   * @see #setPort
   */
  public static final Property port = newProperty(0, 1911, null);
  
  /**
   * Get the {@code port} property.
   * @see #port
   */
  public int getPort() { return getInt(port); }
  
  /**
   * Set the {@code port} property.
   * @see #port
   */
  public void setPort(int v) { setInt(port, v, null); }

  /**
   * Slot for the {@code useFoxs} property.
   * @see #getUseFoxs
   * @see #setUseFoxs
   */
  public static final Property useFoxs = newProperty(0, false, null);
  
  /**
   * Get the {@code useFoxs} property.
   * @see #useFoxs
   */
  public boolean getUseFoxs() { return getBoolean(useFoxs); }
  
  /**
   * Set the {@code useFoxs} property.
   * @see #useFoxs
   */
  public void setUseFoxs(boolean v) { setBoolean(useFoxs, v, null); }

  /**
   * Slot for the {@code consoleOrd} property.
   * @see #getConsoleOrd
   * @see #setConsoleOrd
   */
  public static final Property consoleOrd = newProperty(0, BOrd.NULL, null);
  
  /**
   * Get the {@code consoleOrd} property.
   * @see #consoleOrd
   */
  public BOrd getConsoleOrd() { return (BOrd)get(consoleOrd); }
  
  /**
   * Set the {@code consoleOrd} property.
   * @see #consoleOrd
   */
  public void setConsoleOrd(BOrd v) { set(consoleOrd, v, null); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BConsoleRecord.class);


}

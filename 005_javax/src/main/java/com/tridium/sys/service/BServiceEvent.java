/*
 * Carries a service lifecycle notification as a struct: an id that is either SERVICE_ADDED or
 * SERVICE_REMOVED, plus the service it concerns, from which the service's type and a readable
 * description are derived.
 */
package com.tridium.sys.service;

import javax.baja.sys.BIService;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BServiceEvent extends BStruct
{
  public final int getId() { return id; }
  public static final int SERVICE_ADDED = 0;
  public static final int SERVICE_REMOVED = 1;

  public final BIService getService() { return service; }
  
  public final Type getServiceType() { return service.getType(); }
  
  /**
   * Builds text of the form id name, a space, the service type, then the service in double quotes;
   * the id indexes ID_STRINGS directly, so it must be 0 or 1, and the service must be non-null.
   */
  public final String toString(Context cx) 
  { 
    StringBuffer buf = new StringBuffer();
    buf.append(ID_STRINGS[id]).append(' ').append(getServiceType()).append(" \"").append(service).append('"');
    return buf.toString(); 
  }  

  private int id;
  private BIService service;               

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////  
    
 public BServiceEvent(int id, BIService s) 
 {
    this.id      = id;
    this.service = s;
 }  

 public BServiceEvent() {}

////////////////////////////////////////////////////////////////
// Type 
////////////////////////////////////////////////////////////////

 private static String[] ID_STRINGS = {"serviceAdded", "serviceRemoved"};

 public static final Type TYPE;
 static { TYPE = Sys.loadType(BServiceEvent.class); }


 public final Type getType() { return TYPE; }
}

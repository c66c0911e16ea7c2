/*
 * Lobby agent that hands out watches: each make call adds a BObixWatch child with a random unused
 * name and the default lease, then replies with that watch under its own href. Hrefs below the
 * service resolve to its child slots, and every resolve first removes children whose lease has
 * passed, so stale watches are dropped when clients next look anything up.
 */
package com.tridium.obix.watch;

import com.tridium.obix.server.BObixAgent;
import com.tridium.obix.server.BObixOp;
import com.tridium.obix.util.ObixConstants;
import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.Obj;
import com.tridium.obix.util.WrapperException;

import java.security.SecureRandom;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.obix.driver.lobby.BIObixLobbyAgent;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Lobby agent that makes oBIX watches and removes the expired ones.
 *
 */
public class BObixWatchService
  extends BObixAgent
  implements BIObixLobbyAgent, BObixOp.Parent, ObixConstants
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////  

  /**
   * Default construtor.
   */
  public BObixWatchService()  {}

////////////////////////////////////////////////////////////////
// Properties
//////////////////////////////////////////////////////////////// 
                              
  public BObixOp getMake() { return (BObixOp)get(make); }  
  public void setMake(BObixOp p) { set(make, p, null); }  

  /** when a new watch is made what is default lease time (default 10 secs) */
  public BRelTime getDefaultLeaseTime() { return (BRelTime)get(defaultLeaseTime); }  
  public void setDefaultLeaseTime(BRelTime p) { set(defaultLeaseTime, p, null); }  

//////////////////////////////////////////////////////////////////////////
// Property Defs
//////////////////////////////////////////////////////////////////////////

  public static final Property make = newProperty(256, new BObixOp("make", "obix:Nil", BObixWatchService.URN_WATCH), null);
  public static final Property defaultLeaseTime = newProperty(0, BRelTime.makeSeconds(10), null);

////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////// 

  public Type getType() { return TYPE; } 

////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////   
  
  public void encodeLobbyChild(ObixEncoder enc, Context cx)
   {
     // Writes one ref entry for the lobby under the encoder's current href; checked failures are
     // rethrown as WrapperException.
     try
     {      
       Obj obj = new Obj("ref");
       obj.setHref(enc.getHref());
       obj.setName(WATCH_SERVICE);
       obj.setIs(URN_WATCH_SERVICE);
       obj.write(enc, false);  
     }
     catch(Exception e)
     {
       throw new WrapperException(e);
     }
   }

   public String getLobbyName()
   {
     return WATCH_SERVICE;
   }
   
   /**
    * Every invocation makes a watch whatever the op; synchronized so picking a name and adding the
    * child cannot interleave with another make.
    */
   public synchronized void invoke(BObixOp op, ObixDecoder in, ObixEncoder out)
  {
    String name = makeName();
    
    BObixWatch watch = new BObixWatch();
    // The lease is copied at creation, so later changes to the default affect only new watches.
    watch.setLease(getDefaultLeaseTime());
    add(name, watch, 256);
    
    // Fix href of result
    String baseRef = out.getHref();
    // Keeps the request href up to make and joins the new name and a slash onto it, so a request
    // to watchService/make/ gets a reply href of watchService/ plus the name and /.
    out.setHref(ObixUtils.concat(ObixUtils.concat(baseRef.substring(0, baseRef.indexOf("make")), name), "/"));
    // The reply body is the new watch resolved by its slot path under the station.
    out.encode(BOrd.make(BOrd.make("station:"), watch.getSlotPathOrd()).resolve(null, in));
  }

  public OrdTarget resolve(String href, Context cx)
  {
    // Expired watches are pruned before every lookup.
    checkExpired();
    try
    { 
      BOrd ord = BOrd.make(BOrd.make("station:"), getSlotPathOrd());      
      
      // An empty href or a lone slash resolves to the service itself.
      if (href.equals("") || href.equals("/")) 
        return ord.resolve(Sys.getStation(), cx);
      
      // Drops the leading character and any trailing slash, so /watch42/ becomes watch42 and is
      // resolved as slot:watch42 below the service.
      if (href.endsWith("/")) 
        href = href.substring(1, href.length()-1);
      else 
        href = href.substring(1);
      
      ord = BOrd.make(ord, "slot:"+href);       
      return ord.resolve(Sys.getStation(), cx);
    }
    catch(Exception e)
    {
      throw new WrapperException(e);
    }
  }
  
  public String processAttr(String name, String val)
  {
    if (name.equals("is"))
      return "obix:WatchService";
    else
      return val;
  }
  
  public static final Type TYPE = Sys.loadType(BObixWatchService.class);
  
////////////////////////////////////////////////////////////////
// Utils
//////////////////////////////////////////////////////////////// 

  void checkExpired()
  {
    // Checks each BObixWatch child and removes every one whose expires time has passed.
    BObixWatch[] list = (BObixWatch[])getChildren(BObixWatch.class);
    if (list == null) return;
    
    for(int i=list.length; --i >=0;)
    {
      BObixWatch watch = list[i];

      if (watch.isExpired())
       remove(watch);
    }
  }
  
  /**
   * Return a name of the form watch<number> that is used to create
   * a watch object.
   */
  private final String makeName()
  {
    Object tmp = null;
    for(;;)
    {
      // Masking with Long.MAX_VALUE clears the sign bit, so the number is never negative; the loop
      // retries until no slot already has the name.
      String name = "watch"+ String.valueOf(nameRandom.nextLong() & Long.MAX_VALUE);
      if (get(name) == null) return name;
    }
  }

  private static final SecureRandom nameRandom = new SecureRandom();
  
////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////// 

  public static final String WATCH_SERVICE  = "watchService";
  public static final String URN_WATCH_SERVICE = "obix:WatchService";
  public static final String URN_WATCH         = "obix:Watch";
}

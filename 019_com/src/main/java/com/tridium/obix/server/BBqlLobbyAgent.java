/*
 * Serves the "bql" lobby entry by turning the rest of a request URI into a BQL query ord. The ord
 * is rooted at the station's root slot and resolved. Nothing is written as a lobby child.
 */
package com.tridium.obix.server;

import com.tridium.obix.util.ObixConstants;
import com.tridium.obix.util.WrapperException;

import java.net.URLDecoder;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.obix.driver.lobby.BIObixLobbyAgent;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBqlLobbyAgent maps "bql" URI into BQL queries against the station.
 */
public class BBqlLobbyAgent
  extends BObject 
  implements BIObixLobbyAgent, ObixConstants
{
  public static final Type TYPE = Sys.loadType(BBqlLobbyAgent.class);
  
//////////////////////////////////////////////////////////////////////////
// BObject
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
////////////////////////////////////////////////////////////////
// BIObixLobbyAgent
////////////////////////////////////////////////////////////////

  public void encodeLobbyChild(ObixEncoder out, Context cx)
  {
    // nothing really to return
  }
  
  public String getLobbyName()
  {
    return "bql";
  }

  public OrdTarget resolve(String id, Context cx)
  {
    try
    {
      // The id is URL-decoded as UTF-8, then its first character is dropped. For example,
      // "/select%20name" becomes "station:|slot:/|bql:select name". An empty id makes substring
      // throw, and that exception, like any decode or resolve failure, is rethrown wrapped in a
      // WrapperException.
      String qs = URLDecoder.decode(id, "UTF-8");      
      return BOrd.make("station:|slot:/|bql:" + qs.substring(1)).resolve(Sys.getStation(), cx);
    }    
    catch(Exception e) { throw new WrapperException(e); }
  }                                                                 
}

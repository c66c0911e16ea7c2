/*
 * Serves "def" lobby URIs by rewriting the request id into an obix ord under the "def" name and
 * resolving it with no base object. The first path separator after the leading character becomes a
 * slot query.
 */
package com.tridium.obix.server;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.obix.driver.lobby.BIObixLobbyAgent;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BContractLobbyAgent maps "def" URIs into contract definitions.
 */
public class BContractLobbyAgent
  extends BObject 
  implements BIObixLobbyAgent
{
  public static final Type TYPE = Sys.loadType(BContractLobbyAgent.class);
  
//////////////////////////////////////////////////////////////////////////
// BObject
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
////////////////////////////////////////////////////////////////
// BIObixLobbyAgent
////////////////////////////////////////////////////////////////

  public void encodeLobbyChild(ObixEncoder out, Context cx)
  {
  }    

  public String getLobbyName()
  {
    return LOBBY_NAME;
  } 

  /**
   * Traces: "/obix/Point" gives slash 5 and becomes "/obix|slot:Point", then
   * "obix:def/obix|slot:Point". A trailing slash, as in "/obix/", leaves the id unchanged. "/obix"
   * has no later '/' or '|', so it becomes "/obix|slot:". An id with a later '|' but no later '/'
   * is kept as is.
   */
  public OrdTarget resolve(String id, Context cx)
  { 
    // turn the first path separator after the leading one into a slot query
    int slash = id.indexOf('/', 1);
    if (slash > 0)
    {
      StringBuffer s = new StringBuffer();
      s.append(id.substring(0, slash));
      s.append("|slot:");
      slash++;
      if (slash < id.length())
      {
        s.append(id.substring(slash));
        id = s.toString();
      }
    }
    else if (id.indexOf('|', 1) < 0)
      id = id + "|slot:";
    id = "obix:" + LOBBY_NAME + id;
    // The ord already carries its scheme, so it is resolved with a null base.
    return BOrd.make(id).resolve(null, cx);
  }                                                                 
  
////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////

  public static String LOBBY_NAME = "def";
}

/*
 * Exposes the station's history space as the "histories" entry of the oBIX lobby. encodeLobbyChild
 * resolves the history root and encodes it as a ref element. resolve maps each lobby-relative name
 * onto a "history:" ord, and a failing name ending in "obix:historyAppend" is served by a
 * BObixHistoryAppend wrapped around the history root target.
 */
package com.tridium.obix.server;

import com.tridium.obix.naming.ObixTarget;
import com.tridium.obix.util.ObixConstants;
import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.Obj;
import com.tridium.obix.util.WrapperException;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.obix.driver.lobby.BIObixLobbyAgent;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoriesLobby agent resolves to history:/
 */
public class BHistoriesLobbyAgent 
  extends BObject
  implements BIObixLobbyAgent, ObixConstants
{

////////////////////////////////////////////////////////////////
// BIObixLobbyAgent
////////////////////////////////////////////////////////////////
  
  public void encodeLobbyChild(ObixEncoder enc, Context cx)
  {
    try
    {
      Obj ref = new Obj();
      ref.setHref(enc.getHref());

      OrdTarget ot = resolve("/", cx);
      ObixUtils.encode(enc, ref, ot.get(), ot);
      // Set after the encode call, so these values take precedence over any name or element that
      // call assigned.
      ref.setName("histories");
      ref.setElement("ref");
      ref.write(enc, false);
    }
    catch(Exception e) { throw new WrapperException(e); }
  }

  public String getLobbyName() { return "histories"; }

  public OrdTarget resolve(String name, Context cx)
  {
    try
    {
      return BOrd.make("history:" + name).resolve(null, cx);
    }
    catch(Exception e)
    {
      // The nested resolve("/") cannot re-enter this branch because "/" lacks the suffix, so a
      // failing root resolve surfaces as a WrapperException.
      if (name.endsWith("obix:historyAppend"))
        return new ObixTarget(resolve("/", cx), new BObixHistoryAppend(name));
      
      throw new WrapperException(e);
    }
  }

////////////////////////////////////////////////////////////////
// Reflection
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  
  public static final Type TYPE =
    Sys.loadType(com.tridium.obix.server.BHistoriesLobbyAgent.class);
}

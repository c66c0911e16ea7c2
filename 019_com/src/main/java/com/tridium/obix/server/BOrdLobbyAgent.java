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
 * BOrdLobbyAgent maps to the &lt;ord&gt; lobby and resolves
 * the rest of the href as an ord.
 */
public class BOrdLobbyAgent
  extends BObject
  implements BIObixLobbyAgent, ObixConstants
{
/*+ ------------ BEGIN GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /*n
   * BOrdLobbyAgent class TYPE
   * nn*/
  public static final Type TYPE = Sys.loadType(BOrdLobbyAgent.class);
/*+ ------------ END GENERATED CODE ------------ +*/  
  
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// BIObixLobbyAgent
////////////////////////////////////////////////////////////////

  public String getLobbyName() { return "ord"; }

  /**
   * Nothing is written, so this lobby does not list itself as a child.
   */
  public void encodeLobbyChild(ObixEncoder encoder, Context cx)
  {
    // this lobby encodes no child
  }

  /**
   * A decode or resolve failure is rethrown wrapped in WrapperException.
   */
  public OrdTarget resolve(String name, Context cx)
  {
    try 
    {
      // the name is URI encoded and starts with a slash
      String ord = URLDecoder.decode(name, "UTF-8").substring(1);

      // Resolved with no base object, so the ord has to be absolute.
      return BOrd.make(ord).resolve(null, cx);
    }
    catch(Exception e) { throw new WrapperException(e); }
  }
}

package javax.baja.obix.driver.lobby;

import javax.baja.agent.BIAgent;
import javax.baja.naming.OrdTarget;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIObixLobbyAgent implements the service protocol of an
 * obix:Lobby by mapping an immediate child URI of the lobby
 * to a single agent.
 */
public interface BIObixLobbyAgent extends BIAgent
{

  /**
   * Encode this lobby child; the encoder's name and href
   * are already set for the child.
   */
  void encodeLobbyChild(ObixEncoder out, Context cx);

  /**
   * Name of the URI segment handled by this lobby agent.
   */
  String getLobbyName();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIObixLobbyAgent.class);

  /**
   * Resolve the rest of a URI that starts with this lobby agent's
   * name; the name and its trailing slash are already stripped.
   */
  public OrdTarget resolve(String uri, Context cx);

}

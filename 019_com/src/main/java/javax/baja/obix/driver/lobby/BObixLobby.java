/*
 * Serves an oBIX lobby whose children are the lobby agents registered on this component. The first
 * resolve builds, under a lock, both an array and a name map of those agents. Resolve then routes
 * each URI to an agent by its first path segment. Encode writes an obix:Lobby element and has each
 * agent write itself inside it. Encode reads the agent array, which only loadAgents fills, so it
 * depends on a resolve having run first.
 */
package javax.baja.obix.driver.lobby;

import com.tridium.obix.naming.ObixTarget;
import com.tridium.obix.util.BadUriErr;
import com.tridium.obix.util.Obj;

import java.util.Hashtable;
import java.util.Vector;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.obix.driver.BObixServer;
import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixLobby is a BComponent container that encodes its
 * BIObixLobbyAgents as an "obix:Lobby".
 */
public class BObixLobby extends BComponent
  implements BIObixEncodable
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BObixLobby.class);

  /**
   * Get the <code>Type</code> for this instance's class.
   */
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Encodable
////////////////////////////////////////////////////////////////

  /**
   * Encode the lobby and each of its agents.
   */
  public void encode(ObixEncoder out, Context cx)
  {
    Obj lobby = new Obj();
    lobby.setIs("obix:Lobby");
    lobby.setName(out.getName());

    // Saved before the loop because each iteration overwrites the encoder's href with a child
    // href.
    String base = out.getHref();
    lobby.setHref(base);
    lobby.write(out, true);

    for(int i=0; i<agents.length; ++i)
    {
      String name = agents[i].getLobbyName();
      out.setName(name);
      out.setHref(out.getChildHref(base, name));
      agents[i].encodeLobbyChild(out, cx);
    }

    // Closes the lobby element after the loop, so every agent's child output falls between write
    // and endElem.
    lobby.endElem(out);
  }

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  public boolean isParentLegal(BComponent parent)
  {
    // The lobby may only sit directly under a BObixServer.
    return parent instanceof BObixServer;
  }

////////////////////////////////////////////////////////////////
// Behavior
////////////////////////////////////////////////////////////////

  /**
   * Resolve any URI's for children of this Lobby.
   */
  public OrdTarget resolve(String uri, Context cx)
  {
    // The lock makes concurrent first resolves load the agents just once.
    synchronized(this)
    {
      if (this.agents==null) loadAgents();
    }

    // An empty or "/" remainder resolves to the lobby itself, paired with the first OrdTarget on
    // the context chain, or null if there is none.
    if (uri.equals("") || uri.equals("/"))
      return new ObixTarget(findTarget(cx), this);

    String name = firstName(uri);
    BIObixLobbyAgent lobby = (BIObixLobbyAgent)map.get(name);
    if (lobby==null)
      throw new BadUriErr("Cannot find lobby agent for " + name);

    // For "/about/x" the name is "about" and pos is 6, so the agent gets "/x"; "/about" gives ""
    // and "/about/" gives "/".
    int pos = name.length()+1;
    if (uri.length()==pos)
      return lobby.resolve("", cx);

    return lobby.resolve(uri.substring(pos), cx);
  }

  /**
   * Get the OrdTarget from the context chain.
   */
  OrdTarget findTarget(Context cx)
  {
    for(; cx!=null; cx = cx.getBase())
      if (cx instanceof OrdTarget) return (OrdTarget)cx;
    return null;
  }

  /**
   * Return the name after the leading character up to the next slash.
   */
  String firstName(String path)
  {
    // Starting at index 1 skips the leading slash; with no further slash the whole rest is the
    // name.
    int pos = path.indexOf('/', 1);
    if (pos<0) return path.substring(1);
    return path.substring(1, pos);
  }

  /**
   * Load the list of agents.
   */
  void loadAgents()
  {
    AgentList list = getAgents(null);
    map = new Hashtable();

    int sz = list.size();
    Vector v = new Vector();
    for(int i=0; i<sz; ++i)
    {
      AgentInfo ai = list.get(i);
      // Agents of any other type are skipped; a duplicate lobby name replaces the earlier entry in
      // the map but stays in the array.
      if (ai.getAgentType().is(BIObixLobbyAgent.TYPE))
      {
        BIObixLobbyAgent agent = (BIObixLobbyAgent)ai.getInstance();
        v.addElement(agent);

        String name = agent.getLobbyName();
        map.put(name, agent);

        // Agents that are values are also added as child slots, with the name escaped to make a
        // legal slot name.
        if (agent instanceof BValue)
        {
          name = SlotPath.escape(name);
          add(name, (BValue)agent);
        }
      }
    }

    agents = new BIObixLobbyAgent[ v.size() ];
    v.copyInto(agents);
  }

  /**
   * List of agents.  Constructed once on first resolve.
   */
  BIObixLobbyAgent[] agents;
  /**
   * Maps each lobby name to its agent; it is built together with agents and used by resolve.
   */
  Hashtable map;
}

package javax.baja.space;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.agent.NoSuchAgentException;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.InvalidOrdBaseException;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BNavContainer;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSpaceScheme resolves the session of the ord base, finds
 * or creates the BSpace of that session, and leaves it to
 * the subclass to resolve the query within that space.
 */
public abstract class BSpaceScheme
  extends BOrdScheme
{

////////////////////////////////////////////////////////////////
// Construction/Initialization
////////////////////////////////////////////////////////////////

  protected BSpaceScheme(String scheme)
  {
    super(scheme);
  }

////////////////////////////////////////////////////////////////
// BOrdScheme
////////////////////////////////////////////////////////////////

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
// ----- MANUAL ----- BEGIN
    BISession session = toSession(base.get());
    // The space is cached as a nav child of the session under this scheme id, so later resolves
    // reuse it.
    BSpace space = (BSpace)session.getNavChild(getId());
    if (space == null)
    {
      try
      {
        // Creating and adding the space is not atomic; two threads may both find no child and both
        // try to add one.
        space = makeSpaceForSession(session);
        ((BNavContainer)session).addNavChild(space);
      }
      catch(RuntimeException e)
      {
        // try again since the addNavChild might have raced
        space = (BSpace)session.getNavChild(getId());
        // Only if no space appeared after the failure is the original exception rethrown;
        // otherwise the one added by the other thread is used.
        if (space == null) throw e;
      }
    }
    return resolve(base, query, space);
// ----- MANUAL ----- END
  }

// ----- MANUAL ----- BEGIN
  public BISession toSession(BObject base)
  {
    BISession session = BOrd.toSession(base);
    if (session != null) return session;

    // Bases with no reachable session cannot host a space, so the message is just the base's own
    // string form.
    throw new InvalidOrdBaseException(base+"");
  }

  public BSpace makeSpaceForSession(BISession session)
  {
    Type type = getSpaceType();
    try
    { 
      // The space implementation is found among the agents of the session's type, so each session
      // type can supply its own space class.
      AgentList agents = session.asObject().getAgents().filter(AgentFilter.is(type));
      // getDefault throws NoSuchAgentException when no agent matches, which becomes an invalid
      // base error below.
      return (BSpace)agents.getDefault().getInstance();
    }
    catch(NoSuchAgentException e) 
    { 
      throw new InvalidOrdBaseException("Cannot find impl of "+type+" for "+session.getType());
    }
  }

  public abstract Type getSpaceType();

  public abstract OrdTarget resolve(OrdTarget base, OrdQuery query, BSpace space);
// ----- MANUAL ----- END

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE;

  static { TYPE = Sys.loadType(BSpaceScheme.class); }    

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}

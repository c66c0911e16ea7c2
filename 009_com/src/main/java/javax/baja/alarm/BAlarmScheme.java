/*
 * Parses and resolves ords of the "alarm" scheme. parse wraps the query text in an AlarmQuery.
 * resolve finds the nearest session behind the base target, picks an alarm resolver for that
 * session, and hands it the session, base and query. Local-host sessions use the shared local
 * resolver; other session types need a registered agent implementing BIAlarmResolver.
 */
package javax.baja.alarm;

import com.tridium.alarm.db.AlarmQuery;
import com.tridium.alarm.db.BIAlarmResolver;
import com.tridium.alarm.db.BLocalAlarmResolver;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.naming.BISession;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.InvalidOrdBaseException;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmScheme is the Ord Scheme used to query alarms.
 */
public class BAlarmScheme
  extends BOrdScheme
{
  public BAlarmScheme()
  {
    super("alarm");
  }

////////////////////////////////////////////////////////////////
// Ord
////////////////////////////////////////////////////////////////
  
  public OrdQuery parse(String query)
  {
    return new AlarmQuery(query);
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    BISession session = toSession(base);
    BIAlarmResolver resolver = getResolver(session);
    // Only reached for a non-local session type with no matching resolver agent.
    if (resolver == null) throw new InvalidOrdBaseException(String.valueOf(base.get()));
    // Precondition: query must be an AlarmQuery, as parse produces.
    return resolver.resolve(session, base, (AlarmQuery)query);
  }
  
  private final BISession toSession(OrdTarget t)
  {
    if (t == null) throw new InvalidOrdBaseException("null");

    BISession session = null;
    OrdTarget target = t;
    // Climbs base targets until one yields a session; running off the chain leaves session null
    // and leads to the throw below.
    while (target != null && (session = BOrd.toSession(target.get())) == null)
      target = target.getBaseOrdTarget();
    if (session != null) return session;
    throw new InvalidOrdBaseException(String.valueOf(t.get()));
  }
  
  private final BIAlarmResolver getResolver(BISession session)
  {
    // Local-host sessions are resolved in-process with no registry lookup.
    if (session == null || (session instanceof BLocalHost))
      return BLocalAlarmResolver.INSTANCE;
    
    AgentList agents = Sys.getRegistry().getAgents(session.getType().getTypeInfo());
    agents = agents.filter(AgentFilter.is(BIAlarmResolver.TYPE));
    if (agents.size() == 0) return null;
    // With several matching agents, the registry's default one is instantiated.
    return (BIAlarmResolver)agents.getDefault().getInstance();
  }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public final static BAlarmScheme INSTANCE = new BAlarmScheme();

  public final static Type TYPE = Sys.loadType(BAlarmScheme.class);
  
}

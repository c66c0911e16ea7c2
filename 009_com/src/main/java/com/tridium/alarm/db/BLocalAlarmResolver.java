/*
 * Resolves alarm queries against the alarm service found from the base target. A query with no
 * parameters resolves to the database, and a query with a uuid resolves to a single record. The
 * constructor is private, so the single shared instance is used.
 */
package com.tridium.alarm.db;

import javax.baja.agent.BIAgent;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * Alarm database resolver that gets the database from
 * the local alarm service.
 *
 */
public final class BLocalAlarmResolver
  extends BSingleton
  implements BIAlarmResolver, BIAgent
{
  /**
   * Private constructor
   */
  private BLocalAlarmResolver() {}

  public static final BLocalAlarmResolver INSTANCE = new BLocalAlarmResolver();

  @Override
  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalAlarmResolver.class);

  /**
   * Resolve from the local session.
   */
  public final OrdTarget resolve(BISession session, OrdTarget base, AlarmQuery query)
  {
    // The service lookup happens outside the try, so its failures pass through without being
    // wrapped.
    BAlarmService alarm = (BAlarmService)BOrd.make("service:alarm:AlarmService").resolve(base.get()).get();
    try
    {
      // An empty body has no parameters and resolves to the database itself; any parameter, for
      // example uuid=..., selects one record instead.
      if (query.isDbQuery())
        return new OrdTarget(base, alarm.getAlarmDb());

      String uuidString = query.getQueryParameter("uuid", null);
      if (uuidString == null)
        throw new UnresolvedException("Invalid alarm query: "+query);
      BAlarmRecord rec = alarm.getAlarmDb().getRecord(BUuid.make(uuidString));
      if (rec == null)
        throw new UnresolvedException(uuidString);
      return new OrdTarget(base, rec);
    }
    catch(UnresolvedException unx)
    {
      // Unresolved errors raised here keep their own message; any other exception is wrapped as a
      // database access failure.
      throw unx;
    }
    catch(Exception unx)
    {
      throw new UnresolvedException("Cannot access alarm database.", unx);
    }
  }

}

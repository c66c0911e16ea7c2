package com.tridium.alarm.fox;

import com.tridium.alarm.db.AlarmQuery;
import com.tridium.alarm.db.BIAlarmResolver;
import com.tridium.fox.sys.BFoxSession;

import javax.baja.agent.BIAgent;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.naming.BISession;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * Shared resolver that turns an alarm query into a target backed by a Fox session.
 */
public class BFoxAlarmResolver extends BSingleton implements BIAlarmResolver, BIAgent
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Field
  //////////////////////////////////////////////////////////////////

  public static final BFoxAlarmResolver INSTANCE = new BFoxAlarmResolver();

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxAlarmResolver.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


///////////////////////////////////////////////////////////////////////////
//BIAlarmResolver
///////////////////////////////////////////////////////////////////////////

  /**
   * Return a target to resolve query.  A database query resolves
   * to the alarm database, otherwise the query must have a
   * "uuid" parameter naming a specific alarm record.
   */
  public OrdTarget resolve(BISession session, OrdTarget base, AlarmQuery query)
  {
    // Any session passed here must be a BFoxSession, or the cast throws ClassCastException.
    BFoxSession fSession = (BFoxSession)session;
    // A database query needs no record lookup; the target is a fresh remote database view.
    if (query.isDbQuery()) return new OrdTarget(base, new BFoxAlarmDatabase(fSession));
    String uuidParam = query.getQueryParameter("uuid", null);
    if (uuidParam != null) 
    {
      // Try to lookup the record, and if successful
      // return a target, otherwise throw an unresolved
      // exception
      BFoxAlarmDatabase alarmDb = new BFoxAlarmDatabase(fSession);
      // A malformed uuid string fails here before any remote call is made.
      BUuid uuid = BUuid.make(uuidParam);
      BAlarmRecord alarmRec = alarmDb.getRecord(uuid);
      // A null record means no alarm with that uuid exists, which is reported as unresolved under
      // the raw parameter.
      if (alarmRec != null) return new OrdTarget(base, alarmRec);
      throw new UnresolvedException(uuidParam);
    }
    // Reached when the query is neither a database query nor carries a uuid parameter.
    throw new UnresolvedException("Invalid alarm query: " + query);
  }
}

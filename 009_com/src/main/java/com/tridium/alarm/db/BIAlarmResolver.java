package com.tridium.alarm.db;

import javax.baja.naming.BISession;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The interface for resolving alarm queries.
 *
 */
public interface BIAlarmResolver
    extends BInterface
{
  /**
   * Implementations turn an alarm query into a target, either the database itself or one record.
   */
  public static final Type TYPE = Sys.loadType(BIAlarmResolver.class);

  /**
   * Resolve an alarm query.
   */
  public OrdTarget resolve(BISession session, OrdTarget base, AlarmQuery query);
}

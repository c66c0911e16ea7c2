/*
 * Resolves lobby URIs of the form /<uuid>, optionally followed by more path, to alarm records in
 * the station's alarm database. Each hit comes back as an ObixTarget that pairs the station's
 * "alarm:" ord target with a BAlarmWrapper of the record and an ack flag. The database is looked
 * up through the alarm service on first use and kept in the two public fields, which the
 * constructor clears. encodeLobbyChild writes nothing.
 */
package com.tridium.obix.server;

import com.tridium.obix.naming.ObixTarget;
import com.tridium.obix.util.BadUriErr;

import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.obix.driver.lobby.BIObixLobbyAgent;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * Lobby agent that resolves alarm records in the station's
 * alarm database by their uuid.
 */
public class BAlarmLobbyAgent
  extends BObject
  implements BIObixLobbyAgent
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmLobbyAgent.class);

  /**
   * NULL implementation.
   */
  public void encodeLobbyChild(ObixEncoder encoder, Context cx)
  {
  }

  /**
   * Return "alarm".
   */
  public String getLobbyName()
  {
    return LOBBY_NAME;
  }

  /**
   * Resolve an ObixTarget associated with the alarm uri.
   * The uri is in the form: /&lt;uuid&gt; optionally followed by a
   * path containing "ack".
   */
  public OrdTarget resolve(String uri, Context cx)
  {
    try
    {
      boolean ack = false;
      String id = null;
      // The search starts at index 1 to skip the leading slash, e.g. "/abc/ack" gives slash 4, id
      // "abc" and suffix "/ack", while "/abc" gives -1 and the whole rest becomes the id.
      int slash = uri.indexOf('/', 1);
      if (slash > 0)
      {
        id = uri.substring(1, slash);
        String suffix = uri.substring(slash);
        // The flag is set when "ack" occurs anywhere in the suffix, not only as a whole path
        // segment.
        if (suffix.indexOf("ack") >= 0)
          ack = true;
      }
      else
      {
        id = uri.substring(1);
      }

      // A malformed id throws here and ends in the catch below.
      BUuid uuid = (BUuid)BUuid.DEFAULT.decodeFromString(id);
      BAlarmRecord record = getDb().getRecord(uuid);
      if (record == null)
        throw new BadUriErr("UUID not found: " + id);
      // The record wrapper becomes the object, and the "alarm:" target supplies the base target
      // resolved from the station.
      BOrd ord = BOrd.make("alarm:");
      OrdTarget target = ord.resolve(Sys.getStation(), cx);
      return new ObixTarget(target, new BAlarmWrapper(record, ack));

    }
    catch (Exception e)
    {
      // Every failure, including the not-found error thrown above, is replaced by a BadUriErr
      // without a message.
      throw new BadUriErr();
    }
  }

  private final BAlarmDatabase getDb()
  {
    // Only the first call fetches the service; later calls reuse the cached database.
    if (db == null)
    {
      service = (BAlarmService) Sys.getService(BAlarmService.TYPE);
      db = service.getAlarmDb();
    }
    return db;
  }

///////////////////////////////////////////////////////////////////////////////
// Private Implementation
///////////////////////////////////////////////////////////////////////////////

  public static String LOBBY_NAME = "alarm";

  public BAlarmDatabase db;
  public BAlarmService service;
  

  private void clearFields()
  {
    this.db = null;
    this.service = null;
  }

///////////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public BAlarmLobbyAgent()
  {
    clearFields();
  }
}

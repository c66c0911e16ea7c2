/*
 * Exposes a remote station's alarm database through a Fox session by forwarding each supported
 * read, update, query and clear call to the session's "alarmdb" channel. getChannel looks the
 * channel up fresh on every call. Each forwarder catches any exception, rethrows an AlarmException
 * unchanged and wraps anything else, I/O failures included, in a new AlarmException, so callers
 * see failures as that one type. Appending and the source, open and ack-pending queries throw
 * UnsupportedOperationException. The only state is the session passed to the constructor.
 */
package com.tridium.alarm.fox;

import com.tridium.fox.sys.BFoxChannelRegistry;
import com.tridium.fox.sys.BFoxSession;

import java.io.IOException;

import javax.baja.alarm.AlarmException;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.bql.BqlQuery;
import javax.baja.bql.Queryable;
import javax.baja.bql.RemoteQueryable;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

public class BFoxAlarmDatabase extends BAlarmDatabase implements Queryable, RemoteQueryable
{
/*-
  class BFoxAlarmDatabase
  {
    properties
    {
    }
  }
-*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxAlarmDatabase.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Get the session's alarm database channel, registering the
   * channel prototype first if the lookup fails.
   */
  public BAlarmDbChannel getChannel()
  {
    // The channel is not cached, so each operation uses whatever channel the session's connection
    // holds at that moment.
    BAlarmDbChannel channel = null;
    try
    {
      channel = (BAlarmDbChannel)         session.getConnection().getChannels().get("alarmdb", BAlarmDbChannel.TYPE);
    }
    catch (Exception e)
    {
      // Any failure of the first lookup, whatever its cause, is taken to mean the channel is not
      // registered. A new BAlarmDbChannel prototype is added under the same "alarmdb" name before
      // the lookup is retried.
      BFoxChannelRegistry p = BFoxChannelRegistry.getPrototype();
      p.add("alarmdb", new BAlarmDbChannel());
      // This retry is unguarded, so if it also fails the exception leaves getChannel and is
      // wrapped by whichever forwarder called it.
      channel = (BAlarmDbChannel) session.getConnection().getChannels().get("alarmdb", BAlarmDbChannel.TYPE);
    }
    
    return channel;
  }

///////////////////////////////////////////////////////////////////////////
//Alarm
///////////////////////////////////////////////////////////////////////////

  /** Appending is not supported by this remote implementation. */
  public void append(BAlarmRecord alarm)
    throws AlarmException
  {
    throw new UnsupportedOperationException();
  }

  /** Update an existing alarm record. */
  public void update(BAlarmRecord alarm)
    throws AlarmException
  {
    try
    {
      getChannel().update(alarm);
    }
    catch(Exception e)
    {
      // An AlarmException passes through as is so it does not end up nested inside another one.
      // Every other exception becomes the cause of a new AlarmException.
      if (e instanceof AlarmException) throw (AlarmException)e;
      throw new AlarmException(e);
    }
  }

  public int getRecordCount() 
  {  
    try
    {
      return getChannel().getRecordCount();
    }
    catch(Exception e)
    {
      if (e instanceof AlarmException) throw (AlarmException)e;
      throw new AlarmException(e);
    }
  }
  
  public BAlarmRecord getRecord(BUuid uuid) 
  {  
    try
    {
      // A null result from the channel is returned as is, and BFoxAlarmResolver turns a null
      // record into an UnresolvedException.
      return getChannel().getRecord(uuid);
    }
    catch(Exception e)
    {
      if (e instanceof AlarmException) throw (AlarmException)e;
      throw new AlarmException(e);
    }
  }

  public Cursor scan() 
    throws IOException, AlarmException
  {
    try
    {
      return getChannel().scan();
    }
    catch(Exception e)
    {
      if (e instanceof AlarmException) throw (AlarmException)e;
      throw new AlarmException(e); 
    }
  }

  public Cursor timeQuery(BAbsTime start, BAbsTime end) 
    throws IOException, AlarmException
  {
    try
    {
      return getChannel().timeQuery(start, end);
    }
    catch(Exception e)
    {
      if (e instanceof AlarmException) throw (AlarmException)e;
      throw new AlarmException(e); 
    }
  }


///////////////////////////////////////////////////////////////////////////
//Queryable
///////////////////////////////////////////////////////////////////////////

  public Cursor doBqlQuery(BqlQuery query)
    throws IOException, AlarmException
  {
    try
    {
      return getChannel().bqlQuery(query); 
    }
    catch(Exception e)
    {
      // Unlike the other forwarders, this catch does not rethrow an AlarmException unchanged.
      // Every failure, AlarmException included, is wrapped in a new AlarmException.
      throw new AlarmException(e);
    }
  }
  
  /** Not supported by this remote implementation. */
  public Cursor getAlarmsForSource(BOrdList ordList)  { throw new UnsupportedOperationException(); }

  /** Not supported by this remote implementation. */
    public Cursor getOpenAlarms()  { throw new UnsupportedOperationException(); }

  /** Not supported by this remote implementation. */
  public Cursor getAckPendingAlarms()  { throw new UnsupportedOperationException(); }

  ///////////////////////////////////////////////////////////////////////////
  // RemoteQueryable
  ///////////////////////////////////////////////////////////////////////////

  public BObject bqlQuery(BOrd ord)
  {
    try
    {
      // The ord goes to the channel's resolve call, not its bqlQuery call, and the resolved object
      // is returned directly.
      return getChannel().resolve(ord); 
    }
    catch(Exception e)
    {
      if (e instanceof AlarmException) throw (AlarmException)e;
      throw new AlarmException(e);
    }
  }
  
  /**
   * The Context argument is accepted but not passed to the channel, here and in the two clear
   * methods below.
   */
  public void clearAllRecords(Context cx) 
    throws IOException
  {
    try
    {
      getChannel().clearAllRecords();
    }
    catch(Exception e)
    {
      if (e instanceof AlarmException) throw (AlarmException)e;
      throw new AlarmException(e);
    }
  }
  
  public void clearOldRecords(BAbsTime before, Context cx) 
    throws IOException
  {
    try
    {
      getChannel().clearOldRecords(before);
    }
    catch(Exception e)
    {
      if (e instanceof AlarmException) throw (AlarmException)e;
      throw new AlarmException(e);
    }
  }

  public void clearRecord(BUuid uuid, Context cx) 
    throws IOException
  {
    try
    {
      getChannel().clearRecord(uuid);
    }
    catch(Exception e)
    {
      if (e instanceof AlarmException) throw (AlarmException)e;
      throw new AlarmException(e);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////////////////////

  public BFoxAlarmDatabase(BFoxSession session) { this.session = session; }

  ///////////////////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////////////////

  private BFoxSession session;
}

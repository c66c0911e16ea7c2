/*
 * Carries alarm database operations over a Fox session. Each public method is the client half of
 * an operation, and the private method of the same name is its server half. Single calls travel as
 * request and response messages routed by process(). Scans, queries and ord resolves open a
 * circuit routed by circuitOpened(), and the server streams encoded alarm records back, which the
 * client reads through an AlarmInputCursor or BAlarmInputTable. On the server, record reads pass
 * through AlarmSecurityCursor, while appends, updates and getRecord check the record's alarm class
 * directly. The cached server version decides which resolve protocol the client uses.
 */
package com.tridium.alarm.fox;

import com.tridium.alarm.AlarmColumnSpec;
import com.tridium.alarm.AlarmInput;
import com.tridium.alarm.AlarmInputCursor;
import com.tridium.alarm.AlarmOutput;
import com.tridium.alarm.BAlarmInputTable;
import com.tridium.alarm.db.BAlarmDbQueryResult;
import com.tridium.data.BToDataTable;
import com.tridium.data.DataTableDecoder;
import com.tridium.data.DataTableEncoder;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.util.HashMap;

import javax.baja.alarm.AlarmException;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.bql.BqlQuery;
import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.data.BIDataTable;
import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.BUuid;
import javax.baja.util.Version;

/**
 * AlarmDbChannel provides access to a server's alarm database
 * over the network.
 */
public class BAlarmDbChannel
    extends BFoxChannel
{

////////////////////////////////////////////////////////////////
// Session API
////////////////////////////////////////////////////////////////

  /**
   * Process Alarm API command.
   */
  public FoxResponse process(FoxRequest req)
    throws Exception
  {
    // The checks below use ==, which compares String references, so a command matches only when
    // req.command is the very same instance as the literal.
    String cmd = req.command;

    if (cmd == "append") return append(req);
    if (cmd == "update") return update(req);
    if (cmd == "getRecordCount") return getRecordCount(req);
    if (cmd == "getRecord") return getRecord(req);
    if (cmd == "clearAll") return clearAllRecords(req);
    if (cmd == "clearOld") return clearOldRecords(req);
    if (cmd == "clear") return clearRecord(req);
    if (cmd == "getVersion") return getVersion(req);

    // Any command name not listed above is rejected with InvalidCommandException.
    throw new InvalidCommandException(cmd);
  }

  /**
   * Open Alarm API circuit.
   */
  public void circuitOpened(FoxCircuit ckt)
    throws Exception
  {
    // Circuit commands are matched by reference in the same way as in process(), and unknown names
    // also throw.
    String cmd = ckt.command;

    if (cmd == "resolve") { resolve(ckt); return; }
    if (cmd == "resolve34") { resolve34(ckt); return; }
    if (cmd == "scan") { scan(ckt); return; }
    if (cmd == "timeQuery") { timeQuery(ckt); return; }
    if (cmd == "bqlQuery") { bqlQuery(ckt); return; }

    throw new InvalidCommandException(cmd);
  }

////////////////////////////////////////////////////////////////
// Client API
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * check version
   */
  public Version checkVersion()
  {
    // The version is fetched from the server only once per channel instance and then reused.
    if (serverVersion == null)
    {
      try
      {
        serverVersion = getVersion();
      }
      catch(Exception err)
      {
        // Any failure is cached as Version.ZERO, so the request is never retried. resolve() then
        // treats the server as pre-3.4 and uses the old protocol.
        serverVersion = Version.ZERO;
      }
    }
    return serverVersion;
  }

  /**
   * Get the version.
   */
  public Version getVersion()
    throws Exception
  {
    FoxResponse resp = sendSync(makeRequest("getVersion"));
    // If the response has no version field, an empty string is parsed instead.
    return new Version(resp.getString("version", ""));
  }

  /**
   * Server side of getVersion().
   */
  public FoxResponse getVersion(FoxRequest req)
    throws Exception
  {
    BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    FoxResponse resp = new FoxResponse(req);
    // Reports the vendor version of the module holding this type. Clients compare it in
    // checkVersion() and bqlQuery().
    resp.add("version", TYPE.getModule().getVendorVersion().toString());
    return resp;
  }

  /**
   * Append an alarm record into the alarm database.
   */
  public void append(BAlarmRecord alarm)
    throws Exception
  {
    FoxRequest req = makeRequest("append");
    // The record is carried as a nested Fox message built by FoxAlarmCodec. The server half
    // decodes it with decodeAlarm.
    req.add("rec", FoxAlarmCodec.encodeAlarm(alarm));
    sendSync(req);
  }

  /**
   * Server side of append().
   */
  private final FoxResponse append(FoxRequest req)
    throws Exception
  {
    BAlarmRecord rec = FoxAlarmCodec.decodeAlarm(req.getMessage("rec"));
    BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    BUser user = getSessionContext().getUser();

    // A record whose alarm class is not found is authorised against the service's default alarm
    // class.
    BAlarmClass ac  = service.lookupAlarmClass(rec.getAlarmClass());
    if (ac == null)
    {
      ac = service.getDefaultAlarmClass();
    }
    // Write permission on the alarm class is checked before the record reaches the database.
    user.check(ac, BPermissions.operatorWrite);
    service.getAlarmDb().append(rec);
    // Returning null sends no response body. The client's sendSync in append(BAlarmRecord) only
    // waits for completion.
    return null;
  }

  /**
   * Update an existing alarm record in the alarm database.
   */
  public void update(BAlarmRecord alarm)
    throws Exception
  {
    FoxRequest req = makeRequest("update");
    req.add("rec", FoxAlarmCodec.encodeAlarm(alarm));
    sendSync(req);
  }

  /**
   * Server side of update().
   */
  private final FoxResponse update(FoxRequest req)
    throws Exception
  {
    BAlarmRecord rec = FoxAlarmCodec.decodeAlarm(req.getMessage("rec"));
    BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    BUser user = getSessionContext().getUser();

    // Same class lookup and default fallback as append, so update and append share one permission
    // rule.
    BAlarmClass ac  = service.lookupAlarmClass(rec.getAlarmClass());
    if (ac == null)
    {
      ac = service.getDefaultAlarmClass();
    }
    user.check(ac, BPermissions.operatorWrite);
    service.getAlarmDb().update(rec);
    return null;
  }

  /**
   * Get the number of records in the database.
   */
  public int getRecordCount()
    throws Exception
  {
    FoxResponse resp = sendSync(makeRequest("getRecordCount"));
    return resp.getInt("count");
  }

  /**
   * Server side of getRecordCount().
   */
  private final FoxResponse getRecordCount(FoxRequest req)
    throws Exception
  {
    BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    FoxResponse resp = new FoxResponse(req);
    // Returns the database's own count. AlarmSecurityCursor filtering does not apply, so records
    // the user cannot read are included.
    resp.add("count", service.getAlarmDb().getRecordCount());
    return resp;
  }

  /**
   * Get a record by its unique identifier.
   */
  public BAlarmRecord getRecord(BUuid id)
    throws Exception
  {
    FoxRequest req = makeRequest("getRecord");
    req.add("uuid", id.encodeToString());
    FoxResponse resp = sendSync(req);
    return FoxAlarmCodec.decodeAlarm(resp.getMessage("rec"));
  }

  /**
   * Server side of getRecord().
   */
  private final FoxResponse getRecord(FoxRequest req)
    throws Exception
  {
    // The uuid travels as the string from encodeToString and is rebuilt through BUuid.DEFAULT.
    BUuid id = (BUuid)BUuid.DEFAULT.decodeFromString(req.getString("uuid"));
    BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    BAlarmRecord rec = service.getAlarmDb().getRecord(id);
    BUser user = getSessionContext().getUser();
    BAlarmClass alarmClass  = service.lookupAlarmClass(rec.getAlarmClass());
    if (alarmClass == null)
    {
      alarmClass = service.getDefaultAlarmClass();
    }
    // Read permission is checked after the database lookup but before the record is encoded into
    // the response.
    user.check(alarmClass, BPermissions.operatorRead);
    FoxResponse resp = new FoxResponse(req);
    resp.add("rec", FoxAlarmCodec.encodeAlarm(rec));
    return resp;
  }

  /**
   * Clear all the records in the database.
   */
  public void clearAllRecords()
    throws Exception
  {
    FoxRequest req = makeRequest("clearAll");
    // The clear calls are sent with sendAsync rather than sendSync, and their server halves return
    // null.
    sendAsync(req);
  }

  /**
   * Server side of clearAllRecords().
   */
  private final FoxResponse clearAllRecords(FoxRequest req)
    throws Exception
  {
    BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    // If no alarm service is found, the request does nothing and returns no error.
    if (service != null)
    {
      // No alarm class check is done in this channel. Instead, the session context is handed to
      // the database call.
      service.getAlarmDb().clearAllRecords(getSessionContext());
    }
    return null;
  }

  /**
   * Clear all records prior to the specified time.
   */
  public void clearOldRecords(BAbsTime date)
    throws Exception
  {
    FoxRequest req = makeRequest("clearOld");
    // The cutoff is sent as epoch milliseconds and rebuilt on the server with BAbsTime.make.
    req.add("before", date.getMillis());
    sendAsync(req);
  }

  /**
   * Server side of clearOldRecords().
   */
  private final FoxResponse clearOldRecords(FoxRequest req)
    throws Exception
  {
    BAbsTime date = BAbsTime.make(req.getTime("before"));
    BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    if (service != null)
    {
      service.getAlarmDb().clearOldRecords(date, getSessionContext());
    }
    return null;
  }

  /**
   * Clear a specific record by its unique id.
   */
  public void clearRecord(BUuid id)
    throws Exception
  {
    FoxRequest req = makeRequest("clear");
    req.add("uuid", id.encodeToString());
    sendAsync(req);
  }

  /**
   * Server side of clearRecord().
   */
  private final FoxResponse clearRecord(FoxRequest req)
    throws Exception
  {
    BUuid id = (BUuid)BUuid.DEFAULT.decodeFromString(req.getString("uuid"));
    BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    if (service != null)
    {
      service.getAlarmDb().clearRecord(id, getSessionContext());
    }
    return null;
  }

  /**
   * Scan returns a cursor over the entire alarm database.
   */
  public Cursor scan()
    throws Exception
  {
    FoxCircuit ckt = openCircuit("scan");
    AlarmInput in = new AlarmInput(new DataInputStream(ckt.getInputStream()));
    // The cursor reads records as the server writes them on the circuit. There is no column
    // schema, so null is passed.
    return new AlarmInputCursor(in, null);
  }

  /**
   * Server side of scan().
   */
  private final void scan(FoxCircuit ckt)
    throws Exception
  {
    try
    {
        BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
        BAlarmDatabase db = service.getAlarmDb();
        Cursor dbCursor = db.scan();
        // Wraps the full scan so that only records passing the operatorRead check are written.
        Cursor c = new AlarmSecurityCursor(dbCursor, service,
                                           BPermissions.operatorRead,
                                           getSessionContext());
        DataOutputStream out = new DataOutputStream(ckt.getOutputStream());
        AlarmOutput ao = new AlarmOutput(null, out);
        while (c.next())
        {
          ao.write ((BAlarmRecord)c.get());
        }
        // The output is flushed and closed after the last record. The finally block closes the
        // circuit even when the scan fails partway.
        ao.flush();
        ao.close();
    }
    finally
    {
      ckt.close();
    }
  }

  /**
   * Return a cursor over all records between the specified
   * start and end times.
   */
  public Cursor timeQuery(BAbsTime startTime, BAbsTime endTime)
    throws Exception
  {
    FoxCircuit ckt = openCircuit("timeQuery");
    FoxMessage msg = new FoxMessage();
    // A null or null-valued bound is left out of the message, and the server then passes null for
    // that bound.
    if (startTime != null && !startTime.isNull())
    {
      msg.add("startTime", startTime.getMillis());
    }
    if (endTime != null && !endTime.isNull())
    {
      msg.add("endTime", endTime.getMillis());
    }
    // Flushing pushes the request to the server, whose readMessage must get it before any records
    // come back.
    ckt.writeMessage(msg);
    ckt.flush();

    AlarmInput in = new AlarmInput(new DataInputStream(ckt.getInputStream()));
    return new AlarmInputCursor(in, null);
  }

  /**
   * Server side of timeQuery().
   */
  private final void timeQuery(FoxCircuit ckt)
    throws Exception
  {
    try
    {
        BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
        BAlarmDatabase db = service.getAlarmDb();
        FoxMessage msg = ckt.readMessage();
        BAbsTime startTime = null;
        BAbsTime endTime = null;
        // -1 marks an absent bound. For example, if only endTime was sent, startTime stays null
        // and endTime becomes the given millis.
        long t = msg.getTime("startTime", -1);
        if (t != -1)
        {
          startTime = BAbsTime.make(t);
        }
        t = msg.getTime("endTime", -1);
        if (t != -1)
        {
          endTime = BAbsTime.make(t);
        }
        // Query results go through the same permission filter and streaming loop as scan().
        Cursor dbCursor = db.timeQuery(startTime, endTime);
        Cursor c =  new AlarmSecurityCursor(dbCursor, service,
                                            BPermissions.operatorRead,
                                            getSessionContext());
        DataOutputStream out = new DataOutputStream(ckt.getOutputStream());
        AlarmOutput ao = new AlarmOutput(null, out);
        while (c.next())
        {
          ao.write ((BAlarmRecord)c.get());
        }
        ao.flush();
        ao.close();
    }
    finally
    {
      ckt.close();
    }
  }
  
  /**
   * Return a cursor over all records that match the given Bql Expression.
   */
  public Cursor bqlQuery(BqlQuery bql)
    throws Exception
  {
    // Unlike resolve(), this asks the server for its version on every call instead of using
    // checkVersion().
    Version version = getVersion();
    // A server at 3.4.22 compares below 3.4.23 and the call fails before any circuit is opened;
    // 3.4.23 or later proceeds.
    if (version.compareTo(new Version("3.4.23")) < 0)
    {
      throw new AlarmException("Incompatible Version: " + version + " < 3.4.23");
    }
    FoxCircuit ckt = openCircuit("bqlQuery");
    FoxMessage msg = new FoxMessage();
    if (bql != null)
    {
      // With a null query no bql field is sent, and the server builds its query from an empty
      // string.
      msg.add("bql", bql.getBody());
    }
    ckt.writeMessage(msg);
    ckt.flush();

    AlarmInput in = new AlarmInput(new DataInputStream(ckt.getInputStream()));
    return new AlarmInputCursor(in, null);
  }

  /**
   * Server side of bqlQuery().
   */
  private final void bqlQuery(FoxCircuit ckt)
    throws Exception
  {
    try
    {
        BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
        BAlarmDatabase db = service.getAlarmDb();
        FoxMessage msg = ckt.readMessage();
        BqlQuery bql = BqlQuery.make(msg.getString("bql", ""));
        // The database result is cast to BAlarmDbQueryResult to reach its cursor, so the database
        // must return that type.
        Cursor dbCursor = ((BAlarmDbQueryResult)db.bqlQuery(null, bql)).cursor();
        Cursor c =  new AlarmSecurityCursor(dbCursor, service,
                                            BPermissions.operatorRead,
                                            getSessionContext());
        DataOutputStream out = new DataOutputStream(ckt.getOutputStream());
        AlarmOutput ao = new AlarmOutput(null, out);
        while (c.next())
        {
          ao.write ((BAlarmRecord)c.get());
        }
        ao.flush();
        ao.close();
    }
    finally
    {
      ckt.close();
    }
  }  

  /**
   * Resolve an ord and return the result.  This is a small
   * subset of the functionality of the server side ord
   * resolve architecture.
   */
  public BObject resolve(BOrd ord)
    throws Exception
  {
    Version v = checkVersion();
    // Chooses the protocol from the version. For example, 3.3 gives false, 3.4 gives true, 4.0
    // gives true, and the cached Version.ZERO gives false.
    boolean newResolve = (v.major() == 3) ? (v.minor() >= 4) : (v.major() >= 4);
    if (newResolve)
    {
      // The ord is relativized to the session and sent as text in the request message.
      BOrd relOrd = ord.relativizeToSession();
      FoxCircuit ckt = openCircuit("resolve34");
      FoxMessage msg = new FoxMessage();
      msg.add("ord", relOrd.toString());
      ckt.writeMessage(msg);
      ckt.flush();

      // read the response
      FoxMessage resp = ckt.readMessage();
      // The server writes this message before any stream data, so it can be read before the stream
      // is touched.
      String resType  = resp.getString("resultType", null);
      if (resType.equals("records"))
      {
        DataInputStream in = new DataInputStream(ckt.getInputStream());

        // read alarm schema
        AlarmColumnSpec[] cols = readColumns(in);

        // decode records
        AlarmInput ai = new AlarmInput(in);

        // The circuit is not closed here, because the remaining records are still read from its
        // stream through ai.
        return new BAlarmInputTable(cols, ai);
      }
      else if (resType.equals("table"))
      {
        // decode table
        BIDataTable table = DataTableDecoder.decode(new DataInputStream(ckt.getInputStream()));
        // A data table is decoded in full, so the circuit can be closed before returning.
        ckt.close();

        // return decoded table
        return (BObject)table;
      }
      else
      {
        throw new UnsupportedOperationException("Unsupported result type: " + resType);
      }
    }
    else
    {
      BOrd relOrd = ord.relativizeToSession();

      FoxCircuit ckt = openCircuit("resolve");
      FoxMessage msg = new FoxMessage();
      msg.add("ord", relOrd.toString());
      ckt.writeMessage(msg);
      ckt.flush();

      DataInputStream in = new DataInputStream(ckt.getInputStream());
      AlarmInput ai = new AlarmInput(in);
      // Older servers send no column schema, so the table is built with null columns over the
      // record stream.
      return new BAlarmInputTable(null, ai);
    }
  }

  /**
   * Server side of resolve().
   */
  private final void resolve(FoxCircuit ckt)
    throws Exception
  {
    BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    try
    {
      FoxMessage msg = ckt.readMessage();
      BOrd ord = BOrd.make(msg.getString("ord"));
      // The ord is resolved with this channel as the base object, and only collection results are
      // handled.
      BObject result = ord.resolve(this).get();

      DataOutputStream out = new DataOutputStream(ckt.getOutputStream());
      if (result instanceof BICollection)
      {
        BITable table = ((BICollection)result).toTable();
        // The collection's table is given to AlarmOutput as its table argument.
        AlarmOutput ao = new AlarmOutput(table, out);
        Cursor c = new AlarmSecurityCursor(((BICollection)result).cursor(),
                                           service,
                                           BPermissions.operatorRead,
                                           getSessionContext());
        while (c.next())
        {
          ao.write ((BAlarmRecord)c.get());
        }
        ao.flush();
        ao.close();
      }
      else
      {
        // Non-collection results throw, and the finally block still closes the circuit.
        throw new IllegalStateException("Unsupported result type: " + result.getClass().getName());
      }
    }
    finally
    {
      ckt.close();
    }
  }

  /**
   * Server side of resolve34()
   * Starting with niagara 3.4, the resolve command has been
   * expanded to return any response type. To make this happen
   * without compromising backwards compat so that a new client
   * connecting to an old server can still work, we have to do 
   * some tricks. The way we know the version is the channel 
   * connection routine asks of the server what version they are.
   * If they can't respond or get back something weird, then we 
   * know we are an old driver. Otherwise we know that we are at 
   * least 3.4  
   */
  private final void resolve34(FoxCircuit ckt)
    throws Exception
  {
    BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    try
    {
      FoxMessage msg = ckt.readMessage();
      // Unlike resolve(), this sends a response message ahead of the data. It tells the client
      // which encoding follows.
      FoxMessage resp = new FoxMessage("resp");
      BOrd ord = BOrd.make(msg.getString("ord"));
      BObject result = ord.resolve(this).get();
      resp.add("resolved", true);

      DataOutputStream out = new DataOutputStream(ckt.getOutputStream());
      if (result instanceof BICollection)
      {
        BITable tbl = ((BICollection)result).toTable();
        
        ColumnList cols =  tbl.getColumns();
        // A column list counts as records only if each column name is a property of a fresh
        // BAlarmRecord. For example, columns timestamp and uuid qualify if the record has both
        // properties, while any other name sends a table. An empty column list counts as records.
        boolean isRecords = true;
        BAlarmRecord rec = new BAlarmRecord();
        for (int i=0; i<cols.size(); ++i)
        {
          Column c = cols.get(i);
          if (rec.getProperty(c.getName()) == null)
          {
            isRecords = false;
            break;
          }
        }
        
        // If every column is an alarm record property, stream the
        // result as alarm records; otherwise send it as a data table.
        if (isRecords)
        {
          resp.add("resultType", "records");
          // The response message must go out and be flushed before the schema and records,
          // matching the read order in resolve().
          ckt.writeMessage(resp);
          ckt.flush();
          
          // Writes the schema as a count and then one AlarmColumnSpec per column, mirrored by
          // readColumns on the client.
          writeColumns(tbl, out, getSessionContext());
          
          // The records branch streams through the operatorRead filter, as in scan().
          AlarmOutput ao = new AlarmOutput(tbl, out);
          Cursor c = new AlarmSecurityCursor(((BICollection)result).cursor(), 
                                             service,
                                             BPermissions.operatorRead,
                                             getSessionContext());
          while (c.next())
          {
            ao.write ((BAlarmRecord)c.get());
          }
          ao.flush();
          ao.close();
        }
        else
        {
          resp.add("resultType", "table");
          ckt.writeMessage(resp);
          ckt.flush();
          
          DataOutputStream dout = new DataOutputStream(ckt.getOutputStream());
          // The table branch converts the resolved table with BToDataTable and encodes it using
          // the session context. It is not filtered by AlarmSecurityCursor.
          DataTableEncoder.encode(BToDataTable.toDataTable(tbl), dout, getSessionContext());
          dout.flush();
          dout.close();
        }
      }
      else
      {
        throw new IllegalStateException("Unsupported result type: " + result.getClass().getName());
      }
    }
    finally
    {
      ckt.close();
    }
  }

  /**
   * Reads the column schema written by writeColumns: an int count, then that many AlarmColumnSpec
   * entries in order.
   */
  private final AlarmColumnSpec[] readColumns(DataInput in)
    throws Exception
  {
    int n = in.readInt();
    AlarmColumnSpec[] cols = new AlarmColumnSpec[n];
    for (int i=0; i<cols.length; ++i)
    {
      cols[i] = AlarmColumnSpec.read(in);
    }
    return cols;
  }
  
  /**
   * Writes one AlarmColumnSpec per column, holding the name, the display name resolved with cx,
   * and the facets, after an int count.
   */
  private final void writeColumns(BITable table, DataOutput out, Context cx)
    throws Exception
  {
    ColumnList cl =  table.getColumns();
    out.writeInt(cl.size());
    for (int i=0; i<cl.size(); ++i)
    {
      Column c = cl.get(i);
      new AlarmColumnSpec(c.getName(), c.getDisplayName(cx), c.getFacets()).write(out);
    }
  }

////////////////////////////////////////////////////////////////
// AlarmSecurityCursor
////////////////////////////////////////////////////////////////
  
  private class AlarmSecurityCursor implements Cursor
  {
    public Context getContext()
    {
      return context;
    }

    public BObject get()
    {
      return rec;
    }

    /**
     * Skips inner records until one passes the permission test, then returns true. Returns false
     * once inner is exhausted. For example, with records in classes A, B, A where only B grants
     * operatorRead, the first call returns B and the second returns false.
     */
    public boolean next()
    {
      BUser user = this.user;
      while (inner.next())
      {
        rec = (BAlarmRecord)inner.get();
        // With no user in the context, every record passes without a check.
        if (user == null)
        {
          return true;
        }
        BAlarmClass ac = service.lookupAlarmClass(rec.getAlarmClass());
        if (ac == null)
        {
          ac = service.getDefaultAlarmClass();
        }
        // Permissions come from the per-class cache, so each alarm class is looked up once per
        // cursor.
        BPermissions cp = getClassPermissions(user, ac); 
        if (cp.has(required))
        {
          return true;
        }
      }
      return false;      
    }

    /**
     * The inner cursor is consumed to the end, and false is always returned.
     */
    public boolean nextComponent()
    {
      while (inner.next())
      {
      }
      return false;      
    }

    /**
     * Delegates to the filtering next() only when type is BAlarmRecord or one of its supertypes,
     * such as BObject. Any other type drains the inner cursor and returns false.
     */
    public boolean next(Class type)
    {
      if (bAlarmRecordClass == null)
        bAlarmRecordClass = loadClass("[Ljavax.baja.alarm.BAlarmRecord;", false);
      if (type.isAssignableFrom(bAlarmRecordClass))
        return next();
      
      while (inner.next())
      {
      }
      return false;      
    }
    
    private final BPermissions getClassPermissions(BUser u, BAlarmClass ac)
    {
      // Keyed by the alarm class handle. A miss calls getPermissionsFor and stores the result for
      // the rest of this cursor's life.
      BPermissions cp = (BPermissions)classPermissions.get(ac.getHandle());
      if (cp == null)
      {
        cp = getPermissionsFor(ac);
        classPermissions.put(ac.getHandle(), cp);
      }
      return cp;
    }

    private final void initClassPermissions()
    {
      classPermissions = new HashMap();
    }

    /**
     * Filtering state set once by the constructor. rec holds the last record taken from inner, and
     * classPermissions is the per-handle permission cache.
     */
    private BAlarmService service;
    private BUser user;
    private Context context;
    private BPermissions required;
    private Cursor inner;
    private BAlarmRecord rec;
    private HashMap classPermissions;

    /**
     * The user is taken from the context when one is given. A null context leaves user null, which
     * makes next() pass every record.
     */
    public AlarmSecurityCursor(Cursor inner, 
                               BAlarmService service,
                               BPermissions required, 
                               Context context)
    {
      initClassPermissions();
      this.inner = inner;
      this.service = service;
      this.required = required;
      this.context = context;
      if (context != null)
      {
        user = context.getUser();
      }
      else
      {
        user = null;
      }
    }
  }
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BAlarmDbChannel.class);

  /**
   * Holds the server version cached by checkVersion(): null until first asked, Version.ZERO after
   * a failed request.
   */
  private Version serverVersion;

  /**
   * Lazily set by AlarmSecurityCursor.next(Class). It is static, so it is shared by every channel
   * instance.
   */
  static Class bAlarmRecordClass;
  
  /**
   * Loads a class by name. When array is false, it returns the component type of the loaded class.
   * A ClassNotFoundException becomes a NoClassDefFoundError carrying the same message.
   */
  static Class loadClass(String name, boolean array)
  {
    try
    {
      Class candidate = Class.forName(name);
      return array ? candidate : candidate.getComponentType();
    }
    catch(ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }
  
  /**
   * The name passed to the superclass constructor is "alarmdb".
   */
  public BAlarmDbChannel() { super("alarmdb"); }
  
}

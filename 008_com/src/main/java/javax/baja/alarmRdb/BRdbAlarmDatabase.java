/*
 * Stores alarm records as rows of a relational table on an RDBMS device, found by name under the
 * driver container, and keeps each alarm class's total, unacked, open and in-alarm counters in
 * step with those rows. Opening makes sure a schema-version table exists, creates or converts the
 * alarm table when the service allows database initialisation, and then rebuilds the counters from
 * every stored row. Most operations open their own connection through getConnection and close it
 * in a finally block. Append, update and the clear methods change counters after their SQL runs,
 * by comparing record states. Schema upgrades chain SchemaConverter steps that subclasses supply.
 */
package javax.baja.alarmRdb;

import com.tridium.alarmRdb.BAlarmDbResultSetTable;
import com.tridium.rdb.BRdbmsDeprecatedDialect;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.baja.alarm.AlarmException;
import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDriverContainer;
import javax.baja.naming.BOrdList;
import javax.baja.rdb.BRdbms;
import javax.baja.rdb.BRdbmsNetwork;
import javax.baja.rdb.sql.SqlQuery;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

public class BRdbAlarmDatabase extends BAlarmDatabase
{

  /**
   * Lazily filled caches of the class objects passed to getChildren; loadClass fills them the
   * first time clearAllRecords or getRdbms runs.
   */
  static Class alarmClassType;
  static Class rdbmsNetworkType;

  public static final Type TYPE = Sys.loadType(BRdbAlarmDatabase.class );

  /**
   * Resolved once for each instance. The cast requires the registered alarm service to be a
   * BRdbAlarmService, or construction throws ClassCastException. Every method reads the table
   * names, driver name and init flag from it.
   */
  BRdbAlarmService alarmService = (BRdbAlarmService)Sys.getService( BAlarmService.TYPE );

  public BRdbAlarmDatabase()
  {
    // Publishes getSchemaVersion to the service; this is 0 unless a subclass overrides it.
    alarmService.setSchemaVersion( getSchemaVersion() );
  }

  protected void doOpen() throws IOException
  {
    // Runs first so that the schema-version table exists before getDbSchemaVersion reads from it.
    init();

    // The type spec string is the key of this database's row in the schema table, so each database
    // type records its own version.
    String id = getType().getTypeSpec().toString();
    int schemaVersion = getSchemaVersion();

    Statement stmt = null;
    Connection con = null;

    // The alarm table is created or converted only when the service's initRdb flag is set;
    // otherwise the table must already exist for the counting query below.
    if( alarmService.getInitRdb() )
    {
      try
      {
        con = getConnection();
        stmt = con.createStatement();

        int dbSchemaVersion = getDbSchemaVersion( stmt, id );

        // A result of -1 means there is no row for this id, or the query failed. Either way the
        // database is treated as new: the table and its indexes are created, then the version is
        // recorded, for example (id, 0).
        if( dbSchemaVersion == -1 )
        {
          createAlarmRecordTable( stmt );
          setDbSchemaVersion( stmt, id, schemaVersion );
        }
        else if( dbSchemaVersion != schemaVersion )
        {
          // If no chain of converters reaches the current version, convert throws. That becomes an
          // IOException here, so open fails before the counters are rebuilt.
          convert( stmt, dbSchemaVersion, con );
          setDbSchemaVersion( stmt, id, schemaVersion );
        }

      }
      catch(Exception exception) 
      {
        exception.printStackTrace();
        throw new IOException(exception.toString() );
      }
      finally
      {
        closeStatement( stmt );
        closeConnection( con );
      }
    }
    // This phase runs whatever the init flag is. It adds each stored row to its class counters,
    // starting from the values the classes already hold.
    ResultSet rs = null;
    try
    {
      con = getConnection();
      stmt = con.createStatement();
      rs = stmt.executeQuery( "SELECT ALARMCLASS, SOURCESTATE, ACKSTATE FROM "+alarmService.getAlarmTableName() );
      while( rs.next() )
      {
        String value = rs.getString( 1 );
        BAlarmClass alarmClass = (BAlarmClass)alarmService.lookupAlarmClass( value );

        BSourceState sourceState = BSourceState.make(rs.getString(2));
        BAckState ackState = BAckState.make(rs.getString(3));
        // A row is counted only when the class returned by the lookup has exactly the stored name.
        // Rows whose name resolves to some other class are skipped.
        if( alarmClass.getName().equals(value) )
        {
          alarmClass.setTotalAlarmCount( alarmClass.getTotalAlarmCount()+1 );
          // Unacked counts any state other than acked, so ackPending counts. Open means not normal
          // or unacked, and in-alarm means not normal. Example: (offnormal, ackPending) adds 1 to
          // all four counters; (normal, acked) adds only to total.
          if( ackState != BAckState.acked )
            alarmClass.setUnackedAlarmCount( alarmClass.getUnackedAlarmCount()+1 );
          if( sourceState != BSourceState.normal || ackState == BAckState.unacked )
            alarmClass.setOpenAlarmCount( alarmClass.getOpenAlarmCount() +1 );
          if( sourceState != BSourceState.normal )
            alarmClass.setInAlarmCount( alarmClass.getInAlarmCount() +1 );
        }
      }
    }
    catch(Exception exception) 
    {
      exception.printStackTrace();
      // A read failure is printed and open returns normally, so the counters may be only partly
      // rebuilt.
      return;
    }
    finally
    {
      if( rs!=null )
      {
        try { rs.close(); } catch(Exception exception) { exception.printStackTrace(); }
      }
      closeConnection( con );
    }
  }

  /**
   * Rows are written at once by append and update, so there is nothing here to save, flush or
   * close.
   */
  protected void doSave() throws IOException
  {
  }

  protected void doFlush() throws IOException
  {
  }

  protected void doClose()
  {
  }

  /**
   * Ignores null and logs, rather than throws, any error while closing. Callers can use it in
   * finally blocks without hiding the exception that is already propagating.
   */
  protected void closeConnection(Connection con)
  {
    Connection connection = con;
    if( connection == null )
      return;

    try
    {
      // The result is discarded, and any exception from this check is swallowed; close is
      // attempted either way.
      connection.isClosed();
    }
    catch(Exception exception)
    {
      // the connection is closed below in any case
    }
    finally
    {
      try
      {
        connection.close();
      }
      catch(Exception e)
      {
        log.error( "Cannot close database connection.", e );
      }
      finally
      {
        // Clears only the local copy; the caller's variable still refers to the connection.
        connection = null;
      }
    }
  }

  /**
   * Resolves the device again on each of its three getRdbms calls. If no device matches the driver
   * name, getRdbms returns null and this throws NullPointerException, which callers catch as a
   * general Exception.
   */
  protected Connection getConnection() throws Exception
  {
    return getRdbms().getConnection( getRdbms().getUserName(), getRdbms().getPassword() );
  }

  public void append(BAlarmRecord alarmrecord)
    throws IOException, AlarmException
  {
    PreparedStatement pstmt = null;
    Connection con = null;

    try
    {
      con = getConnection();

      BRdbmsDeprecatedDialect dialect = BRdbmsDeprecatedDialect.make( getRdbms() );

      // Columns come from a fresh record's properties, the same list createAlarmRecordTable uses.
      // This keeps insert columns matched to the table layout.
      Property[] props = ( new BAlarmRecord() ).getPropertiesArray();

      // Empty arrays mean no columns beyond the record's own properties.
      pstmt = con.prepareStatement( dialect.makeInsertSql( alarmService.getAlarmTableName(), false, props, new String[0] ) );

      pstmt.clearBatch();
      // The batch is cleared, filled by the dialect from the record's property values and run, so
      // exactly one record is written per call.
      dialect.insertRecord( pstmt, alarmrecord, props, new BObject[0], new BFacets[0] );
      pstmt.executeBatch();

      BAlarmClass alarmClass = (BAlarmClass)alarmService.lookupAlarmClass( alarmrecord.getAlarmClass() );
      // Counters change only after the insert succeeds. They use the record's isAcknowledged,
      // isNormal and isOpen predicates.
      if( alarmClass.getName().equals(alarmrecord.getAlarmClass()) )
      {
        alarmClass.setTotalAlarmCount( alarmClass.getTotalAlarmCount()+1 );
        if( !alarmrecord.isAcknowledged() )
          alarmClass.setUnackedAlarmCount( alarmClass.getUnackedAlarmCount()+1 );
        if( !alarmrecord.isNormal() )
          alarmClass.setInAlarmCount( alarmClass.getInAlarmCount() +1 );
        if( alarmrecord.isOpen() )
          alarmClass.setOpenAlarmCount( alarmClass.getOpenAlarmCount() +1 );
      }
    }
    catch ( NoSuchMethodException ex )
    {
      // A NoSuchMethodException from the dialect is reported as a module version mismatch. This
      // module's vendor version is quoted for both modules.
      String s = TYPE.getModule().getVendorVersion().toString();
      throw new AlarmException("alarmRdb module " + s +
      " requires rdb module " + s, ex);
    }
    catch( Exception exception )
    {
      throw new AlarmException( "Cannot append alarm", exception );
    }
    finally
    {
      try
      {
        if( pstmt != null )
          pstmt.close();
      }
      catch( Exception exception1 ){}
      closeConnection( con );
    }
  }

  public void update(BAlarmRecord record)
    throws IOException, AlarmException
  {
    PreparedStatement pstmt = null;
    Connection con = null;

    try
    {
      con = getConnection();
      // The stored row is read on the same connection before it is overwritten, because the
      // counter changes depend on its old state.
      BAlarmRecord oldRecord = getRecord( record.getUuid(), con );
      BRdbmsDeprecatedDialect dialect = BRdbmsDeprecatedDialect.make( getRdbms() );

      Property[] props = ( new BAlarmRecord() ).getPropertiesArray();

      pstmt = con.prepareStatement( dialect.makeUpdateSql(
                                        alarmService.getAlarmTableName(),
                                        props,
                                        new String[0],
                                        "UUID"
                                        )
                                   );

      pstmt.clearBatch();
      // UUID is the key column, so the row with this record's UUID receives the new values.
      dialect.updateRecord( pstmt, record, props, new BObject[0], new BFacets[0], "UUID", record.getUuid() );
      pstmt.executeBatch();

      BAlarmClass alarmClass = (BAlarmClass)alarmService.lookupAlarmClass( record.getAlarmClass() );
      if( alarmClass.getName().equals(record.getAlarmClass()) )
      {
        // Only state transitions change counters, and total stays the same. Unacked moves both
        // ways. Open and in-alarm only decrease here. Example: old unacked, open and offnormal,
        // new acked, closed and normal gives unacked-1, open-1 and in-alarm-1.
        if( !oldRecord.isAcknowledged() && record.isAcknowledged() )
          alarmClass.setUnackedAlarmCount( alarmClass.getUnackedAlarmCount()-1 );
        else if( oldRecord.isAcknowledged() && !record.isAcknowledged() )
          alarmClass.setUnackedAlarmCount( alarmClass.getUnackedAlarmCount()+1 );
        if( oldRecord.isOpen() && !record.isOpen() )
          alarmClass.setOpenAlarmCount( alarmClass.getOpenAlarmCount()-1 );
        if( !oldRecord.isNormal() && record.isNormal() )
          alarmClass.setInAlarmCount( alarmClass.getInAlarmCount()-1 );
      }
    }
    catch( Exception exception )
    {
      exception.printStackTrace();
      throw new AlarmException( "Cannot update alarm", exception );
    }
    finally
    {
      try
      {
        if( pstmt != null )
          pstmt.close();
      }
      catch( Exception exception1 ){}
      closeConnection( con );
    }
  }

  public int getRecordCount()
  {
    // Stays -1 when the query fails or returns no row, so callers can tell a failure from an empty
    // table.
    int count = -1;
    Statement stmt = null;
    ResultSet rs = null;
    Connection con = null;

    try
    {
      con = getConnection();
      String sql = "SELECT count(*) FROM "+alarmService.getAlarmTableName();
      log.trace( sql );

      stmt = con.createStatement();
      rs = stmt.executeQuery( sql );

      if( rs.next() )
        count = rs.getInt( 1 );
    }
    catch( Exception exception )
    {
      log.error( "Could not get AlarmRecord count", exception );
    }
    finally
    {
      try { if( rs != null ) rs.close(); } catch( Exception exception1 ){}
      try { if( stmt != null ) stmt.close(); } catch( Exception exception1 ){}
      closeConnection( con );
    }

    return count;
  }

  public BAlarmRecord getRecord( BUuid uuid )
    throws IOException
  {
    Connection con = null;
    try
    {
      con = getConnection();
      return getRecord( uuid, con );
    }
    catch( Exception exception )
    {
      throw new IOException( exception );
    }
    finally
    {
      closeConnection( con );
    }
  }

  /**
   * Uses the caller's connection and leaves it open. The UUID goes into the literal in
   * encodeToString form. It returns null when no row matches or when any error occurs; errors are
   * logged, not thrown.
   */
  public BAlarmRecord getRecord( BUuid uuid, Connection con )
    throws IOException
  {
    BAlarmRecord record = null;

    try
    {
      String sql = "SELECT * FROM "+alarmService.getAlarmTableName()+
                   " WHERE UUID='"+uuid.encodeToString()+"'";

      log.trace( sql );

      BAlarmDbResultSetTable table = new BAlarmDbResultSetTable( con, new SqlQuery(sql) );

      if( table.size() > 0 )
        record = (BAlarmRecord)table.get( 0 );
    }
    catch( Exception exception )
    {
      log.error("Could not read AlarmRecord " + uuid, exception );
    }

    return record;
  }

  public Cursor getOpenAlarms() throws IOException
  {
    Connection con = null;
    try
    {
      con = getConnection();
      // Matches alert rows not yet acked, rows not acked that have ACKREQUIRED=1, and rows in any
      // source state other than normal or alert. Example: an acked offnormal row matches the third
      // clause, and an ackPending normal row with ACKREQUIRED=1 matches the second.
      String sql = "SELECT * FROM "+alarmService.getAlarmTableName()+
            " WHERE (SOURCESTATE = 'alert' AND ACKSTATE != 'acked') OR "+
            "((ACKSTATE != 'acked' AND ACKREQUIRED=1) OR "+
            "(SOURCESTATE != 'normal' AND SOURCESTATE != 'alert'))";
      log.trace( sql );

      // The finally block closes the connection after this table and its cursor have been built.
      return new BAlarmDbResultSetTable(con, new SqlQuery(sql)).cursor();
    }
    catch( Exception exception )
    {
      log.error("Could not read Open AlarmRecords", exception);
    }
    finally
    {
      closeConnection(con);
    }
    // Reached only after a failure. It falls back to all rows, unfiltered, and passes on null if
    // scan also fails.
    return scan();
  }

  public Cursor getAckPendingAlarms() throws IOException
  {
    Connection con = null;
    try
    {
      con = getConnection();
      // Only the ackPending state is selected; unacked rows are not included.
      String sql = "SELECT * FROM "+alarmService.getAlarmTableName()+
                   " WHERE ACKSTATE = 'ackPending'";

      log.trace( sql );

      return new BAlarmDbResultSetTable(con, new SqlQuery(sql)).cursor();
    }
    catch( Exception exception )
    {
      log.error("Could not read AckPending AlarmRecords", exception);
    }
    finally
    {
      closeConnection(con);
    }
    return scan();
  }

  public Cursor getAlarmsForSource(BOrdList source) throws IOException
  {
    Connection con = null;
    try
    {
      // The SOURCE column must equal the ord list's full string form exactly; there is no partial
      // matching.
      con = getConnection();
      // quotes in the source ord are doubled to keep the SQL literal intact
      String sql = "SELECT * FROM "+alarmService.getAlarmTableName()+
                   " WHERE SOURCE = '"+String.valueOf(source).replace("'", "''")+"'";
      log.trace( sql );

      return new BAlarmDbResultSetTable( con, new SqlQuery(sql) ).cursor();
    }
    catch( Exception exception )
    {
      log.error("Could not read AckPending AlarmRecords", exception);
    }
    finally
    {
      closeConnection( con );
    }
    return scan();
  }

  public Cursor scan()
    throws IOException, AlarmException
  {
    Connection con = null;
    try
    {
      con = getConnection();
      String sql = "SELECT * FROM "+alarmService.getAlarmTableName();

      log.trace( sql );

      return new BAlarmDbResultSetTable(con, new SqlQuery(sql)).cursor();
    }
    catch( Exception exception )
    {
      log.error("Could not read Open AlarmRecords", exception);
    }
    finally
    {
      closeConnection(con);
    }
    // Returns null on failure. getOpenAlarms, getAckPendingAlarms and getAlarmsForSource return
    // this value when their own query fails.
    return null;
  }

  public Cursor timeQuery( BAbsTime start, BAbsTime end )
    throws IOException, AlarmException
  {
    PreparedStatement pstmt = null;
    Connection con = null;

    try
    {
      con = getConnection();
      BRdbmsDeprecatedDialect dialect = BRdbmsDeprecatedDialect.make( getRdbms() );

      // Both bounds are inclusive. Values are bound through the dialect's loadField, so the times
      // are encoded as the dialect stores TIMESTAMP.
      String sql = "SELECT * FROM "+alarmService.getAlarmTableName()+" where TIMESTAMP >= ? AND TIMESTAMP <= ?";

      pstmt = con.prepareStatement(sql);

      dialect.loadField( pstmt,
                         1,
                         start,
                         BFacets.NULL
                        );

      dialect.loadField( pstmt,
                         2,
                         end,
                         BFacets.NULL
                        );

      // The prepared statement and connection are closed in finally after this cursor is made.
      // Null is returned on failure.
      return new BAlarmDbResultSetTable(pstmt).cursor();
    }
    catch( Exception exception )
    {
      log.error("Could not read Open AlarmRecords", exception);
    }
    finally
    {
      try
      {
        if( pstmt != null )
          pstmt.close();
      }
      catch( Exception exception1 ){}
      closeConnection( con );
    }
    return null;
  }  

  public void clearAllRecords(Context context)
    throws IOException
  {
    Statement stmt = null;
    Connection con = null;

    try
    {
      con = getConnection();

      String sql = "DELETE FROM "+alarmService.getAlarmTableName();
      stmt = con.createStatement();
      stmt.executeUpdate( sql );

      BAlarmClass[] p = null;
      // After the delete, the alarm classes that are children of the service have all four
      // counters set to zero.
      p = (BAlarmClass[])alarmService.getChildren( alarmClassType == null ? (alarmClassType = loadClass("javax.baja.alarm.BAlarmClass")) : alarmClassType );
      for( int i=0; i<p.length; i++ )
      {
        p[i].setTotalAlarmCount( 0 );
        p[i].setUnackedAlarmCount( 0 );
        p[i].setOpenAlarmCount (0 );
        p[i].setInAlarmCount( 0 );
      }
    }
    catch( Exception exception )
    {
      exception.printStackTrace();
      throw new AlarmException( "Cannot delete alarm records", exception );
    }
    finally
    {
      try
      {
        if(stmt != null)
          stmt.close();
      }
      catch(Exception exception1) { }
      closeConnection( con );
    }
  }

  public void clearOldRecords(BAbsTime timestamp, Context context)
    throws IOException
  {
    PreparedStatement pstmt = null;
    PreparedStatement pstmt2 = null;
    Connection con = null;

    try
    {
      con = getConnection();

      BRdbmsDeprecatedDialect dialect = BRdbmsDeprecatedDialect.make( getRdbms() );

      // Rows older than the cutoff are read first so that the counters can be reduced for each
      // one. The delete below uses the same strict less-than test on the same timestamp.
      String sql = "SELECT * FROM "+alarmService.getAlarmTableName()+" WHERE TIMESTAMP < ?";
      pstmt = con.prepareStatement(sql);

      dialect.loadField( pstmt,
                         1,
                         timestamp,
                         BFacets.NULL
                        );

      BAlarmDbResultSetTable table = new BAlarmDbResultSetTable(pstmt);

      // The size is taken before the delete, and the loop walks the rows read before deletion.
      int size = table.size();

      sql = "DELETE FROM "+alarmService.getAlarmTableName()+" WHERE TIMESTAMP < ?";
      pstmt2 = con.prepareStatement(sql);

      dialect.loadField( pstmt2,
                         1,
                         timestamp,
                         BFacets.NULL
                        );

      pstmt2.executeUpdate();

      // Example: removing an acked normal row and an unacked, open, offnormal row gives total-2,
      // unacked-1, open-1 and in-alarm-1.
      for( int i = 0; i < size; i++ )
      {
        BAlarmRecord record = (BAlarmRecord)table.get( i );
        BAlarmClass alarmClass = (BAlarmClass)alarmService.lookupAlarmClass( record.getAlarmClass() );
        if( alarmClass.getName().equals(record.getAlarmClass()) )
        {
          alarmClass.setTotalAlarmCount( alarmClass.getTotalAlarmCount()-1 );
          if( !record.isAcknowledged() )
            alarmClass.setUnackedAlarmCount( alarmClass.getUnackedAlarmCount()-1 );
          if( record.isOpen() )
            alarmClass.setOpenAlarmCount( alarmClass.getOpenAlarmCount() -1 );
          if( !record.isNormal() )
            alarmClass.setInAlarmCount( alarmClass.getInAlarmCount() -1 );
        }
      }
    }
    catch( Exception exception )
    {
      exception.printStackTrace();
      throw new AlarmException( "Cannot delete alarm records", exception );
    }
    finally
    {
      try
      {
        if(pstmt != null)
          pstmt.close();
      }
      catch(Exception exception1) { }
      try
      {
        if(pstmt2 != null)
          pstmt2.close();
      }
      catch(Exception exception1) { }
      closeConnection( con );
    }
  }

  public void clearRecord( BUuid id, Context context )
    throws IOException
  {
    Statement stmt = null;
    Connection con = null;

    try
    {
      // A null or null-valued UUID returns before any connection is opened, and nothing changes.
      if( id == null || id.isNull() )
        return;
      con = getConnection();

      // The row is read before it is deleted, because the counter changes below depend on its
      // states.
      BAlarmRecord record = getRecord( id, con );
      String sql = "DELETE FROM "+alarmService.getAlarmTableName()+" WHERE UUID = '"+id.toString()+"'";
      stmt = con.createStatement();
      stmt.executeUpdate( sql );

      BAlarmClass alarmClass = (BAlarmClass)alarmService.lookupAlarmClass( record.getAlarmClass() );
      if( alarmClass.getName().equals(record.getAlarmClass()) )
      {
        alarmClass.setTotalAlarmCount( alarmClass.getTotalAlarmCount()-1 );
        if( !record.isAcknowledged() )
          alarmClass.setUnackedAlarmCount( alarmClass.getUnackedAlarmCount()-1 );
        if( record.isOpen() )
          alarmClass.setOpenAlarmCount( alarmClass.getOpenAlarmCount() -1 );
        if( !record.isNormal() )
          alarmClass.setInAlarmCount( alarmClass.getInAlarmCount() -1 );
      }
    }
    catch( Exception exception )
    {
      exception.printStackTrace();
      throw new AlarmException( "Cannot delete alarm records", exception );
    }
    finally
    {
      try
      {
        if(stmt != null)
          stmt.close();
      }
      catch(Exception exception1) { }
      closeConnection( con );
    }
  }

  private BRdbms getRdbms()
  {
    // Walks every RDBMS network under the driver container and returns the first device whose name
    // equals the service's driver name. It returns null when none matches. The cast requires that
    // device to be a BRdbms.
    String driver = alarmService.getDriver();

    BDevice devices[];
    BRdbmsNetwork networks[] = null;

    networks = (BRdbmsNetwork[])((BDriverContainer)Sys.getService(BDriverContainer.TYPE))
      .getChildren((rdbmsNetworkType == null ?
      (rdbmsNetworkType = loadClass("javax.baja.rdb.BRdbmsNetwork")) : rdbmsNetworkType));
    for( int i=0; i<networks.length; i++ )
    {
      devices = networks[i].getDevices();
      for( int j=0; j<devices.length; j++ )
        if( devices[j].getName().equals(driver) )
          return (BRdbms)devices[j];
    }
    return null;
  }

  /**
   * Base version 0. Subclasses that raise it must also supply converters through
   * getSchemaConverters.
   */
  public int getSchemaVersion()
  {
    return 0;
  }

  /**
   * Returns the stored version for id, or -1 when there is no row or the query fails. Failures are
   * printed, not thrown. Only the result set is closed, so the caller can reuse the statement.
   */
  public int getDbSchemaVersion(Statement statement, String id)
    throws SQLException
  {
    ResultSet rs = null;
    try
    {
      String sql = "SELECT VERSION FROM "+alarmService.getSchemaTableName()+
                   " WHERE ID = '"+id+"'";

      log.trace( sql );

      rs = statement.executeQuery( sql );

      int r = -1;
      if( rs.next() )
      {
        r = rs.getInt( 1 );
      }
      return r;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return -1;
    }
    finally
    {
      try
      {
        if( rs != null )
          rs.close();
      }
      catch(Exception exception1) { }
    }
  }

  public void setDbSchemaVersion(Statement statement, String id, int version)
    throws SQLException
  {
    String sql = null;
    // Looks the row up first and inserts it when it is absent, otherwise updates it. The id and
    // version are concatenated into the SQL text.
    if( getDbSchemaVersion(statement, id) == -1 )
    {
      sql = "INSERT INTO "+alarmService.getSchemaTableName()+" (ID, VERSION) VALUES "+
            "('"+id+"', "+version+")";
    }
    else
    {
      sql = "UPDATE "+alarmService.getSchemaTableName()+
            " SET VERSION = "+version+
            " WHERE ID = '"+id+"'";
    }
    statement.executeUpdate(sql);
  }

  /**
   * Ignores null and logs close errors instead of throwing them, the same as closeConnection.
   */
  public static void closeStatement( Statement stmt )
  {
    Statement statement = stmt;
    if( statement == null )
      return;

    try
    {
      statement.close();
    }
    catch( Exception exception )
    {
      log.error( "Cannot close statement.", exception );
    }
  }

  private void init()
  {
    Statement stmt = null;
    BRdbmsDeprecatedDialect dialect = null;

    try
    {
      // Probes the schema table with count(*). An SQLException from that query is taken to mean
      // the table is missing.
      Connection connection = getRdbms().getConnection( getRdbms().getUserName(), getRdbms().getPassword() );
      stmt = connection.createStatement();
      dialect = BRdbmsDeprecatedDialect.make( getRdbms() );

      try
      {
        String sql = "SELECT count(*) FROM "+
                      alarmService.getSchemaTableName();

        log.trace( sql );

        ResultSet rs = stmt.executeQuery( sql );
        try
        {
          rs.close();
        }
        catch( Exception e )
        {
          e.printStackTrace();
        }
      }
      catch( SQLException e )
      {
        // the schema table does not exist yet
        if( alarmService.getInitRdb() )
        {
          // Builds the schema table with a string ID as primary key and an integer VERSION, using
          // the SQL types the dialect chooses for those Baja types.
          String sql = "CREATE TABLE "+alarmService.getSchemaTableName()+
                       " (ID "+dialect.getSqlType( BString.TYPE, null )+
                       " PRIMARY KEY NOT NULL, VERSION "+dialect.getSqlType( BInteger.TYPE, null )+")";

          log.trace( sql );

          stmt.executeUpdate(sql);
        }
      }
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
      return;
    }
    finally
    {
      close();
    }
  }

  public void createAlarmRecordTable(Statement statement)
    throws SQLException
  {
    BRdbmsDeprecatedDialect dialect = BRdbmsDeprecatedDialect.make( getRdbms() );
    Property[] props = ( new BAlarmRecord() ).getPropertiesArray();
    String tableName = alarmService.getAlarmTableName();

    // The table's columns come from the record's property list. Three indexes follow, named after
    // the table; for a table ALARMS they are IDX_ALARMS_UUID, IDX_ALARMS_TIMESTAMP and
    // IDX_ALARMS_ACKSTATE.
    statement.executeUpdate(
      dialect.makeCreateTableSql( tableName, false, props, new String[0], new Type[0], new BFacets[0] )
    );

    // index UUID
    StringBuffer sql = new StringBuffer();
    sql.append( "CREATE INDEX " );
    sql.append( "IDX_" ).append( tableName ).append( "_UUID ON " );
    sql.append( tableName );
    sql.append( "(UUID)" );

    statement.executeUpdate( sql.toString() );

    // index TIMESTAMP
    StringBuffer sql1 = new StringBuffer(  );
    sql1.append("CREATE INDEX ");
    sql1.append("IDX_").append(tableName).append("_TIMESTAMP ON ");
    sql1.append(tableName);
    sql1.append("(TIMESTAMP)");
    statement.executeUpdate(sql1.toString());

    // index ACKSTATE
    StringBuffer sql2 = new StringBuffer(  );
    sql2.append("CREATE INDEX ");
    sql2.append("IDX_").append(tableName).append("_ACKSTATE ON ");
    sql2.append(tableName);
    sql2.append("(ACKSTATE)");
    statement.executeUpdate(sql2.toString());
  }

  public void convert( Statement statement, int fromVersion, Connection con )
    throws Exception
  {
    // Example: with converters 0→1, 0→2 and 2→3 and a target of 3, the steps run 0→2 and then 2→3;
    // from 3 nothing matches and the loop ends. With only 0→1 present, no converter starts at 1,
    // so it throws.
    int dbSchemaVersion = fromVersion;
    SchemaConverter[] converters = getSchemaConverters();

    // repeatedly apply the converter that goes furthest from the current version
    for( SchemaConverter converter = null; true; converter = null )
    {
      for( int i=0; i<converters.length; i++ )
      {
        // A converter qualifies when it starts at the current version and changes it. When several
        // qualify, the one with the highest target wins. Excluding from==to stops a no-op step
        // from repeating forever.
        if( converters[i].getFromVersion() == dbSchemaVersion &&
            converters[i].getFromVersion() != converters[i].getToVersion() &&
            (converter==null || converters[i].getToVersion() > converter.getToVersion()))
        {
          converter = converters[i];
        }
      }

      // No further step is possible. This is success only if the chain has reached
      // getSchemaVersion.
      if( converter == null )
      {
        if( dbSchemaVersion != getSchemaVersion() )
          throw new Exception("Cannot convert from version "+dbSchemaVersion+" to version "+getSchemaVersion() );

        break;
      }

      log.message( getType()+": converting schema: "+
                         converter.getFromVersion()+
                         " -> "+converter.getToVersion()
                        );

      // Runs the step on the caller's statement and connection, then advances the current version
      // to the step's target.
      converter.convert( statement, con );
      dbSchemaVersion = converter.getToVersion();
    }
  }

  protected SchemaConverter[] getSchemaConverters()
  {
    // There are no converters by default. Any stored version that differs from getSchemaVersion
    // therefore makes convert throw, and doOpen fails.
    return new SchemaConverter[0];
  }

  public Type getType()
  {
    return TYPE;
  }

  /**
   * One schema upgrade step between two versions. convert applies it with the SQL objects supplied
   * by the caller.
   */
  public static interface SchemaConverter
  {

    public abstract int getFromVersion();
    public abstract int getToVersion();
    public abstract void convert(Statement stmt, Connection con) throws Exception;

  }

  /**
   * Turns a missing class into NoClassDefFoundError.
   */
  static Class loadClass( String name )
  {
    try
    {
      // Called only when a static cache field is still null, so each class is looked up once per
      // field.
      return Class.forName( name );
    }
    catch( ClassNotFoundException e )
    {
      throw new NoClassDefFoundError( e.getMessage ());
    }
  }
}

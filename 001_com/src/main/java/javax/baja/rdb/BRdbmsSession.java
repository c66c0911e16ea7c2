package javax.baja.rdb;

import java.sql.Connection;
import java.sql.SQLException;

import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BSession;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRdbmsSession is a session with a database of a host, as its rdbms scheme
 * names it (the ord's query): connect logs in with the database the scheme
 * makes for the host and query; a refused login is an
 * AuthenticationException. Ords after it (sql:) run on that database.
 */
public class BRdbmsSession
  extends BSession
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsSession.class);

  /** A session of the scheme with the database of the host and query. */
  public static BRdbmsSession make(BHost host, RdbmsQuery query, BRdbmsScheme scheme)
  {
    return new BRdbmsSession(host, query, scheme);
  }

  protected BRdbmsSession(BHost host, RdbmsQuery query, BRdbmsScheme scheme)
  {
    // The nav name comes from the query, so sessions to one host differ by their query.
    super(query.getNavName());
    this.host = host;
    this.query = query;
    this.scheme = scheme;
  }

  public BHost getHost() { return host; }
  public RdbmsQuery getQuery() { return query; }
  public BRdbmsScheme getScheme() { return scheme; }

  /** The database of this session (made when it connects). */
  public BRdbms getDatabase() { return database; }

  /**
   * The query text is the ord within the host.
   */
  public BOrd getOrdInHost() { return BOrd.make(query.toString()); }

  public BOrd getNavOrd() { return BOrd.make(host.getNavOrd(), getOrdInHost()); }

  public String getHostName() { return host.getNavName(); }

  public boolean isConnected() { return database != null; }

  /**
   * Log in to the database and out again: the session is connected when
   * the database takes its login.
   */
  public synchronized void connect()
    throws Exception
  {
    // A new database object is made on each connect. A failed login leaves any earlier database in
    // place.
    BRdbms db = scheme.newDatabase(host, query);
    try (Connection c = db.getConnection())
    {
      // database is set only after the login is taken, so isConnected means a login worked. The
      // connection itself closes at once, and later ords open their own.
      database = db;
    }
    catch (SQLException e)
    {
      // SQL state class 28: invalid authorization
      if (e.getSQLState() != null && e.getSQLState().startsWith("28"))
        throw new AuthenticationException(e.getMessage(), e, null);
      // Other SQL failures, such as a server that is down or an unknown database, pass through
      // unchanged.
      throw e;
    }
  }

  public synchronized void disconnect()
  {
    // This only forgets the database; no connection is held open.
    database = null;
  }

  private final BHost host;
  private final RdbmsQuery query;
  private final BRdbmsScheme scheme;
  private BRdbms database;
}

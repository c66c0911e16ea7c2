/*
 * Hands out database connections from a fixed number of slots, creating each slot's connection on
 * first use. get blocks on the pool's monitor until a slot is free, claims it, then opens or
 * reuses its connection outside the lock with auto-commit off. free commits, turns auto-commit
 * back on and releases the slot found by identity, waking waiting threads. The constructor used
 * fixes where connections come from, and a callback set before connections are made sees each new
 * one.
 */
package com.tridium.eas.util;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.baja.log.Log;

import net.sourceforge.jtds.jdbcx.JtdsDataSource;
import net.sourceforge.jtds.jdbcx.PooledConnection;

import oracle.jdbc.pool.OracleConnectionPoolDataSource;

public class ConnectionPool
{
  /**
   * Parallel slot arrays: pool[i] is null until its connection is first made or after it was found
   * closed, and used[i] marks it as handed out.
   */
  private Connection pool[];
  private boolean used[];
  private String url = null;
  private String user = null;
  private String password = null;
  private NewConnectionCallback cb;
  private JtdsDataSource sqlDs = null;
  private OracleConnectionPoolDataSource oracleDs = null;
  private static final Log log = Log.getLog( "eas" );

  /**
  * Constructor for ConnectionPool.
  */
  public ConnectionPool( String url, String user, String password, int numConnections )
  {
    pool = new Connection[numConnections];
    used = new boolean[numConnections];
    this.url = url;
    this.user = user;
    this.password = password;
  }


  public ConnectionPool( JtdsDataSource sqlDs, int numConnections )
  {
    this.sqlDs = sqlDs;
    pool = new Connection[numConnections];
    used = new boolean[numConnections];
  }

  public ConnectionPool( OracleConnectionPoolDataSource ds, int numConnections )
  {
    this.oracleDs = ds;
    pool = new Connection[numConnections];
    used = new boolean[numConnections];
  }

  /**
  * Returns a new connection that will be added to the pool.
  * @return Connection
  */

  public Connection newConnection() throws SQLException
  {
    // A jTDS data source wins, then Oracle, then DriverManager with the stored URL and
    // credentials; the callback runs on every new connection.
    Connection c = null;
    if( sqlDs != null )
    {
      PooledConnection pc = new PooledConnection( sqlDs.getConnection() );
      c = pc.getConnection();
    }
    else if( oracleDs != null )
    {
      c = oracleDs.getPooledConnection().getConnection();
    }
    else
    {
      c = DriverManager.getConnection( url, user, password );
    }
    if( cb != null )
    {
      cb.newConnection( c );
    }
    return c;
  }

  public interface NewConnectionCallback
  {
    public void newConnection( Connection c ) throws SQLException;
  }

  /**
  * Gets a connection from the pool.
  * If none is unused it waits until one is freed.
  * @return Connection
  */
  public Connection get() throws SQLException, InterruptedException
  {
    int u = -1;

    synchronized( this )
    {
      while( ( u = getNextUnused() ) == -1 )
      {
        wait();
      }

      // Claiming the slot under the lock lets the slow connection work below run unlocked while no
      // other thread can take slot u.
      used[u] = true;
    }

    try
    {
      if( pool[u] == null )
      {
        pool[u] = newConnection();
      }
      pool[u].setAutoCommit( false );
    }
    catch( SQLException e )
    {
      // On failure the slot is released and waiters are woken, so a failed open does not leave the
      // slot marked used.
      synchronized( this )
      {
        used[u] = false;
        notifyAll();
      }
      throw e;
    }
    return( pool[u] );
  }

  /**
  * Finds an unused connection in the pool.
  * @return int pool index or -1 for none available
  */
  private int getNextUnused()
  {
    for( int i = 0; i < used.length; i++ )
    {
      if( !used[i] )
      {
        return i;
      }
    }
    return -1;
  }

  /*
  * Frees a connection back into the pool and wakes up waiting threads.
  */
  public void free( Connection connection ) throws SQLException
  {
    // Commit and auto-commit reset happen before the lock is taken; a failure there is rethrown
    // only after the slot is released.
    boolean c = connection.isClosed();
    SQLException err = null;

    if( c )
    {
      log.warning( "Closed pooled connection" );
    }
    else
    {
      try
      {
        connection.commit();
        connection.setAutoCommit( true );
      }
      catch( SQLException e )
      {
        err = e;
      }
    }

    synchronized( this )
    {
      for( int i = 0; i < pool.length; i++ )
      {
        if( pool[i] == connection )
        {
          if( c )
          {
            // A closed connection's slot is emptied so the next get that claims it creates a fresh
            // one.
            pool[i] = null;
          }
          used[i] = false;

          notifyAll();

          if( err != null )
          {
            throw err;
          }
          return;
        }
      }
    }

    if( err != null )
    {
      throw err;
    }

    // Reached only when no slot holds this exact connection; a commit failure is thrown in
    // preference to this exception.
    throw new IllegalArgumentException( "Connection not in pool" );
  }

  public void setNewConnectionCallback( NewConnectionCallback cb )
  {
    this.cb = cb;
  }

  /*
  * Closes all connections in the pool.
  */
  public void closeAll() throws SQLException
  {
    for( int i = 0; i < pool.length; i++ )
    {
      if( pool[i] != null )
      {
        pool[i].close();
      }
    }
  }

  public void dump()
  {
    PrintWriter pw = new PrintWriter( System.out );

    dump( pw );
    pw.flush();
  }

  public void dump( PrintWriter pw )
  {
    for( int i = 0; i < pool.length; i++ )
    {
      // Indices under 10 get a leading space so the columns line up.
      String n = ( i < 10 ) ? ( " " + i ) : String.valueOf( i );
      if( used[i] )
      {
        pw.println( "    " + n + " used: " + pool[i] );
      }
      else
      {
        pw.println( "    " + n + " free: " + pool[i] );
      }
    }
  }
}

package com.tridium.rdb;

import java.sql.Connection;
import java.sql.SQLException;

import javax.baja.log.Log;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * Base class for all RDBMS connection pool implementations.
 */
public abstract class BAbstractConnectionPool extends BComponent
{
  /*-
  class BAbstractConnectionPool
  {
    properties
    {
      // Provides summary information on the connection pool.
      maxActive:   int   = 30
      maxIdle:     int   = 10
      maxWait:     int   = 5000
      loginTimeout: int  = 0 // 0 disables timeout

      updatePeriod: BRelTime = BRelTime.make(1000)

      numActive:   int   = 0 default { readonly = true transient = true }
      peakNumActive:   int   = 0 default { readonly = true transient = true }
      numIdle:     int   = 0 default { readonly = true transient = true }
    }

    actions
    {
      // updates the stats on the number of connections
      updateConnectionStats()
    }
  }
  */
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  
  // Property "maxActive"
  public static final Property maxActive = newProperty(0, 30, null);
  public int getMaxActive() { return getInt(maxActive); }
  public void setMaxActive(int v) { setInt(maxActive, v, null); }
  
  // Property "maxIdle"
  public static final Property maxIdle = newProperty(0, 10, null);
  public int getMaxIdle() { return getInt(maxIdle); }
  public void setMaxIdle(int v) { setInt(maxIdle, v, null); }
  
  // Property "maxWait"
  public static final Property maxWait = newProperty(0, 5000, null);
  public int getMaxWait() { return getInt(maxWait); }
  public void setMaxWait(int v) { setInt(maxWait, v, null); }
  
  // Property "loginTimeout"
  public static final Property loginTimeout = newProperty(0, 0, null);
  public int getLoginTimeout() { return getInt(loginTimeout); }
  public void setLoginTimeout(int v) { setInt(loginTimeout, v, null); }
  
  // Property "updatePeriod"
  public static final Property updatePeriod = newProperty(0, BRelTime.make(1000), null);
  public BRelTime getUpdatePeriod() { return (BRelTime)get(updatePeriod); }
  public void setUpdatePeriod(BRelTime v) { set(updatePeriod, v, null); }
  
  // Property "numActive"
  public static final Property numActive = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);
  public int getNumActive() { return getInt(numActive); }
  public void setNumActive(int v) { setInt(numActive, v, null); }
  
  // Property "peakNumActive"
  public static final Property peakNumActive = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);
  public int getPeakNumActive() { return getInt(peakNumActive); }
  public void setPeakNumActive(int v) { setInt(peakNumActive, v, null); }
  
  // Property "numIdle"
  public static final Property numIdle = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);
  public int getNumIdle() { return getInt(numIdle); }
  public void setNumIdle(int v) { setInt(numIdle, v, null); }
  
  // Action "updateConnectionStats"
  public static final Action updateConnectionStats = newAction(0, null);
  public void updateConnectionStats() { invoke(updateConnectionStats, null, null); }
  
  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractConnectionPool.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final Log LOG  = Log.getLog("rdb");

  /**
   * Handle of the periodic stats refresh; set on subscribe or when updatePeriod changes while
   * running, cancelled on unsubscribe.
   */
  private Clock.Ticket updateTicket;

////////////////////////////////////////////////////////////////
// Inheritance methods
////////////////////////////////////////////////////////////////

  public void changed(Property property, Context context)
  {
    super.changed(property, context);
    // Changes made before the component is running schedule nothing; subscribed() sets up the
    // timer later.
    if (!isRunning()) return;

    if (property == BAbstractConnectionPool.updatePeriod)
    {
      // Cancel the old timer first so that two periodic updates never run side by side after a
      // period change.
      if (updateTicket != null)
        updateTicket.cancel();

      updateTicket =
        Clock.schedulePeriodically(
          this,
          getUpdatePeriod(),
          updateConnectionStats,
          null);
    }
  }

////////////////////////////////////////////////////////////////
// Object methods
////////////////////////////////////////////////////////////////

  public void subscribed()
  {
    // Each subscription starts a periodic updateConnectionStats invocation at updatePeriod, 1000
    // ms by default.
    updateTicket = Clock.schedulePeriodically(
      this,
      getUpdatePeriod(),
      updateConnectionStats,
      null);
  }

  public void unsubscribed()
  {
    // The ticket is kept after cancel, so a later changed() cancels it again before replacing it.
    if (updateTicket != null)
      updateTicket.cancel();
  }

////////////////////////////////////////////////////////////////
// Public methods
////////////////////////////////////////////////////////////////

  /*
   * Updates the connection statistics on the database connection pool.
   */
  public abstract void doUpdateConnectionStats();

  /*
   * Checks a connection out of the connection pool. If no connection is
   * obtained within the login timeout duration then a BajaRuntimeException
   * is thrown.
   */
  public final Connection getConnection(String username, String password)
    throws SQLException
  {
    // The value is passed to lock.wait, so it is in milliseconds; 0 means wait without limit.
    int timeout = getLoginTimeout();
    LOG.trace("pool.getConnection, timeout: "+timeout);

    if(timeout < 0)
      throw new BajaRuntimeException("loginTimeout cannot be less than zero.");

    // if there is no timeout then we call obtainConnection directly
    if(timeout == 0)
    {
      // Holding the pool lock means only one caller at a time runs obtainConnection, the same rule
      // the producer thread keeps.
      synchronized(lock)
      {
        return obtainConnection(username, password);
      }
    }

    // Create a thread that will attempt to retrieve a connection from the pool.
    Producer p =  new Producer(this, username, password);

    // Producer extends Thread but is wrapped in a new Thread here; only its run() is used, on the
    // wrapping thread.
    Thread producer = new Thread(p);
    producer.start();

    // wait until the producer has had a chance to work
    boolean done;
    synchronized(lock)
    {
      long deadline = System.currentTimeMillis() + timeout;
      try
      {
        // The producer can only notify while holding the lock, so it cannot finish before this
        // wait starts releasing it. The wait also ends on timeout or a spurious wakeup, so the
        // finished flag below is what decides the outcome.
        long remaining = timeout;
        while(!p.isFinished() && remaining > 0)
        {
          lock.wait(remaining);
          remaining = deadline - System.currentTimeMillis();
        }
      }
      catch(InterruptedException e)
      {
      }
      done = p.isFinished();
      if(!done)
        p.abandoned = true;
    }

    // check for failure
    if(!done)
    {
      // On timeout the producer thread keeps running, and any connection it obtains later is
      // closed instead of being handed to a caller.
      LOG.trace("pool.getConnection, timed out, timeout: "+timeout);
      throw new BajaRuntimeException("pool.getConnection, timed out, timeout: "+timeout);
    }

    // An SQLException from obtainConnection is rethrown on the calling thread; other exceptions
    // stay on the producer thread and show up as a timeout.
    if(p.getException() != null)
      throw p.getException();

    return p.getConnection();
  }

  protected abstract java.sql.Connection obtainConnection(String username, String password)
    throws SQLException;

////////////////////////////////////////////////////////////////
// Private classes and members
////////////////////////////////////////////////////////////////

  private static class Producer extends Thread
  {
    /**
     * Holds one request for a connection and its result; the state is read through synchronized
     * getters after the caller's wait.
     */
    private Producer(BAbstractConnectionPool pool, String username, String password)
    {
      this.pool = pool;
      this.username = username;
      this.password = password;

      this.finished = false;
      this.conn = null;
      this.exception = null;
    }

    public void run()
    {
      try
      {
        synchronized(pool.lock)
        {
          // Done inside pool.lock so that obtainConnection calls from the timed and untimed paths
          // never overlap.
          this.conn = pool.obtainConnection(username, password);
          this.finished = true;
          if(abandoned && conn != null)
            conn.close();

          pool.lock.notifyAll();
        }
      }
      catch(SQLException e)
      {
        synchronized(pool.lock)
        {
          // The caller's getters synchronize on this object, so the result is written under the
          // same monitor.
          synchronized(this)
          {
            this.exception = e;
            this.finished = true;
          }
          pool.lock.notifyAll();
        }
      }
    }

    private synchronized boolean isFinished()
    {
      return this.finished;
    }

    private synchronized SQLException getException()
    {
      return this.exception;
    }

    private synchronized Connection getConnection()
    {
      return this.conn;
    }

    private final BAbstractConnectionPool pool;
    private final String username;
    private final String password;

    private boolean finished;
    private boolean abandoned;
    private SQLException exception;
    private Connection conn;
  }

  /**
   * Monitor for every obtainConnection call and for the producer's completion notice.
   */
  private Object lock = new Object();

}

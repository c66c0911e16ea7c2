/*
 * Point device extension for a Niagara station that reaches the station's fox connections and
 * their "point" channels, runs client and server worker threads, and keeps a registry of proxy
 * extensions. The client worker is re-evaluated on status changes, descendant start and station
 * start, and it runs only while the device is healthy and everything has started. The server
 * worker follows the server connection opening and closing. Each worker is started and stopped
 * under its own lock, and every channel accessor assumes the parent is a BNiagaraStation.
 */
package com.tridium.nd.point;

import com.tridium.fox.sys.BFoxConnection;
import com.tridium.nd.BINiagaraDeviceExt;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nv.point.INiagaraProxyExt;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.driver.BDevice;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.log.Log;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNiagaraPointDeviceExt
  extends BPointDeviceExt implements BINiagaraDeviceExt
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  public BNiagaraPointDeviceExt()
  {
    initFields();
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraPointDeviceExt.class);

////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

  public Type getDeviceType() { return BNiagaraStation.TYPE; }
  public Type getProxyExtType() { return BNiagaraProxyExt.TYPE; }
  public Type getPointFolderType() { return BNiagaraPointFolder.TYPE; }
  /**
   * Any child component is accepted here.
   */
  public boolean isChildLegal(BComponent c) { return true; }

////////////////////////////////////////////////////////////////
// Channels
////////////////////////////////////////////////////////////////

  public final BFoxConnection getClientConnection()
  {
    // Casts the parent, so a parent that is not a BNiagaraStation throws ClassCastException.
    return ((BNiagaraStation)getParent()).getClientConnection();
  }

  public final BPointChannel getClientChannel()
  {
    // Looks up the channel registered as "point" with BPointChannel type on the client connection.
    return (BPointChannel)((BNiagaraStation)getParent()).getClientConnection().getChannels().get("point", BPointChannel.TYPE);
  }

  public final BPointChannel getServerChannel()
  {
    return (BPointChannel)((BNiagaraStation)getParent()).getServerConnection().getChannels().get("point", BPointChannel.TYPE);
  }


  public void updateStatus()
  {
    super.updateStatus();
    // A status change may mark the device as fault, down or disabled, so the client worker is
    // checked again.
    checkClientWorker();
  }

  public void descendantsStarted()
    throws Exception
  {
    super.descendantsStarted();
    // Set before the check, so the first check after startup can launch the worker.
    descendantsStarted = true;
    checkClientWorker();
  }

  public void stationStarted()
    throws Exception
  {
    super.stationStarted();
    checkClientWorker();
  }

  public void stopped()
    throws Exception
  {
    super.stopped();
    // Cleared so that no later check restarts the client worker until descendants start again.
    descendantsStarted = false;
    stopClientWorker();
    stopServerWorker();
  }

  ///////////////////////////////////////////////////////////////
  // client worker
  ///////////////////////////////////////////////////////////////

  private final void checkClientWorker()
  {
    BDevice device = getDevice();
    // Any one condition stops the worker; for example, a healthy, enabled device whose station has
    // not yet started gets stopped.
    if ( device.isFault() || device.isDown() || device.isDisabled() ||
         !descendantsStarted || !Sys.isStationStarted() )
    {
      stopClientWorker();
    }
    else
    {
      startClientWorker();
    }

  }

  private final void startClientWorker()
  {
    synchronized (clientLock)
    {
      try
      {
        // Returns early when a worker already exists, so repeated checks create at most one client
        // worker.
        if (clientWorker != null) return;
        if (log.isTraceOn())
          log.trace(getParent().getName()+".startClientWorker");
      }
      catch (Throwable t)
      {
        // A failure while tracing is printed and does not prevent the worker from being created.
        t.printStackTrace();
      }
      clientWorker = new ClientWorker(this);
      clientWorker.start();
    }
  }

  private final void startServerWorker()
  {
    synchronized (serverLock)
    {
      try
      {
        if (serverWorker != null) return;
        if (log.isTraceOn())
          log.trace(getParent().getName()+".startServerWorker");
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
      serverWorker = new ServerWorker(this);
      serverWorker.start();
    }
  }

  private final void stopClientWorker()
  {
    synchronized (clientLock)
    {
      try
      {
        BNiagaraStation station = (BNiagaraStation)getParent();
        if (log.isTraceOn())
          log.trace(station.getName()+".stopClientWorker");
        // While the client connection is still connected, the method returns here and the existing
        // worker is kept.
        if (station.getClientConnection().isConnected()) return;
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
      try
      {
        if (clientWorker != null)
          clientWorker.kill();
      }
      finally
      {
        // The reference is cleared even if kill throws, so the next start creates a new worker.
        clientWorker = null;
      }
    }
  }

  private final void stopServerWorker()
  {
    synchronized (serverLock)
    {
      try
      {
        BNiagaraStation station = (BNiagaraStation)getParent();
        if (log.isTraceOn())
          log.trace(station.getName()+".stopServerWorker");
        // While the server connection is still connected, the method returns here and the existing
        // server worker is kept.
        if (station.getServerConnection().isConnected()) return;
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
      try
      {
        if (serverWorker != null)
          serverWorker.kill();
      }
      finally
      {
        serverWorker = null;
      }
    }
  }


////////////////////////////////////////////////////////////////
// Client connection
////////////////////////////////////////////////////////////////

  public void clientOpened()
  {
  }

  public void clientClosed()
  {
    // The proxy extensions are gathered outside stateLock, and then each BNiagaraProxyExt is told
    // the session closed while holding stateLock.
    BControlPoint[] v = getPoints();
    BAbstractProxyExt[] exts = new BAbstractProxyExt[v.length];
    for(int i=0; i<v.length; ++i)
      exts[i] = v[i].getProxyExt();

    synchronized (stateLock)
    {
      for(int i=0; i<exts.length; ++i)
        if (exts[i] instanceof BNiagaraProxyExt)
          ((BNiagaraProxyExt)exts[i]).sessionClosed();
    }
  }

////////////////////////////////////////////////////////////////
// Server connection
////////////////////////////////////////////////////////////////

  public void serverOpened() { startServerWorker(); }
  /**
   * Server worker lifetime follows the server connection: it starts on open and stops on close.
   */
  public void serverClosed() { stopServerWorker(); }

////////////////////////////////////////////////////////////////
// Proxy Extension management
////////////////////////////////////////////////////////////////

  /**
   * registerProxyExt adds the given proxy extension to the registry.
   */
  public void registerProxyExt(INiagaraProxyExt c)
  {
    // Synchronizes on the array itself, so register, unregister and snapshot calls do not
    // interleave.
    synchronized (proxyExtArray)
    {
      proxyExtArray.add(c);
    }
  }

  /**
   * unregisterProxyExt removes the given proxy extension from the registry.
   */
  public void unregisterProxyExt(INiagaraProxyExt c)
  {
    synchronized (proxyExtArray)
    {
      proxyExtArray.remove(c);
    }
  }

  /**
   * getProxyExtensions returns a copy of the registered proxy extensions.
   */
  public INiagaraProxyExt[] getProxyExtensions()
  {
    synchronized (proxyExtArray)
    {
      // Built while holding the array's lock and returned as an array typed to INiagaraProxyExt.
      return (INiagaraProxyExt[])(proxyExtArray.copy().trim());
    }
  }

  /** Debug log */
  private static final Log log = Log.getLog("niagara.points");

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /** State mutual exclusion lock */
  public Object stateLock;

  /** Workers for the client and server connections */
  public ClientWorker clientWorker;
  /**
   * Null whenever the corresponding worker is not running; each is replaced only under its
   * matching lock.
   */
  public ServerWorker serverWorker;

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  /** Initialize member fields */
  private final void initFields()
  {
    // Called only from the constructor, so every lock and the registry exist before any callback
    // runs.
    stateLock = new Object();
    descendantsStarted = false;
    proxyExtArray = new Array(INiagaraProxyExt.class);
    serverLock = new Object();
    clientLock = new Object();
  }

  /**
   * True between descendantsStarted and stopped, and it gates whether the client worker may run.
   */
  private boolean descendantsStarted;
  private Array proxyExtArray;

  /**
   * The two separate locks let client and server workers start and stop without blocking each
   * other.
   */
  private Object serverLock;
  private Object clientLock;
}

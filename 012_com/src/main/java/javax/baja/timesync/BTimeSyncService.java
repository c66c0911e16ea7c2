package javax.baja.timesync;

import com.tridium.platform.ntp.BNtpPlatformService;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Date;

import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.log.Log;
import javax.baja.security.AuditEvent;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BIcon;
import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * A TimeSyncService is used to manage local or remote time synchronizing servers.
 *
 */
public class BTimeSyncService extends BAbstractService
  implements BIStatus
{
  
////////////////////////////////////////////////////////////////
// Property "serverEnabled"
///////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>serverEnabled</code> property.
   * @see javax.baja.timesync.BTimeSyncService#getServerEnabled
   * @see javax.baja.timesync.BTimeSyncService#setServerEnabled
   */
  public static final Property serverEnabled = newProperty(0, false, null); 

  /** Getter method for <code>serverEnabled</code> property. */
  public boolean getServerEnabled() { return getBoolean(serverEnabled); }
  /** Setter method for <code>serverEnabled</code> property. */
  public void setServerEnabled(boolean v) { setBoolean(serverEnabled, v, null); }
    
////////////////////////////////////////////////////////////////
// Property "serverPort"
///////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>serverPort</code> property.
   * @see javax.baja.timesync.BTimeSyncService#getServerPort
   * @see javax.baja.timesync.BTimeSyncService#setServerPort
   */
  public static final Property serverPort = newProperty(0, 37, null); 

  /** Getter method for <code>serverPort</code> property. */
  public int getServerPort() { return getInt(serverPort); }
  /** Setter method for <code>serverPort</code> property. */
  public void setServerPort(int v) { setInt(serverPort, v, null); }
    
////////////////////////////////////////////////////////////////
// Property "clientSchedule"
///////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>clientSchedule</code> property.
   * @see javax.baja.timesync.BTimeSyncService#getClientSchedule
   * @see javax.baja.timesync.BTimeSyncService#setClientSchedule
   */
  public static final Property clientSchedule = newProperty(0, new BTimeTrigger(), null); 

  /** Getter method for <code>clientSchedule</code> property. */
  public BTimeTrigger getClientSchedule() { return (BTimeTrigger)get(clientSchedule); }
  /** Setter method for <code>clientSchedule</code> property. */
  public void setClientSchedule(BTimeTrigger v) { set(clientSchedule, v, null); }
    
////////////////////////////////////////////////////////////////
// Property "clientMaxDelta"
///////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>clientMaxDelta</code> property.
   * @see javax.baja.timesync.BTimeSyncService#getClientMaxDelta
   * @see javax.baja.timesync.BTimeSyncService#setClientMaxDelta
   */
  public static final Property clientMaxDelta = newProperty(0, BRelTime.make(2L * 60L * 60L * 1000L), null); 

  /** Getter method for <code>clientMaxDelta</code> property. */
  public BRelTime getClientMaxDelta() { return (BRelTime)get(clientMaxDelta); }
  /** Setter method for <code>clientMaxDelta</code> property. */
  public void setClientMaxDelta(BRelTime v) { set(clientMaxDelta, v, null); }
    
////////////////////////////////////////////////////////////////
// Property "clientMinDelta"
///////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>clientMinDelta</code> property.
   * @see javax.baja.timesync.BTimeSyncService#getClientMinDelta
   * @see javax.baja.timesync.BTimeSyncService#setClientMinDelta
   */
  public static final Property clientMinDelta = newProperty(0, BRelTime.make(5L * 1000L), null); 

  /** Getter method for <code>clientMinDelta</code> property. */
  public BRelTime getClientMinDelta() { return (BRelTime)get(clientMinDelta); }
  /** Setter method for <code>clientMinDelta</code> property. */
  public void setClientMinDelta(BRelTime v) { set(clientMinDelta, v, null); }
    
////////////////////////////////////////////////////////////////
// Property "lastSync"
///////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>lastSync</code> property.
   * @see javax.baja.timesync.BTimeSyncService#getLastSync
   * @see javax.baja.timesync.BTimeSyncService#setLastSync
   */
  public static final Property lastSync = newProperty(4, BAbsTime.NULL, null); 

  /** Getter method for <code>lastSync</code> property. */
  public BAbsTime getLastSync() { return (BAbsTime)get(lastSync); }
  /** Setter method for <code>lastSync</code> property. */
  public void setLastSync(BAbsTime v) { set(lastSync, v, null); }
    

////////////////////////////////////////////////////////////////
// Action "forceSync"
////////////////////////////////////////////////////////////////  
          
  /**
   * Slot for the <code>forceSync</code> action.
   * @see javax.baja.timesync.BTimeSyncService#forceSync()
   */
  public static final Action forceSync = newAction(16, null);
        
          
  /** Invoke the <code>forceSync</code> action. */
  public void forceSync() { invoke(forceSync, null, null); }
            
  
////////////////////////////////////////////////////////////////
// Action "sync"
////////////////////////////////////////////////////////////////  
          
  /**
   * Slot for the <code>sync</code> action.
   * @see javax.baja.timesync.BTimeSyncService#sync()
   */
  public static final Action sync = newAction(16, null);
        
          
  /** Invoke the <code>sync</code> action. */
  public void sync() { invoke(sync, null, null); }
            
  
////////////////////////////////////////////////////////////////
// Topic "clockModified"
////////////////////////////////////////////////////////////////  
  
  /**
   * Slot for the <code>clockModified</code> topic. 
   * Fired after the clock has been adjusted.
   * @see javax.baja.timesync.BTimeSyncService#fireClockModified
   */
  public static final Topic clockModified = newTopic(0, null);
  
  /**
   * Fire an event for the <code>clockModified</code> topic. 
   * @see javax.baja.timesync.BTimeSyncService#clockModified
   */
  public void fireClockModified(BValue event) { fire(clockModified, event, null); }  
  
////////////////////////////////////////////////////////////////
// BComponent Overrides
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BTimeSyncService.class);

  /**
   * Get this object's type.
   */
  public Type getType() { return TYPE; }

  /**
   * Get the icon for the service.
   */
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("clock.png");
  
////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////  

  public void doForceSync() { sync(true); }
  /**
   * A normal sync refuses to move the clock when every delta exceeds clientMaxDelta; the forced
   * sync uses them anyway.
   */
  public void doSync() { sync(false); }

////////////////////////////////////////////////////////////////
// Services
////////////////////////////////////////////////////////////////

  /**
   * Get the service types.
   */
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }
 
////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // Changes applied while decoding are skipped, so loading a saved station does not restart the
    // server or touch client status.
    if (cx != Context.decoding)
    {
      if (p == enabled)
      {
        boolean disabled = !getEnabled();
        BTimeSyncClient[] clients = clients();
        for(int i = clients.length; --i >= 0;) clients[i].serviceDisabled(disabled);
      }
      // Any of these changes ends the running server socket and binds a new one, which picks up
      // the new port.
      if ((p == serverEnabled) || (p == serverPort) || (p == enabled)) 
      {
        restartServer();
      }
    }
  }
 
////////////////////////////////////////////////////////////////
// BAbstractService
////////////////////////////////////////////////////////////////

  public void serviceStarted() throws Exception
  {
    super.serviceStarted();
    // Each firing of the client schedule invokes the sync action.
    linkTo("clientScheduleLink", getClientSchedule(), BTimeTrigger.fireTrigger, sync);
  }
  
  public void serviceStopped() throws Exception 
  { 
    super.serviceStopped(); 
    stopServer();
  }
  
  public void enabled() { restartServer(); }
  public void disabled() { restartServer(); }
  
////////////////////////////////////////////////////////////////
// Invocation
////////////////////////////////////////////////////////////////
    
  /**
   * Run each action invocation on its own thread.
   */
  public IFuture post(Action a, BValue arg, Context cx)
  {
    Invocation inv = new Invocation(this, a, arg, cx);
    // Each action gets its own thread, so a slow poll of many clients does not block the caller.
    // Overlapping sync runs are stopped by the syncing guard in sync.
    new Thread(inv).start();
    return null;
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  public void restartServer() 
  { 
    stopServer();
    startServer(); 
  } 

  public void started() throws Exception 
  { 
    super.started(); 
    startServer(); 
  }
  
  /**
   * Polls every client in order, averages the deltas, and moves the system clock only when the
   * rules below allow it. One run sets lastSync unless it leaves early on a fault.
   */
  protected void sync(boolean force)
  {
    if (isDisabled()) return;
    
    // guard
    synchronized(this)
    {
      // A second caller returns at once while a sync is running, instead of waiting for it.
      if (syncing) return;
      syncing = true;
    }
    
    try
    {
      // check for NTP
      try
      { 
        // An enabled NTP platform service takes priority over these clients. When it is missing,
        // the RFC 868 clients are used.
        BNtpPlatformService ntpService = (BNtpPlatformService)Sys.getService(BNtpPlatformService.TYPE);
        ntpService.poll();
        if (ntpService.getEnabled())
        {
          clientFault("NTP is in use, RFC 868 clients ignored");
          return;
        }
      }
      catch(ServiceNotFoundException ok) {}
  
      
      // get clients
      log.trace("Beginning client sync");
      BTimeSyncClient[] clients = clients();
      int size = clients.length;
      if (size == 0)
      {
        clientFault("TimeSyncService has no clients");
        return;
      }
      BTimeSyncClient.Report[] reports = new BTimeSyncClient.Report[size];
      
      // poll each server in turn
      
      
      long deltaSum = 0L;
      int validCount = 0;
      
      long filteredDeltaSum = 0L;
      int filteredCount = 0;
      
      long maxDelta = getClientMaxDelta().getMillis();
      
      for(int i = 0; i < size; i++)
      {
        reports[i] = executePoll(clients[i]);
        if (reports[i] == null) continue;
        
        // only use valid readings
        if (Math.abs(reports[i].delta) < maxDelta)
        {
          filteredCount++;
          filteredDeltaSum += reports[i].delta;
        }
        else
          log.trace(clients[i].toPathString() + " exceeded maxClientDelta: " + (reports[i].delta / 1000L) + 's');
        
        deltaSum += reports[i].delta;
        validCount++;
      }
      
      if (validCount == 0)
      {
        clientFault("No clients received a response");
        return;
      }
      
      
      // if we have valid readings use that value
      if (filteredCount > 0)
      {
        // Integer division truncates toward zero, so with deltas of 7 ms and 8 ms the average is 7
        // ms.
        if (filteredDeltaSum != 0L)
          filteredDeltaSum /= filteredCount;
        
        // reset fault condition
        clientOk();

       // adjust time
        if (Math.abs(filteredDeltaSum) > getClientMinDelta().getMillis())
          adjustTime(filteredDeltaSum);
      }
      else if (force)
      {
        if (deltaSum != 0L) deltaSum /= validCount;
        
        // reset fault condition
        clientOk();

       // adjust time
        adjustTime(deltaSum);
      }
      else
      {
        boolean console = false;
        try
        {
          BAbsTime now = Clock.time();
          // This branch applies every large delta only when each check passes. Every client must
          // have answered, lastSync must be later than now, now must be before the year 2000, and
          // all deltas must agree within clientMinDelta. Any failed check throws and ends in a
          // fault.
          if ((clients.length > 0) && (clients.length == validCount))
          {
            if (!getLastSync().isAfter(now)) throw new Exception();
            if (!now.isBefore(BAbsTime.make(2000, BMonth.january, 1))) throw new Exception();

            // verify all servers agree
            long minDelta = getClientMinDelta().getMillis();
            // Compares every pair of reports once. It relies on all entries being non-null, which
            // the validCount check above ensures.
            for(int i = reports.length; --i > 0;)
              for(int j = i; --j >= 0;)
                if (Math.abs(reports[i].delta - reports[j].delta) > minDelta)
                  throw new Exception();
            
            console = true;
          }
        }
        catch (Exception ignore) {}        

        if (console) 
        {
          if (deltaSum != 0L) deltaSum /= validCount;
          
          // reset fault condition
          clientOk();
          
          // adjust time
          adjustTime(deltaSum);
        }
        else
        {
          // validCount is at least 1 here, so this division cannot fail.
          clientFault("Sync delta (" + (deltaSum / validCount / 1000L) + "s) exceeds clientMaxDelta");
        }
      }
      
      // update schedule sync
      setLastSync(Clock.time());
    }
    finally
    {
      // This is cleared in finally, so an early return or an exception still lets the next sync
      // run.
      syncing = false;
    }
  }

  /**
   * Steps the clock by delta milliseconds from the moment of the call, then records the change in
   * the audit log and fires clockModified.
   */
  private final void adjustTime(long delta)
  {
    long before = System.currentTimeMillis();
    long adjusted = before + delta;
    Clock.setTime(BAbsTime.make(adjusted));
    
    // audit event
    String oldTime = new Date(before).toString();
    String newTime = new Date(adjusted).toString();
    Sys.getAuditor().audit(new AuditEvent("Changed", toPathString(), "systemTime", oldTime, newTime, "admin"));
    
    // write a WARNING that the time changed
    log.warning("Timesync changed time from " + oldTime + " to " + newTime); 
    
    // fire topic
    fireClockModified((BValue)null);
  }  
  
  /**
   * Logs a cause only when it is new or differs from the last one, so repeated syncs with the same
   * fault do not flood the log.
   */
  private final void clientFault(String cause)
  {
    if (!clientFault)
      log.warning(cause);
    else if ((cause != null) && (clientFaultString != null))
    {
      if (!cause.equals(clientFaultString))
        log.warning(cause);
    } 
    else
      log.warning(cause);

    clientFault = true;
    clientFaultString = cause;
    updateServiceStatus();
  }

  private final void clientOk()
  {
    clientFault = false;
    clientFaultString = null;
    updateServiceStatus();
  }
  
  private final BTimeSyncClient[] clients()
  {
    // Only direct children are returned.
    return (BTimeSyncClient[])getChildren(BTimeSyncClient.class);
  }

  /**
   * An I/O failure is turned into null, so one unreachable server does not stop the other clients
   * from being polled.
   */
  private final BTimeSyncClient.Report executePoll(BTimeSyncClient client)
  {
    try
    {
      return client.poll();
    }
    catch (IOException ignore) {}
    return null;
  }  
  
////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  /**
   * Create the server on the configured port.
   */
  private final void startServer()
  {
    try
    {
      // The server fault is cleared before the checks below, so a disabled or server-off service
      // does not keep an old bind error.
      serverFault = false;
      serverFaultString = null;
    
      if (isDisabled()) return;
      if (isFatalFault()) return;
      if (!getServerEnabled()) return;
      // The socket is bound only while the component is running. The started callback starts the
      // server once it is.
      if (!isRunning()) return;
      
      server = new Server(getServerPort());
      server.start();
    }
    catch (Exception e)
    {
      serverFault = true;
      serverFaultString = "Failed to start local server: " + e.getMessage();
      log.error("Failed to start local Server on port " + getServerPort(), e);
    }
    finally
    {
      // Runs on every path, including the early returns, so the status always reflects the flags
      // just reset.
      updateServiceStatus();
    }
  }

  /**
   * Stop the server if it is up.
   */
  private final void stopServer()
  {
    if (server == null) return;
    server.kill();
    server = null;
  }
  
  private final void updateServiceStatus()
  {
    // a fatal fault takes precedence
    if (isFatalFault()) return;
    
    // check disabled and fault
    int flags = 0;
    if (!getEnabled()) flags |= BStatus.DISABLED;
    // The bitwise OR evaluates both flags; a fault on either side sets FAULT.
    if (clientFault | serverFault) flags |= BStatus.FAULT;
    setStatus(BStatus.make(flags));
    
    
    // set faultCause
    StringBuffer faultCause = new StringBuffer();
    
    if (clientFault) faultCause.append(clientFaultString);
    if (clientFault && serverFault) faultCause.append("; ");
    if (serverFault) faultCause.append(serverFaultString);
    
    setFaultCause(faultCause.toString());    
  }
  
////////////////////////////////////////////////////////////////
// Server
////////////////////////////////////////////////////////////////
  
  private class Server extends Thread
  {
    public Server(int port) throws IOException
    {
      super("TimeSync Server");
      socket = new DatagramSocket(port);
      // The 500 ms receive timeout lets the loop recheck alive twice a second, so kill takes
      // effect even when no requests arrive.
      socket.setSoTimeout(500);
      alive = true;
    }
    
    public void kill()
    {
      alive = false;
      // Closing the socket also ends a receive that is still blocked, and that exception is
      // ignored because alive is already false. The port is free only once that receive has
      // ended, so the thread is waited for before a new server binds it.
      try { socket.close(); join(); } catch (Exception ignore) {}
    }
    
    public void run()
    {
      log.message("TimeSyncService server started on port " + socket.getLocalPort());
  
      byte[] bytes = new byte[4];
      DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
      while(alive)
      {
        try
        {
          socket.receive(packet);
          
          // RFC 868
          long now = System.currentTimeMillis() / 1000L + EPOCH_DELTA;
          bytes[0] = (byte)((now >>> 24) & 0xFFL);
          bytes[1] = (byte)((now >>> 16) & 0xFFL);
          bytes[2] = (byte)((now >>> 8) & 0xFFL);
          bytes[3] = (byte)(now & 0xFFL);

          // send response
          packet.setData(bytes);
          // The length has to be reset, because receive shrinks it to the size of the incoming
          // datagram.
          packet.setLength(bytes.length);
          socket.send(packet);
        }
        catch (InterruptedIOException ignore) {}
        catch (Exception e)
        {
          // A failure while alive marks the server faulted and ends the loop. The server is not
          // restarted until something calls restartServer.
          if (alive)
          {
            alive = false;
            serverFault = true;
            serverFaultString = "Server - " + e.toString();
            updateServiceStatus();   
            log.error("TimeSyncService server", e);
          }
        }
      }
      log.message("TimeSyncService server stopped on port " + socket.getLocalPort());
    }
    
    private volatile boolean alive;
    private DatagramSocket socket;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  static final Log log = Log.getLog("timesync");

  private boolean clientFault;
  private String clientFaultString;
  private boolean syncing;
  private Server server;
  private boolean serverFault;
  private String serverFaultString;
  
  /** Seconds between 1900-01-01 (RFC 868 epoch) and 1970-01-01. */
  public static final long EPOCH_DELTA = 2208988800L;
  
  private final void init()
  {
    clientFault = false;
    syncing = false;
    serverFault = false;
  }
  
  /** Default constructor. */
  public BTimeSyncService()
  {
    init();
  }
    
}

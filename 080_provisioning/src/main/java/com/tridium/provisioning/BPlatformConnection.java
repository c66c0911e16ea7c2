package com.tridium.provisioning;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonSessionListener;
import com.tridium.platform.daemon.NiagaraPlatformDaemon;
import com.tridium.platform.daemon.message.XmlResponseMessage;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.driver.BDeviceExt;
import javax.baja.driver.ping.BIPingable;
import javax.baja.driver.ping.BPingHealth;
import javax.baja.driver.ping.BPingMonitor;
import javax.baja.platform.PlatformDaemon;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;

/**
 * BPlatformConnection is the platform connection to a niagara station.
 */
public class BPlatformConnection
  extends BDeviceExt
  implements BIMixIn, BIPingable, DaemonSessionListener
{
	////////////////////////////////////////////////////////////////
  // Properties 
  ////////////////////////////////////////////////////////////////

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  /** Slot for the {@code status} property.
   * @see #getStatus
   * @see #setStatus
   */
  public static final Property status = newProperty(75, BStatus.ok, null);
  
  /** Get the {@code status} property.
   * @see #status
   */
  public BStatus getStatus() { return (BStatus)get(status); }
  
  /** Set the {@code status} property.
   * @see #status
   */
  public void setStatus(BStatus v) { set(status, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "faultCause"
  //////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code faultCause} property.
   * @see #getFaultCause
   * @see #setFaultCause
   */
  public static final Property faultCause = newProperty(3, "", null);
  
  /** Get the {@code faultCause} property.
   * @see #faultCause
   */
  public String getFaultCause() { return getString(faultCause); }
  
  /** Set the {@code faultCause} property.
   * @see #faultCause
   */
  public void setFaultCause(String v) { setString(faultCause, v, null); }
  
  //////////////////////////////////////////////////////////////////
  // Property "port"
  //////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code port} property.
   * @see #getPort
   * @see #setPort
   */
  public static final Property port = newProperty(0, 3011, null);
  
  /** Get the {@code port} property.
   * @see #port
   */
  public int getPort() { return getInt(port); }
  
  /** Set the {@code port} property.
   * @see #port
   */
  public void setPort(int v) { setInt(port, v, null); }
  
  //////////////////////////////////////////////////////////////////
  // Property "credentials"
  //////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code credentials} property.
   * @see #getCredentials
   * @see #setCredentials
   */
  public static final Property credentials = newProperty(0, new BUsernameAndPassword("", ""), null);
  
  /** Get the {@code credentials} property.
   * @see #credentials
   */
  public BUsernameAndPassword getCredentials() { return (BUsernameAndPassword)get(credentials); }
  
  /** Set the {@code credentials} property.
   * @see #credentials
   */
  public void setCredentials(BUsernameAndPassword v) { set(credentials, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "health"
  //////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code health} property.
   * @see #getHealth
   * @see #setHealth
   */
  public static final Property health = newProperty(65, new BPingHealth(), null);
  
  /** Get the {@code health} property.
   * @see #health
   */
  public BPingHealth getHealth() { return (BPingHealth)get(health); }
  
  /** Set the {@code health} property.
   * @see #health
   */
  public void setHealth(BPingHealth v) { set(health, v, null); }
  
  //////////////////////////////////////////////////////////////////
  // Property "alarmSourceInfo"
  //////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code alarmSourceInfo} property.
   * @see #getAlarmSourceInfo
   * @see #setAlarmSourceInfo
   */
  public static final Property alarmSourceInfo = newProperty(0, initAlarmSourceInfo(), null);
  
  /** Get the {@code alarmSourceInfo} property.
   * @see #alarmSourceInfo
   */
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }
  
  /** Set the {@code alarmSourceInfo} property.
   * @see #alarmSourceInfo
   */
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }

  //////////////////////////////////////////////////////////////////
  // Property "worker"
  //////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code worker} property.
   * @see #getWorker
   * @see #setWorker
   */
  public static final Property worker = newProperty(4, new BPlatformWorker(), null);
  
  /** Get the {@code worker} property.
   * @see #worker
   */
  public BPlatformWorker getWorker() { return (BPlatformWorker)get(worker); }
  
  /** Set the {@code worker} property.
   * @see #worker
   */
  public void setWorker(BPlatformWorker v) { set(worker, v, null); }
  
  //////////////////////////////////////////////////////////////////
  // Actions
  //////////////////////////////////////////////////////////////////
  
  public static final Action ping = newAction(16, null);
  public void ping() { invoke(ping, null, null); }
  
  public static final Action ackAlarm = newAction(4, new BAlarmRecord(), null);
  public BBoolean ackAlarm(BAlarmRecord v) { return (BBoolean)invoke(ackAlarm, v, null); }
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private static BAlarmSourceInfo initAlarmSourceInfo()
  {
    BAlarmSourceInfo alarmSourceInfo = new BAlarmSourceInfo();
    // The source name joins the display names of the three ancestors above this component, from
    // the outermost to the nearest.
    alarmSourceInfo.setSourceName(BFormat.make("%parent.parent.parent.displayName% %parent.parent.displayName% %parent.displayName%"));
    alarmSourceInfo.setToOffnormalText(BFormat.make("%lexicon(driver:pingFail)%"));
    alarmSourceInfo.setToNormalText(BFormat.make("%lexicon(driver:pingSuccess)%"));
    return alarmSourceInfo;
  }

  /**
   * Default Constructor.
   */
  public BPlatformConnection() {}
  
  public final boolean isDown() { return getStatus().isDown(); }
  public final boolean isDisabled() { return getStatus().isDisabled(); }
  public final boolean isFault() { return getStatus().isFault(); }
  
  /**
   * 0x2 is the fault bit of the status bits. The first cause recorded is kept, and later setFault
   * calls do nothing while the fault is set.
   */
  protected void setFault(String msg)
  {
    if (!getStatus().isFault())
    {
      int newStatus = getStatus().getBits() | 0x2;
      setFaultCause(msg);
      setStatus(BStatus.make(newStatus));
    }
  }
  
  protected void clearFault()
  {
    // The fault is kept while a fatal fault is flagged or while the parent station itself is
    // faulted.
    if (!fatalFault() && getStatus().isFault() && !getNiagaraStation().isFault())
    {
      int newStatus = getStatus().getBits() & ~0x2;
      setFaultCause("");
      setStatus(BStatus.make(newStatus));
    }
  }
  
  /**
   * Is device unoperational
   *
   * @return TRUE - device is in one of unoperational states: down, fatal fault or disabled.
   */  
  public final boolean isUnoperational() { return isDown() || isFatalFault() || isDisabled(); }

  /**
   * Is fatal fault an existing state
   *
   * @return TRUE - Fatal error is an existing state on device
   */
  public final boolean isFatalFault() { return fatalFault(); }
  //////////////////////////////////////////////////////////////////
  // BObject
  //////////////////////////////////////////////////////////////////

  /**
   * Get the type definition of this object.
   */
  public Type getType() { return TYPE; }

  //////////////////////////////////////////////////////////////////
  // BComponent
  //////////////////////////////////////////////////////////////////

  /**
   *  Get the display name of this component in the parent hierarchy.
   */
  public String getDisplayNameInParent(Context cx)
  {
    Lexicon lx = Lexicon.make(TYPE.getModule(), cx);
    return lx.getText("PlatformConnection");
  }

  /**
   * Tell the infrastructure if we can be under the specified parent.  We
   * can only be a child of a BNiagaraStation.
   *
   * @param parent the component object putting this component into its tree
   * @return true means we can be under this parent, false means we cannot
   */
  public boolean isParentLegal(BComponent parent)
  {
    // Status, faults and the session all depend on the parent being a station, because
    // getNiagaraStation casts the device to that type.
    return (parent instanceof BNiagaraStation);
  }

  //////////////////////////////////////////////////////////////////
  // Lifecycle
  //////////////////////////////////////////////////////////////////  

  public void started()
    throws Exception
  {
    // The pingTrigger link is added only if the slot is absent, so a restart does not create a
    // second link from the station's ping action.
    if (getSlot("pingTrigger") == null)
    {
      linkTo("pingTrigger", getNiagaraStation(), BNiagaraStation.ping, ping);
    }
    
    // Fatal faults are checked before the status is recomputed, so that updateStatus sees the flag
    // and keeps the fault bit set.
    checkFatalFault();
    updateStatus();
  }
  
  public void changed(Property property, Context context)
  {
    super.changed(property, context);

    if (!isRunning()) return; 

    // A change to the port or the credentials drops the session, so the next use connects with the
    // new settings.
    if (property == port || property == credentials)
    {
      reset();

      if (property == credentials) 
      {
        // Only a credentials change clears the fault and recomputes status, because an
        // authentication fault may have been caused by the old credentials.
        clearFault();               
      
        updateStatus();
      }
    } 
    else if (property == status)
    {
      // Each status change is passed on to the station's provisioning extensions, because their
      // status depends on this connection. A failure in one extension does not stop the others.
      BDeviceExt[] exts = getNiagaraStation().getDeviceExts();
      for(int i = 0; i < exts.length; ++i) 
      {
        if (exts[i] instanceof BProvisioningStationExt) 
        {
          try
          {
            exts[i].updateStatus();
          }
          catch (Throwable t)
          {
            t.printStackTrace();
          }
        }
      }
    }
  }    
  
  //////////////////////////////////////////////////////////////////
  // Function
  //////////////////////////////////////////////////////////////////  

  public final Object fw(int id, Object a, Object b, Object c, Object d)
  {
    // function id 502 is delegated to the station
    if (id == 502)
    {
      // Function id 502 is handled by the station instead of by this extension.
      return getNiagaraStation().fw(id, a, b, c, d);
    }
    else
    {
      return super.fw(id, a, b, c, d);
    }
  }
  
  //////////////////////////////////////////////////////////////////
  // BIPingable
  //////////////////////////////////////////////////////////////////  

  public BPingMonitor getMonitor()
  {
    return getNetwork().getMonitor();
  }
  
  private boolean pingActive = false;
  
  public IFuture post(Action action, BValue arg, Context context)
  {
    if (action == ping)
    {
      synchronized (sessionMonitor)
      {
        // Only one ping may be queued or running at a time. Repeated ping requests return null
        // until doPing clears the flag in its finally block.
        if (!pingActive)
        {    
          pingActive = true;
          // The ping runs on this component's worker rather than the caller's thread. If the
          // worker is not running, postAsync throws and pingActive is left true.
          return getWorker().postAsync(new Invocation(this, ping, null, null));
        }
        else
          return null;
      }
    }
    else
    {
      return super.post(action, arg, context);
    }
  }

  /**
   * Poller should call this method to ping device.
   */
  public void doPing()
  {
    // Send an empty message to verify connectivity.
    try
    {
      if (isUnoperational()) return;

      try
      {
        // This call may replace the session field or set it to null, so the session is always read
        // after this call. With a null session, the call below throws, and that exception is
        // ignored.
        getDaemonSession();
        daemonSession.connect();
        // An empty message batch checks that the connection works. The listener callbacks, not
        // this call, update the health.
        daemonSession.sendMessages(new XmlResponseMessage[0], BDaemonSession.DEFAULT_TIMEOUT);    
      }
      catch (Exception e)
      {
        // ignore
      } 
    }
    finally
    {
      // The flag is cleared under the same monitor that post uses, and it is cleared even when
      // doPing returns early or the send throws.
      synchronized (sessionMonitor)
      {
        pingActive =  false;
      }
    }
  }

  /**
   * Called when the station responds; records the success
   * in the ping health and clears the fault.
   */
  public void pingOk()
  { 
    getHealth().pingOk();
    clearFault();
  }

  /**
   * If ping fails, this is called.
   * Records the failure in the ping health.
   */
  public void pingFail(String fault)
  {
    getHealth().pingFail(fault);
  }   

  /**
   * Acknowledge the specified alarm through the ping health.
   */
  public BBoolean doAckAlarm(BAlarmRecord alarm)
  {
    return getHealth().doAckAlarm(alarm);
  }
  
  //////////////////////////////////////////////////////////////////
  // Fatal faults
  //////////////////////////////////////////////////////////////////  

  /**
   * This is a flag to track whether this component has encountered
   * a fatal condition and will therefore be unable to do any useful
   * work - as opposed to things like transient network errors.
   */
  final static int FATAL_FAULT = 0x0001;

  private int flags  = 0;

  /**
   * Fatal state is kept in this in-memory flag field, not in a property.
   */
  private boolean fatalFault() { return ((flags & FATAL_FAULT) != 0); }
  private void fatalFault(boolean f)
  {
    if (f)
    {
      flags |= FATAL_FAULT;
    }
    else
    {
      flags &= ~FATAL_FAULT;
    }
  }
  
  /**
   * The fatal flag is sticky: once set, nothing in this class clears it. Each check records its
   * cause and stops at the first problem found.
   */
  private void checkFatalFault()
  {
    if (fatalFault()) 
    {
      return;
    }

    try
    {
      BProvisioningService service = (BProvisioningService)Sys.getService(BProvisioningService.TYPE);
      
      if (service.isFatalFault())
      {
        fatalFault(true);

        setFaultCause("Provisioning service fault: " + service.getFaultCause());

        return;
      }
    }
    catch (ServiceNotFoundException ex) 
    {
    }

    if (getNiagaraStation() == null)
    {
      fatalFault(true);

      setFaultCause("Not under NiagaraStation");

      return;
    }
    else if (getNiagaraStation().isFatalFault())
    {
      fatalFault(true);

      setFaultCause("Device fault: " + getNiagaraStation().getFaultCause());

      return;
    }

    if (getNiagaraNetwork() == null)
    {
      fatalFault(true);

      setFaultCause("Not under NiagaraNetwork");

      return;
    }
    else if (getNiagaraNetwork().isFatalFault())
    {
      fatalFault(true);

      setFaultCause("Network fault: " + getNiagaraNetwork().getFaultCause());

      return;
    }
  }

  //////////////////////////////////////////////////////////////////
  // Daemon Session
  ////////////////////////////////////////////////////////////////// 
  
  /**
   * Casting helper method.
   */
  public BNiagaraStation getNiagaraStation()
  {
    return (BNiagaraStation)getDevice();
  }

  /**
   * Casting helper method.
   */
  public BNiagaraNetwork getNiagaraNetwork()
  {
    return (BNiagaraNetwork)getNetwork();
  }  
    
  /**
   * BDaemonSession for communicating with platform.
   */
  private BDaemonSession daemonSession = null;

  /**
   * This lock guards the session field and pingActive.
   */
  private Object sessionMonitor = new Byte((byte)0);

  /**
   * Get DaemonSession for communicating with the platform.
   * Returns and connects a new platform daemon session if
   * necessary.  Returns null if this Object is not started
   * or authentication fails.
   */
  public BDaemonSession getDaemonSession()
    throws Exception
  {
    if (!isRunning()) return null;

    synchronized (sessionMonitor)
    {
      // A cached session to a host that no longer matches the station's remote host is dropped, so
      // a changed address gets a new session on the next call.
      if ((daemonSession != null) && !getNiagaraStation().getRemoteHost().equals(daemonSession.getHost()))
      {
        reset();
      }

      if (daemonSession == null)
      {
        try
        {
          // Listeners and credentials are attached before connect, so the connect outcome reaches
          // sessionConnected or sessionConnectionError on this component.
          daemonSession = BDaemonSession.make(getNiagaraStation().getRemoteHost(), getPort());
          daemonSession.addListener(this);
          daemonSession.setCredentials(getCredentials(), true);
          daemonSession.connect();
        }
        catch (AuthenticationException e)
        {
          // A failed login leaves no session cached, so the next call tries to connect again with
          // whatever credentials are current.
          daemonSession = null;
        }
      }

      return daemonSession;
    }
  }

  /**
   * Get a NiagaraPlatformDaemon to communicate with the platform.
   */
  public PlatformDaemon getPlatformDaemon()
    throws Exception
  {
    return NiagaraPlatformDaemon.make(getDaemonSession(), null);
  }

  /**
   * Reset - stop listening to and drop the current
   * daemon session.  Called when the port or credentials
   * change, or when the remote host changes.
   */
  public void reset()
  {
    // Removing the listener stops a dropped session from calling back into this component. Errors
    // from the removal are ignored, because the session is discarded anyway.
    if (daemonSession != null)
    {
      try
      {
        daemonSession.removeListener(this);
      }
      catch (Exception e)
      {
        // ignore
      }
    }

    daemonSession = null;
  }

  //////////////////////////////////////////////////////////////////
  // DaemonSessionListener
  //////////////////////////////////////////////////////////////////  

  public void sessionConnected(BDaemonSession session)
  {
    // connected, so indicate success.
    pingOk();
  }

  public void sessionDisconnected(BDaemonSession session)
  {
    // indicate down
    getHealth().setDown(true);
    updateStatus();
  }

  public void sessionConnectionError(BDaemonSession session, Throwable error)
  {
    // An authentication error sets the fault, since a retry with the same credentials cannot
    // succeed. Other errors count only as a failed ping.
    if (error instanceof AuthenticationException)
    {
      pingFail("Authentication Failed");
      setFault("Authentication Failed");
    }
    else
    {
      // Any earlier authentication fault is cleared, because reaching another error means the
      // credentials were not rejected.
      clearFault();
      pingFail(error.toString());
    }
  }

  /**
   * Recompute status and fault cause.
   */
  public void updateStatus()
  {
    int s = getStatus().getBits();

    BNiagaraStation station = getNiagaraStation();
    
    if (station == null)
    {
      // When the station is missing, the status of the station is taken as ok below, so only the
      // fatal flag reports this case.
      fatalFault(true);
      setFaultCause("Not under NiagaraStation");
    }    
    
    if (getCredentials().getUsername().trim().length() == 0)
    {
      s |= 0x2;
      setFaultCause("Missing user name");
    }        

    BStatus nss = station == null? BStatus.ok: station.getStatus();
    
    BProvisioningService service = null;
    
    try
    {
      service = (BProvisioningService)Sys.getService(BProvisioningService.TYPE);
    }
    catch (ServiceNotFoundException ex) 
    {
      service = null;
    }

    BStatus pss = service == null? BStatus.ok: service.getStatus();
    
    // Disabled follows the station and the service. The bit is set when either one is disabled and
    // cleared otherwise.
    if (nss.isDisabled() || pss.isDisabled())
    {
      s |= 0x1;
    }
    else
    {
      s &= ~0x1;
    }
    
    if (fatalFault())
    {
      s |= 0x2;
    }    
    else if (service == null) 
    {
      s |= 0x2;
      setFaultCause("No provisioning service");
    }
    else if (nss.isFault()) 
    {
      s |= 0x2;
      // When the station is faulted, its fault cause is copied here, prefixed with "Device fault:
      // ".
      setFaultCause("Device fault: " + getNiagaraStation().getFaultCause());
    }
    
    // This compares against the last value written by this method, which starts at -1 so that the
    // first call always writes. Status set elsewhere is not compared.
    if (oldStatus == s) return; 

    setStatus(BStatus.make(s));    

    oldStatus = s;
  }
  
  private int oldStatus = -1;
  
  //////////////////////////////////////////////////////////////////
  // Overrides
  //////////////////////////////////////////////////////////////////  

  public BIcon getIcon() { return icon; }
  
  private final static BIcon icon = BIcon.std("connection.png");

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(com.tridium.provisioning.BPlatformConnection.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}

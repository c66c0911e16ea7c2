/*
 * Publishes this station's own system-definition record and keeps it current. On start, run() is
 * called once and then registered with the parent network's workers; each run reads the running
 * services, the fox, web and platform services' tunneling flags and ports, and the licence flags
 * into properties. A property change while running calls stationChanged(), and a reference add or
 * remove calls networkChanged(). Each of these pushes the record through a provider session and
 * schedules syncs, and on failure falls back to the persist task. The tunneling actions write the
 * fox and web service properties directly; the next run() reads them back into this component.
 */
package com.tridium.nd.sysdef;

import com.tridium.fox.sys.Acceptor;
import com.tridium.fox.sys.BFoxService;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.sys.Nre;

import java.lang.reflect.Method;

import javax.baja.naming.SlotPath;
import javax.baja.nd.BStationRole;
import javax.baja.nre.util.Array;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNameList;

/**
 * Implements Runnable so that stationStarted can hand this component to the network's workers; the
 * same run() is also called directly once at start.
 */
public class BLocalSysDefStation extends BProviderStation implements Runnable
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

//  Property "persistTask"

  /**
   * Slot for the {@code persistTask} property.
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#getPersistTask
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#setPersistTask
   */
  public static final Property persistTask = newProperty(4, new BPersistTask(), null);

  /**
   * Get the {@code persistTask} property.
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#persistTask
   */
  public BPersistTask getPersistTask() { return (BPersistTask)get(persistTask); }

  /**
   * Set the {@code persistTask} property.
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#persistTask
   */
  public void setPersistTask(BPersistTask v) { set(persistTask, v, null); } 

//  Action "changeAllTunneling"

  /**
   * Slot for the {@code changeAllTunneling} action.
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#changeAllTunneling(BBoolean o)
   */
  public static final Action changeAllTunneling = newAction(0, BBoolean.TRUE, null);

  /**
   * Invoke the {@code changeAllTunneling} action.
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#changeAllTunneling
   */
  public void changeAllTunneling(BBoolean parameter) { invoke(changeAllTunneling, parameter, null); }

//  Action "changeFoxTunneling"

  /**
   * Slot for the {@code changeFoxTunneling} action.
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#changeFoxTunneling(BBoolean o)
   */
  public static final Action changeFoxTunneling = newAction(0, BBoolean.TRUE, null);

  /**
   * Invoke the {@code changeFoxTunneling} action.
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#changeFoxTunneling
   */
  public void changeFoxTunneling(BBoolean parameter) { invoke(changeFoxTunneling, parameter, null); }

//  Action "changeHttpTunneling"

  /**
   * Slot for the {@code changeHttpTunneling} action.
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#changeHttpTunneling(BBoolean o)
   */
  public static final Action changeHttpTunneling = newAction(0, BBoolean.TRUE, null);

  /**
   * Invoke the {@code changeHttpTunneling} action.
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#changeHttpTunneling
   */
  public void changeHttpTunneling(BBoolean parameter) { invoke(changeHttpTunneling, parameter, null); }

//  Action "changeOnlyTunnelKnownStations"

  /**
   * Slot for the {@code changeOnlyTunnelKnownStations} action.
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#changeOnlyTunnelKnownStations(BBoolean o)
   */
  public static final Action changeOnlyTunnelKnownStations = newAction(0, BBoolean.TRUE, null);

  /**
   * Invoke the {@code changeOnlyTunnelKnownStations} action.
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#changeOnlyTunnelKnownStations
   */
  public void changeOnlyTunnelKnownStations(BBoolean parameter) { invoke(changeOnlyTunnelKnownStations, parameter, null); }

//  Action "changeProxyAuthenticationWhenTunneling"

  /**
   * Slot for the {@code changeProxyAuthenticationWhenTunneling} action.
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#changeProxyAuthenticationWhenTunneling(BBoolean o)
   */
  public static final Action changeProxyAuthenticationWhenTunneling = newAction(0, BBoolean.TRUE, null);

  /**
   * Invoke the {@code changeProxyAuthenticationWhenTunneling} action.
   * @see com.tridium.nd.sysdef.BLocalSysDefStation#changeProxyAuthenticationWhenTunneling
   */
  public void changeProxyAuthenticationWhenTunneling(BBoolean parameter) { invoke(changeProxyAuthenticationWhenTunneling, parameter, null); }

//  Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalSysDefStation.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  protected final BNiagaraNetwork getNetwork()
  {
    // The cast holds because isParentLegal only accepts a BNiagaraNetwork parent.
    return (BNiagaraNetwork) getParent();
  }

  public void stationChanged()
  {
    // The version is updated before the provider call, so it changes even when the update below
    // fails.
    updateStationVersion();

    ProviderSession session = null;

    try
    {
      BNiagaraNetwork network = getNetwork();
      // An exception from creating the session, from the update or from scheduling the syncs is
      // caught below, so callers such as changed() never see it.
      session = network.getSysDefProvider().createSession("stationChanged", null);
      session.update(this, BResolveBits.STATION);
      // A station-level change is synced to both supervisors and subordinates; networkChanged
      // syncs supervisors only.
      network.scheduleSync(BStationRole.supervisor);
      network.scheduleSync(BStationRole.subordinate);
    }

    catch (Exception e)
    {
      // On any failure the record is not lost: the persist task is scheduled to write it later
      // through its own session.
      getPersistTask().schedule();
    }

    finally
    {
      // The session is null when createSession itself threw, so there is nothing to close.
      if (session != null)
        session.close();
    }
  }

  public boolean addRef(String station, BStationRole role)
  {
    // References may only change while the component is running, because the follow-up
    // networkChanged needs the parent network's provider.
    if (!isRunning())
    {
      throw new NotRunningException();
    }

    boolean result = super.addRef(station, role);

    // The network is re-published only when the base class reports a change (true); a false result
    // leaves versions and syncs untouched.
    if (result)
      networkChanged();

    return result;
  }

  public boolean removeRef(String station, BStationRole role)
  {
    if (!isRunning())
    {
      throw new NotRunningException();
    }

    boolean result = super.removeRef(station, role);

    if (result)
      networkChanged();

    return result;
  }

  /**
   * Mirrors stationChanged, but bumps the network version, updates with the network bits, and
   * schedules only the supervisor sync.
   */
  public void networkChanged()
  {
    updateNetworkVersion();

    ProviderSession session = null;

    try
    {
      BNiagaraNetwork network = getNetwork();
      session = network.getSysDefProvider().createSession("networkChanged", null);
      session.update(this, BResolveBits.network);
      network.scheduleSync(BStationRole.supervisor);
    }

    catch (Exception e)
    {
      getPersistTask().schedule();
    }

    finally
    {
      if (session != null)
        session.close();
    }
  }

  /**
   * Pre-fills each tunneling action's argument from the current state, so the dialog offers the
   * value that matches the state.
   */
  public BValue getActionParameterDefault(Action action)
  {
    if (action == changeAllTunneling)
    {
      boolean allDisabled = false;
      if (getFoxTunneling().getOrdinal() == 0
      && getHttpTunneling().getOrdinal() == 0)
      {
        allDisabled = true;
      }
      // Example: fox ordinal 0 and http ordinal 2 give allDisabled false and a TRUE default; FALSE
      // is offered only when both ordinals are 0.
      return BBoolean.make(!allDisabled);
    }

    else if (action == changeFoxTunneling)
    {
      boolean foxDisabled = false;
      if (getFoxTunneling().getOrdinal() == 0)
      {
        foxDisabled = true;
      }
      return BBoolean.make(!foxDisabled);
    }

    else if (action == changeHttpTunneling)
    {
      boolean httpDisabled = false;
      if (getHttpTunneling().getOrdinal() == 0)
      {
        httpDisabled = true;
      }
      return BBoolean.make(!httpDisabled);
    }

    else if (action == changeOnlyTunnelKnownStations)
    {
      // Uses the same mapping as the other branches: ordinal 0 gives a FALSE default, and any
      // other ordinal gives TRUE.
      boolean permitAll = false;
      if (getOnlyTunnelKnownStations().getOrdinal() == 0)
      {
        permitAll = true;
      }
      return BBoolean.make(!permitAll);
    }

    else if (action == changeProxyAuthenticationWhenTunneling)
    {
      boolean proxyEnabled = false;
      if (getProxyAuthenticationWhenTunneling().getOrdinal() == 0)
      {
        proxyEnabled = true;
      }
      return BBoolean.make(!proxyEnabled);
    }

    else
    {
      // Actions not handled here keep the default declared on their slot.
      return action.getParameterDefault();
    }
  }

  public void doChangeAllTunneling(BBoolean enable, Context cx)
    throws Exception
  {
    // Update fox tunneling even if the http update fails, then rethrow.
    Exception e = null;
    try
    {
      doChangeHttpTunneling(enable, cx);
    }
    catch (Exception ex)
    {
      e = ex;
    }
    // If the fox update throws as well, that exception propagates and the captured http exception
    // is dropped.
    doChangeFoxTunneling(enable, cx);

    if (e != null)
    {
      throw e;
    }
  }

  public void doChangeFoxTunneling(BBoolean enable, Context cx)
    throws Exception
  {
    // Properties are looked up by name on the live service; the new value takes effect in that
    // service, and the next run() reads it back into foxTunneling.
    BFoxService foxService = (BFoxService) Sys.getService(BFoxService.TYPE);
    Property tunnelingEnabledProp = foxService.getProperty("tunnelingEnabled");
    foxService.set(tunnelingEnabledProp, enable, cx);
  }

  public void doChangeHttpTunneling(BBoolean enable, Context cx)
    throws Exception
  {
    // The web service type is resolved from its type spec string at run time; if it cannot be
    // resolved or found, the exception reaches the action caller.
    Type webServiceType = Sys.getType("web:WebService");
    BComponent webService = (BComponent) Sys.getService(webServiceType);
    Property tunnelingEnabledProp = webService.getProperty("tunnelingEnabled");
    webService.set(tunnelingEnabledProp, enable, cx);
  }

  public void doChangeOnlyTunnelKnownStations(BBoolean enable, Context cx)
    throws Exception
  {
    BFoxService foxService = (BFoxService) Sys.getService(BFoxService.TYPE);
    Property onlyKnownProp = foxService.getProperty("onlyTunnelKnownStations");
    foxService.set(onlyKnownProp, enable, cx);
  }
  
  public void doChangeProxyAuthenticationWhenTunneling(BBoolean enable, Context cx)
    throws Exception
  {
    Type webServiceType = Sys.getType("web:WebService");
    BComponent webService = (BComponent) Sys.getService(webServiceType);
    Property proxyAuthProp = webService.getProperty("proxyAuthenticationWhenTunneling");
    webService.set(proxyAuthProp, enable, cx);
  }

  /////////////////////////////////////////////////////////
  // BComponent
  /////////////////////////////////////////////////////////

  public void descendantsStarted()
    throws Exception
  {
    // When the station is already up, for example when this component is added at run time, start
    // work now rather than waiting for the station-started callback.
    if (Sys.isStationStarted()) stationStarted();
  }

  public void stationStarted()
    throws Exception
  {
    // The direct run() fills the properties at once, before the first worker pass.
    run();
    getNetwork().getWorkers().register(this, 1000L);
  }

  public void stopped()
  {
    // Unregisters from the same worker pool used in stationStarted, so run() stops being called
    // after this component stops.
    getNetwork().getWorkers().unregister(this);
  }

  public void changed(Property property, Context context)
  {
    // The base class sees every change first; the re-publishing below happens only while running.
    super.changed(property, context);

    if (!isRunning())
      return;

    // Reference lists and the two version properties are excluded, so the version bumps and
    // reference edits made by stationChanged and networkChanged do not re-enter stationChanged.
    if (property != subordinates  &&
        property != supervisors   &&
        property != stationVersion  &&
        property != networkVersion)
        stationChanged();
  }

  public boolean isParentLegal(BComponent parent) {
    // Enforces the parent type that getNetwork casts to.
    return parent instanceof BNiagaraNetwork;
  }

  public void run()
  {
    // A null service array is treated as empty, giving an empty name list.
    BComponent[] services = Nre.serviceManager.getAllServices();
    Array names = new Array(String.class);
    int n = 0;
    if (services != null)
      n = services.length;

    for (int i = 0; i < n; ++i)
      if (services[i].isRunning())
        names.add(SlotPath.escape(services[i].getType().getTypeSpec().toString()));

    BNameList services2 = BNameList.make((String[]) names.trim());

    // Setting only on a difference matters: a set fires changed(), which calls stationChanged()
    // and starts a provider update on every pass.
    if (!getServices().equals(services2))
      setServices(services2);

    BComponent foxService = null;
    try
    {
      // A missing fox service leaves foxService null, so the flags stay false and the ports stay
      // -1.
      foxService = (BComponent) Sys.getService(BFoxService.TYPE);
    }
    catch (Exception e2)
    {
      // service not available
    }

    boolean foxTaskEnabled = false;
    boolean foxOnlyHosted = false;
    // -1 marks a port that could not be read.
    int foxPort = -1;
    int foxcsPort = -1;
    int foxsPort = -1;
    if (foxService != null)
    {
      Property foxTaskEnabledProp = foxService.getProperty("tunnelingEnabled");
      foxTaskEnabled = foxService.getBoolean(foxTaskEnabledProp);

      Property foxOnlyHostedProp = foxService.getProperty("onlyTunnelKnownStations");
      foxOnlyHosted = foxService.getBoolean(foxOnlyHostedProp);
      
      Property foxPortProp = foxService.getProperty("port");
      foxPort = foxService.getInt(foxPortProp);
      
      // foxsPort is read under its own guard, so if it fails only foxsPort stays -1 while the
      // other fox values already read are kept.
      try
      {
        Property foxsPortProp = foxService.getProperty("foxsPort");
        foxsPort = foxService.getInt(foxsPortProp);
      }
      catch (Exception e)
      {
        // keep the default port
      }
    }
    // Licensing takes precedence over the service state; see updateBooleanProperty.
    updateBooleanProperty(foxTunneling, foxService, foxTunnelLicensed, foxTaskEnabled);
    updateBooleanProperty(onlyTunnelKnownStations, foxService, foxTunnelLicensed, foxOnlyHosted);
    setFoxPort(foxPort);
    setFoxsPort(foxsPort);

    BComponent httpService = null;
    boolean httpTaskEnabled = false;
    boolean doPx = false;
    int httpPort = -1;
    int httpsClientAuthPort = -1;
    int httpsPort = -1;
    try
    {
      // The web service is resolved by type name; any failure leaves httpService null, with both
      // flags false and both ports at -1.
      Type webServiceType = Sys.getType("web:WebService");
      httpService = (BComponent)Sys.getService(webServiceType);
    }
    catch (Exception e)
    {
      // service not available
    }
    if (httpService != null)
    {
      Property httpTaskEnabledProp = httpService.getProperty("tunnelingEnabled");
      httpTaskEnabled = httpService.getBoolean(httpTaskEnabledProp);
      Property doPxProp = httpService.getProperty("proxyAuthenticationWhenTunneling");
      doPx = httpService.getBoolean(doPxProp);
      
      Property httpPortProp = httpService.getProperty("httpPort");
      httpPort = httpService.getInt(httpPortProp);
      Property httpsPortProp = httpService.getProperty("httpsPort");
      httpsPort = httpService.getInt(httpsPortProp);
    }
    updateBooleanProperty(httpTunneling, httpService, httpTunnelLicensed, httpTaskEnabled);
    updateBooleanProperty(proxyAuthenticationWhenTunneling, httpService, httpTunnelLicensed, doPx);
    setHttpPort(httpPort);
    setHttpsPort(httpsPort);
    
    BComponent platformService = null;
    int daemonPort = -1;
    int daemonSslPort = -1;
    try
    {
      // The platform service is resolved the same way; if it is absent, both daemon ports are
      // published as -1.
      Type platformServiceType = Sys.getType("platform:SystemPlatformService");
      platformService = (BComponent) Sys.getService(platformServiceType);
    }
    catch (Exception e)
    {
      // service not available
    }
    if (platformService != null)
    {
      Property daemonPortProp = platformService.getProperty("localDaemonPort");
      daemonPort = platformService.getInt(daemonPortProp);
      Property daemonSslPortProp = platformService.getProperty("localDaemonSslPort");
      daemonSslPort = platformService.getInt(daemonSslPortProp);
    }
    setNiagaraDaemonPort(daemonPort);
    setNiagaraDaemonSslPort(daemonSslPort);
  }

  /**
   * Chooses the state in this order: unlicensed if not licensed, unknown if the service is null,
   * otherwise enabled or disabled from taskEnabled. Example: licensed, service present and flag
   * false gives disabled; unlicensed gives unlicensed whatever the service says.
   */
  private final void updateBooleanProperty(
        Property property, 
        BComponent ext, 
        boolean licensed, 
        boolean taskEnabled)
  {
    BBooleanPropertyState x = BBooleanPropertyState.unknown;
    if (!licensed)
    {
      x = BBooleanPropertyState.unlicensed;
    }
    else if (ext != null)
    {
      x = (taskEnabled)? BBooleanPropertyState.enabled : BBooleanPropertyState.disabled;
    }
    
    set(property, x);
  }
  
  /////////////////////////////////////////////////////////
  // Factories
  /////////////////////////////////////////////////////////

  /**
   * Default constructor.
   */
  public BLocalSysDefStation()
  {
  }

  public BLocalSysDefStation(String name)
  {
    super(name);
  }

  /////////////////////////////////////////////////////////
  // Attributes
  /////////////////////////////////////////////////////////

  static boolean foxTunnelLicensed = Acceptor.foxTunnelingLicensed();
  /**
   * Starts false and is overwritten by the static block below, which runs after this initializer
   * because static initializers run in text order.
   */
  static boolean httpTunnelLicensed = false;

  /**
   * Reflection keeps the http licence check optional: when the class or method is not there, the
   * catch leaves the flag false.
   */
  static  // license check statics must go after others...
  {
    boolean b = false;
    try 
    {
      Class cls = Class.forName("com.tridium.web.BHttpTunnelFactory");
      Method ourMethod = 
        cls.getMethod("httpTunnelingLicensed", new Class[] { });
      // A null target invokes the static method; a null result makes booleanValue throw, which the
      // catch turns into false.
      Boolean res = (Boolean) ourMethod.invoke(null, (Object[]) null);
      b = res.booleanValue();
    }
    catch (Exception e)
    {
      // leave http tunneling unlicensed
    }
    httpTunnelLicensed = b;
  }

}

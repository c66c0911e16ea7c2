package com.tridium.nd.user;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BSysChannel;
import com.tridium.nd.BINiagaraDeviceExt;
import com.tridium.nd.BNiagaraStation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.baja.driver.BDeviceExt;
import javax.baja.log.Log;
import javax.baja.nre.util.Array;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserEvent;
import javax.baja.user.BUserPrototypes;
import javax.baja.user.BUserService;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * BNiagaraUserDeviceExt is a device extension which synchronizes
 * user accounts between the local station and the associated
 * remote station.
 */
public class BNiagaraUserDeviceExt
  extends BDeviceExt
  implements BIStatus, BINiagaraDeviceExt, BFoxClientConnection.Interest
{

  // cached class lookups
  static Class niagaraUserDeviceExtClass;
  static Class userStatusClass;
  static Class userClass;

  // BDeviceExt properties
  public static final Property syncInEnabled = newProperty(0, false, null);
  public static final Property syncOutEnabled = newProperty(0, false, null);
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public static final Property syncStrategy = newProperty(0, BUserSyncStrategy.prototypeRequired, null);
  /**
   * Persisted and true by default, so a newly added extension syncs once it is enabled.
   */
  public static final Property syncRequired = newProperty(Flags.READONLY, true, null);
  public static final Property syncDelay = newProperty(0, BRelTime.makeSeconds(30), BFacets.make("min", BRelTime.makeSeconds(1)));
  /**
   * Retry interval after a failed sync, never below 15 seconds.
   */
  public static final Property syncRetry = newProperty(0, BRelTime.makeMinutes(5), BFacets.make("min", BRelTime.makeSeconds(15)));
  public static final Property lastSyncAttempt = newProperty(Flags.READONLY, BAbsTime.NULL, BFacets.make("showSeconds", true));
  public static final Property lastSyncSuccess = newProperty(Flags.READONLY, BAbsTime.NULL, BFacets.make("showSeconds", true));

  // Actions
  public static final Action handleUserEvent = newAction(Flags.HIDDEN, new BUserEvent(), null);
  public static final Action sync = newAction(Flags.ASYNC, null);

  public boolean getSyncInEnabled() { return getBoolean(syncInEnabled); }
  public void setSyncInEnabled(boolean v) { setBoolean(syncInEnabled, v, null); }

  public boolean getSyncOutEnabled() { return getBoolean(syncOutEnabled); }
  public void setSyncOutEnabled(boolean v) { setBoolean(syncOutEnabled, v, null); }

  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  public BUserSyncStrategy getSyncStrategy() { return (BUserSyncStrategy)get(syncStrategy); }
  public void setSyncStrategy(BUserSyncStrategy v) { set(syncStrategy, v, null); }

  public boolean getSyncRequired() { return getBoolean(syncRequired); }
  public void setSyncRequired(boolean v) { setBoolean(syncRequired, v, null); }

  public BRelTime getSyncDelay() { return (BRelTime)get(syncDelay); }
  public void setSyncDelay(BRelTime v) { set(syncDelay, v, null); }

  public BRelTime getSyncRetry() { return (BRelTime)get(syncRetry); }
  public void setSyncRetry(BRelTime v) { set(syncRetry, v, null); }

  public BAbsTime getLastSyncAttempt() { return (BAbsTime)get(lastSyncAttempt); }
  public void setLastSyncAttempt(BAbsTime v) { set(lastSyncAttempt, v, null); }

  public BAbsTime getLastSyncSuccess() { return (BAbsTime)get(lastSyncSuccess); }
  public void setLastSyncSuccess(BAbsTime v) { set(lastSyncSuccess, v, null); }

  public void handleUserEvent(BUserEvent v) { invoke(handleUserEvent, v, null); }

  public void sync() { invoke(sync, null, null); }

  //region Object
//////////////////////////////////////////////////////////////////////////
// BObject
//////////////////////////////////////////////////////////////////////////

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(niagaraUserDeviceExtClass != null ? niagaraUserDeviceExtClass : (niagaraUserDeviceExtClass = loadClass("[Lcom.tridium.nd.user.BNiagaraUserDeviceExt;", false)));
  //endregion

  //region Icon
//////////////////////////////////////////////////////////////////////////
// Icon
//////////////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("user.png");
  //endregion

//////////////////////////////////////////////////////////////////////////
// Convenience
//////////////////////////////////////////////////////////////////////////

  /**
   * Get the user device for the specified station or
   * null if it does not exist.
   */
  public static BNiagaraUserDeviceExt getForStation(BNiagaraStation station)
  {
    // Returns the first property of the station holding a BNiagaraUserDeviceExt, or null if there
    // is none.
    for(SlotCursor c = station.getProperties(); c.next(niagaraUserDeviceExtClass != null ? niagaraUserDeviceExtClass : (niagaraUserDeviceExtClass = loadClass("[Lcom.tridium.nd.user.BNiagaraUserDeviceExt;", false)));)
      return (BNiagaraUserDeviceExt)c.get();
    return null;
  }

  /**
   * Set READONLY flag on complex and all of its children,
   * recursing into child components.
   */
  public static void setReadonly(BComplex c)
  {
    // if we have a parent, mark as readonly
    BComplex parent = c.getParent();
    if (parent != null)
    {
      Property prop = c.getPropertyInParent();
      int flags = parent.getFlags(prop);
      // The flag is only written when missing, so repeated calls do not rewrite unchanged flags.
      if ((flags & Flags.READONLY) == 0)
        parent.setFlags(prop, flags | Flags.READONLY);
    }

    // recursively make all children readonly as well
    setChildrenReadonly(c);
  }

  private static final void setChildrenReadonly(BComplex c)
  {
    for(SlotCursor i = c.getProperties(); i.next(); )
    {
      Property p = i.property();
      if (!Flags.isReadonly(c, p))
        c.setFlags(p, c.getFlags(p) | Flags.READONLY);

      // Recursion descends only into component-typed children. Other complex children get the flag
      // but their own properties are not visited.
      if (p.getType().is(BComponent.TYPE))
      {
        setChildrenReadonly((BComplex)i.get());
      }
    }
  }

//////////////////////////////////////////////////////////////////////////
// BFoxClientConnection.Interest
//////////////////////////////////////////////////////////////////////////

  /**
   * Callback when the remote client connection
   * has been opened and can be used to make
   * (infrequent) fox calls back to the station.
   */
  public void clientOpened() {}

  /**
   * Callback when the remote client connection is closed,
   * and no more fox calls can be made to the station
   * using getClientConnection().
   */
  public void clientClosed() {}

  /**
   * Callback when another station has
   * opened a connection to this station
   * for receiving remote data updates.
   */
  public void serverOpened() {}

  /**
   * Callback when another station has
   * closed a connection to this station.
   */
  public void serverClosed() {}

//////////////////////////////////////////////////////////////////////////
// BIStatus
//////////////////////////////////////////////////////////////////////////

  /**
   * Callback when station status has changed.
   */
  public void updateStatus()
  {
    checkConfig();

    // Any status change while the station is up and enabled and the extension is not disabled
    // marks a sync as required.
    if (!getNiagaraStation().getStatus().isDown() && !getNiagaraStation().getStatus().isDisabled() && !getStatus().isDisabled())
      setSyncRequired(true);

    // if a sync is required, schedule one
    if (isRunning() && getSyncRequired() && Sys.atSteadyState())
      scheduleSync(false);
  }

//////////////////////////////////////////////////////////////////////////
// BINiagaraDeviceExt
//////////////////////////////////////////////////////////////////////////

  /**
   * Convenience for the fox client connection for
   * the parent station's driver network.
   */
  public final BFoxClientConnection getClientConnection()
  {
    return getNiagaraStation().getClientConnection();
  }

  /**
   * Convenience for the user sync channel associated
   * with the parent fox client connection.
   */
  public final BUserSyncChannel getClientUserChannel()
  {
    return (BUserSyncChannel)getNiagaraStation().getClientConnection().getChannels().get("usersync", BUserSyncChannel.TYPE);
  }

  /**
   * Convenience for the sys channel associated
   * with the parent fox client connection.
   */
  public final BSysChannel getSysChannel()
  {
    return (BSysChannel)getNiagaraStation().getClientConnection().getChannels().get("sys", BSysChannel.TYPE);
  }

//////////////////////////////////////////////////////////////////////////
// Configuration
//////////////////////////////////////////////////////////////////////////

  /**
   * Check configuration for sanity and faults.
   */
  public void checkConfig()
  {
    // sanity
    BUserService service = null;
    try { service = (BUserService)Sys.getService(BUserService.TYPE); }
    catch (ServiceNotFoundException e) {}
    // These early returns leave the fault and down bits as they were and only force disabled.
    if (service == null)
      { setStatus(BStatus.makeDisabled(getStatus(), true)); setFaultCause("UserService not found."); return; }
    if (!service.isDistributable())
      { setStatus(BStatus.makeDisabled(getStatus(), true)); setFaultCause(service.getType().getTypeName() + " does not support distribution of user accounts."); return; }

    // fault check
    boolean isFaulted = false;

    // if neither sync is enabled then we are disabled
    setStatus(BStatus.makeDisabled(getStatus(), !getSyncInEnabled() && !getSyncOutEnabled()));

    // fault if both syncs are enabled for the same station
    if (getSyncInEnabled() && getSyncOutEnabled())
    {
      setStatus(BStatus.makeFault(getStatus(), true));
      setFaultCause("syncIn and syncOut cannot be enabled for the same station.");
      isFaulted = true;
    }

    // The fault bit is cleared whenever both directions are not enabled together. This includes a
    // fault left by a failed doSync, so the next status update or a completed sync resets it.
    if (!isFaulted)
    {
      setStatus(BStatus.makeFault(getStatus(), false));
      setFaultCause("");
    }

    BNiagaraStation station = getNiagaraStation();
    if (station != null)
      setStatus(BStatus.makeDown(getStatus(), station.isDown()));
  }

//////////////////////////////////////////////////////////////////////////
// Lookups
//////////////////////////////////////////////////////////////////////////

  /**
   * Lookup the user prototype by name.
   */
  public BUser getPrototype(String name)
  {
    // first lookup prototype in user service
    BUserService service = (BUserService)Sys.getService(BUserService.TYPE);

    // An empty prototype name maps straight to the default only under useDefaultPrototype. A name
    // with no match also falls back to it under that strategy and returns null otherwise. Throws
    // if no user service is registered.
    if (name.length() == 0 && getSyncStrategy() == BUserSyncStrategy.useDefaultPrototype)
      return service.getUserPrototypes().getDefaultPrototype();

    BUser proto = (BUser)service.getUserPrototypes().get(name);

    // if not found and we support default, then use the default one
    if (proto == null && getSyncStrategy() == BUserSyncStrategy.useDefaultPrototype)
      proto = service.getUserPrototypes().getDefaultPrototype();

    return proto;
  }

//////////////////////////////////////////////////////////////////////////
// Sync Receive
//////////////////////////////////////////////////////////////////////////

  /**
   * Get array of UserStatus for given prototypes. If "*" then
   * include all users.
   */
  public UserStatus[] getUserStatus(String[] names)
  {
    // first determine if we want all users
    boolean all = false;
    for (int i=0; i<names.length; ++i)
      if (names[i].equals("*")) { all = true; break; }

    // lookup the status of every matching user
    Array acc = new Array(userStatusClass != null ? userStatusClass : (userStatusClass = loadClass("[Lcom.tridium.nd.user.UserStatus;", false)));
    BUserService service = (BUserService)Sys.getService(BUserService.TYPE);
    SlotCursor<Property> i = service.getProperties();
    while(i.next(userClass != null ? userClass : (userClass = loadClass("[Ljavax.baja.user.BUser;", false))))
    {
      BUser user = (BUser)i.get();

      // skip users that are not network users
      if(!user.getNetworkUser())
        continue;

      // if include all
      if (all)
      {
        acc.add(new UserStatus(user));
        continue;
      }

      // if no prototypeName
      String protoName = user.getPrototypeName();
      if (protoName.length() == 0) continue;

      // if users prototype matches one of the enabled
      // prototypes, then add to accumulator
      for (int j=0; j<names.length; ++j)
        if (names[j].equals(protoName))
          { acc.add(new UserStatus(user)); break; }
    }

    // trim to fit
    return (UserStatus[])acc.trim();
  }

  /**
   * Get array of the UserStatus that is out of synchronization.
   */
  public UserStatus[] getOutOfSync(UserStatus[] src)
  {
    // sanity
    if (!getSyncInEnabled())
      throw new UserSyncException("User synchronization is disabled. (syncIn)");

    // turn sync array into table for lookups
    HashMap remotes = new HashMap();
    for (int i=0; i<src.length; ++i)
      remotes.put(src[i].getUserName(), src[i]);

    // first check local users against remote, removing any local
    // user that is not known to the remote or that is not in synch
    ArrayList removes = new ArrayList(16);
    BUserService service = (BUserService)Sys.getService(BUserService.TYPE);
    // Frozen user slots are never removed or marked out of sync in this pass. Only network users
    // are compared. Duplicate names in src keep the last entry put into the map.
    for (SlotCursor<Property> i = service.getProperties(); i.next(userClass != null ? userClass : (userClass = loadClass("[Ljavax.baja.user.BUser;", false))); )
    {
      // if we are frozen skip it
      if (i.property().isFrozen()) continue;

      // get remote status of local user
      BUser localUser = (BUser)i.get();

      // skip users that are not network users
      if(!localUser.getNetworkUser())
        continue;

      // A user missing from the remote, lacking its required prototype locally, or whose prototype
      // name differs is removed here. That makes it count as missing in the second pass, so the
      // remote sends it again.
      UserStatus status = (UserStatus)remotes.get(localUser.getName());

      // if remote doesn't know about this user, then remove it
      if (status == null)
        { removes.add(i.property()); continue; }

      // if we require a prototype, make sure we have the one the remote wants
      if (getSyncStrategy() == BUserSyncStrategy.prototypeRequired &&
          getPrototype(status.getPrototypeName()) == null)
        { removes.add(i.property()); continue; }

      // if mismatch prototype, then we need to resync
      if (!status.getPrototypeName().equals(localUser.getPrototypeName()))
        { removes.add(i.property()); continue; }
    }

    // physcially remove the local users out of synch
    for (int i=0; i<removes.size(); ++i)
      service.remove((Property)removes.get(i));

    // now check all remotes against local, anybody missing is out of sync
    Array acc = new Array(userStatusClass != null ? userStatusClass : (userStatusClass = loadClass("[Lcom.tridium.nd.user.UserStatus;", false)));
    for (Iterator it = remotes.values().iterator(); it.hasNext();)
    {
      // if no local, its out of sync
      UserStatus status = (UserStatus)it.next();
      BUser localUser = (BUser)service.get(status.getUserName());

      // lookup the local prototype the remote wants
      BUser localProto = getPrototype(status.getPrototypeName());

      // skip users whose required prototype is missing locally, otherwise
      // out of sync if missing locally or a version doesn't match
      if (!(getSyncStrategy() == BUserSyncStrategy.prototypeRequired && localProto == null) &&
          (localUser == null ||
          !localUser.getVersion().equals(status.getVersion()) ||
          (localProto != null && !localUser.getPrototypeVersion().equals(localProto.getVersion()))))
        acc.add(status);
    }

    // trim accumulator to fit
    return (UserStatus[])acc.trim();
  }

  /**
   * Sync the specified user with the local user database.
   */
  public void syncUser(String userName, BUser remote)
  {
    // if sync receive disabled
    if (!getSyncInEnabled())
      return;

    // lookup existing local user
    BUserService service = (BUserService)Sys.getService(BUserService.TYPE);
    BUser local = (BUser)service.get(userName);

    // if local doesn't exist, add new user
    if (local == null)
      addUser(userName, remote);
    else
      updateUser(local, remote);
  }

  private final void addUser(String userName, BUser newUser)
  {
    // apply prototype
    applyPrototype(newUser);

    // add the BUserSyncExt
    BUserSyncExt userExt = new BUserSyncExt();
    userExt.setSourceStation(getDevice().getSlotPathOrd());
    Property ssp=newUser.getProperty("syncExt");
    // An existing syncExt is replaced, so sourceStation always names this device.
    if(ssp==null)
      newUser.add("syncExt", userExt, Flags.READONLY);
    else
      newUser.set(ssp, userExt);

    // set all children READONLY properties
    setReadonly(newUser);

    // add the object to the user service
    BUserService service = (BUserService)Sys.getService(BUserService.TYPE);
    service.add(userName, newUser, Flags.READONLY);
  }

  private final void updateUser(BUser local, BUser remote)
  {
    // apply prototype
    applyPrototype(remote);

    // add the BUserSyncExt
    BUserSyncExt userExt = new BUserSyncExt();
    userExt.setSourceStation(getDevice().getSlotPathOrd());
    Property ssp=remote.getProperty("syncExt");
    if(ssp==null)
      remote.add("syncExt", userExt, Flags.READONLY);
    else
      remote.set(ssp, userExt);

    // Now overwrite it
    BUserService service = (BUserService)Sys.getService(BUserService.TYPE);
    // Frozen user slots skip setReadonly, so their children keep their existing flags.
    Property prop = service.getProperty(local.getName());

    // if not frozen
    if (!prop.isFrozen())
    {
      // set all children READONLY properties
      setReadonly(remote);
    }

    // set
    service.set(prop, remote);
  }

  /**
   * Apply the prototypeName to the specified user object.
   */
  public void applyPrototype(BUser remote)
  {
    // sanity
    BUser proto = getPrototype(remote.getPrototypeName());
    // With no matching prototype the user is left untouched, including its prototype version.
    if (proto == null) return;

    // for every property on the proto
    for(SlotCursor i = proto.getProperties(); i.next();)
    {
      Property p = i.property();

      // check local override flag on prototype
      if (isLocalOverride(proto, p))
      {
        // prototype property
        setFrom(proto, remote, p);
      }
    }

    // Removing properties on the remote user that are not present on the prototype
    SlotCursor sc=remote.getProperties();
    // Non-frozen mixins the prototype lacks are collected during the walk and removed after it,
    // not while the cursor is still moving.
    Array removeProps=new Array();
    while(sc.next())
    {
      Property prop=sc.property();

      if(!prop.isFrozen() && prop.getType().is(BIMixIn.TYPE))
      {
        if(proto.getProperty(prop.getName())==null)
          removeProps.add(prop);
      }
    }

    for(int i=0;i<removeProps.size();i++)
    {
      remote.remove((Property)removeProps.get(i));
    }

    // sync prototype version
    remote.setPrototypeVersion(proto.getVersion());
  }

  private final boolean isLocalOverride(BComponent c, Slot prop)
  {
    return ((c.getFlags(prop) & LOCAL_OVERRIDE) != 0);
  }

  private final void setFrom(BUser proto, BUser user, Property property)
  {
    // try to map proto property to respective user property
    Property protoProp = property;
    Property userProp = property;
    // Frozen properties are shared by every BUser, so the same Property works on both objects.
    // Dynamic ones must be looked up by name on the user.
    if (!protoProp.isFrozen())
      userProp = user.getProperty(protoProp.getName());

    // set value from proto to user, by the property's type access
    switch(property.getTypeAccess())
    {
      case 0: user.setBoolean(userProp, proto.getBoolean(protoProp)); break;
      case 2: user.setInt(    userProp, proto.getInt(    protoProp)); break;
      case 3: user.setLong(   userProp, proto.getLong(   protoProp)); break;
      case 4: user.setFloat(  userProp, proto.getFloat(  protoProp)); break;
      case 5: user.setDouble( userProp, proto.getDouble( protoProp)); break;
      case 6: user.setString( userProp, proto.getString( protoProp)); break;
      // A value of the same non-simple class is copied into the user's existing instance.
      // Otherwise the user gets a new copy, so the prototype keeps its own instance.
      case 7:
        BValue protoValue=proto.get(protoProp);
        BValue userValue=user.get(userProp);

        // check to see whether the userValue and protoValue are of the same type and not simple(string, bool, numbers, etc)
        if(userValue.getClass() == protoValue.getClass() && !userValue.isSimple())
          ((BComplex)userValue).copyFrom((BComplex)protoValue);
        else
          user.set(userProp, protoValue.newCopy());
      break;
      default:           throw new IllegalStateException();
    }

    // clear the override flag so the property fresh from last sync
    int newFlags = user.getFlags(userProp) & ~LOCAL_OVERRIDE;
    user.setFlags(userProp, newFlags);
  }

  /**
   * Flag bit set on prototype properties that applyPrototype copies onto synchronized users.
   */
  public static final int LOCAL_OVERRIDE = 0x10000000;

//////////////////////////////////////////////////////////////////////////
// Lifecycle
//////////////////////////////////////////////////////////////////////////

  public void started()
  {
    // check configuration status
    checkConfig();

    // if we're not disabled, then link
    if (!getStatus().isDisabled())
      linkToService();

    // if running and sync required set high priority on first sync attempt
    if (getSyncOutEnabled() && getSyncRequired() && Sys.atSteadyState())
      scheduleSync(false);
  }

  public void atSteadyState()
  {
    // if running and sync required set high priority on first sync attempt
    if (getSyncOutEnabled() && getSyncRequired())
      scheduleSync(false);
  }

  public void stopped()
  {
    if (ticket != null) ticket.cancel();
    ticket = null;
  }

//////////////////////////////////////////////////////////////////////////
// Subscribers
//////////////////////////////////////////////////////////////////////////

  public void changed(Property p, Context cx)
  {
    // if not running, nothing to do
    if (!isRunning()) return;

    // check config (if not internal)
    if (!Flags.isReadonly(this, p))
      checkConfig();

    // if status changed, then link/unlink service
    if (p == status)
      if (getStatus().isDisabled()) unlinkFromService();
      else linkToService();

    // if status is fault, then nothing to do
    if (getStatus().isFault()) return;

    // if syncRequired changed
    if (p == syncRequired)
    {
      if (getSyncRequired()) scheduleSync(false);
      else cancelSync();
      return;
    }

    // if sync out just enabled and sync is required, then schedule
    if (p == syncOutEnabled && getSyncOutEnabled() && getSyncRequired())
    {  scheduleSync(false); return; }

    // if sync in just enabled and sync is required, then schedule
    if (p == syncInEnabled && getSyncInEnabled() && getSyncRequired())
    {  scheduleSync(false); return; }

    // if syncDelay changed and we already have
    // a sync schedule, then reset the schedule
    if (p == syncDelay)
    {
      // A new delay only restarts an existing schedule; it does not create one.
      if (ticket != null) scheduleSync(false);
      return;
    }

    // if syncStrategy changed, then a sync is required
    if (p == syncStrategy)
    {
      setSyncRequired(true);
      return;
    }
  }

  /**
   * The sync action runs on the station's worker thread, not the caller's. If the extension has no
   * device, the request is dropped and null is returned either way.
   */
  public IFuture post(Action action, BValue arg, Context context)
  {
    if (action == sync)
    {
      BNiagaraStation station = (BNiagaraStation)getDevice();
      if (station != null)
        station.getWorker().postAsync(new Invocation(this, action, arg, context));
      return null;
    }
    return super.post(action, arg, context);
  }

//////////////////////////////////////////////////////////////////////////
// Implementation
//////////////////////////////////////////////////////////////////////////

  public void doHandleUserEvent(BUserEvent ue)
  {
    setSyncRequired(true);
  }

  private final void linkToService()
  {
    // if already have link tags, then nothing to do
    if (get("serviceLink") != null) return;

    // get the user service
    BUserService service = (BUserService)Sys.getService(BUserService.TYPE);
    BUserPrototypes protos = service.getUserPrototypes();

    // add links from service to synchronize either
    // when a user object in the database changes
    // or when a user prototype changes
    linkTo("serviceLink",      service, BUserService.userEvent,           handleUserEvent);
    linkTo("serviceProtoLink", protos,  BUserPrototypes.userEvent,        handleUserEvent);
  }

  private final void unlinkFromService()
  {
    Property junction = getProperty("serviceLink");
    if (junction != null) remove(junction);
    Property protoJunction = getProperty("serviceProtoLink");
    if (protoJunction != null) remove(protoJunction);
  }

  /**
   * Any pending ticket is cancelled first, so a manual sync and a scheduled one do not both run.
   */
  public void doSync()
  {
    // cleanup if needed
    if (ticket != null) { ticket.cancel(); ticket = null; }

    // check if either sync enabled
    if (!getSyncInEnabled() && !getSyncOutEnabled()) return;

    // get the driver station for this extension
    final BNiagaraStation station = getNiagaraStation();

    // if station is disabled, then don't sync
    if (station.getStatus().isDisabled()) return;

    // if station is down, then don't sync
    if (station.getStatus().isDown()) return;

    // record last sync attempt time
    setLastSyncAttempt(BAbsTime.now());

    // short-circuit at fox layer if cannot connect
    BFoxClientConnection connection = getClientConnection();
    try
    {
      // establish communications
      connection.engageNoRetry(this);

      // Push takes precedence over pull. Both enabled together is already a fault in checkConfig.
      if (getSyncOutEnabled())
        syncToRemote();
      else if (getSyncInEnabled())
        syncFromRemote();

      syncComplete();
    }
    catch(Exception e)
    {
      log.error("Cannot sync users with remote station.", e);
      setStatus(BStatus.makeFault(getStatus(), true));
      String faultCause = e.getMessage();
      if (faultCause == null) faultCause = e.toString();
      setFaultCause(faultCause);
      scheduleSync(true);
    }

    // Disengages after both success and failure, but only if engageNoRetry actually engaged this
    // interest.
    if (connection.isEngaged(this))
      connection.disengage(this);
  }

  /**
   * Only one sync is pending at a time; rescheduling restarts the delay. With the default
   * syncDelay, a burst of user events yields one sync 30 seconds after the last.
   */
  public void scheduleSync(boolean isRetry)
  {
    if (ticket != null) ticket.cancel();
    BRelTime delay = isRetry ? getSyncRetry() : getSyncDelay();
    ticket = Clock.schedule(this, delay, sync, null);
    if (log.isTraceOn()) log.trace("sync scheduled for " + getDevice().getName());
  }

  public void cancelSync()
  {
    if (ticket != null)
    {
      ticket.cancel();
      if (log.isTraceOn()) log.trace("sync cancelled for " + getDevice().getName());
    }
  }

  private final void syncToRemote() throws Exception
  {
    if (log.isTraceOn()) log.trace("sync users to " + getDevice().getName());

    // Get the connection
    BUserSyncChannel connection = getClientUserChannel();

    // begin sync with the client, indicate we are upstream pushing sync
    connection.startSync(true);
    // Only network users are offered. The remote decides which are out of sync, and each user is
    // read again from the service when it is sent.
    BUserService service = (BUserService)Sys.getService(BUserService.TYPE);

    // create an array of network users
    Array currUsers = new Array(userStatusClass != null ? userStatusClass : (userStatusClass = loadClass("[Lcom.tridium.nd.user.UserStatus;", false)), service.getSlotCount());
    SlotCursor<Property> i = service.getProperties();
    while(i.next(userClass != null ? userClass : (userClass = loadClass("[Ljavax.baja.user.BUser;", false))))
    {
      if(((BUser)i.get()).getNetworkUser())
      {
        BUser temp=(BUser)i.get();
        currUsers.add(new UserStatus(temp));
      }
    }

    // compute the array of out-of-sync users
    UserStatus[] updates = connection.getOutOfSync((UserStatus[])currUsers.trim());

    // update the out of sync users to the client, at most 10 per call
    for (int j=0; j<updates.length; ++j)
    {
      Array batch = new Array(userClass != null ? userClass : (userClass = loadClass("[Ljavax.baja.user.BUser;", false)));
      for (int k=0; k<10 && j<updates.length; ++k)
      {
        // lookup current local copy of the user object
        BUser newUser = (BUser)service.get(updates[j].getUserName());

        // add to update batch
        if (newUser != null)
        {
          batch.add(newUser);
          // The batch loop advances j from both loops: the inner loop moves to the next update
          // after each of the first nine adds, and the outer ++j steps past the tenth. For 23
          // updates the batches hold 10, 10 and 3 users.
          if (k+1 < 10) ++j;
        }
      }
      connection.updateUsers((BUser[])batch.trim());
    }

    connection.endSync();
  }

  private final void syncFromRemote() throws Exception
  {
    if (log.isTraceOn()) log.trace("sync users from " + getDevice().getName());

    // Get the connection
    BUserSyncChannel connection = getClientUserChannel();

    // begin sync with the server, indicate we are downstream pulling
    // the sync from the server
    connection.startSync(false);

    // get users from the server that are out of synch
    BUserService service = (BUserService)Sys.getService(BUserService.TYPE);
    // prototypeRequired asks only for remote users of locally known prototypes.
    // useDefaultPrototype asks for all users with "*", and missing prototypes fall back to the
    // default.
    String[] protoNames = null;
    if (getSyncStrategy() == BUserSyncStrategy.prototypeRequired)
      protoNames = service.getUserPrototypes().getPrototypeNames();
    else if (getSyncStrategy() == BUserSyncStrategy.useDefaultPrototype)
      protoNames = new String [] {"*"};
    else
      throw new UserSyncException("Unsupported sync strategy: " + getSyncStrategy());

    UserStatus[] currUsers = connection.getUserStatus(protoNames);
    UserStatus[] updates = getOutOfSync(currUsers);

    //Add the users that are out of synch on the server side, at most 10 per call
    if(updates.length!=0)
    {
      for (int j=0; j<updates.length; ++j)
      {
        Array batch = new Array(userStatusClass != null ? userStatusClass : (userStatusClass = loadClass("[Lcom.tridium.nd.user.UserStatus;", false)));
        for (int k=0; k<10 && j<updates.length; ++k)
        {
          batch.add(updates[j]);
          // Same two-loop stepping as the push side. For 23 updates, updateUsersFromServer is
          // called with 10, 10 and then 3 statuses, and never with an empty batch.
          if (k+1 < 10) ++j;
        }
        connection.updateUsersFromServer((UserStatus[])batch.trim());
      }
    }

    connection.endSync();
  }

  public void syncComplete()
  {
    // checkConfig runs after syncRequired is cleared, which also clears any earlier fault and
    // cause.
    setSyncRequired(false);
    setLastSyncSuccess(BAbsTime.now());
    checkConfig();
  }

  private final BNiagaraStation getNiagaraStation()
  {
    // Assumes this extension is always a direct child of a BNiagaraStation; any other parent fails
    // with a ClassCastException.
    return (BNiagaraStation)getParent();
  }

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  private Clock.Ticket ticket;

  public static Log log = Log.getLog("niagara.users");

  /**
   * Resolves an array descriptor such as "[Lpkg.Name;" and, unless isArrayClass is set, returns
   * its element class. A missing class is rethrown as NoClassDefFoundError rather than a checked
   * exception.
   */
  static  java.lang.Class loadClass(String className, boolean isArrayClass)
  {
    try
    {
      java.lang.Class cls = java.lang.Class.forName(className);
      if(!isArrayClass)
        cls = cls.getComponentType();
      return cls;
    }
    catch(java.lang.ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}

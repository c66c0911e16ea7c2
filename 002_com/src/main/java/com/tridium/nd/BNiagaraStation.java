/*
 * Models a remote station reached over Fox as a driver device. Its slots hold connection settings,
 * a per-station worker, and one device extension each for points, histories, alarms, schedules,
 * users, sysDef, virtuals and files. The Fox layer calls initHello to fill the outgoing hello,
 * then clientOpened, clientClosed, serverOpened and serverClosed. This class passes those calls on
 * to every BINiagaraDeviceExt found among its properties, through a cached array that added and
 * removed invalidate. Async work, pings included, goes through the BStationWorker slot, which runs
 * it one item at a time on the network's thread pool. started wires the virtual extension to
 * adapters built over the client connection.
 */
package com.tridium.nd;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxServerConnection;
import com.tridium.fox.sys.NiagaraStation;
import com.tridium.nd.alarm.BNiagaraAlarmDeviceExt;
import com.tridium.nd.file.BNiagaraFileDeviceExt;
import com.tridium.nd.history.BNiagaraHistoryDeviceExt;
import com.tridium.nd.point.BNiagaraPointDeviceExt;
import com.tridium.nd.point.BPointChannel;
import com.tridium.nd.schedule.BNiagaraScheduleDeviceExt;
import com.tridium.nd.sysdef.BNiagaraSysDefDeviceExt;
import com.tridium.nd.user.BNiagaraUserDeviceExt;
import com.tridium.nd.virtual.BNiagaraVirtualDeviceExt;
import com.tridium.nd.virtual.DefaultNiagaraVirtualStationAdapter;
import com.tridium.nd.virtual.FoxNiagaraVirtualCommsAdapter;
import com.tridium.sys.Nre;

import javax.baja.driver.BDevice;
import javax.baja.history.BIPollableHistorySource;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nre.util.Array;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * BNiagaraStation represents a remote Niagara station
 * reached over a Fox connection.
 */
public final class BNiagaraStation extends BDevice
  implements
  NiagaraStation,
  BINiagaraStation,
  BIPollableHistorySource {
    
  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////
    
    /**
     * Slot: address
     * Host ord of the station to connect to.
     */
    public final BOrd getAddress() { return (BOrd)get(address); }
    public final void setAddress(BOrd v) { set(address,v,null); }
    /**
     * getRemoteHost resolves this ord and casts the result to BHost, so the ord must point at a
     * host.
     */
    public static final Property address = newProperty(0,
      BOrd.NULL,
      BFacets.make("ordRelativize",BBoolean.FALSE,
        "mruAutoSave",BBoolean.FALSE,
        "fieldEditor",BString.make("workbench:HostOrdFE")));

    /**
     * Slot: clientConnection
     * Configuration for socket connections initiated from this
     * station to the remote Fox service.
     */
    public final BFoxClientConnection getClientConnection() { return (BFoxClientConnection)get(clientConnection); }
    public final void setClientConnection(BFoxClientConnection v) { set(clientConnection,v,null); }
    /**
     * Supplies the Fox port, the fox or foxs choice used by getScheme and getIcon, the session
     * whose hello clientOpened reads, the channels invokeAction uses, and the target of every
     * engage and disengage call below.
     */
    public static final Property clientConnection = newProperty(0,
      new BFoxClientConnection(),
      null);

    /**
     * Slot: serverConnection
     * Configuration for socket connections initiated by
     * remote station to this station's Fox service port.
     */
    public final BFoxServerConnection getServerConnection() { return (BFoxServerConnection)get(serverConnection); }
    public final void setServerConnection(BFoxServerConnection v) { set(serverConnection,v,null); }
    public static final Property serverConnection = newProperty(3,
      new BFoxServerConnection(),
      null);

    /**
     * Slot: hostModel
     * Host model of the remote station
     */
    public final String getHostModel() { return getString(hostModel); }
    public final void setHostModel(String v) { setString(hostModel,v,null); }
    public static final Property hostModel = newProperty(1,"",null);

    /**
     * Slot: version
     * Version of the remote station
     */
    public final String getVersion() { return getString(version); }
    public final void setVersion(String v) { setString(version,v,null); }
    public static final Property version = newProperty(1,"",null);

    /**
     * Slot: worker
     * Worker thread pool used by this station.
     */
    public final BStationWorker getWorker() { return (BStationWorker)get(worker); }
    public final void setWorker(BStationWorker v) { set(worker,v,null); }
    /**
     * postAsync, and through it postPing, goes through this worker. The worker finds its thread
     * pool through this station's getNiagaraNetwork, so the station must sit under a
     * BNiagaraNetwork for posted work to run.
     */
    public static final Property worker = newProperty(4,
      new BStationWorker(),
      null);
    
    /**
     * Slot: points
     * Niagara point device extension.
     */
    public final BNiagaraPointDeviceExt getPoints() { return (BNiagaraPointDeviceExt)get(points); }
    public final void setPoints(BNiagaraPointDeviceExt v) { set(points,v,null); }
    public static final Property points = newProperty(0,
      new BNiagaraPointDeviceExt(),
      null);

    /**
     * Slot: histories
     * Niagara history device extension.
     */
    public final BNiagaraHistoryDeviceExt getHistories() { return (BNiagaraHistoryDeviceExt)get(histories); }
    public final void setHistories(BNiagaraHistoryDeviceExt v) { set(histories,v,null); }
    public static final Property histories = newProperty(0,
      new BNiagaraHistoryDeviceExt(),
      null);

    /**
     * Slot: alarms
     * Niagara alarm device extension.
     */
    public final BNiagaraAlarmDeviceExt getAlarms() { return (BNiagaraAlarmDeviceExt)get(alarms); }
    public final void setAlarms(BNiagaraAlarmDeviceExt v) { set(alarms,v,null); }
    public static final Property alarms = newProperty(0,
      new BNiagaraAlarmDeviceExt(),
      null);

    /**
     * Slot: schedules
     * Niagara schedule device extension.
     */
    public final BNiagaraScheduleDeviceExt getSchedules() { return (BNiagaraScheduleDeviceExt)get(schedules); }
    public final void setSchedules(BNiagaraScheduleDeviceExt v) { set(schedules,v,null); }
    public static final Property schedules = newProperty(0,
      new BNiagaraScheduleDeviceExt(),
      null);

    /**
     * Slot: users
     * Niagara user device extension.
     */
    public final BNiagaraUserDeviceExt getUsers() { return (BNiagaraUserDeviceExt)get(users); }
    public final void setUsers(BNiagaraUserDeviceExt v) { set(users,v,null); }
    public static final Property users = newProperty(0,
      new BNiagaraUserDeviceExt(),
      null);

    /**
     * Slot: sysDef
     * Niagara sysDef device extension.
     */
    public final BNiagaraSysDefDeviceExt getSysDef() { return (BNiagaraSysDefDeviceExt)get(sysDef); }
    public final void setSysDef(BNiagaraSysDefDeviceExt v) { set(sysDef,v,null); }
    public static final Property sysDef = newProperty(0,
      new BNiagaraSysDefDeviceExt(),
      null);
    
    /**
     * Slot: virtual
     * Niagara virtual device extension.
     */
    public final BNiagaraVirtualDeviceExt getVirtual() { return (BNiagaraVirtualDeviceExt)get(virtual); }
    public final void setVirtual(BNiagaraVirtualDeviceExt v) { set(virtual,v,null); }
    /**
     * started gives this extension its station and comms adapters, and changed passes status and
     * virtualsEnabled edits to it.
     */
    public static final Property virtual = newProperty(0,
      new BNiagaraVirtualDeviceExt(),
      null);

    /**
     * Slot: virtualsEnabled
     * Flag for enabling the virtual components of this station
     */
    public final boolean getVirtualsEnabled() { return getBoolean(virtualsEnabled); }
    public final void setVirtualsEnabled(boolean v) { setBoolean(virtualsEnabled,v,null); }
    /**
     * A change made while the station is running makes the virtual extension refresh; see changed.
     */
    public static final Property virtualsEnabled = newProperty(0,false,null);

    /**
     * Slot: files
     * Niagara file device extension.
     */
    public final BNiagaraFileDeviceExt getFiles() { return (BNiagaraFileDeviceExt)get(files); }
    public final void setFiles(BNiagaraFileDeviceExt v) { set(files,v,null); }
    public static final Property files = newProperty(0,
      new BNiagaraFileDeviceExt(),
      null);

  //////////////////////////////////////////////////////////////
  // BINiagaraStation
  ////////////////////////////////////////////////////////////////

    public final Type getNetworkType() { return BNiagaraNetwork.TYPE; }
    public final BNiagaraNetwork getNiagaraNetwork()
    {
      // Walks every ancestor, so a station nested in station folders still finds its network.
      // Returns the nearest BNiagaraNetwork, or null when no ancestor is one, for example when the
      // station has no parent yet.
      for(Object cursor = getParent(); cursor != null; cursor = ((BComplex)cursor).getParent())
      {
        if (cursor instanceof BNiagaraNetwork)
          return (BNiagaraNetwork)cursor;
      }
      return null;
    }    

    /**
     * The station worker's postAsync returns null, so callers never get a future from this.
     */
    public final IFuture postAsync(Runnable r) { return getWorker().postAsync(r); }
  
    public final BINiagaraDeviceExt[] getNiagaraDeviceExts()
    {
      /* cache the extensions; reset whenever a slot is added or removed */
      if (exts == null)
      {
        // The null test sits outside the lock, so two callers may both rebuild. Each one assigns a
        // complete array built from the current properties.
        synchronized(this)
        {
          // Class.forName on the array class name loads BINiagaraDeviceExt[], and classForName
          // with loadSuper false returns its element type. That element type is cached in
          // deviceExtClass and also given to Array, so trim() yields an array the
          // BINiagaraDeviceExt[] cast accepts.
          Array a = new Array(deviceExtClass != null ? deviceExtClass : (deviceExtClass = classForName("[Lcom.tridium.nd.BINiagaraDeviceExt;", false)));
          // next(Class) stops only at properties whose values implement the extension interface.
          // Slots such as address, worker or version are skipped, and the array keeps property
          // order.
          for (SlotCursor c=getProperties();
               c.next(deviceExtClass != null ? deviceExtClass : (deviceExtClass = classForName("[Lcom.tridium.nd.BINiagaraDeviceExt;", false)));)
          {
            a.add(c.get());
          }
          exts = (BINiagaraDeviceExt[])a.trim();
        }
      }
      // The same array goes to every caller until added or removed clears the cache, so callers
      // must not modify it.
      return exts;
    }

  ////////////////////////////////////////////////////////////////
  // NiagaraStation
  ////////////////////////////////////////////////////////////////

    public final String getStationName() { return getName(); }
    /**
     * Throws ClassCastException if the address resolves to something other than a BHost.
     */
    public final BHost getRemoteHost()   { return (BHost)getAddress().get(); }
    public final int getFoxPort()        { return getClientConnection().getPort(); }
    
    public final String getScheme() 
    { 
      // The scheme follows the client connection's useFoxs setting, not the remote side's
      // preference.
      if (getClientConnection().getUseFoxs()) 
        return "foxs"; 
      else 
        return "fox"; 
    } 
  
    public final void initHello(FoxMessage msg)
      throws Exception
    {
      // With no ancestor network, nothing is added to the hello.
      BNiagaraNetwork network = getNiagaraNetwork();
      if (network != null)
      {
        // The advertised foxServerPort matches what the local Fox service accepts. When foxs is
        // enabled, the foxs port is sent with foxServerUseFoxs set to true; otherwise the plain
        // port is sent with no flag.
        if (network.getFoxService().getFoxsEnabled())
        {
          msg.add("foxServerPort", network.getFoxService().getFoxsPort());
          msg.add("foxServerUseFoxs", true);
        }
        else
        {
          msg.add("foxServerPort", network.getFoxService().getPort());
        }
        // version and hostModel are the same keys clientOpened reads from the peer's hello.
        // sysDefVersion carries this side's niagaraDriver module version.
        msg.add("version", Sys.getBajaModule().getVendorVersion().toString());
        msg.add("hostModel", Nre.getHostModel());
        msg.add("sysDefVersion", Sys.getRegistry().getModule("niagaraDriver").getVendorVersion().toString());
      }
    }
  
    public final void clientOpened()
    {
      // grab remote version and hostModel information from the remote station hello
      try
      {
        // A missing key yields an empty string. Any failure here is only printed, and the
        // extensions below are still notified.
        FoxMessage hello = getClientConnection().session().getRemoteHello();
        setVersion(hello.getString("version", ""));
        setHostModel(hello.getString("hostModel", ""));
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
        
      BINiagaraDeviceExt[] list = getNiagaraDeviceExts();
      // Each extension is called in its own try block, so a failing one is logged and the rest are
      // still notified. The three handlers below follow the same pattern.
      for(int i=0; i<list.length; ++i)
        try { list[i].clientOpened(); } catch(Exception e) { getLog().error("clientOpened", e); }
    }
    
    public final void clientClosed()
    {
      BINiagaraDeviceExt[] list = getNiagaraDeviceExts();
      for(int i=0; i<list.length; ++i)
        try { list[i].clientClosed(); } catch(Exception e) { getLog().error("clientClosed", e); }
    }
    
    public final void serverOpened()
    {
      BINiagaraDeviceExt[] list = getNiagaraDeviceExts();
      for(int i=0; i<list.length; ++i)
        try { list[i].serverOpened(); } catch(Exception e) { getLog().error("serverOpened", e); }
    }
    
    public final void serverClosed()
    {
      BINiagaraDeviceExt[] list = getNiagaraDeviceExts();
      for(int i=0; i<list.length; ++i)
        try { list[i].serverClosed(); } catch(Exception e) { getLog().error("serverClosed", e); }
    }

  ////////////////////////////////////////////////////////////////
  // Interests
  ////////////////////////////////////////////////////////////////

  /**
   * Convenience to see if the interest by string is engaged.
   */
  public final boolean isEngaged(String interest)
  {
    // Each call wraps the string in a new StringInterest; see toInterest.
    return getClientConnection().isEngaged(toInterest(interest));
  }

  /**
   * Convenience for engageNoRetry by string.
   */
  public final void engageNoRetry(String interest) throws Exception
  {
    getClientConnection().engageNoRetry(toInterest(interest));
  }

  /**
   * Convenience for engageNoRetry by string with specified timeout.
   */
  public final void engageNoRetry(String interest, long timeout) throws Exception
  {
    getClientConnection().engageNoRetry(toInterest(interest), timeout);
  }

  /**
   * Convenience for engageRetry by string
   */
  public final void engageRetry(String interest) throws Exception
  {
    getClientConnection().engageRetry(toInterest(interest));
  }

  /**
   * Convenience for disengage by string
   */
  public final void disengage(String interest)
  {
    getClientConnection().disengage(toInterest(interest));
  }

  public final BValue invokeAction(BOrd slotOrd, String action, BValue arg)
    throws Exception
  {
    // Actions go over the connection's channel named point, fetched as a BPointChannel. The slot
    // ord is sent in its encoded string form.
    BPointChannel channel = (BPointChannel)getClientConnection().getChannels().get("point", BPointChannel.TYPE);
    return channel.invoke(slotOrd.encodeToString(), action, arg);
  }
  
  private final BFoxClientConnection.Interest toInterest(String interest)
  {
    return new BFoxClientConnection.StringInterest(interest);
  }
 
  ////////////////////////////////////////////////////////////////
  // Component
  ////////////////////////////////////////////////////////////////
    
    public final Type getType() { return TYPE; }
    
    public final void started()
      throws Exception
    {
        // The virtual extension and its Fox comms adapter share one station adapter. The comms
        // adapter also gets this station's client connection.
        DefaultNiagaraVirtualStationAdapter stationAdapter = new DefaultNiagaraVirtualStationAdapter(this);
        getVirtual().setStationAdapter(stationAdapter);
        getVirtual().setCommsAdapter(new FoxNiagaraVirtualCommsAdapter(getClientConnection(), stationAdapter));
    }

    public final void added(Property property, Context context)
    {
      // Any added or removed slot may be an extension, so the cached array is dropped and rebuilt
      // on the next getNiagaraDeviceExts call.
      synchronized(this) { exts = null; }
    }

    public final void removed(Property property, Context context)
    {
      synchronized(this) { exts = null; }
    }

    public final void changed(Property property, Context context)
    {
      // Edits made while the component is not running are not passed to the virtual extension.
      if (isRunning())
      { 
        if (property == status)
        {
            getVirtual().deviceStatusChanged();
        }
        else if (property == virtualsEnabled)
        {
            getVirtual().refresh();
        }
      }
    }
    
  ////////////////////////////////////////////////////////////////
  // BDevice
  ////////////////////////////////////////////////////////////////
    
    protected final IFuture postPing() 
    {
      // Only one ping is queued at a time. pingActive, guarded by pingInterest's monitor, is set
      // here and cleared when doPing ends, so a call in between returns null without posting.
      synchronized(pingInterest)
      {
        if (!pingActive) 
        {
          pingActive = true;
          // The Invocation runs the ping action on the station worker rather than on the caller's
          // thread.
          return postAsync(new Invocation(this, ping, null, null));
        }
      }
      // The worker's postAsync also returns null, so callers receive null on both paths.
      return null; 
    }
    
    public final void doPing() 
    { 
      try
      {
        // report ok if the client connection is already connected,
        // then engage a zero second interest to check that the
        // station is reachable via fox
        BFoxClientConnection cc = getClientConnection();
        // An already connected client is reported ok at once. The zero-timeout engage then checks
        // that the station answers over Fox, and its exceptions are swallowed here.
        if (getClientConnection().isConnected()) pingOk();
        try
        {
          cc.engageNoRetry(pingInterest, 0);
        }
        catch(Exception e) {}
        finally
        {
          // Disengage always runs, so the ping interest is never left engaged after the check.
          cc.disengage(pingInterest);
        }
      }
      finally
      {
        // Clearing the flag in the outer finally lets the next postPing queue again, even if the
        // ping throws.
        synchronized(pingInterest)
        {
          pingActive = false;
        }
      }
    }
    
    /**
     * One instance per station, so engage and disengage in doPing name the same interest. Its
     * monitor also guards pingActive.
     */
    BFoxClientConnection.Interest pingInterest = new PingInterest();
    boolean pingActive;
  
    static class PingInterest implements BFoxClientConnection.Interest
    {
      public String toString() { return "PingInterest"; }
    }
    
  ////////////////////////////////////////////////////////////////
  // BIPollableHistorySource
  ////////////////////////////////////////////////////////////////
    
    public final boolean historyPollingEnabled()
    {
      // This station never asks to be polled for histories, and it reports zero subscriptions
      // whatever count it is given.
      return false;
    }
  
    public final int updateHistorySubscriptionCount(int numPollables)
    {
      return 0;
    }    
    
  ////////////////////////////////////////////////////////////////
  // BObject
  ////////////////////////////////////////////////////////////////
    
    public final BIcon getIcon()
    {
      // A lock-badged icon when the client connection uses foxs, otherwise the plain device icon.
      return getClientConnection().getUseFoxs() ? secureIcon : icon;
    }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  BINiagaraDeviceExt[] exts;

  ////////////////////////////////////////////////////////////////
  // Class support
  ////////////////////////////////////////////////////////////////

  private static Class deviceExtClass;
  public static final Type TYPE = Sys.loadType(BNiagaraStation.class);

  public static final BIcon secureIcon = BIcon.make(BIcon.std("device.png"), BIcon.std("badges/lock.png"));

  /**
   * With loadSuper false, an array class name returns its element class; with true, the loaded
   * class is returned as is. A missing class is rethrown as NoClassDefFoundError, which is
   * unchecked, so callers need no try block.
   */
  static Class classForName(String typeName, boolean loadSuper)
  {
    try
    {
      Class cls = Class.forName(typeName);
      if (!loadSuper)
        cls = cls.getComponentType();
      return cls;
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}

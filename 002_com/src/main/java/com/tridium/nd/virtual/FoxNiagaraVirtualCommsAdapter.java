/*
 * Carries virtual-component requests over a fox client connection to a remote station. These cover
 * full and partial slot discovery, property writes, and listing, defaulting and invoking actions.
 * Most operations follow the same order. First, check the version recorded for the station. Next,
 * engage the connection with a named interest and recheck the live remote version where needed.
 * Then call the "niagaraVirtual" or "point" channel, and disengage in a finally block so the
 * interest is released on every path, including exceptions. The thresholds are 3.4 for discovery
 * and actions, 3.5 for writes, and 3.7 for partial discovery.
 */
package com.tridium.nd.virtual;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.spy.FoxLog;
import com.tridium.nd.point.BPointChannel;
import com.tridium.nv.BNiagaraVirtualGateway;
import com.tridium.nv.BSlotInfo;
import com.tridium.nv.INiagaraVirtualCommsAdapter;
import com.tridium.nv.point.BVirtualAction;
import com.tridium.nv.point.IProxyActionParent;

import javax.baja.naming.BOrd;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.util.Version;

public final class FoxNiagaraVirtualCommsAdapter implements INiagaraVirtualCommsAdapter
{
  public final BSlotInfo[] loadSlots(BOrd componentOrd, String localName) throws Exception
  {
    BNiagaraVirtualChannel channel = getVirtualChannel();
    BSlotInfo[] slots = new BSlotInfo[0];
    boolean serverSupportsWrites = false;

    // The recorded version is checked before connecting. An empty recorded version falls back to
    // 3.4 itself, which compares equal and passes, while a recorded "3.3" throws here.
    if (stationAdapter.getStationVersion(VERSION_START).compareTo(VERSION_START) < 0)
      throw new Exception("Remote Station version incorrect (must be 3.4 or greater) (" +
                          Sys.getStation().getStationName() + ") ->" + stationAdapter.getStationName());

    FoxConnectInterest foxInterest = new FoxConnectInterest(localName);

    try
    {
      connection.engageNoRetry(foxInterest);

      // Writability is decided from the live remote version seen after engaging, not from the
      // recorded one.
      if (connection.getRemoteVersion().compareTo(VERSION_WRITABLE_START) >= 0)
        serverSupportsWrites = true;

      slots = channel.discover(componentOrd);
    }
    catch(Exception e)
    {
      // Any failure during engaging, version reading or discovery is replaced by this "Component
      // removed" exception; the disengage in finally still runs.
      throw new Exception("Component removed (" + Sys.getStation().getStationName() + ')');
    }
    finally
    {
      connection.disengage(foxInterest);
    }

    // Against a 3.5 or later server, the loop changes nothing and slots are returned as
    // discovered.
    for (int i = 0; i<slots.length; i++)
    {
      if (serverSupportsWrites == false)
        // need to tell gateway that all properties are NOT writable if old classes used.
        if (slots[i].getIsComponent() == false)
          slots[i].setIsWritable(false);
    }

    return slots;
  }

  public final BNiagaraVirtualGateway.PartialSlotInfo[] loadPartial(BOrd componentOrd, BOrd[] propOrds, String interestName) throws Exception
  {
    // Partial discovery needs both the recorded and the live version at 3.7 or above. Otherwise
    // the shared empty array is returned, and failures here propagate unwrapped.
    if (stationAdapter.getStationVersion(VERSION_PARTIAL_DISCOVERY_START).compareTo(VERSION_PARTIAL_DISCOVERY_START) >= 0)
    {
      BNiagaraVirtualChannel channel = getVirtualChannel();

      // The station name is appended to the interest name; for example, "poll" becomes "poll:
      // stationA".
      FoxConnectInterest foxInterest =
        new FoxConnectInterest(interestName + ": " +
                               stationAdapter.getStationName());

      try
      {
        connection.engageNoRetry(foxInterest);

        if (connection.getRemoteVersion().compareTo(VERSION_PARTIAL_DISCOVERY_START) >= 0)
          return channel.discoverPartial(componentOrd, propOrds);
      }
      finally
      {
        connection.disengage(foxInterest);
      }
    }

    return nullPartialSlotInfo;
  }

  public final void write(BOrd componentOrd, String propName, BValue obj, String localName) throws Exception
  {
    // An empty recorded version falls back to 3.5, so this check passes and the live check after
    // engaging decides.
    Version serverVersion = stationAdapter.getStationVersion(VERSION_WRITABLE_START);

    if (serverVersion.compareTo(VERSION_WRITABLE_START) < 0)
      throw new Exception("Can only write Properties to Stations with version 3.5 and greater (" +
                          stationAdapter.getStationName() + ") Version: " + serverVersion);

    FoxConnectInterest foxInterest = new FoxConnectInterest(localName);

    try
    {
      connection.engageNoRetry(foxInterest);

      // This version exception is outside the inner try, so it reaches the caller with its own
      // message instead of the generic write failure.
      if (connection.getRemoteVersion().compareTo(VERSION_WRITABLE_START) < 0)
        throw new Exception("Can only write Properties to Stations with version 3.5 and greater (" +
                            stationAdapter.getStationName() + ") Version: " +
                            connection.getRemoteVersion());

      try
      {
        getPointChannel().write(componentOrd, propName, obj);
      }
      catch(Exception e)
      {
        // Only failures of the channel write itself are rewrapped with the local and remote
        // station names.
        throw new Exception("Cannot perform write (" +
                            Sys.getStation().getStationName() +
                            " -> " + stationAdapter.getStationName() + ')');
      }
    }
    finally
    {
      connection.disengage(foxInterest);
    }
  }

  public final BValue getActionDefault(IProxyActionParent parent, BVirtualAction vAction, String interestName) throws Exception
  {
    BPointChannel chan = getPointChannel();
    // With no point channel, null is returned without engaging the connection.
    if (chan == null)
      return null;

    FoxConnectInterest foxInterest = new FoxConnectInterest(interestName);
    BValue ret = null;
    try
    {
      connection.engageNoRetry(foxInterest);
      return chan.getActionDefault(parent, vAction);
    }
    finally
    {
      connection.disengage(foxInterest);
    }
  }

  public final BVirtualAction[] loadActions(IProxyActionParent parent, String interestName)
    throws Exception
  {
    BPointChannel chan = getPointChannel();
    // An empty action array is returned both when the point channel is missing and when the live
    // remote version is below 3.4.
    if (chan == null)
      return nullProxyActions;

    FoxConnectInterest foxInterest = new FoxConnectInterest(interestName);

    try
    {
      connection.engageNoRetry(foxInterest);

      if (connection.getRemoteVersion().compareTo(VERSION_START) < 0)
        return nullProxyActions;

      return chan.getActions(parent);
    }
    finally
    {
      connection.disengage(foxInterest);
    }
  }

  public final BValue invokeAction(IProxyActionParent parent, BVirtualAction action, BValue arg, String interestName)
    throws Exception
  {
    BPointChannel chan = getPointChannel();
    // As in getActionDefault, a missing point channel returns null without engaging the
    // connection.
    if (chan == null)
      return null;

    FoxConnectInterest foxInterest = new FoxConnectInterest(interestName);
    try
    {
      connection.engageNoRetry(foxInterest);
      return chan.invoke(parent, action, arg);
    }
    finally
    {
      connection.disengage(foxInterest);
    }
  }
  ////////////////////////////////////////////////////////////////
  // Private
  ////////////////////////////////////////////////////////////////

  private final BNiagaraVirtualChannel getVirtualChannel() { return (BNiagaraVirtualChannel)connection.getChannels().get("niagaraVirtual", BNiagaraVirtualChannel.TYPE); }

  private final BPointChannel getPointChannel() { return (BPointChannel)connection.getChannels().get("point", BPointChannel.TYPE); }

  /////////////////////////////////////////////////////////////////
  // Log Utils
  /////////////////////////////////////////////////////////////////

  public final boolean isTraceOn() { return log.isTraceOn(); }
  public final void trace(String s) { log.trace(s); }
  public final void message(String s) { log.message(s); }
  public final void error(String s, Exception e) { log.error(s, e); }

  public FoxNiagaraVirtualCommsAdapter(BFoxClientConnection connection, DefaultNiagaraVirtualStationAdapter stationAdapter)
  {
    this.connection = connection;
    this.stationAdapter = stationAdapter;
  }

  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////

  private BFoxClientConnection connection;
  private DefaultNiagaraVirtualStationAdapter stationAdapter;

  static final Version VERSION_START = new Version("3.4");
  static final Version VERSION_WRITABLE_START = new Version("3.5");

  static final Version VERSION_PARTIAL_DISCOVERY_START = new Version("3.7");

  private static final BNiagaraVirtualGateway.PartialSlotInfo[] nullPartialSlotInfo =
    new BNiagaraVirtualGateway.PartialSlotInfo[0];

  private static final BVirtualAction[] nullProxyActions = new BVirtualAction[0];

  private static final FoxLog log = FoxLog.make("fox.niagaraVirtual");

  /**
   * Each operation creates its own interest, so engage and disengage always pair on the same
   * object; the interest's only state is the name that toString returns.
   */
  static final class FoxConnectInterest
    implements BFoxClientConnection.Interest
  {
    private final void clearName() { name = ""; }
    final void setName(String n) { name = n; }

    FoxConnectInterest(String n)
    {
      clearName();
      name = n;
    }

    public final String toString() { return name; }

    private String name;
  }
}

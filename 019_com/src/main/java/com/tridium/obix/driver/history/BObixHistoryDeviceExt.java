package com.tridium.obix.driver.history;

import javax.baja.driver.history.BHistoryDeviceExt;
import javax.baja.driver.util.BDescriptorState;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.obix.driver.BObixClient;
import javax.baja.obix.driver.BObixNetwork;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * BObixHistoryDeviceExt
 */
public class BObixHistoryDeviceExt
  extends BHistoryDeviceExt
{
  //////////////////////////////////////////////////////////////////////////
  // Properties
  //////////////////////////////////////////////////////////////////////////

  /**
   * This can be used when the connection is lost to reduce
   * the load on the device if there are many histories.
   * After a retry is started, another retry will not be attempted
   * for this amount of time.  This will help reduce the amount of
   * attempts and finding equilibrium level when a flood of import jobs
   * come after a reconnect.
   */
  public BRelTime getRetryDelay() { return (BRelTime)get( retryDelay ); }
  public void setRetryDelay( BRelTime v ) {  set( retryDelay, v, null ); }

  /**
   * This is only used if getRetryDelay is not zero to determine how
   * many failed imports can be enqueued before having to
   * wait for the retry delay to elapse.  This can help to grease the wheels
   * a little but is just a throttling mechanism to avoid flooding the device.
   */
  public int getRetryGroupSize() { return getInt( retryGroupSize); }
  public void setRetryGroupSize( int v ) { setInt(retryGroupSize, v, null ); }

  /**
   * Get client.
   * @see #doGetClient
   */
  public BOrd getClient() { return (BOrd) invoke(getClient, null, null); }
  public BOrd doGetClient() { return getObixClient().getSlotPathOrd(); }

  /**
   * This will query the oBIX lobby and build up the tree of
   * oBIX history objects.
   */
  public BOrd submitHistoryDiscoveryJob() { return (BOrd) invoke(submitHistoryDiscoveryJob, null, null); }
  public BOrd doSubmitHistoryDiscoveryJob(Context cx)
  {
    BObixHistoryDiscoveryJob discoveryJob =
      new BObixHistoryDiscoveryJob( this, getObixClient().get("lobby") );

    return discoveryJob.submit( cx );
  }

  /* ------------------------------------------------------------
   *  BHistoryDeviceExt overrides
   * ------------------------------------------------------------ */

  /**
   * Export descriptors are not supported.
   */
  public Type getExportDescriptorType() { return null; }

  public Type getImportDescriptorType() { return BObixHistoryImport.TYPE; }

  public Type getDeviceType() { return BObixClient.TYPE; }

  ////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////

  /**
   * Get the log for this device.
   */
  public Log getLog()
  {
    if (log == null)
    {
      // Use the client's log name with "-Histories" appended,
      // falling back to the client's own log.
      try
      {
        // The histories log gets the client's log name plus "-Histories"; if that lookup throws,
        // the client's own log is used.
        log = Log.getLog(getObixClient().getLog().getLogName() + "-Histories");
      }
      catch(Exception e)
      {
        log = getObixClient().getLog();
      }
    }
    return log;
  }
  
  /**
   * The BObixClient which contains this extension.
   */
  public BObixClient getObixClient() { return (BObixClient)getParent(); }
  
  /**
   * The BObixNetwork object which contains all oBIX client devices.
   */
  public BObixNetwork getObixNetwork()
  {
    return getObixClient().getObixNetwork();  
  }

  /**
   * The attachment state of this device (either up or down).
   */
  public boolean isAttached() { return attached; }

  ////////////////////////////////////////////////////////////////
  // Lifecycle
  ////////////////////////////////////////////////////////////////

  /**
   * Attach method sets the attachment boolean true.
   */
  public void attach() { attached=true; }

  /**
   * Detach method sets the attachment boolean false.
   */
  public void detach() { attached=false; }

  public boolean isChildLegal(BComponent kid)
  {
    return true;
  }

  ////////////////////////////////////////////////////////////////
  // Post
  ////////////////////////////////////////////////////////////////

  public IFuture post(Action a, BValue arg, Context cx)
  {
    // Actions run on the network queue, not on the caller, so no future is returned.
    getObixNetwork().enqueue(new Invocation(this, a, arg, cx));
    return null; 
  }

  /**
   * For an associated BObixHistoryImport, there can be different
   * behavior when the import has a fault status and a retry delay
   * is greater than zero.
   */
  IFuture post(Invocation inv)
  {
    // Throttling applies only to archive invocations of imports that are in fault; all other
    // invocations are queued at once.
    if ( inv instanceof ArchiveInvocation )
    {
      BObixHistoryImport historyImport =
        ((ArchiveInvocation)inv).getHistoryImport();
      BStatus status = historyImport.getStatus();
      if ( status.isFault() )
      {
        long currentTicks = Clock.ticks();
        long delay = getRetryDelay().getMillis();
        // Positive only once the retry delay has passed since the last window opened; for example,
        // with a 30000 ms delay and lastArchiveTicks 1000, ticks 31001 opens a new window.
        long waitTicks = currentTicks - (lastArchiveTicks+delay);
        if ( waitTicks > 0 )
        {
          // Opening a new window counts this import as the first in its group.
          getObixNetwork().enqueue(inv);
          lastArchiveTicks = currentTicks;
          groupCount = 1;
        }
        else
        {
          int retryGroupSize = getRetryGroupSize();
          // Inside the window, up to retryGroupSize faulted imports are queued; with the default
          // delay of 0 a new window opens for nearly every call, and the default size of
          // Integer.MAX_VALUE puts no limit on it.
          if ( groupCount < retryGroupSize  )
          {
            getObixNetwork().enqueue(inv);
            groupCount++;
          }
          else
          {
            getLog().trace(
              "Skipping import of " + historyImport.getName() +
              " due to retry delay (now=" + currentTicks + "; waiting until " +
              (lastArchiveTicks + delay) +')');
            // A skipped import goes back to idle rather than staying in progress, so a later
            // archive can try it again.
            historyImport.setState(BDescriptorState.idle);
          }
        }

        return null;
      }
    }

    getObixNetwork().enqueue(inv);
    return null;
  }

  /**
   * Spy Method
   */
  public void spy(SpyWriter out) throws Exception
  {
    out.startProps("ObixHistoryDeviceExt");
    out.prop("attached", attached);
    out.prop("lastArchiveTicks", lastArchiveTicks);
    out.prop("groupCount", groupCount);
    out.endProps();

    super.spy(out);
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private boolean attached;
  private Log log;
  /**
   * Tick count at which the current retry window opened; it starts at 0, so the first faulted
   * import opens a window.
   */
  private long lastArchiveTicks;
  /**
   * Number of faulted imports queued in the current retry window.
   */
  private int groupCount;

  //region Property "retryDelay"

  /**
   * Get the {@code retryDelay} property.
   * @see #getRetryDelay
   * @see #setRetryDelay
   */
  public static final Property retryDelay = newProperty(4, BRelTime.makeSeconds(0), null);

  //endregion Property "retryDelay"

  //region Property "retryGroupSize"

  /**
   * Get the {@code retryGroupSize} property.
   * @see #getRetryGroupSize
   * @see #setRetryGroupSize
   */
  public static final Property retryGroupSize = newProperty(4, Integer.MAX_VALUE, BFacets.make("min", 0));

  //endregion Property "retryGroupSize"

  //region Action "getClient"

  /**
   * Slot for the {@code getClient} action.
   * @see #doGetClient
   */
  public static final Action getClient = newAction(4, null);

  //endregion Action "getClient"

  //region Action "submitHistoryDiscoveryJob"

  /**
   * Slot for the {@code submitHistoryDiscoveryJob} action.
   * @see #doSubmitHistoryDiscoveryJob
   */
  public static final Action submitHistoryDiscoveryJob = newAction(4, null);

  //endregion Action "submitHistoryDiscoveryJob"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixHistoryDeviceExt.class);

  //endregion Type
}

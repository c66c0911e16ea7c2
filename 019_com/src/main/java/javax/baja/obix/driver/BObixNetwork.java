/*
 * Acts as the station's single driver network and service, holding the thread pool, tuning
 * policies, server, export folder and history policy slots. On start it checks that it is the
 * registered service, loads the license limits into a map, and only then runs the networkStarted
 * hook. Actions posted to it go through enqueue onto the thread pool. serviceStarted grows that
 * pool to the device count. checkObixLimit counts usage against the loaded limits.
 */
package javax.baja.obix.driver;

import com.tridium.obix.driver.export.BObixExportFolder;
import com.tridium.obix.driver.util.BObixThreadPool;
import com.tridium.obix.driver.util.BObixTuningPolicyMap;

import java.util.HashMap;

import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.history.BHistoryNetworkExt;
import javax.baja.driver.ping.BPingHealth;
import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.license.Feature;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.TextUtil;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BIService;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

public class BObixNetwork
  extends BDeviceNetwork
    implements BIService
{
  //region obix
  
  public BObixThreadPool getThreadPool() { return (BObixThreadPool)get(threadPool); }
  public void setThreadPool(BObixThreadPool val) { set(threadPool, val, null); }
  
  public BTuningPolicyMap getTuningPolicies() { return (BTuningPolicyMap)get(tuningPolicies); }  
  public void setTuningPolicies(BTuningPolicyMap val) { set(tuningPolicies, val, null); }
  
  public BObixServer getServer() { return (BObixServer)get(server); }  
  public void setServer(BObixServer val) { set(BObixNetwork.server, val, null); }

  public BObixExportFolder getExports() { return (BObixExportFolder)get(exports); }  
  public void setExports(BObixExportFolder val) { set(exports, val, null); }
  
  public BHistoryNetworkExt getHistoryPolicies() { return (BHistoryNetworkExt)get(historyPolicies); }  
  public void setHistoryPolicies(BHistoryNetworkExt val) { set(historyPolicies, val, null); }
  
  public void println(BString s) { invoke(println, s, null); }
  
  //endregion oBIX   
  
  //region dispatcher 
  
  public void enqueue(Runnable r)
  {
    // Anything enqueued, including posted actions, runs on the network's thread pool instead of
    // the calling thread.
    getThreadPool().post(r);
  }
  
  //endregion dispatcher
  
  //region navigation
  
  public Type getDeviceFolderType() { return BObixClientFolder.TYPE; }
  public Type getDeviceType() { return BObixClient.TYPE; }
  
  //endregion navigation

  //region spy
  
  /**
   * Spy license limit usage.
   */
  public void spy(SpyWriter out)
    throws Exception
  {
    // limits is null when no license feature was found, so the table is omitted.
    if (limits != null)
    {
      out.startTable(true);
      out.trTitle("Obix License Limits", 3);
      out.w("<tr>").th("Feature").th("Used").th("Limit").w("</tr>\n");
      for(java.util.Iterator it = limits.values().iterator(); it.hasNext(); ) 
      {
        LicenzLimit limit = (LicenzLimit)it.next();
        // Integer.MAX_VALUE marks an unbounded limit and is shown as "none" instead of the number.
        String lim = limit.limit == Integer.MAX_VALUE ? "none" : ""+limit.limit;
        out.tr(limit.key, ""+limit.used, lim);
      }
      out.endTable();
    }
    
    super.spy(out);
  }  
  
  //endregion spy
  
  //region component lifecycle 
  
  public final void started() throws Exception
  {
    try
    {
      super.started();
      
      // If another network is already registered for TYPE, this one is marked config-failed. The
      // exception then aborts the start, so licensing and networkStarted are skipped.
      if (Sys.getService(TYPE) != this)
      {
        configFail("Duplicate ObixNetwork");
        throw new IllegalStateException("Only one ObixNetwork allowed per station.");
      }
      checkObixLicense();

      networkStarted();

    }
    catch (ServiceNotFoundException e)
    {
      // The exception is logged, not rethrown, so started returns normally but without license
      // limits or networkStarted.
      getLog().error("ObixNetwork not registered as a service!", e);
    }
  }
  
  /**
   * Hook for subclasses, reached only after the duplicate check and license load succeed.
   */
  protected void networkStarted() throws Exception
  {
  }
  
  //endregion component lifecycle
  
  //region licencing
  
  public final String checkObixLimit(String key)
  {
    // Returns null for "allowed" and a message otherwise. With no license feature loaded, every
    // key is allowed and nothing is counted.
    if (limits == null) return null;
    
    // Locking the map makes each lookup, increment and compare one step, so concurrent callers
    // cannot lose counts.
    synchronized(limits)
    {
      LicenzLimit limit = (LicenzLimit)limits.get(key);
      if (limit == null) return "Unlicensed: " + key;
      
      // The count rises on every call, including rejected ones. With a limit of 2, the third call
      // makes used 3 and returns "Exceeded <key> of 2".
      limit.used++;
      if (limit.used > limit.limit) return "Exceeded " + limit.key + " of " + limit.limit;
      
      return null;
    }
  }
    
  final private void checkObixLicense()
  {
    try
    {
      Feature obixFeature = getObixFeature();
      // Returning here leaves limits null, which checkObixLimit treats as unlimited.
      if (obixFeature == null) return;      
      
      this.limits = new HashMap();
      String[] keys = obixFeature.list();
      for(int i=0; i<keys.length; ++i)
      {
        String key = keys[i];
        // Only keys ending in ".limit" become entries, stored under the full key, so callers of
        // checkObixLimit must pass that full key.
        if (!key.endsWith(".limit")) continue;
        String limit = obixFeature.get(key);
        int l = Integer.MAX_VALUE;
        // A missing value or "none" in any letter case means unbounded. Any other non-numeric text
        // makes parseInt throw into the catch below, leaving limits holding only the keys read so
        // far.
        if (limit != null && !TextUtil.toLowerCase(limit).equals("none"))
          l = Integer.parseInt(limit);
        LicenzLimit lim = new LicenzLimit();
        lim.key = key;
        lim.used = 0;
        lim.limit = l;
        limits.put(key, lim);
      }      
    }
    catch(Exception e)
    {
      // Any failure while reading the license marks the network config-fatal and logs it; started
      // still goes on to networkStarted.
      configFatal("Unlicensed: " + e);
      getLog().error("Unlicensed: " + this.toPathString(), e);
    }
  }
  
  public final Feature getLicenseFeature()
  {
    return getObixFeature();
  }
  
  private final Feature getObixFeature()
  {
    return Sys.getLicenseManager().getFeature("tridium", "obixDriver");
  }
  
  static class LicenzLimit
  {
    public String toString() { return key + '(' + used + '/' + limit + ')'; }
    String key;
    int limit;
    int used;
  }
  
  //endregion licencing

  //region helpers
  
  // the exports folder is listed first among the nav children
  public BINavNode[] getNavChildren() 
  {
	BINavNode[] nodes = super.getNavChildren();
	// When the base class has no children, the exports folder is the only nav child.
	if (nodes == null) return (new BINavNode[]{getExports()});
	
	BINavNode[] newNodes = new BINavNode[nodes.length + 1];	
	newNodes[0] = getExports();
    
    // copy over the array
    System.arraycopy(nodes,0, newNodes, 1, nodes.length);
    return newNodes;    
  }
  
  //endregion helpers  
  
  //region BIService
  
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }
  
  /**
   * No future is returned; the action runs later on the thread pool through an Invocation.
   */
  public IFuture post(final Action a, final BValue arg, final Context cx)
  {
    enqueue(new Invocation(this, a, arg, cx));
    return null;
  }
  
  public void serviceStarted()
  {
    // grow the thread pool to at least one thread per device
    int maxThrd = getThreadPool().getMaxThreads();
    int devCnt = getDevices().length;      
    // The pool only grows. For example, 4 max threads and 10 devices sets it to 10, while 12
    // threads with 10 devices stays at 12.
    if (devCnt > maxThrd) getThreadPool().setMaxThreads(devCnt);
  }
  
  public void serviceStopped()
  {
  }  
  
  public final void doPrintln(BString msg)
  {
    // Backs the println action by writing the message between star banners to standard output.
    System.out.println("\n\n********\n" + msg + "\n********\n");
  }
  //endregion BIService  
  
  //region fields
  
  private HashMap limits;

  //endregion fields  
    
/*- generated generated -*/
  
//region generated generated
  
  public static final Property alarmSourceInfo = newProperty(4, new BAlarmSourceInfo(), null);
  public static final Property health = newProperty(4, new BPingHealth(), null);
  public static final Property threadPool = newProperty(0, new BObixThreadPool(), null);
  public static final Property tuningPolicies = newProperty(0, new BObixTuningPolicyMap(), null);
  public static final Property server = newProperty(0, new BObixServer(), null);
  public static final Property exports = newProperty(0, new BObixExportFolder(), null);
  public static final Property historyPolicies = newProperty(0, new BHistoryNetworkExt(), null);
  public static final Action println = newAction(0, BString.make(""), null);
  public Type getType() { return TYPE; }
  /** @exclude Generated runtime type. */
  static public final javax.baja.sys.Type TYPE = Sys.loadType(BObixNetwork.class);
  
  //endregion generated generated
}

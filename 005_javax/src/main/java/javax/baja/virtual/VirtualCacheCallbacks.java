/*
 * Keeps idle virtual components from piling up, by registering each virtual component space with
 * shared background threads that remove them. start() adds this callbacks object to one static
 * threshold thread and to one cleanup thread from a static pool, and stop() takes it out again; a
 * thread whose map becomes empty is killed and its slot is cleared. Each cleanup thread walks the
 * tree of every space it holds and removes unsubscribed auto-removable virtuals that have been
 * idle past the max cache life, then sleeps until the next expected expiry. The threshold thread
 * sorts every virtual into a tier by its height in the tree, and when the total is over
 * VIRTUAL_THRESHOLD it removes idle leaves, oldest activity first, until the count is back under
 * the limit. The thread fields are static and shared by all instances, and start() and stop()
 * change them only while holding the class monitor; spy() reports the settings and the scan
 * statistics.
 */
package javax.baja.virtual;

import com.tridium.sys.schema.ComponentSlotMap;

import java.util.HashMap;

import javax.baja.log.Log;
import javax.baja.nre.util.Array;
import javax.baja.util.IntHashMap;
import javax.baja.nre.util.SortUtil;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;

/**
 * VirtualCacheCallbacks
 */
public class VirtualCacheCallbacks
{

  ////////////////////////////////////////////////////////////////
  // Lifecycle
  ////////////////////////////////////////////////////////////////

  public synchronized void start()
  {
    // The thread fields are static and shared by every instance, so the instance lock taken by
    // synchronized alone would not keep two different spaces from starting or stopping at once;
    // the class monitor does.
    synchronized (VirtualCacheCallbacks.class)
    {
    // Start the threshold thread if not running
    if (vThresholdThread == null)
    {
      // The first space to start creates this thread; as an inner class it is bound to that first
      // instance, but its run loop works only through the callbacks held in its map.
      vThresholdThread = new VirtualThresholdThread();
    
      vThresholdThread.start();
      
      if (log.isTraceOn())
        log.trace("Virtual:Threshold Thread started");
    }
    // Every started space registers with the single threshold thread, keyed by space, so
    // registering the same space again only replaces its entry.
    vThresholdThread.register(space, this);
    
    // If every pool thread is already at SPACES_PER_THREAD, these track the least loaded one; on a
    // tie the lowest index wins, because only a strictly smaller size replaces it.
    int leastThreadIdx = 0;
    int minSize = Integer.MAX_VALUE;
    // Placement scans in index order, starting empty slots along the way, and the first thread
    // below SPACES_PER_THREAD takes the space. With the defaults of 10 threads and 5 spaces, if
    // Cleanup0 holds 5 and Cleanup1 holds 3, the space goes to Cleanup1 and the method returns.
    for (int i = 0; i < THREAD_POOL_SIZE; i++)
    {
      // Start thread if not running
      if (vcThreadPool[i] == null)
      {
        vcThreadPool[i] = new VirtualCleanupThread(i);
        vcThreadPool[i].start();
        
        if (log.isTraceOn())
          log.trace("Virtual:Cleanup"+i+" Thread started");
      }
      int size = vcThreadPool[i].size();
      if (size < SPACES_PER_THREAD)
      {
        vcThreadPool[i].register(space, this);
        return;
      }
      else if (size < minSize)
      {
        minSize = size;
        leastThreadIdx = i;
      }
    }
    
    // Reached only when no thread had room, so the soft cap is exceeded on the least loaded
    // thread.
    vcThreadPool[leastThreadIdx].register(space, this);
    }
  }
  
  public synchronized void stop()
  {
    synchronized (VirtualCacheCallbacks.class)
    {
    // Unregister from a pool for cleanup thread
    for (int i = 0; i < THREAD_POOL_SIZE; i++)
    {
      // A killed thread leaves a null slot, so gaps can appear anywhere in the pool.
      if (vcThreadPool[i] == null)
        continue;
      // The loop stops at the first thread that holds this space.
      if (vcThreadPool[i].contains(space))
      {
        // unregister() returns the number of spaces left. At zero the thread is killed and its
        // slot freed, so a later start() creates a new thread there.
        if (vcThreadPool[i].unregister(space) <= 0)
        {
          // kill() blocks for up to five seconds while the run loop finishes.
          vcThreadPool[i].kill();
          vcThreadPool[i] = null;
          
          if (log.isTraceOn())
            log.trace("Virtual:Cleanup"+i+" Thread stopped");
        }
        break;
      }
    }
    
    if (vThresholdThread != null)
    {
      // The threshold thread follows the same rule: it is stopped once no space remains registered
      // with it.
      if (vThresholdThread.unregister(space) <= 0)
      {
        vThresholdThread.kill();
        vThresholdThread = null;
        
        if (log.isTraceOn())
          log.trace("Virtual:Threshold Thread stopped");
      }
    }
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Accessors
  ////////////////////////////////////////////////////////////////
  public BRelTime getMaxVirtualCacheLife()
  {
    // Both accessors return class-wide constants, so every space gets the same lives; the threads
    // read the lives through these calls for each callback.
    return MAX_CACHE_LIFE;
  }

  public BRelTime getMinVirtualCacheLife()
  {
    return MIN_CACHE_LIFE;
  }

  public BVirtualComponentSpace getSpace()
  {
    return space;
  }

  ////////////////////////////////////////////////////////////////
  // Services
  ////////////////////////////////////////////////////////////////

  public void spy(SpyWriter out)
    throws Exception
  {
    out.startProps();
    out.trTitle("VirtualCacheCallbacks", 2);
    out.prop("MAX_CACHE_LIFE", MAX_CACHE_LIFE);
    out.prop("MIN_CACHE_LIFE", MIN_CACHE_LIFE);
    out.prop("THREAD_POOL_SIZE", THREAD_POOL_SIZE);
    out.prop("SPACES_PER_THREAD", SPACES_PER_THREAD);
    out.prop("VIRTUAL_THRESHOLD", VIRTUAL_THRESHOLD);
    if (VIRTUAL_THRESHOLD_SCAN_RATE <= 0)
      out.prop("VIRTUAL_THRESHOLD_SCAN_RATE", VIRTUAL_THRESHOLD_SCAN_RATE+" (disabled)");
    else
      out.prop("VIRTUAL_THRESHOLD_SCAN_RATE", VIRTUAL_THRESHOLD_SCAN_RATE+" ("+BRelTime.make(VIRTUAL_THRESHOLD_SCAN_RATE)+')');
    out.prop("maxVirtualCacheLife", getMaxVirtualCacheLife());
    out.prop("minVirtualCacheLife", getMinVirtualCacheLife());

    out.prop("vThresholdThread", vThresholdThread.toString());
    out.prop("__totalSpacesManaged", ""+vThresholdThread.size());
    // Locks the same monitor the run loop holds while it updates its statistics, so the values
    // printed belong together.
    synchronized (vThresholdThread)
    {
      out.prop("__numScans", ""+vThresholdThread.numScans);
      out.prop("__lastScanTicks", vThresholdThread.lastScanTicks+" ("+
               BRelTime.make(vThresholdThread.lastScanTicks)+')');
      out.prop("__minScanTicks", vThresholdThread.minScanTicks+" ("+
               BRelTime.make(vThresholdThread.minScanTicks)+')');
      out.prop("__maxScanTicks", vThresholdThread.maxScanTicks+" ("+
               BRelTime.make(vThresholdThread.maxScanTicks)+')');
      if (vThresholdThread.numScans > 0)
      {
        // Averages only after at least one scan, which avoids dividing by zero; for example 300 ms
        // over 4 scans prints 75.0 and a 75 ms time.
        double avgTicks = ((double)vThresholdThread.sumScanTicks)/vThresholdThread.numScans;
        out.prop("__avgScanTicks", avgTicks+" ("+BRelTime.make((long)avgTicks)+')');
      }
    }
    for (int i = 0; i < THREAD_POOL_SIZE; i++)
    {
      if (vcThreadPool[i] != null)
      {
        out.prop("Thread '"+vcThreadPool[i].getName()+'\'',
                 "Spaces managed: "+vcThreadPool[i].size()+
                 (vcThreadPool[i].contains(space) ? " (includes this space)" : ""));
        StringBuffer sb = new StringBuffer();
        VirtualCacheCallbacks[] cbList = null;
        // Copies the callbacks while holding the map's own lock, so register() or unregister()
        // running at the same time cannot disturb the loop below.
        synchronized (vcThreadPool[i].map)
        {
          cbList = (VirtualCacheCallbacks[])vcThreadPool[i].map.values().toArray(
                     new VirtualCacheCallbacks[vcThreadPool[i].map.size()]);
        }
        if (cbList != null)
        {
          for (int j = 0; j < cbList.length; j++)
          {
            // Only spaces that have a virtual gateway add their slot path to the list.
            BVirtualGateway gw = cbList[j].space.getVirtualGateway();
            if (gw != null)
            {
              if (j > 0)
                sb.append("; ");
              sb.append(gw.getSlotPath().getBody());
            }
          }
        }
        out.prop("__spaces", sb.toString());
        // Sleep figures appear only here because only cleanup threads record them.
        synchronized (vcThreadPool[i])
        {
          out.prop("__numScans", ""+vcThreadPool[i].numScans);
          out.prop("__lastScanTicks", vcThreadPool[i].lastScanTicks+" ("+
                   BRelTime.make(vcThreadPool[i].lastScanTicks)+')');
          out.prop("__minScanTicks", vcThreadPool[i].minScanTicks+" ("+
                   BRelTime.make(vcThreadPool[i].minScanTicks)+')');
          out.prop("__maxScanTicks", vcThreadPool[i].maxScanTicks+" ("+
                   BRelTime.make(vcThreadPool[i].maxScanTicks)+')');
          if (vcThreadPool[i].numScans > 0)
          {
            double avgTicks = ((double)vcThreadPool[i].sumScanTicks)/vcThreadPool[i].numScans;
            out.prop("__avgScanTicks", avgTicks+" ("+BRelTime.make((long)avgTicks)+')');
          }
          out.prop("__lastSleepTicks", vcThreadPool[i].lastSleepTicks+" ("+
                   BRelTime.make(vcThreadPool[i].lastSleepTicks)+')');
          if (vcThreadPool[i].numScans > 0)
          {
            double avgTicks = ((double)vcThreadPool[i].sumSleepTicks)/vcThreadPool[i].numScans;
            out.prop("__avgSleepTicks", avgTicks+" ("+BRelTime.make((long)avgTicks)+')');
          }
        }
      }
    }
    out.endProps();
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  public static final BRelTime MAX_CACHE_LIFE = 
    BRelTime.make(Long.getLong("niagara.virtual.cache.maxLifeDefault", 45000L).longValue());

  /**
   * Both lives are read once, at class load, from system properties in milliseconds, with defaults
   * of 45000 for max and 25000 for min. Cleanup threads remove components idle past the max; the
   * threshold thread may remove those idle past the min while over the threshold.
   */
  public static final BRelTime MIN_CACHE_LIFE =
    BRelTime.make(Long.getLong("niagara.virtual.cache.minLifeDefault", 25000L).longValue());
  
  /**
   * Number of virtual components above which the threshold thread
   * starts removing idle virtual components.
   */
  public static final int   VIRTUAL_THRESHOLD = 
    Integer.getInteger("niagara.virtual.cache.threshold", 1000).intValue();

  /**
   * The rate at which the threshold thread scans registered space callbacks.
   * Default is once every second.  Set to 0 to disable.
   */
  public static final long  VIRTUAL_THRESHOLD_SCAN_RATE = 
    Long.getLong("niagara.virtual.cache.thresholdScanRate", 1000).longValue();
  
  /**
   * Sets the length of the static cleanup pool array and cannot change while the class is loaded.
   */
  public static final int   THREAD_POOL_SIZE = 
    Integer.getInteger("niagara.virtual.cache.threadPoolSize", 10).intValue();
  
  /**
   * A soft cap per cleanup thread; start() goes over it only when every pool thread has reached
   * it.
   */
  public static final int   SPACES_PER_THREAD = 
    Integer.getInteger("niagara.virtual.cache.spacesPerThread", 5).intValue();

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////
  
  static final Log log = Log.getLog("virtual.cache");

  /**
   * Shared across all instances and guarded by the class-wide synchronization in start() and
   * stop() on the VirtualCacheCallbacks class monitor.
   */
  static VirtualThresholdThread vThresholdThread = null;
  /**
   * Slot i holds the running Cleanup thread i, or null when no space uses it.
   */
  static VirtualCleanupThread[] vcThreadPool = new VirtualCleanupThread[THREAD_POOL_SIZE];
  /**
   * Every removal made by either thread passes this context, which carries a virtualCacheRemove
   * facet set to true.
   */
  static Context virtualRemoveContext = BFacets.make("virtualCacheRemove", BBoolean.TRUE);
  /**
   * Element class for the tier buckets, filled in the first time mapVirtualsIntoTierBuckets
   * creates a bucket and reused afterwards.
   */
  static Class virtualComponentInfoArrayClass;
  
  /**
   * The space whose root tree the threads scan; it is also the key this object is registered under
   * in their maps.
   */
  BVirtualComponentSpace space;

  
  ////////////////////////////////////////////////////////////////
  // Threads
  ////////////////////////////////////////////////////////////////
  
  class VirtualCleanupThread extends Thread
  {
    /**
     * Named after its pool index so trace and spy output can tell threads apart; init() must run
     * before start() so the map exists for register().
     */
    VirtualCleanupThread(int idx)
    {
      super("Virtual:Cleanup"+idx);
      init();
    }

    /**
     * Clearing alive and interrupting breaks the sleep, and wait() gives up this monitor so run()
     * can finish its statistics block and the final notifyAll(). It returns on that notify or
     * after five seconds, and a second call does nothing because alive is already false.
     */
    void kill()
    {
      synchronized (this)
      {
        if (alive)
        {
          alive = false;
          interrupt();
          try
          {
            // wait for the thread to finish
            wait(5000);
          }
          catch (Exception e)
          {
          }
        }
      }
    }
    
    /**
     * The map is guarded by its own monitor, separate from the thread monitor used for statistics,
     * so registering never waits for a scan to finish.
     */
    void register(BVirtualComponentSpace space, VirtualCacheCallbacks cb)
    {
      if (log.isTraceOn())
        log.trace(getName()+" registering "+space.getNavOrd());
      
      synchronized (map)
      {
        map.put(space, cb);
      }
    }
    
    /**
     * Returns the number of spaces left after the removal; stop() kills the thread when this is
     * zero or less.
     */
    int unregister(BVirtualComponentSpace space)
    {
      if (log.isTraceOn())
        log.trace(getName()+" unregistering "+space.getNavOrd());
      
      synchronized (map)
      {
        map.remove(space);
        return (map.size());
      }
    }
    
    int size()
    {
      synchronized (map)
      {
        return (map.size());
      }
    }
    
    boolean contains(BVirtualComponentSpace space)
    {
      synchronized (map)
      {
        return (map.containsKey(space));
      }
    }

    /**
     * Each pass removes expired virtuals in every registered space, then sleeps until the soonest
     * pending expiry, or for the shortest max cache life when none is pending.
     */
    public void run()
    {
      // Declared outside the loop, so a pass with an empty map reuses the previous sleep, which
      // starts at one second.
      long sleepTicks = 1000;
      while (alive)
      {
        try
        {
          long initTicks = Clock.ticks();
          VirtualCacheCallbacks cb[] = null;
          synchronized (map)
          {
            // Works on a snapshot, so spaces may register or unregister during a scan without
            // causing a concurrent-modification failure.
            cb = (VirtualCacheCallbacks[])map.values().toArray(
                   new VirtualCacheCallbacks[map.size()]);
          }
          long minRemovalTicks = -1;
          if (cb != null)
          {
            for (int i = 0; i < cb.length; i++)
            {
              BComponent root = cb[i].space.getRootComponent();
              // The max cache life becomes the idle limit passed to cleanupExpiredVirtuals, under
              // its minLife parameter.
              long maxVirtualCacheTicks = cb[i].getMaxVirtualCacheLife().getMillis();
              
              // Sleep ticks default to the shortest maximum cache life
              if (i > 0)
                sleepTicks = Math.min(maxVirtualCacheTicks, sleepTicks);
              else
                sleepTicks = maxVirtualCacheTicks;
              
              // Removes what has expired in this space and returns the milliseconds until the next
              // component there expires, or -1 if none is pending.
              VirtualChildInfo info = cleanupExpiredVirtuals(root, root, maxVirtualCacheTicks);
              long expireTicks = info.cleanupTicks;

              // Keeps the soonest expiry across all spaces: if space A is due in 5000 ms and space
              // B in 12000 ms, minRemovalTicks becomes 5000.
              if (expireTicks >= 0)
              {
                if (minRemovalTicks >= 0)
                  minRemovalTicks = Math.min(minRemovalTicks, expireTicks);
                else
                  minRemovalTicks = expireTicks;
              }
              else if (!info.hasActiveChildren)
              {
                // The entire tree has been freed up, set the broker props loaded flag
                // to false so it can be reloaded on next entry into the system.
                ((ComponentSlotMap)root.fw(1)).setBrokerPropsLoaded(false);
              }
            }
          }
          
          // One extra second makes sure the component is past its limit when the next pass runs;
          // in the example above the thread sleeps 6000 ms.
          if (minRemovalTicks >= 0)
            sleepTicks = minRemovalTicks+1000;
          
          // Statistics are written while holding this thread's monitor, which spy() also locks
          // before reading them.
          synchronized (this)
          {
            lastScanTicks = Clock.ticks() - initTicks;  
            minScanTicks = Math.min(lastScanTicks, minScanTicks);
            maxScanTicks = Math.max(lastScanTicks, maxScanTicks);
            sumScanTicks += lastScanTicks;
            lastSleepTicks = sleepTicks;
            sumSleepTicks += lastSleepTicks;
            numScans++;
          }
          
          // kill() interrupts this sleep; the loop then checks alive again and exits.
          Thread.sleep(sleepTicks);
        }
        catch (InterruptedException e)
        {
          // death or sleep, either way
        }
        catch (Exception e)
        {
          // Any other failure is printed and the loop goes on, so one bad space does not stop
          // cleanup for the others.
          e.printStackTrace();
        }
      }
      
      // wake up any thread waiting in kill()
      synchronized (this)
      {
        // Releases kill(), which waits on this same monitor.
        notifyAll();
      }
    }

    /**
     * Min and max start at the opposite extremes, so the first scan sets both.
     */
    private final void init()
    {
      alive = true;
      map = new HashMap();
      lastScanTicks = 0L;
      minScanTicks = Long.MAX_VALUE;
      maxScanTicks = Long.MIN_VALUE;
      sumScanTicks = 0L;
      numScans = 0L;
      lastSleepTicks = 0L;
      sumSleepTicks = 0L;
    }

    final VirtualCacheCallbacks owner = (VirtualCacheCallbacks.this);

    /* ============================================================
     * Attributes
     * ============================================================ */

    boolean alive;
    HashMap map;
    long lastScanTicks;
    long minScanTicks;
    long maxScanTicks;
    long sumScanTicks;
    long numScans;
    long lastSleepTicks;
    long sumSleepTicks;
  } // VirtualCleanupThread
  
  class VirtualThresholdThread extends Thread
  {
    /**
     * There is only one of these at a time; start() creates it when the static field is null.
     */
    VirtualThresholdThread()
    {
      super("Virtual:Threshold");
      init();
    }

    /**
     * Works like the cleanup thread's kill(): it clears alive, interrupts the sleep and waits up
     * to five seconds for run() to notify.
     */
    void kill()
    {
      synchronized (this)
      {
        if (alive)
        {
          alive = false;
          interrupt();
          try
          {
            // wait for the thread to finish
            wait(5000);
          }
          catch (Exception e)
          {
          }
        }
      }
    }
    
    void register(BVirtualComponentSpace space, VirtualCacheCallbacks cb)
    {
      if (log.isTraceOn())
        log.trace(getName()+" registering "+space.getNavOrd());
      
      synchronized (map)
      {
        map.put(space, cb);
      }
    }
    
    /**
     * Returns the spaces left, which stop() checks to decide whether to kill this thread.
     */
    int unregister(BVirtualComponentSpace space)
    {
      if (log.isTraceOn())
        log.trace(getName()+" unregistering "+space.getNavOrd());
      
      synchronized (map)
      {
        map.remove(space);
        return (map.size());
      }
    }
    
    int size()
    {
      synchronized (map)
      {
        return (map.size());
      }
    }
    
    boolean contains(BVirtualComponentSpace space)
    {
      synchronized (map)
      {
        return (map.containsKey(space));
      }
    }

    /**
     * Each pass counts the virtuals of all registered spaces together and, only when they exceed
     * VIRTUAL_THRESHOLD, removes idle leaves tier by tier from the bottom until the excess is
     * gone.
     */
    public void run()
    {
      // A scan rate of zero or less ends run() at once, so no threshold scans take place.
      if (VIRTUAL_THRESHOLD_SCAN_RATE <= 0)
        return;

      while (alive)
      {
        try
        {
          long initTicks = Clock.ticks();
          VirtualCacheCallbacks cb[] = null;
          synchronized (map)
          {
            cb = (VirtualCacheCallbacks[])map.values().toArray(
                   new VirtualCacheCallbacks[map.size()]);
          }
          if (cb != null)
          {
            // Built fresh on each pass: it maps a tier height to an Array of VirtualComponentInfo
            // gathered from every space.
            IntHashMap vSorted = new IntHashMap();
            int highTier = -1;
            int totalSize = 0;

            for (int i = 0; i < cb.length; i++)
            {
              BComponent root = cb[i].space.getRootComponent();
              // A leaf has tier 0 and a parent is one more than its tallest child; each entry
              // keeps the min life of its own space.
              VirtualThresholdInfo tInfo = mapVirtualsIntoTierBuckets(
                                             vSorted, root, root, cb[i].getMinVirtualCacheLife().getMillis());
              // totalSize counts non-root virtuals only, and highTier is the tallest root. A
              // non-root node is always lower than its root, so the tiers below highTier hold
              // every bucket.
              totalSize += tInfo.size;
              highTier = Math.max(tInfo.tier, highTier);
            }
            
            // The number of removals needed: with a threshold of 1000 and 1250 virtuals, count is
            // 250. highTier stays -1 only when no space is registered.
            int count = totalSize - VIRTUAL_THRESHOLD;
            // If total number of virtuals managed by this thread exceeds the
            //   threshold, start nuking.
            if (count > 0 && highTier >= 0)
            {
              // Process the tiers from the leaves upward, excluding the highest tier.
              for (int i = 0; i < highTier; i++)
              {
                // A tier below highTier has no bucket when it holds no non-root virtual
                // components, so it is skipped.
                Array tierArray = (Array)vSorted.get(i);
                if (tierArray == null)
                  continue;
                // The cast relies on the bucket Array having been created with the
                // VirtualComponentInfo element class.
                VirtualComponentInfo[] inTier = 
                  (VirtualComponentInfo[])tierArray.trim();
                // Removal time (last active ticks, or -1 if not eligible) for each
                // virtual component, used as the sort keys
                int size = inTier.length;
                Long[] tickCache = new Long[size];
                for (int j = 0; j < size; j++)
                {
                  // -1 marks a component that cannot be removed, which puts it ahead of every real
                  // time when sorted.
                  long removalTime = -1;
                  // Calculate the removal time for this component.  Components must
                  // not be subscribed, must be slated for auto removal, and its
                  // removal time must be past the minimum cache life..
                  if (!inTier[j].vComp.isSubscribed() && inTier[j].vComp.performAutoRemoval())
                  {
                    // Idle time is measured against the min life here, not the max life the
                    // cleanup threads use.
                    long idleTicks = Clock.ticks() - inTier[j].vComp.getLastActiveTicks();
                    if (idleTicks >= inTier[j].minLife)
                    {
                      // Only components without children are eligible for auto-removal.
                      BComponent[] kids = inTier[j].vComp.getChildComponents();
                      if (kids == null || kids.length == 0)
                        removalTime = inTier[j].vComp.getLastActiveTicks();
                    }
                  }
                  tickCache[j] = new Long(removalTime);
                }
                // Later steps rely on tickCache and inTier still being paired index by index and
                // in ascending key order, so eligible components come oldest activity first.
                SortUtil.sort(tickCache, inTier);
                for (int j = 0; j < inTier.length; j++)
                {
                  // Skip components that are not eligible for auto-removal.
                  if (tickCache[j] < 0)
                    continue;
                  
                  // Components that are not running are passed over and do not count toward the
                  // removals.
                  if (!inTier[j].vComp.isRunning())
                    continue;
                  
                  try
                  {
                    // Removing through the parent's property, then clearing the parent's
                    // broker-props flag, follows the same steps as the cleanup threads.
                    BComponent parent = inTier[j].vComp.getParent().asComponent();
                    if (parent != null)
                    {
                      if (log.isTraceOn())
                        log.trace("Virtual cache min life expired, auto removing "+
                                  inTier[j].vComp.getNavOrd());
                      parent.remove(inTier[j].vComp.getPropertyInParent(), 
                                    virtualRemoveContext);
                      ((ComponentSlotMap)parent.fw(1)).setBrokerPropsLoaded(false);
                      // Did we remove the last component that exceeded tier/threshold limits?
                      count--;
                      if (count <= 0)
                        break;
                      
                      // If the parent still exists, is virtual, is slated for auto-removal,
                      // has no other children and the last activity exceeds the minimum life
                      // cycle, make it a part of the cache among any other components that
                      // have been sorted but not yet processed.
                      BComponent[] kids = parent.getChildComponents();
                      // A parent that has just lost its last child may now be an idle leaf. It is
                      // added to the rest of this tier's sorted list so it can be removed in this
                      // same pass, even though it belongs to a higher tier.
                      if (parent instanceof BVirtualComponent && !parent.isSubscribed() && 
                          ((BVirtualComponent)parent).performAutoRemoval() && 
                          (kids == null || kids.length == 0) && 
                          Clock.ticks() - ((BVirtualComponent)parent).getLastActiveTicks() >= 
                            inTier[j].minLife)
                      {
                        // By default the parent goes at the end; the search starts after j, so the
                        // parent always lands after the current position and is reached later.
                        int idleIdx = inTier.length;
                        // Items beyond this are newer than the virtual parent and therefore
                        // should never be auto removed before the parent.
                        int extendedIdx = idleIdx+1;
                        long newRemovalTime = ((BVirtualComponent)parent).getLastActiveTicks();
                        // Finds the first later entry with a more recent key. For example, keys
                        // [-1,100,200,400] with j=1 and a parent last active at 300 give
                        // idleIdx=3, and the arrays become [-1,100,200,300,400].
                        for (int l = j+1; l < inTier.length; l++)
                        {
                          if (tickCache[l] > newRemovalTime)
                          {
                            idleIdx = l;
                            break;
                          }
                        }
                        VirtualComponentInfo[] newInTier = new VirtualComponentInfo[extendedIdx];
                        Long[] newTickCache = new Long[extendedIdx];
                        for (int l = 0; l < idleIdx; l++)
                        {
                          newInTier[l] = inTier[l];
                          newTickCache[l] = tickCache[l];
                        }
                        newInTier[idleIdx] = new VirtualComponentInfo(
                          (BVirtualComponent)parent, inTier[j].minLife);
                        newTickCache[idleIdx] = new Long(newRemovalTime);
                        // Moves the old entries from idleIdx onward up by one place, to make room
                        // for the parent.
                        if (idleIdx < newInTier.length-1)
                        {
                          for (int l = idleIdx; l < newInTier.length-1; l++)
                          {
                            newInTier[l+1] = inTier[l];
                            newTickCache[l+1] = tickCache[l];
                          }
                        }
                        // The loop reads inTier.length again on each step, so the longer array is
                        // walked to its end.
                        inTier = newInTier;
                        tickCache = newTickCache;
                      }
                    }
                  }
                  catch (Exception ignore)
                  {
                  }
                }
                // Stop once the threshold is met, else continue removing from the next tier.
                if (count <= 0)
                  break;
              }
            }
          }
          
          synchronized (this)
          {
            lastScanTicks = Clock.ticks() - initTicks;  
            minScanTicks = Math.min(lastScanTicks, minScanTicks);
            maxScanTicks = Math.max(lastScanTicks, maxScanTicks);
            sumScanTicks += lastScanTicks;
            numScans++;
          }
          
          // Sleeps the fixed scan rate whatever the pass removed.
          Thread.sleep(VIRTUAL_THRESHOLD_SCAN_RATE);
        }
        catch (InterruptedException e)
        {
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      
      // wake up any thread waiting in kill()
      synchronized (this)
      {
        notifyAll();
      }
    }

    /**
     * Same starting state as the cleanup thread, without the sleep statistics.
     */
    private final void init()
    {
      alive = true;
      map = new HashMap();
      lastScanTicks = 0L;
      minScanTicks = Long.MAX_VALUE;
      maxScanTicks = Long.MIN_VALUE;
      sumScanTicks = 0L;
      numScans = 0L;
    }

    final VirtualCacheCallbacks owner = (VirtualCacheCallbacks.this);

    /* ============================================================
     * Attributes
     * ============================================================ */

    boolean alive;
    HashMap map;
    long lastScanTicks;
    long minScanTicks;
    long maxScanTicks;
    long sumScanTicks;
    long numScans;
  } // VirtualThresholdThread
  
  ////////////////////////////////////////////////////////////////
  // Custom datatypes
  ////////////////////////////////////////////////////////////////
  
  static class VirtualChildInfo
  {
    /**
     * Result of cleanupExpiredVirtuals for a subtree: milliseconds until its soonest pending
     * expiry, or -1 when none is pending, and whether anything in it keeps its parent in place.
     */
    VirtualChildInfo(long cleanupTicks, boolean hasActiveChildren)
    {
      this.cleanupTicks = cleanupTicks;
      this.hasActiveChildren = hasActiveChildren;
    }
    
    long cleanupTicks;
    boolean hasActiveChildren;
  }
  
  static class VirtualThresholdInfo
  {
    /**
     * Result of mapVirtualsIntoTierBuckets: the node's height and the number of non-root virtuals
     * in its subtree.
     */
    VirtualThresholdInfo(int tier, int size)
    {
      this.tier = tier;
      this.size = size;
    }
    
    int tier;
    int size;
  }
  
  static class VirtualComponentInfo
  {
    /**
     * Pairs a bucketed virtual with the min life of the space it came from, because spaces in one
     * bucket may differ.
     */
    VirtualComponentInfo(BVirtualComponent vComp, long minLife)
    {
      this.vComp = vComp;
      this.minLife = minLife;
    }
     
    BVirtualComponent vComp;
    long minLife;
  }
  
  ////////////////////////////////////////////////////////////////
  // Cleanup Helpers
  ////////////////////////////////////////////////////////////////
  
  private static final VirtualChildInfo cleanupExpiredVirtuals(BComponent root, 
                                                               BComponent c, 
                                                               long minLife)
  {
    // Recurses into each child before judging it, so a child's own idle children are removed first
    // and the child can then be removed in the same pass.
    long removalTicks = -1;
    boolean hasActiveChildren = false;
    
    if (c != null)
    {
      BComponent[] kids = c.getChildComponents();
      if (kids != null)
      {
        for (int i = 0; i < kids.length; i++)
        {
          BComponent k = kids[i];
          VirtualChildInfo info = cleanupExpiredVirtuals(root, k, minLife);
          long removalTime = info.cleanupTicks;
          // An active node anywhere below a child makes this subtree active too.
          hasActiveChildren |= info.hasActiveChildren;
          if (removalTime >= 0)
          {
            if (removalTicks >= 0)
              removalTicks = Math.min(removalTicks, removalTime);
            else
              removalTicks = removalTime;
          }
          // A subscribed child is always active and is never removed here.
          if (!k.isSubscribed())
          {
            // Only unsubscribed auto-removable virtuals whose subtree is not active are checked
            // against the idle limit; k != root keeps the scanned root in place.
            if (k != root && k instanceof BVirtualComponent && 
                ((BVirtualComponent)k).performAutoRemoval()
                && !info.hasActiveChildren)
            {
              long idle = Clock.ticks() - ((BVirtualComponent)k).getLastActiveTicks();
              if (idle >= minLife)
              {
                try
                {
                  BComponent parent = k.getParent().asComponent();
                  if (parent != null)
                  {
                    if (log.isTraceOn())
                      log.trace("Virtual cache max life expired, auto removing "+k.getNavOrd());
                    parent.remove(k.getPropertyInParent(), virtualRemoveContext);
                    ((ComponentSlotMap)parent.fw(1)).setBrokerPropsLoaded(false);
                  }
                }
                catch (Exception ignore)
                {
                }
              }
              else if (idle >= 0)
              {
                // We're still within our cache life, determine the next
                // schedule to perform this test.
                idle = minLife-idle;
                if (removalTicks >= 0)
                  removalTicks = Math.min(idle, removalTicks);
                else
                  removalTicks = idle;
              }
            }
            else if (k instanceof BVirtualComponent)
            {
              hasActiveChildren = true;
            }
          }
          else
          {
            hasActiveChildren = true;
          }
        }
      }
    }
    // The run loop resets the root's broker-props flag when this returns -1 and no active
    // children.
    return new VirtualChildInfo(removalTicks, hasActiveChildren);
  }
  
  /**
   * The end result will be an IntHashMap with an Array value for each
   * key (int tier) where the underlying type contained must be a VirtualComponentInfo.
   */
  private static final VirtualThresholdInfo mapVirtualsIntoTierBuckets(
                                                     IntHashMap tiers, 
                                                     BComponent root, 
                                                     BComponent c, 
                                                     long minLife)
  {
    // Height is computed after the recursion, so for root→A→B bucket 0 gets B, bucket 1 gets A,
    // the root is left out, and the root call returns tier 2 and size 2.
    int highTier = 0;
    int size = 0;
    
    if (c != null)
    {
      BComponent[] kids = c.getChildComponents();
      if (kids != null && kids.length > 0)
      {
        highTier++;
        int highKidTier = 0;
        for (int i = 0; i < kids.length; i++)
        {
          BComponent k = kids[i];
          VirtualThresholdInfo info = mapVirtualsIntoTierBuckets(tiers, root, k, minLife);
          highKidTier = Math.max(highKidTier, info.tier);
          size += info.size;
        }
        highTier += highKidTier;
      }
    }
    
    // Only non-root virtuals are counted and placed in a bucket; other components affect height
    // only.
    if (c instanceof BVirtualComponent && c != root)
    {
      BVirtualComponent vc = (BVirtualComponent)c;
      size++;
      int tierIndex = highTier;
      Array inTier = (Array)tiers.get(tierIndex);
      if (inTier == null)
      {
        // Resolved from the array class name with b false, which returns the element class to use
        // for new Array buckets.
        Class elemType = virtualComponentInfoArrayClass;
        if (elemType == null)
          elemType = virtualComponentInfoArrayClass =
            classForName("[Ljavax.baja.virtual.VirtualCacheCallbacks$VirtualComponentInfo;", 
              false);
        tiers.put(tierIndex, inTier = new Array(elemType));
      }
      inTier.add(new VirtualComponentInfo(vc, minLife));
    }
    return new VirtualThresholdInfo(highTier, size);
  }
  
  
  /**
   * Loads the named class; returns its component type unless b is true.
   */
  static Class classForName(String name, boolean b)
  {
    // With b true the named class itself is returned; otherwise its component type, which is null
    // for a class that is not an array.
    try
    {
      Class c = Class.forName(name);
      return b ? c : c.getComponentType();
    }
    catch (ClassNotFoundException e)
    {
      // A missing class is rethrown as NoClassDefFoundError with the same message, so callers do
      // not need to declare a checked exception.
      String s = e.getMessage();
      throw new NoClassDefFoundError(s);
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////
  
  public VirtualCacheCallbacks(BVirtualComponentSpace space)
  {
    // Only stores the space; nothing is registered with any thread until start() is called.
    this.space = space;
  }
}

/*
 * Runs as a lower-priority daemon thread that once a second records CPU percentage and used heap
 * in KB into two 60-slot circular buffers. About once a minute it builds a new ResourceReport
 * snapshot and sets or clears the station fault from it. report() combines a copy of that snapshot
 * with the buffers, the engine manager's figures and uptime, all under one lock that it shares
 * with the sampler and update(). checkLicense() reads the resource-unit limit from the license,
 * forces an update and can end the VM when usage runs too far over. Page shows the limit, the
 * snapshot totals and the reading history on a spy page.
 */
package com.tridium.sys.resource;

import com.tridium.sys.BIPlatform;
import com.tridium.sys.Nre;
import com.tridium.sys.metrics.Metrics;
import com.tridium.sys.station.Station;
import com.tridium.util.ArrayUtil;

import javax.baja.license.Feature;
import javax.baja.log.Log;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;

/**
 * ResourceManager is responsible for tracking CPU/memory/resourceUnit utilization.
 */
public class ResourceManager extends Thread
{
////////////////////////////////////////////////////////////////
// Getters
////////////////////////////////////////////////////////////////

  public ResourceReport report() 
  { 
    // Holding the lock stops the sampler from advancing reading or writing the buffers, and stops
    // update() from swapping the snapshot, while the copy is built.
    synchronized(lock)
    {
      // Starts from the latest full snapshot and attaches the per-second series, which the
      // snapshot itself does not carry.
      ResourceReport r = (ResourceReport)snapshot.clone(); 
      // The buffers are reordered from reading, the next slot to be overwritten, and the lines
      // below treat the last element as the newest sample.
      r.cpu = ArrayUtil.orderCircular(cpu, reading);
      r.mem = ArrayUtil.orderCircular(mem, reading);
      
      r.put("heap.used", ResourceReport.memstr(r.mem[NUM_READINGS-1]));
      r.put("cpu.usage", r.cpu[NUM_READINGS-1] + "%");
      
      Nre.engineManager.reportResources(r);
      
      long up = Clock.ticks() - startTicks;
      // Uptime is cut to whole seconds, so 12345 ms of uptime is shown as the relative time for
      // 12000 ms.
      r.put("time.uptime", BRelTime.toString(up - (up % 1000)));
      r.put("time.start",  startTime.toString());
      r.put("time.current", Clock.time().toString());
      
      return r;
    }
  }
  
  public BAbsTime getStartTime() { return startTime; }

////////////////////////////////////////////////////////////////
// Station Messaging
////////////////////////////////////////////////////////////////

  /**
   * Answer a station message with the encoded resource report.
   */ 
  public Station.Message report(Station.Message msg)
    throws Exception
  {
    // The reply reuses the request id so the sender can match it to its request.
    return new Station.Message(msg.id, report().encode());
  }

////////////////////////////////////////////////////////////////
// Update
////////////////////////////////////////////////////////////////

  public void update()
  {
    long t1 = Clock.ticks();
    // The report is generated outside the lock because walking the station is costly, and only the
    // reference swap is locked.
    ResourceReport x = new ResourceReport();
    x.generate(this);
          
    synchronized(lock) { snapshot = x; }

    // Measured in ticks and shown on the spy page.
    updateTime = Clock.ticks() - t1;
    
    // platform station fault takes precedence over the resource limit check
    String platStatFault = snapshot.platStationFault();
    // A negative ruLimit means no limit, so in that case only the platform fault can be set.
    // Reaching the limit exactly already faults: a limit of 50000 with a total of 50000 sets the
    // fault.
    if (platStatFault != null) 
      Station.setStationFault(platStatFault);
    else if (ruLimit >= 0 && snapshot.ruTotal() >= ruLimit)
      Station.setStationFault("stationFault.resourceLimit");
    else
      Station.setStationFault(null);
  }

////////////////////////////////////////////////////////////////
// License
////////////////////////////////////////////////////////////////

  /**
   * Parse out resource limit from the license feature,
   * and verify it against actual usage.
   */
  public void checkLicense(Feature license)
  {
    // Under capacity licensing the limit is never parsed, so ruLimit stays -1 and update() never
    // raises the resource-limit fault.
    if (Metrics.isUsingCapacityLicensing())
      return;
    
    String rlimit = license.get("resource.limit", null);
    // A missing value, or "none" in any letter case, also leaves ruLimit unchanged. A non-numeric
    // value makes parseInt throw.
    if (rlimit == null || rlimit.equalsIgnoreCase("none")) return;

    // kRU -> RU
    ruLimit = Integer.parseInt(rlimit)*1000;

    // compute use
    update();
    // update() runs here so the check uses a fresh count rather than the empty report built in the
    // constructor.
    int used = snapshot.ruTotal();

    // check if we are over the limit
    String usedStr = ResourceReport.rustr(used);
    String limitStr = ResourceReport.rustr(ruLimit);
    log.message("Resource license used=" + usedStr + " limit=" + limitStr);
    // Going over the limit prints a banner, and at 110% or more the VM exits with status -3. With
    // resource.limit 50 the limit is 50000 RU, so 50001 only warns and 55000 exits.
    if (used > ruLimit)
    {
      System.out.println("#####################################################################");
      System.out.println("# STATION IS UNLICENSED!!!"); 
      System.out.println("# Licensed resource units exceeded.");
      System.out.println("# Used = " + usedStr + "  >  Limit = " + limitStr); 
      System.out.println("#####################################################################");
      if (used >= ruLimit * 1.1) System.exit(-3); // fatal warning
    }
  }

////////////////////////////////////////////////////////////////
// Thread
////////////////////////////////////////////////////////////////

  public void kill()
  {
    // Clearing the flag and then interrupting wakes the one-second sleep. The swallowed
    // InterruptedException returns to the loop test, which now ends run().
    this.isAlive = false;
    this.interrupt();
  }
  
  public void run()
  {
    BIPlatform plat = Nre.getPlatform();
    // Because this starts at 0, a full update runs on the first pass whenever Clock.ticks is
    // already past 60000.
    long lastUpdateTicks = 0;
    while(isAlive)
    {
      try
      {
        // One sample per second fills the 60-slot buffers in one minute.
        Thread.sleep(1000);
        
        plat.poll();

        long tTotal = Runtime.getRuntime().totalMemory();
        long tFree = Runtime.getRuntime().freeMemory();

        // Each value is divided before subtracting, giving used heap in KB: 4096000 total bytes
        // and 1024000 free bytes give 4000 - 1000 = 3000 KB.
        long usedMem = tTotal/1024 - tFree/1024;
        
        synchronized(lock)
        {
          cpu[reading] = cap(plat.getCpuUsage(), 0, 100);
          mem[reading] = cap((int)usedMem, 0, Integer.MAX_VALUE);
          // reading wraps from 59 back to 0, so the oldest sample is overwritten.
          reading = (reading+1) % NUM_READINGS;
        }
        
        // The full snapshot is refreshed after the sample, at most about once a minute, while
        // sampling continues every second.
        if (Clock.ticks()-lastUpdateTicks > 60*1000)
        {
          update();
          lastUpdateTicks = Clock.ticks();
        }
      }
      catch(InterruptedException e) {}
      catch(Throwable e) { e.printStackTrace(); }
    }
  }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  public void postInit()
  {
    Nre.spySysManagers.add("resourceManager", new Page());
  }
  
////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  /**
   * Cap an int between min and max inclusive.
   */
  public static int cap(int val, int min, int max)
  {
    // Example: cap(150, 0, 100) returns 100 and cap(-5, 0, 100) returns 0.
    if (val<min) return min;
    if (val>max) return max;
    return val;
  }
    
////////////////////////////////////////////////////////////////
// Page
////////////////////////////////////////////////////////////////

  public class Page
    extends Spy
  {
    public void write(SpyWriter out)
      throws Exception
    {
      if (Sys.getStation() == null)
      {
        out.print("VM is not a station"); 
        return;
      }
      
      // The notice is only added, and the stats below still print with ruLimit at -1.
      if (Metrics.isUsingCapacityLicensing())
      {
        out.print("<pre>");
        out.println("Detected Capacity Licensing, ignoring resource limit.");
        out.print("</pre>");      
      }

      out.startProps("Resource Manager Stats");
      out.prop("updateTime", BRelTime.toString(updateTime));
      out.prop("ruLimit", ruLimit);
      out.prop("snapshot.ruLimit", ""+snapshot.ruLimit());
      out.prop("snapshot.ruTotal", ""+snapshot.ruTotal());
      out.prop("snapshot.ruDefault", ""+snapshot.ruDefault());
      out.endProps(); 

      // One table row is written per reading from the reordered copy, 60 rows in all.
      ResourceReport r = report();
      out.startTable(true);
      for(int i=0; i<r.cpu.length; ++i)
        out.tr(r.cpu[i] + "%", (r.mem[i]) + "kb");
      out.endTable();

      
    }
  }
  
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  private final void init()
  {
    isAlive    = true;
    startTicks = Clock.ticks();
    startTime  = Clock.time();
    // report(), update() and run() all synchronize on this object, so it must exist before the
    // thread starts.
    lock       = new Object();
    cpu        = new int[NUM_READINGS];
    mem        = new int[NUM_READINGS];
    reading    = 0;
    ruLimit    = -1;
  }

  public ResourceManager()
  { 
    super("Nre:ResourceManager"); 
    init();
    setDaemon(true);
    // Runs one level below the priority of the thread that creates the manager.
    setPriority(getPriority()-1);
    // Starts as an empty report, so report() and the page have a snapshot before the first
    // update().
    snapshot = new ResourceReport();
  }
  
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  static final Log log = Log.getLog("sys.resource");

  /**
   * Size of both circular buffers: one minute of one-second samples.
   */
  static final int NUM_READINGS = 60;

  boolean isAlive;
  long startTicks;          // Clock.ticks at startup
  BAbsTime startTime;             // Clock.time at startup
  Object lock;              // thread lock
  int[] cpu;                // cpu usage once per sec for last minute
  int[] mem;                // memory usage once per sec for last minute
  int reading;              // index of cpu/mem to update next
  ResourceReport snapshot;  // latest snapshot of entire resource usage
  long updateTime;          // ticks to update snapshot
  /**
   * -1 means no limit. Otherwise the value is in RU, 1000 for each kRU in the license value.
   */
  int ruLimit;              // resource unit limit as specified by the license

}

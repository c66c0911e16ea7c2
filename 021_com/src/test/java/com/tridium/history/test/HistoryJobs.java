package com.tridium.history.test;

import static org.junit.Assert.*;

import javax.baja.control.BNumericPoint;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.ext.BNumericCovHistoryExt;
import javax.baja.history.ext.BNumericIntervalHistoryExt;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Cursor;

import com.tridium.platform.BSystemPlatformService;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;

/**
 * The history extension job, run in the runtime that ModuleTestHome boots: a station tree mounted by
 * the test (no station starts here) with a history service, a platform service (which gives the
 * database its folder under the home) and two numeric points, one sampled every second by an
 * interval extension and one recorded on change of value.
 */
public final class HistoryJobs
{
  static BStation station;
  static BHistoryService service;

  static void mountStation() throws Exception
  {
    station = new BStation();
    station.setStationName("demo");
    BComponent services = new BComponent();
    services.add("PlatformService", new BSystemPlatformService());
    service = new BHistoryService();
    services.add("HistoryService", service);
    station.add("Services", services);
    BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
    BLocalHost.INSTANCE.addNavChild(space);
    Station.space = space;
    Station.station = station;
    space.setRootComponent(station);
  }

  static void stopStation() throws Exception
  {
    station.stop();
    Nre.serviceManager.stopAllServices();
    Nre.serviceManager.clearAllServices();
    BLocalHost.INSTANCE.removeNavChild(Station.space);
    Station.station = null;
  }

  static void set(BNumericPoint p, double v)
  {
    p.setOut(new BStatusNumeric(v));
    p.execute();
  }

  static String dump(BIHistory h, StringBuffer r)
  {
    for (Cursor c = h.scan(); c.next();)
    {
      BNumericTrendRecord rec = (BNumericTrendRecord)c.get();
      r.append("  ").append(rec.getTimestamp().toString(javax.baja.history.BHistoryRecord.TIMESTAMP_FACETS)).append(' ').append(rec.getValue())
       .append(' ').append(rec.getStatus()).append(' ').append(rec.getTrendFlags()).append('\n');
    }
    return r.toString();
  }

  /**
   * Runs the station for about four seconds while the points change; returns a report of the
   * records of both histories. The change-of-value history holds its start record (the point's
   * value when the extension activated, 0.0) and each change after it.
   */
  public static String extensionRecordsAsRuntimeTicks() throws Exception
  {
    mountStation();
    BNumericPoint sampled = new BNumericPoint();
    BNumericIntervalHistoryExt every = new BNumericIntervalHistoryExt();
    every.setInterval(BRelTime.makeSeconds(1));
    every.setEnabled(true);
    sampled.add("history", every);
    station.add("supplyTemp", sampled);

    BNumericPoint cov = new BNumericPoint();
    BNumericCovHistoryExt onChange = new BNumericCovHistoryExt();
    onChange.setEnabled(true);
    cov.add("history", onChange);
    station.add("fanSpeed", cov);

    // as a station boots: the services start first, then the components
    Nre.serviceManager.startAllServices();
    station.start();
    try
    {
      String dev = Sys_station();
      // the extensions activate on the engine's thread: wait for the first (start) records
      BIHistory h1 = waitFor(dev, "supplyTemp", 0);
      BIHistory h2 = waitFor(dev, "fanSpeed", 1);
      set(sampled, 20.0);
      long end = System.currentTimeMillis() + 4200;
      double v = 20.0;
      while (System.currentTimeMillis() < end)
      {
        Thread.sleep(250);
        v += 0.25;
        set(sampled, v);
      }
      // a change-of-value history takes only records later than its last one: the changes are
      // made apart in time
      set(cov, 10.0);
      Thread.sleep(100);
      set(cov, 10.0);   // no change: not recorded
      Thread.sleep(100);
      set(cov, 30.0);
      Thread.sleep(100);
      set(cov, 45.5);
      waitFor(dev, "fanSpeed", 4);   // points execute on the engine's thread too

      StringBuffer r = new StringBuffer();
      r.append(h1.getId()).append(" (every second): ").append(h1.getRecordCount()).append(" records\n");
      dump(h1, r);
      r.append(h2.getId()).append(" (on change): ").append(h2.getRecordCount()).append(" records\n");
      dump(h2, r);
      assertTrue(r.toString(), h1.getRecordCount() >= 3);
      assertEquals(r.toString(), 4, h2.getRecordCount());
      double[] want = { 0.0, 10.0, 30.0, 45.5 };
      Cursor c = h2.scan();
      for (int i = 0; i < want.length; ++i)
      {
        assertTrue(c.next());
        BNumericTrendRecord rec = (BNumericTrendRecord)c.get();
        assertEquals(r.toString(), want[i], rec.getValue(), 0.0);
        assertEquals(r.toString(), i == 0, rec.getTrendFlags().isStart());
      }
      return r.toString();
    }
    finally
    {
      stopStation();
    }
  }

  /**
   * Disabling the history extensions of two ords, one of which names no point: the extension
   * that resolves is disabled, and the job ends failed, not successful.
   */
  public static String extensionStatusJobFailsWhenAnOrdDoesNotResolve() throws Exception
  {
    mountStation();
    javax.baja.job.BJobService jobs = new javax.baja.job.BJobService();
    ((BComponent)station.get("Services")).add("JobService", jobs);
    BNumericPoint point = new BNumericPoint();
    BNumericCovHistoryExt ext = new BNumericCovHistoryExt();
    ext.setEnabled(true);
    point.add("history", ext);
    station.add("fanSpeed", point);
    Nre.serviceManager.startAllServices();
    station.start();
    try
    {
      javax.baja.sys.BVector ords = new javax.baja.sys.BVector();
      ords.add("known", BOrd.make("slot:/fanSpeed/history"));
      ords.add("unknown", BOrd.make("slot:/noSuchPoint/history"));
      service.doDisableExtensions(ords, null);
      javax.baja.job.BJob job = jobs.getJobs()[0];
      long end = System.currentTimeMillis() + 30000;
      while (!job.getJobState().isComplete() && System.currentTimeMillis() < end) Thread.sleep(50);
      assertFalse(ext.getEnabled());
      assertEquals(javax.baja.job.BJobState.failed, job.getJobState());
      return job.getJobState().toString();
    }
    finally
    {
      stopStation();
    }
  }

  /**
   * The history once it holds at least the given number of records (waiting up to 30 s).
   */
  static BIHistory waitFor(String dev, String name, int records) throws Exception
  {
    BHistoryId id = BHistoryId.make(dev, name);
    long end = System.currentTimeMillis() + 30000;
    while (true)
    {
      BIHistory h = service.getDatabase().getHistory(id);
      if (h != null && h.getRecordCount() >= records) return h;
      if (System.currentTimeMillis() > end)
        throw new AssertionError("history " + id + (h == null ? " not made" : " has " + h.getRecordCount() + " records, not " + records));
      Thread.sleep(50);
    }
  }

  static String Sys_station()
  {
    return javax.baja.sys.Sys.getStation().getStationName();
  }
}

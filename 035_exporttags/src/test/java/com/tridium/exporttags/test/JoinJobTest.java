package com.tridium.exporttags.test;

import static org.junit.Assert.*;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.Cursor;
import javax.baja.util.BFormat;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.exporttags.BSupervisorJoinJob;
import com.tridium.exporttags.tags.BFileImportTag;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.history.BNiagaraHistoryImport;
import com.tridium.nd.point.BNiagaraProxyExt;
import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.TestStation;

/**
 * The supervisor joins the subordinate that a second runtime serves: the join action of its
 * station for the subordinate runs the supervisor's join job, which reads the subordinate's
 * export tags for this supervisor and makes proxy points of the tagged points (not of the
 * untagged one) and a history import of the tagged history, which imports its records. A second
 * join finds what the first made: it modifies, and adds and removes nothing. A tag whose target
 * is missing fails the join with its message and an alert.
 */
@RunWith(ModuleTestHome.InModule.class)
public class JoinJobTest
{
  public static class Checks
  {
    @Test public void aJoinMakesTheTaggedProxiesAndHistoryImportOnce()
      throws Exception
    {
      int port = TestStation.freePort(JoinStations.HOST);
      TestStation.Served served = TestStation.serve(JoinStations.subordinate(port), JoinStations.HOST, port);
      BStation sup = JoinStations.supervisor(TestStation.freePort("127.0.0.1"));
      TestStation.mount(sup);
      // the station network's licence check refused (no licence here): the test begins behind it
      TestStation.behindLicence(JoinStations.network(sup));
      try
      {
        final BNiagaraStation plant = JoinStations.plant(port);
        JoinStations.network(sup).add("plant", plant);
        Thread.sleep(4000);   // the subordinate's history records every second

        BSupervisorJoinJob job = JoinStations.join(plant);
        String log = JoinStations.log(job);
        assertEquals(log, BJobState.success, job.getJobState());

        // proxies of the tagged points, under the station's points, following the remote points
        final BNumericPoint temp = (BNumericPoint)plant.getPoints().get("temp");
        assertEquals("slot:/Points/temp", ((BNiagaraProxyExt)temp.getProxyExt()).getPointId());
        BBooleanPoint fan = (BBooleanPoint)plant.getPoints().get("fan");
        assertEquals("slot:/Points/fan", ((BNiagaraProxyExt)fan.getProxyExt()).getPointId());
        assertNull(plant.getPoints().get("spare"));
        temp.lease(0, 60000);
        TestStation.await("the remote value", () -> temp.getOut().getValue() == 21.5);

        // the history import of the tagged history, executed: its records are here
        BNiagaraHistoryImport imp = (BNiagaraHistoryImport)plant.getHistories().get("Remote_temp");
        assertNotNull(log, imp);
        final BHistoryService histories = (BHistoryService)((BComponent)sup.get("Services")).get("HistoryService");
        TestStation.await("the imported records", () -> {
          BIHistory h = histories.getDatabase().getHistory(imp.getHistoryId().fromShorthand("plant"));
          return h != null && h.getRecordCount() >= 2; });
        assertTrue(log, log.contains("Added " + temp.toPathString()));

        // a second join: the same proxies and import, modified, nothing added or removed
        BSupervisorJoinJob again = JoinStations.join(plant);
        String log2 = JoinStations.log(again);
        assertEquals(log2, BJobState.success, again.getJobState());
        assertSame(temp, plant.getPoints().get("temp"));
        assertSame(imp, plant.getHistories().get("Remote_temp"));
        assertEquals(2, plant.getPoints().getChildren(BControlPoint.class).length);
        assertTrue(log2, log2.contains("Modified " + temp.toPathString()));
        assertFalse(log2, log2.contains("Added ") || log2.contains("Removed "));
      }
      finally
      {
        TestStation.unmount(sup);
        served.stop();
      }
    }

    /**
     * A tag whose target (its station slot path in the supervisor's station) is missing: the join
     * fails with the tag's message before it makes anything, and the supervisor's extension
     * raises an alert with that cause.
     */
    @Test public void aTagWhoseTargetIsMissingFailsTheJoin()
      throws Exception
    {
      int port = TestStation.freePort(JoinStations.HOST);
      BStation plantStation = JoinStations.subordinate(port);
      BFileImportTag files = (BFileImportTag)JoinStations.tagged(new BFileImportTag());
      files.setStationSlotPath(BOrd.make("slot:files/plantFiles"));
      ((BComponent)plantStation.get("Points")).add("fileTag", files);
      TestStation.Served served = TestStation.serve(plantStation, JoinStations.HOST, port);
      BStation sup = JoinStations.supervisor(TestStation.freePort("127.0.0.1"));
      BAlarmService alarms = new BAlarmService();
      ((BComponent)sup.get("Services")).add("AlarmService", alarms);
      TestStation.mount(sup);
      // the station network's licence check refused (no licence here): the test begins behind it
      TestStation.behindLicence(JoinStations.network(sup));
      try
      {
        BNiagaraStation plant = JoinStations.plant(port);
        JoinStations.network(sup).add("plant", plant);

        BSupervisorJoinJob job = JoinStations.join(plant);
        String log = JoinStations.log(job);
        assertEquals(log, BJobState.failed, job.getJobState());
        String cause = "The station slot path slot:files/plantFiles of /Points/fileTag names no component of the station.";
        assertTrue(log, log.contains(cause));
        assertEquals(0, plant.getPoints().getChildren(BControlPoint.class).length);

        Cursor c = alarms.getAlarmDb().scan();
        assertTrue(c.next());
        BAlarmRecord alert = (BAlarmRecord)c.get();
        assertEquals(BSourceState.alert, alert.getSourceState());
        assertEquals(cause, BFormat.format(alert.getAlarmData().gets("failureCause", null), null, null));
        assertEquals("plant", alert.getAlarmData().gets("stationName", null));
      }
      finally
      {
        TestStation.unmount(sup);
        served.stop();
      }
    }
  }
}

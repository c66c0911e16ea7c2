package com.tridium.provisioning;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import javax.baja.backup.BBackupService;
import javax.baja.file.BIFile;
import javax.baja.job.BJobService;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.ui.Command;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioning.backup.BBackupStationExt;
import com.tridium.provisioning.backup.BBackupStepRecord;
import com.tridium.provisioning.job.BProvisioningJob;
import com.tridium.provisioning.job.BStationStepRecord;
import com.tridium.provisioning.ui.backup.BProvisioningBackupFactory;
import com.tridium.provisioning.ui.job.BProvisioningJobBuilder;
import com.tridium.provisioning.ui.job.BProvisioningJobView;
import com.tridium.provisioning.ui.job.BStepList;
import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.TestShots;
import com.tridium.sys.TestStation;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;

import platformdaemon.PlatformDaemonStandIn;

/**
 * A provisioning job on stations siteA and siteB of the station network, whose host is the
 * platform daemon stand-in on loopback (port -Dprovisioning.test.daemonPort, free when unset)
 * serving a home made here, and on siteC, which that host does not know. The supervisor station
 * runs behind the licence check (the test mounts it). In the shell (under Xvfb) the job builder
 * view takes the stations from its view parameters, a backup step from the backup step factory,
 * and runs the job now; the job view then shows each station's step and its result.
 */
@RunWith(ModuleTestHome.InModule.class)
public class ProvisioningJobTest
{
  public static class Checks
  {
    @Test public void extOfAStationWithoutPlatformConnectionComputesItsStatus()
    {
      // A station with no platform connection child.
      BNiagaraStation st = new BNiagaraStation();
      BBackupStationExt ext = new BBackupStationExt();
      st.add("backup", ext);
      ext.updateStatus();
      // The ext still computes a status, and its fault cause does not begin with Platform.
      assertFalse(ext.getFaultCause(), ext.getFaultCause().startsWith("Platform"));
    }

    @Test public void jobBuiltInTheBuilderRunsItsStepOnEachStationAndReportsEachResult()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", java.awt.GraphicsEnvironment.isHeadless());
      ModuleTestHome.boot();
      File daemonHome = Files.createTempDirectory("daemon-home").toFile();
      for (String s : new String[] { "siteA", "siteB" })
      {
        File bog = new File(daemonHome, "stations/" + s + "/config.bog");
        bog.getParentFile().mkdirs();
        // Each config.bog ends with a comment naming its station, so siteA's backup can be told
        // from siteB's further down.
        Files.write(bog.toPath(), ("<bajaObjectGraph version=\"1.0\">\n<p m=\"b=baja\" t=\"b:Station\"/>\n</bajaObjectGraph>\n<!-- " + s + " -->\n").getBytes("UTF-8"));
      }
      // Port 0 lets the system pick a free port unless the property sets one.
      ServerSocket daemon = PlatformDaemonStandIn.start(daemonHome, Integer.getInteger("provisioning.test.daemonPort", 0));

      BStation station = TestStation.make("supervisor", "secret");
      BComponent services = (BComponent)station.get("Services");
      services.add("JobService", new BJobService());
      services.add("BackupService", new BBackupService());
      services.add("AlarmService", new javax.baja.alarm.BAlarmService());
      BNiagaraNetwork network = new BNiagaraNetwork();
      services.add("NiagaraNetwork", network);
      BProvisioningService service = new BProvisioningService();
      services.add("ProvisioningService", service);
      // the station home (file:^) where the job writes its logs and the backups
      com.tridium.sys.Nre.stationHome = new File(javax.baja.sys.Sys.getBajaHome(), "stations/supervisor");
      com.tridium.sys.Nre.stationHome.mkdirs();
      TestStation.mount(station);
      // the station network's licence check refused (no licence here): the test begins behind it
      TestStation.behindLicence(network);
      BNiagaraWbFrame frame = null;
      try
      {
        // siteC gets a connection like the others, but the daemon home holds no siteC, so its step
        // is expected to fail.
        for (String s : new String[] { "siteA", "siteB", "siteC" })
        {
          BNiagaraStation st = new BNiagaraStation();
          st.setAddress(BOrd.make("ip:127.0.0.1"));
          network.add(s, st);
          BPlatformConnection conn = new BPlatformConnection();
          conn.setPort(daemon.getLocalPort());
          conn.setCredentials(new javax.baja.security.BUsernameAndPassword("admin", "secret"));
          // Slot names are the type names with ':' turned into '_'.
          st.add(BPlatformConnection.TYPE.toString().replace(':', '_'), conn);
          st.add(BBackupStationExt.TYPE.toString().replace(':', '_'), new BBackupStationExt());
          st.add(com.tridium.provisioning.station.BStationProxy.TYPE.toString().replace(':', '_'), new com.tridium.provisioning.station.BStationProxy());
        }
        // the backup extensions are operational once the platform connections have their credentials
        for (final String s : new String[] { "siteA", "siteB", "siteC" })
          TestStation.await(s + " backup extension operational", () -> !((BBackupStationExt)((BNiagaraStation)network.get(s)).getMixIn(BBackupStationExt.TYPE)).isUnoperational());

        // the job builder, its stations from the view's parameters, a step from the backup factory
        javax.baja.ui.BWidget.getApplication();
        // The widget application is started once per JVM under the UI lock; one already running is
        // reused.
        synchronized (com.tridium.ui.UiEnv.appLock)
        {
          if (com.tridium.ui.UiEnv.app == null)
          {
            com.tridium.ui.UiEnv.app = (javax.baja.ui.BWidgetApplication)javax.baja.util.BTypeSpec.make("workbench", "WbApplication").getInstance();
            com.tridium.ui.UiEnv.app.start();
          }
        }
        WbMain.boot();
        // The stations parameter fills the builder's station list; no Add dialog is needed.
        frame = WbMain.openFrame(null, BOrd.make(service.getNavOrd() + "|view:provisioning:ProvisioningJobBuilder?stations=siteA,siteB,siteC"), WbMain.defaultProfileType);
        // Waits up to 10 s (100 × 100 ms); if the view never comes, the cast below fails.
        for (int i = 0; i < 100 && !(frame.getActiveView() instanceof BProvisioningJobBuilder); ++i) Thread.sleep(100);
        BProvisioningJobBuilder builder = (BProvisioningJobBuilder)frame.getActiveView();
        BStepList steps = (BStepList)TestShots.field(builder, "steps");
        steps.addStep(((BProvisioningBackupFactory)BProvisioningBackupFactory.TYPE.getTypeInfo().getInstance()).makeStep(builder, service, null));
        Command now = (Command)TestShots.field(builder, "now");
        // With three stations and one step, the builder must offer Now.
        assertTrue(now.isEnabled());
        TestShots.shot("provisioning.shots", "provisioning-job-builder");
        now.invoke();

        // the builder hyperlinks to the job, whose view shows the job when it is done
        for (int i = 0; i < 100 && !(frame.getActiveView() instanceof BProvisioningJobView); ++i) Thread.sleep(100);
        // The job view's current value is the job that Now started.
        final BProvisioningJob job = (BProvisioningJob)((BProvisioningJobView)frame.getActiveView()).getCurrentValue();
        TestStation.await("the job completed", () -> job.getJobState().isComplete());
        StringBuilder report = new StringBuilder();
        for (BStationStepRecord r : job.getStepRecords())
          report.append(r.getStationName()).append(": ").append(r.getState()).append(' ').append(r.readLog().toString()).append('\n');
        System.out.println("provisioning job " + job.getJobState() + "\n" + report);

        // One record per station, siteC included.
        assertEquals(report.toString(), 3, job.getStepRecords().length);
        for (BStationStepRecord r : job.getStepRecords())
        {
          if (r.getStationName().equals("siteC"))
          {
            assertEquals(report.toString(), BJobState.failed, r.getState());
            assertTrue(report.toString(), r.readLog().toString().contains("unrecognized station siteC"));
            continue;
          }
          assertEquals(report.toString(), BJobState.success, r.getState());
          // The backup file ord is resolved against the supervisor station.
          BIFile dist = (BIFile)((BBackupStepRecord)r).getBackupFileOrd().get(station);
          boolean found = false;
          try (ZipInputStream zin = new ZipInputStream(dist.getInputStream()))
          {
            for (java.util.zip.ZipEntry e; (e = zin.getNextEntry()) != null;)
              if (e.getName().endsWith(r.getStationName() + "/config.bog") && new String(zin.readAllBytes(), "UTF-8").contains(r.getStationName())) found = true;
          }
          assertTrue(report.toString(), found);
        }
        // One failed station makes the whole job failed, even though siteA and siteB succeeded.
        assertEquals(report.toString(), BJobState.failed, job.getJobState());
        frame.hyperlink(job.getNavOrd());
        TestShots.shot("provisioning.shots", "provisioning-job-view");

        // the station director of siteA's station proxy: the station, its state and its commands
        BComponent proxy = (BComponent)((BNiagaraStation)network.get("siteA")).getMixIn(com.tridium.provisioning.station.BStationProxy.TYPE);
        frame.hyperlink(BOrd.make(proxy.getNavOrd() + "|view:provisioning:ProvisioningStationDirector"));
        for (int i = 0; i < 100 && !(frame.getActiveView() instanceof com.tridium.provisioning.ui.station.BProvisioningStationDirector); ++i) Thread.sleep(100);
        assertTrue(String.valueOf(frame.getActiveView()), frame.getActiveView() instanceof com.tridium.provisioning.ui.station.BProvisioningStationDirector);
        // Gives the director time to poll the proxy before the shot and the checks.
        Thread.sleep(1000);
        TestShots.shot("provisioning.shots", "provisioning-station-director");
        // the stand-in runs no station: the director shows the proxy down
        javax.baja.ui.BLabel down = (javax.baja.ui.BLabel)TestShots.field(frame.getActiveView(), "downContent");
        // Down, the label is the view's direct content.
        assertSame(frame.getActiveView(), down.getParent());
        assertEquals("The station is not running on its platform (or its platform cannot be reached).", down.getText());
      }
      finally
      {
        // The frame is closed before the station is unmounted and the daemon stopped.
        if (frame != null) frame.close();
        TestStation.unmount(station);
        daemon.close();
      }
    }
  }
}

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

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioning.backup.BBackupStationExt;
import com.tridium.provisioning.backup.BBackupStepRecord;
import com.tridium.provisioning.job.BProvisioningJob;
import com.tridium.provisioning.job.BStationStepRecord;
import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.TestStation;

import platformdaemon.PlatformDaemonStandIn;

/**
 * A provisioning job on two stations of the station network, siteA and siteB, whose host is the
 * platform daemon stand-in on loopback (port -Dprovisioning.test.daemonPort, free when unset)
 * serving a home made here; and siteC, which that host does not know. The station runs behind
 * the licence check (the test mounts it). The provisioning service's backup job runs its backup
 * step on each station of the network and reports each step's result.
 */
@RunWith(ModuleTestHome.InModule.class)
public class ProvisioningJobTest
{
  public static class Checks
  {
    @Test public void backupJobRunsItsStepOnEachStationAndReportsEachResult()
      throws Exception
    {
      ModuleTestHome.boot();
      File daemonHome = Files.createTempDirectory("daemon-home").toFile();
      for (String s : new String[] { "siteA", "siteB" })
      {
        File bog = new File(daemonHome, "stations/" + s + "/config.bog");
        bog.getParentFile().mkdirs();
        Files.write(bog.toPath(), ("<bajaObjectGraph version=\"1.0\">\n<p m=\"b=baja\" t=\"b:Station\"/>\n</bajaObjectGraph>\n<!-- " + s + " -->\n").getBytes("UTF-8"));
      }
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
      try
      {
        for (String s : new String[] { "siteA", "siteB", "siteC" })
        {
          BNiagaraStation st = new BNiagaraStation();
          st.setAddress(BOrd.make("ip:127.0.0.1"));
          network.add(s, st);
          BPlatformConnection conn = new BPlatformConnection();
          conn.setPort(daemon.getLocalPort());
          conn.setCredentials(new javax.baja.security.BUsernameAndPassword("admin", "secret"));
          st.add(BPlatformConnection.TYPE.toString().replace(':', '_'), conn);
          st.add(BBackupStationExt.TYPE.toString().replace(':', '_'), new BBackupStationExt());
        }

        // the backup extensions are operational once the platform connections have their credentials
        for (final String s : new String[] { "siteA", "siteB", "siteC" })
          TestStation.await(s + " backup extension operational", () -> !((BBackupStationExt)((BNiagaraStation)network.get(s)).getMixIn(BBackupStationExt.TYPE)).isUnoperational());
        service.startBackup();
        BProvisioningJob job = null;
        for (int i = 0; i < 600 && (job == null || !job.getJobState().isComplete()); ++i)
        {
          Thread.sleep(100);
          BJobService jobs = (BJobService)services.get("JobService");
          for (javax.baja.job.BJob j : jobs.getJobs()) if (j instanceof BProvisioningJob) job = (BProvisioningJob)j;
        }
        assertNotNull("no provisioning job", job);
        StringBuilder report = new StringBuilder();
        for (BStationStepRecord r : job.getStepRecords())
          report.append(r.getStationName()).append(": ").append(r.getState()).append(' ').append(r.readLog().toString()).append('\n');
        System.out.println("provisioning job " + job.getJobState() + "\n" + report);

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
          BIFile dist = (BIFile)((BBackupStepRecord)r).getBackupFileOrd().get(station);
          boolean found = false;
          try (ZipInputStream zin = new ZipInputStream(dist.getInputStream()))
          {
            for (java.util.zip.ZipEntry e; (e = zin.getNextEntry()) != null;)
              if (e.getName().endsWith("config.bog") && new String(zin.readAllBytes(), "UTF-8").contains(r.getStationName())) found = true;
          }
          assertTrue(report.toString(), found);
        }
        assertEquals(report.toString(), BJobState.failed, job.getJobState());

        // the job's view in the shell (under Xvfb): one screenshot, -Dprovisioning.shots
        if (!java.awt.GraphicsEnvironment.isHeadless())
        {
          javax.baja.ui.BWidget.getApplication();
          synchronized (com.tridium.ui.UiEnv.appLock)
          {
            if (com.tridium.ui.UiEnv.app == null)
            {
              com.tridium.ui.UiEnv.app = (javax.baja.ui.BWidgetApplication)javax.baja.util.BTypeSpec.make("workbench", "WbApplication").getInstance();
              com.tridium.ui.UiEnv.app.start();
            }
          }
          com.tridium.workbench.shell.WbMain.boot();
          BOrd view = BOrd.make(job.getNavOrd() + "|view:provisioning:ProvisioningJobView");
          com.tridium.workbench.shell.BNiagaraWbFrame frame = com.tridium.workbench.shell.WbMain.openFrame(null, view, com.tridium.workbench.shell.WbMain.defaultProfileType);
          try
          {
            for (int i = 0; i < 100 && !(frame.getActiveView() instanceof com.tridium.provisioning.ui.job.BProvisioningJobView); ++i) Thread.sleep(100);
            assertTrue(String.valueOf(frame.getActiveView()), frame.getActiveView() instanceof com.tridium.provisioning.ui.job.BProvisioningJobView);
            com.tridium.sys.TestShots.shot("provisioning.shots", "provisioning-job-view");
          }
          finally { frame.close(); }
        }
      }
      finally
      {
        TestStation.unmount(station);
        daemon.close();
      }
    }
  }
}

package com.tridium.driverUpgrade.wizard;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.baja.backup.BBackupService;
import javax.baja.driver.BDriverContainer;
import javax.baja.io.BogEncoder;
import javax.baja.job.BJobService;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.security.BPassword;
import javax.baja.security.BPbkdf2HmacSha256PasswordEncoder;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.wizard.BWizard;
import javax.baja.ui.wizard.WizardModel;
import javax.baja.user.BUserService;
import javax.baja.workbench.BWbShell;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.fox.sys.BFoxService;
import com.tridium.platform.ui.util.BTextOutputPane;
import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.TestShots;
import com.tridium.sys.TestStation;
import com.tridium.workbench.fieldeditors.BPasswordFE;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;

import platformdaemon.PlatformDaemonStandIn;

/**
 * The driver upgrade wizard, opened by its tool in the shell behind the licence check, on a
 * station that a second runtime serves at 127.0.0.2 (its driver network of the test module
 * demoDriver's old type) and that station's platform: the daemon stand-in at the same address,
 * serving a home the test makes with the station's folder. The wizard connects to both, backs
 * the station up into this home, and turns the old network of the backup's database into the new
 * one by the driver's registered upgrade.
 */
@RunWith(ModuleTestHome.InModule.class)
public class DriverUpgradeJobTest
{
  public static class Checks
  {
    @Test public void wizardUpgradesTheStationsOldDriverNetwork()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      String host = System.getProperty("test.fox.host");
      int foxPort = TestStation.freePort(host);

      BStation station = new BStation();
      station.setString(BStation.stationName, "plant", null);
      javax.baja.util.BServiceContainer services = new javax.baja.util.BServiceContainer();
      station.add("Services", services);
      BUserService users = new BUserService();
      users.getAdmin().setPassword(BPassword.make("secret", BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE));
      services.add("UserService", users);
      BFoxService fox = new BFoxService();
      fox.setPort(foxPort);
      services.add("FoxService", fox);
      services.add("JobService", new BJobService());
      services.add("BackupService", new BBackupService());
      BComponent platform = (BComponent)Sys.getType("platform:PlatformServiceContainer").getInstance();
      platform.add("TcpIpPlatformService", (BComponent)Sys.getType("platform:TcpIpPlatformService").getInstance());
      services.add("PlatformServices", platform);
      BDriverContainer drivers = new BDriverContainer();
      station.add("Drivers", drivers);
      BComponent net = (BComponent)Sys.getType("demoDriver:OldNetwork").getInstance();
      net.setString(net.getProperty("busAddress"), "10.0.0.7:4000", null);
      drivers.add("DemoNetwork", net);

      File platHome = Files.createTempDirectory("platform-home").toFile();
      File stationDir = new File(platHome, "stations/plant");
      stationDir.mkdirs();
      Files.write(new File(stationDir, "config.bog").toPath(), BogEncoder.marshal(station).getBytes("UTF-8"));
      new File(platHome, "modules").mkdirs();
      for (String m : new String[] { "baja", "demoDriver" })
        Files.copy(new File(Sys.getBajaHome(), "modules/" + m + ".jar").toPath(), new File(platHome, "modules/" + m + ".jar").toPath());

      new File(Sys.getBajaHome(), "backups").mkdirs();
      // the platform's configuration distribution, in this home's software folder
      File dist = new File(Sys.getBajaHome(), "sw/nre-config-linux.dist");
      dist.getParentFile().mkdirs();
      try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(dist)))
      {
        z.putNextEntry(new java.util.zip.ZipEntry("META-INF/dist.xml"));
        z.write("<dist name=\"nre-config-linux\" version=\"bas.runtime 3.8.0\" description=\"Platform configuration (test)\"/>\n".getBytes("UTF-8"));
        z.putNextEntry(new java.util.zip.ZipEntry("lib/config-dist.txt"));
        z.write("platform configuration of the test\n".getBytes("UTF-8"));
      }
      TestStation.Served served = TestStation.serve(station, host, foxPort);
      ServerSocket daemon = PlatformDaemonStandIn.start(platHome, InetAddress.getByName(host), 0);
      BNiagaraWbFrame frame = null;
      try
      {
        WbMain.boot();
        frame = WbMain.openFrame(null, BOrdList.make(new BOrd[] { BOrd.make("local:") }), WbMain.defaultProfileType);
        final BWbShell shell = BWbShell.getWbShell(frame.getActiveView());
        new Thread(() -> { try { new BUpgradeTool().invoke(shell); } catch (Exception e) { e.printStackTrace(); } }).start();
        BWizard wizard = await(BWizard.class);
        UpgradeWizardModel model = (UpgradeWizardModel)wizard.getModel();

        BFirstStep first = (BFirstStep)model.getCurrentStep();
        ((BTextField)TestShots.field(first, "hostTextField")).setText(host);
        ((BTextField)TestShots.field(first, "platformPortTextField")).setText(String.valueOf(daemon.getLocalPort()));
        ((BTextField)TestShots.field(first, "platformUsernameTextField")).setText("platform");
        ((BPasswordFE)TestShots.field(first, "platformPasswordFE")).loadValue(BPassword.make("unused"));
        ((BTextField)TestShots.field(first, "stationPortTextField")).setText(String.valueOf(foxPort));
        ((BTextField)TestShots.field(first, "stationUsernameTextField")).setText("admin");
        ((BPasswordFE)TestShots.field(first, "stationPasswordFE")).loadValue(BPassword.make("secret"));
        first.checkMode();
        TestShots.shot("driverUpgrade.shots", "upgrade-first");

        StringBuilder seen = new StringBuilder("first ");
        String log = next(wizard, model, "connect", seen);
        assertTrue(log, log.contains("Connected.\nConnecting to the platform...") && log.endsWith("Connected.\n"));
        TestShots.shot("driverUpgrade.shots", "upgrade-connect");
        next(wizard, model, "backup", seen);
        assertTrue(String.valueOf(model.backupPath), find(wizard, BTextField.class).getText().startsWith("backup_plant_"));
        log = next(wizard, model, "process", seen);
        TestShots.shot("driverUpgrade.shots", "upgrade-process");
        // the steps are laid out in the model's step size, so the log shows below the step list
        assertTrue(find(wizard, BTextOutputPane.class).getHeight() > 100);
        System.out.println("driver upgrade steps: " + seen + "\n" + log);
        assertTrue(log, log.contains("The backup is done."));
        assertTrue(log, log.contains("  demodriver.DemoUpgrade\n"));
        assertTrue(log, log.contains("  DemoNetwork  from:demoDriver  to:demoDriver\n"));
        assertTrue(log, log.contains("The station database is upgraded.\n") && log.endsWith("The station database is upgraded.\n"));
        File upgradedBog = new File(Sys.getBajaHome(), "backups/config.bog");
        BStation up = (BStation)new javax.baja.io.ValueDocDecoder(upgradedBog).decodeDocument();
        BComponent newNet = (BComponent)((BComponent)up.get("Drivers")).get("DemoNetwork");
        assertEquals("demoDriver:NewNetwork", newNet.getType().toString());
        assertEquals("10.0.0.7", newNet.get("address").toString());
        assertEquals("4000", newNet.get("port").toString());
        String upgraded = new String(Files.readAllBytes(upgradedBog.toPath()), "ISO-8859-1");

        next(wizard, model, "review", seen);
        TestShots.shot("driverUpgrade.shots", "upgrade-review");
        log = next(wizard, model, "finish", seen);
        TestShots.shot("driverUpgrade.shots", "upgrade-finish");
        System.out.println("driver upgrade finish:\n" + log);
        assertTrue(log, log.contains("Installed.\n"));
        assertEquals(upgraded, new String(Files.readAllBytes(new File(stationDir, "config.bog").toPath()), "ISO-8859-1"));
        assertTrue(new File(platHome, "lib/config-dist.txt").isFile());
        // the host must reboot for the station to restart: the daemon stand-in refuses
        assertTrue(log, log.contains("Rebooting the host...") && log.contains("403"));
      }
      finally
      {
        if (frame != null) frame.close();
        daemon.close();
        System.out.println("station runtime: " + served.stop());
      }
    }

    /** A job of the station, in the job log view that the shell offers for it: one row per log item. */
    @Test public void jobLogViewShowsTheLogOfAJob()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      javax.baja.ui.BWidget.getApplication();   // the shell's application starts before a station runs
      BStation station = com.tridium.sys.TestStation.make("jobs", "secret");
      javax.baja.job.BRunnableJob job = new javax.baja.job.BRunnableJob();
      job.log().start("Backup of plant");
      job.log().endSuccess("done");
      job.log().message("Copy failed\nat step 2");
      job.log().message("Retried");
      station.add("backup", job);
      TestStation.mount(station);
      BNiagaraWbFrame frame = null;
      try
      {
        WbMain.boot();
        frame = WbMain.openFrame(null, BOrd.make("local:|station:|slot:/backup"), WbMain.defaultProfileType);
        javax.baja.agent.AgentList views = frame.viewAgents(job);
        assertNotNull(String.valueOf(views), views.get("driverUpgrade:JobLogView"));
        // a component that is no job is not offered it
        assertNull(frame.viewAgents(station).get("driverUpgrade:JobLogView"));
        frame.hyperlink(BOrd.make("local:|station:|slot:/backup|view:driverUpgrade:JobLogView"));
        BNiagaraWbFrame f = frame;
        TestStation.await("the job log view", () -> f.getActiveView() instanceof BJobLogView);
        javax.baja.ui.table.BTable table = find(frame.getActiveView(), javax.baja.ui.table.BTable.class);
        assertEquals(3, table.getModel().getRowCount());
        assertEquals("Backup of plant; done", table.getModel().getValueAt(0, 2));
        assertEquals("Copy failed", table.getModel().getValueAt(1, 2));
        assertEquals("Retried", table.getModel().getValueAt(2, 2));
        TestShots.shot("driverUpgrade.shots", "job-log-view");
      }
      finally
      {
        if (frame != null) frame.close();
        TestStation.unmount(station);
      }
    }

    /** Presses next and waits for the step and its work to finish; returns the step's log. */
    static String next(BWizard wizard, UpgradeWizardModel model, String step, StringBuilder seen)
      throws Exception
    {
      new Thread(() -> wizard.getNextButton().getCommand().invoke()).start();
      for (int i = 0; i < 300 && !step.equals(model.getCurrentStep().getStepName()); ++i) Thread.sleep(100);
      if (!step.equals(model.getCurrentStep().getStepName())) TestShots.shot("driverUpgrade.shots", "upgrade-stuck");
      assertEquals(step, model.getCurrentStep().getStepName());
      seen.append(step).append(' ');
      BTextOutputPane out = find(model.getCurrentStep(), BTextOutputPane.class);
      if (out == null) return "";
      // the step's work is done when its log has stood still for 3 s with back, next or finish enabled
      String last = null;
      for (int i = 0, still = 0; i < 1200 && still < 30; ++i, Thread.sleep(100))
      {
        String text = out.getText();
        still = text.equals(last) && (model.getButtons() & (WizardModel.NEXT | WizardModel.BACK | WizardModel.FINISH)) != 0 ? still + 1 : 0;
        last = text;
      }
      return out.getText();
    }

    static <T extends javax.baja.ui.BWindow> T await(Class<T> c) throws Exception
    {
      for (int i = 0; i < 300; ++i, Thread.sleep(100))
      {
        BWidgetShell[] s = BWidget.getApplication().getShells();
        for (int j = s.length - 1; j >= 0; --j) if (c.isInstance(s[j]) && c.cast(s[j]).isShowing()) return c.cast(s[j]);
      }
      throw new AssertionError("no " + c.getSimpleName() + " opened");
    }

    static <T> T find(BWidget w, Class<T> c)
    {
      if (c.isInstance(w)) return c.cast(w);
      for (BWidget k : w.getChildWidgets()) { T x = find(k, c); if (x != null) return x; }
      return null;
    }
  }
}

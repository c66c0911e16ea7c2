package com.tridium.bacnetOws;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.driver.BDriverContainer;
import javax.baja.io.ValueDocDecoder;
import javax.baja.job.BJob;
import javax.baja.job.BJobService;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.workbench.BWbShell;

import org.junit.Assume;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.bacnet.asn.NAlarmSummary;
import com.tridium.bacnet.asn.NEnrollmentSummary;
import com.tridium.bacnet.asn.NEventSummary;
import com.tridium.bacnet.enums.BEventStateFilter;
import com.tridium.bacnet.stack.BacnetException;
import com.tridium.bacnetOws.datatypes.BGetESummConfig;
import com.tridium.bacnetOws.datatypes.BGetEventInfoConfig;
import com.tridium.bacnetOws.job.BGetEnrollmentSummaryJob;
import com.tridium.bacnetOws.job.BGetEventInformationJob;
import com.tridium.bacnetOws.ui.device.BBacnetOwsDeviceManager;
import com.tridium.bacnetOws.ui.device.BacnetOwsDeviceController;
import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.TestShots;
import com.tridium.ui.BOptionDialog;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;
import com.tridium.workbench.shell.WbMain;

import bacnetdevice.BacnetDeviceStandIn;

/**
 * An operator workstation network whose local device (8:1234) has its BACnet/IP port on
 * 127.0.0.1, and a BACnet device stand-in (8:1001, "Boiler Plant") on 127.0.0.2, both at the
 * UDP port of bacnet.test.port (a free port when unset). Without a licence the network is
 * fatally faulted; the tests go on behind that check.
 */
@RunWith(ModuleTestHome.InModule.class)
public class BacnetOwsJobTest
{
  @org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
  public static class Checks
  {
    // the shell's widget application starts with the toolkit, as long as no station runs yet
    static { javax.baja.ui.BWidget.getApplication(); }

    static BStation station;
    static BBacnetOwsNetwork net;
    static BBacnetDevice plant;
    static BacnetDeviceStandIn device;
    static int port;

    static synchronized void station()
      throws Exception
    {
      if (station != null) return;
      port = Integer.getInteger("bacnet.test.port", 0).intValue();
      if (port == 0) try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) { port = s.getLocalPort(); }
      device = new BacnetDeviceStandIn(InetAddress.getByName("127.0.0.2"), port, 1001, "Boiler Plant");
      device.start();

      net = new BBacnetOwsNetwork();
      ((BLocalBacnetOwsDevice)net.getLocalDevice()).setObjectId(BBacnetObjectIdentifier.make(8, 1234));
      net.getBacnetComm().getNetwork().getIpPort().setIpAddress("127.0.0.1");
      net.getBacnetComm().getNetwork().getIpPort().setUdpPort(port);
      net.getLocalDevice().setApduTimeout(1000);
      plant = new BBacnetDevice();
      plant.setObjectId(BBacnetObjectIdentifier.make(8, 1001));
      plant.setAddress(BBacnetAddress.make(0, InetAddress.getByName("127.0.0.2"), port));
      net.add("BoilerPlant", plant);

      station = new BStation();
      BComponent services = new BComponent();
      services.add("JobService", new BJobService());
      BDriverContainer drivers = new BDriverContainer();
      drivers.add("BacnetOws", net);
      services.add("Drivers", drivers);
      station.add("Services", services);
      BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
      BLocalHost.INSTANCE.addNavChild(space);
      Station.space = space;
      Station.station = station;
      space.setRootComponent(station);
      Nre.serviceManager.startAllServices();
      station.start();
    }

    static BJob run(BJob job) throws Exception
    {
      BOrd ord = job.submit(null);
      assertNotNull(ord);
      for (int i = 0; i < 600 && !job.getJobState().isComplete(); ++i) Thread.sleep(50);
      return job;
    }

    static String[] children(BJob job)
    {
      BString[] s = (BString[])job.getChildren(BString.class);
      String[] r = new String[s.length];
      for (int i = 0; i < s.length; ++i) r[i] = s[i].getString();
      return r;
    }

    @Test public void localDeviceAnswersWhoIsAndTheNetworkReadsAPropertyOfADevice()
      throws Exception
    {
      station();
      assertEquals(1234, device.whoIs(new InetSocketAddress("127.0.0.1", port), 3000));

      assertEquals("Boiler Plant", net.getBacnetComm().getClient().readProperty(plant.getAddress(), plant.getObjectId(), 77));
      try
      {
        net.getBacnetComm().getClient().readProperty(plant.getAddress(), plant.getObjectId(), 85);
        fail("read a property the device object lacks");
      }
      catch (BacnetException e)
      {
        assertEquals(2, e.errorClass);
        assertEquals(32, e.errorCode);
      }

      // the licence check stays in force: no licence, so the network is fatally faulted and submits no job
      assertTrue(net.isFatalFault());
      assertTrue(net.getFaultCause(), net.getFaultCause().startsWith("Unlicensed: "));
      assertNull(net.submitDeviceManagerJob(new BGetEventInfoConfig()));
    }

    @Test public void eventInformationFallsBackToTheAlarmSummaryAndEnrollmentsAreFiltered()
      throws Exception
    {
      station();
      for (int i = 1; i <= 3; ++i)
      {
        NEventSummary e = new NEventSummary();
        e.objectId = BBacnetObjectIdentifier.make(0, i);
        e.eventState = i == 3 ? 0 : 2;
        e.eventTimeStamps[0] = new int[] { 2024, 5, 6, 1, 10, 11, 12, 0 };
        device.events.add(e);
      }
      NAlarmSummary a = new NAlarmSummary();
      a.objectId = BBacnetObjectIdentifier.make(3, 7);
      a.alarmState = 2;
      device.alarms.add(a);
      for (int i = 1; i <= 2; ++i)
      {
        NEnrollmentSummary s = new NEnrollmentSummary();
        s.objectId = BBacnetObjectIdentifier.make(0, i);
        s.eventType = 5;
        s.eventState = i == 1 ? 2 : 0;
        s.priority = 100;
        s.notificationClass = 4;
        device.enrollments.add(s);
      }

      // behind the licence check: the jobs as the network would submit them
      plant.doPing();
      BGetEventInfoConfig info = new BGetEventInfoConfig();
      info.setObjectId(plant.getObjectId());
      BGetEventInformationJob job = (BGetEventInformationJob)run(new BGetEventInformationJob(net, info));
      assertEquals(29, job.getServiceChoice());
      assertEquals(3, children(job).length);
      assertTrue(children(job)[0], children(job)[0].startsWith("objectId=0:1; eventState=offnormal;"));
      assertEquals(0, net.getBacnetComm().getServer().getEventHandler().getEventSummary(plant.getObjectId(), BBacnetObjectIdentifier.make(0, 3)).eventState);

      device.supportsEventInformation = false;
      plant.doPing();
      job = (BGetEventInformationJob)run(new BGetEventInformationJob(net, info));
      assertEquals(3, job.getServiceChoice());
      assertEquals("objectId=3:7; alarmState=offnormal; ackedTransitions=000", children(job)[0]);

      BGetESummConfig summ = new BGetESummConfig();
      summ.setDeviceAddress(plant.getAddress());
      summ.setEventState(BEventStateFilter.offnormal);
      BJob sj = run(new BGetEnrollmentSummaryJob(net, summ));
      assertEquals("success", sj.getJobState().getTag());
      assertEquals(1, children(sj).length);
      assertEquals("objectId=0:1; eventType=5; eventState=offnormal; priority=100; notificationClass=4", children(sj)[0]);
    }

    static final String WS_STATION =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<bajaObjectGraph version=\"1.0\">\n" +
      "<p m=\"b=baja\" t=\"b:Station\">\n<p n=\"Drivers\" m=\"d=driver\" t=\"d:DriverContainer\">\n" +
      "<p n=\"BacnetWs\" m=\"bacws=bacnetWs\" t=\"bacws:BacnetWsNetwork\">\n" +
      "<p n=\"localDevice\" t=\"bacws:LocalBacnetWsDevice\">\n<p n=\"objectId\" v=\"8:4321\"/>\n</p>\n" +
      "<p n=\"Plant\" t=\"bacws:BacnetWsDevice\">\n<p n=\"address\" v=\"0:127.0.0.2:47808\"/>\n</p>\n" +
      "<p n=\"East\" t=\"bacws:BacnetWsDeviceFolder\"/>\n</p>\n</p>\n</p>\n</bajaObjectGraph>\n";

    static final String PLAIN_STATION =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<bajaObjectGraph version=\"1.0\">\n" +
      "<p m=\"b=baja\" t=\"b:Station\">\n<p n=\"Drivers\" m=\"d=driver\" t=\"d:DriverContainer\"/>\n</p>\n</bajaObjectGraph>\n";

    static final String MIGRATE = "bacnetOws:com.tridium.bacnetOws.migrate.MigrateWsToOws";

    @Test public void migrateWsToOwsRetypesTheWorkstationNetworkOfAStationFile()
      throws Exception
    {
      File home = ModuleTestHome.boot();
      File dir = Files.createTempDirectory("migrate").toFile();
      File bog = new File(dir, "config.bog");
      Files.write(bog.toPath(), WS_STATION.getBytes("UTF-8"));
      String out = ModuleTestHome.launch(home, dir, new String[0], MIGRATE, bog.getPath());
      assertTrue(out, out.contains("Success! Migrated bog: " + bog.getAbsolutePath()));
      assertEquals(WS_STATION, new String(Files.readAllBytes(new File(dir, "preMigrate_config.bog").toPath()), "UTF-8"));
      BComponent ws = (BComponent)((BComponent)new ValueDocDecoder(bog).decodeDocument().asComponent().get("Drivers")).get("BacnetWs");
      assertEquals(BBacnetOwsNetwork.TYPE, ws.getType());
      assertEquals(BLocalBacnetOwsDevice.TYPE, ws.get("localDevice").getType());
      assertEquals(BBacnetObjectIdentifier.make(8, 4321), ((BLocalBacnetOwsDevice)ws.get("localDevice")).getObjectId());
      assertEquals(BBacnetDevice.TYPE, ws.get("Plant").getType());
      assertEquals("0:127.0.0.2:47808", ((BBacnetDevice)ws.get("Plant")).getAddress().encodeToString());
      assertEquals(BBacnetOwsDeviceFolder.TYPE, ws.get("East").getType());

      // a station file without a workstation network: written back as it was
      File plain = new File(dir, "plain.bog");
      Files.write(plain.toPath(), PLAIN_STATION.getBytes("UTF-8"));
      out = ModuleTestHome.launch(home, dir, new String[0], MIGRATE, plain.getPath());
      assertTrue(out, out.contains("Success! Migrated bog: " + plain.getAbsolutePath()));
      assertEquals(0, ((BComponent)new ValueDocDecoder(plain).decodeDocument().asComponent().get("Drivers")).getSlotCount() - new BDriverContainer().getSlotCount());

      // no file named, or one that is not there
      out = ModuleTestHome.launch(home, dir, new String[0], MIGRATE);
      assertTrue(out, out.contains("ERROR: Missing bog file argument") && out.contains("MigrateWsToOws <bog>"));
      out = ModuleTestHome.launch(home, dir, new String[0], MIGRATE, new File(dir, "none.bog").getPath());
      assertTrue(out, out.contains("FileNotFoundException"));
    }

    @Test public void localOwsDeviceMainPrintsNowTheNextDayAndTheNextHour()
      throws Exception
    {
      File home = ModuleTestHome.boot();
      // behind the launcher's licence check (which refuses a part's main), as the tests boot the runtime
      String out = ModuleTestHome.launch(home, home, new String[] { "-Duser.timezone=UTC" }, "bacnetOws:com.tridium.bacnetOws.BLocalBacnetOwsDevice");
      String[] lines = out.trim().split("\n");
      assertTrue(out, lines[lines.length - 3].startsWith("   now:"));
      assertTrue(out, lines[lines.length - 2].matches("startd:\\d+-\\w+-\\d+ 12:00 AM UTC"));
      assertTrue(out, lines[lines.length - 1].matches("starth:\\d+-\\w+-\\d+ \\d+:00 [AP]M UTC"));
    }

    static <T> T find(BWidget w, Class<T> c)
    {
      if (c.isInstance(w)) return c.cast(w);
      for (BWidget k : w.getChildWidgets()) { T x = find(k, c); if (x != null) return x; }
      return null;
    }

    @Test public void zDeviceManagerOpensInTheShellAndShowsTheEventInformationOfAJob()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      station();
      WbMain.boot();
      final BWbShell frame = WbMain.openFrame(null, BOrdList.make(BOrd.make("local:|station:|slot:/Services/Drivers/BacnetOws")), WbMain.defaultProfileType,
        javax.baja.gx.BPoint.make(0, 0), javax.baja.gx.BSize.make(1270, 760));
      try
      {
        for (int i = 0; i < 600 && (frame.getActiveView() == null || frame.getActiveView().getCurrentValue() != net || ((BBacnetOwsDeviceManager)frame.getActiveView()).getModel().getRowCount() == 0); ++i) Thread.sleep(50);
        final BBacnetOwsDeviceManager m = (BBacnetOwsDeviceManager)frame.getActiveView();
        final BacnetOwsDeviceController c = (BacnetOwsDeviceController)m.getController();
        assertFalse(c.getEventInformation.isEnabled());
        java.awt.EventQueue.invokeAndWait(() -> { m.getModel().getTable().getSelection().select(0); c.updateCommands(); });
        assertTrue(c.getEventInformation.isEnabled() && c.getEnrollmentSummary.isEnabled());
        String shot = System.getProperty("bacnetows.screenshot");
        TestShots.shot(shot == null ? null : new File(shot));

        // a job followed by the manager (run behind the licence check): its event summaries are shown when it completes
        if (device.events.isEmpty())
        {
          NEventSummary e = new NEventSummary();
          e.objectId = BBacnetObjectIdentifier.make(0, 9);
          e.eventState = 2;
          device.events.add(e);
        }
        device.supportsEventInformation = true;
        plant.doPing();
        BGetEventInfoConfig info = new BGetEventInfoConfig();
        info.setObjectId(plant.getObjectId());
        c.setJob(new BGetEventInformationJob(net, info).submit(null));
        BTextEditorPane shown = null;
        for (int i = 0; i < 300 && shown == null; ++i)
        {
          for (BWidgetShell sh : BWidget.getApplication().getShells()) if (shown == null) shown = find(sh, BTextEditorPane.class);
          Thread.sleep(100);
        }
        assertNotNull(shown);
        assertTrue(shown.getText(), shown.getText().startsWith("Event summaries:"));
        assertTrue(shown.getText(), shown.getText().contains("  eventState: offnormal"));
        if (shot != null) TestShots.shot(new File(shot.replace(".png", "-events.png")));
        BWidget w = shown;
        while (!(w instanceof BOptionDialog)) w = w.getParentWidget();
        ((BOptionDialog)w).close(BDialog.OK);
      }
      finally
      {
        frame.getClass().getMethod("close").invoke(frame);
      }
    }
  }
}

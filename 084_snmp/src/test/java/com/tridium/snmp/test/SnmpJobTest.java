package com.tridium.snmp.test;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.io.File;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Vector;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.control.BBooleanPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.driver.BDriverContainer;
import javax.baja.job.BJobService;
import javax.baja.naming.BLocalHost;
import javax.baja.collection.BITable;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStation;
import javax.baja.sys.Cursor;
import javax.baja.sys.Subscriber;
import javax.baja.control.BControlPoint;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.imageio.ImageIO;

import net.percederberg.mibble.Mib;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.snmp.BSnmpDevice;
import com.tridium.snmp.BSnmpNetwork;
import com.tridium.snmp.alarm.BTrapType;
import com.tridium.snmp.datatypes.BCreateMibParameters;
import com.tridium.snmp.datatypes.BMibListEntry;
import com.tridium.snmp.datatypes.BMibListTable;
import com.tridium.snmp.ui.BSnmpPointManager;
import com.tridium.snmp.ui.BSnmpTrapManager;
import com.tridium.snmp.enums.BSnmpVariableTypeEnum;
import com.tridium.snmp.export.BSnmpBooleanExport;
import com.tridium.snmp.export.BSnmpNumericExport;
import com.tridium.snmp.point.BSnmpNumericProxyExt;
import com.tridium.snmp.point.BSnmpProxyExt;
import com.tridium.snmp.point.agent.BSnmpAgentEnumProxyExt;
import com.tridium.snmp.snmptypes.SnmpInt;
import com.tridium.snmp.snmptypes.SnmpOID;
import com.tridium.snmp.snmptypes.SnmpPDU;
import com.tridium.snmp.snmptypes.SnmpString;
import com.tridium.snmp.snmptypes.SnmpTimeticks;
import com.tridium.snmp.snmptypes.SnmpVarBind;
import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;

/**
 * The jobs of the SNMP part, both of its sides in one station booted behind the licence check:
 * the network's agent answers on the loopback UDP port of -Dsnmp.test.port (traps on
 * -Dsnmp.test.trapPort), and its manager side polls that agent through a device at 127.0.0.1.
 * The agent exports two points made here: a writable numeric (input table) and a boolean
 * (output table).
 */
@RunWith(ModuleTestHome.InModule.class)
public class SnmpJobTest
{
  public static class Checks
  {
    // the shell's widget application starts with the toolkit, as long as no station runs yet
    static { javax.baja.ui.BWidget.getApplication(); }

    // ports of this test's station, free ones by default: an earlier test's agent may still hold its ports
    final int PORT = Integer.getInteger("snmp.test.port", freeUdpPort()).intValue();
    final int TRAP_PORT = Integer.getInteger("snmp.test.trapPort", freeUdpPort()).intValue();
    static int freeUdpPort() { try (DatagramSocket s = new DatagramSocket(0)) { return s.getLocalPort(); } catch (java.net.SocketException e) { throw new IllegalStateException(e); } }
    /** Where the agent serves the values of its export table's input and output rows. */
    static final String EXPORTS = "1.3.6.1.4.1.4131.1.6.1";

    BStation station;
    BSnmpNetwork net;
    BSnmpDevice device;
    BNumericWritable supplyTemp;
    BBooleanPoint pumpOn;
    BAlarmService alarms;

    @Before public void mount()
      throws Exception
    {
      station = new BStation();
      station.setStationName("snmptest");
      BComponent services = new BComponent();
      alarms = new BAlarmService();
      alarms.add("snmpTraps", new BAlarmClass());
      services.add("AlarmService", alarms);
      services.add("JobService", new BJobService());
      BDriverContainer drivers = new BDriverContainer();
      net = new BSnmpNetwork();
      net.setSnmpReceiveRequests(true);
      net.setSnmpReceivePort(PORT);
      net.setSnmpReceiveTraps(true);
      net.setSnmpReceiveTrapsPort(TRAP_PORT);
      net.setReadOnlyCommunity("public");
      net.setReadWriteCommunity("private");
      net.getPollScheduler().setFastRate(javax.baja.sys.BRelTime.make(200));
      drivers.add("SnmpNetwork", net);
      services.add("Drivers", drivers);
      station.add("Services", services);

      BComponentSpace space = new BComponentSpace("station", null, BOrd.make("station:"));
      BLocalHost.INSTANCE.addNavChild(space);
      Station.space = space;
      Station.station = station;
      space.setRootComponent(station);
      Nre.serviceManager.startAllServices();
      station.start();
      // the network's licence check refused (no licence here): the tests begin behind it, where its
      // communication starts as its status comes back; the exports and the device come after
      assertTrue(net.getFaultCause(), net.isFatalFault() && net.getFaultCause().startsWith("Unlicensed"));
      com.tridium.sys.TestStation.behindLicence(net);

      // the agent's side: two points of the station, exported
      supplyTemp = new BNumericWritable();
      supplyTemp.doSet(BDouble.make(54));
      supplyTemp.doExecute();
      station.add("supplyTemp", supplyTemp);
      pumpOn = new BBooleanPoint();
      pumpOn.setOut(new BStatusBoolean(true));
      station.add("pumpOn", pumpOn);
      BSnmpNumericExport e1 = new BSnmpNumericExport();
      e1.setObjectOrd(BOrd.make("slot:/supplyTemp"));
      net.getLocalDevice().getExports().add("supplyTemp", e1);
      BSnmpBooleanExport e2 = new BSnmpBooleanExport();
      e2.setObjectOrd(BOrd.make("slot:/pumpOn"));
      net.getLocalDevice().getExports().add("pumpOn", e2);

      // the manager's side: a device polling that agent
      device = new BSnmpDevice();
      device.setIpAddress("127.0.0.1");
      device.setPort(PORT);
      device.setCommunity("private");
      device.getTraps().setAlarmClass("snmpTraps");
      net.add("plant", device);

      // the network class keeps the agent's MIB for the station's life: this station's is built anew
      net.mibChanged();
    }

    @After public void unmount()
      throws Exception
    {
      if (station == null) return;
      station.stop();
      Nre.serviceManager.stopAllServices();
      Nre.serviceManager.clearAllServices();
      BLocalHost.INSTANCE.removeNavChild(Station.space);
      Station.station = null;
    }

    interface Cond { boolean ok() throws Exception; }
    static void await(String what, Cond c) throws Exception
    {
      for (int i = 0; i < 2000; ++i) { if (c.ok()) return; Thread.sleep(10); }
      fail("timed out waiting for " + what);
    }

    static SnmpVarBind first(SnmpPDU pdu)
    {
      assertNotNull("no response", pdu);
      assertEquals(0, pdu.getErrstat());
      Vector v = pdu.getVariableBindings();
      return (SnmpVarBind)v.elementAt(0);
    }

    /** MibsUtil compiles a MIB file and reports the syntax error of another, by line and column. */
    @Test public void mibsUtilCompilesAndReportsErrors()
      throws Exception
    {
      File mibs = new File(SnmpJobTest.class.getResource("mibs").toURI());
      String out = ModuleTestHome.launch(ModuleTestHome.boot(), mibs, new String[0],
        "snmp:com.tridium.snmp.util.MibsUtil", mibs.getPath(), "/v");
      System.out.println(out);
      assertTrue(out, out.contains("compiled " + new File(mibs, "BAS-TEST-MIB.mib").getAbsolutePath()));
      assertTrue(out, out.contains("Exception in " + new File(mibs, "BAS-BROKEN-MIB.mib").getAbsolutePath()));
      assertTrue(out, out.contains("unexpected token ',', expected a clause name 10:26"));
      assertFalse(out, out.contains("compiled " + new File(mibs, "BAS-BROKEN-MIB.mib").getAbsolutePath()));
    }

    /** The agent answers a GET of an exported value, and a GETNEXT walk of its export table. */
    @Test public void agentAnswersGetAndWalk()
      throws Exception
    {
      await("ping", () -> device.getStatus().isOk() && !device.isDown());
      SnmpVarBind vb = first(device.updateGet(EXPORTS + ".1.1.3.1"));
      assertEquals("54.0", vb.getVariable().toStringValue());

      ArrayList<String> walk = new ArrayList<String>();
      String oid = EXPORTS;
      for (int n = 0; n < 20; ++n)
      {
        vb = first(device.updateGetNext(oid));
        // past the last object the agent answers endOfMibView on the same OID
        if (vb.getObjectID().toString().equals(oid)) break;
        oid = vb.getObjectID().toString();
        if (!oid.startsWith(EXPORTS + ".")) break;
        walk.add(oid + "=" + vb.getVariable().toStringValue());
      }
      System.out.println(walk);
      assertEquals("[" + EXPORTS + ".1.1.1.1=1, " + EXPORTS + ".1.1.2.1=supplyTemp, " + EXPORTS + ".1.1.3.1=54.0, "
                   + EXPORTS + ".2.1.1.1=1, " + EXPORTS + ".2.1.2.1=pumpOn, " + EXPORTS + ".2.1.3.1=true]", walk.toString());
    }

    /** A get-next past the last child of a level goes on to the next subtree, here from MIB-II's interfaces group. */
    @Test public void getNextCrossesAGap()
      throws Exception
    {
      await("ping", () -> device.getStatus().isOk() && !device.isDown());
      assertEquals("1.3.6.1.4.1.4131.1.1.0", first(device.updateGetNext("1.3.6.1.2.1.2")).getObjectID().toString());
    }

    /** Subscribes the point, a proxy of the exported supplyTemp, and waits until it reads 54. */
    void awaitRead(BControlPoint p, BSnmpProxyExt ext)
      throws Exception
    {
      ext.setObjectIdentifier(EXPORTS + ".1.1.3.1");
      ext.setVariableType(BSnmpVariableTypeEnum.stringType);
      p.setProxyExt(ext);
      device.getPoints().add("p", p);
      Subscriber sub = new Subscriber() { public void event(javax.baja.sys.BComponentEvent e) {} };
      sub.subscribe(p);
      try { await("read", () -> String.valueOf(ext.getReadValue().getValueValue()).startsWith("54")); }
      finally { sub.unsubscribeAll(); }
    }

    /** With maxVariableBindingsPerRequest 0 (no limit) a subscribed proxy point is still polled. */
    @Test public void pollWithNoBindingLimit()
      throws Exception
    {
      device.setMaxVariableBindingsPerRequest(0);
      awaitRead(new javax.baja.control.BStringPoint(), new com.tridium.snmp.point.BSnmpStringProxyExt());
    }

    /** A writable proxy point reads the device's value too. */
    @Test public void writableProxyPointReads()
      throws Exception
    {
      awaitRead(new BNumericWritable(), new BSnmpNumericProxyExt());
    }

    /**
     * A writable proxy point sets the exported writable point through the agent; with a community
     * the agent does not grant writes, the set gets no answer and the exported point keeps its
     * value.
     */
    @Test public void setChangesTheExportedPointAndWrongCommunityIsRefused()
      throws Exception
    {
      BNumericWritable sp = new BNumericWritable();
      BSnmpNumericProxyExt ext = new BSnmpNumericProxyExt();
      ext.setObjectIdentifier(EXPORTS + ".1.1.3.1");
      ext.setVariableType(BSnmpVariableTypeEnum.stringType);   // the agent serves values as DisplayString
      sp.setProxyExt(ext);
      device.getPoints().add("supplySetpoint", sp);
      sp.doSet(BDouble.make(61.5));
      sp.doExecute();
      await("set", () -> supplyTemp.getNumeric() == 61.5);
      await("write ok", () -> ext.getStatus().isOk() && ext.getWriteValue().toString().startsWith("61.5"));

      device.setResponseTimeout(javax.baja.sys.BRelTime.make(200));
      device.setRetryCount(1);
      // the read-only community may not set, a community the agent does not know may do nothing
      String[] communities = { "public", "nosuch" };
      for (int i = 0; i < communities.length; ++i)
      {
        device.setCommunity(communities[i]);
        final String v = (70 + i) + ".00";
        sp.doSet(BDouble.make(70 + i));
        sp.doExecute();
        await("write refused", () -> ext.getStatus().isFault() && ext.getWriteValue().toString().startsWith(v));
        assertEquals("No response to SNMP write request", ext.getFaultCause());
        assertEquals(61.5, supplyTemp.getNumeric(), 0);
      }
    }

    /** At steady state the agent sends its cold start trap to the manager: the device's traps raise an alarm. */
    @Test public void trapBecomesAnAlarm()
      throws Exception
    {
      int before = alarms.getAlarmDb().getRecordCount();
      net.setDefaultNetworkManagerIpAddress("127.0.0.1");
      net.setDefaultNetworkManagerTrapsPort(TRAP_PORT);
      Nre.engineManager.atSteadyState(station);
      await("trap alarm", () -> alarms.getAlarmDb().getRecordCount() > before);
      BAlarmRecord r = null;
      for (Cursor c = alarms.getAlarmDb().scan(); c.next(); ) r = (BAlarmRecord)c.get();
      System.out.println(r.toSummaryString() + " " + r.getAlarmData());
      assertEquals("snmpTraps", r.getAlarmClass());
      assertEquals("coldStart", r.getAlarmData().get("trapName").toString());
      assertEquals("0", r.getAlarmData().get("generic").toString());
      assertTrue(device.getTraps().getLastReceivedTrap(), device.getTraps().getLastReceivedTrap().startsWith("SNMPv1 trap from plant(/127.0.0.1)"));
    }

    /**
     * A recognized v2 notification (sysUpTime.0, snmpTrapOID.0, then its objects) labels its
     * objects with the trap's variable names in order; sysUpTime uses none of them.
     */
    @Test public void v2TrapLabelsItsObjectsByTheTrapsVariables()
      throws Exception
    {
      device.getTraps().add("boilerFault", new BTrapType("boilerFault", "", "",
        new String[] { "boilerTemp", "boilerId" }, new long[] { 1, 3, 6, 1, 4, 1, 99999, 2, 0, 1 }));
      SnmpPDU trap = new SnmpPDU();
      trap.setVersion(1);
      trap.setCommand(167);
      trap.setCommunity("public");
      trap.addVariableBinding(new SnmpVarBind(new SnmpOID("1.3.6.1.2.1.1.3.0"), new SnmpTimeticks(500)));
      trap.addVariableBinding(new SnmpVarBind(new SnmpOID("1.3.6.1.6.3.1.1.4.1.0"), new SnmpOID("1.3.6.1.4.1.99999.2.0.1")));
      trap.addVariableBinding(new SnmpVarBind(new SnmpOID("1.3.6.1.4.1.99999.1.1.0"), new SnmpInt(93)));
      trap.addVariableBinding(new SnmpVarBind(new SnmpOID("1.3.6.1.4.1.99999.1.2.0"), new SnmpString("B1")));
      byte[] data = trap.getData();
      int before = alarms.getAlarmDb().getRecordCount();
      DatagramSocket sock = new DatagramSocket();
      try { sock.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), TRAP_PORT)); }
      finally { sock.close(); }
      await("trap alarm", () -> alarms.getAlarmDb().getRecordCount() > before);
      BAlarmRecord r = null;
      for (Cursor c = alarms.getAlarmDb().scan(); c.next(); ) r = (BAlarmRecord)c.get();
      assertEquals("93", String.valueOf(r.getAlarmData().get("boilerTemp")));
      assertEquals("B1", String.valueOf(r.getAlarmData().get("boilerId")));
    }

    /**
     * An SNMP SET of a settable enum agent point becomes its default (autoSet is on by default),
     * so a reset to the default, as at a restart, keeps the set value.
     */
    @Test public void enumAgentPointSetBecomesItsDefault()
      throws Exception
    {
      BEnumPoint fan = new BEnumPoint();
      BSnmpAgentEnumProxyExt ext = new BSnmpAgentEnumProxyExt();
      ext.setDeviceFacets(BFacets.makeEnum(BEnumRange.make(new String[] { "off", "low", "high" })));
      ext.getDefaultValue().setDefaultValue("off");
      fan.setProxyExt(ext);
      net.getLocalDevice().getPoints().add("fanSpeed", fan);
      assertEquals("off", fan.getEnum().getTag());
      assertNotNull(ext.setValue(new SnmpInt(2)));
      assertEquals("high", fan.getEnum().getTag());
      ext.doResetPointToDefault();
      assertEquals("high", fan.getEnum().getTag());
    }

    static final String NET = "local:|station:|slot:/Services/Drivers/SnmpNetwork";

    /** The agent's own MIB, as its create-MIB action writes it, in a file the device names. */
    File agentMib()
      throws Exception
    {
      BCreateMibParameters params = new BCreateMibParameters();
      params.setFileName("BAS-AGENT-MIB.mib");
      File f = new File(Files.createTempDirectory("mibs").toFile(), params.getFileName());
      Files.write(f.toPath(), net.getLocalDevice().createMib(params).getString().getBytes("UTF-8"));
      device.setMib(f.getPath());
      return f;
    }

    /** The entries of the MIB as the manager's discovery lists them. */
    static BMibListEntry[] entries(BAbstractManager m, Mib mib)
      throws Exception
    {
      Method b = m.getClass().getDeclaredMethod("buildEntries", Mib.class);
      b.setAccessible(true);
      return (BMibListEntry[])b.invoke(m, mib);
    }

    /** Opens the view of the ord in the frame and waits for it. */
    static BAbstractManager open(BNiagaraWbFrame frame, String ord, String view)
      throws Exception
    {
      frame.hyperlink(BOrd.make(ord + "|view:" + view));
      await(view, () -> frame.getActiveView() != null && view.equals(String.valueOf(frame.getActiveView().getType())));
      return (BAbstractManager)frame.getActiveView();
    }

    /** Does the change, then shows the manager's learn table, on the toolkit's thread. */
    static void learnMode(BAbstractManager m, Runnable change)
      throws Exception
    {
      java.awt.EventQueue.invokeAndWait(() -> {
        change.run();
        m.getController().learnMode.setSelected(true);
        m.updateLayout();
      });
    }

    static void screenshot(String name)
      throws Exception
    {
      String shot = System.getProperty("snmp.screenshot");
      if (shot == null) return;
      Thread.sleep(1500);
      Rectangle screen = new Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
      ImageIO.write(new Robot().createScreenCapture(screen), "png", new File(shot + "-" + name + ".png"));
    }

    /**
     * The device discovers the agent's exports: the point manager lists the agent's MIB, a walk
     * reads their rows, two rows become proxy points; the read-only one follows its exported
     * point, the writable one sets its exported point.
     */
    @Test public void discoveryAddsProxyPointsThatFollowTheAgent()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      agentMib();
      WbMain.boot();
      BNiagaraWbFrame frame = WbMain.openFrame(null, BOrdList.make(BOrd.make(NET)), WbMain.defaultProfileType);
      try
      {
        BAbstractManager m = open(frame, NET + "/plant/points", "snmp:SnmpPointManager");
        Mib mib = BSnmpPointManager.createMib(m, device);
        assertNotNull(mib);
        learnMode(m, () -> {});
        // the walk job reads the rows; when it is done the manager shows them in its learn table
        device.walkMib(new BMibListTable(entries(m, mib)));
        await("walk", () -> m.getLearn().getRoots().length > 0);
        ArrayList<BMibListEntry> rows = new ArrayList<BMibListEntry>();
        for (Object o : m.getLearn().getRoots())
          for (BMibListEntry c : ((BMibListEntry)o).getChildren())
          {
            System.out.println(c.getEntryName() + " " + c.getOid() + " = " + c.getValue());
            if (c.getOid().equals(EXPORTS + ".1.1.3.1") || c.getOid().equals(EXPORTS + ".2.1.3.1")) rows.add(c);
          }
        assertEquals(2, rows.size());
        screenshot("points");
        m.getLearn().makeAddEdit("Add", rows.toArray()).commit(null);

        BControlPoint[] points = device.getPoints().getPoints();
        assertEquals(2, points.length);
        BControlPoint setter = points[0].isWritablePoint() ? points[0] : points[1];
        BControlPoint reader = points[0].isWritablePoint() ? points[1] : points[0];
        assertFalse(reader.isWritablePoint());
        Subscriber sub = new Subscriber() { public void event(javax.baja.sys.BComponentEvent e) {} };
        sub.subscribe(reader);
        try
        {
          await("read", () -> "true".equals(String.valueOf(reader.getStatusValue().getValueValue())));
          pumpOn.setOut(new BStatusBoolean(false));
          await("follow", () -> "false".equals(String.valueOf(reader.getStatusValue().getValueValue())));
        }
        finally
        {
          sub.unsubscribeAll();
        }
        ((javax.baja.control.BStringWritable)setter).doSet(javax.baja.sys.BString.make("63.5"));
        setter.doExecute();
        await("set", () -> supplyTemp.getNumeric() == 63.5);
      }
      finally
      {
        frame.close();
      }
    }

    /** The device, point and trap managers open in the shell; the trap manager lists the traps of a vendor's MIB. */
    @Test public void managersAndMibViewsOpenInTheShell()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      device.setMib(new File(SnmpJobTest.class.getResource("mibs/BAS-TEST-MIB.mib").toURI()).getPath());
      WbMain.boot();
      BNiagaraWbFrame frame = WbMain.openFrame(null, BOrdList.make(BOrd.make(NET)), WbMain.defaultProfileType);
      try
      {
        BAbstractManager m = open(frame, NET, "snmp:SnmpDeviceManager");
        assertEquals(1, m.getModel().getRows().length);
        screenshot("devices");
        m = open(frame, NET + "/plant/points", "snmp:SnmpPointManager");
        screenshot("points-empty");
        m = open(frame, NET + "/plant/traps", "snmp:SnmpTrapManager");
        Mib mib = BSnmpPointManager.createMib(m, device);
        BMibListEntry[] traps = entries(m, mib);
        final BAbstractManager tm = m;
        learnMode(tm, () -> tm.getLearn().updateRoots(traps));
        ArrayList<String> names = new ArrayList<String>();
        for (Object o : m.getLearn().getRoots()) names.add(((BMibListEntry)o).getEntryName() + " " + ((BMibListEntry)o).getOid());
        assertEquals("[boilerFault 1.3.6.1.4.1.99999.2.0.1, boilerRestored 1.3.6.1.4.1.99999.2.0.2, pumpFailure 1.3.6.1.4.1.99999.3]", names.toString());
        screenshot("traps");
      }
      finally
      {
        frame.close();
      }
    }

    /**
     * The export manager of the agent's export table lists the station's control points as its
     * discovery's BQL query finds them, and its Add (the export's edit dialog, accepted) adds an
     * export of a new point: a writable numeric (input table) at the first free index after
     * supplyTemp's, that the agent then serves.
     */
    @Test public void exportManagerAddsAnExport()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      BNumericWritable returnTemp = new BNumericWritable();
      returnTemp.doSet(BDouble.make(41));
      station.add("returnTemp", returnTemp);
      returnTemp.doExecute();
      WbMain.boot();
      BNiagaraWbFrame frame = WbMain.openFrame(null, BOrdList.make(BOrd.make(NET)), WbMain.defaultProfileType);
      try
      {
        BAbstractManager m = open(frame, NET + "/localDevice/exports", "snmp:SnmpExportManager");
        assertEquals(2, m.getModel().getRows().length);
        // the learn table of the query that discovery runs (with no station connection here, the
        // local station's space answers it)
        Object learn = m.getLearn();
        Method projection = learn.getClass().getMethod("getBqlProjection");
        projection.setAccessible(true);
        BITable table = (BITable)BOrd.make("station:|slot:/|bql:select " + projection.invoke(learn) + " from control:ControlPoint").get();
        Method update = learn.getClass().getMethod("updateTable", com.tridium.fox.sys.BFoxSession.class, BITable.class);
        update.setAccessible(true);
        learnMode(m, () -> { try { update.invoke(learn, null, table); } catch (Exception e) { throw new RuntimeException(e); } });
        Object node = null;
        for (Object o : m.getLearn().getRoots())
          if (String.valueOf(m.getLearn().getColumns()[0].get(o)).equals("/returnTemp")) node = o;
        assertNotNull("returnTemp not discovered", node);
        // Add, as its command does: the selected row's export in the manager's edit dialog, accepted
        m.getLearn().getTable().getSelection().select(java.util.Arrays.asList(m.getLearn().getRoots()).indexOf(node));
        Thread add = new Thread(() -> { try { m.getController().doAdd(null); } catch (Exception e) { e.printStackTrace(); } }, "add");
        add.start();
        javax.baja.workbench.mgr.BMgrEditDialog[] dialog = new javax.baja.workbench.mgr.BMgrEditDialog[1];
        await("edit dialog", () -> {
          for (javax.baja.ui.BWidgetShell w : javax.baja.ui.BWidget.getApplication().getShells())
            if (w instanceof javax.baja.workbench.mgr.BMgrEditDialog) dialog[0] = (javax.baja.workbench.mgr.BMgrEditDialog)w;
          return dialog[0] != null && dialog[0].isShowing(); });
        screenshot("export-add");
        dialog[0].close(javax.baja.ui.BDialog.OK);
        add.join(30000);

        BSnmpNumericExport added = (BSnmpNumericExport)net.getLocalDevice().getExports().get("returnTemp");
        assertNotNull(added);
        assertSame(returnTemp, added.getObject());
        assertEquals(EXPORTS + ".1.1.3.2", added.getObjectIdentifier());
        await("row", () -> m.getModel().getRows().length == 3);
        screenshot("exports");
        // the agent serves it (its MIB built anew for the new export)
        net.mibChanged();
        await("ping", () -> device.getStatus().isOk() && !device.isDown());
        assertEquals("41.0", first(device.updateGet(EXPORTS + ".1.1.3.2")).getVariable().toStringValue());
      }
      finally
      {
        frame.close();
      }
    }
  }
}

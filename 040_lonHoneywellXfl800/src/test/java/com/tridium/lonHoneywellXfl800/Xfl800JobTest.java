package com.tridium.lonHoneywellXfl800;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

import javax.baja.driver.BDriverContainer;
import javax.baja.log.ConsoleLogHandler;
import javax.baja.log.Log;
import javax.baja.log.LogHandler;
import javax.baja.log.LogRecord;
import javax.baja.lonworks.BLonDevice;
import javax.baja.lonworks.BNetworkConfig;
import javax.baja.lonworks.LonException;
import javax.baja.lonworks.datatypes.BSubnetNode;
import javax.baja.lonworks.londata.BLonBoolean;
import javax.baja.lonworks.londata.BLonEnum;
import javax.baja.lonworks.londata.BLonFloat;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BSimple;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

import org.junit.Assume;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.lonHoneywellXfl800.enums.BAiType;
import com.tridium.lonHoneywellXfl800.ui.BConfigFE;
import com.tridium.lonworks.ui.BLonEnumFE;
import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.TestShots;
import com.tridium.ui.BOptionDialog;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;
import com.tridium.workbench.shell.WbMain;

import londevice.LonIpDeviceStandIn;

/**
 * An analog input configuration of an IO module (the LonWorks/IP device stand-in, subnet/node
 * 1/5, on a loopback port) is written into its configuration network variable and read back
 * through a LonWorks/IP network of the station. Ports come from xfl800.test.port (consecutive
 * from it; free ports when unset). The LonWorks/IP parts are reached by their types, as the
 * station file names them.
 */
@RunWith(ModuleTestHome.InModule.class)
public class Xfl800JobTest
{
  @org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
  public static class Checks
  {
    // the shell's widget application starts with the toolkit, as long as no station runs yet
    static { javax.baja.ui.BWidget.getApplication(); }

    static BStation station;
    static BNetworkConfig nci;
    static BAiConfig ai;
    static LonIpDeviceStandIn device;

    static synchronized void station()
      throws Exception
    {
      if (station != null) return;
      int[] ports = new int[2];
      int base = Integer.getInteger("xfl800.test.port", 0).intValue();
      DatagramSocket[] free = new DatagramSocket[2];
      for (int i = 0; i < 2; ++i)
      {
        if (base != 0) { ports[i] = base + i; continue; }
        free[i] = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        ports[i] = free[i].getLocalPort();
      }
      for (DatagramSocket s : free) if (s != null) s.close();
      device = new LonIpDeviceStandIn(InetAddress.getByName("127.0.0.1"), ports[1], 1, 5, new byte[] { 1, 2, 3, 4, 5, 6 });
      device.start();

      BComponent tcp = make("platform:TcpIpPlatformService");
      BComplex lo = (BComplex)Sys.getType("platform:TcpIpAdapterSettings").getInstance();
      lo.set("adapterId", str("lo"));
      lo.set("description", str("loopback"));
      lo.set("ipAddress", str("127.0.0.1"));
      tcp.get("settings").asComponent().get("adapters").asComponent().add("lo", lo);

      BComponent net = make("lonIp:LonIpNetwork");
      BComponent chan = net.get("ipChannel").asComponent();
      BComponent cfg = chan.get("networkConfig").asComponent();
      cfg.set("isConfigServer", javax.baja.sys.BBoolean.FALSE);
      cfg.set("rcvPort", BInteger.make(ports[0]));
      cfg.set("myIpAddress", ip());
      BComponent member = make("lonIp:ChannelMember");
      member.set("cnName", str("IoModule"));
      member.set("ipUcAddress", ip());
      member.set("ipUcPort", BInteger.make(ports[1]));
      chan.get("memberTable").asComponent().add("IoModule", member);

      BLonDevice io = new BLonDevice();
      io.getDeviceData().setSubnetNodeId(BSubnetNode.make(1, 5));
      nci = new BNetworkConfig();
      nci.setNvIndex(3);
      ai = new BAiConfig();
      nci.add("config", ai);
      io.add("nciAiConfig", nci);
      net.add("IoModule", io);

      station = new BStation();
      BComponent services = new BComponent();
      services.add("TcpIpPlatformService", tcp);
      BDriverContainer drivers = new BDriverContainer();
      drivers.add("LonIpNetwork", net);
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

    static BComponent make(String type) { return (BComponent)Sys.getType(type).getInstance(); }
    static BValue str(String s) { return javax.baja.sys.BString.make(s); }
    static BValue ip() throws Exception { return (BValue)((BSimple)Sys.getType("lonIp:IpAddress").getInstance()).decodeFromString("127.0.0.1"); }

    static String hex(byte[] b)
    {
      StringBuffer s = new StringBuffer();
      for (byte x : b) s.append(String.format("%02x", x & 0xff));
      return s.toString();
    }

    @Test public void aiConfigIsWrittenAndReadBackThroughItsNetworkVariable()
      throws Exception
    {
      station();
      // a Pt1000 input: sensor fail and noise filter on, offset -2.5 K, sends on 1.2 K of change
      ai.setAiType(BLonEnum.make(BAiType.aiPt1000_1));
      ai.setSensorFail(BLonBoolean.TRUE);
      ai.setNoiseFilter(BLonBoolean.TRUE);
      ai.setTempOffset(BLonFloat.make(-2.5f));
      ai.setSendOnDeltaTemp(BLonFloat.make(1.2f));
      nci.forceWrite();
      // byte 0 the type, byte 1 bits 7 and 6 the flags, byte 2 the offset in 0.1 K (signed), byte 3 the delta; 12 bytes
      assertEquals("05c0e70c0000000000000000", hex(device.getNv(3)));

      ai.setAiType(BLonEnum.make(BAiType.aiNtc20k));
      ai.setNoiseFilter(BLonBoolean.FALSE);
      ai.setTempOffset(BLonFloat.make(0f));
      nci.forceRead();
      assertEquals(BAiType.aiPt1000_1, ai.getAiType().getEnum());
      assertEquals(BLonBoolean.TRUE, ai.getNoiseFilter());
      assertEquals(-2.5f, ai.getTempOffset().getFloat(), 0f);
      assertEquals(1.2f, ai.getSendOnDeltaTemp().getFloat(), 1e-6f);

      // the config's own test writes and reads it back through the network's thread
      final ArrayList<String> lines = new ArrayList<String>();
      Log.install(new LogHandler()
      {
        public void publish(LogRecord r) { if (r.logName.equals("lonHoneywellXfl800")) synchronized (lines) { lines.add(r.message); } }
      });
      try
      {
        ai.setAiType(BLonEnum.make(BAiType.ai0to10v));
        ai.setPercentageOffset(BLonFloat.make(1.5f));
        ai.runTest();
        for (int i = 0; i < 600; ++i) { synchronized (lines) { if (lines.contains("*** Finished Xfl800 Test ***")) break; } Thread.sleep(50); }
      }
      finally
      {
        Log.install(new ConsoleLogHandler());
      }
      assertTrue(lines.toString(), lines.contains("*** Test Success ***"));
      // a 0..10 V input: sensor fail still on, offset 1.5 %, sends on 1.0 % (its default)
      assertEquals("01800f0a0000000000000000", hex(device.getNv(3)));
    }

    @Test public void fetchOfAVariableTheDeviceLacksFails()
      throws Exception
    {
      station();
      BNetworkConfig other = new BNetworkConfig();
      other.setNvIndex(9);
      other.add("config", new BDoConfig());
      nci.getParent().asComponent().add("nciDoConfig", other);
      try
      {
        other.forceRead();
        fail("read a variable the device lacks");
      }
      catch (LonException e)
      {
        assertEquals("Network variable fetch of 9 failed: code 0x13", e.getMessage());
      }
    }

    static <T> T find(BWidget w, Class<T> c)
    {
      if (c.isInstance(w)) return c.cast(w);
      for (BWidget k : w.getChildWidgets()) { T x = find(k, c); if (x != null) return x; }
      return null;
    }

    /** The texts of the labels of the editor's grid: the names of the elements it shows. */
    static String labels(BWbFieldEditor fe)
    {
      StringBuffer s = new StringBuffer();
      BLabel[] l = (BLabel[])((BGridPane)fe.getContent()).getChildren(BLabel.class);
      for (int i = 0; i < l.length; ++i) s.append(i == 0 ? "" : ", ").append(l[i].getText());
      return s.toString();
    }

    @Test public void zConfigEditorOpensInTheShellWithTheElementsOfItsType()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      station();
      ai.setAiType(BLonEnum.make(BAiType.aiPt1000_1));
      WbMain.boot();
      final BWbShell frame = WbMain.openFrame(null, BOrdList.make(BOrd.make("local:|station:|slot:/Services/Drivers/LonIpNetwork/IoModule/nciAiConfig")), WbMain.defaultProfileType);
      try
      {
        for (int i = 0; i < 600 && (frame.getActiveView() == null || frame.getActiveView().getCurrentValue() != nci); ++i) Thread.sleep(50);
        assertEquals("workbench:PropertySheet", String.valueOf(frame.getActiveView().getType()));

        // the config edited in its editor in a dialog over the shell; OK saves the elements it shows
        final Object[] saved = new Object[1];
        Thread t = new Thread(() -> saved[0] = BWbFieldEditor.dialog(frame, "AI Config", ai));
        t.start();
        BConfigFE shown = null;
        for (int i = 0; i < 300 && shown == null; ++i)
        {
          for (BWidgetShell sh : BWidget.getApplication().getShells()) if (shown == null) shown = find(sh, BConfigFE.class);
          Thread.sleep(100);
        }
        assertNotNull(shown);
        assertEquals("Ai Type, Sensor Fail, Noise Filter, Temp Offset, Send On Delta Temp", labels(shown));
        // choosing a voltage input in the type's drop down shows a voltage input's elements
        final BLonEnumFE type = find(shown, BLonEnumFE.class);
        final String[] items = new String[type.getDropDown().getList().getItemCount()];
        for (int i = 0; i < items.length; ++i) items[i] = String.valueOf(type.getDropDown().getList().getItem(i));
        java.awt.EventQueue.invokeAndWait(() -> { type.getDropDown().setSelectedIndex(java.util.Arrays.asList(items).indexOf(BAiType.ai2to10v.getDisplayTag(null))); type.setModified(); });
        assertEquals("Ai Type, Sensor Fail, Percentage Offset, Send On Delta Pct", labels(shown));
        String shot = System.getProperty("xfl800.screenshot");
        TestShots.shot(shot == null ? null : new File(shot));
        BWidget w = shown;
        while (!(w instanceof BOptionDialog)) w = w.getParentWidget();
        ((BOptionDialog)w).close(BDialog.OK);
        t.join(30000);
        assertSame(ai, saved[0]);
        assertEquals(BAiType.ai2to10v, ai.getAiType().getEnum());
      }
      finally
      {
        frame.getClass().getMethod("close").invoke(frame);
      }
    }
  }
}

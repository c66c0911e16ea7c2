package com.tridium.lonIp;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

import javax.baja.driver.BDriverContainer;
import javax.baja.log.ConsoleLogHandler;
import javax.baja.log.Log;
import javax.baja.log.LogHandler;
import javax.baja.log.LogRecord;
import javax.baja.lonworks.BLonDevice;
import javax.baja.lonworks.LonMessage;
import javax.baja.lonworks.datatypes.BDomainId;
import javax.baja.lonworks.datatypes.BSubnetNode;
import javax.baja.lonworks.enums.BLonServiceType;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BStation;
import javax.baja.sys.Subscriber;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.imageio.ImageIO;

import org.junit.Assume;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.lonIp.datatypes.BChannelMember;
import com.tridium.lonIp.datatypes.BIpAddress;
import com.tridium.lonIp.datatypes.BIpChannel;
import com.tridium.lonIp.datatypes.BIpLonNetworkConfig;
import com.tridium.lonIp.enums.BMemberStateEnum;
import com.tridium.lonIp.messages.Acknowledge;
import com.tridium.lonIp.messages.LonIpMessage;
import com.tridium.lonIp.messages.RequestMessage;
import com.tridium.platform.tcpip.BTcpIpAdapterSettings;
import com.tridium.platform.tcpip.BTcpIpPlatformService;
import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;
import com.tridium.workbench.shell.WbMain;

/**
 * Three LonWorks/IP networks of one station on three loopback addresses (adapters of the
 * TCP/IP platform service): LonCs is the config server of the channel, LonB and LonC register
 * with it. The config server's member table gets the two members; their channel monitors learn
 * the channel's membership from it and fetch each member's configuration and routing; in a
 * six-byte domain, LonC's node answers the queries that LonB sends it. Ports come
 * from lonip.test.port (consecutive from it; free ports when unset).
 */
@RunWith(ModuleTestHome.InModule.class)
public class LonIpJobTest
{
  // the views last: the shell leaves a closed frame's views subscribed
  @org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
  public static class Checks
  {
    // the shell's widget application starts with the toolkit, as long as no station runs yet
    static { javax.baja.ui.BWidget.getApplication(); }

    static BStation station;
    static BLonIpNetwork cs, b, c;
    static int[] ports = new int[4];

    static synchronized void station()
      throws Exception
    {
      if (station != null) return;
      int base = Integer.getInteger("lonip.test.port", 0).intValue();
      DatagramSocket[] free = new DatagramSocket[ports.length];
      for (int i = 0; i < ports.length; ++i)
      {
        if (base != 0) { ports[i] = base + i; continue; }
        free[i] = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        ports[i] = free[i].getLocalPort();
      }
      for (DatagramSocket s : free) if (s != null) s.close();
      BTcpIpPlatformService tcp = new BTcpIpPlatformService();
      for (int i = 1; i <= 3; ++i)
      {
        BTcpIpAdapterSettings a = new BTcpIpAdapterSettings();
        a.setAdapterId("lo" + i);
        a.setDescription("loopback " + i);
        a.setIpAddress("127.0.0." + i);
        tcp.getSettings().getAdapters().add("lo" + i, a);
      }
      cs = network("LonCs", 1, true);
      b = network("LonB", 2, false);
      c = network("LonC", 3, false);
      station = new BStation();
      BComponent services = new BComponent();
      services.add("TcpIpPlatformService", tcp);
      BDriverContainer drivers = new BDriverContainer();
      drivers.add("LonCs", cs);
      drivers.add("LonB", b);
      drivers.add("LonC", c);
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

    /** A network named name on 127.0.0.i, receiving on ports[i]; the config server listens on ports[0]. */
    static BLonIpNetwork network(String name, int i, boolean isConfigServer)
      throws Exception
    {
      BLonIpNetwork n = new BLonIpNetwork();
      BIpLonNetworkConfig cfg = n.getIpChannel().getNetworkConfig();
      cfg.setIsConfigServer(isConfigServer);
      cfg.setNetName(name);
      cfg.setRcvPort(ports[i]);
      cfg.setConfigServerPort(ports[0]);
      if (!isConfigServer) cfg.setConfigServerIp(ip(1));
      cfg.setMyIpAddress(ip(i));
      cfg.setAdapter(BDynamicEnum.make(i-1, BEnumRange.make(new String[] { "loopback$201", "loopback$202", "loopback$203" })));
      return n;
    }

    /** The member of 127.0.0.i as a user enters it. */
    static BChannelMember member(String name, int i) throws Exception
    {
      BChannelMember m = new BChannelMember(InetAddress.getByName("127.0.0." + i), ports[i]);
      m.setCnName(name);
      return m;
    }

    static BIpAddress ip(int i) throws Exception { return BIpAddress.make(InetAddress.getByName("127.0.0." + i)); }

    interface Cond { boolean ok() throws Exception; }
    static void await(String what, Cond cond) throws Exception
    {
      for (int i = 0; i < 600; ++i) { if (cond.ok()) return; Thread.sleep(50); }
      fail("timed out waiting for " + what + "; now " + members(cs) + " / " + members(b) + " / " + members(c));
    }

    /** The members of the network's channel as "ip:port state", sorted. */
    static String members(BLonIpNetwork n)
    {
      ArrayList<String> list = new ArrayList<String>();
      for (BChannelMember m : n.getIpChannel().getMemberTable().getChannelMembers())
        list.add(m.getIpUcAddress() + ":" + m.getIpUcPort() + " " + m.getIState().getTag());
      java.util.Collections.sort(list);
      return list.toString();
    }

    static String expected()
    {
      return "[127.0.0.1:" + ports[1] + " UpToDate, 127.0.0.2:" + ports[2] + " UpToDate, 127.0.0.3:" + ports[3] + " UpToDate]";
    }

    @Test public void configServerRegistersTwoMembersAndTheirChannelMonitorsReportTheChannel()
      throws Exception
    {
      station();
      BIpChannel chan = cs.getIpChannel();
      chan.getMemberTable().addMember(member("LonB", 2), null);
      chan.getMemberTable().addMember(member("LonC", 3), null);
      await("the config server's members " + expected(), () -> expected().equals(members(cs)));
      await("LonB's channel " + expected(), () -> expected().equals(members(b)));
      await("LonC's channel " + expected(), () -> expected().equals(members(c)));
      // each names its own member by its network name (a remote member's name is the user's to give)
      assertEquals("LonB", b.getIpChannel().getLocalMember().getCnName());
      assertEquals("LonCs", cs.getIpChannel().getLocalMember().getCnName());

      // a member's statistics, asked for from the config server's table, come back as its status response
      final ArrayList<String> responses = new ArrayList<String>();
      Subscriber sub = new Subscriber()
      {
        public void event(BComponentEvent e)
        {
          if (e.getSlot() == BIpChannel.statusResponse) synchronized (responses) { responses.add(e.getValue().toString()); }
        }
      };
      // member actions run through one socket of the station, which answers on the channel of the network started last
      sub.subscribe(new BComponent[] { cs.getIpChannel(), b.getIpChannel(), c.getIpChannel() }, 1, null);
      BChannelMember memberB = chan.getMemberTable().findEntry(InetAddress.getByName("127.0.0.2"), ports[2]);
      memberB.getStatistics();
      await("LonB's statistics", () -> { synchronized (responses) { return responses.size() > 0; } });
      assertTrue(responses.get(0), responses.get(0).startsWith("LonB,TimeSinceCounterReset,"));
      assertTrue(responses.get(0), responses.get(0).contains(",NumberOfChannelMembers,3"));
      sub.unsubscribeAll();
    }

    @Test public void configServerSendsAChangeMadeDuringAnUpdateOfItsMembersOnTheNextPoll()
      throws Exception
    {
      station();
      await("the config server's members " + expected(), () -> expected().equals(members(cs)));
      final BChannelMember local = cs.getIpChannel().getLocalMember();
      final Log log = Log.getLog(cs.getLogName() + ".configServer");
      // the service thread's updates, scans and sends from its next update on: the route changes
      // while it sends the first member's configuration; the poll after that sends the change
      final ArrayList<String> seen = new ArrayList<String>();
      final Thread[] service = new Thread[1];
      Log.install(new LogHandler()
      {
        public void publish(LogRecord r)
        {
          if (!r.logName.equals(log.getLogName())) return;
          String m = r.message.startsWith("cs send DEVICE_CONFIGURATION to ") ? "send" : r.message;
          if (!m.equals("send") && !m.equals("cs updateDevices") && !m.equals(".")) return;
          synchronized (seen)
          {
            if (service[0] == null && m.equals("cs updateDevices")) service[0] = Thread.currentThread();
            if (service[0] != Thread.currentThread()) return;
            seen.add(m);
            if (seen.size() != 2 || !m.equals("send")) return;
          }
          cs.getIpChannel().getConfigServer().routeChanged(local);
        }
      });
      int severity = log.getSeverity();
      log.setSeverity(Log.TRACE);
      try
      {
        cs.getIpChannel().getConfigServer().routeChanged(local);
        await("the poll after the route changed during an update", () -> { synchronized (seen) { return seen.size() - java.util.Collections.frequency(seen, "send") > 1; } });
        synchronized (seen)
        {
          int next = 1;
          while (seen.get(next).equals("send")) ++next;
          assertTrue(seen.toString(), next > 1);
          assertEquals(seen.toString(), "cs updateDevices", seen.get(next));
        }
      }
      finally
      {
        log.setSeverity(severity);
        Log.install(new ConsoleLogHandler());
      }
    }

    @Test public void configServerRefusesTheMembershipRequestOfAnUnknownNode()
      throws Exception
    {
      station();
      try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
      {
        s.setSoTimeout(30000);
        RequestMessage req = new RequestMessage(100);
        req.sequenceNumber = 7;
        byte[] out = req.toNetworkBytes();
        s.send(new DatagramPacket(out, out.length, InetAddress.getByName("127.0.0.1"), ports[0]));
        byte[] in = new byte[1600];
        DatagramPacket p = new DatagramPacket(in, in.length);
        s.receive(p);
        LonIpMessage answer = LonIpMessage.make(in);
        assertEquals(7, answer.packetType);
        assertEquals(4, ((Acknowledge)answer).ackType);
        assertEquals(7, answer.sequenceNumber);
      }
      assertFalse(members(cs).contains(":0 "));
    }

    @Test public void memberNodeAnswersAnotherMembersQueriesInASixByteDomain()
      throws Exception
    {
      station();
      await("LonB's channel " + expected(), () -> expected().equals(members(b)));
      BDomainId six = BDomainId.make(6, new byte[] { 1, 2, 3, 4, 5, 6 });
      b.getLonNetmgmt().setDomainId(six);
      c.getLonNetmgmt().setDomainId(six);
      c.getLocalLonDevice().getDeviceData().setSubnetNodeId(BSubnetNode.make(1, 3));
      BLonDevice nodeC = new BLonDevice();
      nodeC.getDeviceData().setSubnetNodeId(BSubnetNode.make(1, 3));
      b.add("nodeC", nodeC);
      try
      {
        // query status is answered; a proxy request (a diagnostic that fails at this node) with its failure code
        assertEquals(0x31, nodeC.sendRequest(new LonMessage(0x51, new byte[0]), BLonServiceType.request).getMessageCode());
        assertEquals(0x12, nodeC.sendRequest(new LonMessage(0x52, new byte[0]), BLonServiceType.request).getMessageCode());
      }
      finally
      {
        b.remove(nodeC);
        b.getLonNetmgmt().setDomainId(BDomainId.DEFAULT);
        c.getLonNetmgmt().setDomainId(BDomainId.DEFAULT);
      }
    }

    @Test public void memberManagerAndDateTimeEditorOpenInTheShell()
      throws Exception
    {
      Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
      station();
      await("the config server's own member", () -> cs.getIpChannel().getLocalMember() != null);
      WbMain.boot();
      String chan = "local:|station:|slot:/Services/Drivers/LonCs/ipChannel";
      final BWbShell frame = WbMain.openFrame(null, BOrdList.make(BOrd.make(chan)), WbMain.defaultProfileType);
      try
      {
        await("the member manager", () -> frame.getActiveView() != null && "lonIp:MemberManager".equals(String.valueOf(frame.getActiveView().getType())));
        BAbstractManager m = (BAbstractManager)frame.getActiveView();
        assertEquals(cs.getIpChannel().getMemberTable().getChannelMembers().length, m.getModel().getRows().length);
        shot(System.getProperty("lonip.screenshot"));

        // a member's property sheet edits its time stamps with the date-time editor, which keeps the value
        BChannelMember member = cs.getIpChannel().getLocalMember();
        frame.hyperlink(BOrd.make(chan + "/memberTable/" + member.getName()));
        await("the member's property sheet", () -> frame.getActiveView() != null && frame.getActiveView().getCurrentValue() == member);
        BWbFieldEditor fe = BWbFieldEditor.makeFor(member.getConfigTimeStamp(), new javax.baja.sys.BasicContext(member.getSlotFacets(BChannelMember.configTimeStamp)));
        assertEquals("lonIp:DateTimeFE", String.valueOf(fe.getType()));
        assertEquals(member.getConfigTimeStamp(), fe.saveValue(null));
        String shot = System.getProperty("lonip.screenshot");
        if (shot != null) shot(shot.replace(".png", "-sheet.png"));
      }
      finally
      {
        frame.getClass().getMethod("close").invoke(frame);
      }
    }

    static void shot(String file) throws Exception
    {
      if (file == null) return;
      Thread.sleep(1500);
      Rectangle screen = new Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
      ImageIO.write(new Robot().createScreenCapture(screen), "png", new File(file));
    }
  }
}

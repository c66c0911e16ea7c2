package com.tridium.obix.test;

import static org.junit.Assert.*;

import java.io.File;

import javax.baja.obix.driver.BObixServer;
import javax.baja.sys.BDouble;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.sys.ModuleTestHome;
import com.tridium.sys.Nre;

/**
 * The jobs of the oBIX server and client driver, both sides running: the server in the runtime of
 * this test (ObixStation: a station whose web service serves the oBIX servlet on 127.0.0.1), the
 * client in a second runtime booted in a class loader of its own (ObixClientJobs), whose oBIX
 * client's lobby is the setting obix.test.lobby that points at that server.
 */
@RunWith(ModuleTestHome.InModule.class)
public class ObixJobTest
{
  public static class Checks
  {
    static ModuleTestHome client;

    /** The modules of the client's home: those of this test's home. */
    static final String[] MODULES = { "obixDriver", "obix", "program", "file", "control", "driver", "alarm", "history",
      "schedule", "web", "net", "silk", "gx", "bajaui", "workbench", "bql", "query", "fox", "pdf", "nsh", "chart", "hx",
      "platform", "script" };

    @BeforeClass public static void mount()
      throws Exception
    {
      ObixStation.mount();
      File home = ModuleTestHome.boot();
      client = ModuleTestHome.isolated("obixClient", h ->
      {
        h.lib("nre", javax.baja.nre.util.Array.class).lib("crypto", com.tridium.crypto.core.io.TlsCipherSuiteGroup.class)
         .module("baja", javax.baja.sys.BObject.class);
        for (String m : MODULES)
          ModuleTestHome.jar(new File(System.getProperty("test.module." + m)), new File(h.dir(), "modules/" + m + ".jar"));
        File[] lib = new File(System.getProperty("test.homelib")).listFiles();
        for (File f : lib) if (!f.getName().equals("system.properties")) ModuleTestHome.jar(f, new File(h.dir(), "lib/" + f.getName()));
        h.testModule("obixClientTest", "obixDriver,platform,history,alarm,control,driver,web,program", "com.tridium.obix.test.ObixClientJobs", "com.tridium.obix.test.ObixStation");
      });
      System.setProperty("baja.home", home.getPath());
      System.setProperty("obix.test.lobby", ObixStation.lobby());
    }

    static String call(String method, Object... args)
      throws Exception
    {
      return (String)client.call("obixClientTest", "com.tridium.obix.test.ObixClientJobs", method, args);
    }

    /** The client logged in as admin, its lobby read; the proxy points added once. */
    static String connect()
      throws Exception
    {
      call("mount", "admin", ObixStation.PASSWORD);
      String ping = call("ping");
      assertTrue(ping, ping.startsWith("state=Attached") && ping.contains("down=false"));
      return ping;
    }

    static String proxies()
      throws Exception
    {
      connect();
      if (proxies == null)
      {
        proxies = call("addProxyPoints", "/obix/config/Plant/", "supplyTemp", "pumpOn");
        assertTrue(proxies, proxies.contains("sub=Subscribed") && !proxies.contains("timed out"));
      }
      return proxies;
    }
    static String proxies;

    /** The lobby and a component of the station read as oBIX XML of their slots. */
    @Test public void lobbyAndComponentReadAsObix()
      throws Exception
    {
      String lobby = ObixStation.get("/obix/");
      assertTrue(lobby, lobby.startsWith("200 text/xml"));
      assertTrue(lobby, lobby.contains("<obj href=\"" + ObixStation.lobby() + "\" is=\"obix:Lobby\""));
      for (String kid : new String[] { "<ref name=\"about\" href=\"about/\" is=\"obix:About\"/>",
                                       "<ref name=\"watchService\" href=\"watchService/\" is=\"obix:WatchService\"/>",
                                       "<op name=\"batch\" href=\"batch/\" in=\"obix:BatchIn\" out=\"obix:BatchOut\"/>",
                                       "<ref name=\"config\" href=\"/obix/config/\"", "<ref name=\"histories\" href=\"histories/\"" })
        assertTrue(kid + " in " + lobby, lobby.contains(kid));

      String point = ObixStation.get("/obix/config/Plant/pumpOn/");
      assertTrue(point, point.startsWith("200 text/xml"));
      assertTrue(point, point.contains("<bool val=\"true\" href=\"" + ObixStation.lobby() + "config/Plant/pumpOn/\"")
        && point.contains("obix:Point\""));
      // its slots: the facets, the out and fallback values, the actions as ops
      assertTrue(point, point.contains("<bool name=\"out\" val=\"true\" href=\"out/\""));
      assertTrue(point, point.contains("<bool name=\"fallback\" val=\"true\" href=\"fallback/\""));
      assertTrue(point, point.contains("<op name=\"set\" href=\"set/\" in=\"obix:bool\" displayName=\"Set\"/>"));
      assertTrue(point, point.contains("<str name=\"facets\""));
    }

    /** A write changes the writable point; program code is read-only for oBIX and is refused. */
    @Test public void writeChangesAPointAndProgramCodeIsRefused()
      throws Exception
    {
      String w = ObixStation.request("PUT", "/obix/config/Plant/supplyTemp/fallback/value/", "admin", ObixStation.PASSWORD, "<real val='23.5'/>");
      assertTrue(w, w.startsWith("200 text/xml") && w.contains("<real val=\"23.5\""));
      assertEquals(23.5, ObixStation.supplyTemp.getOut().getValue(), 0);

      String r = ObixStation.request("PUT", "/obix/config/Plant/program/source/", "admin", ObixStation.PASSWORD, "<str val='alarm();'/>");
      assertTrue(r, r.contains("<err ") && r.contains("is=\"obix:PermissionErr\" display=\"admin cannot write this object\""));
      assertEquals("if (supplyTemp > 80) alarm();", ObixStation.program.getSource());
    }

    /** Integer records appended to a new history make an enum history holding them. */
    @Test public void appendOfIntegersMakesAnEnumHistory()
      throws Exception
    {
      String in = "<obj is='obix:HistoryAppendIn'><list name='data'>"
        + "<obj><abstime name='timestamp' val='2026-03-01T08:00:00.000-05:00'/><int name='value' val='1'/></obj>"
        + "<obj><abstime name='timestamp' val='2026-03-01T08:15:00.000-05:00'/><int name='value' val='2'/></obj>"
        + "</list></obj>";
      String r = ObixStation.request("POST", "/obix/histories/plant/fanSpeed/~historyAppend/", "admin", ObixStation.PASSWORD, in);
      assertTrue(r, r.startsWith("200 text/xml") && r.contains("<int name=\"numAdded\" val=\"2\"") && r.contains("<int name=\"newCount\" val=\"2\""));
    }

    /** A wrong password is refused: by the web service (401), and so the client's ping fails. */
    @Test public void wrongPasswordIsRefused()
      throws Exception
    {
      String r = ObixStation.request("GET", "/obix/", "admin", "wrong", null);
      assertTrue(r, r.startsWith("401 "));
      call("mount", "admin", "wrong");
      String ping = call("ping");
      assertTrue(ping, ping.startsWith("state=Detached") && ping.contains("down=true cause=HTTP 401 Unauthorized: GET " + ObixStation.lobby()));
      connect();
    }

    /**
     * The client reads the lobby, discovers the plant's points and adds two proxy points, whose
     * values are the server's.
     */
    @Test public void clientDiscoversAndProxiesPoints()
      throws Exception
    {
      String ping = connect();
      assertTrue(ping, ping.contains("lobby is=obix:Lobby") && ping.contains(" config") && ping.contains(" watchService"));
      String p = proxies();
      assertTrue(p, p.contains("discovered  /obix/config/Plant/supplyTemp/ value="));
      assertTrue(p, p.contains("discovered  /obix/config/Plant/pumpOn/ value=true mode=Readonly is=/obix/def/control:BooleanWritable"));
      String now = call("points");
      assertTrue(now, now.contains("pumpOn=true ") && now.contains("watch=" + ObixStation.lobby() + "watchService/watch"));
      // behind the network's licence check, the points are subscribed through the watch
      assertTrue(now, now.contains("supplyTemp=21.50 status=ok sub=Subscribed"));
    }

    /** A change of the server's point reaches the client's proxy through its watch. */
    @Test public void watchReportsAChange()
      throws Exception
    {
      proxies();
      ObixStation.supplyTemp.set(BDouble.make(31.0));
      String p = call("awaitValue", "supplyTemp", 31.0);
      assertTrue(p, p.startsWith("supplyTemp=31.00 ") && p.contains("sub=Subscribed"));
      ObixStation.supplyTemp.set(BDouble.make(29.5));
      p = call("awaitValue", "supplyTemp", 29.5);
      assertTrue(p, p.startsWith("supplyTemp=29.50 "));
    }

    /** The server's history is imported into the client's history database. */
    @Test public void historyImportBringsTheRecordsAcross()
      throws Exception
    {
      connect();
      String h = call("importHistory", "/obix/histories/plant/supplyTemp/");
      assertTrue(h, h.startsWith("query=/obix/histories/plant/supplyTemp/~historyQuery/ count=3 state=Idle fault=\n"));
      assertTrue(h, h.contains(" 20.50 ok\n") && h.contains(" 21.50 ok\n") && h.contains(" 22.50 ok\n"));
      assertEquals(h, 4, h.split("\n").length);
    }

    /** An alarm raised on the server reaches the client's alarm service through its feed. */
    @Test public void alarmRaisedOnTheServerReachesTheClient()
      throws Exception
    {
      connect();
      String sub = call("importAlarms", "/obix/config/Services/AlarmService/~alarmFeed/");
      assertTrue(sub, sub.startsWith("subscription=Subscribed status=ok"));
      ObixStation.supplyTemp.set(BDouble.make(85.0));
      String a = call("awaitAlarm", "too hot");
      assertTrue(a, a.contains("Offnormal defaultAlarmClass msgText=too hot"));
    }

    /** A server started as a station starts it refuses every request: this home has no licence. */
    @Test public void serverStartedAsAStationIsUnlicensed()
      throws Exception
    {
      BObixServer started = new BObixServer();
      started.setServletName("obixStarted");
      ObixStation.network.add("startedServer", started);
      Nre.serviceManager.startService(started);
      String r = ObixStation.get("/obixStarted/");
      assertTrue(r, r.startsWith("500 ") && r.contains("Unlicensed oBIX Server"));
    }
  }
}

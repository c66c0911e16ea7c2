package com.tridium.alarm.test;

import static org.junit.Assert.*;

import javax.baja.agent.AgentFilter;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmPriorities;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.alarm.ext.BLimitEnable;
import javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm;
import javax.baja.control.BNumericPoint;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.security.BPbkdf2HmacSha256PasswordEncoder;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BStation;
import javax.baja.ui.BFrame;
import javax.baja.user.BUserService;
import javax.baja.util.BFolder;
import javax.baja.util.BFormat;
import javax.baja.workbench.view.BWbView;

import com.tridium.alarm.BConsoleRecipient;
import com.tridium.alarm.ui.BAlarmConsole;
import com.tridium.alarm.ui.ConsoleTableModel;
import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.sys.TestStation;

/**
 * The alarm console of the shell opened on the console recipient of a station that a second
 * runtime serves: an alarm raised at that station (a point set over the session goes above its
 * limit) reaches the open console through the station's console channel, the console opened
 * again loads it with the open alarms, and the station's alarm database clears it.
 */
public final class RemoteConsoleJobs
{
  /**
   * Serves a station on a second runtime, opens the shell's alarm console on that station's
   * console recipient, raises, reloads and clears one alarm there, and returns one report line per
   * step.
   */
  public static String remoteConsoleShowsTheStationsAlarm() throws Exception
  {
    StringBuffer r = new StringBuffer();
    String host = System.getProperty("test.fox.host");
    // Both the served station and the session use this port, so it is taken free on the same host.
    int port = TestStation.freePort(host);
    TestStation.Served served = TestStation.serve(plant(port), host, port);
    // The shell must run before the console frame below can open in it.
    ConsoleJobs.startShell();
    BFrame frame = null;
    BFoxSession session = BFoxSession.make(BHost.getHost(host), port, false);
    try
    {
      // The password matches the one plant() gives the admin, and it is set before the first ord
      // goes through the session.
      session.setCredentials(new BUsernameAndPassword("admin", BPassword.make("secret")));
      // Each slot path appended to this base resolves on the served station, not in this runtime.
      String base = "ip:" + host + "|fox:" + port + "|station:|slot:";
      BConsoleRecipient remote = (BConsoleRecipient)BOrd.make(base + "/console").get();
      BAlarmConsole console = open(remote);
      frame = new BFrame("Alarm Console", console);
      frame.setScreenBounds(20, 20, 1100, 420);
      frame.open();
      final ConsoleTableModel m = ConsoleJobs.model(console);
      r.append("opened: ").append(m.getAlarmCount()).append(" alarms\n");

      // the point goes above its limit at the station: its alarm reaches the open console
      BComponent point = (BComponent)BOrd.make(base + "/zoneTemp").get();
      // 91 is above the high limit of 80 that plant() sets, so executing the point makes its
      // extension go offnormal.
      point.set("out", new BStatusNumeric(91));
      point.invoke(point.getAction("execute"), null);
      // The alarm reaches the console asynchronously over the station's console channel, so the
      // count is polled rather than read once.
      ConsoleJobs.await("the station's alarm in the console", () -> m.getAlarmCount() == 1);
      BAlarmRecord rec = m.getRecord(0);
      r.append("routed: ").append(rec.getAlarmClass()).append(' ').append(rec.getSourceState()).append(' ')
       .append(rec.getAlarmData().gets("toState", "")).append(' ').append(rec.getSource()).append('\n');
      // Gives the console time to paint the routed row before the capture.
      Thread.sleep(500);
      r.append("shot:   ").append(ConsoleJobs.capture(console, "remote-alarm-console.png")).append('\n');
      // The first console is closed before a second one loads, so the next count comes from
      // loading alone.
      frame.close();

      // opened again, the console loads the station's open alarm
      console = open(remote);
      r.append("reopened: ").append(ConsoleJobs.model(console).getAlarmCount()).append(" alarms\n");
      // The reopened console never went into a frame; deactivating it releases it.
      console.deactivated();

      // the station's alarm database, reached as its database view reaches it, clears the record
      final BAlarmDatabase db = (BAlarmDatabase)BOrd.make(base + "/Services/AlarmService|alarm:").get();
      // The record is cleared by the uuid of the alarm the console received.
      db.clearRecord(rec.getUuid(), null);
      ConsoleJobs.await("the record cleared at the station", () -> db.getRecordCount() == 0);
      r.append("cleared: ").append(db.getRecordCount()).append(" records\n");
      return r.toString();
    }
    finally
    {
      if (frame != null) frame.close();
      session.disconnect();
      r.append(served.stop());
    }
  }

  /**
   * The station plant: an alarm service with the class hvac, the admin with the password secret,
   * fox on the port, the console recipient console linked to hvac and the points (zoneTemp for
   * none) whose alarm extensions go offnormal above 80.
   */
  static BStation plant(int port, String... points)
  {
    // With no names given, one point named zoneTemp is made.
    if (points.length == 0) points = new String[] { "zoneTemp" };
    BStation station = new BStation();
    station.setString(BStation.stationName, "plant", null);
    BFolder services = new BFolder();
    station.add("Services", services);
    BAlarmService alarms = new BAlarmService();
    BAlarmClass hvac = new BAlarmClass();
    hvac.setPriority(BAlarmPriorities.make(20, 40, 200, 100));
    alarms.add("hvac", hvac);
    services.add("AlarmService", alarms);
    BUserService users = new BUserService();
    // The password is stored encoded, so a session logging in as admin with "secret" is accepted.
    users.getAdmin().setPassword(BPassword.make("secret", BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE));
    services.add("UserService", users);
    BFoxService fox = new BFoxService();
    fox.setPort(port);
    services.add("FoxService", fox);
    BConsoleRecipient recipient = new BConsoleRecipient();
    // This link is the only path from the hvac class's alarm topic to the recipient's routeAlarm
    // action, so without it no alarm reaches a console.
    recipient.add("fromHvac", new BLink(BOrd.make("slot:/Services/AlarmService/hvac"), "alarm", "routeAlarm", true));
    station.add("console", recipient);
    for (int i = 0; i < points.length; ++i)
    {
      BNumericPoint zone = new BNumericPoint();
      BAlarmSourceExt ext = new BAlarmSourceExt();
      BOutOfRangeAlgorithm alg = new BOutOfRangeAlgorithm();
      BLimitEnable le = new BLimitEnable();
      // Only the high limit is enabled, so only values above 80 go offnormal.
      le.setHighLimitEnable(true);
      alg.setLimitEnable(le);
      alg.setHighLimit(80);
      ext.setOffnormalAlgorithm(alg);
      ext.setAlarmClass("hvac");
      // Alarms are raised on the to-offnormal and to-normal transitions only.
      ext.setAlarmEnable(BAlarmTransitionBits.make(BAlarmTransitionBits.TO_OFFNORMAL | BAlarmTransitionBits.TO_NORMAL));
      ext.setSourceName(BFormat.make(points[i]));
      ext.setToOffnormalText(BFormat.make("too hot"));
      zone.add("alarm", ext);
      station.add(points[i], zone);
    }
    return station;
  }

  /** The console the shell opens on the recipient: its first view agent. */
  static BAlarmConsole open(BConsoleRecipient recipient) throws Exception
  {
    // The cast assumes the recipient's default view agent is an alarm console.
    BAlarmConsole console = (BAlarmConsole)recipient.getAgents(null).filter(AgentFilter.is(BWbView.TYPE)).getDefault().getInstance();
    console.loadValue(recipient);
    return console;
  }
}

package com.tridium.exporttags.test;

import javax.baja.category.BCategoryService;
import javax.baja.control.BBooleanPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.history.BHistoryService;
import javax.baja.history.ext.BNumericIntervalHistoryExt;
import javax.baja.job.BJobService;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.util.BFolder;
import javax.baja.util.BNameList;

import com.tridium.exporttags.BJoinAction;
import com.tridium.exporttags.BJoinProfile;
import com.tridium.exporttags.BNiagaraExportTag;
import com.tridium.exporttags.BSubordinateExportTagNetworkExt;
import com.tridium.exporttags.BSupervisorExportTagNetworkExt;
import com.tridium.exporttags.BSupervisorJoinJob;
import com.tridium.exporttags.tags.BHistoryImportTag;
import com.tridium.exporttags.tags.BPointTag;
import com.tridium.exporttags.util.BStationInformation;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.sys.TestStation;

/**
 * The two stations of the join jobs: a supervisor ("super", mounted in the test's runtime) whose
 * station network has the supervisor's export tag extension, and a subordinate ("plant", served
 * by a second runtime) whose network has the subordinate's extension and a station of the
 * supervisor with its join profile. Each has a user service (admin, "secret"), a history, category
 * and job service.
 */
final class JoinStations
{
  /**
   * HOST comes from the system property test.fox.host, the address the second runtime serves on.
   */
  static final String HOST = System.getProperty("test.fox.host");

  /** A station of the name with its services, its fox service at the port. */
  static BStation make(String name, int port)
  {
    // "secret" is the password that plant() connects with as admin.
    BStation station = TestStation.make(name, "secret");
    BComponent services = (BComponent)station.get("Services");
    services.add("PlatformService", new BSystemPlatformService());
    services.add("HistoryService", new BHistoryService());
    services.add("CategoryService", new BCategoryService());
    services.add("JobService", new BJobService());
    BNiagaraNetwork network = new BNiagaraNetwork();
    // The station's fox service listens at this port; the serving runtime and plant() use the same
    // port.
    network.getFoxService().setPort(port);
    services.add("NiagaraNetwork", network);
    return station;
  }

  static BNiagaraNetwork network(BStation station)
  {
    return (BNiagaraNetwork)((BComponent)station.get("Services")).get("NiagaraNetwork");
  }

  /** The supervisor: its network has the supervisor's export tag extension. */
  static BStation supervisor(int port)
  {
    BStation s = make("super", port);
    // The views test opens this slot as the network's "exportTags".
    network(s).add("exportTags", new BSupervisorExportTagNetworkExt());
    return s;
  }

  /**
   * The subordinate: the station of the supervisor (with an enabled join profile) in its network,
   * two tagged points (temp, fan) and an untagged one (spare) in Points, and a history of temp
   * (sampled every second) tagged for import.
   */
  static BStation subordinate(int port)
  {
    BStation s = make("plant", port);
    BNiagaraNetwork network = network(s);
    network.add("exportTags", new BSubordinateExportTagNetworkExt());
    BNiagaraStation sup = new BNiagaraStation();
    BJoinProfile profile = new BJoinProfile();
    profile.setEnabled(true);
    // The profile's slot is its mix-in name, so getMixIn finds it.
    sup.add(mixIn(BJoinProfile.TYPE), profile);
    network.add("super", sup);

    BFolder points = new BFolder();
    BNumericPoint temp = new BNumericPoint();
    temp.setOut(new BStatusNumeric(21.5));
    temp.add("exportTag", tagged(new BPointTag()));
    BNumericIntervalHistoryExt history = new BNumericIntervalHistoryExt();
    // One record a second, so a short wait gives the history import records to copy.
    history.setInterval(BRelTime.makeSeconds(1));
    history.setEnabled(true);
    history.add("exportTag", tagged(new BHistoryImportTag()));
    temp.add("history", history);
    points.add("temp", temp);
    BBooleanPoint fan = new BBooleanPoint();
    fan.setOut(new BStatusBoolean(true));
    fan.add("exportTag", tagged(new BPointTag()));
    points.add("fan", fan);
    // Left untagged so that the join must skip it.
    points.add("spare", new BNumericPoint());
    s.add("Points", points);
    return s;
  }

  /** The tag, for the supervisor station "super". */
  static BNiagaraExportTag tagged(BNiagaraExportTag tag)
  {
    // The name must match the supervisor's station name "super"; otherwise the tag is not exported
    // to it.
    tag.setSupervisorStation(BNameList.make("super"));
    return tag;
  }

  /**
   * The supervisor's station of the subordinate at the port, with the mix-ins a user adds to a
   * station to join it (the join action and the station information).
   */
  static BNiagaraStation plant(int port)
  {
    BNiagaraStation s = new BNiagaraStation();
    // The "ip:" ord is HOST, where the subordinate is served.
    s.setAddress(BOrd.make("ip:" + HOST));
    s.getClientConnection().setPort(port);
    s.getClientConnection().setUsername("admin");
    s.getClientConnection().setPassword(BPassword.make("secret"));
    s.add(mixIn(BJoinAction.TYPE), new BJoinAction());
    s.add(mixIn(BStationInformation.TYPE), new BStationInformation());
    return s;
  }

  /** The slot name of a mix-in of the type, as BComponent.getMixIn looks it up. */
  static String mixIn(javax.baja.sys.Type type)
  {
    // For example, the type "module:Name" gives the slot name "module_Name".
    return type.toString().replace(':', '_');
  }

  /** Run the station's join action, as the station manager's join command does; the job once it ends. */
  static BSupervisorJoinJob join(BNiagaraStation station)
    throws Exception
  {
    // the network maps a station added to it by name a moment later
    BNiagaraNetwork network = (BNiagaraNetwork)station.getParent();
    // Until the station is mapped, the network may not be running, and that counts as not mapped
    // yet.
    TestStation.await("the station map", () -> {
      try { return network.getNiagaraStation(station.getName()) == station; }
      catch (javax.baja.sys.NotRunningException e) { return false; } });
    // The join action returns the ord of the job it started, which is resolved against the
    // station.
    BOrd ord = (BOrd)station.invoke(station.getAction(mixIn(BJoinAction.TYPE)), null);
    final BSupervisorJoinJob job = (BSupervisorJoinJob)ord.get(station);
    // Returns once the job is complete, whether it succeeded or failed.
    TestStation.await("the join job", () -> job.getJobState().isComplete());
    return job;
  }

  /** The messages of the job's log, one a line. */
  static String log(BSupervisorJoinJob job)
  {
    StringBuilder s = new StringBuilder();
    javax.baja.job.JobLogItem[] items = job.log().getItems();
    for (int i = 0; i < items.length; ++i)
    {
      s.append(items[i].getMessage()).append('\n');
      // Details, when present, follow their message on a line of their own.
      if (items[i].getDetails() != null) s.append(items[i].getDetails()).append('\n');
    }
    return s.toString();
  }

  /**
   * Holds static helpers only, so it is never instantiated.
   */
  private JoinStations() {}
}

package com.tridium.eas.test;

import com.tridium.eas.api.EasClientSession;
import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.RestorationMethod;
import com.tridium.eas.api.TSDataFloat;
import com.tridium.eas.api.TimeInterval;
import com.tridium.eas.cost.rate.Rate;
import com.tridium.eas.cost.ui.EasCostClient;
import com.tridium.eas.xml.XmlEncoder;
import com.tridium.eas.xml.XmlMessage;
import com.tridium.eas.xml.XmlSupport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

/**
 * The server job, run in the booted runtime: the service's servlet (behind its licence check, see
 * EasStation) answers requests of the client API sent by the client session: the station's
 * histories not yet assigned to data points, the readings of the meter's history restored into
 * quarter hours, and a command of the data points it does not know.
 */
public class ServerJobs
{
  public static String answer()
    throws Exception
  {
    EasStation.mount();
    StringBuffer s = new StringBuffer();
    EasClientSession session = new EasClientSession(new URL(EasStation.base()), "admin", EasStation.PASSWORD, "en");
    // started as a station starts it, the service refused: this home has no licence
    s.append("fatal=").append(EasStation.eas.isFatalFault());
    s.append(" login=").append(session.open()).append(" user=").append(session.getUserName());

    XmlMessage unassigned = new XmlMessage("getUnassignedLogs");
    unassigned.add("request", "eas");
    unassigned.add("command", "getUnassignedLogs");
    XmlMessage reply = session.sendRequest(unassigned);
    s.append(" unassigned=");
    XmlSupport[] logs = reply.getChildObjects();
    java.util.TreeSet names = new java.util.TreeSet();
    for (int i = 0; logs != null && i < logs.length; i++) names.add(reply.getString(logs[i].getName()));
    s.append(names);

    // 1 March 2026, 7:00 to 9:00 GMT, in quarter hours
    BTimeZone gmt = BTimeZone.getTimeZone("GMT");
    TSDataFloat data = session.getDataPointExec().getData("/energy/mainMeter", new EasLocalTime(2026, 2, 1, 7, 0, 0),
      new EasLocalTime(2026, 2, 1, 9, 0, 0), gmt, RestorationMethod.SUM, BUnit.getUnit("kilowatt hour"),
      TimeInterval.INTERVAL_15_MINUTES, false, 0, 0, false, null);
    s.append(" quarters=");
    for (int i = 0; i < data.getSize(); i++) s.append(data.getDouble(i)).append(data.isValid(i) ? "" : "?").append(' ');

    XmlMessage unknown = new XmlMessage("frobnicate");
    unknown.add("request", "eas");
    unknown.add("classname", "DataPoint");
    unknown.add("command", "frobnicate");
    s.append("unknown=").append(post(unknown));
    return s.toString();
  }

  /**
   * A table the client stores (as the client does to open an export in a new window) and then
   * downloads; a rate stored by a user without rights on the service, which the server refuses.
   */
  public static String files()
    throws Exception
  {
    EasStation.mount();
    // as the service's start makes it once past its licence check
    EasStation.eas.getUploadDirectory().mkdirs();
    EasClientSession admin = new EasClientSession(new URL(EasStation.base()), "admin", EasStation.PASSWORD, "en");
    XmlMessage store = new XmlMessage("storeFile");
    store.add("request", "eas");
    store.add("command", "storeFile");
    store.add("mimeType", "text/csv");
    store.add("extension", "csv");
    store.add("data", "site,kWh\nMain,52\n".getBytes("UTF-8"));
    String name = admin.sendRequest(store).getString("fileName");
    HttpURLConnection c = (HttpURLConnection)new URL(EasStation.base() + "download/" + name).openConnection();
    StringBuffer s = new StringBuffer("type=").append(c.getContentType());
    s.append(" body=").append(new String(EasStation.readAll(c.getInputStream()), "UTF-8").replace('\n', ';'));

    BUserService.getService().add("viewer", new BUser());
    EasClientSession viewer = new EasClientSession(new URL(EasStation.base()), "viewer", "viewer-1", "en");
    try
    {
      boolean stored = EasCostClient.storeRate(viewer, new Rate("Flat"));
      s.append(" stored=").append(stored);
    }
    catch (IOException x)
    {
      s.append(" refused=").append(x.getMessage());
    }
    return s.toString();
  }

  /** The XML the servlet answers a message with, as text. */
  static String post(XmlMessage m)
    throws Exception
  {
    HttpURLConnection c = (HttpURLConnection)new URL(EasStation.base() + "dx").openConnection();
    c.setDoOutput(true);
    c.setRequestMethod("POST");
    try (OutputStream out = c.getOutputStream()) { new XmlEncoder(out).encodeDocument(m); }
    String body = new String(EasStation.readAll(c.getInputStream()), "UTF-8");
    return c.getResponseCode() + " " + body.replaceAll("\\s+", " ").trim();
  }
}

// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys;

import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.sys.station.Station;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStation;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;

/**
 * BSysChannel is the "sys" channel of a connection: station calls (an id and a payload, which
 * the peer station answers through its remote call handler, Station.remoteCall) and the
 * station's summary (name, host, versions, time), and the version of a module the station has.
 */
public class BSysChannel
  extends BFoxChannel
{
  public BSysChannel() { super("sys"); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSysChannel.class);

  /**
   * Call the peer station with the id and payload (may be null); returns the payload of its
   * answer, or null if it answered with none.
   */
  public byte[] stationCall(String id, byte[] payload)
    throws Exception
  {
    FoxRequest req = makeRequest("stationCall");
    req.add("id", id);
    if (payload != null) req.add("payload", payload);
    return sendSync(req).getBlob("payload");
  }

  /** The peer station's summary: pairs of a lexicon key and its value. */
  public String[][] summary()
    throws Exception
  {
    FoxTuple[] ts = sendSync(makeRequest("summary")).list("p");
    String[][] pairs = new String[ts == null ? 0 : ts.length][];
    for (int i=0; i<pairs.length; ++i)
    {
      com.tridium.fox.message.FoxMessage m = (com.tridium.fox.message.FoxMessage)ts[i];
      pairs[i] = new String[] { m.getString("k"), m.getString("v") };
    }
    return pairs;
  }

  /** The vendor version of the module at the peer station, Version.NULL if it has no such module. */
  public Version moduleVersion(String module)
    throws Exception
  {
    FoxRequest req = makeRequest("module");
    req.add("m", module);
    String v = sendSync(req).getString("v", null);
    return v == null ? Version.NULL : new Version(v);
  }

  public FoxResponse process(FoxRequest req)
    throws Throwable
  {
    FoxResponse res = new FoxResponse(req);
    if (req.command == "stationCall")
    {
      byte[] payload = req.getBlob("payload");
      Station.Message answer = Station.remoteCall(new Station.Message(req.getString("id"), payload));
      if (answer != null) res.add("payload", answer.payload);
      return res;
    }
    if (req.command == "circuit" && getConnection() instanceof BFoxClientConnection)
    {
      ((BFoxClientConnection)getConnection()).openReverseCircuit(req.getString("ch"), req.getString("cmd"), req.getString("key"));
      return res;
    }
    if (req.command == "module")
    {
      try { res.add("v", Sys.getRegistry().getModule(req.getString("m")).getVendorVersion().toString()); }
      catch (ModuleNotFoundException e) {}
      return res;
    }
    if (req.command == "summary")
    {
      BStation station = Sys.getStation();
      pair(res, "stationName", station == null ? "" : station.getStationName());
      pair(res, "hostName", Sys.getLocalHost().getHostName());
      pair(res, "version", Sys.getBajaModule().getVendorVersion().toString());
      pair(res, "javaVersion", System.getProperty("java.version"));
      pair(res, "os", System.getProperty("os.name") + " " + System.getProperty("os.version"));
      pair(res, "currentTime", BAbsTime.now().toString());
      return res;
    }
    throw new InvalidCommandException(req.command);
  }

  private static void pair(FoxResponse res, String key, String value)
  {
    com.tridium.fox.message.FoxMessage m = new com.tridium.fox.message.FoxMessage("p");
    m.add("k", key);
    m.add("v", value);
    res.add(m);
  }
}

// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys;

import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSysChannel is the "sys" channel of a connection: it passes station calls (an id and a
 * payload, answered by the peer station's remote call handler) to the peer.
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
    FoxResponse res = sendSync(req);
    String err = res.getString("error", null);
    if (err != null) throw new Exception(err);
    return res.getBlob("payload");
  }
}

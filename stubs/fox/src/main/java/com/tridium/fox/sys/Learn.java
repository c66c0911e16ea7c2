// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import com.tridium.fox.session.MulticastServer;

/**
 * Learn discovers the stations that answer a rollcall within the time given.
 */
public final class Learn
{
  public static BLearnStation[] learn(long timeout, MulticastServer.RollcallCallback callback)
    throws IOException
  {
    return learn(null, timeout, callback);
  }

  /**
   * Send a rollcall and collect the answers until the time is up (the station's own server,
   * if given, answers like any other).
   */
  public static BLearnStation[] learn(MulticastServer server, long timeout, MulticastServer.RollcallCallback callback)
    throws IOException
  {
    ArrayList found = new ArrayList();
    DatagramSocket s = new DatagramSocket();
    try
    {
      MulticastServer.rollcall(s);
      long start = System.currentTimeMillis();
      byte[] buf = new byte[2048];
      while (true)
      {
        long left = start + timeout - System.currentTimeMillis();
        if (left <= 0) break;
        s.setSoTimeout((int)Math.min(left, 250));
        try
        {
          DatagramPacket p = new DatagramPacket(buf, buf.length);
          s.receive(p);
          found.add(BLearnStation.make(MulticastServer.decode(p.getData(), p.getLength())));
        }
        catch (SocketTimeoutException e) {}
        if (callback != null) callback.completed((int)Math.min(100, (System.currentTimeMillis() - start) * 100 / Math.max(1, timeout)));
      }
    }
    finally
    {
      s.close();
    }
    return (BLearnStation[])found.toArray(new BLearnStation[found.size()]);
  }

  private Learn() {}
}

// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import com.tridium.fox.message.FoxMessage;

/**
 * MulticastServer answers rollcalls: a station's fox server joins the rollcall group (system
 * properties "fox.rollcall.group" and "fox.rollcall.port") and answers each rollcall datagram
 * with what its answer message holds (station name, host, fox port and scheme, version).
 */
public class MulticastServer
  implements Runnable
{
  /** Told how far a rollcall has come, in percent. */
  public interface RollcallCallback
  {
    public void completed(int progress);
  }

  public MulticastServer(FoxMessage answer)
    throws IOException
  {
    this.answer = answer;
    this.socket = new MulticastSocket(port());
    socket.joinGroup(group());
    Thread t = new Thread(this, "Fox:Rollcall");
    t.setDaemon(true);
    t.start();
  }

  public static InetAddress group()
    throws IOException
  {
    return InetAddress.getByName(System.getProperty("fox.rollcall.group", "239.255.19.11"));
  }

  public static int port()
  {
    return Integer.getInteger("fox.rollcall.port", 1912).intValue();
  }

  public void run()
  {
    byte[] buf = new byte[2048];
    while (!socket.isClosed())
    {
      try
      {
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        socket.receive(p);
        FoxMessage m = decode(p.getData(), p.getLength());
        if (!"rollcall".equals(m.getString("k", ""))) continue;
        byte[] b = encode(answer);
        socket.send(new DatagramPacket(b, b.length, p.getAddress(), p.getPort()));
      }
      catch (IOException e)
      {
        if (socket.isClosed()) break;
      }
    }
  }

  public void close() { socket.close(); }

  /** Send a rollcall from the socket to the group. */
  public static void rollcall(DatagramSocket s)
    throws IOException
  {
    FoxMessage m = new FoxMessage();
    m.add("k", "rollcall");
    byte[] b = encode(m);
    s.send(new DatagramPacket(b, b.length, group(), port()));
  }

  public static byte[] encode(FoxMessage m)
    throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    m.write(new DataOutputStream(out));
    return out.toByteArray();
  }

  public static FoxMessage decode(byte[] b, int len)
    throws IOException
  {
    return FoxMessage.read(new DataInputStream(new ByteArrayInputStream(b, 0, len)));
  }

  private final FoxMessage answer;
  private final MulticastSocket socket;
}

// Stands in for devices this project does not ship: an RTSP network camera.
package videostandins;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * RtspCamera is an RTSP camera on loopback at the port given (main: -Drtsp.camera.port): it
 * answers OPTIONS, DESCRIBE (an SDP of one JPEG video track, trackID=1), SETUP (UDP unicast to the
 * client ports of the Transport header; refused with 453 Not Enough Bandwidth when it already
 * streams to as many sessions as it can), PLAY (then it sends its picture, captioned with the time,
 * as JPEG frames split over RTP packets, the marker bit on each frame's last one, to the client's
 * ports) and TEARDOWN (it stops). It counts what it was asked and what it sent.
 */
public class RtspCamera
  implements Closeable
{
  public RtspCamera(int port, File picture, int maxSessions)
    throws IOException
  {
    this.pictures = new Pictures(picture);
    this.maxSessions = maxSessions;
    server = new ServerSocket();
    server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    Thread t = new Thread(this::accept, "RtspCamera:" + port);
    t.setDaemon(true);
    t.start();
  }

  /** RTP packets sent; requests answered, by method; SETUPs refused. */
  public volatile int packetsSent;
  public final Map<String, Integer> requests = new LinkedHashMap<>();
  public volatile int setupsRefused;

  public void close()
    throws IOException
  {
    server.close();
  }

  private void accept()
  {
    try
    {
      while (true)
      {
        Socket s = server.accept();
        Thread t = new Thread(() -> serve(s), "RtspCamera:client");
        t.setDaemon(true);
        t.start();
      }
    }
    catch (IOException e)
    {
      // closed
    }
  }

  private void serve(Socket s)
  {
    Session session = null;
    try
    {
      InputStream in = s.getInputStream();
      OutputStream out = s.getOutputStream();
      while (true)
      {
        Map<String, String> h = new LinkedHashMap<>();
        String request = readRequest(in, h);
        if (request == null) break;
        String method = request.split(" ")[0];
        synchronized (requests) { requests.merge(method, 1, Integer::sum); }
        String cseq = h.getOrDefault("cseq", "0");
        if (method.equals("OPTIONS"))
          reply(out, "200 OK", cseq, "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n", "");
        else if (method.equals("DESCRIBE"))
        {
          String sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=Stand-in camera\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
            + "m=video 0 RTP/AVP 26\r\na=control:trackID=1\r\n\r\n";
          reply(out, "200 OK", cseq, "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n", sdp);
        }
        else if (method.equals("SETUP"))
        {
          String transport = h.getOrDefault("transport", "");
          int client = clientPort(transport);
          synchronized (this)
          {
            if (sessions >= maxSessions || client < 0 || session != null)
            {
              ++setupsRefused;
              reply(out, "453 Not Enough Bandwidth", cseq, "", "");
              continue;
            }
            ++sessions;
          }
          session = new Session(s.getInetAddress(), client);
          reply(out, "200 OK", cseq, "Session: " + session.id + ";timeout=60\r\n"
            + "Transport: RTP/AVP/UDP;unicast;client_port=" + client + '-' + (client + 1)
            + ";server_port=" + session.udp.getLocalPort() + '-' + (session.udp.getLocalPort() + 1) + ";ssrc=" + Integer.toHexString(session.ssrc) + "\r\n", "");
        }
        else if (method.equals("PLAY") && session != null)
        {
          reply(out, "200 OK", cseq, "Session: " + session.id + "\r\nRange: npt=0.000-\r\n", "");
          session.play();
        }
        else if (method.equals("TEARDOWN") && session != null)
        {
          session.stop();
          session = null;
          reply(out, "200 OK", cseq, "", "");
        }
        else
          reply(out, "455 Method Not Valid in This State", cseq, "", "");
      }
    }
    catch (IOException e)
    {
      // the client went away
    }
    finally
    {
      if (session != null) session.stop();
      try { s.close(); } catch (IOException e) { }
    }
  }

  /** The request line, the headers into h (names in lower case); null at the end of the stream. */
  private static String readRequest(InputStream in, Map<String, String> h)
    throws IOException
  {
    String line = readLine(in);
    while (line != null && line.isEmpty()) line = readLine(in);
    if (line == null) return null;
    for (String l; (l = readLine(in)) != null && !l.isEmpty(); )
    {
      int c = l.indexOf(':');
      if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(), l.substring(c + 1).trim());
    }
    int n = Integer.parseInt(h.getOrDefault("content-length", "0"));
    for (int i = 0; i < n; ++i) in.read();
    return line;
  }

  private static String readLine(InputStream in)
    throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int c; (c = in.read()) != '\n'; )
    {
      if (c < 0) return b.size() == 0 ? null : b.toString("ISO-8859-1");
      if (c != '\r') b.write(c);
    }
    return b.toString("ISO-8859-1");
  }

  private static int clientPort(String transport)
  {
    for (String p : transport.split(";"))
      if (p.startsWith("client_port=")) return Integer.parseInt(p.substring(12).split("-")[0]);
    return -1;
  }

  private static void reply(OutputStream out, String status, String cseq, String headers, String body)
    throws IOException
  {
    out.write(("RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\n" + headers + "\r\n" + body).getBytes("ISO-8859-1"));
    out.flush();
  }

  /** One client's stream: the picture's frames as RTP over UDP to its port. */
  private class Session
  {
    Session(InetAddress client, int port)
      throws IOException
    {
      this.client = client;
      this.port = port;
      this.udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    }

    void play()
    {
      if (thread != null) return;
      thread = new Thread(this::stream, "RtspCamera:rtp");
      thread.setDaemon(true);
      thread.start();
    }

    void stream()
    {
      int seq = 1;
      SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss.S");
      try
      {
        while (!stopped)
        {
          byte[] jpeg = pictures.frame("RTSP " + f.format(new Date()));
          long ts = (System.currentTimeMillis() * 90) & 0xFFFFFFFFL;
          for (int off = 0; off < jpeg.length && !stopped; off += CHUNK)
          {
            int n = Math.min(CHUNK, jpeg.length - off);
            byte[] p = new byte[12 + n];
            p[0] = (byte)0x80;
            p[1] = (byte)((off + n >= jpeg.length ? 0x80 : 0) | 26);
            p[2] = (byte)(seq >> 8); p[3] = (byte)seq;
            p[4] = (byte)(ts >> 24); p[5] = (byte)(ts >> 16); p[6] = (byte)(ts >> 8); p[7] = (byte)ts;
            p[8] = (byte)(ssrc >> 24); p[9] = (byte)(ssrc >> 16); p[10] = (byte)(ssrc >> 8); p[11] = (byte)ssrc;
            System.arraycopy(jpeg, off, p, 12, n);
            udp.send(new DatagramPacket(p, p.length, client, port));
            seq = (seq + 1) & 0xFFFF;
            ++packetsSent;
          }
          Thread.sleep(100);
        }
      }
      catch (Exception e)
      {
        // stopped
      }
    }

    void stop()
    {
      stopped = true;
      udp.close();
      synchronized (RtspCamera.this) { --sessions; }
    }

    final InetAddress client;
    final int port;
    final DatagramSocket udp;
    final String id = Long.toString(System.nanoTime() & 0xFFFFFFFL);
    final int ssrc = (int)(System.nanoTime() * 31);
    volatile boolean stopped;
    Thread thread;
  }

  /** Serves the picture file args[0] on the port -Drtsp.camera.port (default 8554), one session. */
  public static void main(String[] args)
    throws Exception
  {
    new RtspCamera(Integer.getInteger("rtsp.camera.port", 8554), new File(args[0]), 1);
    Thread.sleep(Long.MAX_VALUE);
  }

  static final int CHUNK = 1400;
  private final Pictures pictures;
  private final int maxSessions;
  private final ServerSocket server;
  private int sessions;
}

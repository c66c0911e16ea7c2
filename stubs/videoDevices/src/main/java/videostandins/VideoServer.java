// Stands in for devices this project does not ship: a video management server and its recorder.
package videostandins;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * VideoServer is a video management server and recorder on loopback, answering from its data
 * file (an XML "videoServer": the user name and password it takes, its picture, its cameras with
 * their PTZ abilities, presets, recorded range and alarms, and the events it sends):
 * <ul>
 * <li>at its HTTP port, GET /systeminfo.xml with basic authentication: whether the user is
 *   allowed and, if so, its cameras (id, guid, PTZ, the user's rights, presets);</li>
 * <li>at its image server port, the XML method calls (each ending in an empty line): connect (to
 *   a camera, with the user and password), ptz, preset, startrecording/stoprecording, alarms (of
 *   the connected camera in a time window, with the recorded range), live (an ImageResponse, then
 *   the camera's picture captioned with the time, one JPEG frame after the other, each after a
 *   header with its length and time) and goto (the recorded frame at a time, with the times of the
 *   next and previous frames; asked again for each frame);</li>
 * <li>postEvents posts the file's events to a driver's HTTP listener.</li>
 * </ul>
 * What it was asked is kept in {@link #received}. main: -Dvideo.server.http.port,
 * -Dvideo.server.image.port, the data file as args[0].
 */
public class VideoServer
  implements Closeable
{
  public VideoServer(File data, int httpPort, int imagePort)
    throws Exception
  {
    Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data);
    root = d.getDocumentElement();
    pictures = new Pictures(new File(data.getParentFile(), root.getAttribute("picture")));
    http = listen(httpPort, this::serveHttp);
    image = listen(imagePort, this::serveImage);
  }

  /** What the server was asked, one line a request: "connect Cam1", "ptz left Cam1", ... */
  public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

  public int getHttpPort() { return http.getLocalPort(); }
  public int getImagePort() { return image.getLocalPort(); }

  public void close()
    throws IOException
  {
    http.close();
    image.close();
  }

  /** Posts the events of the data file to the HTTP listener at the port; returns the replies. */
  public List<String> postEvents(int port)
    throws IOException
  {
    List<String> replies = new ArrayList<>();
    NodeList events = root.getElementsByTagName("event");
    for (int i = 0; i < events.getLength(); ++i)
    {
      Element e = (Element)events.item(i);
      String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodcall><methodname>event</methodname>"
        + "<cameraid>" + e.getAttribute("camera") + "</cameraid><eventtype>" + e.getAttribute("type") + "</eventtype>"
        + "<eventid>" + e.getAttribute("id") + "</eventid><state>" + e.getAttribute("state") + "</state>"
        + "<time>" + System.currentTimeMillis() + "</time></methodcall>";
      HttpURLConnection c = (HttpURLConnection)new URL("http", "127.0.0.1", port, "/").openConnection();
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
      try (InputStream in = c.getInputStream()) { replies.add(c.getResponseCode() + " " + new String(readAll(in), StandardCharsets.UTF_8)); }
    }
    return replies;
  }

////////////////////////////////////////////////////////////////
// HTTP
////////////////////////////////////////////////////////////////

  private void serveHttp(Socket s)
    throws IOException
  {
    InputStream in = s.getInputStream();
    String request = line(in);
    String auth = "";
    for (String l; (l = line(in)) != null && !l.isEmpty(); )
      if (l.toLowerCase().startsWith("authorization: basic ")) auth = new String(Base64.getDecoder().decode(l.substring(21).trim()), StandardCharsets.UTF_8);
    if (request == null) return;
    String[] r = request.split(" ");
    received.add("http " + r[0] + ' ' + r[1]);
    String body;
    int status = 200;
    if (r[1].equals("/systeminfo.xml"))
    {
      boolean ok = auth.equals(root.getAttribute("username") + ':' + root.getAttribute("password"));
      StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodresponse><methodname>systeminfo</methodname>");
      b.append("<userok>").append(ok ? "yes" : "no").append("</userok>");
      if (ok)
      {
        b.append("<engines><engine><cameras>");
        for (Element c : cameras())
        {
          b.append("<camera cameraid=\"").append(c.getAttribute("id")).append("\"><guid>").append(c.getAttribute("guid")).append("</guid>");
          b.append("<ptz><pan>").append(c.getAttribute("pan")).append("</pan><tilt>").append(c.getAttribute("tilt"))
           .append("</tilt><zoom>").append(c.getAttribute("zoom")).append("</zoom></ptz>");
          b.append("<userrights><ptz>").append(c.getAttribute("ptzRight")).append("</ptz></userrights><presets>");
          NodeList p = c.getElementsByTagName("preset");
          for (int i = 0; i < p.getLength(); ++i) b.append("<preset>").append(p.item(i).getTextContent()).append("</preset>");
          b.append("</presets></camera>");
        }
        b.append("</cameras></engine></engines>");
      }
      body = b.append("</methodresponse>").toString();
    }
    else
    {
      status = 404;
      body = "";
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    OutputStream out = s.getOutputStream();
    out.write(("HTTP/1.0 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: text/xml\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    out.write(bytes);
    out.flush();
  }

////////////////////////////////////////////////////////////////
// Image server
////////////////////////////////////////////////////////////////

  private void serveImage(Socket s)
    throws Exception
  {
    InputStream in = s.getInputStream();
    OutputStream out = s.getOutputStream();
    Element camera = null;
    for (String call; (call = methodCall(in)) != null; )
    {
      Element m = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(call.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
      String method = text(m, "methodname");
      String id = text(m, "requestid");
      if (method.equals("connect"))
      {
        Element c = camera(text(m, "cameraid"));
        boolean ok = c != null && text(m, "username").equals(root.getAttribute("username")) && text(m, "password").equals(root.getAttribute("password"));
        received.add("connect " + text(m, "cameraid") + (ok ? "" : " refused"));
        if (ok) camera = c;
        reply(out, id, "connect", "<connected>" + (ok ? "yes" : "no") + "</connected>");
      }
      else if (camera == null && !method.startsWith("startrecording") && !method.startsWith("stoprecording"))
        reply(out, id, method, "<error>not connected</error>");
      else if (method.equals("ptz"))
      {
        received.add("ptz " + text(m, "ptzcommand") + ' ' + camera.getAttribute("id"));
        reply(out, id, method, "<result>ok</result>");
      }
      else if (method.equals("preset"))
      {
        received.add("preset " + text(m, "presetname") + ' ' + camera.getAttribute("id"));
        reply(out, id, method, "<result>ok</result>");
      }
      else if (method.equals("startrecording") || method.equals("stoprecording"))
      {
        received.add(method + ' ' + text(m, "cameraid"));
        reply(out, id, method, "<result>ok</result>");
      }
      else if (method.equals("alarms"))
      {
        long from = Long.parseLong(text(m, "starttime")), to = Long.parseLong(text(m, "stoptime"));
        received.add("alarms " + camera.getAttribute("id"));
        StringBuilder b = new StringBuilder("<dblimit startTime=\"" + recorded(camera, "start") + "\" endTime=\"" + recorded(camera, "end") + "\"/><alarms>");
        NodeList alarms = camera.getElementsByTagName("alarm");
        for (int i = 0; i < alarms.getLength(); ++i)
        {
          Element a = (Element)alarms.item(i);
          long t = Long.parseLong(a.getAttribute("time"));
          if (t >= from && t < to) b.append("<alarm startTime=\"").append(t).append("\" alarmTime=\"").append(t).append("\" endTime=\"").append(t + 5000).append("\"/>");
        }
        reply(out, id, method, b.append("</alarms>").toString());
      }
      else if (method.equals("live"))
      {
        received.add("live " + camera.getAttribute("id"));
        out.write(("ImageResponse\r\nRequestId: " + id + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
        while (true)
        {
          long now = System.currentTimeMillis();
          byte[] jpeg = pictures.frame(camera.getAttribute("id") + " live " + f.format(new Date(now)));
          out.write(("Content-type: image/jpeg\r\nContent-length: " + jpeg.length + "\r\nCurrent: " + now + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
          out.flush();
          Thread.sleep(50);
          out.write(jpeg);
          out.flush();
          Thread.sleep(250);
        }
      }
      else if (method.equals("goto"))
      {
        long start = recorded(camera, "start"), end = recorded(camera, "end");
        long t = Math.max(start, Math.min(end, Long.parseLong(text(m, "time"))));
        t = start + (t - start) / FRAME * FRAME;
        received.add("goto " + camera.getAttribute("id") + ' ' + t);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        byte[] jpeg = pictures.frame(camera.getAttribute("id") + " recorded " + f.format(new Date(t)) + " UTC");
        out.write(("ImageResponse\r\nRequestId: " + id + "\r\nContent-type: image/jpeg\r\nContent-length: " + jpeg.length
          + "\r\nCurrent: " + t + "\r\nNext: " + Math.min(end, t + FRAME) + "\r\nPrev: " + Math.max(start, t - FRAME) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(jpeg);
        out.flush();
      }
      else
        reply(out, id, method, "<error>unknown method</error>");
    }
  }

  private static void reply(OutputStream out, String id, String method, String content)
    throws IOException
  {
    out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodresponse><requestid>" + id + "</requestid><methodname>" + method
      + "</methodname>" + content + "</methodresponse>\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    out.flush();
  }

  /** One method call: the bytes up to an empty line after its closing tag; null at the end. */
  private static String methodCall(InputStream in)
    throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int c; (c = in.read()) >= 0; )
    {
      b.write(c);
      String s = b.toString("UTF-8");
      if (s.endsWith("</methodcall>\r\n\r\n")) return s.trim();
    }
    return null;
  }

  private List<Element> cameras()
  {
    List<Element> r = new ArrayList<>();
    NodeList l = root.getElementsByTagName("camera");
    for (int i = 0; i < l.getLength(); ++i) r.add((Element)l.item(i));
    return r;
  }

  private Element camera(String id)
  {
    for (Element c : cameras()) if (c.getAttribute("id").equalsIgnoreCase(id)) return c;
    return null;
  }

  /** The start or end (millis) of the camera's recorded range. */
  private static long recorded(Element camera, String which)
  {
    Element r = (Element)camera.getElementsByTagName("recording").item(0);
    return r == null ? 0 : Long.parseLong(r.getAttribute(which));
  }

  private static String text(Element e, String name)
  {
    NodeList l = e.getElementsByTagName(name);
    return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
  }

  private static String line(InputStream in)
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

  private static byte[] readAll(InputStream in)
    throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int c; (c = in.read()) >= 0; ) b.write(c);
    return b.toByteArray();
  }

  interface Handler { void serve(Socket s) throws Exception; }

  private static ServerSocket listen(int port, Handler h)
    throws IOException
  {
    ServerSocket server = new ServerSocket();
    server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    Thread t = new Thread(() -> {
      try
      {
        while (true)
        {
          Socket s = server.accept();
          Thread c = new Thread(() -> {
            try { h.serve(s); }
            catch (Exception e) { }
            finally { try { s.close(); } catch (IOException e) { } }
          }, "VideoServer:client");
          c.setDaemon(true);
          c.start();
        }
      }
      catch (IOException e)
      {
        // closed
      }
    }, "VideoServer:" + port);
    t.setDaemon(true);
    t.start();
    return server;
  }

  /** The server of the data file args[0] at -Dvideo.server.http.port and -Dvideo.server.image.port. */
  public static void main(String[] args)
    throws Exception
  {
    new VideoServer(new File(args[0]), Integer.getInteger("video.server.http.port", 8080), Integer.getInteger("video.server.image.port", 8081));
    Thread.sleep(Long.MAX_VALUE);
  }

  /** The time between two recorded frames. */
  static final long FRAME = 1000;
  private final Element root;
  private final Pictures pictures;
  private final ServerSocket http;
  private final ServerSocket image;
}

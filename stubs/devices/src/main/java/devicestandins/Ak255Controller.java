// Stands in for a device these machines lack: an AK255 refrigeration controller on its HTTP port.
package devicestandins;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * An AK255 controller on loopback at the port given (0: a free one): it takes the driver's
 * HTTP/1.0 posts to /html/xml.cgi, whose query is an XML command {@code <cmd action="..."/>},
 * keeps each command it hears, and answers read_date_time with its clock; another action is
 * answered with an error of the action.
 */
public class Ak255Controller
{
  public Ak255Controller(int port)
    throws IOException
  {
    server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
    Thread t = new Thread(this::serve, "Ak255Controller");
    t.setDaemon(true);
    t.start();
  }

  public int getPort() { return server.getLocalPort(); }

  /** The commands heard so far, decoded. */
  public synchronized List<String> heard() { return new ArrayList<>(heard); }

  public void close()
    throws IOException
  {
    server.close();
  }

  private void serve()
  {
    while (!server.isClosed())
    {
      try (Socket s = server.accept())
      {
        InputStream in = s.getInputStream();
        String request = line(in);
        while (!line(in).isEmpty()) { }
        String[] parts = request.split(" ");
        int q = parts.length > 1 ? parts[1].indexOf('?') : -1;
        String cmd = q < 0 ? "" : URLDecoder.decode(parts[1].substring(q + 1), "UTF-8");
        synchronized (this) { heard.add(cmd); }
        String action = attribute(cmd, "action");
        String body;
        if ("read_date_time".equals(action))
        {
          LocalDateTime now = LocalDateTime.now();
          body = "<resp action=\"read_date_time\" error=\"0\"><year>" + now.getYear() + "</year><month>" + now.getMonthValue() +
            "</month><day>" + now.getDayOfMonth() + "</day><hour>" + now.getHour() + "</hour><minute>" + now.getMinute() +
            "</minute><second>" + now.getSecond() + "</second></resp>";
        }
        else body = "<resp action=\"" + action + "\" error=\"1\"/>";
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + b.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(b);
        out.flush();
      }
      catch (IOException e)
      {
        // the server is closed, or the driver hung up
      }
    }
  }

  private static String attribute(String xml, String name)
  {
    int i = xml.indexOf(name + "=\"");
    if (i < 0) return "";
    i += name.length() + 2;
    return xml.substring(i, Math.max(i, xml.indexOf('"', i)));
  }

  private static String line(InputStream in)
    throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int c; (c = in.read()) != '\n'; )
    {
      if (c < 0) throw new IOException("Connection closed");
      if (c != '\r') b.write(c);
    }
    return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
  }

  private final ServerSocket server;
  private final List<String> heard = new ArrayList<>();
}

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An AK255 controller on loopback at the port given (0: a free one): it takes the driver's
 * HTTP/1.0 posts to /html/xml.cgi, whose query is an XML command {@code <cmd action="..."/>},
 * keeps each command it hears, and answers read_date_time with its clock; read_inputs,
 * read_relays, read_sensors and read_var_outs with the list of its IO points of the kind (name,
 * node, mod, point, units); read_sensor, read_input and read_relay with the value of the IO point
 * addressed by node, mod and point (an error of the point for one it does not have); write_digi_op by setting the op_mode of each
 * relay named (op modes 0 and 2 switch it on, others off); another action with an error of the
 * action. A silent controller hears requests and answers none.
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

  /**
   * Gives the controller an IO point (input, relay, sensor or var_output) at its address, with its
   * name, units and value as the controller writes them.
   */
  public synchronized void set(String io, int node, int mod, int point, String name, String units, String value)
  {
    points.put(io + " " + node + "." + mod + "." + point, new String[] { name, units, value });
  }

  /** The value of an IO point, or null. */
  public synchronized String get(String io, int node, int mod, int point)
  {
    String[] p = points.get(io + " " + node + "." + mod + "." + point);
    return p == null ? null : p[2];
  }

  /** A silent controller answers nothing. */
  public void setSilent(boolean silent) { this.silent = silent; }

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
        if (silent) { while (in.read() >= 0) { } continue; }
        String action = attribute(cmd, "action");
        String body;
        if ("read_date_time".equals(action))
        {
          LocalDateTime now = LocalDateTime.now();
          body = "<resp action=\"read_date_time\" error=\"0\"><year>" + now.getYear() + "</year><month>" + now.getMonthValue() +
            "</month><day>" + now.getDayOfMonth() + "</day><hour>" + now.getHour() + "</hour><minute>" + now.getMinute() +
            "</minute><second>" + now.getSecond() + "</second></resp>";
        }
        else if (action.startsWith("read_") && action.endsWith("s"))
        {
          String kind = action.substring(5, action.length() - 1);
          StringBuilder list = new StringBuilder();
          int n = 0;
          synchronized (this)
          {
            for (Map.Entry<String, String[]> e : points.entrySet())
            {
              String[] key = e.getKey().split("[ .]");
              if (!key[0].startsWith(kind)) continue;
              list.append("<" + key[0] + "><name>" + e.getValue()[0] + "</name><node>" + key[1] + "</node><mod>" + key[2] +
                "</mod><point>" + key[3] + "</point><units>" + e.getValue()[1] + "</units></" + key[0] + ">");
              n++;
            }
          }
          body = "<resp action=\"" + action + "\" error=\"0\">" + list + "<total_count>" + n + "</total_count></resp>";
        }
        else if (action.startsWith("read_"))
        {
          String io = action.substring(5), elem = element(cmd, io), value = elem == null ? null : get(io, elem);
          body = "<resp action=\"" + action + "\" error=\"0\">" + (value == null ? "<" + io + " error=\"1\"/>" :
            "<" + io + " node=\"" + attribute(elem, "node") + "\" mod=\"" + attribute(elem, "mod") + "\" point=\"" + attribute(elem, "point") + "\">" + value + "</" + io + ">") + "</resp>";
        }
        else if ("write_digi_op".equals(action))
        {
          StringBuilder relays = new StringBuilder();
          for (int i = cmd.indexOf("<relay "); i >= 0; i = cmd.indexOf("<relay ", i + 1))
          {
            String elem = element(cmd.substring(i), "relay");
            String mode = attribute(elem, "op_mode");
            boolean known;
            synchronized (this)
            {
              String[] relay = points.get(key("relay", elem));
              known = relay != null;
              if (known) relay[2] = "0".equals(mode) || "2".equals(mode) ? "1" : "0";
            }
            relays.append(known ? "<relay>" + mode + "</relay>" : "<relay error=\"2\">no such relay</relay>");
          }
          body = "<resp action=\"write_digi_op\" error=\"0\"><relays>" + relays + "</relays></resp>";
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

  /** The first element of the name in the xml, from its "<" to its end, or null. */
  private static String element(String xml, String name)
  {
    int i = xml.indexOf("<" + name + " ");
    return i < 0 ? null : xml.substring(i, xml.indexOf('>', i) + 1);
  }

  /** The key of the IO point of the kind that the element addresses, or null. */
  private static String key(String io, String elem)
  {
    try { return io + " " + Integer.parseInt(attribute(elem, "node")) + "." + Integer.parseInt(attribute(elem, "mod")) + "." + Integer.parseInt(attribute(elem, "point")); }
    catch (NumberFormatException e) { return null; }
  }

  private synchronized String get(String io, String elem)
  {
    String[] p = points.get(key(io, elem));
    return p == null ? null : p[2];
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
  /** The IO points by "io node.mod.point": name, units, value. */
  private final Map<String, String[]> points = new LinkedHashMap<>();
  private volatile boolean silent;
}

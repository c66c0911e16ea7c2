// Stands in for the platform daemon, a host program this project does not ship.
package platformdaemon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import com.tridium.nre.util.PlatformUtil;

/**
 * The platform daemon of this machine as a plain stand-in: an HTTP server on the loopback port
 * that the system property "daemon.port" gives (default 3011), for the home given as argument
 * (or by "baja.home"). It answers what the daemon session asks from this machine's files:
 * "hostinfo" (host id, operating system, VM, runtime, file systems, memory, the requests it
 * serves, the home folder it serves), "modules" (the module descriptors of the home's
 * modules/*.jar, with the modules each depends on), "stations" (the
 * folders of the home's stations/ that hold a config.bog), "tcpip" (host name and network
 * adapters), "time?sendTimeZones=true" (this machine's time and the zones its Java runtime
 * knows), "auth" (no login: the stand-in asks none) and "acctmgt" (this machine's users and groups,
 * from /etc/passwd and /etc/group). No application and no daemon of its own
 * run here: their output ("getappoutput", "getdaemonoutput") is empty and no log filter is set
 * ("logfilter/get"). It runs nothing that would change the host: station start, stop and
 * registration, restart, reboot, NTP, setting the time, restore, installation and the output and
 * log settings and every change of an account ("acctmgt?update=...") are answered 403 with the
 * reason.
 */
public final class PlatformDaemonStandIn
{
  public static void main(String[] args)
    throws Exception
  {
    File home = new File(args.length > 0 ? args[0] : System.getProperty("baja.home", "."));
    ServerSocket s = start(home, Integer.getInteger("daemon.port", 3011).intValue());
    System.out.println("Platform daemon stand-in for " + home.getAbsolutePath() + " on " + s.getLocalSocketAddress());
    Thread.currentThread().join();
  }

  /** Serves the home on the loopback port (0: any free port) until the socket is closed. */
  public static ServerSocket start(final File home, int port)
    throws IOException
  {
    return start(home, InetAddress.getLoopbackAddress(), port);
  }

  /** Serves the home on the port of a loopback address (as 127.0.0.2, a host of its own). */
  public static ServerSocket start(final File home, InetAddress bind, int port)
    throws IOException
  {
    if (!bind.isLoopbackAddress()) throw new IllegalArgumentException("the daemon stand-in serves loopback only: " + bind);
    final ServerSocket server = new ServerSocket(port, 50, bind);
    final long started = System.currentTimeMillis();
    Thread t = new Thread("PlatformDaemonStandIn:" + server.getLocalPort())
    {
      public void run()
      {
        while (!server.isClosed())
        {
          try (Socket c = server.accept()) { serve(home, started, server.getLocalPort(), c); }
          catch (IOException e) { if (!server.isClosed()) System.err.println("daemon stand-in: " + e); }
        }
      }
    };
    t.setDaemon(true);
    t.start();
    return server;
  }

  static void serve(File home, long started, int port, Socket c)
    throws IOException
  {
    BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
    String line = in.readLine();
    if (line == null) return;
    while (true) { String h = in.readLine(); if (h == null || h.length() == 0) break; }
    String[] req = line.split(" ");
    String target = req.length > 1 ? req[1] : "/";
    String path = target.replaceFirst("^/", "").replaceFirst("\\?.*$", "");
    int code = 200;
    String body = null;
    if (path.equals("hostinfo")) body = hostInfo(home, started, port);
    else if (path.equals("modules")) body = modules(home);
    else if (path.equals("stations")) body = stations(home);
    else if (path.equals("tcpip")) body = tcpip();
    else if (path.equals("auth")) body = "<authInfo>\n <auth type=\"none\" stationIsAdmin=\"false\"/>\n</authInfo>\n";
    else if (req[0].equals("GET") && target.equals("/time?sendTimeZones=true")) body = time();
    // no application and no daemon of its own run here: their output is empty, no log filter is set
    else if (path.equals("getappoutput") || path.equals("getdaemonoutput")) body = "";
    else if (path.equals("logfilter/get")) body = "<logFilters/>\n";
    // the host's accounts are read; adding, deleting or changing one ("update=") is refused below
    else if (path.equals("acctmgt") && !target.matches(".*[?&]update=.*")) body = accounts(target.replaceFirst("^[^?]*\\??", ""));
    else if (path.equals("acctmgt") || COMMANDS.matcher(path).matches())
    {
      code = 403;
      body = "The platform daemon stand-in runs no command that changes the host: " + target;
    }
    if (body == null)
    {
      code = 404;
      body = "No such daemon request: " + target;
    }
    byte[] b = body.getBytes("UTF-8");
    OutputStream out = c.getOutputStream();
    out.write(("HTTP/1.0 " + code + (code == 200 ? " OK" : code == 403 ? " Forbidden" : " Not Found") +
      "\r\nContent-Type: " + (code == 200 ? "text/xml" : "text/plain") + "; charset=UTF-8\r\nContent-Length: " +
      b.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
    if (!req[0].equals("HEAD")) out.write(b);
    out.flush();
  }

  static String hostInfo(File home, long started, int port)
  {
    StringBuilder x = new StringBuilder("<host hostId=\"").append(esc(PlatformUtil.getHostId()))
      .append("\" timestamp=\"").append(started).append("\" httpPort=\"").append(port)
      .append("\" home=\"").append(esc(home.getAbsolutePath()))
      .append("\" arch=\"").append(esc(System.getProperty("os.arch"))).append("\">\n");
    x.append(" <os name=\"").append(esc(System.getProperty("os.name"))).append("\" version=\"")
      .append(esc(System.getProperty("os.version"))).append("\" desc=\"").append(esc(System.getProperty("os.name")))
      .append(' ').append(esc(System.getProperty("os.version"))).append("\"/>\n");
    x.append(" <vm name=\"").append(esc(System.getProperty("java.vm.name"))).append("\" vendor=\"")
      .append(esc(System.getProperty("java.vm.vendor"))).append("\" version=\"").append(esc(System.getProperty("java.version"))).append("\"/>\n");
    String[] core = module(new File(home, "modules/baja.jar"));
    if (core != null) x.append(" <nre name=\"nre\" desc=\"").append(esc(core[3])).append("\" version=\"").append(esc(core[2])).append("\"/>\n");
    x.append(" <filesystems>\n");
    File[] roots = File.listRoots();
    for (int i=0; i<roots.length; ++i)
      x.append("  <filesystem name=\"").append(esc(roots[i].getPath())).append("\" totalBytes=\"").append(roots[i].getTotalSpace())
        .append("\" freeBytes=\"").append(roots[i].getUsableSpace()).append("\" blockSize=\"4096\"/>\n");
    x.append(" </filesystems>\n");
    x.append(" <cpu nCpus=\"").append(Runtime.getRuntime().availableProcessors()).append("\"/>\n");
    long[] mem = meminfo();
    if (mem != null) x.append(" <physicalMemory totalBytes=\"").append(mem[0]).append("\" freeBytes=\"").append(mem[1]).append("\"/>\n");
    String[] served = { "hostinfo", "modules", "stations", "tcpip", "time", "auth", "acctmgt" };
    for (int i=0; i<served.length; ++i) x.append(" <servlet name=\"").append(served[i]).append("\"/>\n");
    return x.append("</host>\n").toString();
  }

  static String modules(File home)
  {
    StringBuilder x = new StringBuilder("<modules>\n");
    File[] jars = new File(home, "modules").listFiles();
    if (jars != null)
    {
      Arrays.sort(jars);
      for (int i=0; i<jars.length; ++i)
      {
        String[] m = jars[i].getName().endsWith(".jar") ? module(jars[i]) : null;
        if (m == null) continue;
        x.append(" <module name=\"").append(esc(m[0])).append("\" vendor=\"").append(esc(m[1])).append("\" vendorVersion=\"")
          .append(esc(m[2])).append("\" description=\"").append(esc(m[3])).append("\" file=\"").append(esc(jars[i].getName())).append("\">\n");
        for (int d=4; d<m.length; ++d) x.append("  ").append(m[d]).append('\n');
        x.append(" </module>\n");
      }
    }
    return x.append("</modules>\n").toString();
  }

  static String stations(File home)
  {
    StringBuilder x = new StringBuilder("<stations>\n");
    File[] dirs = new File(home, "stations").listFiles();
    if (dirs != null)
    {
      Arrays.sort(dirs);
      for (int i=0; i<dirs.length; ++i)
        if (new File(dirs[i], "config.bog").isFile()) x.append(" <station name=\"").append(esc(dirs[i].getName())).append("\"/>\n");
    }
    return x.append("</stations>\n").toString();
  }

  /** This machine's time, its zone and the zones its Java runtime knows (reading the time sets nothing). */
  static String time()
  {
    StringBuilder x = new StringBuilder("<time currentTime=\"").append(System.currentTimeMillis())
      .append("\" timeZone=\"").append(esc(java.util.TimeZone.getDefault().getID())).append("\">\n");
    String[] ids = java.util.TimeZone.getAvailableIDs();
    for (int i=0; i<ids.length; ++i) x.append(" <timeZone id=\"").append(esc(ids[i])).append("\"/>\n");
    return x.append("</time>\n").toString();
  }

  static String tcpip()
    throws IOException
  {
    StringBuilder x = new StringBuilder("<tcpIpSettings hostName=\"").append(esc(InetAddress.getLocalHost().getHostName())).append("\" readonly=\"true\">\n");
    for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
    {
      String ip = "";
      for (InterfaceAddress a : ni.getInterfaceAddresses())
        if (a.getAddress().getAddress().length == 4) ip = a.getAddress().getHostAddress();
      x.append(" <adapter id=\"").append(esc(ni.getName())).append("\" enabled=\"").append(ni.isUp()).append("\" ipAddress=\"").append(esc(ip)).append("\"/>\n");
    }
    return x.append("</tcpIpSettings>\n").toString();
  }

  /**
   * This machine's accounts, as "acctmgt" is asked for them: "query=users" (the users of
   * /etc/passwd, all local), "query=groups" (the groups of /etc/group), "query=domaingroups" (the
   * same groups, in one domain named as this host) and "query=grpmbrs&group=<name>" (the users of
   * the group: those it lists and those whose primary group it is); accounts have a name and no
   * sid. The groups are offered for change as a daemon offers them (every change is refused);
   * null for any other query or a group the host lacks.
   */
  static String accounts(String query)
    throws IOException
  {
    java.util.Map<String, String> q = new java.util.HashMap<String, String>();
    for (String p : query.split("&"))
      if (p.indexOf('=') > 0) q.put(p.substring(0, p.indexOf('=')), java.net.URLDecoder.decode(p.substring(p.indexOf('=') + 1), "UTF-8"));
    java.util.List<String[]> users = accountFile(new File("/etc/passwd")), groups = accountFile(new File("/etc/group"));
    String what = String.valueOf(q.get("query"));
    StringBuilder x = new StringBuilder();
    if (what.equals("users"))
    {
      x.append("<users>\n");
      for (String[] u : users) x.append(" <user name=\"").append(esc(u[0])).append("\" type=\"local\"/>\n");
      return x.append("</users>\n").toString();
    }
    if (what.equals("groups") || what.equals("domaingroups"))
    {
      boolean domain = what.equals("domaingroups");
      x.append(domain ? "<domains>\n <domain name=\"" + esc(InetAddress.getLocalHost().getHostName()) + "\">\n" : "<groups>\n");
      for (String[] g : groups) x.append(domain ? "  " : " ").append("<group name=\"").append(esc(g[0])).append("\" canDelete=\"true\" canModify=\"true\"/>\n");
      return x.append(domain ? " </domain>\n</domains>\n" : "</groups>\n").toString();
    }
    if (what.equals("grpmbrs") && q.containsKey("group"))
    {
      for (String[] g : groups)
      {
        if (!g[0].equals(q.get("group"))) continue;
        java.util.Set<String> members = new java.util.TreeSet<String>();
        if (g.length > 3 && g[3].length() > 0) members.addAll(Arrays.asList(g[3].split(",")));
        for (String[] u : users) if (u.length > 3 && u[3].equals(g[2])) members.add(u[0]);
        x.append("<members group=\"").append(esc(g[0])).append("\">\n");
        for (String m : members) x.append(" <member name=\"").append(esc(m)).append("\"/>\n");
        return x.append("</members>\n").toString();
      }
    }
    return null;
  }

  /** The colon-separated fields of each line of an account file (none where it is missing). */
  static java.util.List<String[]> accountFile(File f)
    throws IOException
  {
    java.util.List<String[]> r = new java.util.ArrayList<String[]>();
    if (!f.isFile()) return r;
    try (BufferedReader in = new BufferedReader(new FileReader(f)))
    {
      for (String l; (l = in.readLine()) != null;)
        if (l.length() > 0 && !l.startsWith("#")) r.add(l.split(":", -1));
    }
    return r;
  }

  /**
   * Name, vendor, vendor version and description of a module jar's descriptor, then its
   * dependency elements; or null.
   */
  static String[] module(File jar)
  {
    try (JarFile j = new JarFile(jar))
    {
      ZipEntry e = j.getEntry("META-INF/module.xml");
      if (e == null) return null;
      String xml;
      try (InputStream in = j.getInputStream(e)) { xml = new String(in.readAllBytes(), "UTF-8"); }
      Matcher m = Pattern.compile("<module\\s[^>]*>").matcher(xml);
      if (!m.find()) return null;
      String tag = m.group();
      java.util.List<String> r = new java.util.ArrayList<String>(Arrays.asList(attr(tag, "name"), attr(tag, "vendor"), attr(tag, "vendorVersion"), attr(tag, "description")));
      Matcher d = Pattern.compile("<dependency\\s[^>]*?/?>").matcher(xml);
      while (d.find())
      {
        String t = d.group();
        r.add("<dependency name=\"" + esc(attr(t, "name")) + "\" vendor=\"" + esc(attr(t, "vendor")) + "\" vendorVersion=\"" + esc(attr(t, "vendorVersion")) + "\"/>");
      }
      return r.toArray(new String[r.size()]);
    }
    catch (IOException e)
    {
      return null;
    }
  }

  static String attr(String tag, String name)
  {
    Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(tag);
    return m.find() ? m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
  }

  /** Total and available memory in bytes from /proc/meminfo, or null where there is none. */
  static long[] meminfo()
  {
    File f = new File("/proc/meminfo");
    if (!f.isFile()) return null;
    long[] r = new long[2];
    try (BufferedReader in = new BufferedReader(new FileReader(f)))
    {
      for (String l; (l = in.readLine()) != null;)
      {
        String[] p = l.trim().split("\\s+");
        if (p[0].equals("MemTotal:")) r[0] = Long.parseLong(p[1]) * 1024;
        if (p[0].equals("MemAvailable:")) r[1] = Long.parseLong(p[1]) * 1024;
      }
    }
    catch (IOException e)
    {
      return null;
    }
    return r;
  }

  static String esc(String s)
  {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /** The requests of a daemon that would change the host. */
  static final Pattern COMMANDS = Pattern.compile("updatestation.*|startstation.*|stopstation.*|restartstation.*|killstation.*|reboot.*|ntp.*|time.*|restore.*|install.*|updatedaemon.*|stopdaemon.*|setlogbuffersize.*|logfilter/set.*");

  private PlatformDaemonStandIn() {}
}

package com.tridium.platform.daemon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.tridium.platform.daemon.message.DaemonMessage;

import javax.baja.naming.BHost;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BSession;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BDaemonSession is a session with the platform daemon of a host, the process that starts,
 * stops and registers stations and tells what the host is and has. Each message is an HTTP
 * request to the daemon's port (the local host is reached on its loopback name); an answer
 * other than 200 fails the message with the daemon's text.
 */
public class BDaemonSession
  extends BSession
{
  public BDaemonSession(BHost host, int port)
  {
    super("platform");
    this.host = host;
    this.port = port;
  }

  public BDaemonSession() { this(null, 0); }

  public BHost getHost() { return host; }

  public int getPort() { return port; }

  public BOrd getNavOrd()
  {
    return host == null ? BOrd.make("platform:") : BOrd.make(host.getAbsoluteOrd(), "platform:");
  }

////////////////////////////////////////////////////////////////
// Messages
////////////////////////////////////////////////////////////////

  /**
   * Sends the message and returns the daemon's XML answer, or null when it answered nothing.
   */
  public XElem sendMessage(DaemonMessage m)
    throws Exception
  {
    HttpURLConnection c = open(m);
    String name = c.getURL().getHost();
    int code = c.getResponseCode();
    InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    if (in != null)
    {
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0;) body.write(buf, 0, n);
      in.close();
    }
    if (code != HttpURLConnection.HTTP_OK)
      throw new IOException("Platform daemon " + name + ":" + port + " refused \"" + m + "\": " + code + " " + body.toString("UTF-8").trim());
    if (body.size() == 0) return null;
    return XParser.make(new ByteArrayInputStream(body.toByteArray())).parse();
  }

  /**
   * Sends the message, with its body for a POST, and returns the stream of the daemon's answer;
   * an answer other than 200 fails it as sendMessage does.
   */
  public InputStream getInputStream(DaemonMessage m)
    throws Exception
  {
    HttpURLConnection c = open(m);
    int code = c.getResponseCode();
    if (code != HttpURLConnection.HTTP_OK)
      throw new IOException("Platform daemon " + c.getURL().getHost() + ":" + port + " refused \"" + m + "\": " + code + " " + c.getResponseMessage());
    return c.getInputStream();
  }

  /** The connection of a message's request to the daemon, its body (for a POST) written. */
  private HttpURLConnection open(DaemonMessage m)
    throws IOException
  {
    String name = host == null || host == BLocalHost.INSTANCE ? "localhost" : host.getHostname();
    HttpURLConnection c = (HttpURLConnection)new URL("http", name, port, "/" + m.getMessageString()).openConnection();
    c.setRequestMethod(m.getMethod());
    c.setConnectTimeout(m.getMessageTimeout());
    c.setReadTimeout(m.getMessageTimeout());
    if ("POST".equals(m.getMethod()))
    {
      c.setDoOutput(true);
      java.io.OutputStream out = c.getOutputStream();
      m.write(out);
      out.close();
    }
    return c;
  }

  /** Posts the message with its body and returns the daemon's XML answer. */
  public XElem post(DaemonMessage m)
    throws Exception
  {
    InputStream in = getInputStream(m);
    try { return XParser.make(in).parse(); }
    finally { in.close(); }
  }

  /** Whether the connection to the daemon is encrypted: not for this session's plain HTTP. */
  public boolean isSecure() { return false; }

  /** Sends a request of the given path. */
  public XElem sendMessage(final String path)
    throws Exception
  {
    return sendMessage(new DaemonMessage() { public String getMessageString() { return path; } });
  }

  public void sendForceRebootRequest()
    throws Exception
  {
    sendMessage("reboot?force=true");
  }

  /**
   * The properties of the daemon's host, read from the daemon the first time and whenever a
   * new daemon session (another timestamp) answers.
   */
  public synchronized BHostProperties getHostProperties()
    throws Exception
  {
    XElem info = sendMessage("hostinfo");
    hostProperties.checkTimestamp(info.get("timestamp", ""));
    if (hostProperties.getIsDirty())
    {
      hostProperties.load(info);
      hostProperties.loadServletsInfo(info);
      hostProperties.setIsDirty(false);
    }
    else
    {
      hostProperties.update(info);
    }
    return hostProperties;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonSession.class);

  /** Milliseconds that a message waits for its answer unless it says otherwise. */
  public static final int DEFAULT_TIMEOUT = 30 * 1000;

  private final BHost host;
  private final int port;
  private final BHostProperties hostProperties = new BHostProperties();
}

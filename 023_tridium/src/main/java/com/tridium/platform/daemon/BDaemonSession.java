package com.tridium.platform.daemon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.tridium.platform.daemon.file.BDefaultDaemonFileSpace;
import com.tridium.platform.daemon.message.DaemonMessage;
import com.tridium.platform.daemon.message.XmlResponseMessage;

import javax.baja.naming.BHost;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BIpHost;
import javax.baja.naming.BSession;
import javax.baja.security.BUsernameAndPassword;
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

  /** The session with the daemon of the host at the port. */
  public static BDaemonSession make(BHost host, int port) { return new BDaemonSession(host, port); }

  public BHost getHost() { return host; }

  /** The host of the daemon (the local host's loopback name for this host). */
  public BHost getRemoteHost() { return host == null ? BLocalHost.INSTANCE : host; }

  /** "host:port" of the daemon. */
  public String getRemoteAddressString() { return hostName() + ":" + port; }

  /** Is the daemon on this machine, sharing its runtime's installation? */
  public boolean usesLocalNiagaraEnvironment() { return host == null || host == BLocalHost.INSTANCE; }

  /** The daemon offers no TLS here. */
  public boolean isSecure() { return false; }

  /** The credentials sent to the daemon (the daemon stand-in asks none). */
  public void setCredentials(BUsernameAndPassword credentials, boolean save) { this.credentials = credentials; }

  public BUsernameAndPassword getCredentials() { return credentials; }

  /** Opens the session: reads the daemon's host information (throws when it does not answer). */
  public void connect()
    throws Exception
  {
    try
    {
      getHostProperties();
    }
    catch (Exception e)
    {
      for (int i=0; i<listeners.size(); ++i) ((DaemonSessionListener)listeners.get(i)).sessionConnectionError(this, e);
      throw e;
    }
    connected = true;
    for (int i=0; i<listeners.size(); ++i) ((DaemonSessionListener)listeners.get(i)).sessionConnected(this);
  }

  public void disconnect()
  {
    connected = false;
    for (int i=0; i<listeners.size(); ++i) ((DaemonSessionListener)listeners.get(i)).sessionDisconnected(this);
  }

  public boolean isConnected() { return connected; }

  /** Reads the host information again. */
  public BHostProperties updateHostProperties()
    throws Exception
  {
    reloadHostProperties();
    return getHostProperties();
  }

  /** Forgets the host information read; the next use reads it again. */
  public synchronized void reloadHostProperties()
  {
    hostProperties.setIsDirty(true);
  }

  /** Forgets the host information and reads it again, waiting up to the milliseconds given for the daemon. */
  public void reloadHostProperties(long timeout)
    throws Exception
  {
    reloadHostProperties();
    long end = System.currentTimeMillis() + timeout;
    while (true)
    {
      try { getHostProperties(); return; }
      catch (Exception e) { if (System.currentTimeMillis() > end) throw e; Thread.sleep(500); }
    }
  }

  /** The ord of the session: its host's and "platform:". */
  public BOrd getAbsoluteOrd() { return getNavOrd(); }

  /** The files of the daemon's host. */
  public synchronized BDefaultDaemonFileSpace getFileSpace()
  {
    if (fileSpace == null) fileSpace = new BDefaultDaemonFileSpace(this);
    return fileSpace;
  }

  /** Hears the session open and close. */
  public void addListener(DaemonSessionListener l) { listeners.add(l); }

  public void removeListener(DaemonSessionListener l) { listeners.remove(l); }

  private String hostName()
  {
    return host == null || host == BLocalHost.INSTANCE ? "localhost" : host.getHostname();
  }

  public int getPort() { return port; }

  public BOrd getNavOrd()
  {
    String q = "platform:" + (port == Integer.getInteger("daemon.port", 3011).intValue() ? "" : String.valueOf(port));
    return host == null ? BOrd.make(q) : BOrd.make(host.getAbsoluteOrd(), q);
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
    return sendMessage(m, m.getMessageTimeout());
  }

  /** Sends the message, waiting at most the milliseconds given for the answer. */
  public XElem sendMessage(DaemonMessage m, int timeout)
    throws Exception
  {
    byte[] body = send(m, open(m, timeout));
    if (body.length == 0) return null;
    return XParser.make(new ByteArrayInputStream(body)).parse();
  }

  /** Sends each message in turn. */
  public void sendMessages(DaemonMessage[] m, int timeout)
    throws Exception
  {
    for (int i=0; i<m.length; ++i) sendMessage(m[i], timeout);
  }

  /** The daemon's answer to the message as a stream. */
  public InputStream getInputStream(DaemonMessage m)
    throws Exception
  {
    return getInputStream(m, m.getMessageTimeout());
  }

  public InputStream getInputStream(DaemonMessage m, int timeout)
    throws Exception
  {
    return new Stream(send(m, open(m, timeout)));
  }

  /**
   * The daemon's answer as it comes, for an output that it follows (the answer stays open): each
   * read waits at most the milliseconds given. An answer other than 200 fails as in sendMessage.
   */
  public InputStream openInputStream(DaemonMessage m, int timeout)
    throws Exception
  {
    HttpURLConnection c = open(m, timeout);
    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) send(m, c);
    return c.getInputStream();
  }

  /** The daemon's answer, of the content type asked for. */
  public InputStream getInputStream(DaemonMessage m, String contentType)
    throws Exception
  {
    return getInputStream(m);
  }

  /** The text of a daemon's error answer (its "error" attribute or text), or null. */
  public String getErrorText(XElem response)
  {
    if (response == null) return null;
    if (response.get("error", null) != null) return response.get("error");
    XElem e = response.elem("error");
    return e == null ? null : e.text() == null ? e.get("msg", "") : e.text().string();
  }

  /**
   * Sends the message and records its answer in it; returns the text of the daemon's error
   * answer or refusal, or null.
   */
  public String getErrorText(XmlResponseMessage m)
    throws Exception
  {
    try
    {
      m.setResponse(sendMessage(m));
    }
    catch (DaemonResponseException e)
    {
      m.setErrorMessage(e.getMessage());
      return m.getErrorMessage();
    }
    return getErrorText(m.getResponse());
  }

  /** An answer of the daemon as a stream. */
  public static class Stream
    extends ByteArrayInputStream
  {
    public Stream(byte[] b) { this(b, "text/xml"); }

    public Stream(byte[] b, String contentType) { super(b); this.contentType = contentType; }

    public String getContentType() { return contentType; }

    private final String contentType;
  }

  private byte[] send(DaemonMessage m, HttpURLConnection c)
    throws Exception
  {
    String name = hostName();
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
      throw new DaemonResponseException(code, "Platform daemon " + name + ":" + port + " refused \"" + m + "\": " + code + " " + body.toString("UTF-8").trim());
    return body.toByteArray();
  }

  /** The connection of a message's request to the daemon, its body (for a POST) written. */
  private HttpURLConnection open(DaemonMessage m, int timeout)
    throws IOException
  {
    HttpURLConnection c = (HttpURLConnection)new URL("http", hostName(), port, "/" + m.getMessageString()).openConnection();
    c.setRequestMethod(m.getMethod());
    c.setConnectTimeout(timeout);
    c.setReadTimeout(timeout);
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

  public void sendRebootRequest()
    throws Exception
  {
    sendMessage("reboot");
  }

  /** Asks the daemon to reboot its host; forced, without waiting for the stations to stop. */
  public void sendRebootRequest(boolean force)
    throws Exception
  {
    if (force) sendForceRebootRequest(); else sendRebootRequest();
  }

  /**
   * The properties of the daemon's host, read from the daemon the first time and whenever a
   * new daemon session (another timestamp) answers.
   */
  public synchronized BHostProperties getHostProperties()
  {
    try
    {
      return readHostProperties();
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new javax.baja.sys.BajaRuntimeException(e);
    }
  }

  private BHostProperties readHostProperties()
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
  private BUsernameAndPassword credentials;
  private boolean connected;
  private BDefaultDaemonFileSpace fileSpace;
  private final java.util.List listeners = new java.util.ArrayList();
  private final BHostProperties hostProperties = new BHostProperties();
}

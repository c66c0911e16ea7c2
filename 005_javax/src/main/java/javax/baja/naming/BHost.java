package javax.baja.naming;

import javax.baja.nav.BNavContainer;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BHost is the root of the names reached on one machine: its
 * nav children are the sessions (and spaces) of that host.
 * A host query such as "local:" starts an absolute ord.
 */
public abstract class BHost
  extends BNavContainer
{
  protected BHost(String name)
  {
    super(name);
  }

  protected BHost(String name, LexiconText lexText)
  {
    super(name, lexText);
  }

  /**
   * Get the absolute ord of this host, such as "local:".
   */
  public abstract BOrd getAbsoluteOrd();

  /**
   * Get the name of the machine.
   */
  public abstract String getHostname();

  /**
   * The nav ord of a host is its absolute ord.
   */
  /**
   * The host of the name: the local host for "localhost", "127.0.0.1" or the local host's
   * own name, else a remote BIpHost.
   */
  public static BHost getHost(String hostname)
  {
    if (hostname.equals("localhost") || hostname.equals("127.0.0.1") ||
        hostname.equalsIgnoreCase(BLocalHost.INSTANCE.getHostname()))
      return BLocalHost.INSTANCE;
    synchronized(hosts)
    {
      // Remote names are keyed exactly as given, so "Plant" and "plant" are two separate hosts.
      BHost h = (BHost)hosts.get(hostname);
      // Each remote name gets one BIpHost, kept for the life of the VM.
      if (h == null) hosts.put(hostname, h = new BIpHost(hostname));
      return h;
    }
  }

  /**
   * Keep a remote host under its name, so that getHost and getAllHosts give it.
   */
  public static void mount(BHost host)
  {
    // The local host is never kept in the map; getAllHosts adds it itself.
    if (host == null || host instanceof BLocalHost) return;
    // A host with the same name replaces the one already kept.
    synchronized(hosts) { hosts.put(host.getHostname(), host); }
  }

  /**
   * The local host and every remote host asked for by getHost.
   */
  public static BHost[] getAllHosts()
  {
    synchronized(hosts)
    {
      // One extra slot for the local host, which is always first; the order of the others is not
      // defined.
      BHost[] r = new BHost[hosts.size()+1];
      r[0] = BLocalHost.INSTANCE;
      int i = 1;
      for(java.util.Iterator it = hosts.values().iterator(); it.hasNext();) r[i++] = (BHost)it.next();
      return r;
    }
  }

  /**
   * The sessions among this host's nav children.
   */
  public BISession[] getChildSessions()
  {
    javax.baja.nav.BINavNode[] kids = getNavChildren();
    java.util.ArrayList list = new java.util.ArrayList();
    for(int i=0; i<kids.length; ++i)
      if (kids[i] instanceof BISession) list.add(kids[i]);
    return (BISession[])list.toArray(new BISession[list.size()]);
  }

  /**
   * True when one of the host's sessions is connected.
   */
  public boolean isConnected()
  {
    BISession[] s = getChildSessions();
    for(int i=0; i<s.length; ++i)
      if (s[i] instanceof BSession && ((BSession)s[i]).isConnected()) return true;
    return false;
  }

  /**
   * Drop the connection of every session of the host, keeping them.
   */
  public void disconnect()
  {
    BISession[] s = getChildSessions();
    for(int i=0; i<s.length; ++i)
      if (s[i] instanceof BSession) ((BSession)s[i]).disconnect();
  }

  /**
   * Close every session of the host.
   */
  public void close()
  {
    BISession[] s = getChildSessions();
    for(int i=0; i<s.length; ++i)
      if (s[i] instanceof BSession) ((BSession)s[i]).close();
  }

  private static final java.util.HashMap hosts = new java.util.HashMap();

  public BOrd getNavOrd() { return getAbsoluteOrd(); }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BHost.class);
}

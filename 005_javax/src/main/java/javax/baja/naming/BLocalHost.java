package javax.baja.naming;

import java.net.InetAddress;

import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BLocalHost is the host of this virtual machine, reached with
 * the ord "local:".  It is also the session of the local
 * spaces, which are added to it as nav children (for example
 * the station space under the name "station").
 */
public final class BLocalHost
  extends BHost
  implements BISession, BServiceScheme.ServiceSession
{
  /**
   * The local session serves the services of this VM (service: ords).
   */
  public javax.baja.sys.BComponent getService(Type type)
  {
    // service: ords on the local session look up services of this VM.
    return Sys.getService(type);
  }

  private BLocalHost()
  {
    // The nav name is fixed as "localhost"; the machine name is looked up in getHostname.
    super("localhost", LexiconText.make("baja", "nav.localhost"));
  }

  public static final BLocalHost INSTANCE = new BLocalHost();

  /**
   * The ord of the local host.
   */
  public static final BOrd ORD = BOrd.make("local:");

  public BOrd getAbsoluteOrd() { return ORD; }

  /** The local host is its own session: nothing is added to the host's ord. */
  public BOrd getOrdInHost() { return BOrd.NULL; }

  /** The local session is always connected. */
  public boolean isConnected() { return true; }

  /** The local session keeps no context of its own. */
  public javax.baja.sys.Context getSessionContext() { return null; }

  /**
   * The local host is its own host.
   */
  public BHost getHost() { return this; }

  /**
   * Get the name of this machine, or "localhost" if the
   * name cannot be looked up.  The name is looked up once.
   */
  public String getHostname()
  {
    String h = hostname;
    // Two threads may both look up the name at first; the last write wins and later calls reuse
    // it.
    if (h == null)
    {
      try
      {
        InetAddress addr = Sys.getLocalHost();
        // Sys.getLocalHost may give null, in which case Java's own lookup is used.
        if (addr == null) addr = InetAddress.getLocalHost();
        h = addr.getHostName();
      }
      catch (Throwable e)
      {
        // A failed lookup is cached too, so the name stays "localhost" for the life of the VM.
        h = "localhost";
      }
      hostname = h;
    }
    return h;
  }

  public BIcon getIcon() { return icon; }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BLocalHost.class);

  private static final BIcon icon = BIcon.std("localhost.png");

  private volatile String hostname;
}

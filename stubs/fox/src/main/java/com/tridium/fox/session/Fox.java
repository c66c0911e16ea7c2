// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.session;

import java.util.HashMap;

/**
 * Fox holds the name and version that this program gives when it connects, and the table of
 * open sessions by id.
 */
public final class Fox
{
  public static String appName = "";
  public static String appVersion = "";
  public static String hostName = "";
  public static String hostAddress = "";

  /** The size of the blocks that a circuit's senders write at once. */
  public static int circuitChunkSize = 8192;

  /** Turns exceptions into messages for the peer and back. */
  public static FoxExceptionTranslator exceptionTranslator = new FoxExceptionTranslator();

  public static synchronized FoxSession getSession(int id)
  {
    return (FoxSession)sessions.get(Integer.valueOf(id));
  }

  static synchronized void register(FoxSession s) { sessions.put(Integer.valueOf(s.getId()), s); }

  static synchronized void unregister(FoxSession s) { sessions.remove(Integer.valueOf(s.getId())); }

  private static final HashMap sessions = new HashMap();

  private Fox() {}
}

/*
 * Keeps sessions in an in-memory map keyed by ids made of an "s" prefix and 128 random bits
 * written in hex. Adding, removing and looking up are all synchronized on the manager, so they
 * share one consistent map.
 */
package com.tridium.sys.session;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;

public class NSessionManager implements SessionManager {

  public void postInit() {}

  public synchronized String addSession(ISession sess) {
    String sessionId;
    do
    {
      // The loop draws new random ids until one is not already in the map, so an existing session
      // is never overwritten.
      sessionId = "s" + newRandomId();
    }
    while (sessions.containsKey(sessionId));
    nextId++;
    sessions.put(sessionId, sess);
    return sessionId;
  }

  public synchronized ISession removeSession(String sessId) {
    // Returns the stored session, or null when the id is unknown; the remove is then a no-op.
    ISession sess = getSession(sessId);
    sessions.remove(sessId);
    return sess;
  }

  public synchronized ISession getSession(String sessId) {
    return (ISession)sessions.get(sessId);
  }

  private final void init()
  {
    sessions = new HashMap();
    nextId = 1;
  }

  private static String newRandomId()
  {
    byte[] bytes = new byte[16];
    random.nextBytes(bytes);
    // Signum 1 reads the bytes as a non-negative number, so the hex has no minus sign; leading
    // zero digits are dropped, so ids have up to 32 hex digits.
    return new BigInteger(1, bytes).toString(16);
  }

  public NSessionManager() { init(); }

  private static final SecureRandom random = new SecureRandom();

  private HashMap sessions;
  private long nextId;
}

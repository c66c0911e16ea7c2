/*
 * A token bound to a session id that stays valid until it is invalidated, grows older than a
 * configured lifetime, is used too many times, or is used for a URI outside a fixed allow list.
 * The lifetime and usage limit come from system properties, read once and clamped in the static
 * block. Callers pass each request URI to use and check isValid. Nothing sets a token valid again
 * once it has been invalidated.
 */
package com.tridium.sys.session;

import javax.baja.log.Log;
import javax.baja.sys.BRelTime;

public final class Ntoken
{

  public final void invalidate()
  {
    valid = false;
    log.trace("Ntoken invalidated");
  }

  public final boolean isValid()
  {
    if (valid)
    {
      // Expiry is checked only here, lazily. With the default 5 minutes, a token created 300001 ms
      // ago is invalidated on its next check.
      if (System.currentTimeMillis()-created > NTOKEN_TIME)
      {
        log.trace("Ntoken time expired");
        invalidate();
      }
    }
    return valid;
  }

  public final String getSessionId() { return sessionID; }

  public final void use(String uri)
  {
    used++;
    log.trace("Ntoken use (" + used + ") -> " + uri);
    // The counter is incremented before the test, so with the default limit of 9 the ninth call
    // invalidates the token.
    if (used >= NTOKEN_USAGE)
    {
      log.trace("Ntoken exceeded usage count");
      invalidate();
    }
    else
    {
      boolean found = false;
      // A URI passes if it equals one of uriEquals or starts with a uriStartsWith entry, so
      // "/wbapplet-x" passes and "/ord/x" fails.
      for(int i=0; i<uriEquals.length && !found; ++i)
        if (uri.equals(uriEquals[i])) found = true;
      for(int i=0; i<uriStartsWith.length && !found; ++i)
        if (uri.startsWith(uriStartsWith[i])) found = true;
      if (!found)
      {
        log.trace("Ntoken URL mismatch");
        invalidate();
      }
    }
  }

  public Ntoken(String sessionID)
  {
    init();
    // The token is marked valid and timestamped before this check, but a null id still aborts
    // construction.
    if (sessionID == null) throw new NullPointerException();
    this.sessionID = sessionID;
  }

  private final void init()
  {
    this.valid = true;
    this.created = System.currentTimeMillis();
  }

  private String sessionID;
  /**
   * Both flags are volatile so that an invalidation or a use made in one thread is seen by others.
   */
  private volatile boolean valid;
  private long created;
  private volatile int used;

  private static final long NTOKEN_TIME;
  private static final long DEFAULT_NTOKEN_TIME = BRelTime.makeMinutes(5).getMillis();
  private static final long MAX_NTOKEN_TIME = DEFAULT_NTOKEN_TIME * 2L;
  private static final long MIN_NTOKEN_TIME = BRelTime.makeMinutes(1).getMillis();

  private static final int NTOKEN_USAGE;
  private static final int DEFAULT_NTOKEN_USAGE = 9;
  private static final int MAX_NTOKEN_USAGE = 19;
  private static final int MIN_NTOKEN_USAGE = 5;

  private static String[] uriEquals = {"/wb/killntokens", "/ord", "/"};
  private static String[] uriStartsWith = {"/wbapplet-"};

  private final static Log log;

  static
  {
    // clamp the configured time to [MIN_NTOKEN_TIME, MAX_NTOKEN_TIME]
    long t = Long.getLong("niagara.ntoken.time", DEFAULT_NTOKEN_TIME ).longValue();
    t = Math.max( t, MIN_NTOKEN_TIME );
    // For example, a configured 60 minutes becomes 10 minutes, and 0 becomes 1 minute.
    NTOKEN_TIME = t > MAX_NTOKEN_TIME ? MAX_NTOKEN_TIME : t;

    // clamp the configured usage to [MIN_NTOKEN_USAGE, MAX_NTOKEN_USAGE]
    int u = Math.max( Integer.getInteger("niagara.ntoken.usage", DEFAULT_NTOKEN_USAGE).intValue(), MIN_NTOKEN_USAGE );
    // For example, a configured 2 becomes 5, and 50 becomes 19.
    NTOKEN_USAGE = u > MAX_NTOKEN_USAGE ? MAX_NTOKEN_USAGE : u;

    log = Log.getLog("niagara.ntoken");
  }

}

// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys.spy;

import javax.baja.log.Log;

/**
 * FoxLog is the log of a fox channel or worker: a named runtime log.
 */
public final class FoxLog
{
  public static FoxLog make(String name) { return new FoxLog(Log.getLog(name)); }

  private FoxLog(Log log) { this.log = log; }

  /** The runtime log written to. */
  public Log log() { return log; }

  public boolean isTraceOn() { return log.isTraceOn(); }
  public void trace(String msg) { log.trace(msg); }
  public void trace(String msg, Throwable e) { log.trace(msg, e); }
  public void message(String msg) { log.message(msg); }
  public void warning(String msg) { log.warning(msg); }
  public void warning(String msg, Throwable e) { log.warning(msg, e); }
  public void error(String msg) { log.error(msg); }
  public void error(String msg, Throwable e) { log.error(msg, e); }

  private final Log log;
}

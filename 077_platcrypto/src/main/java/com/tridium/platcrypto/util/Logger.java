/*
 * Adapts a Baja Log to the crypto core's ILogger interface, passing each call unchanged to the
 * wrapped log, including the byte-array trace overloads with and without offset and length.
 */
package com.tridium.platcrypto.util;

import com.tridium.crypto.core.util.ILogger;

import javax.baja.log.Log;

public class Logger implements ILogger
{

  public void error(String msg)
  {
    log.error(msg);
  }

  public void error(String msg, Throwable t)
  {
    log.error(msg, t);
  }

  public void warning(String msg)
  {
    log.warning(msg);
  }

  public void warning(String msg, Throwable t)
  {
    log.warning(msg, t);
  }

  public void message(String msg)
  {
    log.message(msg);
  }

  public void message(String msg, Throwable t)
  {
    log.message(msg, t);
  }

  public void trace(String msg)
  {
    log.trace(msg);
  }

  public void trace(String msg, Throwable t)
  {
    log.trace(msg, t);
  }

  public void trace(byte[] data)
  {
    log.trace(data);
  }

  public void trace(byte[] data, int offset, int length)
  {
    log.trace(data, offset, length);
  }

  public void trace(String msg, byte[] data)
  {
    log.trace(msg, data);
  }

  public void trace(String msg, byte[] data, int offset, int length)
  {
    log.trace(msg, data, offset, length);
  }

  public boolean isTraceOn()
  {
    return log.isTraceOn();
  }

  /**
   * Every method calls this log without a null check, so the constructor must receive a non-null
   * Log.
   */
  private Log log;

  private final void initFields()
  {
    log = null;
  }

  public Logger(Log log)
  {
    initFields();
    this.log = log;
  }
}

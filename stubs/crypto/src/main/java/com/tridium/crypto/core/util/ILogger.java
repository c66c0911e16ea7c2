// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.util;

/**
 * ILogger is where the crypto library writes what it does; the runtime hands in one that
 * writes to its own log.
 */
public interface ILogger
{
  public void error(String msg);
  public void error(String msg, Throwable t);
  public void warning(String msg);
  public void warning(String msg, Throwable t);
  public void message(String msg);
  public void message(String msg, Throwable t);
  public void trace(String msg);
  public void trace(String msg, Throwable t);
  public void trace(byte[] data);
  public void trace(byte[] data, int offset, int length);
  public void trace(String msg, byte[] data);
  public void trace(String msg, byte[] data, int offset, int length);
  public boolean isTraceOn();
}

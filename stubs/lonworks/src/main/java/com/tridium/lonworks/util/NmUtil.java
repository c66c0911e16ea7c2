// Stands in for a part this project does not ship (com.tridium.lonworks.util).
package com.tridium.lonworks.util;

/**
 * Network management helpers.
 */
public final class NmUtil
{
  /** Sleeps for ms milliseconds; an interrupt ends the sleep early and stays set. */
  public static void wait(int ms)
  {
    try { Thread.sleep(ms); }
    catch (InterruptedException e) { Thread.currentThread().interrupt(); }
  }

  private NmUtil() {}
}

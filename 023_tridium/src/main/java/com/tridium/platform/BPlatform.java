package com.tridium.platform;

import javax.baja.log.Log;

/**
 * BPlatform holds what the platform part shares: its log.
 */
public final class BPlatform
{
  public static final Log log = Log.getLog("platform");

  private BPlatform() {}
}

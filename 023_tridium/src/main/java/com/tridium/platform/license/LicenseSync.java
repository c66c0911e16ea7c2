package com.tridium.platform.license;

import javax.baja.nre.util.Array;

/**
 * LicenseSync is what bringing a host's licences up to those of a source (a file, the licence
 * server) takes: the licences to add and those to update.
 */
public class LicenseSync
{
  /**
   * Both lists hold LicenseInfo objects and start empty.
   */
  public final Array toAdd = new Array(LicenseInfo.class);
  public final Array toUpdate = new Array(LicenseInfo.class);
}

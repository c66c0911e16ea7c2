package com.tridium.platDaemon.file;

import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHostsFile is the daemon option file for hosts.
 */
public class BHostsFile
  extends BDaemonOptionFile
{
  /**
   * Construct with specified store.
   */
  public BHostsFile(BIFileStore store)
  {
    // Content handling comes from the option file base class; this type marks the file as the
    // hosts option file.
    super(store);
  }

  /**
   * Default constructor.
   */
  public BHostsFile()
  {
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Distinct type so the hosts option file can be recognised apart from other option files.
   */
  public static final Type TYPE = Sys.loadType(BHostsFile.class);
}

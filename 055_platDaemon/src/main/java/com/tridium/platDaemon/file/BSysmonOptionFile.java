package com.tridium.platDaemon.file;

import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSysmonOptionFile is the daemon option file for sysmon.
 */
public class BSysmonOptionFile
  extends BDaemonOptionFile
{
  /**
   * Construct with specified store.
   */
  public BSysmonOptionFile(BIFileStore store)
  {
    // Content handling comes from the option file base class; this type marks the file as the
    // sysmon option file.
    super(store);
  }

  /**
   * Default constructor.
   */
  public BSysmonOptionFile()
  {
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Distinct type so the sysmon option file can be recognised apart from other option files.
   */
  public static final Type TYPE = Sys.loadType(BSysmonOptionFile.class);
}

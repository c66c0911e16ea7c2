package com.tridium.platDaemon.file;

import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSloggerOptionFile is the daemon option file for slogger.
 */
public class BSloggerOptionFile
  extends BDaemonOptionFile
{
  /**
   * Construct with specified store.
   */
  public BSloggerOptionFile(BIFileStore store)
  {
    // Content handling comes from the option file base class; this type marks the file as the
    // slogger option file.
    super(store);
  }

  /**
   * Default constructor.
   */
  public BSloggerOptionFile()
  {
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Distinct type so the slogger option file can be recognised apart from other option files.
   */
  public static final Type TYPE = Sys.loadType(BSloggerOptionFile.class);
}

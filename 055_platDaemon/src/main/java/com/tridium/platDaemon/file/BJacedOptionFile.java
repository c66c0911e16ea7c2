package com.tridium.platDaemon.file;

import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BJacedOptionFile is the daemon option file for jaced.
 */
public class BJacedOptionFile
  extends BDaemonOptionFile
{
  /**
   * Construct with specified store.
   */
  public BJacedOptionFile(BIFileStore store)
  {
    // Content handling comes from the option file base class; this type marks the file as the
    // jaced option file.
    super(store);
  }

  /**
   * Default constructor.
   */
  public BJacedOptionFile()
  {
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Distinct type so the jaced option file can be recognised apart from other option files.
   */
  public static final Type TYPE = Sys.loadType(BJacedOptionFile.class);
}

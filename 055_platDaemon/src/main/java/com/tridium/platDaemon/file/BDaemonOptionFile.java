package com.tridium.platDaemon.file;

import javax.baja.file.BIFileStore;
import javax.baja.file.types.text.BTextFile;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDaemonOptionFile is a text file for an option file of the
 * platform daemon.
 */
public class BDaemonOptionFile
  extends BTextFile
{
  /**
   * Construct with specified store.
   */
  public BDaemonOptionFile(BIFileStore store)
  {
    // The store supplies the file's contents; this class adds no behaviour beyond its type.
    super(store);
  }

  /**
   * Default constructor.
   */
  public BDaemonOptionFile()
  {
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Subclasses register their own types so each kind of daemon option file can be told apart.
   */
  public static final Type TYPE = Sys.loadType(BDaemonOptionFile.class);
}

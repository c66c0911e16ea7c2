package com.tridium.platDaemon.file;

import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPortPropertiesFile is the daemon option file for port properties.
 */
public class BPortPropertiesFile
  extends BDaemonOptionFile
{
  /**
   * Construct with specified store.
   */
  public BPortPropertiesFile(BIFileStore store)
  {
    // Content handling comes from the option file base class; this type marks the file as the port
    // properties file.
    super(store);
  }

  /**
   * Default constructor.
   */
  public BPortPropertiesFile()
  {
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Distinct type so the port properties file can be recognised apart from other option files.
   */
  public static final Type TYPE = Sys.loadType(BPortPropertiesFile.class);
}

package com.tridium.sys;

import java.io.File;
import java.io.InputStream;

/**
 * BootEnv is an interface which the Nre will use to resolve 
 * general environmental items to boot the runtime including
 * finding the bajaHome directory and loading JAR and 
 * properties files.
 *
 */
public interface BootEnv
{

  /**
   * Return whether or not this is a remote instance running locally.
   */
  public boolean isRemote();

  /**
   * Get the home directory for this VM.  Normally this
   * is from the system property "baja.home".
   */
  public File getBajaHome();

  /**
   * Find the module with the specified name.
   */
  public File findModule(String name)
    throws Exception;

  /**
   * Find the timezone database if available, otherwise return null.
   */
  public File findTimeZoneDatabase()
    throws Exception;

  /**
   * Read the input stream for the specified BajaHome relative name.
   * Use "/" as the canonical file separator.  Throw an exception 
   * if the specified name does not exist.
   */
  public InputStream read(String name)
    throws Exception;

}

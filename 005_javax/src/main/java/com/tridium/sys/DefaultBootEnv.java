package com.tridium.sys;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * DefaultBootEnv.
 *
 */
public class DefaultBootEnv
  implements BootEnv
{

  /**
   * Get BajaHome.
   */
  public File getBajaHome()
  {
    String home = System.getProperty("baja.home");
    // The home path must be set and must exist; either failure is fatal.
    if (home == null) Nre.fatal("Missing \"baja.home\" system property");
    // The property may use '/' as separator; it is changed to the local separator.
    File dir = new File(home.replace('/', File.separatorChar));
    if (!dir.exists()) Nre.fatal("Invalid dir for 'baja.home': " + home);
    return dir;
  }

  /**
   * Find the module with the specified name.
   */
  public File findModule(String name)
    throws Exception
  {
    File jar = new File(Nre.bajaHome, 
      "modules" + File.separator + name + ".jar");

    // A .jar takes precedence; .sjar is tried only when the .jar is absent.
    if (!jar.exists())
    {
      File sjar = new File(Nre.bajaHome, 
        "modules" + File.separator + name + ".sjar");
      if (sjar.exists()) return sjar;
    }
    // When neither exists, the missing .jar path is returned, so callers must check that it
    // exists.
    return jar;
  }

  /**
   * Find the timezone database if available, otherwise return null.
   */
  public File findTimeZoneDatabase()
    throws Exception
  {
    File jar = new File(Nre.bajaHome, "lib" + File.separator + "timezones.jar");
    return jar.exists() ? jar : null;
  }

  /**
   * Return whether or not this is a remote instance running locally.
   */
  public boolean isRemote()
  {
    return false;
  }

  /**
   * Read a boot file.
   */
  public InputStream read(String name)
    throws Exception
  {
    // Names use '/' and are resolved relative to bajaHome; a missing file throws
    // FileNotFoundException.
    name = name.replace('/', File.separatorChar);
    return new BufferedInputStream(
      new FileInputStream(new File(Nre.bajaHome, name)));
  }


}

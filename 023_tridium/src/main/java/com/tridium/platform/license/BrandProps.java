package com.tridium.platform.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.baja.log.Log;
import javax.baja.sys.Sys;

/**
 * BrandProps are the settings of the brand this host runs under, which the parts read to
 * tailor what they show and allow ("platform.disableStationCopy", "eas.&lt;brand&gt;.logo", ...):
 * the file lib/brand.properties of the home, read once. A host without the file has no settings,
 * and every get answers its default.
 */
public class BrandProps
{
  /** The brand settings of this host. */
  public static synchronized BrandProps getLocalInstance()
  {
    // The file is read on first use only, so later edits to it are not seen. Synchronized, so only
    // one instance is ever made.
    if (local == null) local = new BrandProps(new File(Sys.getBajaHome(), "lib/brand.properties"));
    return local;
  }

  private BrandProps(File file)
  {
    // A missing file leaves the settings empty and logs nothing.
    if (!file.exists()) return;
    try (InputStream in = new FileInputStream(file))
    {
      props.load(in);
    }
    catch (Exception e)
    {
      // A read failure is logged, not thrown, and may leave the settings partly filled.
      Log.getLog("platform").error("Cannot read " + file, e);
    }
  }

  /** The setting of the key, or def when the brand has none. */
  public String get(String key, String def)
  {
    return props.getProperty(key, def);
  }

  private static BrandProps local;
  private final Properties props = new Properties();
}

package com.tridium.platform.license;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.baja.sys.Sys;

/**
 * BrandProps are the brand's settings of this installation (lib/brand.properties of the home):
 * what the brand allows its tools to do.
 */
public class BrandProps
{
  /** The settings of this home's brand. */
  public static BrandProps getLocalInstance()
  {
    BrandProps p = new BrandProps();
    File f = new File(Sys.getBajaHome(), "lib/brand.properties");
    if (f.isFile())
      try (FileInputStream in = new FileInputStream(f)) { p.props.load(in); }
      catch (Exception e) { /* no brand settings */ }
    return p;
  }

  public String get(String key, String def) { return props.getProperty(key, def); }

  private final Properties props = new Properties();
}

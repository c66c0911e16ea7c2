package com.tridium.install.installable;

import javax.baja.file.BIFileStore;
import javax.baja.file.zip.BZipFile;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDistributionFile is a distribution archive (".dist"): a zip of
 * files with its manifest META-INF/dist.xml, as the backup service
 * writes it.  Its entries are read as those of any zip file.
 */
public class BDistributionFile
  extends BZipFile
{
  /**
   * Wraps the store as a zip file; the manifest is not read or checked here.
   */
  public BDistributionFile(BIFileStore store)
  {
    super(store);
  }

  /**
   * For the type system.
   */
  public BDistributionFile()
  {
  }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BDistributionFile.class);
}

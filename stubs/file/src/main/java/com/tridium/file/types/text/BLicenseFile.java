// Stands in for a part this project does not ship: the file types of the module "file".
package com.tridium.file.types.text;

import javax.baja.file.BIFileStore;
import javax.baja.file.types.text.BXmlFile;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLicenseFile is a license file: an XML document (".license").
 */
public class BLicenseFile
  extends BXmlFile
{
  public BLicenseFile(BIFileStore store)
  {
    super(store);
  }

  public BLicenseFile()
  {
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLicenseFile.class);
}

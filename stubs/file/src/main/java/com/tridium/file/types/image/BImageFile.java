// Stands in for a part this project does not ship: the file types of the module "file".
package com.tridium.file.types.image;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BImageFile is the base of the raster image file types.
 */
public abstract class BImageFile
  extends BDataFile
{
  public BImageFile(BIFileStore store)
  {
    super(store);
  }

  public BImageFile()
  {
  }

  public static final Type TYPE = Sys.loadType(BImageFile.class);

  public Type getType() { return TYPE; }
}

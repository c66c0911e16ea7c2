// Stands in for a part this project does not ship: the file types of the module "file".
package com.tridium.file.types.image;

import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPngFile is a PNG image file (.png).
 */
public class BPngFile
  extends BImageFile
{
  public BPngFile(BIFileStore store)
  {
    super(store);
  }

  public BPngFile()
  {
  }

  public String getMimeType()
  {
    return "image/png";
  }

  public static final Type TYPE = Sys.loadType(BPngFile.class);

  public Type getType() { return TYPE; }
}

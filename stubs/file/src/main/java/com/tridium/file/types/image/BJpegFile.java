// Stands in for a part this project does not ship: the file types of the module "file".
package com.tridium.file.types.image;

import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BJpegFile is a JPEG image file (.jpg, .jpeg).
 */
public class BJpegFile
  extends BImageFile
{
  public BJpegFile(BIFileStore store)
  {
    super(store);
  }

  public BJpegFile()
  {
  }

  public String getMimeType()
  {
    return "image/jpeg";
  }

  public static final Type TYPE = Sys.loadType(BJpegFile.class);

  public Type getType() { return TYPE; }
}

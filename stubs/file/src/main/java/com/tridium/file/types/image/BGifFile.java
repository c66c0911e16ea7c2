// Stands in for a part this project does not ship: the file types of the module "file".
package com.tridium.file.types.image;

import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BGifFile is a GIF image file (.gif).
 */
public class BGifFile
  extends BImageFile
{
  public BGifFile(BIFileStore store)
  {
    super(store);
  }

  public BGifFile()
  {
  }

  public String getMimeType()
  {
    return "image/gif";
  }

  public static final Type TYPE = Sys.loadType(BGifFile.class);

  public Type getType() { return TYPE; }
}

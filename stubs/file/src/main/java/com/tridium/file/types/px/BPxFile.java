// Stands in for a part this project does not ship: the file types of the module "file".
package com.tridium.file.types.px;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPxFile is a px file: a widget tree written as XML (.px).
 */
public class BPxFile
  extends BDataFile
{
  public BPxFile(BIFileStore store)
  {
    super(store);
  }

  public BPxFile()
  {
  }

  public String getMimeType()
  {
    return "text/xml";
  }

  public static final Type TYPE = Sys.loadType(BPxFile.class);

  public Type getType() { return TYPE; }
}

// Stands in for a part this project does not ship: the file types of the module "file".
package com.tridium.file.types.bog;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBogFile is a bog file: a component tree written as XML (.bog), such as a station's
 * config.bog.
 */
public class BBogFile
  extends BDataFile
{
  public BBogFile(BIFileStore store)
  {
    super(store);
  }

  public BBogFile()
  {
  }

  public String getMimeType()
  {
    return "text/xml";
  }

  public static final Type TYPE = Sys.loadType(BBogFile.class);

  public Type getType() { return TYPE; }
}

// Stands in for a part this project does not ship: the file types of the module "file".
package com.tridium.file.types.text;

import javax.baja.file.BIFileStore;
import javax.baja.file.types.text.BXmlFile;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBajadocFile is a bajadoc file: the API documentation of a class,
 * package or module written as XML (".bajadoc").
 */
public class BBajadocFile
  extends BXmlFile
{
  public BBajadocFile(BIFileStore store)
  {
    super(store);
  }

  public BBajadocFile()
  {
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBajadocFile.class);
}

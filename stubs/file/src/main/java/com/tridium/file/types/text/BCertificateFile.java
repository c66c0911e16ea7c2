// Stands in for a part this project does not ship: the file types of the module "file".
package com.tridium.file.types.text;

import javax.baja.file.BIFileStore;
import javax.baja.file.types.text.BXmlFile;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCertificateFile is a certificate file: an XML document (".certificate").
 */
public class BCertificateFile
  extends BXmlFile
{
  public BCertificateFile(BIFileStore store)
  {
    super(store);
  }

  public BCertificateFile()
  {
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertificateFile.class);
}

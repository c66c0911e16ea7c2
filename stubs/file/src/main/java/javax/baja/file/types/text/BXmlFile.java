// Stands in for a part this project does not ship: the file types of the module "file".
package javax.baja.file.types.text;

import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BXmlFile is the file type of XML documents (".xml").
 */
public class BXmlFile
  extends BTextFile
{
  public BXmlFile(BIFileStore store)
  {
    super(store);
  }

  public BXmlFile()
  {
  }

  public String getMimeType() { return "text/xml"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BXmlFile.class);
}

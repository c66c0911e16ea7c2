// Stands in for a part this project does not ship: the file types of the module "file".
package javax.baja.file.types.text;

import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixFile is the file type of oBIX XML documents (".obix").
 */
public class BObixFile
  extends BXmlFile
{
  public BObixFile(BIFileStore store)
  {
    super(store);
  }

  public BObixFile()
  {
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixFile.class);
}

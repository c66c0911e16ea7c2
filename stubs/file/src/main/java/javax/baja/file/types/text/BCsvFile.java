// Stands in for a part this project does not ship: the file types of the module "file".
package javax.baja.file.types.text;

import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCsvFile is the file type of comma separated values (".csv").
 */
public class BCsvFile
  extends BTextFile
{
  public BCsvFile(BIFileStore store)
  {
    super(store);
  }

  public BCsvFile()
  {
  }

  public String getMimeType() { return "text/csv"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCsvFile.class);
}

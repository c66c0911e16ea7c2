// Stands in for a part this project does not ship: the file types of the module "file".
package javax.baja.file.types.text;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTextFile is the file type of plain text (".txt"), and the base of text file types.
 */
public class BTextFile
  extends BDataFile
{
  public BTextFile(BIFileStore store)
  {
    super(store);
  }

  public BTextFile()
  {
  }

  public String getMimeType() { return "text/plain"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextFile.class);
}

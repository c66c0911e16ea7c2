// Stands in for a part this project does not ship: the file types of the module "file".
package javax.baja.file.types.text;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHtmlFile is the file type of HTML documents (".html", ".htm").
 */
public class BHtmlFile
  extends BDataFile
{
  public BHtmlFile(BIFileStore store)
  {
    super(store);
  }

  public BHtmlFile()
  {
  }

  public String getMimeType() { return "text/html"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHtmlFile.class);
}

// Stands in for a part this project does not ship: the file types of the module "file".
package javax.baja.file.types.text;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCssFile is the file type of style sheets (".css").
 */
public class BCssFile
  extends BDataFile
{
  public BCssFile(BIFileStore store)
  {
    super(store);
  }

  public BCssFile()
  {
  }

  public String getMimeType() { return "text/css"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCssFile.class);
}

// Stands in for a part this project does not ship: the file types of the module "file".
package javax.baja.file.types.text;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BJavascriptFile is the file type of scripts (".js").
 */
public class BJavascriptFile
  extends BDataFile
{
  public BJavascriptFile(BIFileStore store)
  {
    super(store);
  }

  public BJavascriptFile()
  {
  }

  public String getMimeType() { return "application/javascript"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJavascriptFile.class);
}

// Stands in for a part this project does not ship: the file types of the module "file".
package javax.baja.file.types.image;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSvgFile is the file type of Scalable Vector Graphics
 * images (".svg").
 */
public class BSvgFile
  extends BDataFile
{
  public BSvgFile(BIFileStore store)
  {
    super(store);
  }

  public BSvgFile()
  {
  }

  public String getMimeType() { return "image/svg+xml"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSvgFile.class);
}

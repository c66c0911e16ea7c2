// Stands in for a part this project does not ship: the file types of the module "file".
package javax.baja.file.types.video;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVideoFile is the file type of video files (".mp4").
 */
public class BVideoFile
  extends BDataFile
{
  public BVideoFile(BIFileStore store)
  {
    super(store);
  }

  public BVideoFile()
  {
  }

  public String getMimeType() { return "video/mp4"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoFile.class);
}

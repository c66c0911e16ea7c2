// Stands in for a part this project does not ship: the file types of the module "file".
package javax.baja.file.types.audio;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAudioFile is the file type of audio files (".mp3").
 */
public class BAudioFile
  extends BDataFile
{
  public BAudioFile(BIFileStore store)
  {
    super(store);
  }

  public BAudioFile()
  {
  }

  public String getMimeType() { return "audio/mpeg"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAudioFile.class);
}

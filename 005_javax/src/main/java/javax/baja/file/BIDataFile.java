package javax.baja.file;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDataFile is a file which holds data (not a directory).
 */
public interface BIDataFile
  extends BIFile
{
  /**
   * The Type of this interface, loaded through Sys at initialization.
   */
  public static final Type TYPE = Sys.loadType(BIDataFile.class);
}

package javax.baja.file;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDirectory is a file which contains other files.
 */
public interface BIDirectory
  extends javax.baja.nav.BINavNode
{
  /**
   * The Type of this interface, loaded through Sys at initialization.
   */
  public static final Type TYPE = Sys.loadType(BIDirectory.class);

  /**
   * List the files in the directory.
   */
  public BIFile[] listFiles();
}

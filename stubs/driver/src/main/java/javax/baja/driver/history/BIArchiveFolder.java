// Stands in for a part this project does not ship (javax.baja.driver.history).
package javax.baja.driver.history;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIArchiveFolder holds history imports and exports: a device's history
 * extension or a folder inside it.
 */
public interface BIArchiveFolder
  extends BInterface
{
  /** The history extension the descriptors belong to. */
  public BHistoryDeviceExt getDeviceExt();

  /** The type of the folders made inside this one. */
  public Type getArchiveFolderType();

  public static final Type TYPE = Sys.loadType(BIArchiveFolder.class);
}

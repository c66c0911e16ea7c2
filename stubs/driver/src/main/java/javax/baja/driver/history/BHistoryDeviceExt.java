// Stands in for a part this project does not ship (javax.baja.driver.history).
package javax.baja.driver.history;

import javax.baja.driver.util.BDescriptorDeviceExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryDeviceExt is the device extension that holds the history imports
 * and exports of a device (in archive folders too).
 */
public abstract class BHistoryDeviceExt
  extends BDescriptorDeviceExt
  implements BIArchiveFolder
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryDeviceExt.class);

  /** The type of the imports of this driver, or null when it has none. */
  public abstract Type getImportDescriptorType();

  /** The type of the exports of this driver, or null when it has none. */
  public abstract Type getExportDescriptorType();

  /** True when plain archive folders may hold this driver's descriptors. */
  public boolean supportsGenericArchiveFolder() { return false; }

  public BHistoryDeviceExt getDeviceExt() { return this; }

  public Type getArchiveFolderType() { return BArchiveFolder.TYPE; }
}

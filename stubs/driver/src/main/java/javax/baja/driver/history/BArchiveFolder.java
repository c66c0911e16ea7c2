// Stands in for a part this project does not ship (javax.baja.driver.history).
package javax.baja.driver.history;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BArchiveFolder groups history imports and exports inside a device's
 * history extension.
 */
public class BArchiveFolder
  extends BComponent
  implements BIArchiveFolder
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BArchiveFolder.class);

  public BHistoryDeviceExt getDeviceExt()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BHistoryDeviceExt) return (BHistoryDeviceExt)p;
    return null;
  }

  public Type getArchiveFolderType()
  {
    BHistoryDeviceExt ext = getDeviceExt();
    return ext == null ? TYPE : ext.getArchiveFolderType();
  }

  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BIArchiveFolder;
  }
}

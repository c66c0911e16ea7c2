// Stands in for a part this project does not ship (javax.baja.driver.history).
package javax.baja.driver.history;

import javax.baja.driver.util.BDescriptor;
import javax.baja.history.BHistoryId;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BArchiveDescriptor moves one history between the station's history
 * database and a device: historyId names the history on this side.
 */
public abstract class BArchiveDescriptor
  extends BDescriptor
{
  public static final Property historyId = newProperty(Flags.SUMMARY, BHistoryId.NULL, null);
  public BHistoryId getHistoryId() { return (BHistoryId)get(historyId); }
  public void setHistoryId(BHistoryId v) { set(historyId, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BArchiveDescriptor.class);

  /** Archive descriptors live in archive folders. */
  public boolean isParentLegal(javax.baja.sys.BComponent parent)
  {
    return parent instanceof BIArchiveFolder;
  }
}

// Stands in for a part this project does not ship (javax.baja.driver.history).
package javax.baja.driver.history;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryExport copies a history of this station (historyId) to its device;
 * the driver's doExecute does the copying.
 */
public abstract class BHistoryExport
  extends BArchiveDescriptor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryExport.class);
}

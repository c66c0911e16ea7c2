// Stands in for a part this project does not ship (javax.baja.driver.ui.history).
package javax.baja.driver.ui.history;

import javax.baja.history.BHistoryDevice;
import javax.baja.history.BIHistory;
import javax.baja.workbench.mgr.MgrColumn;

/**
 * HistoryColumn is a column of the learn table of a history manager, whose discoveries are
 * history devices and their histories: the device's name or the history's id, or the history's
 * record type.
 */
class HistoryColumn
  extends MgrColumn
{
  static MgrColumn[] make()
  {
    return new MgrColumn[] { new HistoryColumn("History", false), new HistoryColumn("Record Type", true) };
  }

  HistoryColumn(String displayName, boolean recordType)
  {
    super(displayName, 0);
    this.recordType = recordType;
  }

  public Object get(Object row)
  {
    if (row instanceof BIHistory)
    {
      BIHistory h = (BIHistory)row;
      return recordType ? String.valueOf(h.getConfig().getRecordType()) : String.valueOf(h.getId());
    }
    if (row instanceof BHistoryDevice) return recordType ? "" : ((BHistoryDevice)row).getDeviceName();
    return String.valueOf(row);
  }

  private final boolean recordType;
}

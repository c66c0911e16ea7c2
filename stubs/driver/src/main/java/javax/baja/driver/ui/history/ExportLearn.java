// Stands in for a part this project does not ship (javax.baja.driver.ui.history).
package javax.baja.driver.ui.history;

import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistorySpace;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrLearn;

/**
 * ExportLearn discovers the histories of this station that may be exported:
 * getDiscovery lists them for the folder shown.
 */
public abstract class ExportLearn
  extends MgrLearn
{
  public ExportLearn(BAbstractManager manager)
  {
    super(manager);
  }

  /** The history devices of this station's history space, for the history extension or folder shown. */
  public Object[] getDiscovery(BComponent content)
  {
    BHistorySpace space = (BHistorySpace)BOrd.make("local:|history:").get();
    BHistoryDevice[] devices = space.listDevices();
    return devices == null ? new Object[0] : devices;
  }

  /** The columns of a discovered history device or history: its name or id, and the record type. */
  protected MgrColumn[] makeColumns()
  {
    return HistoryColumn.make();
  }
}

// Stands in for a part this project does not ship (javax.baja.driver.ui.history).
package javax.baja.driver.ui.history;

import javax.baja.sys.BComponent;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrLearn;

/**
 * HistoryLearn discovers the histories of the device that may be imported:
 * getDiscovery lists them for the folder shown.
 */
public abstract class HistoryLearn
  extends MgrLearn
{
  public HistoryLearn(BAbstractManager manager)
  {
    super(manager);
  }

  /** The histories of the device, for the history extension or folder shown. */
  public abstract Object[] getDiscovery(BComponent content);
}

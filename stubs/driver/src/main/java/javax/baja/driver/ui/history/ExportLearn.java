// Stands in for a part this project does not ship (javax.baja.driver.ui.history).
package javax.baja.driver.ui.history;

import javax.baja.sys.BComponent;
import javax.baja.workbench.mgr.BAbstractManager;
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

  /** The histories of this station, for the history extension or folder shown. */
  public abstract Object[] getDiscovery(BComponent content);
}

// Stands in for a part this project does not ship (javax.baja.driver.ui.history).
package javax.baja.driver.ui.history;

import javax.baja.sys.BComponent;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrTypeInfo;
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

  /** A discovered history device is a group: it is added as nothing itself. */
  public MgrTypeInfo[] toTypes(Object discovery)
  {
    return new MgrTypeInfo[0];
  }

  /** The lexicon of the history part, for the columns of history managers. */
  protected static final Lexicon histLex = Lexicon.make("history");

  /** The columns of a discovered history device or history: its name or id, and the record type. */
  protected MgrColumn[] makeColumns()
  {
    return HistoryColumn.make();
  }
}

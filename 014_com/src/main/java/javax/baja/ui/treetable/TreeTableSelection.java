/*
 * Table selection for BTreeTable whose subject is a TreeTableSubject, so callers also get the
 * selected nodes.
 */
package javax.baja.ui.treetable;

import javax.baja.ui.table.TableSelection;
import javax.baja.ui.table.TableSubject;

/**
 * The TreeTableSelection class used internally by BTreeTable widget.
 *
 */

public class TreeTableSelection
  extends TableSelection
{
  public final BTreeTable getTreeTable() { return (BTreeTable)getTable(); }
  public final TreeTableModel getTreeTableModel() { return getTreeTable().model; }
  /**
   * The selected rows are turned into nodes through the tree model inside TreeTableSubject.
   */
  public TableSubject getSubject(int active) { return new TreeTableSubject(getTreeTable(), getRows(), active); }
}

package javax.baja.ui.treetable;

import javax.baja.ui.table.TableSubject;

/**
 * The TreeTableSubject represents the selection of the subject.
 * The subject may explicitly be a list of BObject's which is the 
 * value returned by TreeTableModel.getSubject().  With a hierarchical
 * model, a subject may also return the TreeTableNode's for the
 * selected nodes.
 *
 */
public class TreeTableSubject
  extends TableSubject
{
  public BTreeTable getTreeTable() { return (BTreeTable)getTable(); }

  public TreeTableNode[] getNodes()
  {
    // Cloning keeps callers from changing this array, though the nodes themselves are shared.
    return nodes.clone();
  }

  public TreeTableNode getNode(int index)
  {
    return nodes[index];
  }

  public TreeTableNode getActiveNode()
  {
    return activeNode;
  }

  public TreeTableSubject(BTreeTable table, int[] rows)
  {
    // An active index of -1 means there is no active row.
    this(table, rows, -1);
  }

  public TreeTableSubject(BTreeTable table, int[] rows, int active)
  {
    super(table, rows, active);
    TreeTableModel model = table.getTreeTableModel();
    nodes = new TreeTableNode[rows.length];
    for (int i=0; i<nodes.length; ++i)
      nodes[i] = model.rowToNode(rows[i]);
    // From the two-argument constructor, active is -1, and that is passed to rowToNode as is.
    activeNode = model.rowToNode(active);
  }

  private TreeTableNode[] nodes;
  private TreeTableNode activeNode;
}

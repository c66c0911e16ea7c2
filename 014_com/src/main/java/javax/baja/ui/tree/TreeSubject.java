package javax.baja.ui.tree;

import javax.baja.ui.Subject;

/**
 * Subject for tree nodes and activations.
 */
public class TreeSubject
    extends Subject
{

  /**
   * Converts each node to its subject, keeping array order and length; null entries map to null.
   */
  static Object[] map(TreeNode[] nodes)
  {
    Object[] res = new Object[nodes.length];
    for (int i = 0; i < res.length; i++)
      res[i] = map(nodes[i]);
    return res;
  }

  static Object map(TreeNode node)
  {
    if (node == null) return null;
    return node.getSubject();
  }

  /**
   *
   * @return the Tree which the TreeSubject is organized by
   */
  public BTree getTree()
  {
    return tree;
  }

  /**
   * Returns an array of TreeNodes (not the subjects)
   * @return an array of TreeNodes
   */
  public TreeNode[] getNodes()
  {
    // A copy is returned so callers cannot alter the array this subject holds.
    return nodes.clone();
  }

  public TreeNode getNode(int index)
  {
    return nodes[index];
  }

  /**
   * Returns the active node of a TreeSubject.
   * @return the active node of a TreeSubject.
   */
  public TreeNode getActiveNode()
  {
    return activeNode;
  }

  public TreeSubject(BTree tree, TreeNode[] nodes)
  {
    this(tree, nodes, null);
  }

  public TreeSubject(BTree tree, TreeNode[] nodes, TreeNode activeNode)
  {
    // The base class gets the mapped subjects, while this class keeps the original nodes for
    // getNodes and getActiveNode.
    super(map(nodes), map(activeNode));
    this.tree = tree;
    this.nodes = nodes;
    this.activeNode = activeNode;
  }

  private BTree tree;
  private TreeNode[] nodes;
  private TreeNode activeNode;
}

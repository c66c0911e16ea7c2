package com.tridium.eas.ui.widgets;

import com.tridium.eas.api.DataPoint;

import javax.swing.tree.TreeNode;

/**
 * Leaf node showing DataPoint info
 */
public class DataPointTreeNode extends FilterTreeNode
{
  private DataPoint dataPoint;
  private String dpName;

  /** Public constructor
   * @param dataPoint the DataPoint Object to display
   */
  public DataPointTreeNode(DataPoint dataPoint, FilterTreeNode parent, DbObjectValidator val)
  {
    super(dataPoint, parent, val);

    this.dataPoint = dataPoint;
  }

  /** Text to show for the tree node
   */
  public String getNodeText()
  {
    // The name is cached on first use; later changes to the DataPoint's description are not picked
    // up.
    if (dpName == null)
    {
      try
      {
        dpName = dataPoint.getDescr().trim();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        // On any failure "Error" is cached, so the lookup is not retried for this node.
        dpName = "Error";
      }
    }
    return dpName;
  }

  /** Get the current children for this node.  Since this is a leaf node, we'll always return
   * a 0-length array.
   */
  protected TreeNode[] getChildren()
  {
    // A new empty array on each call, so the node never exposes children.
    return new TreeNode[0];
  }

  /** We require no loading of children for this node
   */
  public void reload()
  {
  }

  public boolean isLoaded() {return true;}

  /** DataPoints are leaves in a graph, so they must not allow children
   */
  public boolean getAllowsChildren()
  {
    return false;
  }

  /** Leaf
   */
  public boolean isLeaf()
  {
    return true;
  }
}

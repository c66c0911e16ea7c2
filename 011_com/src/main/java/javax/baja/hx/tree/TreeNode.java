package javax.baja.hx.tree;

import java.util.ArrayList;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.sys.Context;

/**
 * TreeNode.
 *
 *
 */
public abstract class TreeNode  
{
////////////////////////////////////////////////////////////////
//Abstract
////////////////////////////////////////////////////////////////
  
  /**
   * Get the human-readable text description of this node.
   */
  public abstract String getText(Context cx);
  
  /**
   * Get the icon associated with this node.
   */
  public abstract BImage getIcon();
  
  /**
   * Get the hyperlink target ord associated with this node.
   */
  public abstract BOrd getHyperlink();
  
  /**
   * Get the number of child nodes under this node.
   */
  public abstract int getChildCount();

  /**
   * Get the child node at the specified index. Important: 
   * the index must really exist, that is must be a value
   * between zero and getChildCount() - 1.
   */
  public abstract TreeNode getChild(int index);
  
  
  
////////////////////////////////////////////////////////////////
//Defaults
////////////////////////////////////////////////////////////////
  
  /**
   * Is this node a leaf, that is are there no children beneath it.
   */
  public boolean isLeaf()
  {
    // Leaf status derives only from getChildCount, so subclasses overriding one should keep the
    // other consistent.
    return !hasChildren();
  }
  
  /**
   * Are there any children beneath this node.
   */
  public boolean hasChildren()
  {
    return getChildCount() != 0;
  }  
  
  /**
   * Get the index of the specified child.  Return
   * -1 if it is not a child of this node. By default
   * this just examines the result of getChildCount and
   * getChild.
   */
  public int getChildIndex(TreeNode node)
  {
    // Identity comparison; returns the first match if the same node appears twice.
    int count = getChildCount();
    for(int i=0; i<count; ++i)
    {
      if(getChild(i) == node) return i;
    }
    return -1;
  }
  
  /**
   * Get the parent of this node, or null if this node is a root.
   */
  public TreeNode getParent()
  {
    return parent;
  }
  
  /**
   * Return true if this node is a descendant of the
   * specified node, or if the specified node is null.
   */
  public boolean isDescendantOf(TreeNode node)
  {
    // Starts at the parent, so a node is not its own descendant. A null argument walks to the root
    // and returns true.
    TreeNode p = getParent();
    while( (p != null) && (p != node) )
    {
      p = p.getParent();
    }
    // Here p is either node or null; both equal node only when the walk found it or node was null.
    return (p == node);
  }
  
  /**
   * Return the path to this node from its root (inclusive).
   */
  public TreeNode[] getPathFromRoot()
  {
    // Nodes are collected child first, then reversed below so index 0 is the root and the last
    // entry is this node. For a node two levels deep the result has size 3.
    ArrayList path = new ArrayList(4);
    path.add(this);
    TreeNode p = getParent();
    while(p != null)
    {
      path.add(p);
      p = p.getParent();
    }
    int size = path.size();
    TreeNode[] a = new TreeNode[size];
    for(int i=0; i<size; ++i)
    {
      // Reverses the list: a[0] gets the last added entry, the root.
      a[i] = (TreeNode) path.get(size-i-1);
    }
    return a;    
  }
  

////////////////////////////////////////////////////////////////
//Constructors
////////////////////////////////////////////////////////////////
  
  /**
   * Constructor.
   */
  public TreeNode(TreeModel model, TreeNode parent)
  {
    this.model = model;
    this.parent = parent;   
  }

  public TreeNode(TreeModel model)
  {
    this.model = model;
  }

  /**
   * The model stays null with this constructor and the parent stays null with the model-only one;
   * such nodes count as roots.
   */
  public TreeNode(TreeNode parent)
  {
    this.parent = parent;
  }

////////////////////////////////////////////////////////////////
//Attributes
////////////////////////////////////////////////////////////////
  
  private TreeModel model;
  private TreeNode parent;
}

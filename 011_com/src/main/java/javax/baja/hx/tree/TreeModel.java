package javax.baja.hx.tree;

/**
 * TreeModel.
 *
 *
 */
public abstract class TreeModel  
{
////////////////////////////////////////////////////////////////
//Accessors
////////////////////////////////////////////////////////////////
  
  /**
   * Get the root node count.
   */
  public abstract int getRootCount();
  
   /**
   * Get the root node at the specified
   * index.
   */
  public abstract TreeNode getRoot(int index);
    
  /**
   * Get the index of the specified root,
   * or -1 if it is not a root of the tree.
   */
  public int getRootIndex(TreeNode node)
  {
    // Compares by identity, not equals, so an equal but distinct node yields -1.
    int count = getRootCount();
    for(int i=0; i<count; ++i)
    {
      if(getRoot(i) == node) return i;
    }
    return -1;
  }    
}

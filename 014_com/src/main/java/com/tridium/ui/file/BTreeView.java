/*
 * A tree widget over one BSpace that shows only directories and non-file nav nodes. Each node
 * builds its children lazily on first use and caches them in kids. It works with a
 * FileChooserModel: scrollToVisible follows the model's space and directory, rebuilding the tree
 * when the space changes and walking the nav path to select the matching node. When the selector
 * flag is on, a mouse selection writes the node's file into the model's selection, and the select
 * action also chooses it.
 */
package com.tridium.ui.file;

import java.util.ArrayList;

import javax.baja.file.BFileSpace;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavRoot;
import javax.baja.space.BSpace;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeController;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;

public class BTreeView extends BTree
{
  public void scrollToVisible(BINavNode node)
  {
    // The tree shows one space at a time, so a change of space in the file model replaces the
    // whole tree model.
    if (model.root.space != fileModel.getSpace())
    {
      model = new Model(fileModel.getSpace());
      setModel(model);
      relayout();
    }
    
    // Collect the path from the node up to the top of the nav tree
    ArrayList v = new ArrayList();
    // Collects the node and each nav ancestor, so the list goes from the node up to its topmost
    // ancestor.
    while(node != null)
    {
      v.add(node);
      BINavNode parent = node.getNavParent();
      if (parent instanceof BINavNode)
        node = parent;
      else
        node = null;
    }
    
    Node n = (Node)model.root;
    // Walks from the topmost entry down, moving into the child whose nav name matches and skipping
    // BNavRoot. Entries with no match leave n where it is. For a path space, then a, then b, the
    // space matches nothing under the root, then a and then b are matched.
    for(int loop = v.size()-1; loop >= 0; loop--)
    {
      for(int nodes = 0; nodes < n.getChildCount(); nodes++)
      {
        if (((BINavNode)v.get(loop)).getNavName().equals(((Node)n.getChild(nodes)).file.getNavName()) && !(v.get(loop) instanceof BNavRoot))
        {
          n = (Node)n.getChild(nodes);
          break;
        }
      }
    }
    
    // Selects only a new node that holds a file. Root passes null as its file, so a walk that
    // stops at the root selects nothing.
    if ((getSelection().getNode() != n) && (n.file instanceof BIFile))
    {
      scrollNodeToVisible(n);
      getSelection().select(n);
      
      if (getSelector())
      {
        fileModel.deselectAll();
        fileModel.select((BIFile)n.file);
      }
        
      n.setExpanded(true);
    }
  }

  public BINavNode getFileForNode(TreeNode node)
  {
    // For a Root this returns null, since Root passes null as its file.
    if ((node == null) || !(node instanceof Node))
      return null;

    return ((Node)node).file;
  }

  FileChooserModel fileModel;
  Model model;
  boolean selector;

  public boolean getSelector()
  {
    return selector;
  }

  public void setSelector(boolean on)
  {
    selector = on;
  }

////////////////////////////////////////////////////////////////
   
  class Model extends TreeModel
  {
    /**
     * The model always has exactly one root, built from the space.
     */
    public int getRootCount() { return 1; }
    public TreeNode getRoot(int n) { return root; }

/*- Construction -*/

    public Model(BSpace space)
    {
      super();
      root = new Root(this, space);
      root.setExpanded(true);
    }
 
/*- Instance fields -*/

    Root root;
  }

////////////////////////////////////////////////////////////////
   
  class Root extends Node
  {
    public String getText() { return space.getNavDisplayName(null); }
    public BImage getIcon() { return BImage.make(space.getNavIcon()); }
    public Object getSubject() { return space; }

    public boolean hasChildren()
    {
      // Reports children until they are loaded, so drawing the expander does not force a listing;
      // after loading, the real count decides.
      if (kids == null) return true;
      return kids.length > 0;
    }
    
    public int getChildCount()
    {
      // getChild(-1) fills the kids cache without returning a node.
      if (kids == null) getChild(-1);
      return kids.length;
    }
      
    public TreeNode getChild(int n)
    {
      if (kids == null)
      {
        // Keep directories and non-file nodes only
        BINavNode[] navKids = space.getNavChildren();
        ArrayList v = new ArrayList();
        for(int loop = 0; loop < navKids.length; loop++)
        {
          // Directories and non-file nav nodes are kept; plain files are dropped from the tree.
          if (navKids[loop] instanceof BIDirectory)
            v.add(navKids[loop]);
          else if (!(navKids[loop] instanceof BIFile))
            v.add(navKids[loop]);
        }
        
        kids = new Node[v.size()];
        for(int loop = 0; loop < v.size(); loop++)
          kids[loop] = new Node(this, (BINavNode)v.get(loop));
      }
      // An index of -1 only loads the cache; any other index outside kids throws
      // ArrayIndexOutOfBoundsException.
      return n == -1 ? null : kids[n];
    }
    
/*- Construction -*/

    public Root(TreeModel model, BSpace space)
    {
      super(model, null);
      this.space = space;
    }
 
/*- Instance fields -*/

    BSpace space;
    Node[] kids;
  }

////////////////////////////////////////////////////////////////
   
  public class Node extends TreeNode
  {
    public String getText() { return file.getNavDisplayName(null); }

    public BImage getIcon() { return BImage.make(file.getNavIcon()); }

    public Object getSubject() { return file; }

    public boolean hasChildren()
    {
      if (kids == null) return true;
      return kids.length > 0;
    }
    
    public int getChildCount()
    {
      if (kids == null) getChild(-1);
      return kids.length;
    }
      
    public TreeNode getChild(int n)
    {
      if (kids == null)
      {
        // Keep directories and non-file nodes only
        BINavNode[] navKids = file.getNavChildren();
        // Same filter as Root.getChild, applied to this node's nav children.
        ArrayList v = new ArrayList();
        for(int loop = 0; loop < navKids.length; loop++)
        {
          if (navKids[loop] instanceof BIDirectory)
            v.add(navKids[loop]);
          else if (!(navKids[loop] instanceof BIFile))
            v.add(navKids[loop]);
        }
        
        kids = new Node[v.size()];
        for(int loop = 0; loop < v.size(); loop++)
          kids[loop] = new Node(this, (BINavNode)v.get(loop));
      }
      return n == -1 ? null : kids[n];
    }
    
/*- Construction -*/

    public Node(TreeModel model, BINavNode file)
    {
      super(model);
      this.file = file;
    }

    public Node(TreeNode parent, BINavNode file)
    {
      super(parent);
      this.file = file;
    }

/*- Instance fields -*/

    BINavNode file;
    Node[] kids;
  }

////////////////////////////////////////////////////////////////

  class Controller extends TreeController
  {
    
/*- Actions -*/

    protected void mouseSelection(TreeNode n, BMouseEvent event)
    {     
      super.mouseSelection(n, event);
      
      // Tree clicks change the file model's selection only when the selector flag is on.
      if ((n != null) && getSelector())
      {
        BINavNode f = null;
        
        if (n instanceof Root)
        {
          BSpace s = ((Root)n).space;
          // A root whose space type is fox:FoxFileSpace maps to the file found at path "^"; other
          // roots leave the model's selection unchanged.
          if (s.getType().toString().equals("fox:FoxFileSpace"))
          {
            f = ((BFileSpace)s).findFile(new FilePath("^"));
          }
        }
        else
          f = ((Node)n).file;
        
        if (f instanceof BIFile)
        {
          fileModel.deselectAll();
          fileModel.select((BIFile)f);
        }
      }
    }
    
    protected void doSelectAction(TreeNode n, double x, double y)
    {     
      // Root is a Node too, so the cast also works for the root, whose file is null and therefore
      // not chosen.
      BINavNode f = ((Node)n).file;
      
      if (getSelector() && (f instanceof BIFile))
      {
        fileModel.deselectAll();
        fileModel.select((BIFile)f);
        // Choosing goes through the file model's support; in BNDirectoryChooser that closes the
        // dialog.
        fileModel.chooseSelectedFiles();
      }
    }
    
/*- Construction -*/

    Controller()
    {
    }

  }
  
  public BTreeView(FileChooserModel fileModel)
  {
    this.fileModel = fileModel;
    // The tree starts on the model's current space, with the selector flag off until the owner
    // turns it on.
    model = new Model(fileModel.getSpace());
    setModel(model);
    setController(new Controller());
    setSelector(false);
  }
  
  /**
   * Leaves the file model and tree model unset.
   */
  public BTreeView()
  {
  }

////////////////////////////////////////////////////////////////
// Reflection
////////////////////////////////////////////////////////////////

  /**
   * @return the BTreeView Type.
   */
  public Type getType() { return TYPE; }

  /**
   * Type
   */
  public static final Type TYPE = Sys.loadType(BTreeView.class);
}

/*
 * Tree table for a learn pane: it shows the learn's roots as nodes and loads each node's children
 * on first access. Nodes are matched to discovery objects by identity, so a refresh keeps the
 * nodes that already exist. Columns marked unseen are hidden by a DynamicTableModel, and sort and
 * column indexes are converted back to root indexes. Sorting is recursive, but only over children
 * that are already loaded. Icons are cached per node until myResetIcons clears them, and dragging
 * builds an image and a label for each selected row.
 */
package com.tridium.obix.driver.ui;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BImage;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.transfer.SimpleDragRenderer;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.ui.treetable.TreeTableModel;
import javax.baja.ui.treetable.TreeTableNode;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.BLearnTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrLearn;

public class BObixLearnTable
  extends BLearnTable
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixLearnTable.class);

  public BObixLearnTable() {}
  public BObixLearnTable(MgrLearn learn)
  {
    super(learn);
    this.manager = learn.getManager();
    this.learn = learn;
    // Columns are taken once from the learn, and MyNode reads its values from this array by root
    // column index.
    this.cols  = learn.getColumns();

    MyModel tree = new MyModel();
    
    
    this.treeTableModel = tree;
    this.dynamicModel = new DynamicTableModel(this.treeTableModel);
    
    //Show the columns that are not UNSEEN
    for (int x=0; x<cols.length; ++x)
      dynamicModel.setShowColumn(x, !cols[x].isUnseen());
    setModel(dynamicModel);
  }

  public MgrColumn columnIndexToMgrColumn(int x)
  {
    // Converts a visible column index to its root index; with column 1 unseen, visible index 1
    // maps to root column 2.
    int root = dynamicModel.toRootColumnIndex(x);
    return learn.getColumns()[root];
  }
  
////////////////////////////////////////////////////////////////
//  Utility methods used by other code
////////////////////////////////////////////////////////////////

  /**
   *  Return the object at a row in the table.
   */
  public Object getObjectAt(int rowIndex)
  {
    // Returns the node's discovery object, or null when no node is at that row.
    MyNode node = (MyNode) treeTableModel.rowToNode(rowIndex);
    if (node != null)
      return node.discovery;
    else return null;
  }

////////////////////////////////////////////////////////////////
// DragRenderer
////////////////////////////////////////////////////////////////
  /**
   * Start a drag out of the component using the
   * specified mouse event as the gesture on a
   * mouse motion gesture.
   */
  public void mouseDragStarted(BMouseEvent e)
  {
    int[] rows = getSelection().getRows();
    // A drag starts only when rows are selected and the pointer is on one of them; anything else
    // is ignored.
    if (rows.length == 0) return;

    // check that we are on a selected row
    int row = getRowAt(e.getY());
    boolean ok = false;
    for (int i=0; i<rows.length; ++i)
      if (row == rows[i]) { ok=true; break; }
    if (!ok) return;

    BImage[] images = new BImage[rows.length];
    String[] labels = new String[rows.length];
    for (int i=0; i<rows.length; ++i)
    {
      int x = rows[i];
      MyNode node = (MyNode)treeTableModel.rowToNode(x);
      images[i] = node.getIcon();
      // The drag label is the node's value in root column 0, turned into a string by
      // concatenation.
      labels[i] = node.getValueAt(0)+"";
    }

    SimpleDragRenderer render = new SimpleDragRenderer(images, labels);
    render.font = Theme.table().getCellFont();

    TransferEnvelope trans =
      TransferEnvelope.make("dragFromLearn:" + getManager().hashCode());
    startDrag(e, trans, render);
  }
  /**
   * Use this method if the icons need to be reset
   */
  void myResetIcons()
  {
    
    // Walks every loaded node from the roots down and clears its cached icon, so getIcon works the
    // icon out again.
    MyNode[] roots = treeTableModel.roots;    
    for (int x=0; x<roots.length; ++x)
    {
      myResetIcons(roots[x]);
    }     
    repaint();
  }
  void myResetIcons(MyNode node)
  {
    // Children that were never loaded have no nodes, so nothing below them needs clearing.
    node.icon = null;
    if (node.children != null)
    {
      for (int x=0; x<node.children.length; ++x)
        myResetIcons(node.children[x]);
    }        
  }
  /// Utility method to sort Discoveries
  static MyNode[] sort(MyNode[] oldArray, int sortColumn, boolean ascending)
  {
     // Works on a clone, so the array passed in keeps its order.
     MyNode[] array = oldArray.clone();
     Object[] keys = new Object[array.length];
     for (int i=0; i<keys.length; i++)
       keys[i] = array[i].getValueAt(sortColumn);
     // The keys are the node values in the sort column, and SortUtil reorders the nodes in step
     // with them; for keys B, A, C ascending, the nodes come out in order A, B, C.
     SortUtil.sort(keys, array, ascending);
  
     // now do any children
     for (int i=0; i<array.length; ++i)
     {
       // The static counter tracks how deep the recursion is and stops sorting when it passes
       // MAX_SORT_DEPTH; the nodes left at that level keep their current child order.
       sortDepth++;
       
       if (sortDepth > MAX_SORT_DEPTH)
       {
         System.out.println("BObixLearnTable:max sort depth reached!!");
         break;
       }
       MyNode child = array[i];
       MyNode[] kids = child.children;
       // Only children that are already loaded and number more than one get sorted; children that
       // are never expanded stay unloaded.
       if (kids != null && kids.length > 1)
         child.children = sort(kids, sortColumn, ascending);
       sortDepth--;     
     }
  
     return array;
  }  
  public class MyModel
    extends TreeTableModel
  {

    final BObixLearnTable table;

    private final void initRoots()
    {
      roots = new MyNode[0];
    }

    public MyModel() { table = BObixLearnTable.this; initRoots(); }


    public void updateTreeTable(boolean keepExpanded)
    {
      
      BWbShell shell = table.getManager().getWbShell();
      shell.enterBusy();
      try
      {
        // Rebuilds the roots from the learn, reusing the existing node for the same discovery
        // object so its loaded children and cached icon stay.
        Object[] mudRoots = table.learn.getRoots();
        MyNode[] roots = new MyNode[mudRoots.length];
        for (int i=0; i<roots.length; i++)
        {
          MyNode node = discoveryToRoot(mudRoots[i]);
          if (node == null)
            node = table.new MyNode(this, mudRoots[i]);
          roots[i] = node;
        }
        // getSortColumn is a visible index, so it is converted to a root index before sorting; a
        // negative result means no sort is applied.
        int sortCol = table.dynamicModel.toRootColumnIndex(table.getSortColumn());
        if (sortCol >= 0)
          roots = BObixLearnTable.sort( roots,  sortCol,  table.isSortAscending());
        this.roots = roots;
        super.updateTreeTable(keepExpanded);
      }
      finally
      {
        // The shell leaves the busy state even if the rebuild throws.
        shell.exitBusy();
      }
    }

    public int getRootCount()
    {
      return roots.length;
    }

    MyNode[] roots;
    public TreeTableNode getRoot(int index) { return roots[index]; }

    /**
     * @return true to indicate that the given depth should
     * computed via expanding the nodes up to and through
     * that level.
     */
    public boolean isDepthExpandable(int depth)
    {
      return table.learn.isDepthExpandable(depth);
    }

    public int getColumnCount() { return table.cols.length; }
    public String getColumnName(int index) { return table.cols[index].getDisplayName(); }
    public boolean isColumnSortable(int index) { return true; }
    public void sortByColumn(int index, boolean ascending)
    {
      // The selection is cleared because sorting moves rows, and row-based selection would then
      // point to different nodes.
      getSelection().deselectAll();
      roots = BObixLearnTable.sort(roots, index, ascending);
      super.updateTreeTable(false);
    }

    MyNode discoveryToRoot(Object discovery)
    {
      // Matching uses == rather than equals, so only the very same discovery object reuses a node.
      MyNode[] nodes = roots;
      for (int i=0; i<nodes.length; ++i)
        if (nodes[i].discovery == discovery)
          return nodes[i];
      return null;
    }
  }

  class MyNode
    extends TreeTableNode
  {
    final BObixLearnTable table;

    public Object getSubject() { return discovery; }
    public boolean isGroup() { return table.learn.isGroup(discovery); }
    public boolean hasChildren() { return table.learn.hasChildren(discovery); }

    public int getChildCount() { return getChildren().length; }
    public TreeTableNode getChild(int index) { return getChildren()[index]; }

    TreeTableNode[] getChildren()
    {
      // Children are fetched from the learn once, on first access, and cached; later calls return
      // the cached array even if the learn changes.
      if (children == null)
      {
        Object[] classDiscoveries = table.learn.getChildren(discovery);
        MyNode[] classNodes = new MyNode[classDiscoveries.length];
        for (int i=0; i<classNodes.length; ++i)
          classNodes[i] = table.new MyNode(this, classDiscoveries[i]);
        children = classNodes;
      }
      return children;
    }

    public Object getValueAt(int column) { return table.cols[column].get(discovery); }
    public BImage getIcon()
    {
      if (icon == null)
      {
        icon = table.learn.getIcon(discovery);
        // Discoveries that already exist in the database get the disabled version of their icon;
        // the result stays cached until myResetIcons.
        if (table.learn.getExisting(discovery) != null && icon != null)
        {
          icon = icon.getDisabledImage();
        }
      }
      return icon;
    }

    Object    discovery;
    MyNode[]  children;
    BImage      icon;

    MyNode(BObixLearnTable.MyModel model, Object discovery)
    {
      super(model);
      table = BObixLearnTable.this;
      this.discovery = discovery;
    }
    MyNode(MyNode parent, Object discovery)
    {
      super(parent);
      table = BObixLearnTable.this;
      this.discovery = discovery;
    }
  }

  MgrLearn     learn;
  MgrColumn[]  cols;
  BAbstractManager manager;
  DynamicTableModel dynamicModel;
  public MyModel treeTableModel;
  /**
   * Shared across all tables, because sort is static.
   */
  static int sortDepth = 0;
  final static int MAX_SORT_DEPTH = 99;
}

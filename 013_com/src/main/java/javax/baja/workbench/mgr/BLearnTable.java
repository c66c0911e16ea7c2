/*
 * Shows the discovery objects supplied by a MgrLearn as a sortable tree table and hands clicks,
 * menus and selection changes to the manager's controller. Model.updateTreeTable takes the current
 * roots from the learn object, reuses the Node already held for the same discovery, sorts them by
 * the table's sort column and then refreshes the base table. A DynamicTreeTableModel wraps Model
 * to hide columns marked unseen, so display column indices must go through toRootColumnIndex
 * before they index learn.cols. Each Node builds its children and icon on first use and keeps them
 * cached until it is replaced or resetIcons clears the icons.
 */
package javax.baja.workbench.mgr;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BImage;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.transfer.SimpleDragRenderer;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.ui.treetable.BTreeTable;
import javax.baja.ui.treetable.DynamicTreeTableModel;
import javax.baja.ui.treetable.TreeTableCellRenderer;
import javax.baja.ui.treetable.TreeTableController;
import javax.baja.ui.treetable.TreeTableModel;
import javax.baja.ui.treetable.TreeTableNode;
import javax.baja.ui.treetable.TreeTableSelection;
import javax.baja.ui.treetable.TreeTableSubject;
import javax.baja.workbench.BWbShell;

/**
 * BLearnTable is the tree table which displays the
 * learn discoveries.
 */
public class BLearnTable
  extends BTreeTable
{  
//////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////

  /** Not supported; use BLearnTable(MgrLearn). */
  public BLearnTable()
  {
    // Every model, node and renderer reads the MgrLearn, so a table without one cannot work; this
    // constructor refuses to build one.
    throw new IllegalStateException();
  }

  /** Construct with learn model. */  
  public BLearnTable(MgrLearn learn)
  {
    this.manager = learn.getManager();
    this.learn   = learn;
    // The order matters: dynamicModel wraps treeTableModel, and updateColumns calls setShowColumn
    // on dynamicModel, so both must exist before updateColumns runs.
    this.treeTableModel  = new Model(this);
    this.dynamicModel = new DynamicTreeTableModel(treeTableModel);
    
    // Fills cols before setModel, because Model.getColumnCount and getColumnName read table.cols.
    updateColumns();
    setModel(dynamicModel);
    setSelection(new Selection(this));
    setController(new Controller(this));
    setCellRenderer(new Renderer(this));
  }  

//////////////////////////////////////////////////////////////////
// Access
//////////////////////////////////////////////////////////////////

  public BAbstractManager getManager() { return manager; }
  
  public MgrColumn columnIndexToMgrColumn(int columnIndex) 
  {
    // columnIndex counts only visible columns, so it is mapped back to the index in the full
    // column array before learn.cols is indexed.
    return learn.cols[dynamicModel.toRootColumnIndex(columnIndex) ];
  }

//////////////////////////////////////////////////////////////////
// Discovery selection
//////////////////////////////////////////////////////////////////

  /** Get discovery object at display row. */
  public Object getObjectAt(int row)
  {
    // Each node this model creates is a Node, so the cast holds; a row with no node yields null
    // instead of a discovery.
    Node node = (Node)treeTableModel.rowToNode(row);
    return node == null ? null : node.discovery;
  }

  /** Get the first selected object or null if no selection. */
  public Object getSelectedObject()
  { 
    int row = getSelection().getRow();
    // A negative row means nothing is selected.
    return row < 0 ? null : getObjectAt(row);
  }

  /** Get the array of selected objects. */
  public Object[] getSelectedObjects()
  {
    int[] rows = getSelection().getRows();
    Object[] objs = new Object[rows.length];
    for (int i=0; i<rows.length; ++i)
      objs[i] = getObjectAt(rows[i]);
    return objs;
  }

//////////////////////////////////////////////////////////////////
// Drag and Drop
//////////////////////////////////////////////////////////////////

  /**
   * Callback when a mouse drag event starts.
   */
  public void mouseDragStarted(BMouseEvent evt)
  {
    // if nothing selected, just bail
    int[] rows = getSelection().getRows();
    if (rows.length == 0) return;

    // first make sure mouse pressed was on selection
    int mouseRow = getRowAt(evt.getY());
    // A drag starts only when the press lands on a selected row; pressing an unselected row leaves
    // the selection alone and starts no drag.
    boolean onSel = false;
    for (int i=0; i<rows.length; ++i)
    {
      if (mouseRow == rows[i]) { onSel=true; break; }
    }
    if (!onSel) return;

    // create SimpleDragRenderer
    BImage[] icons = new BImage[rows.length];
    String[] labels = new String[rows.length];
    for (int i=0; i<rows.length; ++i)
    {
      int row = rows[i];
      Node node = (Node)treeTableModel.rowToNode(row);
      icons[i]  = node.getIcon();
      // The label is column 0's value, built by string concatenation, so a null value shows as
      // "null" instead of throwing.
      labels[i] = ""+node.getValueAt(0);
    }
    SimpleDragRenderer sdr = new SimpleDragRenderer(icons, labels);
    sdr.font = Theme.table().getCellFont();

    // start the drag
    TransferEnvelope env = TransferEnvelope.make("dragFromLearn:"+getManager().hashCode());
    startDrag(evt, env, sdr);
  }

//////////////////////////////////////////////////////////////////
// Update
//////////////////////////////////////////////////////////////////

  /** Sync the dynamic table columns with the learn columns */
  void updateColumns()
  {
    // Keeps the column snapshot; index i in cols is the same as root column i in dynamicModel, and
    // unseen columns are hidden but keep their index.
    cols = learn.getColumns();
    for (int i=0; i<cols.length; ++i)
      dynamicModel.setShowColumn(i, !cols[i].isUnseen());
  }

  /** Recursive reset node icons */
  void resetIcons()
  {
    // Clearing the cached icons makes the next getIcon call ask the learn object again; repaint
    // then draws the new icons.
    Node[] roots = treeTableModel.roots;
    for (int i=0; i<roots.length; ++i) resetIcons(roots[i]);
    repaint();
  }
  
  void resetIcons(Node node)
  {
    // Only children already built are visited; children not yet built take fresh icons when they
    // are created.
    node.icon = null;
    if (node.children != null)
      for (int i=0; i<node.children.length; ++i)
        resetIcons(node.children[i]);
  }

//////////////////////////////////////////////////////////////////
// Utils
//////////////////////////////////////////////////////////////////
  
  /** Sort the discovery roots by the given column */
  static Node[] sort(Node[] roots, int colIndex, boolean ascending)
  {
    // Sorts a clone, so the caller's array keeps its order; callers must use the returned array.
    roots = roots.clone();
    Object[] keys = new Object[roots.length];
    // The keys are the raw column values of each root, not the display strings, and they are
    // passed to SortUtil.sort together with roots.
    for (int i=0; i<keys.length; ++i)
      keys[i] = roots[i].getValueAt(colIndex);
    SortUtil.sort(keys, roots, ascending);
    return roots;
  }
  
//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BLearnTable.class);
  public Type getType() { return TYPE; }

  /**
   * cols is the snapshot from the last updateColumns; columnIndexToMgrColumn reads learn.cols
   * instead.
   */
  BAbstractManager manager;
  MgrColumn[] cols;
  MgrLearn learn;
  DynamicTreeTableModel dynamicModel;
  Model treeTableModel;

//////////////////////////////////////////////////////////////////
// Model
//////////////////////////////////////////////////////////////////

/**
 * Model to cache the learn discoveries in a TreeTableModel.
 */
static class Model
  extends TreeTableModel
{                                          

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  Model(BLearnTable table)
  {
    this.table = table;
    this.roots = new Node[0];
  }
  
//////////////////////////////////////////////////////////////////
// TreeTableModel
//////////////////////////////////////////////////////////////////

  public void updateTreeTable(boolean soft)
  {
    // get learn roots
    BWbShell shell = table.getManager().getWbShell();
    // Busy state is entered here and left in the finally block, so it is cleared even when the
    // learn object throws.
    shell.enterBusy();
    try
    {
      Object[] discoveryRoots = table.learn.getRoots();
      Node[] newRoots = new Node[discoveryRoots.length];
      for (int i=0; i<newRoots.length; ++i)
      {
        // attempt to find discovery root we already have
        Node n = discoveryToRoot(discoveryRoots[i]);
        if (n == null) n = new Node(table, this, discoveryRoots[i]);
        newRoots[i] = n;
      }
      
      // sort the new roots
      int sortIndex = table.dynamicModel.toRootColumnIndex(table.getSortColumn());
      if (sortIndex >= 0)
        newRoots = BLearnTable.sort(newRoots, sortIndex, table.isSortAscending());
  
      // update roots
      roots = newRoots;
      
      super.updateTreeTable(soft);
    }
    finally { shell.exitBusy(); }
  }

  public int getRootCount()
  {                               
    return roots.length; 
  }
  
  public TreeTableNode getRoot(int i)            
  { 
    return roots[i];
  }
  
  public boolean isDepthExpandable(int depth)    
  { 
    return table.learn.isDepthExpandable(depth); 
  }

  public int getColumnCount()    
  { 
    return table.cols.length; 
  }
  
  public String getColumnName(int i)    
  { 
    return table.cols[i].getDisplayName();
  }

  public boolean isColumnSortable(int i) 
  { 
    // Every column can be sorted, hidden ones included.
    return true;
  }
  
  public void sortByColumn(int colIndex, boolean ascending)
  {
    // Sorting changes which discovery sits at each row, so a selection kept by row would point at
    // other discoveries; it is cleared first.
    getSelection().deselectAll();
    roots = BLearnTable.sort(roots, colIndex, ascending);
    super.updateTreeTable(false);
  }

//////////////////////////////////////////////////////////////////
// Access
//////////////////////////////////////////////////////////////////

  Node discoveryToRoot(Object discovery)
  {
    // Reads the field once into a local, so the loop works on one array even if roots is replaced
    // meanwhile.
    Node[] roots = this.roots;
    for (int i=0; i<roots.length; ++i)
      if (roots[i].discovery == discovery)
        return roots[i];
    return null;
  }
                 
//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  private final BLearnTable table;
  Node[] roots;

}

//////////////////////////////////////////////////////////////////
// Node
//////////////////////////////////////////////////////////////////

/**
 * Caches data for learn discoveries
 */
static class Node
  extends TreeTableNode
{                                          
  
//////////////////////////////////////////////////////////////////
// Construct
//////////////////////////////////////////////////////////////////

  Node(BLearnTable table, Model model, Object discovery)
  { 
    // Root nodes are built against the model; child nodes use the second constructor with their
    // parent node.
    super(model);
    this.table = table;
    this.discovery = discovery;
  }
  
  Node(BLearnTable table, Node parent, Object discovery)
  { 
    super(parent);
    this.table = table;
    this.discovery = discovery;
  }
  
//////////////////////////////////////////////////////////////////
// Node
//////////////////////////////////////////////////////////////////

  public Object getSubject() 
  { 
    return discovery; 
  }
  
  public boolean isGroup() 
  { 
    return table.learn.isGroup(discovery);
  }

  public boolean hasChildren() 
  { 
    return table.learn.hasChildren(discovery);
  }
  
  public int getChildCount() 
  { 
    return getChildren().length; 
  }
  
  public TreeTableNode getChild(int i)
  {
    return getChildren()[i];
  }
  
  TreeTableNode[] getChildren()
  {
    // Children are built from the learn object once and then cached; later changes to a
    // discovery's children do not show until the node itself is replaced.
    if (children == null)
    {
      Object[] discoveryChildren =  table.learn.getChildren(discovery);
      Node[] newChildren = new Node[discoveryChildren.length];
      for (int i=0; i<newChildren.length; ++i)
        newChildren[i] = new Node(table, this, discoveryChildren[i]);
      children = newChildren;
    }
    return children;
  }
  
  public Object getValueAt(int tableColIndex)
  { 
    // tableColIndex indexes table.cols directly, so it must be a full column index, not a display
    // index.
    return table.cols[tableColIndex].get(discovery); 
  }
  
  public BImage getIcon()
  {
    if (icon == null)
    {
      icon = table.learn.getIcon(discovery); 
      // A discovery that the learn object maps to an existing item is shown with the disabled form
      // of its icon; a null icon stays null and is asked for again on the next call.
      if ((table.learn.getExisting(discovery) != null) && (icon != null))
        icon = icon.getDisabledImage();
    }
    return icon; 
  }
  
//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////
   
  private final BLearnTable table;
  Object discovery;
  Node[] children;
  BImage icon;  
}

//////////////////////////////////////////////////////////////////
// Renderer
//////////////////////////////////////////////////////////////////

static class Renderer
  extends TreeTableCellRenderer
{                                          
//////////////////////////////////////////////////////////////////
// Construct
//////////////////////////////////////////////////////////////////

  Renderer(BLearnTable table) 
  { 
    this.table = table; 
  }

  public String getCellText(TableCellRenderer.Cell cell) 
  { 
    // Any exception while formatting a value leaves the cell empty, so one failing value does not
    // stop the whole table from painting.
    try
    {
      Object learnValue = table.getObjectAt(cell.row);
      MgrColumn col = table.columnIndexToMgrColumn(cell.column);
      // The column formats the discovery at this row using the cell's raw value and the manager's
      // current context.
      return col.toDisplayString(learnValue, cell.value, table.manager.getCurrentContext());
    }
    catch(Exception e)
    {
      return "";
    }
  }

  private final BLearnTable table;
}


//////////////////////////////////////////////////////////////////
// Controller
//////////////////////////////////////////////////////////////////

static class Controller
  extends TreeTableController
{

//////////////////////////////////////////////////////////////////
// Construct
//////////////////////////////////////////////////////////////////

  Controller(BLearnTable table) 
  {
    this.table = table;
  }

//////////////////////////////////////////////////////////////////
// Callbacks
//////////////////////////////////////////////////////////////////
  
  public void cellDoubleClicked(BMouseEvent evt, int row, int col) 
  { 
    // Double-clicks are forwarded with the table itself, so the manager's controller can tell this
    // table from its other views.
    table.getManager().getController().cellDoubleClicked(table, evt, row, col);
  }

  protected BMenu makePopup(TreeTableSubject sub) 
  { 
    BMenu cmds = super.makePopup(sub);
    // The menu built by the base class is passed to the manager's controller, which returns the
    // menu actually shown.
    return table.manager.getController().makePopup(table, sub, cmds);
  }

  public BMenu makeOptionsMenu() 
  {
    BMenu cmds = super.makeOptionsMenu();
    return table.getManager().getController().makeOptionsMenu(table, cmds);
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  private final BLearnTable table;
}

//////////////////////////////////////////////////////////////////
// Selection
//////////////////////////////////////////////////////////////////

static class Selection
  extends TreeTableSelection
{

//////////////////////////////////////////////////////////////////
// Construct
//////////////////////////////////////////////////////////////////

  Selection(BLearnTable table) 
  {
    this.table = table;
  }

//////////////////////////////////////////////////////////////////
// Callbacks
//////////////////////////////////////////////////////////////////

  public void updateTable()
  {
    super.updateTable();
    // The base update runs first, then the manager's commands are updated so they reflect the new
    // selection.
    table.manager.controller.updateCommands();
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  private final BLearnTable table;
}

}

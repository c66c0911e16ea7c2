/*
 * Shows a bookmark folder as a tree table. The model has exactly one root node, which wraps the
 * given folder itself. Each Node builds its row text from its bookmark item when it is created and
 * builds its child nodes lazily, caching one node per child item. The controller opens a bookmark
 * on double-click. setCompact switches between a single-column view with no header or grid lines
 * and the full two-column view, and the model reads that flag whenever it counts columns.
 */
package com.tridium.workbench.bookmark;

import java.util.HashMap;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.bookmark.BBookmark;
import javax.baja.ui.bookmark.BBookmarkFolder;
import javax.baja.ui.bookmark.BBookmarkItem;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.treetable.BTreeTable;
import javax.baja.ui.treetable.TreeTableController;
import javax.baja.ui.treetable.TreeTableModel;
import javax.baja.ui.treetable.TreeTableNode;
import javax.baja.workbench.BWbShell;

/**
 * The table used by the BookmarkManager.
 */
public class BBookmarkTable
  extends BTreeTable
{

  ///////////////////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////////////////

  public BBookmarkTable()
  {
    // The no-argument constructor always throws, so every table must be built with a folder.
    throw new IllegalStateException();
  }

  public BBookmarkTable(BBookmarkFolder folder)
  {
    super();
    setModel(model = new Model(this, folder));
    // Single selection keeps the active row unambiguous for commands working on one bookmark.
    setMultipleSelection(false);
    setController(new Controller(this));
  }

  ///////////////////////////////////////////////////////////////////////////
  // Access
  ///////////////////////////////////////////////////////////////////////////

  public void setCompact(boolean compact)
  {
    // The flag is read live by Model.getColumnCount, so the Ord column disappears in compact mode.
    this.compact = compact;
    setHeaderVisible(!this.compact);
    setHgridVisible(!this.compact);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Support Methods.
  ///////////////////////////////////////////////////////////////////////////

  public void addBookmark()
  {
  }

  ///////////////////////////////////////////////////////////////////////////
  // BookmarkTableModel
  ///////////////////////////////////////////////////////////////////////////

  static class Model
    extends TreeTableModel
  {
    public Model(BBookmarkTable table, BBookmarkFolder folder)
    {
      super();
      this.table = table;
      // Column names are fixed, and getColumnName(1) is only reached when the table is not
      // compact.
      cols = new String[]{"Name", "Ord"};
      root = new Node(this, folder);
    }

    public int getRootCount()
    {
      return 1;
    }

    public TreeTableNode getRoot(int i)
    {
      return root;
    }

    public int getColumnCount()
    {
      return table.compact ? 1 : 2;
    }

    public String getColumnName(int i)
    {
      return cols[i];
    }

    ////////////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////////////

    Node root;
    String[] cols = null;
    private final BBookmarkTable table;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Controller
  ///////////////////////////////////////////////////////////////////////////

  static class Controller
    extends TreeTableController
  {
    /**
     * Only bookmark rows react, and folder rows ignore the double-click. The icon is refreshed
     * from the resolved ord, with failures ignored. Holding Control opens the bookmark in a new
     * tab.
     */
    protected void cellDoubleClicked(BMouseEvent event, int row, int col)
    {
      Node node = (Node)table.model.rowToNode(row);
      if (node.item instanceof BBookmark)
      {
        BBookmark m = (BBookmark)node.item;
        try
        {
          // get latest icon from source ord
          BOrd bookmarkOrd = m.getBookmarkOrd();
          BObject obj = bookmarkOrd.resolve().get();
          m.setIcon(obj.getIcon());
        }
        catch (Exception e)
        {
        }
        BookmarkUtil.open((BWbShell)getShell(), m, event.isControlDown());
      }
    }

    Controller(BBookmarkTable table)
    {
      this.table = table;
    }
    private final BBookmarkTable table;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Node
  ///////////////////////////////////////////////////////////////////////////

  public static class Node
    extends TreeTableNode
  {
    Node(TreeTableModel parent, BBookmarkItem item)
    {
      super(parent);
      this.item = item;
      load();
    }

    Node(TreeTableNode parent, BBookmarkItem item)
    {
      super(parent);
      this.item = item;
      load();
    }

    /**
     * The row text is fixed when the node is built, so a later rename needs a new node. Any item
     * that is not a bookmark is cast to a folder, and its Ord cell is empty.
     */
    void load()
    {
      if (item instanceof BBookmark)
      {
        BBookmark bm = (BBookmark)item;
        BOrd ord = bm.getBookmarkOrd();
        // cols always holds two entries, so getValueAt works in both compact and full mode.
        cols = new String[]{bm.getText(), ord.toString()};
      }
      else
      {
        BBookmarkFolder folder = (BBookmarkFolder)item;
        cols = new String[]{folder.getText(), ""};
      }
    }

    @Override
    public Object getSubject()
    {
      return item;
    }

    @Override
    public BImage getIcon()
    {
      return BImage.make(item.getIcon());
    }

    @Override
    public Object getValueAt(int column)
    {
      return cols[column];
    }

    @Override
    public boolean isGroup()
    {
      // Every node reports it is not a group, folders included.
      return false;
    }

    @Override
    public int getChildCount()
    {
      // Slots are loaded before counting so that a folder whose children have not been loaded yet
      // does not report zero.
      item.loadSlots();
      return item.getChildComponents().length;
    }

    @Override
    public TreeTableNode getChild(int index)
    {
      // Children are fetched again on each call, so index refers to the item's current child
      // order. Filtering by BBookmarkItem and counting all child components agree only while every
      // child is a bookmark item.
      BBookmarkItem[] children = (BBookmarkItem[])item.getChildren(bookmarkItemClass == null ? (bookmarkItemClass = BBookmarkTable.loadClass("javax.baja.ui.bookmark.BBookmarkItem")) : bookmarkItemClass);
      // Nodes are cached per child item, so repeated calls for the same item return the same node
      // instead of rebuilding its subtree.
      TreeTableNode obj = (TreeTableNode)hash.get(children[index]);
      if (obj == null)
      {
        obj = new Node(this, children[index]);
        hash.put(children[index], obj);
      }

      return obj;
    }

    String[] cols;
    BBookmarkItem item;
    HashMap hash = new HashMap();
  }

  static Class loadClass(String qualifiedName)
  {
    try
    {
      return Class.forName(qualifiedName);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Type
  ///////////////////////////////////////////////////////////////////////////

  static Class bookmarkItemClass;

  public static final Type TYPE = Sys.loadType(BBookmarkTable.class);

  public Type getType() { return TYPE; }

  ///////////////////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////////////////

  private Model model;
  private boolean compact = false;
}

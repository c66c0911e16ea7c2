/*
 * Sits between a root TreeTableModel and the table and lets individual root columns be hidden or
 * shown. Two BitSets record which root columns are shown and which may be toggled. columnsModified
 * rebuilds two index maps from them: toRootMap turns a visible column index into a root index, and
 * fromRootMap turns a root index into a visible index, or -1 when hidden. Every per-column call
 * translates its index through toRootColumnIndex before delegating to the root. The maps are built
 * lazily on first use and rebuilt after each visibility change.
 */
package javax.baja.ui.treetable;

import java.util.BitSet;

import javax.baja.sys.BObject;
import javax.baja.ui.enums.BHalign;

/**
 * DynamicTreeTableModel is a WrapperTreeTableModel which lets columns
 * of a wrapped TreeTableModel be shown or hidden.  It maps the wrapped
 * root model's columns to the visible columns.
 *
 */
public class DynamicTreeTableModel
  extends WrapperTreeTableModel
{
  public int getColumnCount()
  {
    // A showCount of -1 means the maps have not been built yet.
    if (showCount < 0) columnsModified();
    return showCount;
  }

  public String getColumnName(int col)
  {
    return root.getColumnName(toRootColumnIndex(col));
  }

  public Object getValueAt(int row, int col)
  {
    return root.getValueAt(row, toRootColumnIndex(col));
  }

  public Object getSubject(int row)
  {
    return root.getSubject(row);
  }

  public BHalign getColumnAlignment(int col)
  {
    return root.getColumnAlignment(toRootColumnIndex(col));
  }

  public boolean isColumnSortable(int col)
  {
    return root.isColumnSortable(toRootColumnIndex(col));
  }

  public void sortByColumn(int col, boolean ascending)
  {
    root.sortByColumn(toRootColumnIndex(col), ascending);
  }

  public int getRootColumnCount()
  {
    return root.getColumnCount();
  }

  public String getRootColumnName(int column)
  {
    return root.getColumnName(column);
  }

  public int toRootColumnIndex(int col)
  {
    // Negative indexes such as -1 for no sort column pass through unchanged.
    if (col < 0) return col;
    if (fromRootMap == null) columnsModified();
    return toRootMap[col];
  }

  public int fromRootColumnIndex(int r)
  {
    if (r < 0) return r;
    if (fromRootMap == null) columnsModified();
    return fromRootMap[r];
  }

  public boolean showColumn(int col)
  {
    return showCols.get(col);
  }

  public void setShowColumn(int col, boolean show)
  {
    // Columns not marked showable ignore requests, so they keep whatever visibility they started
    // with.
    if (!showable.get(col)) return;

    BTreeTable table = getTreeTable();

    // no-op if no change
    if (showCols.get(col) == show) return;

    // get current sort column
    int rootSort = -1; boolean ascending = true;
    if (table != null)
    {
      // The current sort column is saved as a root index because visible indexes shift once the
      // maps are rebuilt.
      rootSort = toRootColumnIndex(table.getSortColumn());
      ascending = table.isSortAscending();
    }

    // set show/hide
    set(showCols, col, show);
    columnsModified();
    if (table != null)
    {
      getTable().sizeColumnsToFit();
    }

    // re-sort
    if (table != null)
    {
      // Passing -1 clears the sort before any still-visible sort column is sorted again at its new
      // visible index.
      table.sortByColumn(-1, ascending);
      if (rootSort >= 0 && showColumn(rootSort))
      {
        col = fromRootColumnIndex(rootSort);
        if (col >= 0 && root.isColumnSortable(col))
          table.sortByColumn(col, ascending);
      }
    }
  }

  public void columnsModified()
  {
    // Example: with four root columns and columns 0, 2 and 3 shown, toRoot becomes [0,2,3,0] and
    // fromRoot becomes [0,-1,1,2], and showCount is 3. Entries of toRoot past showCount are
    // unused.
    int n = getRootColumnCount();

    int[] toRoot   = new int[n];
    int[] fromRoot = new int[n];

    int newIndex = 0;
    for (int i=0; i<n; ++i)
    {
      if (showColumn(i))
      {
        toRoot[newIndex++] = i;
        fromRoot[i] = newIndex-1;
      }
      else
      {
        fromRoot[i] = -1;
      }
    }

    showCount  = newIndex;
    toRootMap   = toRoot;
    fromRootMap = fromRoot;
  }

  public void setColumnShowable(int col, boolean on)
  {
    set(showable, col, on);
  }

  public boolean isColumnShowable(int col)
  {
    return showable.get(col);
  }

  public BObject export(int row, int col)
  {
    return root.export(row, toRootColumnIndex(col));
  }

  static void set(BitSet bs, int start, int end)
  {
    // Sets bits from start inclusive to end exclusive.
    for (int i=start; i<end; ++i) bs.set(i);
  }

  static void set(BitSet bs, int index, boolean b)
  {
    if (b) bs.set(index);
    else bs.clear(index);
  }

  BitSet showCols;
  BitSet showable;
  int showCount = -1;
  int[] toRootMap;   // shown to root
  int[] fromRootMap;

  private final void init()
  {
    showCols = new BitSet();
    showable = new BitSet();
    showCount = -1;
  }


  /**
   * Only the listed root columns start visible, and every root column may be toggled.
   */
  public DynamicTreeTableModel(TreeTableModel root, int[] shownCols)
  {
    super(root);
    init();

    for (int i=0; i<shownCols.length; ++i) showCols.set(shownCols[i]);
    set(showable, 0, root.getColumnCount());
  }

  public DynamicTreeTableModel(TreeTableModel root)
  {
    super(root);
    init();

    set(showCols, 0, 255);
    set(showable, 0, 255);
  }
}

package com.tridium.ui.table;

import javax.baja.gx.BImage;
import javax.baja.sys.BObject;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableModel;

/**
 * A dynamic, paged view of a table model
 */

public class PagedTableModel
  extends DynamicTableModel
{
/*+ ------------------------------------------------------------ +*/
/*+          Fields                                              +*/
/*+ ------------------------------------------------------------ +*/

  private int currentPage;      // current page in root model
  /**
   * A value of 0 or less means no minimum; the page size then follows the visible row count.
   */
  private int minRowsPerPage;
  private TableModel root;
  
/*+ ------------------------------------------------------------ +*/
/*+          Overriden Methods                                   +*/
/*+ ------------------------------------------------------------ +*/
  
/**
 * Return the row count.
 */
  
  public int getRowCount()
  {
    // The last page may be partial: 23 rows at 10 per page on page 3 gives min(23-20, 10) = 3.
    int rowsPerPage = getVisibleRows();
    return Math.min( root.getRowCount()
                   - (rowsPerPage * (currentPage - 1)),
                     rowsPerPage);
  }

  
/**
 * Return the value at the specified row and column.
 */
  
  public Object getValueAt( int row, int column )
  {
    return root.getValueAt(translateRow(row), column);
  }

  public Object getSubject(int row)
  {
    return root.getSubject(translateRow(row));
  }

/**
 * The row icon is taken from the root model.
 */
  
  public BImage getRowIcon( int row )
  {
    return root.getRowIcon(translateRow(row));
  }

/**
 * Return all values in a row
 */
  
  public Object[] getRowValues( int row )
  {
    return root.getRowValues(translateRow(row));
  }
  
  public BObject export(int row, int column)
  {
    return root.export(translateRow(row), column);
  }
  
/**
 * Because the paged model is "flat", sorting requires that we operate
 * on the root model.
 */

  public void sortByColumn(int column, boolean ascending)
  {
    root.sortByColumn(column, ascending);
    // Row order has changed, so the view returns to the first page.
    gotoPage(1);
  }
  
/*+ ------------------------------------------------------------ +*/
/*+          Internal Methods                                    +*/
/*+ ------------------------------------------------------------ +*/

/**
 * Translate a row in the paged model to a row in the root model.
 * Only valid for rows < getRowCount().
 */
  
  private final int translateRow(int row)
  {
    // Example: page 3 at 10 rows per page maps row 0 to root row 20.
    return ((currentPage - 1) * getVisibleRows()) + row;
  }

/**
 * The number of rows that can be displayed at one time. This is equal
 * to the visible row count in the paged table or the minimum rows per
 * page if set.
 */
  
  private final int getVisibleRows()
  {
    // Negative visible counts are treated as zero.
    int rows = Math.max(0, root.getTable().getVisibleRowCount() );
    return minRowsPerPage > 0 ? Math.max(rows, minRowsPerPage) : rows;
  }
  
/*+ ------------------------------------------------------------ +*/
/*+          Methods                                             +*/
/*+ ------------------------------------------------------------ +*/

/**
 * Determine the total number of pages represented in this model.
 */
  
  public int getPageCount()
  {
    // Capping at the row count keeps a short table to one page; zero rows or zero visible rows
    // still reports 1 page.
    int rowsPerPage = Math.min( root.getRowCount(), getVisibleRows());
    if (rowsPerPage == 0) 
      return 1;
    else
      return ( ((root.getRowCount() - 1) / rowsPerPage) + 1 );
  }

/**
 * Get the current page in this model.
 */
  
  public int getCurrentPage()
  {
    return currentPage;
  }
  
/**
 * Go to a specific page.
 */

  public void gotoPage(int newPage)
  {
    // Out-of-range pages are clamped into 1..getPageCount(), so callers need not check bounds.
    if ( newPage < 1 )
      currentPage = 1;
    else if ( newPage > getPageCount() )
      currentPage = getPageCount();
    else
      currentPage = newPage;

    // by definition, table does not have a selected row
    root.getSelection().deselectAll();
    // Pushes the new window of rows to the table after the page has moved.
    updateTable();
  
  }
  
/**
 * Flip to the previous/next page.  newPage will always be
 * range checked.
 */

  public void flipPages(int delta)
  {
    gotoPage(currentPage + delta);
  }

/**
 * Get the range of rows represented by this page.
 */
  
  public int[] getRowRange()
  {
    // An empty root reports {0, 0} rather than a range starting at 1.
    if (root.getRowCount() == 0 )
      return new int[2];

    int rowsPerPage = getVisibleRows();
    // The range is 1-based: page 2 at 10 rows per page with 10 rows gives {11, 20}.
    int high = ((currentPage - 1) * rowsPerPage) + 1;
    int low = high + getRowCount() - 1;
    return new int[] {high, low};
  }
  
/*+ ------------------------------------------------------------ +*/
/*+          Constructors/Initialization                         +*/
/*+ ------------------------------------------------------------ +*/
  
  public PagedTableModel(TableModel model)
  {
    this(model, -1);
  }

  /**
   * minRowsPerPage forces at least that many rows per page even if fewer are visible.
   */
  public PagedTableModel(TableModel model, int minRowsPerPage)
  {
    super(model);
    root = model;
    currentPage = 1;
    this.minRowsPerPage = minRowsPerPage;
  }  
}

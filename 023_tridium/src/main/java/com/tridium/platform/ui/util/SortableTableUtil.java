package com.tridium.platform.ui.util;

import java.util.Comparator;
import java.util.HashMap;

/**
 * SortableTableUtil is a set of utility functions which may be used to sort the rows of
 * Models of BTables.
 * <p>
 * To do sorting we have to provide the {@link SortableTableUtil.RowComparator} a Model and Comparator.
 * The model is something that wrapps the table we are interested in sorting. The model only needs to
 * define a set of methods that we'll need to use to get info about the table such as number of rows,
 * columns, which columns are sorted and direction. It would typically compose a BTable model.
 * The model needs to be smart enough to know how
 * to fire sort events and the RowComparator needs to know how to handle sorting in ascending and decending order.
 *
 * <p>
 * The following is an example of creating a Model wrapper around a TableModel.
 * <pre>
 *    class TableWrapper
 *      implements Model
 *    {
 *      TableWrapper(TableModel tm)
 *      {
 *        tableModel = tm;
 *      }
 *
 *      public int getColumnCount() { return tableModel.getColumnCount(); }
 *      public int getRowCount()
 *      {
 *        return tableModel.getRowCount();
 *      }
 *      public SortableRow getSortableRow(int i)
 *      {
 *        return tableModel.getRow(i);
 *      }
 *      public void sortByColumn(int column, boolean ascending)
 *      {
 *        tableModel.sortByColumn(column, ascending);
 *      }
 *      public int getSortColumn()
 *      {
 *        return sortColumn;
 *      }
 *      public boolean isSortAscending()
 *      {
 *        return sortAscending;
 *      }
 *
 *      private TableModel tableModel;
 *    }
 * </pre>
 *
 */
public class SortableTableUtil
{
  public interface SortableRow
  {
    Object getRowId();
    int compareToRowForColumn(SortableRow row2, int column);
  }
  
  /**
   * Model is a wrapper around the model that needs to be sorted.
   */
  public interface Model
  {
    int getColumnCount();
    int getRowCount();
    SortableRow getSortableRow(int row);
    void sortByColumn(int column, boolean ascending);
    int getSortColumn();
    boolean isSortAscending();
  }

  /**
   * RowComparator is used when sorting a table column. It checks the selected sort
   * column first, followed by the rest of the columns, starting
   * with the column at the lowest index.
   * <p>
   * RowComparator also handles sorting the ascending and descending order of the
   * selected column. 
   *  
   */
  public static class RowComparator
    implements Comparator
  {
    /**
     * Constructor.
     * @param model the model being sorted
     * @param firstComparator an external comparator that should be used first when
     * comparing objects, for example a table column header renderer might implement
     * the Comparator interface and provide a custom ordering. Pass in null if a 
     * custom comparator is not needed.
     */
    public RowComparator(Model model, Comparator firstComparator)
    {
      // create comparator stack, prefered sort column is at base
      int[] cols = new int[model.getColumnCount()];
      // insert current sort column as first column
      cols[0] = model.getSortColumn();
      // continue with column 0..model.getColumnCount()
      for (int i = 0, n = 1; i < cols.length; i++)
      {
        // The sort column is skipped here because it already sits at cols[0]; remaining columns
        // follow in ascending index order, e.g. 4 columns sorted by 2 gives 2, 0, 1, 3.
        if (i == model.getSortColumn()) continue;
        cols[n++] = i;
      }
  
      // create comparator stack tree, let column header custom comparator
      // hijack first position in stack
      int start = 0;
      // With an external comparator the array is one longer and that comparator sits at index 0,
      // shifting all column comparators by one.
      if (firstComparator == null) comparators = new Comparator[model.getColumnCount()];
      else
      {
        comparators = new Comparator[model.getColumnCount() + 1];
        comparators[start++] = firstComparator;
      }
      
      // create the column comparators based on starting column and directions
      for (int i = start; i < comparators.length; i++)
      {
        // Every column, not just the sort column, uses the model's single sort direction.
        comparators[i] = new ColumnComparator(cols[i - start], model.isSortAscending());
      }
    }
    
    /**
     * @return the result of the first comparator in the stack that does not
     * consider the two objects equal, or 0 if all of them do.
     */
    public int compare(Object r1, Object r2)
    {
      int c = 0;
      // Stops at the first comparator that finds a difference, so later columns only break ties.
      for (int i = 0; i < comparators.length && c == 0; i++)
        c = comparators[i].compare(r1, r2);
      return c;
    }

    private Comparator[] comparators;
  }


  /**
   * OriginalOrderComparator is used to sort the rows in the order in
   * which they were originally generated, prior to sorting.
   * <p>
   * This comparator assumes the rows being sorted have a method
   * {@link com.tridium.platform.ui.util.SortableTableUtil.SortableRow#getRowId()}
   * where the rowId can be used as a map key identifying the row.
   */
  public static class OriginalOrderComparator
    implements Comparator
  {
    public OriginalOrderComparator (Model model)
    {
      // Row ids map to their position at construction time; a duplicate id keeps the later index.
      sequenceMapById = new HashMap();
      if (model != null)
      {
        for (int i = 0; i < model.getRowCount(); i++)
        {
          sequenceMapById.put(model.getSortableRow(i).getRowId(),
                new Integer(i));
        }
      }
    }

    public int compare(Object obj1, Object obj2)
    {
      SortableRow row1 = (SortableRow)obj1;
      SortableRow row2 = (SortableRow)obj2;
      // Rows added after construction are absent from the map and sort ahead of all known rows.
      Integer rowValue1 = (Integer)sequenceMapById.get(row1.getRowId());
      Integer rowValue2 = (Integer)sequenceMapById.get(row2.getRowId());
      if (rowValue1 == null)
      {
        // Put rows without an original position first
        if (rowValue2 == null)
        {
          return 0;
        }
        else
        {
          return -1;
        }
      } 
      else if (rowValue2 == null)
      {
        return 1;
      }
      return rowValue1.compareTo(rowValue2);

    }

    // Stores a map from rowId to the row's original sort order 
    HashMap sequenceMapById;
  }



  /**
   * ColumnComparator determines the sort order for a specific column.
   */
  private static class ColumnComparator
    implements Comparator
  {

    /**
     * Constructor.
     * @param col the column to sort on
     * @param ascending Is the column sorted ascending 
     */
    public ColumnComparator(int col, boolean ascending)
    {
      this.col = col;
      this.ascending = ascending;
    }
    public int compare(Object r1, Object r2)
    {
      SortableRow row1 = (SortableRow)r1;
      SortableRow row2 = (SortableRow)r2;
      // Descending order is made by negating the row's own comparison.
      return (ascending ? 1 : -1) * row1.compareToRowForColumn(row2, col);
    }
    
    /// sort columnFields
    private int col;
    private boolean ascending;
  }
  
}

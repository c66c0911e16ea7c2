/*
 * Merges several two-column series into one table whose rows are the distinct values of the key
 * column across all series. Each series becomes one column holding its other column's values,
 * aligned by key, with null where that series lacks the key. The min and max of per-row totals,
 * which stacked values would need, are computed on first request and cached.
 */
package javax.baja.chart;

import java.util.ArrayList;

import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BDouble;
import javax.baja.sys.BINumeric;

/**
 * JoinTable is similar to a database join.
 */
public class JoinTable
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public static JoinTable make(Series[] seriesList, int keyColumn)
  {
    // Only two-column series are supported: key 0 pairs with data column 1, and key 1 pairs with
    // data column 0.
    if (keyColumn < 0 || keyColumn > 1) throw new IllegalArgumentException("Invalid key column for join.");

    int dataColumn = 0;
    if (keyColumn == 0) dataColumn = 1;

    Series[] ss = seriesList;
    int ssSize = ss.length;

    // First, find all the unique "join keys" (keyColumn)
    // and put them in a list.
    ArrayList list = new ArrayList();
    for(int s = 0; s < ssSize; ++s)
    {
      Series series = ss[s];
      int rows = series.getRowCount();
      for(int i = 0; i < rows; ++i)
      {
        Object key = series.getValue(i, keyColumn);
        // Keys are deduplicated by equals and kept in first-seen order.
        if (!(list.contains(key))) list.add(key);
      }
    }
    Object[] keys = list.toArray(new Object[list.size()]);

    // sort keys if possible
    if ((keys.length > 0) && (keys[0] instanceof Comparable))
      SortUtil.sort(keys);
    

    // Now we create an array (one for each series) of data columns
    Object[] columns = new Object[ssSize];
    for(int s = 0; s < ssSize; ++s)
    {
      // Slots stay null for keys that this series never reports.
      Object[] column = new Object[keys.length];
      columns[s] = column;

      Series series = ss[s];
      int rows = series.getRowCount();
      for(int i = 0; i < rows; ++i)
      {
        Object key = series.getValue(i, keyColumn);
        Object data = series.getValue(i, dataColumn);

        // find key in list and put data in that position
        for(int k = 0; k < keys.length; ++k)
        {
          // This is a linear key search, and if a key repeats within one series, the later row's
          // value overwrites the earlier one.
          if (key.equals(keys[k]))
          {
            column[k] = data;
            break;
          }
        }
      }
    }


    JoinTable joinTable = new JoinTable();
    joinTable.keys = keys;
    joinTable.columns = columns;
    joinTable.seriesList = seriesList;

    return joinTable;
  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
  
  public int getRowCount() { return keys.length; }
  
  public int getColumnCount() { return columns.length; }
  
  public Object getKey(int row)
  {
    return keys[row];
  }
  
  public Object getValue(int row, int column)
  {
    // The columns are indexed by series first, then by key row.
    return ((Object[]) columns[column])[row];
  }
  
  public Series getSeries(int column)
  {
    return seriesList[column];
  }
  
////////////////////////////////////////////////////////////////
// Row Range
////////////////////////////////////////////////////////////////

  public Object getMinRow() 
  { 
    // The range is computed once and cached, with no later invalidation.
    if (minRow == null) computeRowRange();
    return minRow;
  }
  
  public Object getMaxRow() 
  { 
    if (maxRow == null) computeRowRange();
    return maxRow;
  }
  
  private final void computeRowRange()
  {
    double min = 0.0;
    double max = 0.0;
    
    int rows = getRowCount();
    int cols = getColumnCount();
    for(int i = 0; i < rows; ++i)
    {
      double total = 0.0;
      for(int j = 0; j < cols; ++j)
      {
        Object obj = getValue(i, j);
        // Non-null values are cast to BINumeric, and nulls count as zero in the row total.
        if (obj != null) total += ((BINumeric) obj).getNumeric();
      }

      if (i == 0) { min = total; max = total; }
      else
      {
        min = Math.min(min, total);
        max = Math.max(max, total);
      }
    }
    
    // protect against case of all ranges being zero
    if (min == max)
    {
      if (min > 0.0) min = 0.0;
      else if (min < 0.0) max = 0.0;
      else max = 10.0;
    }
    
    minRow = BDouble.make(min);
    maxRow = BDouble.make(max);
  }
  
////////////////////////////////////////////////////////////////
// Debug
////////////////////////////////////////////////////////////////

  private final void dump() // provides pretty output for debugging
  {
    // Prints each key, its values and the row's numeric total to standard output.
    int rows = getRowCount();
    int cols = getColumnCount();
    for(int i = 0; i < rows; ++i)
    {
      double total = 0.0;
      System.out.print(getKey(i) + ": ");
      for(int j = 0; j < cols; ++j)
      {
        Object obj = getValue(i, j);
        if (j != 0) System.out.print(", ");
        System.out.print(obj);
        if (obj instanceof BINumeric) total += ((BINumeric) obj).getNumeric();
      }
      System.out.println("   " + total);
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private JoinTable() {}

  private Object[] keys;
  private Object[] columns;
  private Series[] seriesList;
  /**
   * Cached range bounds as BDouble values, left null until first requested.
   */
  private Object minRow;
  private Object maxRow;

}

/*
 * Builds the column list for rollup tables, with one PropertyColumn per property of a new
 * BHistoryRollupRecord, in that record's property order. A list keeps the columns by position and
 * a map finds them by name. addColumn fills both and compares their sizes to detect a repeated
 * name. The table-based getColumns also copies display facets from the source table's columns.
 */
package com.tridium.history.rollup;

import com.tridium.history.collection.PropertyColumn;

import java.util.ArrayList;
import java.util.HashMap;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.sys.BFacets;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;

public class HistoryRollupColumns
    implements ColumnList
{
  /**
   * Gives every column null facets, unlike the table-based variant.
   */
  public static HistoryRollupColumns getColumns()
  {
    Property[] property = new BHistoryRollupRecord().getPropertiesArray();
    HistoryRollupColumns columns = new HistoryRollupColumns(property.length);
    for (int i = 0; i < property.length; ++i)
    {
      Property p = property[i];
      columns.addColumn(new PropertyColumn(property[i], null, null));
    }
    return columns;
  }

  public static HistoryRollupColumns getColumns(BITable table)
  {
    Property[] property = new BHistoryRollupRecord().getPropertiesArray();
    HistoryRollupColumns columns = new HistoryRollupColumns(property.length);
    ColumnList cl = table.getColumns();
    Column val = cl.get("value");
    Column time = cl.get("timestamp");
    for (int i = 0; i < property.length; ++i)
    {
      Property p = property[i];
      BFacets f = null;
      // The statistic columns take the facets of the source value column, and both timestamps take
      // those of the source timestamp column. Any other property, or a source lacking that column,
      // gets null facets.
      if (val != null && (p.equals(BHistoryRollupRecord.avg) || p.equals(BHistoryRollupRecord.max)
          || p.equals(BHistoryRollupRecord.min) || p.equals(BHistoryRollupRecord.sum)))
      {
        f = val.getFacets();
      }
      else if (time != null && (p.equals(BHistoryRollupRecord.timestamp)
          || p.equals(BHistoryRollupRecord.endTimestamp)))
      {
        f = time.getFacets();
      }
      columns.addColumn(new PropertyColumn(p, null, f));
    }
    return columns;
  }

  public HistoryRollupColumns(int capacity)
  {
    this.list = new ArrayList(capacity);
    this.table = new HashMap();
  }

  public void addColumn(Column c)
  {
    list.add(c);
    table.put(c.getName(), c);
    // A repeated name replaces the map entry without growing the map, so the two sizes differ and
    // an exception is thrown.
    if (list.size() != table.size())
      throw new BajaRuntimeException("Duplicate column: "+c.getName());
  }

  public int size()
  {
    return list.size();
  }

  public Column get(int i)
  {
    return (Column)list.get(i);
  }

  public Column get(String name)
  {
    return (Column)table.get(name);
  }

  public int indexOf(String name)
  {
    // Scans the list by name and returns -1 when no column matches, whereas get(String) returns
    // null in that case.
    for (int i = 0, sz = list.size(); i < sz; i++)
      if (((Column)list.get(i)).getName().equals(name)) return i;
    return -1;
  }

  public Column[] list()
  {
    return (Column[])list.toArray(new Column[list.size()]);
  }

  private ArrayList list;
  private HashMap table;
}

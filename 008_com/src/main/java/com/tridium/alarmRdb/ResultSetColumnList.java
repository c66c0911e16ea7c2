/*
 * Holds the columns of an alarm table, one per property of the record given at construction, in
 * that record's property order; the no-argument form holds none. Lookup by name ignores case by
 * upper-casing both sides, and returns null or -1 when nothing matches. list hands out the
 * internal array itself.
 */
package com.tridium.alarmRdb;

import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BComplex;
import javax.baja.sys.Property;

class ResultSetColumnList implements ColumnList
{
  ResultSetColumnList()
  {
    columns = new Column[0];
  }

  ResultSetColumnList(BComplex rec)
  {
    Property[] props = rec.getPropertiesArray();
    columns = new Column[props.length];
    for (int i = 0; i < columns.length; i++)
    {
      columns[i] = new ResultSetColumn(rec, props[i]);
    }
  }

  public int size()
  {
    return columns.length;
  }
  
  public Column get(int i)
  {
    return columns[i];
  }
  
  public Column get(String colName)
  {
    String compTarget = TextUtil.toUpperCase(colName);
    
    for (int i = 0; i < columns.length; i++)
    {
      // If two names are equal after upper-casing, the first one wins.
      if (TextUtil.toUpperCase(columns[i].getName()).equals(compTarget)) return columns[i];
    }
    
    return null;
  }
  
  public int indexOf(String colName)
  {
    String compTarget = TextUtil.toUpperCase(colName);
    
    for (int i = 0; i < columns.length; i++)
    {
      if (TextUtil.toUpperCase(columns[i].getName()).equals(compTarget)) return i;
    }
    
    return -1;
  }
  
  public Column[] list()
  {
    return columns;
  }

  Column[] columns;
}

package com.tridium.history.collection;

import javax.baja.collection.Column;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;

/**
 * HistoryColumn is a column of a history record table that reads its value from a record.
 */
public interface HistoryColumn
  extends Column
{
  public BObject get(Object row);

  public String getString(Object row);

  public double getDouble(Object row);

  public float getFloat(Object row);

  public int getInt(Object row);

  public long getLong(Object row);

  public boolean getBoolean(Object row);

  /**
   * Flags and facets are read per row, so two records may carry different ones.
   */
  public int getFlags(Object row);

  public BFacets getFacets(Object row);
}

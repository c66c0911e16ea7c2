package javax.baja.chart;

import com.tridium.sys.Nre;

import javax.baja.chart.binding.BColumnIdentifier;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.gx.BBrush;
import javax.baja.gx.BPen;
import javax.baja.nre.util.SortUtil;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.units.BUnitConversion;

/**
 * A class to graph a series from a table of data
 *
 */
public class
  TableSeries
  extends Series
{
  //////////////////////////////////////////////////////////////////
  // Series
  //////////////////////////////////////////////////////////////////

  /**
   * Get the name of this series
   *
   * @return String name associated with this series.
   */
  public String getName() { return seriesName; }

  /**
   * Get the number of rows of data in the series.
   *
   * @return int the number of rows.
   */
  public int getRowCount() { return table.size(); }

  /**
   * Get the name of the column.
   *
   * @param column the index of the column.
   * @return a String containing the name of the column.
   * @exception IndexOutOfBoundsException if the column is outside the bounds of the series.
   */
  public String getColumnName(int column)
  {
    // Column 0 comes from the first column identifier (the X axis) and column 1 from the second
    // (the Y axis); any other index throws.
    return seriesCols[column].getName();
  }

  /**
   * Get the display name of the column.
   *
   * @param column the index of the column.
   * @return a String containing the name of the column.
   * @exception IndexOutOfBoundsException if the column is outside the bounds of the series.
   */
  public String getColumnDisplayName(int column)
  {
    return seriesCols[column].getDisplayName(null);
  }

  /**
   * Get the type of the column.
   *
   * @param column the index of the column
   * @return the Type of the column.
   * @exception IndexOutOfBoundsException if the column is outside the bounds of the series.
   */
  public Type getColumnType(int column)
  {
    return seriesCols[column].getType();
  }

  /**
   * Gets the facets for the column, or null if there are no facets.
   *
   * @param column the index of the column
   * @return the Facets of the column (may be null).
   * @exception IndexOutOfBoundsException if the column is outside the bounds of the series.
   */
  public BFacets getColumnFacets(int column)
  {
    return seriesCols[column].getFacets();
  }

  /**
   * Get the value at a location in the series.
   *
   * @param row the row of the value to get.
   * @param column the column of the value to get.
   * @return the Object at the specified location.
   * @exception IndexOutOfBoundsException if the coordinates are outside the bounds of the series.
   */
  public Object getValue(int row, int column)
  {
    // Values go through the column wrapper, so numeric table columns come back already converted
    // to the desired units, as a BDouble.
    return seriesCols[column].getValue(table, row);
  }

  /**
   * Get the trend flags from the row. If the table does not have a trendFlags column, then just
   * return 0.
   *
   * @param row the row to get the trendFlags from
   * @return the flag values from the trendFlags column
   * @see TrendFlags
   */
  public int getTrendFlags(int row)
  {
    // With no usable trendFlags column every row reads as 0, so no row is hidden and every row
    // counts in min and max.
    if (trendFlags == null)
    {
      return 0;
    }
    return trendFlags.getFlags(table, row);
  }


  /**
   * Returns min value of the column specified.
   */
  public Object getMin(int column)
  {
    //if there is a time column return the start time if the facet exists
    if (getColumnType(column) == BAbsTime.TYPE)
    {
      // A time column's minimum prefers the table's startTime facet over the scanned data, so the
      // axis can begin before the first sample.
      BFacets base = table.getTableFacets();
      if (base != null)
      {
        BAbsTime startTime = (BAbsTime) base.getFacet("startTime");
        if (startTime != null && !startTime.isNull())
        {
          return startTime;
        }
      }
    }
    // The range is computed once per column and then cached, so later changes to the table's rows
    // are not reflected in min or max.
    Range range = seriesCols[column].getRange(table);
    // With an empty table, or with every row hidden or NaN, min stays null.
    return range.min;
  }

  /**
   * Returns max value of the column specified.
   */
  public Object getMax(int column)
  {
    //if there is a time column return the end time if the facet exists or return NOW if
    //the shouldInterpolateTail property is true
    if (getColumnType(column) == BAbsTime.TYPE)
    {
      BFacets base = table.getTableFacets();
      if (base != null)
      {
        // The endTime facet wins over interpolating the tail; now() is used only when facets exist
        // but endTime is absent or null.
        BAbsTime endTime = (BAbsTime) base.getFacet("endTime");
        if (endTime != null && !endTime.isNull())
        {
          return endTime;
        }
        // Without table facets, interpolateTail has no effect and the max falls back to the
        // scanned data.
        if (shouldInterpolateTail() == true)
        {
          return BAbsTime.now();
        }
      }
    }
    Range range = seriesCols[column].getRange(table);
    return range.max;
  }

  /**
   * If true, the max of a time column is BAbsTime.now()
   * when the table has facets but no endTime facet.
   *
   * @return true if the series should extend to the current time
   */
  public boolean shouldInterpolateTail()
  {
    return interpolateTail;
  }

  /**
   * setInterpolateTail
   *
   * @param interpolateTail true to extend the series to the current time
   */
  public void setInterpolateTail(boolean interpolateTail)
  {
    this.interpolateTail = interpolateTail;
  }


  ///////////////////////////////////////////////////////////
  // Series column
  ///////////////////////////////////////////////////////////
  private abstract class SeriesColumn
  {
    /**
     * Lets the column scan read the owning series' trend flags for each row.
     */
    TableSeries owner = TableSeries.this;

    /**
     * Gets the name
     */
    public abstract String getName();

    /**
     * Gets the name translated.
     */
    public String getDisplayName(Context cx)
    {
      return getName();
    }

    /**
     * Get the type
     */
    public abstract Type getType();

    /**
     * Get the facets or null
     */
    public abstract BFacets getFacets();

    /**
     * Get the value
     */
    public abstract Object getValue(BITable table, int row);

    /**
     * Get the range (cached).
     */
    public Range getRange(BITable table)
    {
      // The cache is filled on first use and never cleared.
      if (range == null)
      {
        range = computeRange(table);
      }
      return range;
    }

    /**
     * Compute the range.
     */
    public Range computeRange(BITable table)
    {
      Range range = new Range();
      int size = table.size();
      boolean first = true;

      for (int i = 0; i < size; ++i)
      {
        // Rows whose trend flags carry HIDDEN are left out of the range; this includes
        // interpolated rows once NumberToInt or DataValueToInt adds HIDDEN.
        int flags = owner.getTrendFlags(i);
        if (!TrendFlags.isHidden(flags))
        {
          Object v = getValue(table, i);
          if (v instanceof BINumeric)
          {
            BINumeric num = (BINumeric) v;
            double d = num.getNumeric();
            // NaN samples are skipped, so they never become min or max; values that are not
            // numeric are still compared.
            if ((new Double(d)).isNaN())
            {
              continue;
            }
          }

          // The first kept value starts both ends, so no sentinel value is needed for types that
          // are not numeric.
          if (first)
          {
            range.min = v;
            range.max = v;
            first = false;
          }
          else
          {
            if (SortUtil.compare(v, range.min) < 0)
            {
              range.min = v;
            }

            if (SortUtil.compare(v, range.max) > 0)
            {
              range.max = v;
            }
          }
        }
      }
      return range;
    }

    private Range range;
  }

  private class TableColumn
    extends SeriesColumn
  {
    public TableColumn(Column col)
    {
      // Unit fields are cleared before the facets are read, so a non-numeric column or one without
      // units never converts.
      resetUnits();

      this.col = col;
      this.colFacets = col.getFacets();
      if (getType().is(BNumber.TYPE) && colFacets != null && !colFacets.isNull())
      {
        colFacetUnits = (BUnit) colFacets.get("units");
        final int desiredUnitConversion =
          Nre.unitConversion;
        // A column without its own unitConversion facet uses the global Nre.unitConversion; 0
        // means no conversion.
        final int unitConv = colFacets.geti("unitConversion", desiredUnitConversion);
        if (colFacetUnits != null && !colFacetUnits.isNull() && unitConv != 0)
        {
          //get unit to convert to
          final BUnitConversion conv = BUnitConversion.make(unitConv);
          colDesiredUnits = conv.getDesiredUnit(colFacetUnits);
          // When the desired unit differs, the facets are rebuilt with it, so callers see the
          // units the values are converted to.
          if (colDesiredUnits != colFacetUnits)
          {
            colFacets = BFacets.make(colFacets, "units", colDesiredUnits);
          }
        }
      }
    }

    public String getDisplayName(Context cx)
    {
      return col.getDisplayName(cx);
    }

    public String getName()
    {
      return col.getName();
    }

    public Type getType()
    {
      return col.getType();
    }

    public BFacets getFacets()
    {
      return colFacets;
    }

    public Object getValue(BITable table, int row)
    {
      BObject obj = table.get(row, col);
      //if there is need to convert units do it now
      if (obj instanceof BNumber && colDesiredUnits != null && colFacetUnits != null && colDesiredUnits != colFacetUnits)
      {
        // The converted value is always a BDouble, whatever numeric type the cell held.
        obj = BDouble.make(colFacetUnits.convertTo(colDesiredUnits, ((BNumber) obj).getNumeric()));
      }
      return obj;
    }

    private final void resetUnits()
    {
      colFacetUnits = null;
      colDesiredUnits = null;
    }

    Column col;
    BFacets colFacets;
    BUnit colFacetUnits;
    BUnit colDesiredUnits;
  }

  private class RowIndexColumn
    extends SeriesColumn
  {
    public String getName()
    {
      return "";
    }

    public String getDisplayName(Context cx)
    {
      // Unlike getName, this returns null rather than an empty string.
      return null;
    }

    public Type getType()
    {
      return BDouble.TYPE;
    }

    public BFacets getFacets()
    {
      return BFacets.NULL;
    }

    public Object getValue(BITable table, int row)
    {
      // The row number serves as the value: row 3 gives 3.0.
      return BDouble.make(row);
    }

    /**
     * The range is worked out from the size, without scanning or checking flags: 5 rows give 0.0
     * to 4.0. An empty table gives a max of -1.0.
     */
    public Range computeRange(BITable table)
    {
      Range range = new Range();
      range.min = BDouble.make(0.0);
      range.max = BDouble.make(table.size() - 1);
      return range;
    }
  }

  ///////////////////////////////////////////////////////////
  // TrendFlags Column
  ///////////////////////////////////////////////////////////
  private abstract static class TrendFlagsColumn
  {
    public abstract int getFlags(BITable table, int row);
  }

  private static class StatusToInt
    extends TrendFlagsColumn
  {
    public StatusToInt(Column column)
    {
      this.column = column;
    }

    public int getFlags(BITable table, int row)
    {
      // This assumes every cell in the column is a BStatus; a null cell would throw here.
      return ((BStatus) table.get(row, column)).getBits();
    }

    Column column;
  }

  private static class NumberToInt
    extends TrendFlagsColumn
  {
    public NumberToInt(Column column,
                       TrendFlagsColumn statusCol)
    {
      this.column = column;
      this.statusCol = statusCol;
    }

    public int getFlags(BITable table, int row)
    {
      // When the status column reports INTERPOLATED, HIDDEN is added, so the row drops out of
      // range computation. For example, trend flags 1 with an interpolated status give 1 | 4 = 5.
      if (statusCol != null && (statusCol.getFlags(table, row) & TrendFlags.INTERPOLATED) != 0)
      {
        return ((BNumber) table.get(row, column)).getInt() | TrendFlags.HIDDEN;
      }
      else
      {
        return ((BNumber) table.get(row, column)).getInt();
      }
    }

    Column column;
    TrendFlagsColumn statusCol;
  }

  private static class DataValueToInt
    extends TrendFlagsColumn
  {
    public DataValueToInt(Column column,
                          TrendFlagsColumn statusCol)
    {
      this.column = column;
      this.statusCol = statusCol;
    }

    public int getFlags(BITable table, int row)
    {
      if (statusCol != null && (statusCol.getFlags(table, row) & TrendFlags.INTERPOLATED) != 0)
      {
        // Same as NumberToInt, but the cell is first turned into its data value before being read
        // as a number.
        return ((BNumber) table.get(row, column).toDataValue()).getInt() | TrendFlags.HIDDEN;
      }
      else
      {
        return ((BNumber) table.get(row, column).toDataValue()).getInt();
      }
    }

    Column column;
    TrendFlagsColumn statusCol;
  }

  ///////////////////////////////////////////////////////////
  // Range
  ///////////////////////////////////////////////////////////
  private static class Range
  {
    Object min;
    Object max;
  }

  ///////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////

  /**
   * Make a series to map historical table data onto the chart.
   *
   * @param seriesName The name to use for this series.
   * @param table The history table containing the series data.
   * @param colName1 Tha name of the first value column, used on the X-axis of a chart.
   * @param colName2 Tha name of the second value column, used on the Y-axis of a chart.
   */
  public TableSeries(String seriesName,
                     BITable table,
                     String colName1,
                     String colName2)
  {
    this(seriesName, table,
      BColumnIdentifier.makeTableColumn(colName1),
      BColumnIdentifier.makeTableColumn(colName2));
  }

  /**
   * Create a table series with a name an a table and setup up
   * colum map for the logical columns: name, value
   *
   * @param seriesName The name to use for this series, or null to use the tableName facet.
   * @param table The history table containing the series data
   * @param colName1 The value column to plot along the X-axis of a chart.
   * @param colName2 The value column to plot along the Y-axis of a chart.
   */
  public TableSeries(String seriesName,
                     BITable table,
                     BColumnIdentifier colName1,
                     BColumnIdentifier colName2)
  {
    // define defaults
    setPen(BPen.make(1.0));
    // These defaults are set before the columns are resolved; the six-argument constructor
    // replaces them afterwards.
    setBrush(BChartPane.DEFAULT_COLORS[0].toBrush());

    backingTable = table;
    // table and backingTable start out as the same object; getContext reads backingTable first.
    this.table = table;	// start out with the real table
    BFacets tblFacets = backingTable.getTableFacets();

    if (seriesName == null)
    {
      this.seriesName = "";
      if (tblFacets != null)
      {
        // A null name falls back to the tableName facet, or to "" when the table has no facets.
        this.seriesName = tblFacets.gets("tableName", "");
      }
    }
    else
    {
      this.seriesName = seriesName;
    }

    this.seriesCols = new SeriesColumn[2];
    // An identifier that is neither a row index nor an existing column throws
    // IllegalArgumentException here.
    seriesCols[0] = toSeriesColumn(table, colName1);
    seriesCols[1] = toSeriesColumn(table, colName2);

    // determine if table has trendFlagsColumn
    ColumnList cols = table.getColumns();
    Column trendFlagsCol = cols.get("trendFlags");
    if (trendFlagsCol != null)
    {
      Column statusCol = cols.get("status");
      TrendFlagsColumn statusFlagsCol = null;
      if (statusCol != null)
      {
        // A status column of any other type gives no status mapping, so the interpolated-to-hidden
        // step is skipped.
        if (statusCol.getType().is(BStatus.TYPE))
        {
          statusFlagsCol = new StatusToInt(statusCol);
        }
        else if (statusCol.getType().is(BNumber.TYPE))
        {
          statusFlagsCol = new NumberToInt(statusCol, null);
        }
      }
      if (trendFlagsCol.getType().is(BNumber.TYPE))
      {
        this.trendFlags = new NumberToInt(trendFlagsCol, statusFlagsCol);
      }
      else
      {
        // For columns that are not numeric, only row 0 is checked to choose the reader; later rows
        // are assumed to be of the same kind. An empty table disables flags completely.
        if (table.size() != 0)
        {
          BObject obj = table.get(0, trendFlagsCol);
          // This assumes the cell in row 0 is not null.
          if (obj.toDataValue() instanceof BNumber)
          {
            this.trendFlags = new DataValueToInt(trendFlagsCol, statusFlagsCol);
          }
          else
          {
            this.trendFlags = null;
          }
        }
        else
        {
          this.trendFlags = null;
        }
      }
    }
  }

  /**
   * Convenience util used for passing in BColumnIdentifier for
   * colX and colY data types
   *
   * @param seriesName
   * @param table
   * @param colX
   * @param colY
   * @param brush
   * @param pen
   */
  public TableSeries(String seriesName,
                     BITable table,
                     BColumnIdentifier colX,
                     BColumnIdentifier colY,
                     BBrush brush,
                     BPen pen)
  {
    this(seriesName, table, colX, colY);
    setBrush(brush);
    setPen(pen);
  }

  private final SeriesColumn toSeriesColumn(BITable table,
                                            BColumnIdentifier sc)
  {
    if (sc.isRowIndex())
    {
      return new RowIndexColumn();
    }
    else if (sc.isTableColumn())
    {
      ColumnList columns = table.getColumns();
      Column cc = columns.get(sc.getColumnName());

      if (cc == null)
      {
        throw new IllegalArgumentException(
          "Column does not exist: " + sc.getColumnName());
      }
      return new TableColumn(cc);
    }
    else
    {
      throw new IllegalArgumentException("Unsupported column identifier: " + sc);
    }
  }

  public Context getContext()
  {
    Context context = null;

    // The backing table's cursor is asked first; the working table is used only when that gives no
    // context.
    context = backingTable.cursor().getContext();

    // if no context try to get a context from wrapped table
    if (context == null)
    {
      context = this.table.cursor().getContext();
    }
    return context;
  }

  ///////////////////////////////////////////////////////////
  // attributes
  ///////////////////////////////////////////////////////////
  private BITable table;
  private String seriesName;
  private SeriesColumn[] seriesCols;
  private TrendFlagsColumn trendFlags;
  private final BITable backingTable;
  private boolean interpolateTail = false;
}

package javax.baja.chart;

import javax.baja.gx.BBrush;
import javax.baja.gx.BPen;
import javax.baja.status.BStatus;
import javax.baja.sys.BFacets;
import javax.baja.sys.Type;

/**
 * A series represents a one dimensional array
 * of data points.  A series has one or more
 * columns, each having a name, a type, and 
 * statistical information for computing axis 
 * mins/max.
 */
public abstract class Series
{

  /**
   * The logical name of the series.
   */
  public abstract String getName();

  /**
   * Get the column name at the specified zero based index.
   */
  public abstract String getColumnName(int column);
  
  /**
   * Get the column display name at the specified index.
   */
  public abstract String getColumnDisplayName(int column);

  /**
   * Get the column type at the specified index.
   */
  public abstract Type getColumnType(int column);
  
  /**
   * Get the column facets at the specified index.
   */
  public BFacets getColumnFacets(int column)
  {
    return BFacets.NULL;
  }  

  /**
   * Get the number of rows.
   */
  public abstract int getRowCount();

  /**
   * Get value at the specified column index and row.
   */
  public abstract Object getValue(int row, int column);

  /**
   * Get status at the specified column index and row.
   */
  public BStatus getStatus(int row, int column)
  {
    return BStatus.ok;
  }

  /**
   * Get the trend flags for the specified column.
   */
  public int getTrendFlags(int column)
  {
    return 0;
  }

  /**
   * Get the minimum value for the specified column.
   */
  public abstract Object getMin(int column);

  /**
   * Get the maximum value for the specified column.
   */
  public abstract Object getMax(int column);

  /**
   * The model should call this method whenever 
   * the series is modified.
   */
  public void modified()
  {
    // A series not yet attached to a model fires nothing.
    if (model != null) model.fireSeriesModified(this);
  }
  
  /**
   * Get the brush associated with this series.
   */
  public BBrush getBrush()
  {
    return brush;
  }
  
  /**
   * Set the brush associated with this series.
   */
  public void setBrush(BBrush newBrush)
  {
    brush = newBrush;
  }
  
  /**
   * Get the pen associated with this series.
   */
  public BPen getPen()
  {
    return pen;
  }
  
  /**
   * Set the pen associated with this series.
   */
  public void setPen(BPen newPen)
  {
    pen = newPen;
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  ChartModel model;
  private BBrush brush;
  private BPen pen;

}

package javax.baja.chart.binding;

import javax.baja.chart.Series;
import javax.baja.chart.TableSeries;
import javax.baja.collection.BICollection;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Charts one series from a table target, using one column for x and one for y.
 */
public class BTableChartBinding
  extends BChartBinding
{
  public BTableChartBinding()
  {
  }

////////////////////////////////////////////////////////////////
// Property "xColumn"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the <code>xColumn</code> property.
   * Identifies the column used for the x values.
   * @see javax.baja.chart.binding.BTableChartBinding#getXColumn
   * @see javax.baja.chart.binding.BTableChartBinding#setXColumn
   */
  public static final Property xColumn = newProperty(0, BColumnIdentifier.NULL, null);
  
  /**
   * Get the <code>xColumn</code> property.
   * Identifies the column used for the x values.
   * @see javax.baja.chart.binding.BTableChartBinding#xColumn 
   */
  public BColumnIdentifier getXColumn() { return (BColumnIdentifier)get(xColumn); }

  /**
   * Set the <code>xColumn</code> property.
   * Identifies the column used for the x values.
   * @see javax.baja.chart.binding.BTableChartBinding#xColumn 
   */
  public void setXColumn(BColumnIdentifier v) { set(xColumn, v, null); }

////////////////////////////////////////////////////////////////
// Property "yColumn"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the <code>yColumn</code> property.
   * Identifies the column used for the y values.
   * @see javax.baja.chart.binding.BTableChartBinding#getYColumn
   * @see javax.baja.chart.binding.BTableChartBinding#setYColumn
   */
  public static final Property yColumn = newProperty(0, BColumnIdentifier.NULL, null);

  /**
   * Get the <code>yColumn</code> property.
   * Identifies the column used for the y values.
   * @see javax.baja.chart.binding.BTableChartBinding#yColumn 
   */
  public BColumnIdentifier getYColumn() { return (BColumnIdentifier)get(yColumn); }

  /**
   * Set the <code>yColumn</code> property.
   * Identifies the column used for the y values.
   * @see javax.baja.chart.binding.BTableChartBinding#yColumn 
   */
  public void setYColumn(BColumnIdentifier v) { set(yColumn, v, null); }

  //endregion Property "yColumn"

  //region Type

  /**
   * This method returns the type of this object.
   */
  public Type getType() { return TYPE; }

  /**
   * Parse type for this object.
   */
  public static final javax.baja.sys.Type TYPE;
static Class typeClass;
  static
  {
    Class tc = typeClass;
    if (tc == null)
    {
      // The descriptor is unwrapped to this class, cached in typeClass, then loaded.
      tc = class_("[Ljavax.baja.chart.binding.BTableChartBinding;", false);
      typeClass = tc;
    }
    TYPE = Sys.loadType(tc);
  }

  /**
   * Resolve a class by name; an array descriptor is unwrapped
   * to its component type unless keepArray is set.
   */
  static Class class_(String name, boolean keepArray)
  {
    try
    {
      Class c = Class.forName(name);
      if (!keepArray) c = c.getComponentType();
      return c;
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  //endregion

  
  public BColumnIdentifier getColumn0() 
  {
    // Column 0 and column 1 are aliases for the x and y columns and share their properties.
    return getXColumn();
  }
  
  public void setColumn0(BColumnIdentifier column)
  {
    setXColumn(column);
  }
  
  public BColumnIdentifier getColumn1() 
  {
    return getYColumn();
  }
  
  public void setColumn1(BColumnIdentifier column)
  {
    setYColumn(column);
  }  
  
  public Series createSeries()
  {
    String name = getSeriesName();
    // An empty series name is passed to TableSeries as null.
    if (name.length() == 0) name = null;    
    // The bound target must be a BICollection, or the cast throws. Its table is taken each time a
    // series is created.
    return new TableSeries(name, ((BICollection)get()).toTable(), getXColumn(), getYColumn(), getBrush(), getPen());    
  }    
  
}

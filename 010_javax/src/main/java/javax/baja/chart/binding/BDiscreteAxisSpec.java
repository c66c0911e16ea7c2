package javax.baja.chart.binding;

import javax.baja.chart.BAxis;
import javax.baja.chart.BAxisDimension;
import javax.baja.chart.BDiscreteAxis;
import javax.baja.chart.Series;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * This axis spec always builds a discrete axis, whatever the value type, and ignores the min and
 * max bounds.
 */
public class BDiscreteAxisSpec
  extends BAxisSpec
{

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
      tc = class_("[Ljavax.baja.chart.binding.BDiscreteAxisSpec;", false);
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

  public BDiscreteAxisSpec()
  {
  }
  
  public BDiscreteAxisSpec(BTypeSpec valueType)
  {
    super(valueType);
  }
  
  public BAxis toAxis(Series series, int columnNumber, BAxisDimension dimension)
  {    
    BDiscreteAxis axis = new BDiscreteAxis();
    
    // The range always comes from the values in the series column.
    axis.setRange(BDiscreteAxis.extractRange(series, columnNumber));
    
    // Facets
    axis.updateFacets(series.getColumnFacets(columnNumber));
    
    // finalize
    axis.setDimension(dimension);
    
    // done
    return axis;
  }
  
}

package javax.baja.chart.binding;

import javax.baja.chart.Series;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A binding that yields several series, each with its own Y axis spec. createSeries always returns
 * null here, so callers must use createSeriesSet.
 */
public abstract class BChartBindingCollection
  extends BChartBinding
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
      // The descriptor is unwrapped to this class, cached in typeClass, then loaded.
      tc = class_("[Ljavax.baja.chart.binding.BChartBindingCollection;", false);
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
  
  //////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////  
  public BChartBindingCollection()
  {
    super();
  }  
  
  //////////////////////////////////////////////////
  // Binding Creation
  //////////////////////////////////////////////////   
  
  public final Series createSeries()
  {
    // disable the default behavior for creating series
    // this means that this is a collection of series, and not just one.
    return null; 
  }
  
  /** 
   * Create the array of series objects that the model needs
   * to draw the chart.
   */
  public abstract Series[] createSeriesSet();
  
  /** 
   * Get the Y axis spec for a given series.
   */
  public abstract BAxisSpec getYAxis(Series set);    
  
}

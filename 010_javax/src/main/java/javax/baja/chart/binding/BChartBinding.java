package javax.baja.chart.binding;

import javax.baja.chart.BChart;
import javax.baja.chart.ChartModel;
import javax.baja.chart.Series;
import javax.baja.gx.BBrush;
import javax.baja.gx.BPen;
import javax.baja.sys.BComplex;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;

/**
 * Base binding that supplies chart series for its target. It expects a BChart parent, and it
 * tracks bound state so that bound() and unbound() run only on transitions.
 */
public abstract class BChartBinding
  extends BBinding
{

////////////////////////////////////////////////////////////////
// Property "seriesName"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the <code>seriesName</code> property.
   * The series name allows you to give nice title names
   * for the series line on the chart.
   * @see javax.baja.chart.binding.BChartBinding#getSeriesName
   * @see javax.baja.chart.binding.BChartBinding#setSeriesName
   */
  public static final Property seriesName = newProperty(0, "", null);

  /**
   * Get the <code>seriesName</code> property.
   * The series name allows you to give nice title names
   * for the series line on the chart.
   * @see javax.baja.chart.binding.BChartBinding#seriesName 
   */
  public String getSeriesName() { return getString(seriesName); }

  /**
   * Set the <code>seriesName</code> property.
   * The series name allows you to give nice title names
   * for the series line on the chart.
   * @see javax.baja.chart.binding.BChartBinding#seriesName 
   */
  public void setSeriesName(String v) { setString(seriesName, v, null); }

////////////////////////////////////////////////////////////////
// Property "xAxis"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the <code>xAxis</code> property.
   * Setting the axis spec allows the implementing bindings
   * to specify the desired min and max for axes
   * in the chart.
   * @see javax.baja.chart.binding.BChartBinding#getXAxis
   * @see javax.baja.chart.binding.BChartBinding#setXAxis
   */
  public static final Property xAxis = newProperty(0, new BAxisSpec(), null);

  /**
   * Get the <code>xAxis</code> property.
   * Setting the axis spec allows the implementing bindings
   * to specify the desired min and max for axes
   * in the chart.
   * @see javax.baja.chart.binding.BChartBinding#xAxis 
   */
  public BAxisSpec getXAxis() { return (BAxisSpec)get(xAxis); }

  /**
   * Set the <code>xAxis</code> property.
   * Setting the axis spec allows the implementing bindings
   * to specify the desired min and max for axes
   * in the chart.
   * @see javax.baja.chart.binding.BChartBinding#xAxis 
   */
  public void setXAxis(BAxisSpec v) { set(xAxis, v, null); }

////////////////////////////////////////////////////////////////
// Property "yAxis"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the <code>yAxis</code> property.
   * Setting the axis spec allows the implementing bindings
   * to specify the desired min and max for axes
   * in the chart.
   * @see javax.baja.chart.binding.BChartBinding#getYAxis
   * @see javax.baja.chart.binding.BChartBinding#setYAxis
   */
  public static final Property yAxis = newProperty(0, new BAxisSpec(), null);

  /**
   * Get the <code>yAxis</code> property.
   * Setting the axis spec allows the implementing bindings
   * to specify the desired min and max for axes
   * in the chart.
   * @see javax.baja.chart.binding.BChartBinding#yAxis 
   */
  public BAxisSpec getYAxis() { return (BAxisSpec)get(yAxis); }

  /**
   * Set the <code>yAxis</code> property.
   * Setting the axis spec allows the implementing bindings
   * to specify the desired min and max for axes
   * in the chart.
   * @see javax.baja.chart.binding.BChartBinding#yAxis 
   */
  public void setYAxis(BAxisSpec v) { set(yAxis, v, null); }

////////////////////////////////////////////////////////////////
// Property "brush"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the <code>brush</code> property.
   * Brush used when drawing the graph.
   * @see javax.baja.chart.binding.BChartBinding#getBrush
   * @see javax.baja.chart.binding.BChartBinding#setBrush
   */
  public static final Property brush = newProperty(0, BBrush.NULL, null);

  /**
   * Get the <code>brush</code> property.
   * Brush used when drawing the graph.
   * @see javax.baja.chart.binding.BChartBinding#brush 
   */
  public BBrush getBrush() { return (BBrush)get(brush); }

  /**
   * Set the <code>brush</code> property.
   * Brush used when drawing the graph.
   * @see javax.baja.chart.binding.BChartBinding#brush 
   */
  public void setBrush(BBrush v) { set(brush, v, null); }

////////////////////////////////////////////////////////////////
// Property "pen"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the <code>pen</code> property.
   * Pen used when drawing the graph.
   * @see javax.baja.chart.binding.BChartBinding#getPen
   * @see javax.baja.chart.binding.BChartBinding#setPen
   */
  public static final Property pen = newProperty(0, BPen.make(1.0), null);

  /**
   * Get the <code>pen</code> property.
   * Pen used when drawing the graph.
   * @see javax.baja.chart.binding.BChartBinding#pen 
   */
  public BPen getPen() { return (BPen)get(pen); }

  /**
   * Set the <code>pen</code> property.
   * Pen used when drawing the graph.
   * @see javax.baja.chart.binding.BChartBinding#pen 
   */
  public void setPen(BPen v) { set(pen, v, null); }

  //endregion Property "pen"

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
      tc = class_("[Ljavax.baja.chart.binding.BChartBinding;", false);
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

  public BChartBinding()
  {
  }
  
  public BChart getChart()
  {
    BComplex parent = getParent();
    // Returns null when the parent is not a chart. bound() and unbound() then do nothing.
    return parent instanceof BChart ? (BChart)parent : null;
  }
  
  /** 
   * Subclasses are responsible for creating the series to 
   * be used to chart this binding.
   */
  public abstract Series createSeries();
    
///////////////////////////////////////////////////////////////
// Binding callbacks
///////////////////////////////////////////////////////////////  

  public void started()
    throws Exception
  {
    // The base start-up runs before the bound state is checked, so isBound() is read after it.
    super.started();
    checkBound();
    // valueChanged runs only after checkBound, so a newly bound binding has already triggered
    // bound() and the model sync.
    if (bound) valueChanged();
  }  
  
  public void targetChanged() 
  {
    checkBound();
    // Every target change reports a value change while bound, even if the bound state did not
    // change.
    if (bound) valueChanged();
  }
  
  /**
   * Compares the cached flag with isBound(). Hooks fire only when they differ, so repeated calls
   * in the same state do nothing.
   */
  private final void checkBound()
  {
    if (this.bound == isBound()) return;

    // Because the two values differed, flipping the flag makes it equal isBound().
    this.bound = !bound;
    if (bound)
    {
      bound();
    }
    else
    {
      unbound();
    }
  }    
  
  /** 
   * This is called when the binding becomes 
   * bound to a target.  The default behavior
   * performs a sync between the chart's 
   * model and the bindings.
   */
  protected void bound()
  {
    BChart chart = getChart();
    if (chart == null) return;
    
    ChartModel model = chart.getModel();
    // Only a BoundChartModel is synced. Any other model is left untouched.
    if ((model instanceof BoundChartModel) == false) return;
    BoundChartModel bmodel = (BoundChartModel)model;
    
    bmodel.syncBindings();
  }
  
  /** 
   * This is called when the binding becomes 
   * unbound to a target.  The default behavior
   * performs a sync between the chart's 
   * model and the bindings.
   */
  protected void unbound()
  {
    BChart chart = getChart();
    if (chart == null) return;
    
    ChartModel model = chart.getModel();
    if ((model instanceof BoundChartModel) == false) return;
    BoundChartModel bmodel = (BoundChartModel)model;
    
    // Sync runs on unbinding as well as binding, so the model can drop this binding's series.
    bmodel.syncBindings();    
  }  
      
  /** 
   * This is called to indicate that the bound value has changed.
   */
  protected void valueChanged()
  {             
  }
  
  /////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////   
    
  private boolean bound;

  
}

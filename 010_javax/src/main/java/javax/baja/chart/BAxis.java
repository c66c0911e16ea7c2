/*
 * Base state for a chart axis: orientation, side, title, merged facets, margins, pixel bounds,
 * auto-range flags, unit symbols and the series plotted on it. Subclasses supply the value type,
 * bounds, ticks, labels and the mapping to and from display space; the base gives empty hooks for
 * auto updates, reset and layout. Each updateFacets call merges new facets into the accumulated
 * ones and collects unit symbols for a comma-joined label, which is cached until the units change.
 * Drawing uses the axis's own renderer or a shared static default. isCompatible and equals compare
 * class, dimension, renderer, facets, title, unit label and fixed bounds.
 */
package javax.baja.chart;

import java.util.ArrayList;

import javax.baja.agent.BIAgent;
import javax.baja.log.Log;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

/**
 * BAxis models an axis component in a chart.
 *
 */
public abstract class BAxis 
  extends BObject
  implements BIAgent
{
  public BAxisDimension getDimension() { return dim; }
  
  public void setDimension(BAxisDimension v) { dim = v; }
  
  public BAxisLocation getLocation() { return loc; }
  
  public void setLocation(BAxisLocation v) { loc = v; }
  
  public String getTitle() { return title; }
  
  public void setTitle(String v) { title = v; }
  
  /**
   * The value type represented by this axis.
   */
  public abstract Type getValueType();
  
  /**
   * Duplicate symbols are ignored and first-seen order is kept. The cached label is cleared so the
   * next getUnitLabel rebuilds it.
   */
  private final void addUnit(String unit)
  {
    if (units.contains(unit)) return;
    units.add(unit);
    unitText = null;
  }
  
  private final void clearUnits()
  {
    units.clear();
    unitText = null;
  }
  
  /**
   * Built lazily and cached: no units gives an empty string, one unit gives the symbol itself, and
   * several are joined with commas, for example kW and A become "kW,A".
   */
  public String getUnitLabel()
  {
    if (unitText == null)
    {
      int n = units.size();
      if (n == 0) 
        unitText = "";
      else
      if (n == 1) 
        unitText = (String)units.get(0);
      else
      {
        StringBuffer s = new StringBuffer(12);
        for (int i=0; i<n; ++i)
        {
          if (i != 0) s.append(",");
          s.append((String)units.get(i));
        }
        unitText = s.toString();
      }
    }
    return unitText;
  }
  
  public void setShowSwatches(boolean val)
  {
    showSwatches = val;
  }
  
  public boolean getShowSwatches()
  {
    return showSwatches;
  }

  /**
   * Compute preferred size.
   */
  public void computePreferredSize()
  {
    // An x axis takes a width of 100 and gets its height from the renderer; a y axis is the
    // reverse. With no dimension set, the preferred size is left unchanged.
    if (dim == BAxisDimension.x)
      setPreferredSize(100, getRenderer().getPreferredAxisWidth(this));
    else if (dim == BAxisDimension.y)
      setPreferredSize(getRenderer().getPreferredAxisWidth(this), 100);
  }
  
  /**
   * Set preferred size.
   */
  protected void setPreferredSize(double w, double h)
  {
    prefWidth = w;
    prefHeight = h;
  }
  
  /**
   * Get preferred width.
   */
  public double getPreferredWidth()
  {
    return prefWidth;
  }
  
  /**
   * Get preferred height.
   */
  public double getPreferredHeight()
  {
    return prefHeight;
  }
  
  /**
   * Set the bounds.
   */
  public void setBounds(double x, double y, double w, double h)
  {
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
  }
  
  /**
   * Perform internal layout based on the axis bounds.
   */
  public void doLayout()
  {
  }

  public double getX() { return x; }
  public double getY() { return y; }
  public double getWidth() { return w; }
  public double getHeight() { return h;}
  
  /**
   * Get the length of the axis in pixels minus the margins.
   * 
   * @see #getMinMargin()
   * @see #getMaxMargin()
   */
  public double getLength()
  {
    // For example, a 400-pixel-wide x axis with the default margins of 5 has a length of 390. With
    // no dimension set, the length is 0.
    if (dim == BAxisDimension.x)
      return w- getMinMargin() - getMaxMargin();
    else if (dim == BAxisDimension.y)
      return h - getMinMargin() - getMaxMargin();
    else
      return 0;
  }
  
  /**
   * Get the length of the axis in pixels including margins.
   * 
   * @see #getMinMargin()
   * @see #getMaxMargin()
   */
  public double getFullLength()
  {
    if (dim == BAxisDimension.x)
      return w;
    else if (dim == BAxisDimension.y)
      return h;
    else
      return 0;
  }
  
  public void setMinAuto(boolean val)
  {
    minAuto = val;
  }
  
  public boolean isMinAuto()
  {
    return minAuto;
  }
  
  /**
   * Empty in the base class; subclasses that track data ranges override this and updateAutoMax.
   */
  public void updateAutoMin(Object val) {}
  
  public abstract Object getAxisMin();
  public abstract void setAxisMin(Object val);
  
  public double getMinMargin()
  {
    return minMargin;
  }
  
  public void setMinMargin(double val)
  {
    minMargin = val;
  }

  public void setMaxAuto(boolean val)
  {
    maxAuto = val;
  }

  public boolean isMaxAuto()
  {
    return maxAuto;
  }
  
  public void updateAutoMax(Object val) {}
  
  public abstract Object getAxisMax();
  public abstract void setAxisMax(Object val);

  public double getMaxMargin()
  {
    return maxMargin;
  }
  
  public void setMaxMargin(double val)
  {
    maxMargin = val;
  }
         
  /**
   * Reset the auto min/max.
   */
  public void reset()
  {
  }
  
  /**
   * Update the facets for the axis.
   */
  public BFacets updateFacets(BFacets facets)
  {
    // A null argument is a read-only query returning the current merged facets. Otherwise the new
    // facets are layered onto the existing ones.
    if (facets == null) return this.facets;
    this.facets = BFacets.make(this.facets, facets);

    // Units are read only from the newly given facets; an absent or null unit adds nothing.
    BUnit unit = (BUnit)facets.getFacet("units");
    if (unit != null && !unit.isNull())
      addUnit(unit.getSymbol());
          
    return this.facets;
  }
  
  /**
   * Get the facets for this axis.
   */
  public BFacets getFacets()
  {
    return facets;
  }
  
  /**
   * Update the series plotted with this axis.
   */
  public void updateSeries(Series s)
  {
    // Adding the same series again leaves the list unchanged; order of first addition is kept.
    if (!series.contains(s)) series.add(s);
  }

  public Series[] getSeries()
  {
    // Returns a new array, so callers can't alter the internal list through it.
    return (Series[])series.toArray(new Series[series.size()]);
  }
  
  /**
   * Return true if this axis supports a zoom function.
   */
  public boolean isZoomEnabled()
  {
    return true;
  }
  
  /**
   * Validates if the axis min/max is valid based on argument
   * values for a zoom operation.
   */
  public boolean validateZoom(Object min, Object max)
  {
    return isZoomEnabled();
  }
  
  public abstract Object[] getTickValues();
  
  public abstract String valueToString(Object val);
  
  /**
   * Convert a value to display space: continuous values
   * are converted to pixels, discrete values are converted
   * to slots.
   */
  public abstract double toDisplaySpace(Object val);
  
  /**
   * Convert from display space back to an axis value.
   */
  public abstract Object fromDisplaySpace(double x);
  
  /**
   * Get the default renderer used by axis instances.
   */
  public static AxisRenderer getDefaultRenderer()
  { 
    return defRenderer; 
  }

  /**
   * Set the default renderer used by axis instances.
   */
  public static void setDefaultRenderer(AxisRenderer r)
  { 
    // Rejecting null keeps getRenderer from ever returning null, since the default starts
    // non-null.
    if (r == null) throw new NullPointerException();
    defRenderer = r; 
  }
  
  /**
   * Set the renderer to use for this axis.
   */
  public void setRenderer(AxisRenderer r)
  {
    renderer = r;
  }
  
  /**
   * Get the renderer to use for this axis.
   */
  public AxisRenderer getRenderer()
  {
    // Axes without their own renderer follow whatever default is current at call time.
    return renderer == null ? defRenderer : renderer;
  }
  
  /**
   * True if two axes are compatible; min/max values are
   * only compared when not auto.
   */
  public boolean isCompatible(BAxis a)
  {
    // Requires the same concrete class, dimension and renderer.
    if (!a.getClass().equals(getClass()))
      return false;
    
    if (a.dim != dim)
      return false;
    
    if (!a.getRenderer().equals(getRenderer()))
      return false;
    
    // Only the precision facet is compared here: both must lack it, or both must hold equal
    // values.
    BObject fp = facets.get("precision");
    BObject ap = a.facets.get("precision");
    if (ap == null && fp != null) return false;
    if (ap != null && fp == null) return false;
    if (ap != null && fp != null && !ap.equals(fp)) return false;
    
    String at = a.getTitle();
    String t = getTitle();
    if (at == null && t != null) return false;
    if (at != null && t == null) return false;
    if (at != null && t != null && !at.equals(t)) return false;
    
    String au = a.getUnitLabel();
    String u = getUnitLabel();
    if (au == null && u != null) return false;
    if (au != null && u == null) return false;
    if (au != null && u != null && !au.equals(u)) return false;
    
    Object amin = getAxisMin();
    Object amax = getAxisMax();
    Object bmin = a.getAxisMin();
    Object bmax = a.getAxisMax();
    
    // Any null bound on either axis makes them incompatible.
    if (amin == null || bmin ==null || amax == null || bmax == null)
      return false;
    
    // Both axes must agree on auto mode. Bounds are compared only when fixed, because auto bounds
    // follow the data.
    if ((isMinAuto() && !a.isMinAuto()) ||
        (!isMinAuto() && a.isMinAuto()))
      return false;
    else if (!isMinAuto() && !a.isMinAuto() && !amin.equals(bmin))
     return false;
    
    if ((isMaxAuto() && !a.isMaxAuto()) ||
        (!isMaxAuto() && a.isMaxAuto()))
      return false;
    else if (!isMaxAuto() && !a.isMaxAuto() && !amax.equals(bmax))
     return false;

    return true;
  }
  
  /**
   * True if two axis are equivalent.
   */
  public boolean equals(Object obj)
  {
    if (obj == null)
      return false;
    
    if (!obj.getClass().equals(getClass()))
      return false;
    
    BAxis a = (BAxis)obj;

    if (a.dim != dim)
      return false;
    
    // Unlike isCompatible, the full facets must match, not just precision.
    if (!a.facets.equals(facets))
      return false;
        
    if (a.isMinAuto() != isMinAuto())
      return false;
    
    if (!isMinAuto())
    {
    	if (!a.getAxisMin().equals(getAxisMin()))
    	  return false;
    }
    
    if (a.isMaxAuto() != isMaxAuto())
      return false;
    
    if (!isMaxAuto())
    {
    	if (!a.getAxisMax().equals(getAxisMax()))
    	  return false;
    }
    
    if (!a.getRenderer().equals(getRenderer()))
      return false;
    
    String at = a.getTitle();
    String t = getTitle();
    if (at == null && t != null) return false;
    if (at != null && t == null) return false;
    if (at != null && t != null && !at.equals(t)) return false;
    
    String au = a.getUnitLabel();
    String u = getUnitLabel();
    if (au == null && u != null) return false;
    if (au != null && u == null) return false;
    if (au != null && u != null && !au.equals(u)) return false;
    
    return true;
  }
  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
  
  public BAxis()
  {
    init();
  }
  
  /**
   * New axes auto-range both ends, use the default 5-pixel margins and start with empty facets,
   * units and series. Dimension, location and title stay null until set.
   */
  private final void init()
  {      
    showSwatches = true;
    minAuto = true;
    maxAuto = true;      
    minMargin = 5;  
    maxMargin = 5;
    facets = BFacets.NULL;
    units = new ArrayList();
    series = new ArrayList();
  }
 
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////      
  private BAxisDimension dim;
  private BAxisLocation loc;
  private String title;
  
  private AxisRenderer renderer;
 
  private static AxisRenderer defRenderer = new DefaultAxisRenderer();

  private Context context;
  
  private boolean showSwatches;
  
  private BFacets facets;
  
  private double prefWidth;
  private double prefHeight; 
 
  private double x;
  private double y;
  private double w;
  private double h;
  
  private boolean minAuto;
  private boolean maxAuto;    
  /**
   * Matches the margin that init gives both ends.
   */
  public static final double DEFAULT_MARGIN_SIZE = 5.0;
  private double minMargin;
  private double maxMargin;
  
  private String unitText;
  private ArrayList units;
  private ArrayList series;
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  
  public static final Log log = Log.getLog("chart.axis");
  public static final Type TYPE = Sys.loadType(BAxis.class);

}

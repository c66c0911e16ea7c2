package javax.baja.chart.binding;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.chart.BAxis;
import javax.baja.chart.BAxisDimension;
import javax.baja.chart.BDiscreteAxis;
import javax.baja.chart.Series;
import javax.baja.sys.BFacets;
import javax.baja.sys.BSimple;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * Axis configuration with a value type and min and max bounds. A null value type marks a "null"
 * spec, and toAxis then uses the series column's type instead.
 */
public class BAxisSpec
  extends BStruct
{

////////////////////////////////////////////////////////////////
// Property "valueType"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the <code>valueType</code> property.
   * @see javax.baja.chart.binding.BAxisSpec#getValueType
   * @see javax.baja.chart.binding.BAxisSpec#setValueType
   */
  public static final Property valueType = newProperty(0, BTypeSpec.NULL, null);

  /**
   * Get the <code>valueType</code> property.
   * @see javax.baja.chart.binding.BAxisSpec#valueType 
   */
  public BTypeSpec getValueType() { return (BTypeSpec)get(valueType); }

  /**
   * Set the <code>valueType</code> property.
   * @see javax.baja.chart.binding.BAxisSpec#valueType 
   */
  public void setValueType(BTypeSpec v) { set(valueType, v, null); }

////////////////////////////////////////////////////////////////
// Property "min"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the <code>min</code> property.
   * @see javax.baja.chart.binding.BAxisSpec#getMin
   * @see javax.baja.chart.binding.BAxisSpec#setMin
   */
  public static final Property min = newProperty(0, BAxisBound.makeAuto(), null);

  /**
   * Get the <code>min</code> property.
   * @see javax.baja.chart.binding.BAxisSpec#min 
   */
  public BAxisBound getMin() { return (BAxisBound)get(min); }

  /**
   * Set the <code>min</code> property.
   * @see javax.baja.chart.binding.BAxisSpec#min 
   */
  public void setMin(BAxisBound v) { set(min, v, null); }

////////////////////////////////////////////////////////////////
// Property "max"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the <code>max</code> property.
   * @see javax.baja.chart.binding.BAxisSpec#getMax
   * @see javax.baja.chart.binding.BAxisSpec#setMax
   */
  public static final Property max = newProperty(0, BAxisBound.makeAuto(), null);

  /**
   * Get the <code>max</code> property.
   * @see javax.baja.chart.binding.BAxisSpec#max 
   */
  public BAxisBound getMax() { return (BAxisBound)get(max); }

  /**
   * Set the <code>max</code> property.
   * @see javax.baja.chart.binding.BAxisSpec#max 
   */
  public void setMax(BAxisBound v) { set(max, v, null); }

  //endregion Property "max"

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
      tc = class_("[Ljavax.baja.chart.binding.BAxisSpec;", false);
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

  //region Defaults
  
  /**
   * Create a BAxisSpec with a null value type (and auto min and max)
   */
  public static BAxisSpec makeNull()
  {
    // Each call returns a new instance because the struct is mutable and may be parented.
    return new BAxisSpec();
  }
  
  /**
   * Return true if this is a "null" axis spec.  This occurs
   * when the value type is null.
   */
  public boolean isNull()
  {
    return getValueType().isNull();
  }
  
  /**
   * Create a BAxisSpec with no minimum or maximum.
   */
  public BAxisSpec()
  {
  }
  
  /**
   * Create a BAxisSpec with the given value type.
   */
  public BAxisSpec(BTypeSpec valueType)
  {
    setValueType(valueType);
  }
  
  /**
   * Create a BAxisSpec with the given min and max.  This must
   * be passed a TypeSpec and two BSimple objects.  The BSimple
   * instances must match the TypeSpec value type or a runtime
   * IllegalArgumentException is thrown.
   */
  public BAxisSpec(BTypeSpec valueType, BSimple min, BSimple max)
  {
    // This overload accepts subtypes of the value type, because it uses is().
    Type type = valueType.getResolvedType();

    Type minType = min.getType();
    if (!minType.is(type))
      throw new IllegalArgumentException("Type mismatch: min type (" + minType.getTypeSpec() + ") != " + type.getTypeSpec());    

    Type maxType = max.getType();
    if (!maxType.is(type))
      throw new IllegalArgumentException("Type mismatch: max type (" + maxType.getTypeSpec() + ") != " + type.getTypeSpec());
    
    setValueType(valueType);
    // Raw values are wrapped as fixed bounds, so neither end is auto.
    setMin(BAxisBound.make(min));
    setMax(BAxisBound.make(max));
  }
  
  /**
   * Create a BAxisSpec with the given value type and min and max bounds.  
   * This may be passed BAxisBound.AUTO to indicate an unbounded axis.  
   */
  public BAxisSpec(BTypeSpec valueType, BAxisBound min, BAxisBound max)
  {
    Type type = valueType.getResolvedType();

    // Auto bounds skip the check. Fixed values must have exactly the resolved type, because a
    // subtype fails equals().
    if (!min.isAuto() && !min.getValue().getType().equals(type))
      throw new IllegalArgumentException("Type mismatch: min type (" + min.getValue().getType().getTypeSpec() + ") != " + type.getTypeSpec());    

    if (!max.isAuto() && !max.getValue().getType().equals(type))
      throw new IllegalArgumentException("Type mismatch: max type (" + max.getValue().getType().getTypeSpec() + ") != " + type.getTypeSpec());
    
    setValueType(valueType);
    setMin(min);
    setMax(max);
  } 
  
  /**
   * Create and return a BAxis for this axis spec.  The axis is
   * configured with the facets of the series column.
   * 
   * @param series The series for which the BAxis will represent.
   * @param columnNumber The column number within the series that the axis represents.
   * @param dimension The dimension the axis represents
   * @return A BAxis with the specifications given by this BAxisSpec.
   */  
  public BAxis toAxis(Series series, int columnNumber, BAxisDimension dimension)
  {
    BTypeSpec valueType = getValueType();
    Type columnType = series.getColumnType(columnNumber);
    
    // without a value type, use the column's type
    if (valueType.isNull()) valueType = columnType.getTypeSpec();
    
    // determine correct axis
    AgentList agents = Sys.getRegistry().getAgents(valueType.getTypeInfo());
    agents = agents.filter(AgentFilter.is(BAxis.TYPE)); 
    BAxis axis = null;
    if (agents.size() == 0)
      axis = new BDiscreteAxis();
    else
      axis = (BAxis)agents.getDefault().getInstance();
    
    // setup the range of the axis
    if (axis instanceof BDiscreteAxis)
    {
      ((BDiscreteAxis)axis).setRange(BDiscreteAxis.extractRange(series, columnNumber));
    }
    else
    {
      BAxisBound min = getMin();
      BAxisBound max = getMax();
      // The auto flag is always set, but a fixed limit is written only when the bound is not auto.
      axis.setMinAuto(min.isAuto());
      if (!min.isAuto()) axis.setAxisMin(min.getValue());
      axis.setMaxAuto(max.isAuto());
      if (!max.isAuto()) axis.setAxisMax(max.getValue());
    }
    
    // Facets
    BFacets facets = series.getColumnFacets(columnNumber);
    // A missing column facets value becomes the default facets, so updateFacets never sees null.
    if (facets == null) facets = BFacets.DEFAULT;
    axis.updateFacets(facets);
    
    // finalize
    axis.setDimension(dimension);
    
    // done
    return axis;
  }
  
  public String toString(Context cx)
  {    
    BTypeSpec valueType = getValueType();
    // A null spec prints as "null" and omits the bounds.
    if (valueType.isNull()) return "null";
    
    StringBuffer buf = new StringBuffer(64);
    
    buf.append(valueType.toString(cx));
    
    buf.append("   ");
    BAxisBound min = getMin();
    buf.append("min=" + min.toString(cx));

    buf.append("   ");
    BAxisBound max = getMax();
    buf.append("max=" + max.toString(cx));        
    
    return buf.toString();
  }


}

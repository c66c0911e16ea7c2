package javax.baja.chart;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base class for a continuous axis associated with
 * a ChartPane.
 *
 */
public abstract class BContinuousAxis  extends BAxis
{
////////////////////////////////////////////////////////////////
// Coordinate Transforms
////////////////////////////////////////////////////////////////     

  /**
   * Return a number between zero and one indicating the percent 
   * that a value is *within the axis range*.  
   * A value within the range is represented by the corresponding 
   * number between zero and one.
   */
  public abstract double toPercentOfRange(Object value);
  
  /**
   * Compliment method for toPercentOfRange(), interpret 
   * a percent value as an object.
   */
  public abstract Object fromPercentOfRange(double percent);

  /**
   * Get value representing zero.
   */
  public abstract Object getZero();

////////////////////////////////////////////////////////////////
// Coordinate Transforms
////////////////////////////////////////////////////////////////     

  /**
   * Convert a value to a coordinate in cartesian display 
   * space along the axis' dimension.
   */
  public double toDisplaySpace(Object value)
  {         
    // The margin shifts the scaled percent. For example, length 200, percent 0.25 and min margin
    // 10 give coordinate 60.
    double x = getLength() * toPercentOfRange(value) + getMinMargin(); 
    // On the y dimension the coordinate is mirrored so that larger values sit higher, because
    // display y grows downward. With full length 300, the 60 above becomes 240.
    if (getDimension() == BAxisDimension.x) return x;
    else return getFullLength() - x;      
  }
  
  /**
   * Compliment of toDisplaySpace() convert a coordinate
   * along the axis into a value.
   */
  public Object fromDisplaySpace(double coord)
  {
    // Undo the y mirroring before removing the margin, reversing toDisplaySpace step by step.
    if (getDimension() == BAxisDimension.y) 
      coord = getFullLength() - coord;
    // A zero length makes this double division give an infinite or NaN percent.
    return fromPercentOfRange((coord - getMinMargin()) / getLength()); 
  }
    
//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////
     
  public static final Type TYPE = Sys.loadType(BContinuousAxis.class);
  
  public Type getType() { return TYPE; }
}

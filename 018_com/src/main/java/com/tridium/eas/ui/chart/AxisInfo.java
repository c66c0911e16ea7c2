package com.tridium.eas.ui.chart;

import javax.baja.units.BUnit;

/**
 * AxisInfo provides information to a Chart about the expected range
 * of a data series which it will be plotting for one axis.
 */
public class AxisInfo
{
  public boolean showTicks() { return true; }
  
  public boolean showTickLabels() { return true; }
  
  /**
   * Return true if the default tick labels should be used.
   */
  public boolean useDefaultTickLabels() { return true; }
  
  /**
   * Return the text corresponding to an object which is being
   * plotted along this axis. 
   */
  public String getTickLabel(Object obj) { return null; }

  /**
   * Return true if the default value labels should be used.
   */
  public boolean useDefaultValueLabels() { return true; }
  
  /**
   * Return the text corresponding to an object which is being
   * plotted along this axis. 
   */
  public String getValueLabel(Object obj) { return null; }
  
  /** Return the unit of the AxisInfo or null. */
  public BUnit getUnit()
  {
    return null;
  }
  
  /** Return the title of this AxisInfo. */
  public String getTitle()
  {
    return title;
  }
  
  /** Set the title of this AxisInfo. */
  public void setTitle(String t)
  {
    title = t;
  }
  
  /** Return whether this axis is shareable. */
  public boolean isShareable()
  {
    return true;
  }
  
  /**
   * Return whether two AxisInfos have equal, non-null units.
   * On a canvas which permits many different series, this
   * can determine whether two series can share the same axis.
   */
  public boolean isShareableWith(AxisInfo other)
  {
    // Both units must be present and equal; a null unit never shares.
    if( other == null )
      return false;
    BUnit myUnit = getUnit();
    BUnit otherUnit = other.getUnit();

    
    // Base getUnit returns null, so plain AxisInfo instances never share with each other through
    // this check.
    if( myUnit == null || otherUnit == null )
      return false;

    if( !myUnit.equals(otherUnit) )
      return false;
    
    return true;
    
  }
  
  /**
   * Set the range using long values
   */
  public void setRange(long l1, long l2)
  {
    // Each setRange overload boxes to its own Number type, so getMin and getMax return whatever
    // type was last set; the pair is not ordered.
    min = new Long(l1);
    max = new Long(l2);
  }
  
  /**
   * Set the range using float values
   */
  public void setRange(float f1, float f2)
  {
    min = new Float(f1);
    max = new Float(f2);
  }
  
  /**
   * Set the range using double values
   */
  public void setRange(double d1, double d2)
  {
    min = new Double(d1);
    max = new Double(d2);
  }

  
  /**
   * Set the range using int values
   */
  public void setRange(int i1, int i2)
  {
    min = new Integer(i1);
    max = new Integer(i2);
  }

  /**
   * Get the minimum value 
   */
  public Number getMin() { return min; } 
  
  /**
   * Get the maximum value 
   */
  public Number getMax() { return max; } 

  private Number min;
  private Number max;
  private String title;
}

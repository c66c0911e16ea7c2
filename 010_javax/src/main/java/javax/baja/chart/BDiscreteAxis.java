/*
 * Maps a finite list of discrete values, such as enums or strings, to spaced coordinates along an
 * axis. setRange or merge installs the values and allocates locs. doLayout fills locs from the
 * axis length, and toDisplaySpace and fromDisplaySpace convert using those locs, so layout must
 * follow any range change. The static extractRange and extractEnumRange build a range from a
 * series column. Min and max are the range endpoints: the setters ignore their input, auto-ranging
 * is turned off and zoom is disabled.
 */
package javax.baja.chart;

import java.util.ArrayList;

import javax.baja.nre.util.IntHashMap;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A discrete axis that operates for discrete value series (such as
 * enumerated values and strings).
 *
 */
public class BDiscreteAxis extends BAxis
{
////////////////////////////////////////////////////////////////
// Transient
////////////////////////////////////////////////////////////////

  private Object NULL;
  /**
   * Ordered values on the axis, with one entry in locs per value.
   */
  private Object[] range;       // Object[]
  /**
   * Filled by doLayout and indexed in parallel with range.
   */
  private double[] locs;     // display coordinate of each range value

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
        
  public BDiscreteAxis() 
  { 
    initFields();
    // The bounds come only from the range, so auto min and max are turned off.
    setMinAuto(false);
    setMaxAuto(false);
  }
  
  private final void initFields()
  {               
    // A private object that equals no real value; the bound getters return it when the range is
    // empty.
    NULL = new Object();
  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
 
  public Type getValueType() { return BValue.TYPE; }   
  
  public void setRange(Object[] range) 
  { 
    this.range = range;      
    // locs is reallocated at zero and holds no positions until doLayout runs.
    this.locs = new double[range.length];
  }
  
  /**
   * The first value is the minimum and the last is the maximum.
   */
  public Object getAxisMin() { return range.length == 0 ? NULL : range[0]; }
  /**
   * Ignored, so the bounds change only through setRange or merge.
   */
  public void setAxisMin(Object min) { }  
  
  public Object getAxisMax() { return range.length == 0 ? NULL : range[range.length-1]; }
  public void setAxisMax(Object max) { }
  
  public Object[] getTickValues() { return range; }                 
  
  public String valueToString(Object value)                          
  {
    // BObject values are formatted with the axis facets; other values use toString.
    if (value instanceof BObject)
      return ((BObject)value).toString(getFacets());
    else
      return value.toString();
  }
     

////////////////////////////////////////////////////////////////
// Geometry
////////////////////////////////////////////////////////////////
   
  /**
   * Do layout the discrete axis locs
   */
  public void doLayout()
  {         
    // With full length L and n values, the gap is g=L/n/5, each band is p=(L-(n+1)g)/n, the first
    // loc is g+p/2, and each step adds p+g. Example with L=100 and n=4: g=5, p=18.75, and the locs
    // are 14.375, 38.125, 61.875 and 85.625.
    double min = getFullLength();
    int totalIntervals = range.length+1;
    double ptsPerInterval = min / range.length / 5;
    double pts = (min - totalIntervals * ptsPerInterval) / range.length;
    double startPt = ptsPerInterval + pts/2;
    BAxisDimension dim = getDimension();
    if (dim == BAxisDimension.y)
    {   
      // On a y axis the order is reversed, so range[0] gets the largest coordinate and the last
      // value the smallest.
      for(int i=range.length-1; i>=0; --i)
      {
        locs[i] = startPt;
        startPt += pts + ptsPerInterval;      
      }      
    }
    else if (dim == BAxisDimension.x)
    {
      for(int i=0; i<range.length; ++i)
      {
        locs[i] = startPt;
        startPt += pts + ptsPerInterval;      
      }
    } 
  }
  
  public double toDisplaySpace(Object value)
  {                    
    // Enums match by ordinal alone, so a range enum of another type with the same ordinal matches.
    if (value instanceof BEnum)
    {          
      for(int i=0; i<range.length; ++i)
        if (((BEnum)range[i]).getOrdinal() == ((BEnum)value).getOrdinal()) return locs[i];
    }
    else {
      // Other values match by equals.
      for(int i=0; i<range.length; ++i)
        if (range[i].equals(value))
          return locs[i];
    }
    // A value not in the range throws instead of being placed.
    throw new IllegalArgumentException("Value out of discrete axis range: " + value);      
  }
  
/**
 * This method computes a value from a pixel coordinate against
 * a discrete range.
 */
  public Object fromDisplaySpace(double x)
  {
    // For left or right axes the locs fall as the index rises. x at or above locs[0] gives the
    // first value and x below the last loc gives the last value. Otherwise step is the first loc
    // at or below x, and the midpoint decides between step-1 and step. Example with locs 85.625,
    // 61.875, 38.125, 14.375 and x=55: step=2, midpoint 50 is below 55, so range[1] is returned.
    if (getLocation() == BAxisLocation.left || getLocation() == BAxisLocation.right)
    {
      if (x >= locs[0]) return range[0];
      if (x < locs[locs.length-1]) return range[range.length-1];
      int step = 1;
      while(x < locs[step]) step++;
      double mid = (locs[step-1] - locs[step])/2 + locs[step];
      if (mid < x) step--;
      return range[step];
    }
    else
    {
      // Here the locs rise with the index. step is the first loc at or above x, and the nearer
      // neighbour wins, with a tie going to step. Example with locs 14.375, 38.125 and x=30: the
      // left distance is 15.625 and the right is 8.125, so range[1] is returned.
      if (x <= locs[0]) return range[0];
      if (x > locs[locs.length-1]) return range[range.length-1];
      int step = 0;
      while (x > locs[step]) step++;
      double left = x - locs[step-1];
      double right = locs[step] - x;
      if (left < right)
        return range[step-1];
      else
        return range[step];
    }
  }  
  
  public boolean isZoomEnabled() { return false; }

////////////////////////////////////////////////////////////////
// String Discretion 
////////////////////////////////////////////////////////////////
 
  /**
   * Discretize a series.  If the column is of an enum type and has
   * facets, then the enum range is used, otherwise the set of unique
   * values is used.
   */
  public static Object[] extractRange(Series series, int col)
  {     
    // An enum column that has facets uses their "range" entry. Without facets, the code falls
    // through to collecting the unique values.
    if (series.getColumnType(col).is(BEnum.TYPE))
    {
      BEnumRange range = null;
      BFacets facets = series.getColumnFacets(col);
      if (facets != null)
      {
        BObject obj = facets.get("range");
        if (obj != null && obj instanceof BEnumRange)
          range = (BEnumRange)obj;  
        // Returns here even when no BEnumRange was found; a null range then means only the series
        // values are used.
        return extractEnumRange(range, series, col);
      }
    }
    
    int rows = series.getRowCount();
    // Keeps the first appearance of each value, compared with equals.
    ArrayList list = new ArrayList(rows);
    for(int row=0; row<rows; ++row)
    {
      Object val = series.getValue(row, col);
      if (list.contains(val)) continue;
      list.add(val);
    }
    
    Object[] r = list.toArray();  
    // Sorts only when the first value is Comparable, using the values as their own keys.
    if (r.length > 0 && r[0] instanceof Comparable)      
      SortUtil.sort(r, r, true);
    return r;      
  }          
  
  /**
   * Given an BEnumRange and a series, return the full set of BEnums that 
   * make up the range to use.  The range may be of a different
   * type then the series.  If the range is null then the set of
   * enums used is only those contained in the series data.
   */
  public static Object[] extractEnumRange(BEnumRange range, Series buf, int col)
  {
    // A null range becomes BEnumRange.NULL, so the calls below need no null checks.
    if (range == null) range = BEnumRange.NULL;
    int[] ords = range.getOrdinals();
    // Keyed by ordinal, with the range's entries added first, so a series value with an existing
    // ordinal does not replace the range's enum. The capacity is at least 7.
    IntHashMap map = new IntHashMap(Math.max(7, ords.length));
    for(int i=0; i<ords.length; ++i) map.put(ords[i], range.get(ords[i]));
    
    int rows = buf.getRowCount();   
    for(int row=0; row<rows; ++row)
    {                          
      // The column is cast to BEnum, so a non-enum value here throws.
      BEnum val = (BEnum)buf.getValue(row, col);
      if (map.get(val.getOrdinal()) != null) continue;
      map.put(val.getOrdinal(), val);
    }
    // The merged enums are sorted before they are returned.
    BEnum[] array = (BEnum[])map.toArray(new BEnum[map.size()]);
    SortUtil.sort(array);
    return array;
  }             
  
////////////////////////////////////////////////////////////////
// Merge
////////////////////////////////////////////////////////////////

  public void merge(BDiscreteAxis right)
  { 
    // An incompatible axis leaves this axis unchanged.
    if (!isCompatible(right)) return;
    
    // The other axis's series are taken over through updateSeries.
    Series[] rightSeries = right.getSeries();
    for(int i=0; i<rightSeries.length; ++i)
      updateSeries(rightSeries[i]);
    
    // The other axis's values come first, then any of this axis's values not already present. The
    // result is sorted if its first value is Comparable.
    int totalSize = right.range.length + range.length;         
    ArrayList list = new ArrayList(totalSize);
    for(int i=0; i<right.range.length; ++i) list.add(right.range[i]);
    for(int i=0; i<range.length; ++i) if (!list.contains(range[i])) list.add(range[i]);
    Object[] ar = list.toArray();
    if (ar.length > 0 && ar[0] instanceof Comparable) SortUtil.sort(ar, ar, true);
    range = ar;
    // The new locs are zero until doLayout runs again.
    locs = new double[ar.length];
  }
     
//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////
     
  public static final Type TYPE = Sys.loadType(BDiscreteAxis.class);
  
  public Type getType() { return TYPE; }



}

/*
 * Maps numeric values onto a continuous chart axis and builds its tick marks. Bounds come from the
 * explicit setters or grow through the auto updates, which skip NaN and take the first value after
 * reset or init outright. The getters widen a zero-width range first. doLayout derives a tick
 * increment from the range, rounds the ends to ticks and fills tickValues. The DecimalFormat built
 * by updateFacets from the precision facet both prints values and trims increments.
 */
package javax.baja.chart;

import java.text.DecimalFormat;
import java.text.ParseException;

import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BINumeric;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BNumericAxis
 *
 */
public class BNumericAxis
  extends BContinuousAxis
{

////////////////////////////////////////////////////////////////
// AxisView
////////////////////////////////////////////////////////////////

  public Type getValueType() { return BINumeric.TYPE; }

  public Object getAxisMin() 
  { 
    if (min == max) expandRangeForConstant();
    return BDouble.make(min); 
  }
  
  public void setAxisMin(Object o) 
  { 
    double x = ((BINumeric)o).getNumeric();
    if (Double.isNaN(x)) return;
    min = x;
  }

  public void updateAutoMin(Object o) 
  { 
    double x = ((BINumeric)o).getNumeric();
    if (Double.isNaN(x)) return;
    // The first value after init or reset replaces the placeholder bound; later values only widen
    // it.
    if (initMin) { min = x; initMin = false; }
    else min = Math.min(min, x); 
  }

  public Object getAxisMax() 
  {     
    if (min == max) expandRangeForConstant();
    return BDouble.make(max); 
  }
  
  public void setAxisMax(Object o) 
  { 
    double x = ((BINumeric)o).getNumeric();
    if (Double.isNaN(x)) return;
    max = x;
  }

  public void updateAutoMax(Object o) 
  { 
    double x = ((BINumeric)o).getNumeric();
    if (Double.isNaN(x)) return;
    if (initMax) { max = x; initMax = false; }
    else max = Math.max(max, x);
  }
  
  private final void expandRangeForConstant()
  {
    if (min != max) return;
    double center = min;
    // With both bounds auto, a constant 5 becomes the range -5 to 15; a fixed side stays put.
    if (isMinAuto()) min = center - 10;
    if (isMaxAuto()) max = center + 10;

  }
  
  /**
   * When there are only a few ticks, expand the numeric
   * limits a little to include the min and max ticks.
   */
  private final void expandRangeForTicks()
  {
    if (tickValues == null) return;
    int n = tickValues.length;    
    if (n <= 3) 
    {
      double tickMin = tickValues[0].getNumeric();
      if (min > tickMin) min = tickMin;

      double tickMax = tickValues[n-1].getNumeric();
      if (max < tickMax) max = tickMax;      
    }
  }
  
  public void reset()
  {
    // Placeholders 0 and 100 only hold until the first auto update, because the init flags are set
    // again.
    if (isMinAuto()) { initMin = true; min = 0.00; }
    if (isMaxAuto()) { initMax = true; max = 100.00; }
  }
  
  public double toPercentOfRange(Object val)
  {
    double x = ((BINumeric)val).getNumeric();
    // Example: min 0, max 200 and value 50 give 0.25; fromPercentOfRange reverses it.
    return (x - min) / (max - min);
  }
  
  public Object fromPercentOfRange(double percent)
  {
    return BDouble.make(min + (max - min) * percent);
  }

  public Object getZero() { return ZERO; }

  public void doLayout() 
  {
    // start with a power of ten a hundredth the size of the range
    double range = max - min;          
    // Log base ten of the range, rounded, minus two: range 100 gives 10^0 = 1. The float cast can
    // underflow to zero for tiny ranges, so Float.MIN_VALUE keeps the increment positive.
    tickIncrement = Math.max((float)Math.pow(10,(Math.round(( Math.log(range)*LOG10E))) - 2), Float.MIN_VALUE);                             
    // Range 50 gives 1 above, which is raised to 5.
    if (range > 10 && tickIncrement < 5) tickIncrement = 5; // better minimum increment size

    // If parsing fails the increment keeps its unformatted value and the precision minimum is
    // skipped.
    try
    {
      // this should help clean up smaller increments
      tickIncrement = format.parse(format.format(tickIncrement)).doubleValue();
      
      // emulate the precision facet with a minimum value
      double minimum = Math.pow(10, -getFacets().geti("precision", 2));
      // Precision 2 gives a floor of 0.01.
      if (tickIncrement < minimum )
      {
        tickIncrement = minimum;
      }
    }
    catch(ParseException e)
    {
      log.error(lex.getText(ERR_PARSE_FORMAT, new Object[] { new Double(tickIncrement) }));
    }                               

    int nticks = (int)(range/tickIncrement) + 1;
    // Continuing the range 100 example: increment 5 gives 21 ticks, so it doubles to 10. An
    // increment of exactly 1 jumps to 10 instead.
    while (nticks > 20)      
    {
      if (tickIncrement == 1)
        tickIncrement *= 10;
      else
        tickIncrement = tickIncrement * 2;
      nticks = (int)(range/tickIncrement);
    }

    // try to find a round min and max value, then possibly
    // add another tick listing 
    double minTick = Math.round(min);
    // Rounding up past min means stepping down: min 2.7 with increment 0.5 rounds to 3, steps to
    // 2.5, and the format keeps 2.5.
    if (minTick > min)
    {
      try {
        minTick -= tickIncrement;
        if (minTick > min)
        {
          minTick = min - tickIncrement;
        }
        minTick = format.parse(format.format(minTick)).doubleValue();
      }      
      catch(ParseException e) { log.error(lex.getText(ERR_PARSE_FORMAT, 
                                          new Object[] { new Double(tickIncrement) })); }                               
    }
        
    double maxTick = Math.round(max);  
    if (maxTick < max)
    {
      // Ends one increment beyond max: min 0, max 97.3 and increment 10 give 107.3, and the tick
      // count below truncates that to 11 ticks, 0 through 100.
      maxTick = minTick + tickIncrement * ((max-minTick)/tickIncrement + 1);
    }
    
    nticks = (int)((maxTick - minTick)/tickIncrement) + 1;  
    tickValues = new BINumeric[nticks];

    
    double tick = minTick;
    for(int i=0; i<nticks; ++i, tick += tickIncrement)    
    {      
      tickValues[i] = BDouble.make(tick);           
    }
    
    // when there aren't enough ticks then we'll
    // let graph expand for better visual spacing
    if (nticks <= 3)  
    {
      expandRangeForTicks();  
    }      
  }
  

  
  public Object[] getTickValues() { return tickValues; }
      
  public String valueToString(Object val)
  {     
    double x = ((BINumeric)val).getNumeric();          
    return format.format(x);
  }

  public void setDecimalFormat(DecimalFormat f) { this.format = f; }

  /**
   * Stop any zooms less than 1/100th == .01
   */
  public boolean validateZoom(Object min, Object max)
  {
    if ((((BINumeric)max).getNumeric() - ((BINumeric)min).getNumeric()) < .01) return false;
    return super.validateZoom(min, max);
  }  
  
  public BFacets updateFacets(BFacets facets)
  {
    // A null argument falls back to BFacets.DEFAULT.
    if (facets == null) facets = BFacets.DEFAULT;
    int precision = facets.geti("precision", 2);
    // default format
    StringBuffer buf = new StringBuffer("###,###,###,##0");
    // Precision 2 yields ###,###,###,##0.00; precision 0 adds no decimal point at all.
    for(int i=0; i<precision; ++i)
    {
      if (i == 0) buf.append(".");
      buf.append("0");
    }
    format = new DecimalFormat(buf.toString());
    return super.updateFacets(facets);
  }
  
  private boolean initMin;
  private boolean initMax;
  /**
   * Spacing between consecutive entries of tickValues, set by doLayout.
   */
  private double tickIncrement;
  private DecimalFormat format;
  private double min;
  private double max;
  /**
   * Null until the first doLayout; getTickValues returns this array as is.
   */
  private BINumeric[] tickValues;
  private static final BDouble ZERO = BDouble.make(0.00);
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////  
  
  public BNumericAxis(Object minVal, Object maxVal)
  {
    // this() sets the init flags, so a later auto update replaces these bounds rather than
    // widening from them.
    this();
    min = ((BINumeric)minVal).getNumeric();
    max = ((BINumeric)maxVal).getNumeric();
  }

  public BNumericAxis()
  {
    init();
    format = new DecimalFormat("###,###,###,##0.00");
  }
  
  public BNumericAxis(DecimalFormat format)
  {
    init();
    this.format = format;
  }
  
  private void init()
  {
    min = 0.0;
    max = 0.0;

    initMin = true;
    initMax = true;
  }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////  
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumericAxis.class);


////////////////////////////////////////////////////////////////
// Localization
//////////////////////////////////////////////////////////////// 
  
  // log messages
  private static final String ERR_PARSE_FORMAT = "chart.axis.numeric.error.parse";

  /**
   * log10(e), turning a natural log into base ten.
   */
  private static final double LOG10E = 0.4342944819018;

////////////////////////////////////////////////////////////////
// Localization
//////////////////////////////////////////////////////////////// 
  
  public static final Lexicon lex = Lexicon.make(BNumericAxis.class);

}

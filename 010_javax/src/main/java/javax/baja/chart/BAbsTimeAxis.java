/*
 * Maps absolute timestamps onto a continuous chart axis by placing each value's milliseconds
 * linearly between a min and a max time. The bounds are either set directly or widened by auto
 * updates; after init or reset, the first value given to each auto update replaces that bound
 * outright. doLayout picks a tick increment from the span and doubles it until at most 30 ticks
 * remain. It then builds the tick array from min and chooses a label format, unless the time
 * facets already carry one. Setting the time zone also refreshes the stored time facets that
 * labels are formatted with.
 */
package javax.baja.chart;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * BAbsTimeAxis implements a continuous time scale.
 *
 */
public class BAbsTimeAxis
  extends BContinuousAxis
{ 
  
  public Type getValueType() 
  {
    return BAbsTime.TYPE;
  }
  
  /**
   * Update the facets for the axis.
   */
  public BFacets updateFacets(BFacets facets)
  {
    // Merging into the base facets must happen first, because setTimeZone takes its snapshot of
    // the base facets. When no TimeZone facet is present, the local zone is used.
    BFacets f = super.updateFacets(facets);
    setTimeZone((BTimeZone)f.get("TimeZone", BTimeZone.getLocal()));
    return f;
  }
  
  /**
   * Get the time zone to show data in. 
   */
  public BTimeZone getTimeZone()
  {
    return timeZone;
  }
  
  /**
   * Set the time zone to show data in. 
   */
  public void setTimeZone(BTimeZone timeZone)
  { 
    this.timeZone = timeZone;
    // Passing null to the base updateFacets returns its current merged facets unchanged, so
    // timeFacets becomes a snapshot of them at this moment.
    this.timeFacets = super.updateFacets(null);
  }
  
  ////////////////////////////////////////////////////////////////
  //  BAxis
  ////////////////////////////////////////////////////////////////
  
  public Object getAxisMin()
  {
    return min;
  }
  
  public void setAxisMin(Object val)
  {
    min = (BAbsTime)val;
  }
  
  /**
   * The first value after init or reset becomes min even if it is later than the default. After
   * that, only earlier values lower it; for example, min 10:00 followed by a value at 09:30 gives
   * 09:30, while 10:15 is ignored.
   */
  public void updateAutoMin(Object val)
  {   
    if (initMin)
    {
      min = (BAbsTime)val;
      initMin = false;
    }
    else
    if (((BAbsTime)val).isBefore(min))
      min = (BAbsTime)val;
  }
  
  public Object getAxisMax()
  {
    return max;
  }

  public void setAxisMax(Object val)
  {
    max = (BAbsTime)val;
  }
  
  public void updateAutoMax(Object val)
  {
    if (initMax)
    {
      max = (BAbsTime)val;
      initMax = false;
    }
    else
    if (((BAbsTime)val).isAfter(max))
      max = (BAbsTime)val;
  }
  
  /**
   * Re-arms both seeding flags and shows the hour ending now until auto updates replace the
   * bounds.
   */
  public void reset()
  {  
    initMax = true;
    initMin = true;
    
    max = BAbsTime.now();
    min = max.subtract(BRelTime.makeHours(1));
  }
  
  /**
   * Computes (v - min) / (max - min) in milliseconds. For example, with min 0, max 3600000 and v
   * 900000 the result is 0.25. Values outside the bounds give results below 0 or above 1. Equal
   * bounds make the double division give infinity or NaN rather than throw.
   */
  public double toPercentOfRange(Object val)
  {
    long  dv = ((BAbsTime)val).getMillis();  
    long  dmin = min.getMillis();
    long  dmax = max.getMillis();
    
    return (double)(dv-dmin)/(double)(dmax-dmin);
  }
  
  public Object fromPercentOfRange(double percent)
  {   
    long dmin = min.getMillis();
    long dmax = max.getMillis();
    
    // This is the inverse of toPercentOfRange, and the cast truncates toward zero. For example,
    // 0.25 of a one-hour range gives min plus 900000 ms.
    return BAbsTime.make(dmin+(long)(percent*(double)(dmax-dmin)));
  }
  
  public Object getZero()
  {
    // The epoch time, zero milliseconds.
    return ZERO;
  }
  
  public void doLayout()
  {
    long delta = max.getMillis()-min.getMillis(); 
    // For example, a two-hour span of 7200000 ms gets a 15-minute increment, which gives 7200000 /
    // 900000 + 1 = 9 ticks.
    long inc = computeTickIncrement(delta);
        
    int ticks = (int)(delta/inc)+1;
    
    // keep the number of ticks at 30 or below
    while (ticks > 30)
    {
      // For example, a 35-day span starts at one day and 36 ticks. Doubling to two days gives 17 +
      // 1 = 18 ticks.
      inc *= 2L;
      ticks = (int)(delta/inc)+1;
    }
    
    // A timeFormat supplied in the facets always wins; otherwise a format chosen by span is
    // combined with the time facets.
    if (timeFacets.getFacet("timeFormat")==null)
    {
      BFacets f = deltaToTimeFormat(delta);
      formatFacets = BFacets.make(timeFacets, f);
    }
    else
      formatFacets = timeFacets;

    BRelTime rti = BRelTime.make(inc);
    
    // If max is before min, the span is negative and the increment is 1 ms, so ticks comes out
    // negative and is clamped to an empty array. A zero span gives a single tick at min.
    if (ticks < 0) 
      ticks = 0;
    
    tickValues = new BAbsTime[ticks];

    // Ticks start exactly at min and are not rounded to increment boundaries.
    BAbsTime t = min;
         
    for (int i=0; i<tickValues.length; ++i)
    {
      tickValues[i] = t;
      t = t.add(rti);
    }
  }
  
  /**
   * Chooses the increment from fixed span bands, treating a month as 30 days and a year as 365
   * days. Spans up to one second get 1 ms; for example, spans up to 30 hours get one hour, and
   * spans of three years or more get one year.
   */
  private final long computeTickIncrement(long delta)
  {    
    long oneSecond = 1000L;
    long oneMinute = oneSecond * 60L;
    long oneHour = oneMinute * 60L;
    long oneDay = oneHour * 24L;
    long oneMonth = oneDay * 30L;
    long oneYear = oneDay * 365L;
    
    long incr = 1L;
            
    if (delta <= oneSecond)
      incr = oneSecond/1000L;
    else if (delta < oneMinute)
      incr = oneSecond;
    else if (delta < oneMinute*5L)
      incr = oneSecond*15L;
    else if (delta < oneHour/2L)
      incr = oneMinute;
    else if (delta < oneHour)
      incr = oneMinute*5L;
    else if (delta < oneHour*6L)
      incr = oneMinute*15L;
    else if (delta <= oneHour*30L)
      incr = oneHour;
    else if (delta <= oneDay*36L)
      incr = oneDay;
    else if (delta < oneYear*3L)
      incr = oneMonth;
    else
      incr = oneYear;
     
    return incr;
  }
  
  /**
   * Spans under 10 seconds also show milliseconds, spans under one hour show seconds, and spans
   * over 30 days show the date only. Anything in between shows hours and minutes.
   */
  private final BFacets deltaToTimeFormat(long delta)
  {
    if (delta < 10000L)
    { 
      return BFacets.make("timeFormat", BString.make("D-MMM-YY h:mm:ss a z"),
        "showSeconds", BBoolean.TRUE,
        "showMilliseconds", BBoolean.TRUE);
    }
    else if (delta < 3600000L)
    { 
      return BFacets.make("timeFormat", BString.make("D-MMM-YY h:mm:ss a z"),
        "showSeconds", BBoolean.TRUE);
    }
    else if (delta > 30L*24L*60L*60L*1000L)
    { 
      return BFacets.make("timeFormat", BString.make("D-MMM-YY z"));
    }
    else
    {
      return BFacets.make("timeFormat", BString.make("D-MMM-YY h:mm a z"));
    }
  }
  
  public Object[] getTickValues()
  {
    return tickValues;
  }
  
  public String valueToString(Object val)
  {
    // Before doLayout has run, labels fall back to the time facets.
    return ((BAbsTime)val).toString(formatFacets != null ? formatFacets : timeFacets);
  }
  
  public boolean validateZoom(Object min, Object max)
  {
    long dmin = ((BAbsTime)min).getMillis();
    long dmax = ((BAbsTime)max).getMillis();
    
    // Spans under 10 ms are refused before the base check. This includes a max earlier than min,
    // since the difference is then negative.
    if (dmax-dmin < 10L) 
      return false;
    
    return super.validateZoom(min, max);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BFacets timeFacets; // given facets
  private BFacets formatFacets; // computed in doLayout, used for labels/readout
  private BAbsTime min;    
  private BAbsTime max;
  private boolean initMin;
  private boolean initMax;

  private BRelTime tickIncrement;
  private BAbsTime[] tickValues;
  private BTimeZone timeZone;

  /**
   * Shared epoch value used as the default min and as the zero value.
   */
  private static final BAbsTime ZERO = BAbsTime.make(0L); 

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BAbsTimeAxis()
  {
    init();
  }

  public BAbsTimeAxis(BTimeZone timeZone)
  {
    init();
    // init runs first so the zone is stored on an axis whose bounds are already set.
    setTimeZone(timeZone);
  }

  /**
   * Sets a one-hour default window starting at the epoch, with both seeding flags armed so the
   * first auto values replace it.
   */
  private final void init()
  {
    min = ZERO;
    max = min.add(BRelTime.makeHours(1));
    
    initMin = true;
    initMax = true;
  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////      

  public static final Type TYPE = Sys.loadType(BAbsTimeAxis.class);

  @Override
  public Type getType() { return TYPE; }

}

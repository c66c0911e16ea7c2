/*
 * Computes and holds an exception summary for one data point: counts and totals of how its
 * observed values compare with a baseline period against upper and lower limits. A static
 * getExceptionSummary call picks a rollup code and a restoration method from the point's subtype.
 * It then builds an instance that stores every request parameter, asks the session's DataPointExec
 * for the computed results, and copies them into that instance. After that, the observed and
 * baseline series are fetched lazily from the same DataPointExec using the stored parameters.
 * Observed, baseline and difference populations are derived from those series and cached until
 * clearCache. Limit kinds travel as a bit mask in limit_type.
 */
package com.tridium.eas.api;

import com.tridium.eas.function.Population;
import com.tridium.eas.function.RepeatingPopulation;
import com.tridium.eas.function.ScalarBinaryOperation;
import com.tridium.eas.function.UnitConvertedPopulation;
import com.tridium.eas.function.VectorBinaryOperation;

import javax.baja.units.BUnit;

/**
 * Inherits the result fields (violation counts, totals and SPC limits) from ExceptionSummaryData;
 * in this class only copyResults writes them.
 */
public class ExceptionSummary
extends ExceptionSummaryData
{
  /**
   * Each limit flag is a single bit that can be OR'd into limit_type; the bits 0x10 and 0x20 are
   * not assigned here.
   */
  public static final int UPPER_LIMIT_SPC   = 0x0001;
  public static final int LOWER_LIMIT_SPC   = 0x0002;
  public static final int UPPER_LIMIT_RATIO = 0x0004;
  public static final int LOWER_LIMIT_RATIO = 0x0008;
  public static final int UPPER_LIMIT_FIXED = 0x0040;
  public static final int LOWER_LIMIT_FIXED = 0x0080;
  
  /**
   * Composite masks for testing one kind or one side of limit. SPC_LIMITS is 0x03, FIXED_LIMITS
   * 0xC0, RATIO_LIMITS 0x0C, UPPER_LIMITS 0x45 and LOWER_LIMITS 0x8A, so a mask of 0x44 has upper
   * limits but no lower ones.
   */
  public static final int SPC_LIMITS   = UPPER_LIMIT_SPC   | LOWER_LIMIT_SPC;
  public static final int FIXED_LIMITS = UPPER_LIMIT_FIXED | LOWER_LIMIT_FIXED;
  public static final int RATIO_LIMITS = UPPER_LIMIT_RATIO | LOWER_LIMIT_RATIO;
  public static final int UPPER_LIMITS = UPPER_LIMIT_SPC   | UPPER_LIMIT_FIXED | UPPER_LIMIT_RATIO;
  public static final int LOWER_LIMITS = LOWER_LIMIT_SPC   | LOWER_LIMIT_FIXED | LOWER_LIMIT_RATIO; 

  /**
   * These codes are a separate set from the limit flags. OBSERVED has the same value as
   * UPPER_LIMIT_SPC, so these codes must not be OR'd into a limit mask.
   */
  public static final int BASELINE   = 0x0000;
  public static final int OBSERVED   = 0x0001;
  public static final int DIFFERENCE = 0x0002;

  
  /**
   * Read-only view over a limit mask; each query ANDs the mask with one flag or composite and
   * reports whether any bit matched. For mask 0x0C (both ratio flags), hasRatioLimits,
   * hasUpperLimits and hasLowerLimits are true, while hasSPCLimits and hasFixedLimits are false.
   */
  public static class ExceptionSummaryLimitType
  {
    private int limit = 0;

    public ExceptionSummaryLimitType(int lmt)
    {
      limit = lmt;
    }
    
    /**
     * Does this object have an upper SPC limit
     */
    public boolean hasUpperLimitSPC()
    {
      return (limit & UPPER_LIMIT_SPC) != 0;
    }
    
    /**
     * Does this object have a lower SPC limit
     */
    public boolean hasLowerLimitSPC()
    {
      return (limit & LOWER_LIMIT_SPC) != 0;
    }
    
    /**
     * Does this object have an upper ratio (%) limit
     */
    public boolean hasUpperLimitRatio()
    {
      return (limit & UPPER_LIMIT_RATIO) != 0;
    }
    
    /**
     * Does this object have a lower ratio (%) limit
     */
    public boolean hasLowerLimitRatio()
    {
      return (limit & LOWER_LIMIT_RATIO) != 0;
    }
    
    /**
     * Does this object have an upper fixed limit
     */
    public boolean hasUpperLimitFixed()
    {
      return (limit & UPPER_LIMIT_FIXED) != 0;
    }
    
    /**
     * Does this object have a lower fixed limit
     */
    public boolean hasLowerLimitFixed()
    {
      return (limit & LOWER_LIMIT_FIXED) != 0;
    }

    /**
     * Does this object have SPC limits
     */
    public boolean hasSPCLimits()
    {
      // True if either SPC bit is set, not only when both are; the other composite queries behave
      // the same way.
      return (limit & SPC_LIMITS) != 0;
    }

    /**
     * Does this object have Fixed limits
     */
    public boolean hasFixedLimits()
    {
      return (limit & FIXED_LIMITS) != 0;
    }

    /**
     * Does this object have Ratio (%) limits
     */
    public boolean hasRatioLimits()
    {
      return (limit & RATIO_LIMITS) != 0;
    }
    
    /**
     * Does this object have Upper limits
     */
    public boolean hasUpperLimits()
    {
      return (limit & UPPER_LIMITS) != 0;
    } 
    
    /**
     * Does this object have Lower limits
     */
    public boolean hasLowerLimits()
    {
      return (limit & LOWER_LIMITS) != 0;
    } 
  }
  
  
  /**
   * Convenience form that derives lower_limit from upper_limit and the mask, then delegates to the
   * full overload, which stores it and sends it to the server.
   */
  public static ExceptionSummary getExceptionSummary(DataPoint dataPoint, 
                                                     EasLocalTime start_time, EasLocalTime end_time, 
                                                     TimeInterval interval, 
                                                     int incl_wdays, int startHr, int startMin, int endHr, 
                                                     int endMin, boolean inclusive, boolean applyWeather, 
                                                     EasLocalTime baseline_start_time, int baseline_length,
                                                     int max_exceptions, int limit_type, 
                                                     double upper_limit, boolean dataCleanse, 
                                                     int dataCleanseWindow, double dataCleansePercentage, 
                                                     boolean dpNormalization, DataPoint normalizationDataPoint)
    throws EasException
  {
    double lower_limit = 0;
    
    // A lone upper ratio limit is mirrored as the lower limit
    if ( (limit_type & UPPER_LIMIT_RATIO) > 0  && (limit_type & LOWER_LIMITS) == 0)
    {
      // For example, limit_type UPPER_LIMIT_RATIO (0x04) with upper_limit 0.2 gives a lower limit
      // of -0.2. If any lower flag is also set, or no upper ratio flag is set, the lower limit is
      // 0.0.
      lower_limit = -1.0*upper_limit;
    } 
    else 
    {
      lower_limit = 0.0;
    }
    
    return getExceptionSummary(dataPoint, start_time, end_time, interval, 
                               incl_wdays, startHr, startMin, endHr, endMin, 
                               inclusive,  applyWeather, baseline_start_time, 
                               baseline_length, max_exceptions, limit_type, 
                               upper_limit, lower_limit, dataCleanse, 
                               dataCleanseWindow, dataCleansePercentage, 
                               dpNormalization, normalizationDataPoint);
      
  }
  
  /**
   * Builds the summary in two steps: first a local instance that records all parameters, then a
   * calculation through the point's session whose results are copied in. EasException from the
   * point lookups or the server call propagates, including from the temperature lookup, which the
   * constructor instead swallows.
   */
  public static ExceptionSummary getExceptionSummary(DataPoint dataPoint, 
                                                     EasLocalTime start_time, EasLocalTime end_time, 
                                                     TimeInterval interval, 
                                                     int incl_wdays, int startHr, int startMin, 
                                                     int endHr, int endMin, boolean inclusive, 
                                                     boolean applyWeather, 
                                                     EasLocalTime baseline_start_time, 
                                                     int baseline_length, int max_exceptions, 
                                                     int limit_type, double upper_limit, 
                                                     double lower_limit, 
                                                     boolean dataCleanse, int dataCleanseWindow, 
                                                     double dataCleansePercentage,
                                                     boolean dpNormalization, DataPoint normalizationDataPoint)
  throws EasException
  {
    String dpName   = dataPoint.getName();
    BUnit dpUnit = dataPoint.getUnit();
    
    // Only this point's name, or null when there is none, goes into the server request alongside
    // applyWeather.
    DataPoint temp = dataPoint.getTemperatureDP();
    
    // This entry point excludes no weekdays; the value 0 reaches both the server request and the
    // stored parameters used by later series requests.
    int excl_wdays = 0;
    
    // rollup method code: 4 by default, 1 for energy, 2 for power
    int rollup = 4;
       
    // Each subtype code matches at most one of the two groups, so the checks never conflict; every
    // other subtype keeps rollup 4.
    if (dataPoint.getRcSubType() == RcSubtype.CONSUMPTION.getCode() ||
              dataPoint.getRcSubType() == RcSubtype.APPARENT_ENERGY.getCode() ||
              dataPoint.getRcSubType() == RcSubtype.REACTIVE_ENERGY.getCode())
    {
      rollup = 1;
    }

    if (dataPoint.getRcSubType() == RcSubtype.DEMAND.getCode() ||
        dataPoint.getRcSubType() == RcSubtype.APPARENT_POWER.getCode() ||
        dataPoint.getRcSubType() == RcSubtype.REACTIVE_POWER.getCode())
    {
      rollup = 2;
    }
    
    long violations = 0;
    int violationsAbove = 0;
    int violationsBelow = 0;
    int violationCount = 1;
    
    // Restoration follows the subtype, but a multistate point always uses NON, which replaces
    // whatever the subtype chose.
    RestorationMethod rsMthd = RestorationMethod.getByRcSubType(dataPoint.getRcSubTypeObj()); 

    if(dataPoint.getSession().getDataPointExec().isMultistate(dpName))
      rsMthd = RestorationMethod.NON;     

    TimeInterval samplingInterval = dataPoint.getSamplingInterval();
    
    // Passed as 0 both to the constructor, which stores it, and to the server request.
    int violationRules = 0;
    
    ExceptionSummary egr = new ExceptionSummary(dataPoint, start_time, end_time, 
                                                incl_wdays, excl_wdays, startHr, startMin, endHr, endMin,
                                                inclusive, 
                                                interval, applyWeather, rollup, 
                                                baseline_start_time, 
                                                baseline_length, 
                                                limit_type, upper_limit, 
                                                lower_limit, 
                                                max_exceptions, rsMthd, 
                                                violationRules,
                                                dataCleanse, dataCleanseWindow,
                                                dataCleansePercentage,
                                                dpNormalization, normalizationDataPoint);
    
    // The server request repeats the stored parameters and adds the point's time zone, unit and
    // sampling interval; the returned data carries only results, which copyResults reads field by
    // field.
    ExceptionSummaryData epd = dataPoint.getSession().getDataPointExec().getExceptionSummaryData(dpName, start_time, end_time, 
                                                                          dataPoint.getTimeZone(), 
                                                                          incl_wdays, excl_wdays, startHr, startMin, endHr, endMin, 
                                                                          inclusive, interval, dataPoint.getUnit(), applyWeather, 
                                                                          temp == null ? null : temp.getName(), rollup, 
                                                                          baseline_start_time, baseline_length, 
                                                                          limit_type, upper_limit, 
                                                                          lower_limit, 
                                                                          max_exceptions,
                                                                          violationRules,
                                                                          rsMthd, 
                                                                          samplingInterval,
                                                                          dataCleanse, dataCleanseWindow,
                                                                          dataCleansePercentage,
                                                                          dpNormalization, normalizationDataPoint);
    
    
    // copyResults changes and returns the same instance, so egr still refers to the object built
    // above.
    egr = egr.copyResults(epd);

    return egr;
  }
  
  /**
   * Get the observed population.
   */
  public Population getObservedPopulation(BUnit unit) throws EasException
  {
    // A new converting wrapper is made on every call and is not cached; only the unconverted
    // population underneath is cached.
    return new UnitConvertedPopulation(getObservedPopulation(), unit);
  }
   
  /**
   * Get the observed population.
   */
  public Population getObservedPopulation() throws EasException
  {
    // The first call fetches the observed series from the server through getObserved; later calls
    // reuse the cached population until clearCache.
    if(observedPopulation == null)
      observedPopulation = getObserved().getPopulation();
    return observedPopulation;
  }

  
  /**
   * Get the time parameters
   */
  public RegularTimeParameters getTimeParameters() throws EasException
  {
    // Taken from the observed series, so calling this triggers that series' fetch if it has not
    // happened yet.
    return getObserved().getTimeParameters();
  }
  
  /**
   * Get the default appended time for the given index.  This
   * is a timezone dependent time represented as java epoch
   * longs in millisecond.  This method simply indicates the
   * time that should be displayed for the given sample which
   * is the start time for month and day based summaries, but 
   * the end time for hour day and minute summaries.  To get
   * the raw timestamp for a sample use {@link #getZonelessTime}.
   * Use {@link #getZonelessTime} if you wish the time for a specific
   * sample before it was adjusted onto the local time zone.
   */
  public long getDefaultTime(int index) throws EasException
  {
    // The index refers to a sample of the observed series; like the other time getters, this
    // fetches that series on first use.
    return getObserved().getDefaultTime(index);
  }

  /**
   * Get the raw timestamp for a sample before it was adjusted
   * to your time zone.  Use <code>getLocalTime</code> to
   * get the timestamp adjusted on to your time zone.
   */
  public long getZonelessTime(int index) throws EasException
  {
    return getObserved().getZonelessTime(index);
  }
  
  /**
   * The local time of the sample.  Note that in many cases it
   * will be more useful to use {@link #getDefaultTime}.
   */
  public long getLocalTime(int index) throws EasException
  {
    return getObserved().getLocalTime(index);
  }

  /**
   * Get the baseline population.
   */
  public Population getBaselinePopulation(BUnit unit) throws EasException
  {
    return new UnitConvertedPopulation(getBaselinePopulation(), unit);
  }
  
  /**
   * Get the baseline population.
   */
  public Population getBaselinePopulation() throws EasException
  {
    // Needs both series. The baseline population is given the observed series' size so that
    // getDiffPopulation can combine it with the observed population index by index.
    if(baselinePopulation == null)
      baselinePopulation = new RepeatingPopulation(getBaseline().getPopulation(), getObserved().getSize());
    return baselinePopulation;
  }

  /**
   * Get the diff population.
   */
  public Population getDiffPopulation(BUnit unit) throws EasException
  {
    return new UnitConvertedPopulation(getDiffPopulation(), unit);
  }

  /**
   * Get the diff population.
   */
  public Population getDiffPopulation() throws EasException
  {
    if(diffPopulation == null)
    {
      // Any ratio bit, upper or lower, switches the whole difference to relative form; otherwise
      // the difference is absolute.
      boolean useRatio = (limit_type & (UPPER_LIMIT_RATIO | LOWER_LIMIT_RATIO)) != 0;
      
      if(useRatio)
      {
        ScalarBinaryOperation op = new ScalarBinaryOperation()
        {
          public double getScalar(double observed, double baseline)
          {
            // Relative change: for example, observed 110 with baseline 100 gives 0.1.
            return (observed - baseline) / baseline;
          }
          
          public boolean isValid(double observed, double baseline)
          {
            // A zero baseline marks the sample invalid instead of dividing by zero.
            return baseline != 0.0;
          }
        };
        // BUnit.NULL is passed because a ratio has no unit.
        diffPopulation = VectorBinaryOperation.getPopulation(getObservedPopulation(), 
                                                             getBaselinePopulation(), 
                                                             op, BUnit.NULL);
      }
      else
      {
        ScalarBinaryOperation op = new ScalarBinaryOperation()
        {
          public double getScalar(double observed, double baseline)
          {
            // Absolute change: for example, observed 110 with baseline 100 gives 10.
            return observed - baseline;
          }
          
          public boolean isValid(double observed, double baseline)
          {
            // Unlike the ratio form, every pair is accepted here, including a zero baseline.
            return true;
          }
        };
        diffPopulation = VectorBinaryOperation.getPopulation(getObservedPopulation(), 
                                                             getBaselinePopulation(), 
                                                             op);
      }
    }
      
    return diffPopulation;
  }
  
  /**
   * Clears the calculated populations.  This is
   * typically invoked after change has been made
   * to the time range  or any of the 
   * exception parameters.
   */
  public void clearCache()
  {
    // Dropping the series makes the next population or time getter fetch fresh data with the
    // current parameters; tempSummary is not reset here.
    this.baseline = null;
    this.observed = null;
    this.diffPopulation = null;
    this.observedPopulation = null;
    this.baselinePopulation = null;
  }
  
  public int getViolationsTotal()
  {
    // Sum of the two counts set by copyResults, for example 3 above and 2 below give 5; both are
    // zero until copyResults has run.
    return violationsAbove + violationsBelow;
  }
  
  public int getUpperLimitViolations()
  {
    return violationsAbove;
  }
  
  public int getLowerLimitViolations()
  {
    return violationsBelow;
  }
  
  public int[] getViolations()
  {
    // Returns the stored array reference, so changes made by a caller are seen by this object.
    return violations;
  }
  
  public int[] getViolations(boolean violationDiff)
  {
    return violations;
  }
  
  public int getTotalCount()
  {
    return totalCount;
  }
  
  public double getTotal()
  {
    return total;
  }
  
  public double getTotalDiff()
  {
    return totalDiff;
  }
  
  public double getPositiveDiff()
  {
    return positiveDiff;
  }
  
  public double getSPC_UpperLimit()
  {
    // The SPC limits come from the server result, not from the limit_type or upper_limit passed
    // in.
    return SPC_UpperLimit;
  }
  
  public double getSPC_LowerLimit()
  {
    return SPC_LowerLimit;
  }
  
  public int getLimitType()
  {
    // The mask exactly as given; it also decides whether getDiffPopulation uses the ratio or the
    // absolute form.
    return limit_type;
  }
  
  public double getUpperLimit()
  {
    return upper_limit;
  }
  
  public double getLowerLimit()
  {
    // Either the value given to the full overload or the one derived by the convenience overload.
    return lower_limit;
  }
  
////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////  
  
  /**
   * Get the baseline series.  The baseline is lazily calculated
   * when this method is invoked
   */
  private TSDataFloat getBaseline() throws EasException
  {
    if (baseline == null) {
      // Fetched once with the observed flag false and the same parameters as getObserved, so both
      // series cover the same report period and filters.
      baseline = dp.getSession().getDataPointExec().getExceptionSeries(dp.getName(), false, 
                                                                       report_start_time, report_end_time, 
                                                                       dp.getTimeZone(), 
                                                                       incl_wdays, excl_wdays, startHr, startMin, 
                                                                       endHr, endMin, exclusive, 
                                                                       granularity, dp.getUnit(), 
                                                                       weatherNorm, 
                                                                       temperature == null ? null : temperature.getName(), 
                                                                       rollup_method, baseline_start_time, baseline_length, 
                                                                       restoration, dp.getSamplingInterval(), 
                                                                       dataCleanse, dataCleanseWindow, 
                                                                       dataCleansePercentage,
                                                                       dpNormalization, normalizer);
    }
    return baseline;
  }
  
  /**
   * Get the observed series.  The observed is lazily calculated
   * when this method is invoked
   */
  private TSDataFloat getObserved() throws EasException
  {
    if (observed == null) {
      // Same request as getBaseline but with the flag true; every time getter and the baseline
      // population depend on this series.
      observed = dp.getSession().getDataPointExec().getExceptionSeries(dp.getName(), true, 
                                                                       report_start_time, report_end_time, 
                                                                       dp.getTimeZone(), 
                                                                       incl_wdays, excl_wdays, startHr, startMin, 
                                                                       endHr, endMin, exclusive, 
                                                                       granularity, dp.getUnit(), 
                                                                       weatherNorm, 
                                                                       temperature == null ? null : temperature.getName(), 
                                                                       rollup_method,  baseline_start_time, 
                                                                       baseline_length, 
                                                                       restoration, dp.getSamplingInterval(), 
                                                                       dataCleanse, dataCleanseWindow, 
                                                                       dataCleansePercentage,
                                                                       dpNormalization, normalizer); 
    }
    return observed;
  }

  /**
   * Get the temperature summary.  The temperature is lazily calculated
   * when this method is invoked.
   */

  private TSDataSummary getTemperature() throws EasException
  {
    // Fetches nothing when the point has no temperature point, so the method keeps returning null.
    // Otherwise it requests a fahrenheit summary over the report period at the stored granularity.
    if (tempSummary == null && temperature != null) {
      tempSummary = temperature.getDataSummary(report_start_time, report_end_time, 
                                               BUnit.getUnit("fahrenheit"), 
                                               incl_wdays, excl_wdays, granularity, 
                                               dataCleanse, dataCleanseWindow, dataCleansePercentage, 
                                               false, null);
    }
    return tempSummary;
  }
  
  
  /**
   * Get the mean temperature population, or an empty population
   * if there is no temperature data point.
   */
  public Population getTemperaturePopulation() throws EasException
  {
    if ( getTemperature() != null)
    {
      // This second getTemperature call returns the cached summary instead of fetching again.
      return getTemperature().getMeanPopulation();
    }
    
    // If temp is null, then return an empty population
    return new Population()
        {
          // Size 0 with every index invalid, so a caller looping up to getSize reads nothing.
          public int getSize() { return 0; }
          public double getSample(int index) {  return 0.0; }
          public BUnit getUnit() { return null; }
          public boolean isValid(int index)
          {
            return false;
          }
        };
  }

  /**
   * Constructor only called from getExceptionSummary() to
   * ensure fully initialized objects.
   */
  private ExceptionSummary(DataPoint dataPoint, 
                           EasLocalTime start_time, EasLocalTime end_time, 
                           int incl_wdays, int excl_wdays, int startHr, int startMin, 
                           int endHr, int endMin, boolean inclusive,
                           TimeInterval interval, boolean applyWeather, 
                           int rollupMethod, EasLocalTime baseline_start_time, 
                           int baseline_length, int limit_type, 
                           double upper_limit, double lower_limit, 
                           int max_exceptions, RestorationMethod restorationMethod,
                           int violations, boolean dataCleanse,
                           int dataCleanseWindow, double dataCleansePercentage,
                           boolean dpNormalization, DataPoint normalizationDataPoint)
  {
    this.dp = dataPoint;
    // A failed temperature lookup leaves temperature null, so the summary is built without a
    // temperature series instead of failing.
    try
    { 
      this.temperature = dataPoint.getTemperatureDP();
    } 
    catch(EasException e)
    {
      this.temperature = null;
    }
    this.report_start_time = start_time;
    this.report_end_time   = end_time;
    
    this.incl_wdays = incl_wdays;
    this.excl_wdays = excl_wdays;
    this.startHr = startHr;
    this.startMin = startMin;
    this.endHr = endHr;
    this.endMin = endMin;
    // The inclusive argument is stored in the field named exclusive and passed unchanged to the
    // series requests.
    this.exclusive = inclusive;
    this.granularity    = interval;
    this.weatherNorm = applyWeather;
    this.rollup_method = rollupMethod;
    this.baseline_start_time = baseline_start_time;
    this.baseline_length = baseline_length;
    
    this.limit_type = limit_type;
    this.upper_limit = upper_limit;
    this.lower_limit = lower_limit;
    this.max_exceptions = max_exceptions;
    this.restoration = restorationMethod;
    this.violation_rules = violations;
    
    this.dataCleanse = dataCleanse;
    this.dataCleanseWindow = dataCleanseWindow;
    this.dataCleansePercentage = dataCleansePercentage;
    this.dpNormalization = dpNormalization;
    this.normalizer = normalizationDataPoint;
  }
  
  private ExceptionSummary copyResults(ExceptionSummaryData eged)
  {
    // Copies the nine result fields from eged into this instance and returns this; the violations
    // array is shared by reference with eged.
    this.violationsAbove = eged.violationsAbove;
    this.violationsBelow = eged.violationsBelow;
    this.violations = eged.violations;
    this.totalCount = eged.totalCount;
    this.total = eged.total;
    this.totalDiff = eged.totalDiff;
    this.positiveDiff = eged.positiveDiff;
    this.SPC_UpperLimit = eged.SPC_UpperLimit;
    this.SPC_LowerLimit = eged.SPC_LowerLimit;
    
    return this;
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  private DataPoint dp;
  /**
   * Null when the data point has no temperature point or when the lookup in the constructor
   * failed.
   */
  private DataPoint temperature;
  
  private EasLocalTime report_start_time;
  private EasLocalTime report_end_time;
  private int incl_wdays;
  private int excl_wdays;
  private int startHr;
  private int startMin;
  private int endHr;
  private int endMin;
  private boolean exclusive;
  /**
   * Holds the interval argument; both series requests and the temperature summary use it.
   */
  private TimeInterval granularity;
  /**
   * The rollup code chosen in getExceptionSummary: 1, 2 or 4.
   */
  private int rollup_method;
  private EasLocalTime baseline_start_time;
  private int baseline_length;
  private int limit_type;
  private double upper_limit;
  private double lower_limit;
  private int max_exceptions;
  private RestorationMethod restoration;
  private int violation_rules;

  private boolean weatherNorm;
  
  private boolean dataCleanse;
  private int   dataCleanseWindow;
  private double dataCleansePercentage;
  
  private boolean dpNormalization;
  private DataPoint normalizer;
  
  /**
   * Lazily fetched series; null means not fetched yet or reset by clearCache.
   */
  private TSDataFloat baseline = null;
  private TSDataFloat observed = null;
  
  /**
   * Cached temperature summary; stays null while temperature is null.
   */
  private TSDataSummary tempSummary = null;
  
  /**
   * Derived populations, built on first use and reset by clearCache.
   */
  private Population diffPopulation = null;
  private Population observedPopulation = null;
  private Population baselinePopulation = null;
  private EasSession session = null;
  
  
}

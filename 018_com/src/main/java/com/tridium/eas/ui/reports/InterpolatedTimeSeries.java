/*
 * Builds a chart time series from report inputs, each loaded as one regular-interval population of
 * consumption, demand or mean values over the shared time parameters. addInput fetches a data
 * summary and picks the population by the first point's subtype. It appends the input and its
 * population together, so inputList and populationByInput stay paired by index; removeInput,
 * disaggregate and reaggregate edit both lists in step. Row accessors convert every sample into
 * the first population's unit, and ValueColors methods read the input at the same index.
 * DoWFilterValuePopulation marks samples valid by day of week, using baseline time parameters when
 * the baseline constructor was used.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.DayOfWeek;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.FuncDataSummary;
import com.tridium.eas.api.RcSubtype;
import com.tridium.eas.api.RegularTimeParameters;
import com.tridium.eas.api.TSDataSummary;
import com.tridium.eas.function.Population;
import com.tridium.eas.function.RepeatingPopulation;
import com.tridium.eas.ui.chart.Series;
import com.tridium.eas.ui.chart.TimeSeries;
import com.tridium.eas.ui.chart.ValueColors;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

public class InterpolatedTimeSeries
  extends TimeSeries implements ValueColors
{
  /**
   * Populations in the same order as inputList; index i of each list belongs to the same input.
   */
  private ArrayList populationByInput = null;
  private String axisTitle = null;
  private ArrayList inputList = null;
  private BUnit unit = null;
  private RegularTimeParameters timeParms = null;
  private BUnit normalTemperatureUnit = null;
  private double normalTemperature;
  private boolean isNormalizedByFloorArea = false;
  private boolean isNormalizedByTemperature = false;
  /**
   * Day-of-week selection passed to the data summaries and to DayOfWeek in
   * DoWFilterValuePopulation; constructors that do not take it leave -1.
   */
  private int incl_wdays = -1;
  private RegularTimeParameters baselineTimeParms = null;
  /**
   * Set true only by the constructor that takes baseline parameters; then isValid reads weekdays
   * from baselineTimeParms instead of timeParms.
   */
  private boolean useBaseline = false;
  private Lexicon lex;

  /**
   * Data-cleansing and data-point normalization options, handed unchanged to every data summary
   * request in addInput.
   */
  private boolean dataCleanse = false;
  private int dataCleanseWindow = 4;
  private double dataCleansePercentage = 100;
  private boolean dpNormalization = false;
  private DataPoint normalizer = null;

  public InterpolatedTimeSeries(RegularTimeParameters timeParms,
                                ReportInput input,
                                boolean isNormalizedByFloorArea,
                                boolean isNormalizedByTemperature,
                                double normalTemperature,
                                BUnit normalTemperatureUnit,
                                Lexicon lex,
                                boolean dataCleanse,
                                int dataCleanseWindow,
                                double dataCleansePercentage,
                                boolean dpNormalization,
                                DataPoint normalizer)
  {
    // Builds the empty series in the input's unit, then adds that input; if the input is disabled,
    // has no items or fails to load, the series ends up with no values.
    this(timeParms,
         input.getUnit(),
         isNormalizedByFloorArea,
         isNormalizedByTemperature,
         normalTemperature,
         normalTemperatureUnit,
         lex,
         dataCleanse,
         dataCleanseWindow,
         dataCleansePercentage,
         dpNormalization,
         normalizer);
    addInput(input, false, 0);
  }

  public InterpolatedTimeSeries(RegularTimeParameters timeParms,
                                BUnit unit,
                                boolean isNormalizedByFloorArea,
                                boolean isNormalizedByTemperature,
                                double normalTemperature,
                                BUnit normalTemperatureUnit,
                                Lexicon lex,
                                boolean dataCleanse,
                                int dataCleanseWindow,
                                double dataCleansePercentage,
                                boolean dpNormalization,
                                DataPoint normalizer)
  {
    // Leaves incl_wdays at -1 and the baseline off.
    this.timeParms = timeParms;
    inputList = new ArrayList();
    populationByInput = new ArrayList();
    axisTitle = null;
    this.unit = unit;
    this.isNormalizedByFloorArea = isNormalizedByFloorArea;
    this.isNormalizedByTemperature = isNormalizedByTemperature;
    this.normalTemperature = normalTemperature;
    this.normalTemperatureUnit = normalTemperatureUnit;
    this.incl_wdays = -1;
    this.useBaseline = false;
    this.lex = lex;

    this.dataCleanse = dataCleanse;
    this.dataCleanseWindow = dataCleanseWindow;
    this.dataCleansePercentage = dataCleansePercentage;
    this.dpNormalization = dpNormalization;
    this.normalizer = normalizer;
  }

  public InterpolatedTimeSeries(RegularTimeParameters timeParms,
                                BUnit unit,
                                boolean isNormalizedByFloorArea,
                                boolean isNormalizedByTemperature,
                                double normalTemperature,
                                BUnit normalTemperatureUnit,
                                int incl_wdays,
                                Lexicon lex,
                                boolean dataCleanse,
                                int dataCleanseWindow,
                                double dataCleansePercentage,
                                boolean dpNormalization,
                                DataPoint normalizer)
  {
    // Same as the unit constructor, but with a caller-chosen day-of-week selection and still no
    // baseline.
    this.timeParms = timeParms;
    inputList = new ArrayList();
    populationByInput = new ArrayList();
    axisTitle = null;
    this.unit = unit;
    this.isNormalizedByFloorArea = isNormalizedByFloorArea;
    this.isNormalizedByTemperature = isNormalizedByTemperature;
    this.normalTemperature = normalTemperature;
    this.normalTemperatureUnit = normalTemperatureUnit;
    this.incl_wdays = incl_wdays;
    this.useBaseline = false;
    this.lex = lex;

    this.dataCleanse = dataCleanse;
    this.dataCleanseWindow = dataCleanseWindow;
    this.dataCleansePercentage = dataCleansePercentage;
    this.dpNormalization = dpNormalization;
    this.normalizer = normalizer;
  }

  public InterpolatedTimeSeries(RegularTimeParameters timeParms,
                                BUnit unit,
                                boolean isNormalizedByFloorArea,
                                boolean isNormalizedByTemperature,
                                double normalTemperature,
                                BUnit normalTemperatureUnit,
                                int incl_wdays,
                                RegularTimeParameters baselineTimeParms,
                                Lexicon lex,
                                boolean dataCleanse,
                                int dataCleanseWindow,
                                double dataCleansePercentage,
                                boolean dpNormalization,
                                DataPoint normalizer)
  {
    // Only this constructor turns the baseline on, so DoWFilterValuePopulation maps samples onto
    // baselineTimeParms.
    this.timeParms = timeParms;
    inputList = new ArrayList();
    populationByInput = new ArrayList();
    axisTitle = null;
    this.unit = unit;
    this.isNormalizedByFloorArea = isNormalizedByFloorArea;
    this.isNormalizedByTemperature = isNormalizedByTemperature;
    this.normalTemperature = normalTemperature;
    this.normalTemperatureUnit = normalTemperatureUnit;
    this.incl_wdays = incl_wdays;
    this.baselineTimeParms = baselineTimeParms;
    this.useBaseline = true;
    this.lex = lex;

    this.dataCleanse = dataCleanse;
    this.dataCleanseWindow = dataCleanseWindow;
    this.dataCleansePercentage = dataCleansePercentage;
    this.dpNormalization = dpNormalization;
    this.normalizer = normalizer;
  }

  /////////////////////////////////////////////////////////////////////
  // Series
  /////////////////////////////////////////////////////////////////////
  public String getSeriesName()
  {
    return " ";
  }

  /////////////////////////////////////////////////////////////////////
  // TimeSeries
  /////////////////////////////////////////////////////////////////////
  public int getRowCount()
  {
    // Needs at least one population: with none, getPopulation(0) throws IndexOutOfBoundsException.
    // Example: populations of 96, 90 and 96 samples give 90 rows, so every row index is valid for
    // every value.
    int rowCount = getPopulation(0).getSize();

    // Make sure that all rows are available in every population, return
    // minimum size of all populations.
    int valueCount = getValueCount();
    for (int i = 1; i < valueCount; i++)
    {
      try
      {
        rowCount = Math.min(rowCount, getPopulation(i).getSize());
      }
      catch(Exception e)
      {
        // A failing population is skipped and the smallest count found so far is kept.
        e.printStackTrace();
      }
    }

    return rowCount;
  }

  public int getValueCount()
  {
    return populationByInput.size();
  }

  public double getMin(int valueIndex)
  {
    // Returns 0 when there are no rows; otherwise the first row seeds the minimum. getRowCount is
    // recomputed on every loop pass.
    double min = 0;
    boolean initialized = false;
    for (int i = 0; i < getRowCount(); i++)
    {
      if (initialized)
      {
        min = Math.min(min, getValue(i, valueIndex));
      }
      else
      {
        initialized = true;
        min = getValue(i, valueIndex);
      }
    }
    return min;
  }

  public String toString()
  {
    StringBuffer data = new StringBuffer();

    for (int val = 0; val < getValueCount(); val++)
    {
      // One line per value, with its minimum and maximum labelled from the lexicon.
      data.append(lex.getText("value") + " " +
                  val + " " +
                  lex.getText("Min") + " " +
                  getMin(val) + " " +
                  lex.getText("max") + " " +
                  getMax(val) + "\n");
    }

    return data.toString();
  }

  public double getMax(int valueIndex)
  {
    // Mirrors getMin: 0 with no rows, else the largest converted value.
    double max = 0;
    boolean initialized = false;
    for (int i = 0; i < getRowCount(); i++)
    {
      if (initialized)
      {
        max = Math.max(max, getValue(i, valueIndex));
      }
      else
      {
        initialized = true;
        max = getValue(i, valueIndex);
      }
    }
    return max;
  }

  public double getValue(int row, int valueIndex)
  {
    // Converts through the unit's normal form: the sample goes from its own population's unit to
    // normal, then from normal into getValueUnits, the first population's unit, so all values
    // share the scale of value 0.
    return getValueUnits().fromNormal(getPopulation(valueIndex).getUnit().toNormal(getPopulation(valueIndex).getSample(row)));
  }

  public int getValueType()
  {
    return 0;
  }

  /////////////////////////////////////////////////////////////////////
  // InterpolatedTimeSeries
  /////////////////////////////////////////////////////////////////////
  public ReportInput getInput(int i)
  {
    return (ReportInput)inputList.get(i);
  }

  public Population getPopulation(int i)
  {
    return (Population)populationByInput.get(i);
  }

  public BUnit getValueUnits()
  {
    // Falls back to the constructor unit until a population exists.
    return getValueCount() == 0 ? unit : getPopulation(0).getUnit();
  }

  public int addInput(ReportInput input)
  {
    // Adds the input without repetition.
    return addInput(input, false, 0);
  }

  public int addInput(ReportInput input,
                      boolean repeat,
                      int repeatOffset)
  {
    // Disabled inputs are rejected with -1 and nothing is stored.
    if (!input.isEnabled())
    {
      return -1;
    }

    try
    {
      // Every item is cast to SiteDataPoint; another item type throws ClassCastException, which
      // this method does not catch.
      ReportInputItem[] inputItems = input.getInputItems();
      TSDataSummary dataSummary = null;
      if (inputItems.length == 0)
      {
        return -1;
      }
      else if (inputItems.length == 1)
      {
        // A single item gets its own data summary over timeParms, in the series unit, with all
        // normalization and cleansing options.
        dataSummary = ((SiteDataPoint)inputItems[0]).getDataPoint().getDataSummary(timeParms.getStartTime(),
                                                                                   timeParms.getEndTime(),
                                                                                   unit,
                                                                                   this.incl_wdays,
                                                                                   0,
                                                                                   timeParms.getInterval(),
                                                                                   isNormalizedByFloorArea,
                                                                                   isNormalizedByTemperature,
                                                                                   normalTemperatureUnit,
                                                                                   normalTemperature,
                                                                                   dataCleanse,
                                                                                   dataCleanseWindow,
                                                                                   dataCleansePercentage,
                                                                                   dpNormalization,
                                                                                   normalizer);
      }
      else
      {
        // Several items are combined by FuncDataSummary into one summary; the floor-area unit is
        // taken from the first point.
        DataPoint[] dp = new DataPoint[inputItems.length];
        for (int i = 0; i < inputItems.length; i++)
        {
          dp[i] = ((SiteDataPoint)inputItems[i]).getDataPoint();
        }
        dataSummary = FuncDataSummary.getResult(dp,
                                                unit,
                                                timeParms.getStartTime(),
                                                timeParms.getEndTime(),
                                                this.incl_wdays,
                                                0,
                                                timeParms.getInterval(),
                                                isNormalizedByFloorArea,
                                                dp[0].getFloorAreaUnit(),
                                                isNormalizedByTemperature,
                                                normalTemperature,
                                                normalTemperatureUnit,
                                                dataCleanse,
                                                dataCleanseWindow,
                                                dataCleansePercentage,
                                                dpNormalization,
                                                normalizer);
      }

      // The first item's subtype chooses which population is charted, even when several items were
      // combined.
      DataPoint dp = ((SiteDataPoint)inputItems[0]).getDataPoint();

      // Consumption-like subtypes chart the consumption population, power-like ones the demand
      // population, and all others the mean; in every branch a true repeat wraps the chosen
      // population in a RepeatingPopulation with repeatOffset.
      if ((dp.getRcSubTypeObj() == RcSubtype.CONSUMPTION) || (dp.getRcSubTypeObj() == RcSubtype.REACTIVE_ENERGY) || (dp.getRcSubTypeObj() == RcSubtype.APPARENT_ENERGY))
      {
        // fill the data series with consumption values
        if (repeat)
        {
          addPopulation(new RepeatingPopulation(dataSummary.getConsumptionPopulation(), repeatOffset));
        }
        else
        {
          addPopulation(dataSummary.getConsumptionPopulation());
        }
      }
      else if ((dp.getRcSubTypeObj() == RcSubtype.DEMAND) || (dp.getRcSubTypeObj() == RcSubtype.REACTIVE_POWER) || (dp.getRcSubTypeObj() == RcSubtype.APPARENT_POWER))
      {
        // fill the data series with demand values
        if (repeat)
        {
          addPopulation(new RepeatingPopulation(dataSummary.getDemandPopulation(), repeatOffset));
        }
        else
        {
          addPopulation(dataSummary.getDemandPopulation());
        }
      }
      else
      {
        // fill the data series with average values
        if (repeat)
        {
          addPopulation(new RepeatingPopulation(dataSummary.getMeanPopulation(), repeatOffset));
        }
        else
        {
          addPopulation(dataSummary.getMeanPopulation());
        }
      }
    }
    catch (EasException e)
    {
      // A data failure returns -1 before anything is appended, so both lists keep their length.
      e.printStackTrace();
      return -1;
    }

    // The population was appended just before, so the input's position equals its population's;
    // e.g. with two inputs present, the third is stored at and returned as index 2.
    int index = inputList.size();
    inputList.add(input);
    return index;
  }

  protected void addPopulation(Population population)
  {
      // Each accepted input appends exactly one population here, which keeps index i of both lists
      // paired.
      this.populationByInput.add(population);
  }

  /////////////////////////////////////////////////////////////////////
  // ValueColors
  /////////////////////////////////////////////////////////////////////
  public String getRowName(int row)
  {
    return "";
  }

  public Color getValueColor(int valueIndex)
  {
    // Color and name come from the input at the same index as the population.
    return getInput(valueIndex).getColor();
  }

  public String getValueName(int valueIndex)
  {
    return getInput(valueIndex).getName();
  }

  public long getTimestamp(int sample)
  {
    // Maps a sample index to a timestamp through timeParms.
    return timeParms.getLocalTime(sample);
  }

  public long getMinTimestamp()
  {
    // The chart's time range is the start and end of timeParms in the local Baja time zone.
    return timeParms.getStartTime().getTimestamp(BTimeZone.getLocal());
  }

  public long getMaxTimestamp()
  {
    return timeParms.getEndTime().getTimestamp(BTimeZone.getLocal());
  }

  public Population getTimestampPopulation()
  {
    return timeParms.getLocalTimePopulation();
  }

  public void disaggregate(ReportInput aggregate, ReportInput[] parts)
  {
    // Drops the aggregate and appends each part at the end; parts that addInput rejects are
    // silently left out.
    removeInput(aggregate);
    for (int i = 0; i < parts.length; i++)
    {
      addInput(parts[i], false, 0);
    }
  }

  public void reaggregate(ReportInput aggregate, ReportInput[] parts)
  {
    // Adds the aggregate first, then removes each part; the aggregate goes to the end of the list,
    // not where the parts were.
    addInput(aggregate, false, 0);
    for (int i = 0; i < parts.length; i++)
    {
      removeInput(parts[i]);
    }
  }

  protected void removeInput(ReportInput input)
  {
    // Lookup uses equals; the input and the population at that index are removed together, so
    // later indices shift alike in both lists.
    int index = inputList.indexOf(input);
    if (index >= 0)
    {
      inputList.remove(input);
      populationByInput.remove(index);
    }
  }

  public List getInputList()
  {
    // Returns the live list rather than a copy; editing it from outside breaks its pairing with
    // populationByInput.
    return this.inputList;
  }

  public RegularTimeParameters getTimeParameters()
  {
    return this.timeParms;
  }

  public void setTimeParameters(RegularTimeParameters timeParameters)
  {
    // Only replaces the time parameters; populations already added keep the data they were built
    // from.
    this.timeParms = timeParameters;
  }

  public Population getValuePopulation(int index)
  {
    // popList, held by the superclass, is padded with nulls up to index, and that slot is replaced
    // by a new filter population on every call; e.g. index 2 on an empty list gives [null, null,
    // filter].
    if (popList == null)
    {
      popList = new ArrayList();
    }
    while (popList.size() <= index)
    {
      popList.add(null);
    }
    DoWFilterValuePopulation vp = new DoWFilterValuePopulation(index);
    popList.set(index, vp);
    return vp;
  }

  public class DoWFilterValuePopulation
    extends Series.ValuePopulation
  {
    public DoWFilterValuePopulation(int valueIndex)
    {
      super(valueIndex);
    }

    public boolean isValid(int sample)
    {
      Calendar cal;
      long timestamp;
      if (useBaseline)
      {
        // With a baseline, the sample index wraps around the baseline's interval count: a baseline
        // of 24 intervals maps sample 30 to interval 6.
        timestamp = baselineTimeParms.getLocalTime(sample % baselineTimeParms.getLocalNumIntervals());
        // The calendar uses the default time zone of whichever time parameters supplied the
        // timestamp.
        cal = Calendar.getInstance((TimeZone)baselineTimeParms.getDefaultTimeZone().tzSupport());
      }
      else
      {
        timestamp = getTimestamp(sample);
        cal = Calendar.getInstance((TimeZone)timeParms.getDefaultTimeZone().tzSupport());
      }
      cal.setTime(new Date(timestamp));
      // A new DayOfWeek is built from incl_wdays on each call and asked whether the calendar's day
      // is included.
      return((new DayOfWeek(incl_wdays)).included(cal));
    }
  }
}

/*
 * Builds a single row of values for a relative contribution chart, one column per enabled,
 * non-disaggregated input. load resets all state and runs addInput for each input. addInput reads
 * the input's data summary for the report period and keeps a normalized value, a raw value, a
 * floor area, the input and its getCopy result in five lists that share one column index. A column
 * holds peak demand for demand, reactive and apparent power points, and total consumption for
 * others. normalizedValueTotal sums the normalized list, so labels can show each share.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.FuncDataSummary;
import com.tridium.eas.api.RcSubtype;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.api.TSDataSummary;
import com.tridium.eas.api.TimeInterval;
import com.tridium.eas.ui.DecimalFormatter;
import com.tridium.eas.ui.chart.Series;
import com.tridium.eas.ui.chart.ValueColors;
import com.tridium.eas.util.CompoundUnitUtil;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;

/**
 * RelContributionSeries is the model class for relative contribution report.
 */
public class RelContributionSeries extends Series implements ValueColors
{
   /**
    * The lists stay null until load runs, so load must come before addInput or any value getter.
    */
   public RelContributionSeries(RelContributionParameters parameters)
   {
      params = parameters;
      dpUnit = null;
      normalizedValueTotal = 0;
   }

   public String getSeriesName()
   {
      return " ";
   }

   public RelContributionParameters getParameters()
   {
      return params;
   }

   public void setParameters(RelContributionParameters p)
   {
      params = p;
   }

   /**
    * There is only one row, which is why getValue ignores its row argument.
    */
   public int getRowCount()
   {
      return 1;
   }

   public int getValueCount()
   {
      return normalizedValueList.size(); // doubles
   }

   /**
    * With one row, a column's minimum and maximum are the same single value.
    */
   public double getMin(int start)
   {
      return getValue(0, start);
   }

   public double getMax(int start)
   {
      return getValue(0, start);
   }

   public double getValue(int row, int col)
   {
      return ((Double)normalizedValueList.get(col)).doubleValue();
   }

   public double getRawValue(int col)
   {
      return ((Double)rawValueList.get(col)).doubleValue();
   }

   public double getFloorAreaValue(int col)
   {
      return ((Double)floorAreaValueList.get(col)).doubleValue();
   }

   public int getValueType()
   {
      return 0;
   }

   public BUnit getRawValueUnits()
   {
      return dpUnit;
   }

   public BUnit getFloorAreaUnits()
   {
      return floorAreaUnit;
   }

   public BUnit getValueUnits()
   {
      // Bit 2 of the normalization means floor area. A code of 2 or 6 gives a compound unit built
      // with the floor area unit, while 0 or 4 gives the point unit alone.
      if ((params.getNormalization() & 2) == 0)
      {
         return dpUnit;
      }
      else
      {
         return CompoundUnitUtil.make(dpUnit, getFloorAreaUnits());
      }
   }

   public void addInput(ReportInput ip)
   {
      // A disabled input adds nothing to any list, so it gets no column.
      if (!ip.isEnabled())
      {
         return;
      }

      ReportPeriod period = params.getPeriod();
      EasLocalTime start = period.getStartTime();
      EasLocalTime end = period.getEndTime();
      // Both ends are converted in the local time zone, and their gap in minutes is passed to
      // TimeInterval; a seven-day period gives 10080.
      long startMillis = start.getTimestamp(BTimeZone.getLocal());
      long endMillis = end.getTimestamp(BTimeZone.getLocal());
      // Reset for each input, so the unit left afterwards is the one set by this input, or null
      // when it has no items.
      floorAreaUnit = null;

      try
      {
         // A disaggregated input returns before any list grows, so it gets no column.
         if (ip.isDisaggregated())
         {
            return;
         }
         // These two lists grow before any data is read, which is why the catch block trims them
         // when a read fails.
         inputList.add(ip);
         origInputList.add(ip.getCopy());
         ReportInputItem[] items = ip.getInputItems();
         if (items.length == 1)
         {
            SiteDataPoint item = (SiteDataPoint)items[0];
            TSDataSummary dataSummary =
               item.getDataPoint().getDataSummary(period.getStartTime(),
                                                  period.getEndTime(),
                                                  ip.getUnit(),
                                                  period.getDaysOfWeek(),
                                                  0,
                                                  new TimeInterval(
                                                     (int)((endMillis - startMillis) / (60 * 1000)),
                                                     3),
                                                  params.isNormalizedByFloorArea(),
                                                  params.isNormalizedByTemperature(),
                                                  params.getNormalTemperatureUnit(),
                                                  params.getNormalTemperature(),
                                                  params.getDataCleanse(),
                                                  params.getDataCleanseWindow(),
                                                  params.getDataCleansePercentage(),
                                                  ip.hasNormalizingPoint(),
                                                  ip.getNormalizingPoint());

            // An invalid summary still adds a column, with a value of zero.
            Double value = new Double(0);
            if (dataSummary.getDataSummary(0).isValid())
            {
               // Demand-type points contribute their peak demand; every other subtype contributes
               // total consumption.
               if (item.getDataPoint().getRcSubTypeObj() == RcSubtype.DEMAND ||
                   item.getDataPoint().getRcSubTypeObj() == RcSubtype.REACTIVE_POWER ||
                   item.getDataPoint().getRcSubTypeObj() == RcSubtype.APPARENT_POWER)
               {
                  value = new Double(dataSummary.getDataSummary(0).getPeakDemand());
               }
               else
               {
                  value = new Double(dataSummary.getDataSummary(0).getTotalConsumption());
               }
            }
            // The normalized list and the total grow before the second read, so a failure there is
            // undone by the catch block.
            normalizedValueList.add(value);
            normalizedValueTotal += value.doubleValue();

            // get value, no normalization by weather or floor area
            if (params.getNormalization() != 0)
            {
               // This repeat read passes false for both normalization flags to get the raw figure.
               // When normalization is 0, the first value is already raw and is reused. If this
               // summary is invalid, value keeps the figure from the first read.
               dataSummary =
                  item.getDataPoint().getDataSummary(period.getStartTime(),
                                                     period.getEndTime(),
                                                     ip.getUnit(),
                                                     period.getDaysOfWeek(),
                                                     0,
                                                     new TimeInterval(
                                                        (int)((endMillis - startMillis) / (60 * 1000)),
                                                        3),
                                                     false,
                                                     false,
                                                     params.getNormalTemperatureUnit(),
                                                     params.getNormalTemperature(),
                                                     params.getDataCleanse(),
                                                     params.getDataCleanseWindow(),
                                                     params.getDataCleansePercentage(),
                                                     ip.hasNormalizingPoint(),
                                                     ip.getNormalizingPoint());
               if (dataSummary.getDataSummary(0).isValid())
               {
                  if (item.getDataPoint().getRcSubTypeObj() == RcSubtype.DEMAND ||
                      item.getDataPoint().getRcSubTypeObj() == RcSubtype.REACTIVE_POWER ||
                      item.getDataPoint().getRcSubTypeObj() == RcSubtype.APPARENT_POWER)
                  {
                     value = new Double(dataSummary.getDataSummary(0).getPeakDemand());
                  }
                  else
                  {
                     value = new Double(dataSummary.getDataSummary(0).getTotalConsumption());
                  }
               }
            }
            rawValueList.add(value);

            // Only the last added input's floor area unit is kept, and getFloorAreaUnits and
            // getValueUnits report that unit.
            floorAreaValueList.add(new Double(item.getFloorAreaValue()));
            floorAreaUnit = item.getFloorAreaUnit();
            dpUnit = ip.getUnit();

            // adjust units if normalized by another point
            if (ip.hasNormalizingPoint())
            {
               // The point unit is combined with the normalizing point's unit, so values read as a
               // ratio to that point.
               dpUnit =
                  CompoundUnitUtil.make(dpUnit,
                                        ip.getNormalizingPoint().getUnit());
            }
         }
         else if (items.length > 1)
         {
            // Several items form one column, whose data comes from FuncDataSummary over all their
            // data points.
            DataPoint[] dataPoints = new DataPoint[items.length];
            double area = 0;
            dpUnit = ip.getUnit();
            // adjust units if normalized by another point
            if (ip.hasNormalizingPoint())
            {
               dpUnit =
                  CompoundUnitUtil.make(dpUnit,
                                        ip.getNormalizingPoint().getUnit());
            }
            for (int i = 0; i < items.length; i++)
            {
               SiteDataPoint item = (SiteDataPoint)items[i];
               // The first item's unit becomes the reference. Each later area goes through its own
               // unit's normal form and then into the reference unit before it is summed, so items
               // measured in different area units add up consistently.
               if (i == 0)
               {
                  floorAreaUnit = item.getFloorAreaUnit();
                  area += item.getFloorAreaValue();
               }
               else
               {
                  double tempValue = item.getFloorAreaValue();
                  BUnit unit = item.getFloorAreaUnit();
                  area +=
                     floorAreaUnit.fromNormal(unit.toNormal(tempValue));
               }
               dataPoints[i] = item.getDataPoint();
            }
            // The summed area is stored before the combined read, so a failure there leaves an
            // entry that the catch block removes.
            floorAreaValueList.add(new Double(area));
            TSDataSummary result =
               FuncDataSummary.getResult(dataPoints,
                                         ip.getUnit(),
                                         period.getStartTime(),
                                         period.getEndTime(),
                                         period.getDaysOfWeek(),
                                         0,
                                         new TimeInterval(
                                            (int)((endMillis - startMillis) / (60 * 1000)),
                                            3),
                                         params.isNormalizedByFloorArea(),
                                         dataPoints[0].getFloorAreaUnit(),
                                         params.isNormalizedByTemperature(),
                                         params.getNormalTemperature(),
                                         params.getNormalTemperatureUnit(),
                                         params.getDataCleanse(),
                                         params.getDataCleanseWindow(),
                                         params.getDataCleansePercentage(),
                                         ip.hasNormalizingPoint(),
                                         ip.getNormalizingPoint());
            Double value = new Double(0);
            if (result.getDataSummary(0).isValid())
            {
               // The first data point's subtype decides between peak demand and consumption for
               // the whole group.
               if (dataPoints[0].getRcSubTypeObj() == RcSubtype.DEMAND ||
                   dataPoints[0].getRcSubTypeObj() == RcSubtype.REACTIVE_POWER ||
                   dataPoints[0].getRcSubTypeObj() == RcSubtype.APPARENT_POWER)
               {
                  value = new Double(result.getDataSummary(0).getPeakDemand());
               }
               else
               {
                  value = new Double(result.getDataSummary(0).getTotalConsumption());
               }
            }

            normalizedValueTotal += value.doubleValue();
            normalizedValueList.add(value);

            // get value, no normalization by weather or floor area
            if (params.getNormalization() != 0)
            {
               result =
                  FuncDataSummary.getResult(dataPoints,
                                            ip.getUnit(),
                                            period.getStartTime(),
                                            period.getEndTime(),
                                            period.getDaysOfWeek(),
                                            0,
                                            new TimeInterval(
                                               (int)((endMillis - startMillis) / (60 * 1000)),
                                               3),
                                            false,
                                            dataPoints[0].getFloorAreaUnit(),
                                            false,
                                            params.getNormalTemperature(),
                                            params.getNormalTemperatureUnit(),
                                            params.getDataCleanse(),
                                            params.getDataCleanseWindow(),
                                            params.getDataCleansePercentage(),
                                            ip.hasNormalizingPoint(),
                                            ip.getNormalizingPoint());
               if (result.getDataSummary(0).isValid())
               {
                  if (dataPoints[0].getRcSubTypeObj() == RcSubtype.DEMAND ||
                      dataPoints[0].getRcSubTypeObj() == RcSubtype.REACTIVE_POWER ||
                      dataPoints[0].getRcSubTypeObj() == RcSubtype.APPARENT_POWER)
                  {
                     value = new Double(result.getDataSummary(0).getPeakDemand());
                  }
                  else
                  {
                     value = new Double(result.getDataSummary(0).getTotalConsumption());
                  }
               }
            }
            rawValueList.add(value);
         }
      }
      catch (EasException e)
      {
         // skip the input if its data can't be read
         e.printStackTrace();
         // rawValueList gets this input's entry only once its data is read, so entries beyond its
         // size belong to this input
         int n = rawValueList.size();
         // After two good inputs n is 2. If the third fails after its normalized value was added,
         // inputList, origInputList, floorAreaValueList and normalizedValueList are each cut back
         // to 2 entries.
         while (inputList.size() > n)
         {
            inputList.remove(inputList.size() - 1);
         }
         while (origInputList.size() > n)
         {
            origInputList.remove(origInputList.size() - 1);
         }
         while (floorAreaValueList.size() > n)
         {
            floorAreaValueList.remove(floorAreaValueList.size() - 1);
         }
         while (normalizedValueList.size() > n)
         {
            // Each removed value is taken off the total, so the total stays the sum of the list.
            normalizedValueTotal -=
               ((Double)normalizedValueList.remove(normalizedValueList.size() - 1)).doubleValue();
         }
      }
   }

   public void load()
   {
      params.getPeriod();
      ReportInput[] ips = params.getInputs();
      // A null input array yields an empty series with no columns.
      int count = ips == null ? 0 : ips.length;

      // Fresh lists and zeroed totals drop every earlier result, so calling load again rebuilds
      // from scratch.
      rawValueList = new ArrayList();
      floorAreaValueList = new ArrayList();
      normalizedValueList = new ArrayList();
      inputList = new ArrayList();
      origInputList = new ArrayList();
      normalizedValueTotal = 0;
      dpUnit = null;
      floorAreaUnit = null;

      for (int i = 0; i < count; i++)
      {
         addInput(ips[i]);
      }
   }

   /**
    * Removes the old column and then appends one column for each resulting input that is enabled
    * and not itself disaggregated.
    */
   public void disaggregate(ReportInput previous, ReportInput[] resulting)
   {
      removeInput(previous);
      for (int i = 0; i < resulting.length; i++)
      {
         addInput(resulting[i]);
      }
   }

   /**
    * The combined input is appended before the originals are removed, so its column ends up after
    * the survivors.
    */
   public void reaggregate(ReportInput result, ReportInput[] originals)
   {
      addInput(result);
      for (int i = 0; i < originals.length; i++)
      {
         removeInput(originals[i]);
      }
   }

   /**
    * Sums every column of the single row, which is why the maximum row total equals this value.
    */
   public double getMinRowTotal()
   {
      double total = 0;

      for (int i = 0; i < getValueCount(); i++)
      {
         total += getValue(0, i);
      }
      return total;
   }

   public double getMaxRowTotal()
   {
      return getMinRowTotal();
   }

   public String getRowName(int row)
   {
      return "";
   }

   /**
    * Indices match getInput, since both lists gain and lose entries together.
    */
   public ReportInput getOriginalInput(int idx)
   {
      return (ReportInput)origInputList.get(idx);
   }

   public ReportInput getInput(int idx)
   {
      return (ReportInput)inputList.get(idx);
   }

   /**
    * Finds the input with indexOf and removes that index from every list; an input not present is
    * ignored.
    */
   protected void removeInput(ReportInput ip)
   {
      int idx = inputList.indexOf(ip);
      if (idx >= 0)
      {
         inputList.remove(idx);
         rawValueList.remove(idx);
         floorAreaValueList.remove(idx);
         // The total must be reduced before the next line removes the value, because getValue
         // reads the normalized list at idx.
         normalizedValueTotal -= getValue(-1 /* doesn't matter */, idx);
         normalizedValueList.remove(idx);
         origInputList.remove(idx);
      }
   }

   /**
    * Colours and names come from the input at the column, kept in the same order as the values.
    */
   public Color getValueColor(int col)
   {
      return getInput(col).getColor();
   }

   public String getValueName(int col)
   {
      return getInput(col).getName();
   }
   
   /**
    * Formats the value together with its share of the total.
    */
   public String getValueLabel(int row, int col)
   {
      // The share is the value over normalizedValueTotal; a value of 0.25 with a total of 1.0
      // gives "0.250(25.0%)".
      double value = getValue(row, col);
      double percent = value / normalizedValueTotal;

      StringBuffer result = new StringBuffer();
      // Values above 1.0 use DecimalFormatter, while smaller ones get three fixed decimals.
      if (value > 1.0)
      {
         result.append(DecimalFormatter.format(value));
      }
      else
      {
         result.append(smallFormat.format(value));        
      }
      result.append('(');
      result.append(percentFormat.format(percent));
      result.append(')');
         
      return result.toString();
   }

   // This holds the list of actual values before normalization 
   private ArrayList rawValueList = null;

   // floor area value
   private ArrayList floorAreaValueList = null;

   // This holds the list of point values after normalization 
   private ArrayList normalizedValueList = null;   

   // normalized value total
   private double normalizedValueTotal;
            
   // This holds the list of inputs
   private ArrayList inputList = null;

   // This holds copies of the inputs as originally added
   private ArrayList origInputList = null;

   // the parameters used to get the data
   private RelContributionParameters params;

   // min, max values
   private double min;
   private double max;
   private static final int MIN = 0;
   private static final int MAX = 1;

   // the units for the point
   private BUnit dpUnit = null;

   // the floor area units
   private BUnit floorAreaUnit = null;

   // three decimal places, helps for small values
   private DecimalFormat smallFormat = new DecimalFormat("0.000");
   // percent formatter, one decimal point
   private DecimalFormat percentFormat = new DecimalFormat("#0.0%");
}

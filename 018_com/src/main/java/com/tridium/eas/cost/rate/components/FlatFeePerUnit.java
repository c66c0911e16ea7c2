/*
 * Charges a fee for each block of unitsInFee units, where the units are summed from one selected
 * data set over a time range. computeCostForRange chooses the data set from the applicable-data
 * code. It keeps only records that pass isEffective (value band and optional rate schedule), lie
 * in the range, fall inside the parent rate's coverage and have a valid status. It stores the raw
 * sum as calculatedUnits, applies the min/max band according to the data range approach, and
 * converts the result to cost. Copying and XML persistence extend those of FixedFee with these
 * fields and the optional schedule.
 */
package com.tridium.eas.cost.rate.components;

import com.tridium.eas.cost.datatypes.RateSchedule;
import com.tridium.eas.cost.util.CostTimeUtil;
import com.tridium.eas.cost.util.DoubleRecord;
import com.tridium.eas.cost.util.RawCostData;
import com.tridium.eas.cost.util.Record;
import com.tridium.eas.cost.util.Result;
import com.tridium.eas.xml.XmlEncoder;
import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

import javax.baja.timezone.BTimeZone;

/**
 * FlatFeePerUnit class. Charges the fee per unitsInFee units of the
 * applicable data.
 */
public class FlatFeePerUnit
    extends FixedFee
{
  /**
   * Only the part of the summed units above minDataValue counts, capped at maxDataValue minus
   * minDataValue.
   */
  public static final int CUMULATIVE_RANGE_APPROACH = 0;

  /**
   * The whole sum counts only if it is at least minDataValue and below maxDataValue; otherwise the
   * cost is zero.
   */
  public static final int OVERALL_RANGE_APPROACH = 1;

  /**
   * Each record's value, after any unit conversion, must lie in [minDataValue, maxDataValue) to be
   * summed, and the resulting sum counts in full.
   */
  public static final int INDIVIDUAL_RANGE_APPROACH = 2;

  /**
   * Holds the raw sum from the last computeCostForRange, taken before the range approach is
   * applied.
   */
  private double calculatedUnits = 0.0;


  private double minDataValue = 0;

  /**
   * The default places no practical upper limit on the band.
   */
  private double maxDataValue = Double.MAX_VALUE;

  /**
   * Acts as the divisor of the counted units, so it must be nonzero, or the cost becomes infinite
   * or NaN.
   */
  private int unitsInFee = 1;

  /**
   * When null, every timestamp passes the schedule test in isEffective.
   */
  private RateSchedule rateSchedule = null;

  private int dataRangeApproach = CUMULATIVE_RANGE_APPROACH;  // default is cumulative range


  public FlatFeePerUnit()
  {
    // Replaces category 2, which the implicit FixedFee constructor has just set.
    setCategory(0);
  }

  public FlatFeePerUnit(String s)
  {
    super(s);
    setCategory(0);
  }

  /**
   * The schedule is copied through its own newCopy, so the copy does not share it, and a null
   * schedule stays null. FixedFee then copies the fee.
   */
  protected RateComponent copyParameters(RateComponent r)
  {
    ((FlatFeePerUnit) r).setCalculatedUnits(getCalculatedUnits());
    ((FlatFeePerUnit) r).setMinDataValue(getMinDataValue());
    ((FlatFeePerUnit) r).setMaxDataValue(getMaxDataValue());
    ((FlatFeePerUnit) r).setUnitsInFee(getUnitsInFee());
    ((FlatFeePerUnit) r).setDataRangeApproach(getDataRangeApproach());

    RateSchedule schedule = null;
    if (getRateSchedule() != null)
      schedule = (RateSchedule) getRateSchedule().newCopy();

    ((FlatFeePerUnit) r).setRateSchedule(schedule);
    return super.copyParameters(r);
  }


  @Override
  public Object newCopy()
  {
    return copyParameters(new FlatFeePerUnit());
  }

  public double getCalculatedUnits()
  {
    return calculatedUnits;
  }

  public void setCalculatedUnits(double newCalculatedUnits)
  {
    // Unlike the parameter setters, this does not flag a recompute, because the value is a result
    // rather than an input.
    this.calculatedUnits = newCalculatedUnits;
  }

  public double getMinDataValue()
  {
    return minDataValue;
  }

  public void setMinDataValue(double newMinDataValue)
  {
    this.minDataValue = newMinDataValue;
    setComputeFromScratch(true);
  }

  public double getMaxDataValue()
  {
    return maxDataValue;
  }

  public void setMaxDataValue(double newMaxDataValue)
  {
    this.maxDataValue = newMaxDataValue;
    setComputeFromScratch(true);
  }

  public int getUnitsInFee()
  {
    return unitsInFee;
  }

  public void setUnitsInFee(int newUnitsInFee)
  {
    this.unitsInFee = newUnitsInFee;
    setComputeFromScratch(true);
  }

  public RateSchedule getRateSchedule()
  {
    return rateSchedule;
  }

  public void setRateSchedule(RateSchedule newRateSchedule)
  {
    this.rateSchedule = newRateSchedule;
    setComputeFromScratch(true);
  }

  public int getDataRangeApproach()
  {
    return dataRangeApproach;
  }

  public void setDataRangeApproach(int newDataRangeApproach)
  {
    this.dataRangeApproach = newDataRangeApproach;
    setComputeFromScratch(true);
  }


  /**
   * Overrides computeCostForRange.
   */
  protected double computeCostForRange(String storeNameForError,
                                       long startTicks,
                                       long endTicks,
                                       RawCostData theData,
                                       RawCostData theSubMeteredData,
                                       RawCostData theInValidSubMeteredData,
                                       boolean doUnitConversion, // whether or not conversion is required
                                       double conversionMultiplier,
                                       RawCostData theOffsetData,
                                       RawCostData theAltData,
                                       RawCostData theAltOffsetData,
                                       RawCostData theAltSubMeteredData,
                                       RawCostData theAltInValidSubMeteredData,
                                       RawCostData theAltShapedData)
  {
    try
    {

      /**
       * Our goal is to accumulate the values in each usage partition that's valid
       * and sum that data up into the calculated units. This double will then be
       * divided by the unitsInFee and multiplied by the fee to yield the cost.
       */
      RawCostData theUsageData = null;

      /**
       * Shift added to the queried range for some data sets; it is taken off
       * again when a record's timestamp is checked against the rate and schedule.
       */
      long gmtToLocalConversionFactor = 0L;
      
      /**
       * Grab the appropriate RawCostData
       */
      switch (getApplicableData())
      {
        // Codes 0, 2 and 4 widen the query by 450000 ms at both ends, and each record's timestamp
        // is moved back by the same amount before the schedule and rate checks. Codes 1, 3 and 5
        // use no shift. Any other code leaves theUsageData null, so the query below throws; the
        // exception is caught and the cost is 0.0.
        case 0:
          theUsageData = theData;
          gmtToLocalConversionFactor = 450000L; // 7.5 minutes
          startTicks += gmtToLocalConversionFactor;
          endTicks += gmtToLocalConversionFactor;

          break;
        case 1:
          theUsageData = theSubMeteredData;
          break;
        case 2:
          theUsageData = theOffsetData;
          gmtToLocalConversionFactor = 450000L; // 7.5 minutes
          startTicks += gmtToLocalConversionFactor;
          endTicks += gmtToLocalConversionFactor;
          break;
        case 3:
          theUsageData = theAltOffsetData;
          break;
        case 4:
          theUsageData = theAltData;
          gmtToLocalConversionFactor = 450000L; // 7.5 minutes
          startTicks += gmtToLocalConversionFactor;
          endTicks += gmtToLocalConversionFactor;
          break;
        case 5:
          theUsageData = theAltSubMeteredData;
          break;
      }

      /**
       * Need to loop over the data up to the time specified and add up all
       * the units that apply.
       */
      Result ranger = theUsageData.get(startTicks, endTicks);
      // One record object is created and refilled by each ranger.next call; the loop ends when
      // next returns null.
      Record nextRecord = theUsageData.createRecord();
      double sum = 0;
      long timestamp = 0; // temporary to hold the timestamps
      for (nextRecord = ranger.next(nextRecord); nextRecord != null;
           nextRecord = ranger.next(nextRecord))
      {
        // Records that are not DoubleRecord carry no numeric value and are skipped.
        if (nextRecord instanceof DoubleRecord)
        {
          timestamp = nextRecord.getTimestamp() - gmtToLocalConversionFactor;
          // isEffective and the parent rate see the shifted-back timestamp, while the range test
          // uses the raw record timestamp against the widened range.
          if (isEffective(timestamp,
                          ((DoubleRecord) nextRecord).getDoubleValue(),
                          doUnitConversion,
                          conversionMultiplier,
                          startTicks,
                          endTicks)
              &&
              CostTimeUtil.includes(nextRecord.getTimestamp(), startTicks, endTicks)
              && this.getParentRate().includes(timestamp, getTimeZone())
              && validStatus(nextRecord.getStatus()))
          {
            /**
             * Add it to the sum!
             */
            sum += 1*((DoubleRecord) nextRecord).getDoubleValue();
          }
        }
      }

      // Stored before the range approach, so calculatedUnits keeps the raw sum even when the
      // approach returns 0.
      setCalculatedUnits(sum);

      // Okay, now take into account the range Approaches

      double totalUnitsToCalculateFrom = sum;

      // With min 100 and max 500: a sum of 50 returns 0, 300 gives 200 units, and 800 gives 400
      // units.
      if (getDataRangeApproach() == CUMULATIVE_RANGE_APPROACH) // 0
      {
        if (sum < getMinDataValue())
        {
          return 0.0; // no total units to calculate from
        }
        else if (sum > getMaxDataValue())
        {
          totalUnitsToCalculateFrom = (getMaxDataValue() - getMinDataValue());
        }
        else
        {
          totalUnitsToCalculateFrom = sum - getMinDataValue();
        }
      }
      else if (getDataRangeApproach() == OVERALL_RANGE_APPROACH) // 1
      {
        // With min 100 and max 500: a sum of 300 counts in full, but exactly 500 returns 0 because
        // the maximum is exclusive. The individual approach skips both branches and keeps the full
        // sum.
        if (sum < getMinDataValue() || sum >= getMaxDataValue())
        {
          return 0.0; // no total units to calculate from
        }
        else
        {
          totalUnitsToCalculateFrom = sum;
        }
      }

      /**
       * Before multiplying by the fee, need to divide by the unitsInFee.
       * ex. .0032 per 1  BTU are the units.
       *     .3200 per 100 BTU are the units.
       */
      double countOfUnitsToCalculateFrom = totalUnitsToCalculateFrom / getUnitsInFee();

      /**
       *  Easy part, just need to multiply the fee times the total units.
       */
      double fee = getFee() * countOfUnitsToCalculateFrom;

      // For example, 250 counted units with unitsInFee 100 and a fee of 0.32 give 2.5 blocks and a
      // cost of 0.8.
      return fee;

    } // End try
    catch (Exception e)
    {
      // Any failure, including an unknown applicable-data code, is printed and leads to a cost of
      // 0.0.
      System.out.println("Caught exception in FlatFeePerUnit.computeCostForRange(): ");
      e.printStackTrace();
    }

    return 0.0; // only reached after an exception was caught

  }

  public String toDebugString()
  {
    StringBuffer buff = new StringBuffer();
    buff.append(super.toDebugString());
    buff.append("\n      calculatedUnits: " + getCalculatedUnits() + "");
    buff.append("\n      minDataValue: " + getMinDataValue() + "");
    buff.append("\n      maxDataValue: " + getMaxDataValue() + "");
    buff.append("\n      dataRangeApproach: " + getDataRangeApproach() + "");
    buff.append("\n      unitsInFee: " + getUnitsInFee() + "");
    if (getRateSchedule() != null)
      buff.append("\n        rateSchedule: " + getRateSchedule().toDebugString() + "");

    return buff.toString();
  }

  public boolean isEffective(long timestamp,
                             double value,
                             boolean doUnitConversion,
                             double conversionMultiplier,
                             long rangeStartTicks,
                             long rangeEndTicks)
  {
    // The value is multiplied by the conversion multiplier here, while FixedFee divides its fee.
    // The band test uses the converted value, but computeCostForRange sums the unconverted value.
    double dataValue = value;
    if (doUnitConversion)
    {
      dataValue = dataValue * conversionMultiplier;
    }

    if (getDataRangeApproach() == INDIVIDUAL_RANGE_APPROACH)
    {
      /**
       * Must check for value being within range to consider it effective here.
       */
      if (dataValue < getMinDataValue() || dataValue >= getMaxDataValue())
      {
        return false;
      }
    }

    if (getRateSchedule() == null)
      return true;

    // A set schedule decides the result using the component's time zone and the queried range.
    return getRateSchedule().isScheduleEffective(timestamp, getTimeZone(), rangeStartTicks, rangeEndTicks);


  }


  public double getProjectedCost(double projectedUnits)
  {
    // Scales the last interval cost linearly by projectedUnits.
    return getCalculatedCostForInterval() * projectedUnits;
  }


  public static String TYPE = "FlatFeePerUnit";

  public String getType() {
    return TYPE;
  }

  /**
   * A RateSchedule entry becomes the schedule. Other non-simple entries and unknown keys go to the
   * superclass.
   */
  public void addChildObject(XmlSupport xs)
  {
    if(xs == null)
    {
      return;
    }
    if(!(xs instanceof XmlSimple))
    {
      if(xs instanceof RateSchedule)
      {
        setRateSchedule((RateSchedule)xs);
      }
      else
      {
        super.addChildObject(xs);
      }
      return;
    }

    String key = ((XmlSimple)xs).getName();
    String value = ((XmlSimple)xs).getValue();

    /**
     *  <timezone>
        <applicableData>
        <category>
     */
    if(key.equals("timezone"))
    {
      setTimeZone(BTimeZone.getTimeZone(XmlEncoder.decodeXmlString(value)));
    }
    else if(key.equals("applicableData"))
    {
      setApplicableData(Integer.parseInt(value));
    }
    else if(key.equals("category"))
    {
      setCategory(Integer.parseInt(value));
    }
    else if(key.equals("fee"))
    {
      setFee(Double.valueOf(value).doubleValue());
    }
    else if(key.equals("minDataValue"))
    {
      setMinDataValue(Double.valueOf(value).doubleValue());
    }
    else if(key.equals("maxDataValue"))
    {
      setMaxDataValue(Double.valueOf(value).doubleValue());
    }
    else if(key.equals("unitsInFee"))
    {
      setUnitsInFee(Integer.parseInt(value));
    }
    else if(key.equals("calculatedCostForInterval"))
    {
      setCalculatedCostForInterval(Double.valueOf(value).doubleValue());
    }
    else if(key.equals("calculatedUnits"))
    {
      setCalculatedUnits(Double.valueOf(value).doubleValue());
    }
    else if(key.equals("dataRangeApproach"))
    {
      setDataRangeApproach(Integer.parseInt(value));
    }
    else
    {
      super.addChildObject(xs);
      return;
    }

  }


  public String encodeToString()
  {
    return null;
  }

  public void decodeFromString(String s)
  {

  }

  public XmlSupport[] getChildObjects()
  {
    // There are ten fixed entries, plus the schedule as an eleventh entry when one is set.
    int count = 10;
    if(getRateSchedule() != null)
    {
      count++;
    }
    XmlSupport[] xss = new XmlSupport[count];

    xss[0] = new XmlSimple("timezone", XmlEncoder.encodeXmlString(String.valueOf(getTimeZone().getId())));
    xss[1] = new XmlSimple("applicableData", String.valueOf(getApplicableData()));
    xss[2] = new XmlSimple("category", String.valueOf(getCategory()));
    xss[3] = new XmlSimple("fee", String.valueOf(getFee()));
    xss[4] = new XmlSimple("minDataValue", String.valueOf(getMinDataValue()));
    xss[5] = new XmlSimple("maxDataValue", String.valueOf(getMaxDataValue()));
    xss[6] = new XmlSimple("unitsInFee", String.valueOf(getUnitsInFee()));
    xss[7] = new XmlSimple("calculatedCostForInterval", String.valueOf(getCalculatedCostForInterval()));
    xss[8] = new XmlSimple("calculatedUnits", String.valueOf(getCalculatedUnits()));
    xss[9] = new XmlSimple("dataRangeApproach", String.valueOf(getDataRangeApproach()));
    if(getRateSchedule() != null)
    {
      xss[10] = getRateSchedule();
    }

    return xss;
  }

  /**
   * A status counts as valid only when it shares no bits with this mask.
   */
  private static final int BAD_STATUS = 0x17;

  protected static boolean validStatus(int s)
  {
    return (s & BAD_STATUS) == 0;
  }

}

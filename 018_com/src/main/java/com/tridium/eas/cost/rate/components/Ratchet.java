package com.tridium.eas.cost.rate.components;

import com.tridium.eas.cost.util.CostTimeUtil;
import com.tridium.eas.cost.util.DoubleRecord;
import com.tridium.eas.cost.util.RawCostData;
import com.tridium.eas.cost.util.Record;
import com.tridium.eas.cost.util.Result;
import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

/**
 * A demand charge that bills at least the minimum contract peak level: the billed peak is the
 * higher of the range's peak and that level. The historical and twelve month ratchets build on
 * it with peaks of earlier cycles.
 */
public class Ratchet extends DemandCharge
{
  public static String TYPE = "Ratchet";

  public Ratchet()
  {
  }

  public Ratchet(String name)
  {
    super(name);
  }

  protected RateComponent copyParameters(RateComponent r)
  {
    ((Ratchet)r).setMinimumContractPeakLevel(getMinimumContractPeakLevel());
    return super.copyParameters(r);
  }

  public Object newCopy()
  {
    return copyParameters(new Ratchet());
  }

  public double getMinimumContractPeakLevel() { return minimumContractPeakLevel; }

  public void setMinimumContractPeakLevel(double level)
  {
    this.minimumContractPeakLevel = level;
    setComputeFromScratch(true);
  }

  protected double computeCostForRange(String ratePeriod,
                                       long startTime, long endTime,
                                       RawCostData consumptionData,
                                       RawCostData demandData,
                                       RawCostData rateDemandData,
                                       boolean normalized,
                                       double normalizer,
                                       RawCostData reactiveEnergyData,
                                       RawCostData apparentEnergyData,
                                       RawCostData reactivePowerData,
                                       RawCostData apparentPowerData,
                                       RawCostData rateReactivePowerData,
                                       RawCostData rateApparentPowerData)
  {
    setCostStatus("calculating");
    try
    {
      RawCostData data = null;
      // For any value outside 0 to 5, data stays null and the cost comes out as 0 through the
      // catch below.
      switch (getApplicableData())
      {
        case 0: data = consumptionData; break;
        case 1: data = demandData; break;
        case 2: data = reactiveEnergyData; break;
        case 3: data = reactivePowerData; break;
        case 4: data = apparentEnergyData; break;
        case 5: data = apparentPowerData; break;
      }

      // the contract level is given in real units; normalized readings are per normalizer
      double peak = getMinimumContractPeakLevel();
      if (normalized) peak /= normalizer;
      // The peak time stays -1 when no reading rises above the contract level, and then the
      // contract level itself is billed.
      long peakTime = -1;
      Result result = data.get(startTime, endTime);
      for (Record r = result.next(data.createRecord()); r != null; r = result.next(r))
      {
        if (!(r instanceof DoubleRecord)) continue;
        long time = r.getTimestamp();
        double value = ((DoubleRecord)r).getDoubleValue();
        // A reading counts only if it is effective, inside the range, in force for the parent rate
        // in this zone, has a valid status, and is strictly higher than the current peak. Among
        // equal peaks, the earliest keeps the time.
        if (isEffective(time, value, normalized, normalizer, startTime, endTime)
            && CostTimeUtil.includes(time, startTime, endTime)
            && getParentRate().includes(time, getTimeZone())
            && validStatus(r.getStatus())
            && value > peak)
        {
          peak = value;
          peakTime = time;
        }
      }
      // The calculated units are the billed peak, with the contract floor included.
      setCalculatedUnits(peak);
      setPeakTime(peakTime);

      if (getDataRangeApproach() == CUMULATIVE_RANGE_APPROACH)
      {
        if (peak < getMinDataValue()) return 0.0;
        // With min 100 and max 500, a peak of 650 bills 400 and a peak of 80 bills nothing.
        peak = Math.min(peak, getMaxDataValue()) - getMinDataValue();
      }
      else if (getDataRangeApproach() == OVERALL_RANGE_APPROACH)
      {
        // Here the whole peak is billed, but only if min <= peak < max.
        if (peak < getMinDataValue() || peak >= getMaxDataValue()) return 0.0;
      }
      // A fee of 12 per 1 unit on a peak of 400 costs 4800.
      return getFee() * peak / getUnitsInFee();
    }
    catch (Exception e)
    {
      // Any exception is printed and the cost of the range becomes 0.
      System.out.println("Caught exception in Ratchet.computeCostForRange(): ");
      e.printStackTrace();
    }
    return 0.0;
  }

  public String toDebugString()
  {
    return super.toDebugString() + "\n      minimumContractPeakLevel: " + getMinimumContractPeakLevel();
  }

  public String getType()
  {
    return TYPE;
  }

  public void addChildObject(XmlSupport xs)
  {
    if (xs instanceof XmlSimple && ((XmlSimple)xs).getName().equals("minimumContractPeakLevel"))
      setMinimumContractPeakLevel(Double.valueOf(((XmlSimple)xs).getValue()).doubleValue());
    else
      super.addChildObject(xs);
  }

  /**
   * The children of the demand charge followed by the minimum contract peak level.
   */
  public XmlSupport[] getChildObjects()
  {
    XmlSupport[] parent = super.getChildObjects();
    XmlSupport[] xss = new XmlSupport[parent.length + 1];
    System.arraycopy(parent, 0, xss, 0, parent.length);
    // The level goes last. addChildObject picks it out by name before handing the rest to the
    // demand charge.
    xss[parent.length] = new XmlSimple("minimumContractPeakLevel", String.valueOf(getMinimumContractPeakLevel()));
    return xss;
  }

  private double minimumContractPeakLevel = 0.0;
}

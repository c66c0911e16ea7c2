package com.tridium.eas.cost.rate.components;

import com.tridium.eas.cost.util.CostTimeUtil;
import com.tridium.eas.cost.util.DoubleRecord;
import com.tridium.eas.cost.util.RawCostData;
import com.tridium.eas.cost.util.Record;
import com.tridium.eas.cost.util.Result;
import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

/**
 * A fee per unit whose fee changes to a new fee at the transition time. Pro-rated, the units
 * before the transition are billed at the fee and those after it at the new fee; absolute, all
 * units of the range are billed at the fee in force when the range ends.
 */
public class ScheduledFeePerUnit extends FlatFeePerUnit
{
  /**
   * Values of transitionMethod; computeCostForRange treats any value other than ABSOLUTE as
   * pro-rated.
   */
  public static final int PRO_RATED = 0;
  public static final int ABSOLUTE = 1;

  public static String TYPE = "ScheduledFeePerUnit";

  public ScheduledFeePerUnit()
  {
  }

  public ScheduledFeePerUnit(String name)
  {
    super(name);
  }

  /**
   * r must be a ScheduledFeePerUnit or the cast fails; the fields here are copied before the
   * parent copies its own.
   */
  protected RateComponent copyParameters(RateComponent r)
  {
    ScheduledFeePerUnit copy = (ScheduledFeePerUnit)r;
    copy.setNewFee(getNewFee());
    copy.setTransitionTime(getTransitionTime());
    copy.setTransitionMethod(getTransitionMethod());
    copy.setPreTransitionUnits(getPreTransitionUnits());
    copy.setPostTransitionUnits(getPostTransitionUnits());
    return super.copyParameters(r);
  }

  public Object newCopy()
  {
    return copyParameters(new ScheduledFeePerUnit());
  }

  public double getNewFee() { return newFee; }
  /**
   * Changing an input of the cost sets compute-from-scratch; the pre and post unit setters below
   * do not, since computeCostForRange writes those.
   */
  public void setNewFee(double newFee) { this.newFee = newFee; setComputeFromScratch(true); }

  public long getTransitionTime() { return transitionTime; }
  public void setTransitionTime(long transitionTime) { this.transitionTime = transitionTime; setComputeFromScratch(true); }

  public int getTransitionMethod() { return transitionMethod; }
  public void setTransitionMethod(int transitionMethod) { this.transitionMethod = transitionMethod; setComputeFromScratch(true); }

  public double getPreTransitionUnits() { return preTransitionUnits; }
  public void setPreTransitionUnits(double units) { this.preTransitionUnits = units; }

  public double getPostTransitionUnits() { return postTransitionUnits; }
  public void setPostTransitionUnits(double units) { this.postTransitionUnits = units; }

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
      long shift = 0L;
      // energy readings are queried 7.5 minutes later, as the flat fee per unit does
      switch (getApplicableData())
      {
        case 0: data = consumptionData; shift = 450000L; break;
        case 1: data = demandData; break;
        case 2: data = reactiveEnergyData; shift = 450000L; break;
        case 3: data = reactivePowerData; break;
        case 4: data = apparentEnergyData; shift = 450000L; break;
        case 5: data = apparentPowerData; break;
      }
      // Both bounds move by the shift, while each record time has the shift taken off again, so
      // the transition and rate checks use unshifted times.
      long start = startTime + shift;
      long end = endTime + shift;

      double pre = 0, post = 0;
      // An applicable-data value outside 0 to 5 leaves data null; the exception is caught below
      // and the range costs 0.
      Result result = data.get(start, end);
      for (Record r = result.next(data.createRecord()); r != null; r = result.next(r))
      {
        if (!(r instanceof DoubleRecord)) continue;
        long time = r.getTimestamp() - shift;
        double value = ((DoubleRecord)r).getDoubleValue();
        if (isEffective(time, value, normalized, normalizer, start, end)
            && CostTimeUtil.includes(r.getTimestamp(), start, end)
            && getParentRate().includes(time, getTimeZone())
            && validStatus(r.getStatus()))
        {
          // A reading stamped exactly at the transition time counts after it.
          if (time < getTransitionTime()) pre += value;
          else post += value;
        }
      }
      double sum = pre + post;
      setCalculatedUnits(sum);

      double billed = sum;
      // Example: minimum 100, maximum 500 and a sum of 600 bill 400 units; a sum of 50 bills none.
      if (getDataRangeApproach() == CUMULATIVE_RANGE_APPROACH)
      {
        if (sum < getMinDataValue()) billed = 0;
        else billed = Math.min(sum, getMaxDataValue()) - getMinDataValue();
      }
      else if (getDataRangeApproach() == OVERALL_RANGE_APPROACH)
      {
        // The whole sum is billed only when it lies from the minimum up to, but not including, the
        // maximum.
        if (sum < getMinDataValue() || sum >= getMaxDataValue()) billed = 0;
      }
      // the billed units are shared before and after the transition as the readings are
      double share = (sum == 0) ? 0 : billed / sum;
      setPreTransitionUnits(pre * share);
      setPostTransitionUnits(post * share);

      if (getTransitionMethod() == ABSOLUTE)
      {
        // Uses the unshifted end, so a range ending exactly at the transition is still billed at
        // the old fee.
        double fee = (endTime > getTransitionTime()) ? getNewFee() : getFee();
        return fee * billed / getUnitsInFee();
      }
      // Example: fee 0.10, new fee 0.12, 200 units on each side and one unit in the fee give 44.
      return (getFee() * getPreTransitionUnits() + getNewFee() * getPostTransitionUnits()) / getUnitsInFee();
    }
    catch (Exception e)
    {
      System.out.println("Caught exception in ScheduledFeePerUnit.computeCostForRange(): ");
      e.printStackTrace();
    }
    return 0.0;
  }

  public String toDebugString()
  {
    StringBuffer buff = new StringBuffer(super.toDebugString());
    buff.append("\n      newFee: " + getNewFee());
    buff.append("\n      transitionTime: " + getTransitionTime());
    buff.append("\n      transitionMethod: " + getTransitionMethod());
    return buff.toString();
  }

  public String getType()
  {
    return TYPE;
  }

  public void addChildObject(XmlSupport xs)
  {
    // A malformed number throws out of this method; names not matched here go to the parent.
    if (xs instanceof XmlSimple)
    {
      String key = ((XmlSimple)xs).getName();
      String value = ((XmlSimple)xs).getValue();
      if (key.equals("newFee")) { setNewFee(Double.valueOf(value).doubleValue()); return; }
      if (key.equals("transitionTime")) { setTransitionTime(Long.parseLong(value)); return; }
      if (key.equals("transitionMethod")) { setTransitionMethod(Integer.parseInt(value)); return; }
      if (key.equals("preTransitionUnits")) { setPreTransitionUnits(Double.valueOf(value).doubleValue()); return; }
      if (key.equals("postTransitionUnits")) { setPostTransitionUnits(Double.valueOf(value).doubleValue()); return; }
    }
    super.addChildObject(xs);
  }

  public XmlSupport[] getChildObjects()
  {
    XmlSupport[] parent = super.getChildObjects();
    XmlSupport[] xss = new XmlSupport[parent.length + 5];
    System.arraycopy(parent, 0, xss, 0, parent.length);
    int n = parent.length;
    xss[n] = new XmlSimple("newFee", String.valueOf(getNewFee()));
    xss[n + 1] = new XmlSimple("transitionTime", String.valueOf(getTransitionTime()));
    xss[n + 2] = new XmlSimple("transitionMethod", String.valueOf(getTransitionMethod()));
    xss[n + 3] = new XmlSimple("preTransitionUnits", String.valueOf(getPreTransitionUnits()));
    xss[n + 4] = new XmlSimple("postTransitionUnits", String.valueOf(getPostTransitionUnits()));
    return xss;
  }

  private double newFee = 0.0;
  /**
   * The default transition is the moment the component is created.
   */
  private long transitionTime = System.currentTimeMillis();
  private int transitionMethod = PRO_RATED;
  private double preTransitionUnits = 0.0;
  private double postTransitionUnits = 0.0;
}

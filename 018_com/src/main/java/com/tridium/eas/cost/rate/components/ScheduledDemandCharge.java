package com.tridium.eas.cost.rate.components;

import com.tridium.eas.cost.util.RawCostData;
import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

/**
 * A demand charge whose fee changes to a new fee at the transition time: the peak of the range
 * is billed at the fee in force when it was reached.
 */
public class ScheduledDemandCharge extends DemandCharge
{
  public static String TYPE = "ScheduledDemandCharge";

  public ScheduledDemandCharge()
  {
  }

  public ScheduledDemandCharge(String name)
  {
    super(name);
  }

  protected RateComponent copyParameters(RateComponent r)
  {
    ((ScheduledDemandCharge)r).setNewFee(getNewFee());
    ((ScheduledDemandCharge)r).setTransitionTime(getTransitionTime());
    return super.copyParameters(r);
  }

  public Object newCopy()
  {
    return copyParameters(new ScheduledDemandCharge());
  }

  public double getNewFee() { return newFee; }
  public void setNewFee(double newFee) { this.newFee = newFee; setComputeFromScratch(true); }

  public long getTransitionTime() { return transitionTime; }
  public void setTransitionTime(long transitionTime) { this.transitionTime = transitionTime; setComputeFromScratch(true); }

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
    // The demand charge prices the peak at the old fee and records when the peak was reached.
    double cost = super.computeCostForRange(ratePeriod, startTime, endTime,
      consumptionData, demandData, rateDemandData, normalized, normalizer,
      reactiveEnergyData, apparentEnergyData, reactivePowerData, apparentPowerData,
      rateReactivePowerData, rateApparentPowerData);
    // the demand charge priced the peak at the fee; past the transition it is the new fee's
    if (getPeakTime() >= getTransitionTime() && getFee() != 0)
      cost = cost / getFee() * getNewFee();
    return cost;
  }

  public String toDebugString()
  {
    return super.toDebugString() + "\n      newFee: " + getNewFee() + "\n      transitionTime: " + getTransitionTime();
  }

  public String getType()
  {
    return TYPE;
  }

  public void addChildObject(XmlSupport xs)
  {
    if (xs instanceof XmlSimple)
    {
      String key = ((XmlSimple)xs).getName();
      String value = ((XmlSimple)xs).getValue();
      // Keys handled here stop at this class; all others go on to the demand charge.
      if (key.equals("newFee")) { setNewFee(Double.valueOf(value).doubleValue()); return; }
      if (key.equals("transitionTime")) { setTransitionTime(Long.parseLong(value)); return; }
    }
    super.addChildObject(xs);
  }

  public XmlSupport[] getChildObjects()
  {
    XmlSupport[] parent = super.getChildObjects();
    XmlSupport[] xss = new XmlSupport[parent.length + 2];
    System.arraycopy(parent, 0, xss, 0, parent.length);
    xss[parent.length] = new XmlSimple("newFee", String.valueOf(getNewFee()));
    // These two values are appended after the demand charge's children.
    xss[parent.length + 1] = new XmlSimple("transitionTime", String.valueOf(getTransitionTime()));
    return xss;
  }

  private double newFee = 0.0;
  /**
   * A new charge's transition time is the moment it was built.
   */
  private long transitionTime = System.currentTimeMillis();
}

package com.tridium.eas.cost.rate.components;

import com.tridium.eas.cost.rate.Rate;
import com.tridium.eas.cost.util.CopySupport;
import com.tridium.eas.cost.util.CostTimeUtil;
import com.tridium.eas.cost.util.RawCostData;
import com.tridium.eas.xml.XmlSupport;

import javax.baja.timezone.BTimeZone;

/**
 * Base of the parts of a rate. A component takes the data that applies to it (applicableData: 0
 * consumption, 1 demand, 2 reactive energy, 3 reactive power, 4 apparent energy, 5 apparent power)
 * and prices a range of it in computeCostForRange; its category groups it in the reports
 * (0 consumption, 1 demand, 2 other).
 */
public abstract class RateComponent
  implements CopySupport, XmlSupport
{
  public RateComponent()
  {
  }

  public RateComponent(String name)
  {
    setName(name);
  }

  /**
   * Copies the fields of this base onto r; the subclasses copy theirs first and end here.
   */
  protected RateComponent copyParameters(RateComponent r)
  {
    // Only the parent rate reference is copied, not the rate itself.
    r.setName(getName());
    r.setApplicableData(getApplicableData());
    r.setCategory(getCategory());
    r.setTimeZone(getTimeZone());
    r.setParentRate(getParentRate());
    r.setCostStatus(getCostStatus());
    r.setCalculatedCostForInterval(getCalculatedCostForInterval());
    // This is copied last because setters such as setApplicableData force it to true.
    r.setComputeFromScratch(getComputeFromScratch());
    return r;
  }

  public abstract Object newCopy();

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public String getName() { return name; }

  public void setName(String name)
  {
    // A null or empty name becomes "-", so a name is never empty.
    if (name == null || name.equals("")) this.name = "-";
    else this.name = name;
  }

  public int getApplicableData() { return applicableData; }

  public void setApplicableData(int applicableData)
  {
    this.applicableData = applicableData;
    // Changing the data set invalidates the cached cost. Changing the category does not, because
    // it only groups the component in reports.
    setComputeFromScratch(true);
  }

  public int getCategory() { return category; }

  public void setCategory(int category) { this.category = category; }

  public BTimeZone getTimeZone() { return timeZone; }

  public void setTimeZone(BTimeZone timeZone)
  {
    // A null zone falls back to the default, so getTimeZone never returns null to the debug and
    // XML code.
    if (timeZone == null) timeZone = CostTimeUtil.DEFAULT_TZ;
    this.timeZone = timeZone;
  }

  public Rate getParentRate() { return parentRate; }

  public void setParentRate(Rate parentRate) { this.parentRate = parentRate; }

  public String getCostStatus() { return costStatus; }

  public void setCostStatus(String costStatus) { this.costStatus = costStatus; }

  public double getCalculatedCostForInterval() { return calculatedCostForInterval; }

  public void setCalculatedCostForInterval(double calculatedCostForInterval)
  {
    this.calculatedCostForInterval = calculatedCostForInterval;
  }

  public boolean getComputeFromScratch() { return computeFromScratch; }

  public void setComputeFromScratch(boolean computeFromScratch)
  {
    this.computeFromScratch = computeFromScratch;
  }

////////////////////////////////////////////////////////////////
// Cost
////////////////////////////////////////////////////////////////

  /**
   * Prices the range from startTime to endTime (in the time zone of this component) and keeps
   * the result as the calculated cost for the interval. The data sets come from the parent rate:
   * consumption, demand, demand since the rate's start, then reactive energy, apparent energy,
   * reactive power, apparent power, reactive and apparent power since the rate's start. When the
   * data is normalized (per floor area), normalized is set and normalizer is that area.
   */
  public double computeCostForInterval(String ratePeriod,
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
    // If computeCostForRange throws, nothing is stored, the flag stays set and the status is left
    // as the subclass set it.
    double cost = computeCostForRange(ratePeriod, startTime, endTime,
                                      consumptionData, demandData, rateDemandData,
                                      normalized, normalizer,
                                      reactiveEnergyData, apparentEnergyData,
                                      reactivePowerData, apparentPowerData,
                                      rateReactivePowerData, rateApparentPowerData);
    setCalculatedCostForInterval(cost);
    setComputeFromScratch(false);
    setCostStatus("calculated");
    return cost;
  }

  /**
   * The cost of the range; the data sets are those of computeCostForInterval, in its order.
   */
  protected abstract double computeCostForRange(String ratePeriod,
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
                                                RawCostData rateApparentPowerData);

  /**
   * The cost this component would give for the projected quantity; by default the calculated cost
   * scales with it.
   */
  public double getProjectedCost(double projectedUnits)
  {
    // The projection is linear: a calculated cost of 3.5 with 10 projected units gives 35.
    return getCalculatedCostForInterval() * projectedUnits;
  }

  public String toString()
  {
    return getName();
  }

  public String toDebugString()
  {
    StringBuffer buff = new StringBuffer();
    buff.append(getType()).append(' ').append(getName());
    buff.append("\n      applicableData: " + getApplicableData());
    buff.append("\n      category: " + getCategory());
    buff.append("\n      timeZone: " + getTimeZone().getId());
    buff.append("\n      calculatedCostForInterval: " + getCalculatedCostForInterval());
    return buff.toString();
  }

////////////////////////////////////////////////////////////////
// XmlSupport
////////////////////////////////////////////////////////////////

  /**
   * The subclasses read their own children; what reaches the base is not one of its fields.
   */
  public void addChildObject(XmlSupport child)
  {
  }

  public XmlSupport[] getChildObjects()
  {
    return null;
  }

  public String encodeToString()
  {
    return null;
  }

  public void decodeFromString(String s)
  {
  }

  private String name = "-";
  private int applicableData = 0;
  private int category = 0;
  private BTimeZone timeZone = CostTimeUtil.DEFAULT_TZ;
  private Rate parentRate;
  private String costStatus = "";
  private double calculatedCostForInterval = 0;
  /**
   * A new component needs a full computation before its cost is used.
   */
  private boolean computeFromScratch = true;
}

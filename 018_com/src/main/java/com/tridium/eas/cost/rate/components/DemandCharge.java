/*
 * Prices the peak reading in a range rather than the total. computeCostForRange scans the selected
 * data series and keeps the largest value that passes the effectiveness, range, parent-rate and
 * status checks, recording it together with its timestamp. The peak is then trimmed or rejected
 * against the min/max data range and charged as the fee per unitsInFee units. The fee, range and
 * schedule fields are inherited; this class adds the peak time and includes it in the XML
 * encoding.
 */
package com.tridium.eas.cost.rate.components;

import com.tridium.eas.cost.util.CostTimeUtil;
import com.tridium.eas.cost.util.DoubleRecord;
import com.tridium.eas.cost.util.RawCostData;
import com.tridium.eas.cost.util.Record;
import com.tridium.eas.cost.util.Result;
import com.tridium.eas.xml.XmlEncoder;
import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

import javax.baja.timezone.BTimeZone;

public class DemandCharge extends FlatFeePerUnit {

  /**
   * Timestamp of the most recently computed peak, or -1 when none was found.
   */
  private long peakTime = - 1l;

  public static String TYPE = "DemandCharge";


  public DemandCharge() {
    // Applicable data 1 selects coolData in computeCostForRange.
    setApplicableData(1);
    setCategory(1);
  }

  public DemandCharge(String name) {
    super(name);
    setApplicableData(1);
    setCategory(1);
  }

  protected RateComponent copyParameters(RateComponent copy) {
    ((DemandCharge) copy).setPeakTime(getPeakTime());
    return super.copyParameters(copy);
  }

  public Object newCopy() {
    return copyParameters(new DemandCharge());
  }

  public long getPeakTime() {
    return peakTime;
  }

  /**
   * Does not flag a recompute; computeCostForRange overwrites this value on every run.
   */
  public void setPeakTime(long peakTime) {
    this.peakTime = peakTime;
  }

  protected double computeCostForRange(String timeZoneId,
                                       long startTime, long endTime,
                                       RawCostData heatData,
                                       RawCostData coolData,
                                       RawCostData flowData,
                                       boolean runtimeOnly,
                                       double runtimeThreshold,
                                       RawCostData amount1Data,
                                       RawCostData amount2Data,
                                       RawCostData amount3Data,
                                       RawCostData amount4Data,
                                       RawCostData generic1Data,
                                       RawCostData generic2Data) {
    setCostStatus("calculating");

    try {

      RawCostData rawData = null;
      switch (getApplicableData()) {
        case 0: rawData = heatData;   break;
        case 1: rawData = coolData;   break;
        case 2: rawData = amount1Data;   break;
        case 3: rawData = amount3Data;   break;
        case 4: rawData = amount2Data;   break;
        case 5: rawData = amount4Data;   break;
      }

      Result result = rawData.get(startTime, endTime);
      Record r = rawData.createRecord();

      // Because the running maximum starts at 0.0, only positive readings can become the peak. If
      // none qualifies, the units stay 0.0 and peakTime is set to -1.
      double max = 0.0;
      long max_time = - 1l;
      r = result.next(r);
      while (r != null) {
        if (r instanceof DoubleRecord) {
          long timeStamp = r.getTimestamp();
          double value = ((DoubleRecord) r).getDoubleValue();

          // A reading counts only if it is effective under the runtime settings, falls inside the
          // range, is covered by the parent rate in this component's time zone, and has a valid
          // status.
          if (isEffective(timeStamp, value, runtimeOnly, runtimeThreshold, startTime, endTime)
            && CostTimeUtil.includes(timeStamp, startTime, endTime)) {
            if (getParentRate().includes(timeStamp,getTimeZone())) {
              if (validStatus(r.getStatus())) {
                if (value > max) {
                  max = value;
                  max_time = timeStamp;
                }
              }
            }
          }
        }
        r = result.next(r);
      }

      // Stores the raw peak before the range rules below adjust it.
      setCalculatedUnits(max);
      setPeakTime(max_time);
      //validate that the units are in range
      if (getDataRangeApproach()  == 0) {
        if (max < getMinDataValue()) {
          return 0.0;
        } else if (max > getMaxDataValue()) {
          max = getMaxDataValue() - getMinDataValue();
        } else {
          max = max - getMinDataValue();
        }
      } else if (getDataRangeApproach()  == 1) {
        if (max < getMinDataValue() || max >= getMaxDataValue()) {
          return 0.0;
        }
      }
      // Example: 40 charged units with unitsInFee 10 and fee 2.0 give 2.0 * 4.0 = 8.0.
      double toRet = max / getUnitsInFee();

      return getFee() * toRet;

    } catch (Exception ex) {
      // Any exception raised while scanning is printed and the cost falls back to 0.0. The status
      // has already been set to "calculating" at this point.
      System.out.println("Caught exception in DemandCharge.computeCostForRange(): ");
      ex.printStackTrace();
    }
    return 0.0;
  }

  public String toDebugString() {
    StringBuffer toRet = new StringBuffer();
    toRet.append(super.toDebugString());
    toRet.append("\n      peakTime: " + getPeakTime());
    return toRet.toString();
  }

  /**
   * Ignores projectedUnits and returns the cost already calculated for the interval.
   */
  public double getProjectedCost(double projectedUnits) {
    return getCalculatedCostForInterval();
  }
  //added for XML support
  
  public String getType() {
    return TYPE;
  }
  
  /**
   * Maps each simple field name to its setter. Anything else goes to the superclass.
   */
  public void addChildObject(XmlSupport element) {
    if (element==null)
      return;
    
    //set this object
    if (element instanceof XmlSimple) {
      String name = ((XmlSimple) element).getName();
      String value = ((XmlSimple) element).getValue();

      if (name.equals("timezone"))
        setTimeZone(BTimeZone.getTimeZone(XmlEncoder.decodeXmlString(value)));
      else if (name.equals("applicableData"))
        setApplicableData(Integer.parseInt(value));
      else if (name.equals("category"))
        setCategory(Integer.parseInt(value));
      else if (name.equals("fee"))
        setFee(Double.valueOf(value));
      else if (name.equals("minDataValue"))
        setMinDataValue(Double.valueOf(value));
      else if (name.equals("maxDataValue"))
        setMaxDataValue(Double.valueOf(value));
      else if (name.equals("unitsInFee"))
        setUnitsInFee(Integer.parseInt(value));
      else if (name.equals("peakTime"))
        setPeakTime(Long.parseLong(value));
      else if (name.equals("calculatedCostForInterval"))
        setCalculatedCostForInterval(Double.valueOf(value));
      else if (name.equals("calculatedUnits"))
        setCalculatedUnits(Double.valueOf(value));
      else if (name.equals("dataRangeApproach"))
        setDataRangeApproach(Integer.parseInt(value));
      else
        super.addChildObject(element);
    }
    else 
    {
      super.addChildObject(element);
    }
  }
  
  
  /**
   * Writes eleven simple fields, plus the rate schedule as a twelfth element when present. The
   * field names match those read by addChildObject.
   */
  public XmlSupport[] getChildObjects() {
    int arrayLength = 11;
    if (getRateSchedule() != null)
        arrayLength++;

    XmlSupport[] element = new XmlSupport[arrayLength];
    element[0] = new XmlSimple("timezone", XmlEncoder.encodeXmlString(String.valueOf(getTimeZone().getId())));
    element[1] = new XmlSimple("applicableData", String.valueOf(getApplicableData()));
    element[2] = new XmlSimple("category",String.valueOf(getCategory()));
    element[3] = new XmlSimple("fee",String.valueOf(getFee()));
    element[4] = new XmlSimple("minDataValue",String.valueOf(getMinDataValue()));
    element[5] = new XmlSimple("maxDataValue",String.valueOf(getMaxDataValue()));
    element[6] = new XmlSimple("unitsInFee",String.valueOf(getUnitsInFee()));
    element[7] = new XmlSimple("peakTime",String.valueOf(getPeakTime()));
    element[8] = new XmlSimple("calculatedCostForInterval",String.valueOf(getCalculatedCostForInterval()));
    element[9] = new XmlSimple("calculatedUnits",String.valueOf(getCalculatedUnits()));
    element[10] = new XmlSimple("dataRangeApproach",String.valueOf(getDataRangeApproach()));

    if (getRateSchedule() != null)
      element[11] = getRateSchedule();

    return element;
  }

}

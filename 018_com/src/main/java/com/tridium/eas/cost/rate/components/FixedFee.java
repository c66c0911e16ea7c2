/*
 * Returns one configured fee as the cost of any time range, divided by the conversion multiplier
 * when unit conversion is requested, and is the base of the per-unit fee components. Changing the
 * fee through setFee marks the component to be computed from scratch. newCopy builds a fresh
 * instance and passes it up the copyParameters chain, so each class level copies its own fields.
 * Persistence uses five named XML values produced by getChildObjects and read back one at a time
 * by addChildObject.
 */
package com.tridium.eas.cost.rate.components;

import com.tridium.eas.cost.util.RawCostData;
import com.tridium.eas.xml.XmlEncoder;
import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

import javax.baja.timezone.BTimeZone;

/**
 * FixedFee class. The FixedFee type is a relatively simple RateComponent,
 * which returns the fee set to it as the cost each time a range is computed.
 * It is also the base class for the other fee components.
 */
public class FixedFee extends RateComponent
{
  private double fee = 0.0;

  public FixedFee()
  {
    // Category 2 is set here. Subclass constructors run this first and may replace it, as
    // FlatFeePerUnit does with 0.
    setCategory(2);
  }

  public FixedFee(String s)
  {
    super(s);
    setCategory(2);
  }

  /**
   * The cast requires r to be a FixedFee or a subclass, or a ClassCastException follows. The
   * superclass then copies its own state and supplies the returned component.
   */
  protected RateComponent copyParameters(RateComponent r)
  {
    ((FixedFee) r).setFee(getFee());
    return super.copyParameters(r);
  }


  @Override
  public Object newCopy()
  {
    return copyParameters(new FixedFee());
  }

  public double getFee()
  {
    return fee;
  }

  public void setFee(double newFee)
  {
    // A new fee invalidates any earlier result, so the component is flagged to be recomputed from
    // scratch.
    setComputeFromScratch(true);
    this.fee = newFee;
  }



  /**
   * Overrides computeCostForRange.  Simply returns the fee, no
   * math required.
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
      RawCostData theAltData, RawCostData theAltOffsetData,
      RawCostData theAltSubMeteredData,
      RawCostData theAltInValidSubMeteredData,
      RawCostData theAltShapedData)
  {
    setCostStatus("calculating");
    

    /**
     * Easy part, just return the fee as cost.
     */
    double fee = getFee();
    
    // The time range and every data set are ignored. For example, a fee of 10 with
    // doUnitConversion true and a multiplier of 2 yields 5.
    if (doUnitConversion)  // Need to divide by the conversion factor!
      fee /= conversionMultiplier;
   
    return fee;
    
  }

  public String toDebugString()
  {
    StringBuffer buff = new StringBuffer();
    buff.append(super.toDebugString());
    buff.append("\n      fee: " + getFee() + "");

    return buff.toString();
  }

  /**
   * projectedUnits is ignored, because a fixed fee does not scale with usage; the cost last stored
   * for the interval is returned.
   */
  public double getProjectedCost(double projectedUnits)
  {
    return getCalculatedCostForInterval();
  }

  public static String TYPE = "FixedFee";

  public String getType() {
    return TYPE;
  }

  /**
   * A null entry is ignored. Non-simple entries and unknown keys go to the superclass. Numeric
   * values go through parseInt or Double.valueOf, which throw NumberFormatException on malformed
   * text.
   */
  public void addChildObject(XmlSupport xs)
  {
    if(xs == null)
    {
      return;
    }
    if(!(xs instanceof XmlSimple))
    {
      super.addChildObject(xs);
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
    else if(key.equals("calculatedCostForInterval"))
    {
      setCalculatedCostForInterval(Double.valueOf(value).doubleValue());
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
    // The five keys and their order match those handled by addChildObject. The time zone must be
    // set, or getId fails.
    int count = 5;
    XmlSupport[] xss = new XmlSupport[count];

    xss[0] = new XmlSimple("timezone", XmlEncoder.encodeXmlString(String.valueOf(getTimeZone().getId())));
    xss[1] = new XmlSimple("applicableData", String.valueOf(getApplicableData()));
    xss[2] = new XmlSimple("category", String.valueOf(getCategory()));
    xss[3] = new XmlSimple("fee", String.valueOf(getFee()));
    xss[4] = new XmlSimple("calculatedCostForInterval", String.valueOf(getCalculatedCostForInterval()));

    return xss;
  }

}

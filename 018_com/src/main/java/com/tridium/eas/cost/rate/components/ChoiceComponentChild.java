/*
 * Wraps one RateComponent as an option inside a choice, and passes cost computation and most
 * shared properties through to it. When a component is attached, the getters read it; otherwise
 * they fall back to this object's own inherited fields. The setters write both places, so the two
 * stay in step from the moment a component is attached. A percentage and a link to the owning
 * component are kept locally and carried over when copying. XML encoding writes the forwarded
 * fields followed by the wrapped component, and decoding attaches any RateComponent element it
 * receives as the wrapped one.
 */
package com.tridium.eas.cost.rate.components;

import com.tridium.eas.cost.rate.Rate;
import com.tridium.eas.cost.util.RawCostData;
import com.tridium.eas.xml.XmlEncoder;
import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

import javax.baja.timezone.BTimeZone;

public class ChoiceComponentChild extends RateComponent {

  
  /**
   * Kept on this wrapper only and never forwarded. It defaults to 100.0, and the cost computation
   * in this class does not use it.
   */
  private double percentage = 100.0;
  /**
   * The wrapped component. While it is null, the getters fall back to inherited fields and
   * computeCostForRange returns 0.0.
   */
  private RateComponent rateComponent= null;
  /**
   * Copied by reference in copyParameters, so a copy points to the same owner as the original.
   */
  private RateComponent parentRateComponent = null;
  private int indent = 0;
  public static String TYPE = "ChoiceComponentChild";


  public ChoiceComponentChild() {
  }

  /**
   * setCategory runs before setRateComponent, while nothing is wrapped yet. It therefore only
   * fills the inherited field; the wrapped component keeps its own category.
   */
  public ChoiceComponentChild(RateComponent rateComponent) {
    super(rateComponent.getName());
    setCategory(rateComponent.getCategory());
    setRateComponent(rateComponent);
  }

  /**
   * The percentage and base fields are set while the copy wraps nothing, so they land on the
   * copy's own fields. The wrapped component is then deep-copied through newCopy and attached
   * last.
   */
  protected RateComponent copyParameters(RateComponent copy) {
    ((ChoiceComponentChild) copy).setPercentage(getPercentage());
    copy = super.copyParameters(copy);
    
    if (getRateComponent() != null)
      ((ChoiceComponentChild) copy).setRateComponent((RateComponent) getRateComponent().newCopy());
    ((ChoiceComponentChild) copy).setParentRateComponent(getParentRateComponent());
    return copy;
  }

  public Object newCopy() {
    return copyParameters(new ChoiceComponentChild());
  }

  public double getPercentage() {
    return percentage;
  }

  public void setPercentage(double percentage) {
    this.percentage = percentage;
    setComputeFromScratch(true);
  }

  public RateComponent getRateComponent() {
    return rateComponent;
  }
  
  public void setRateComponent(RateComponent rateComponent) {
    this.rateComponent = rateComponent;
    if (this.rateComponent != null) {
      // Reads the stored parent rate through super, because the overridden getParentRate would now
      // return the new component's own rate instead of this wrapper's.
      this.rateComponent.setParentRate(super.getParentRate());
      // A nested ChoiceComponent gets a back-link to this wrapper.
      if (this.rateComponent instanceof ChoiceComponent) {
        ((ChoiceComponent) this.rateComponent).setNestedChoice(this);
      }
    }
    // Runs after the assignment so the recompute flag also reaches the newly wrapped component.
    setComputeFromScratch(true);
  }

  public RateComponent getParentRateComponent() {
    return parentRateComponent;
  }

  public void setParentRateComponent(RateComponent parentRateComponent) {
    this.parentRateComponent = parentRateComponent;
    setComputeFromScratch(true);
  }

  public int getIndent() {
    return indent;
  }

  public void setIndent(int indent) {
    this.indent = indent;
  }

  /**
   * Every getter/setter pair below follows the same pattern. The getter prefers the wrapped
   * component's value. The setter updates the inherited field first and then the wrapped one.
   * After setRateComponent(null), the getters return the last values set through this wrapper.
   */
  public String getName() {
    if (rateComponent != null)
      return rateComponent.getName();
    else
      return super.getName();
  }

  public void setName(String name) {
    super.setName(name);
    if (rateComponent != null)
      rateComponent.setName(name);
  }

  public int getApplicableData() {
    if (rateComponent != null)
      return rateComponent.getApplicableData();
    else
      return super.getApplicableData();
  }

  public void setApplicableData(int applicableData) {
    super.setApplicableData(applicableData);
    if (rateComponent != null)
      rateComponent.setApplicableData(applicableData);
  }

  public int getCategory() {
    if (rateComponent != null)
      return rateComponent.getCategory();
    else
      return super.getCategory();
  }

  public void setCategory(int category) {
    super.setCategory(category);
    if (rateComponent != null)
      rateComponent.setCategory(category);
  }

  public Rate getParentRate() {
    if (rateComponent != null)
      return rateComponent.getParentRate();
    else
      return super.getParentRate();
  }

  public void setParentRate(Rate parentRate) {
    super.setParentRate(parentRate);
    if (rateComponent != null)
      rateComponent.setParentRate(parentRate);
  }

  public BTimeZone getTimeZone() {
    if (rateComponent != null)
      return rateComponent.getTimeZone();
    else
      return super.getTimeZone();
  }
  
  public void setTimeZone(BTimeZone timeZone) {
    super.setTimeZone(timeZone);
    if (rateComponent != null)
      rateComponent.setTimeZone(timeZone);
  }

  public String getCostStatus() {
    if (rateComponent != null)
      return rateComponent.getCostStatus();
    else
      return super.getCostStatus();
  }
  
  public void setCostStatus(String costStatus) {
    super.setCostStatus(costStatus);
    if (rateComponent != null)
      rateComponent.setCostStatus(costStatus);
  }
  
  public double getCalculatedCostForInterval() {
    if (rateComponent != null)
      return rateComponent.getCalculatedCostForInterval();
    else
      return super.getCalculatedCostForInterval();
  }
  
  public void setCalculatedCostForInterval(double calculatedCostForInterval) {
    super.setCalculatedCostForInterval(calculatedCostForInterval);
    if (rateComponent != null)
      rateComponent.setCalculatedCostForInterval(calculatedCostForInterval);
  }

  /**
   * Hands the whole range calculation unchanged to the wrapped component, so the percentage plays
   * no part here. With nothing wrapped, the cost is 0.0.
   */
  protected double computeCostForRange(String timeZone,
                                       long startTime, long endTime,
                                       RawCostData heatData,
                                       RawCostData coolData,
                                       RawCostData flowData,
                                       boolean runtimeOnly,
                                       double runtimeThreshold,
                                       RawCostData amoutn1Data,
                                       RawCostData amoutn2Data,
                                       RawCostData amoutn3Data,
                                       RawCostData amoutn4Data,
                                       RawCostData generic1Data,
                                       RawCostData generic2Data
                                       ) {
    if (rateComponent != null) {
      return rateComponent.computeCostForRange(timeZone,
      startTime, endTime,
      heatData,
      coolData,
      flowData,
      runtimeOnly,
      runtimeThreshold,
      amoutn1Data,
      amoutn2Data,
      amoutn3Data,
      amoutn4Data,
      generic1Data,
      generic2Data
      );
    } else
      return 0.0;
  }

  public String toDebugString() {
    StringBuffer toRet = new StringBuffer();
    toRet.append(super.toDebugString());
    toRet.append("\n     percentage: " + getPercentage());
    if (rateComponent != null)
      toRet.append("\n      rateComponent:" + rateComponent.toDebugString());
    return toRet.toString();
  }

  /**
   * Reports the wrapped component's flag when one is attached, so a recompute request set directly
   * on that component is also visible here.
   */
  public boolean getComputeFromScratch() {
    if (rateComponent != null)
      return rateComponent.getComputeFromScratch();
    else
      return super.getComputeFromScratch();
  }

  public void setComputeFromScratch(boolean computeFromScratch) {
    super.setComputeFromScratch(computeFromScratch);
    if (rateComponent != null)
      rateComponent.setComputeFromScratch(computeFromScratch);
  }

  public double getProjectedCost(double quantity) {
    return rateComponent.getProjectedCost(quantity);
  }
  
  public java.lang.String encodeToString() {
    return null;
  }

  public void decodeFromString(java.lang.String s) {
  }

  //added for Xml Support
  
  public String getType() {
    return TYPE;
  }
  
  /**
   * Simple fields decoded before a component is attached are stored only on the wrapper. Once one
   * is attached, the forwarded getters report the wrapped component's own values; the percentage
   * stays local either way. Malformed numbers throw NumberFormatException from the parse calls.
   */
  public void addChildObject(XmlSupport element) {
    if (element==null)
      return;
    if (element instanceof XmlSimple) {
      String name = ((XmlSimple) element).getName();
      String value = ((XmlSimple) element).getValue();

      if (name.equals("timezone"))
        setTimeZone(BTimeZone.getTimeZone(XmlEncoder.decodeXmlString(value)));
      else if (name.equals("applicableData"))
        setApplicableData(Integer.parseInt(value));
      else if (name.equals("category"))
        setCategory(Integer.parseInt(value));
      else if (name.equals("percentage"))
        setPercentage(Double.valueOf(value));
      else if (name.equals("calculatedCostForInterval"))
        setCalculatedCostForInterval(Double.valueOf(value));
      else
        super.addChildObject(element);
    } 
    else if (element instanceof RateComponent) {
      // Each RateComponent element replaces the wrapped one, so when there are several, the last
      // one read wins.
      setRateComponent((RateComponent)element);
    }
    else
      super.addChildObject(element);
  }
  
  /**
   * Always writes five simple fields, plus the wrapped component as a sixth element when present.
   * The values come from the forwarding getters, so they reflect the wrapped component rather than
   * the wrapper's own fields.
   */
  public XmlSupport[] getChildObjects() {
    int arrayLength = 5;
    
    if (getRateComponent()!= null)
      arrayLength++;

    XmlSupport[] element = new XmlSupport[arrayLength];
    element[0] = new XmlSimple("timezone", XmlEncoder.encodeXmlString(String.valueOf(getTimeZone().getId())));
    element[1] = new XmlSimple("applicableData", String.valueOf(getApplicableData()));
    element[2] = new XmlSimple("category",String.valueOf(getCategory()));
    element[3] = new XmlSimple("percentage",String.valueOf(getPercentage()));
    element[4] = new XmlSimple("calculatedCostForInterval",String.valueOf(getCalculatedCostForInterval()));
    
    if (getRateComponent() != null)
      element[5] = getRateComponent();
    return element;
  }
}

package com.tridium.eas.cost.rate;

import com.tridium.eas.cost.datatypes.TimePeriods;
import com.tridium.eas.cost.util.CopySupport;
import com.tridium.eas.xml.XmlEncoder;
import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

/**
 * The attachment of a rate, by name, to a meter for a time: from its start to its end (-1: open
 * ended), billed in cycles from the billing cycle start, with the account and the contacts of the
 * provider. A meter's links make its rate history (a row of RATE_ATTACHMENTS each).
 */
public class RateLink implements CopySupport, XmlSupport
{
  public static String TYPE = "RateLink";

  public RateLink()
  {
  }

  public RateLink(String rateName)
  {
    setName(rateName);
  }

  public Object newCopy()
  {
    // The billing cycle is copied through its own newCopy, so changing the copy's cycle leaves
    // this link's cycle alone. The strings are shared, which is harmless because Java strings
    // cannot change.
    RateLink copy = new RateLink(getName());
    copy.setStartTime(getStartTime());
    copy.setEndTime(getEndTime());
    copy.setBillingCycle((TimePeriods)getBillingCycle().newCopy());
    copy.setBillingCycleStart(getBillingCycleStart());
    copy.setAccount(getAccount());
    copy.setCustServRep(getCustServRep());
    copy.setCustServRepPhone(getCustServRepPhone());
    copy.setCustServRepEmail(getCustServRepEmail());
    copy.setSalesRep(getSalesRep());
    copy.setSalesRepPhone(getSalesRepPhone());
    copy.setSalesRepEmail(getSalesRepEmail());
    return copy;
  }

  /** The name of the linked rate. */
  public String getName() { return name; }
  /**
   * A null name is stored as "", so getName and toString never return null.
   */
  public void setName(String name) { this.name = name == null ? "" : name; }

  public long getStartTime() { return startTime; }
  public void setStartTime(long startTime) { this.startTime = startTime; }

  public long getEndTime() { return endTime; }
  public void setEndTime(long endTime) { this.endTime = endTime; }

  public TimePeriods getBillingCycle() { return billingCycle; }
  public void setBillingCycle(TimePeriods billingCycle) { this.billingCycle = billingCycle; }

  public long getBillingCycleStart() { return billingCycleStart; }
  public void setBillingCycleStart(long billingCycleStart) { this.billingCycleStart = billingCycleStart; }

  public String getAccount() { return account; }
  public void setAccount(String account) { this.account = account; }

  public String getCustServRep() { return custServRep; }
  public void setCustServRep(String custServRep) { this.custServRep = custServRep; }

  public String getCustServRepPhone() { return custServRepPhone; }
  public void setCustServRepPhone(String custServRepPhone) { this.custServRepPhone = custServRepPhone; }

  public String getCustServRepEmail() { return custServRepEmail; }
  public void setCustServRepEmail(String custServRepEmail) { this.custServRepEmail = custServRepEmail; }

  public String getSalesRep() { return salesRep; }
  public void setSalesRep(String salesRep) { this.salesRep = salesRep; }

  public String getSalesRepPhone() { return salesRepPhone; }
  public void setSalesRepPhone(String salesRepPhone) { this.salesRepPhone = salesRepPhone; }

  public String getSalesRepEmail() { return salesRepEmail; }
  public void setSalesRepEmail(String salesRepEmail) { this.salesRepEmail = salesRepEmail; }

  /**
   * True if the link is in force at the time.
   */
  public boolean includes(long time)
  {
    // The start is inclusive and the end exclusive, and any negative end means the link is open
    // ended. For example, with start 1000 and end 2000, 1000 and 1999 are in force but 2000 is
    // not.
    return startTime <= time && (endTime < 0 || time < endTime);
  }

  public String toString()
  {
    return getName();
  }

  public String toDebugString()
  {
    return "RateLink " + getName() + " " + getStartTime() + " - " + getEndTime() + " cycle " + getBillingCycle()
      + " from " + getBillingCycleStart();
  }

////////////////////////////////////////////////////////////////
// XmlSupport
////////////////////////////////////////////////////////////////

  public String getType()
  {
    return TYPE;
  }

  public void addChildObject(XmlSupport xs)
  {
    // The billing cycle is recognised by its type rather than by a key, so its place among the
    // children does not matter.
    if (xs instanceof TimePeriods)
    {
      setBillingCycle((TimePeriods)xs);
      return;
    }
    if (!(xs instanceof XmlSimple)) return;
    String key = ((XmlSimple)xs).getName();
    String value = ((XmlSimple)xs).getValue();
    // Unknown keys are ignored. A value that is not a number makes Long.parseLong throw
    // NumberFormatException. The string fields are decoded here to undo the encoding done in
    // getChildObjects.
    if (key.equals("startTime")) setStartTime(Long.parseLong(value));
    else if (key.equals("endTime")) setEndTime(Long.parseLong(value));
    else if (key.equals("billingCycleStart")) setBillingCycleStart(Long.parseLong(value));
    else if (key.equals("account")) setAccount(XmlEncoder.decodeXmlString(value));
    else if (key.equals("custServRep")) setCustServRep(XmlEncoder.decodeXmlString(value));
    else if (key.equals("custServRepPhone")) setCustServRepPhone(XmlEncoder.decodeXmlString(value));
    else if (key.equals("custServRepEmail")) setCustServRepEmail(XmlEncoder.decodeXmlString(value));
    else if (key.equals("salesRep")) setSalesRep(XmlEncoder.decodeXmlString(value));
    else if (key.equals("salesRepPhone")) setSalesRepPhone(XmlEncoder.decodeXmlString(value));
    else if (key.equals("salesRepEmail")) setSalesRepEmail(XmlEncoder.decodeXmlString(value));
  }

  public XmlSupport[] getChildObjects()
  {
    return new XmlSupport[] {
      new XmlSimple("startTime", String.valueOf(getStartTime())),
      new XmlSimple("endTime", String.valueOf(getEndTime())),
      new XmlSimple("billingCycleStart", String.valueOf(getBillingCycleStart())),
      new XmlSimple("account", XmlEncoder.encodeXmlString(getAccount())),
      new XmlSimple("custServRep", XmlEncoder.encodeXmlString(getCustServRep())),
      new XmlSimple("custServRepPhone", XmlEncoder.encodeXmlString(getCustServRepPhone())),
      new XmlSimple("custServRepEmail", XmlEncoder.encodeXmlString(getCustServRepEmail())),
      new XmlSimple("salesRep", XmlEncoder.encodeXmlString(getSalesRep())),
      new XmlSimple("salesRepPhone", XmlEncoder.encodeXmlString(getSalesRepPhone())),
      new XmlSimple("salesRepEmail", XmlEncoder.encodeXmlString(getSalesRepEmail())),
      getBillingCycle()
    };
  }

  public String encodeToString()
  {
    return null;
  }

  public void decodeFromString(String s)
  {
  }

  private String name = "";
  /**
   * A new link starts at the moment it is built.
   */
  private long startTime = System.currentTimeMillis();
  /**
   * An end of -1 leaves the link open ended (see includes).
   */
  private long endTime = -1;
  private TimePeriods billingCycle = new TimePeriods(1, 5);
  /**
   * Field initialisers run in order, so this is the same instant as startTime.
   */
  private long billingCycleStart = startTime;
  private String account = "";
  private String custServRep = "";
  private String custServRepPhone = "";
  private String custServRepEmail = "";
  private String salesRep = "";
  private String salesRepPhone = "";
  private String salesRepEmail = "";
}

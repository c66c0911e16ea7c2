/*
 * Charges a percentage of the combined cost of other components in the same parent rate, chosen by
 * name. The names are held in an array: add and remove replace it with a resized copy, replace
 * edits it in place, and every change flags a recompute. At cost time, the names are matched
 * against the parent rate's components, each match's cost for the range is summed, and the total
 * is scaled by percentage / 100. For XML, the name list is packed into one string: a count
 * followed by semicolon-separated encoded names.
 */
package com.tridium.eas.cost.rate.components;

import com.tridium.eas.cost.util.RawCostData;
import com.tridium.eas.xml.XmlEncoder;
import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

import java.util.StringTokenizer;

import javax.baja.timezone.BTimeZone;

public class CombinationPercentageFee extends RateComponent {

  /**
   * A percent, not a fraction: 5.0 means 5% of the combined cost.
   */
  private double percentage = 0.0;
  /**
   * Names matched against getName of the parent rate's components. Null means none are registered.
   */
  private String[] registeredComponentIds = null;
  public static String TYPE ="CombinationPercentageFee";

  public CombinationPercentageFee() {
    // Both constructors give this fee category 2 by default.
    setCategory(2); 
  }

  public CombinationPercentageFee(String name) {
    super(name);
    setCategory(2); 
  }

  protected RateComponent copyParameters(RateComponent copy) {
    ((CombinationPercentageFee) copy).setPercentage(getPercentage());
    // Deep-copies the name array, so a later add, remove or replace on either object leaves the
    // other's list untouched. Null stays null.
    String[] newArr = null;
    if (getRegisteredComponentIds() != null) {
      String[] arr = getRegisteredComponentIds();
      newArr = new String[arr.length];
      for (int i=0;i<arr.length;i++) {
        newArr[i] = new String(arr[i]);
      }
    }
    ((CombinationPercentageFee) copy).setRegisteredComponentIds(newArr);
    return super.copyParameters(copy);
  }

  public Object newCopy() {
    return copyParameters(new CombinationPercentageFee());
  }

  public double getPercentage() {
    return percentage;
  }

  public void setPercentage(double percentage) {
    this.percentage = percentage;
    setComputeFromScratch(true);
  }

  public String[] getRegisteredComponentIds() {
    return registeredComponentIds;
  }

  public void setRegisteredComponentIds(String[] registeredComponentIds) {
    this.registeredComponentIds = registeredComponentIds;
    setComputeFromScratch(true);
  }

  /**
   * Appends without checking for duplicates, so a name added twice is matched twice and its cost
   * counted twice. Example: ["A"] plus "B" gives ["A","B"].
   */
  public void addRateComponentId(String id) {
    setComputeFromScratch(true);
    if (registeredComponentIds == null) {
      registeredComponentIds = new String[1];
      registeredComponentIds[0] = id;
    } else {

      String[] arr = new String[registeredComponentIds.length+1];
      for (int i=0;i<registeredComponentIds.length;i++) {
        arr[i] = registeredComponentIds[i];
      }
      arr[registeredComponentIds.length] = id;
      registeredComponentIds = arr;
    }
  }


  /**
   * Removes only the first match: ["A","B","A"] minus "A" gives ["B","A"]. An unknown name leaves
   * the array as it is. Removing the last name leaves an empty array, not null. The recompute flag
   * is set even when nothing changes.
   */
  public void removeRateComponentId(String id) {
    setComputeFromScratch(true);
    if (registeredComponentIds != null && registeredComponentIds.length > 0) {
      int counter = - 1;
      for (int i=0;i<registeredComponentIds.length;i++) {
        if (registeredComponentIds[i].equals(id)) {
          counter = i;
          break;
        }
      }
      if (counter >= 0) {
        String[] arr = new String[registeredComponentIds.length-1];
        int index = 0;
        for (int i=0;i<registeredComponentIds.length;i++) {
          if (i != counter) {
            arr[index] = registeredComponentIds[i];
            index++;
          }
        }
        registeredComponentIds = arr;
      }
    }
  }

  /**
   * Edits the array in place, so anyone holding the array returned by getRegisteredComponentIds
   * sees the change. Only the first occurrence of oldId is replaced.
   */
  public void replaceRateComponentId(String oldId, String newId) {
    setComputeFromScratch(true);
    if (registeredComponentIds != null && registeredComponentIds.length > 0) {
      for (int i=0;i<registeredComponentIds.length;i++) {
        if (registeredComponentIds[i].equals(oldId)) {
          registeredComponentIds[i] = newId;
          break;
        }
      }
    }
  }

  /**
   * Requires a non-null parent rate. Each registered name picks the first parent component with
   * that name, and names with no match are dropped, so the result can be shorter than the name
   * list. Returns null when either list is null or empty.
   */
  public RateComponent[] getRegisteredComponents() {
    String[] registeredComponentIds = getRegisteredComponentIds();
    RateComponent[] temp = getParentRate().getRateComponents();
    if (registeredComponentIds != null && registeredComponentIds.length > 0 &&
      temp != null && temp.length > 0) {
      RateComponent[] arr = new RateComponent[registeredComponentIds.length];
      int index = 0;
      for (int i=0;i<registeredComponentIds.length;i++) {
        for (int j=0;j<temp.length;j++) {
          if (temp[j].getName().equals(registeredComponentIds[i])) {
            arr[index] = temp[j];
            index++;
            break;
          }
        }
      }
      // Trims the working array to the number of matches actually found.
      RateComponent[] newArr = new RateComponent[index];
      for (int i=0;i<index;i++) {
        newArr[i] = arr[i];
      }
      return newArr;
    } else {
      return null;
    }
  }

  public boolean isRegistered(String id) {
    if (registeredComponentIds == null)
      return false;

    for (int i=0;i<registeredComponentIds.length;i++) {
      if (registeredComponentIds[i].equals(id)) {
        return true;
      }
    }
    return false;
  }


  protected double computeCostForRange(String timeZone,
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
    // Example: registered components costing 200.0 and 100.0 for the range, with percentage 5.0,
    // give 300.0 * 0.05 = 15.0. With no matches, the result is 0.0.
    double sum =0.0;
    RateComponent[] arr = getRegisteredComponents();
    if (arr != null && arr.length > 0) {
      for (int i=0;i<arr.length;i++) {
        sum = sum + arr[i].computeCostForRange(timeZone,
                                               startTime, endTime,
                                               heatData, coolData, flowData,
                                               runtimeOnly, runtimeThreshold,
                                               amount1Data, amount2Data,
                                               amount3Data, amount4Data,
                                               generic1Data, generic2Data);
      }
    }
    return sum * (getPercentage() /  100.0) ;
  }

  public String toDebugString() {
    StringBuffer toRet = new StringBuffer();
    toRet.append(super.toDebugString());
    toRet.append("\n      percentage: " + getPercentage());
    String[] arr = getRegisteredComponentIds();
    if (arr != null) {
      for (int i=0;i<arr.length;i++) {
        toRet.append("\n        registeredComponentId[" + i + "]: " + arr[i]);
      }
    }
    return toRet.toString();
  }

  public java.lang.String encodeToString() {
    return null;
  }

  public void decodeFromString(java.lang.String toDecode) {
  }
  
  //Started XMLSupport methods
  
  public String getType() {
    return TYPE;
  }
  
  /**
   * "registeredComponents" holds a count followed by that many semicolon-separated encoded names,
   * as written by getChildObjects. A count of zero or less returns without touching the current
   * list. A count larger than the number of tokens makes nextToken throw NoSuchElementException.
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
      else if (name.equals("percentage"))
        setPercentage(Double.valueOf(value));
      else if (name.equals("calculatedCostForInterval"))
        setCalculatedCostForInterval(Double.valueOf(value));
      else if (name.equals("registeredComponents")) {
        StringTokenizer st = new StringTokenizer(value,";");
        int numRegistered = Integer.parseInt(st.nextToken());
        if (numRegistered <= 0)
          return;
        String[] rtr = new String[numRegistered];
        for (int i=0;i<numRegistered;i++)
          rtr[i] = XmlEncoder.decodeXmlString(st.nextToken());
        setRegisteredComponentIds(rtr);
      }
      else
        super.addChildObject(element);
    }
    else
      super.addChildObject(element);
  }
  /**
   * Always returns six elements: five simple fields plus the packed name list. Two names become
   * the count 2 followed by each encoded name, each preceded by ';'. No names become "0".
   */
  public XmlSupport[] getChildObjects() {
    int arrayLength = 6;
    XmlSupport[] element = new XmlSupport[arrayLength];
    
    element[0] = new XmlSimple("timezone", XmlEncoder.encodeXmlString(String.valueOf(getTimeZone().getId())));
    element[1] = new XmlSimple("applicableData", String.valueOf(getApplicableData()));
    element[2] = new XmlSimple("category",String.valueOf(getCategory()));
    element[3] = new XmlSimple("percentage",String.valueOf(getPercentage()));
    element[4] = new XmlSimple("calculatedCostForInterval",String.valueOf(getCalculatedCostForInterval()));
    
    String[] arr = getRegisteredComponentIds();
    int numRegistered = 0;
    if (arr != null)
      numRegistered = arr.length;
    StringBuffer sb = new StringBuffer();
    sb.append(String.valueOf(numRegistered));
    if (arr != null) {
      for (int i=0;i<numRegistered;i++)
        sb.append(";" + XmlEncoder.encodeXmlString(arr[i]));
    }
    element[5] = new XmlSimple("registeredComponents",sb.toString());
    
    
    return element;
  }
}

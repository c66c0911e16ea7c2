package com.tridium.eas.cost.rate.components;

import com.tridium.eas.cost.rate.Rate;
import com.tridium.eas.cost.util.RawCostData;
import com.tridium.eas.xml.XmlEncoder;
import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

import javax.baja.timezone.BTimeZone;

/**
 * A component whose cost is chosen among the costs of its children: the highest, the lowest,
 * their sum, or the difference of the first and the others. The highest and lowest are compared
 * by calculated cost or by calculated units. Each child's cost counts at its percentage.
 */
public class ChoiceComponent extends RateComponent
{
  public static final int USE_HIGHEST = 0;
  public static final int USE_LOWEST = 1;
  public static final int USE_SUM = 2;
  public static final int USE_DIFFERENCE = 3;

  public static final int COMPARE_COST = 0;
  public static final int COMPARE_UNITS = 1;

  public static String TYPE = "ChoiceComponent";

  public ChoiceComponent()
  {
    // Category 2 groups the choice with the "other" components in the reports.
    setCategory(2);
  }

  public ChoiceComponent(String name)
  {
    super(name);
    setCategory(2);
  }

  protected RateComponent copyParameters(RateComponent r)
  {
    ChoiceComponent copy = (ChoiceComponent)r;
    // The nested choice reference is shared with the copy, not copied.
    copy.setChoice(getChoice());
    copy.setComparison(getComparison());
    copy.setNestedChoice(getNestedChoice());
    // The base is copied before the children so that setRateComponents hands each child the copy's
    // parent rate. It also sets the copy's computeFromScratch back to true.
    super.copyParameters(r);
    if (children != null)
    {
      ChoiceComponentChild[] list = new ChoiceComponentChild[children.length];
      for (int i = 0; i < children.length; i++)
      {
        // Each child is copied deeply and re-parented, so the copy and the original never share
        // children.
        list[i] = (ChoiceComponentChild)children[i].newCopy();
        list[i].setParentRateComponent(copy);
      }
      copy.setRateComponents(list);
    }
    return copy;
  }

  public Object newCopy()
  {
    return copyParameters(new ChoiceComponent());
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public int getChoice() { return choice; }

  public void setChoice(int choice)
  {
    this.choice = choice;
    // Changing the choice makes this component and all its children recompute.
    setComputeFromScratch(true);
  }

  public int getComparison() { return comparison; }

  public void setComparison(int comparison)
  {
    this.comparison = comparison;
    setComputeFromScratch(true);
  }

  /**
   * The child that holds this choice when it is nested in another choice, else null.
   */
  public ChoiceComponentChild getNestedChoice() { return nestedChoice; }

  public void setNestedChoice(ChoiceComponentChild nestedChoice) { this.nestedChoice = nestedChoice; }

  public ChoiceComponentChild[] getRateComponents() { return children; }

  /**
   * The array is kept as given, not copied. Null means there are no children.
   */
  public void setRateComponents(ChoiceComponentChild[] children)
  {
    this.children = children;
    if (children != null)
    {
      for (int i = 0; i < children.length; i++)
      {
        children[i].setParentRateComponent(this);
        children[i].setParentRate(getParentRate());
      }
    }
    setComputeFromScratch(true);
  }

  /**
   * Wraps the component in a child of this choice, adds it last and returns the child.
   */
  public ChoiceComponentChild addRateComponent(RateComponent rateComponent)
  {
    // A child passed in is used as it is rather than wrapped again; this is the path children read
    // from XML take.
    ChoiceComponentChild child = rateComponent instanceof ChoiceComponentChild ?
      (ChoiceComponentChild)rateComponent : new ChoiceComponentChild(rateComponent);
    int n = children == null ? 0 : children.length;
    ChoiceComponentChild[] list = new ChoiceComponentChild[n + 1];
    // The array is rebuilt on every add.
    if (n > 0) System.arraycopy(children, 0, list, 0, n);
    list[n] = child;
    setRateComponents(list);
    return child;
  }

  /**
   * Removes the child given, or the child that wraps the component given.
   */
  public void removeRateComponent(RateComponent rateComponent)
  {
    if (children == null) return;
    for (int i = 0; i < children.length; i++)
    {
      // Matching is by identity, and only the first match is removed.
      if (children[i] == rateComponent || children[i].getRateComponent() == rateComponent)
      {
        ChoiceComponentChild[] list = new ChoiceComponentChild[children.length - 1];
        System.arraycopy(children, 0, list, 0, i);
        System.arraycopy(children, i + 1, list, i, children.length - i - 1);
        // The removed child is detached before the list is replaced.
        children[i].setParentRateComponent(null);
        setRateComponents(list);
        return;
      }
    }
  }

  public void setParentRate(Rate parentRate)
  {
    super.setParentRate(parentRate);
    if (children != null)
      for (int i = 0; i < children.length; i++)
        children[i].setParentRate(parentRate);
  }

  public void setComputeFromScratch(boolean computeFromScratch)
  {
    super.setComputeFromScratch(computeFromScratch);
    // Only true is pushed down to the children; false is not.
    if (computeFromScratch && children != null)
      for (int i = 0; i < children.length; i++)
        children[i].setComputeFromScratch(true);
  }

////////////////////////////////////////////////////////////////
// Cost
////////////////////////////////////////////////////////////////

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
    // With no children the cost is 0.
    if (children == null || children.length == 0) return 0.0;

    double result = 0.0;
    double chosenMeasure = 0.0;
    boolean chosen = false;
    for (int i = 0; i < children.length; i++)
    {
      ChoiceComponentChild child = children[i];
      // each child prices the range in its own time zone, as the rate does for its components
      double cost = child.computeCostForInterval(ratePeriod, startTime, endTime,
        consumptionData, demandData, rateDemandData, normalized, normalizer,
        reactiveEnergyData, apparentEnergyData, reactivePowerData, apparentPowerData,
        rateReactivePowerData, rateApparentPowerData) * child.getPercentage() / 100.0;
      // Each child's cost counts at its percentage: a child costing 200 at 25 counts as 50.
      switch (choice)
      {
        case USE_SUM:
          result += cost;
          break;
        case USE_DIFFERENCE:
          // Costs of 100, 30 and 20 give 100 - 30 - 20 = 50.
          result = (i == 0) ? cost : result - cost;
          break;
        default:
          // Only FlatFeePerUnit children have units; every other child counts as 0. The units are
          // read after the child has been priced.
          double measure = (comparison == COMPARE_UNITS) ? unitsOf(child) : cost;
          // Any choice value other than USE_LOWEST, USE_SUM or USE_DIFFERENCE behaves as
          // USE_HIGHEST.
          boolean better = (choice == USE_LOWEST) ? measure < chosenMeasure : measure > chosenMeasure;
          // The first child is always taken. On a tie the earlier child is kept.
          if (!chosen || better)
          {
            chosen = true;
            chosenMeasure = measure;
            result = cost;
          }
      }
    }
    return result;
  }

  private static double unitsOf(ChoiceComponentChild child)
  {
    RateComponent rc = child.getRateComponent();
    if (rc instanceof FlatFeePerUnit) return ((FlatFeePerUnit)rc).getCalculatedUnits();
    return 0.0;
  }

  public String toDebugString()
  {
    StringBuffer buff = new StringBuffer(super.toDebugString());
    buff.append("\n      choice: " + getChoice());
    buff.append("\n      comparison: " + getComparison());
    if (children != null)
      for (int i = 0; i < children.length; i++)
        buff.append("\n      child[" + i + "]: " + children[i].toDebugString());
    return buff.toString();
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
    if (xs == null) return;
    if (xs instanceof XmlSimple)
    {
      String key = ((XmlSimple)xs).getName();
      String value = ((XmlSimple)xs).getValue();
      if (key.equals("timezone")) setTimeZone(BTimeZone.getTimeZone(XmlEncoder.decodeXmlString(value)));
      else if (key.equals("applicableData")) setApplicableData(Integer.parseInt(value));
      else if (key.equals("category")) setCategory(Integer.parseInt(value));
      else if (key.equals("choice")) setChoice(Integer.parseInt(value));
      else if (key.equals("comparison")) setComparison(Integer.parseInt(value));
      else if (key.equals("calculatedCostForInterval")) setCalculatedCostForInterval(Double.valueOf(value).doubleValue());
      else super.addChildObject(xs);
    }
    else if (xs instanceof ChoiceComponentChild)
    {
      // Children are added in document order, which gives the order of the choice.
      addRateComponent((ChoiceComponentChild)xs);
    }
    else super.addChildObject(xs);
  }

  public XmlSupport[] getChildObjects()
  {
    int n = children == null ? 0 : children.length;
    // Six fixed values come first, then the children. addChildObject accepts them in any order.
    XmlSupport[] xss = new XmlSupport[6 + n];
    // The time zone is written by its id and read back through BTimeZone.getTimeZone.
    xss[0] = new XmlSimple("timezone", XmlEncoder.encodeXmlString(String.valueOf(getTimeZone().getId())));
    xss[1] = new XmlSimple("applicableData", String.valueOf(getApplicableData()));
    xss[2] = new XmlSimple("category", String.valueOf(getCategory()));
    xss[3] = new XmlSimple("choice", String.valueOf(getChoice()));
    xss[4] = new XmlSimple("comparison", String.valueOf(getComparison()));
    xss[5] = new XmlSimple("calculatedCostForInterval", String.valueOf(getCalculatedCostForInterval()));
    for (int i = 0; i < n; i++) xss[6 + i] = children[i];
    return xss;
  }

  private int choice = USE_HIGHEST;
  private int comparison = COMPARE_COST;
  private ChoiceComponentChild nestedChoice;
  private ChoiceComponentChild[] children;
}

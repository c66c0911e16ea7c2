/*
 * Models one line of a cost reconciliation report: a rate component's calculated cost set against
 * an entered actual cost, with their difference and a projected cost. When showCostColumns is set,
 * name is a rate-name prefix of namePrefixLength characters followed directly by the component
 * name, and the display, full-name and lookup methods split it at that point. computeProjectedCost
 * must be called before getProjectedCost returns anything but zero; for a percentage fee it finds
 * the rows its component registers in the report and recurses into them. The XML methods write and
 * read the row's settings as named simple values, plus the rate component as a child.
 */
package com.tridium.eas.cost.report;

import com.tridium.eas.cost.rate.components.CombinationPercentageFee;
import com.tridium.eas.cost.rate.components.RateComponent;
import com.tridium.eas.xml.XmlEncoder;
import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

import javax.baja.units.BDimension;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;

public class ReconciliationRow
  implements XmlSupport
{
  private String name = "-";

  private boolean showCostColumns = false;
  /**
   * Number of leading characters of name that form the rate name; every substring call uses it, so
   * it must not exceed the name's length or StringIndexOutOfBoundsException is thrown.
   */
  private int namePrefixLength = 0;
  private RateComponent rateComponent = null;
  private double actualCost = 0.0;
  /**
   * Tells whether actualCost holds an entered value; when false, getDeltaCost treats the actual
   * cost as equal to the calculated cost.
   */
  private boolean actualCostSet = false;
  /**
   * Null until set; getCurrency fills it lazily with a dollar unit.
   */
  private BUnit currency = null;
  private BUnit units = BUnit.getUnit("kilowatt hour");

  /**
   * Last result of computeProjectedCost; zero until that method is called.
   */
  private double projectedCost = 0.0;


  public ReconciliationRow() {}

  public ReconciliationRow(final String name)
  {
    setName(name);
  }

  /**
   * Only this constructor turns on showCostColumns, so only rows built here split their name into
   * rate and component parts.
   */
  public ReconciliationRow(final String name, final int namePrefixLength,
                           final RateComponent rc, final double actualCost, final boolean actualCostSet, 
                           final BUnit currency, final BUnit units)
  {
    setName(name);
    setShowCostColumns(true);
    setNamePrefixLength(namePrefixLength);
    setRateComponent(rc);
    setActualCost(actualCost);
    setActualCostSet(actualCostSet);
    setCurrency(currency);
    setUnits(units);
  }

  public String getName()
  {
    return name;
  }

  public void setName(final String name)
  {
    if (name.equals(""))
      this.name = "-";
    else
      this.name = name;
  }

  public boolean getShowCostColumns()
  {
    return showCostColumns;
  }

  public void setShowCostColumns(final boolean showCostColumns)
  {
    this.showCostColumns = showCostColumns;
  }

  public int getNamePrefixLength()
  {
    return namePrefixLength;
  }

  public void setNamePrefixLength(final int namePrefixLength)
  {
    this.namePrefixLength = namePrefixLength;
  }

  public RateComponent getRateComponent()
  {
    return rateComponent;
  }

  public void setRateComponent(final RateComponent rateComponent)
  {
    this.rateComponent = rateComponent;
  }

  /**
   * With projectedCost false, the stored cost is returned as is; otherwise it is divided by
   * adjustmentFactor, so 120 with factor 0.5 gives 240. A zero factor follows double division and
   * gives infinity or NaN.
   */
  public double getActualCost(final boolean projectedCost, final double adjustmentFactor)
  {
    if (projectedCost == false)
      return actualCost;

    final double projected = actualCost / adjustmentFactor;
    return projected;
  }

  public void setActualCost(double actualCost)
  {
    this.actualCost = actualCost;
  }

  public boolean getActualCostSet()
  {
    return actualCostSet;
  }

  public void setActualCostSet(boolean actualCostSet)
  {
    this.actualCostSet = actualCostSet;
  }

  /**
   * Lazily resolves the currency: first the unit database's "dollar" unit, ignoring any lookup
   * exception, then, if that gives nothing, a newly made "dollar" unit with symbol "$". The result
   * is stored in the field, so later calls and getChildObjects return it even though it was never
   * set.
   */
  public BUnit getCurrency()
  {
    if (currency == null)
    {
      try
      {
        currency = BUnit.getUnit("dollar");
      }
      catch (Exception e) {}

      if (currency == null)
      {
        currency = BUnit.make("dollar",
                              "$",
                              BDimension.make(0, 0, 0, 0, 0, 0, 0, 1));
      }
    }

    return currency;
  }

  public void setCurrency(BUnit currency)
  {
    this.currency = currency;
  }

  public BUnit getUnits()
  {
    return units;
  }

  public void setUnits(BUnit units)
  {
    this.units = units;
  }

  /**
   * Shows the component name indented by four spaces, with the currency appended when cost columns
   * are shown; with backslash, the units also appear, joined by the lexicon's text for the key
   * "/". For example, name "TariffEnergy" with prefix 6 and backslash false gives "    Energy  ("
   * plus the currency and ")".
   */
  public String getDisplayName(Lexicon lex, final boolean backslash)
  {
    String dulled = "";
    String displayNameExtension = "";
    if (getShowCostColumns())
    {
      dulled = "    ";
      if (backslash)
        displayNameExtension = "  (" + getCurrency().toString() + " " + lex.getText("/") + " " + getUnits().toString() + ")";
      else
        displayNameExtension = "  (" + getCurrency().toString() + ")";
    }

    return (dulled + getName().substring(getNamePrefixLength()) + displayNameExtension);
  }

  public String getDisplayName(Lexicon lex)
  {
    String dulled = "";
    String displayNameExtension = "";
    if (getShowCostColumns())
    {
      dulled = "    ";
      displayNameExtension = "  (" + getCurrency().toString() + ")";
    }

    return (dulled + getName().substring(getNamePrefixLength()) + displayNameExtension);
  }

  /**
   * Inserts ", " at the prefix boundary, so "TariffEnergy" with prefix 6 becomes "Tariff, Energy";
   * getRegisteredRows matches rows by this string.
   */
  public String getFullName()
  {
    if (getShowCostColumns())
    {
      String prefix = getName().substring(0, getNamePrefixLength());
      String suffix = ", " + getName().substring(getNamePrefixLength());
      return (prefix + suffix);
    }
    else
      return getName();
  }

  public String getRateName()
  {
    if (getShowCostColumns())
      return getName().substring(0, getNamePrefixLength());
    else
      return getName();
  }

  /**
   * Returns the rate name plus ", ", used to build the full names of the rows a fee registers;
   * rows without cost columns get a fixed text in its place.
   */
  private String getRateNamePrefix()
  {
    if (getShowCostColumns())
      return (getName().substring(0, getNamePrefixLength()) + ", ");
    else
      return "not a component";
  }

  public String getComponentName()
  {
    if (getShowCostColumns())
      return getName().substring(getNamePrefixLength());
    else
      return getName();
  }

  /**
   * Only rows that show cost columns and have a rate component report a cost, taken from the
   * component's interval calculation; every other row gives 0.
   */
  public double getCalculatedCost()
  {
    if (getShowCostColumns())
    {
      RateComponent rc = getRateComponent();
      if (rc != null)
        return rc.getCalculatedCostForInterval();
    }

    return 0.0;
  }

  /**
   * Returns calculated minus actual, so a positive value means the calculation exceeds the actual
   * cost: 100 calculated and 90 actual give 10. With no actual cost set, the actual cost is taken
   * to be the calculated cost, so the delta is 0.
   */
  public double getDeltaCost(final boolean projectedCost, final double adjustmentFactor)
  {
    double actualCost = 0;
    if (getActualCostSet() == false)
      actualCost = getCalculatedCost();
    else
      actualCost = getActualCost(projectedCost, adjustmentFactor);
    return getCalculatedCost() - actualCost;
  }


  public String toString()
  {
    return getFullName();
  }


  public String toDebugString()
  {
    final StringBuffer ret = new StringBuffer();
    ret.append("\n      name: " + getName());
    ret.append("\n      fullName: " + getFullName());

    ret.append("\n        showCostColumns: " + getShowCostColumns());
    ret.append("\n        namePrefixLength: " + getNamePrefixLength());
    ret.append("\n        calculatedCost: " + getCalculatedCost());
    ret.append("\n        actualCost: " + getActualCost(false, 1));
    ret.append("\n        actualCostSet: " + getActualCostSet());
    ret.append("\n        deltaCost: " + getDeltaCost(false, 1));
    ret.append("\n        currency: " + getCurrency());
    ret.append("\n        units: " + getUnits());
    ret.append("\n        rateComponent: " + ((getRateComponent() != null) ? getRateComponent().toDebugString() : "null"));

    return ret.toString();
  }

  /*+------------------------------------------------------------*/
  /*  P R O J E C T E D   C O S T   M E T H O D S               */
  /*+------------------------------------------------------------*/

  /**
   * Compute the row projected cost using the projection factor.
   * For CombinationPercentageFee rate components the cost is the fee
   * percentage of the projected costs of the rows it registers.
   * @param projectionFactor factor passed to the rate component projection
   * @param recRpt report holding the rows a percentage fee may register
   * @return the projected cost of this row
   */
  public double computeProjectedCost(final double projectionFactor, final ReconciliationReport recRpt)
  {
    // Reset first so that a row without cost columns or without a component reports 0 rather than
    // an earlier result.
    projectedCost = 0.0;

    if (getShowCostColumns())
    {
      RateComponent rc = getRateComponent();
      if (rc != null)
      {
        if (rc instanceof CombinationPercentageFee)
        {
          projectedCost = 0.0;
          double feePercentageAmt = 0.0;
          // Each registered row is recomputed recursively, which also updates that row's own
          // projectedCost; a fee that registers another fee follows the chain, so registrations
          // must not lead back to this row.
          ReconciliationRow[] regRows = getRegisteredRows(this, recRpt);
          if (regRows != null && regRows.length > 0)
          {
            for (int p = 0; p < regRows.length; ++p)
            {
              feePercentageAmt += regRows[p].computeProjectedCost(projectionFactor, recRpt);
            }
          }
          
          CombinationPercentageFee rc2 = (CombinationPercentageFee)rc;
          double feePercentage = rc2.getPercentage();
          // The percentage is read as a value out of 100: with 5, and registered rows projecting
          // 200 and 300, this gives 0.05 * 500 = 25. A fee with no registered rows gives 0.
          projectedCost = (feePercentage/100) * feePercentageAmt;
        }
        else
          projectedCost = rc.getProjectedCost(projectionFactor);
      }
    }
    
    return projectedCost;
  }

  public double getProjectedCost()
  {
    return projectedCost;
  }

  /**
   * Return the rows registered by this component if it is a registering component
   * @param callerRow row whose CombinationPercentageFee registers other components
   * @param recRpt report holding all rows
   * @return the registered rows, or null if there are none to look up
   */
  private static ReconciliationRow[] getRegisteredRows(final ReconciliationRow callerRow, final ReconciliationReport recRpt)
  {
    if (callerRow == null
        || callerRow.getRateComponent() == null
        || callerRow.getRateComponent() instanceof CombinationPercentageFee == false)
    {
      return null;
    }

    CombinationPercentageFee callerRC = (CombinationPercentageFee)callerRow.getRateComponent();
    String[] callerRegIds = callerRC.getRegisteredComponentIds();
    // recRpt must not be null here, since it is dereferenced once the caller is known to be a fee
    // row.
    ReconciliationRow[] allRows = recRpt.getReconciliationRows();
    if (callerRegIds != null && callerRegIds.length > 0
        && allRows != null && allRows.length > 0)
    {
      // Sized for the worst case of one row per id, then trimmed below. Each id matches at most
      // the first row whose full name equals the caller's rate prefix plus that id, so prefix
      // "Tariff, " and id "Energy" find the row "Tariff, Energy". Ids with no match are skipped,
      // and if none match the result is an empty array, not null.
      ReconciliationRow[] regRows = new ReconciliationRow[callerRegIds.length];
      int numRegRows = 0;
      
      String callerFullName = callerRow.getRateNamePrefix();
      for (int i = 0; i < callerRegIds.length; ++i)
      {
        for (int j = 0; j < allRows.length; ++j)
        {
          String currentRowFullName = allRows[j].getFullName();
          String targetFullName = callerFullName + callerRegIds[i];
          if (currentRowFullName.equals(targetFullName))
          {
            regRows[numRegRows] = allRows[j];
            ++numRegRows;
            break;
          }
        }
      }

      ReconciliationRow[] regRows2 = new ReconciliationRow[numRegRows];
      for (int i = 0; i < numRegRows; ++i)
      {
        regRows2[i] = regRows[i];
      }
      return regRows2;
    }

    return null;
  }



  /*+------------------------------------------------------------*/
  /*  X M L   S U P P O R T   M E T H O D S                     */
  /*+------------------------------------------------------------*/

  public static String TYPE = "ReconciliationRow";

  public String getType()
  {
    return TYPE;
  }

  /**
   * Applies one decoded value by its name, ignoring unknown names and other child types. Booleans
   * read false for any text other than "true" in any case, and a malformed number throws
   * NumberFormatException to the caller. A failed units lookup is printed and a failed currency
   * lookup is dropped, each leaving the earlier unit in place; a RateComponent child replaces the
   * current component.
   */
  public void addChildObject(XmlSupport child)
  {
    if (child == null)
      return;
    
    if (child instanceof XmlSimple)
    {
      String name = ((XmlSimple)child).getName();
      String value = ((XmlSimple)child).getValue();
      if (name.equals("showCostColumns"))
      {
        setShowCostColumns(Boolean.valueOf(value).booleanValue());
      }
      else if (name.equals("namePrefixLength"))
      {
        setNamePrefixLength(Integer.parseInt(value));
      }
      else if (name.equals("actualCost"))
      {
        setActualCost(Double.valueOf(value).doubleValue());
      }
      else if (name.equals("actualCostSet"))
      {
        setActualCostSet(Boolean.valueOf(value).booleanValue());
      }
      else if (name.equals("rowUnits"))
      {
        try
        {
          setUnits(BUnit.getUnit(XmlEncoder.decodeXmlString(value)));
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      else if (name.equals("rowCurrency"))
      {
        try
        {
          setCurrency(BUnit.getUnit(XmlEncoder.decodeXmlString(value)));
        }
        catch (Exception e) {}
      }
    }
    else if (child instanceof RateComponent)
      setRateComponent((RateComponent)child);
  }

  /**
   * Always writes six named values, plus the rate component as a seventh child when one is set.
   * The actual cost is written unprojected and the currency is the lazily resolved one; null units
   * are written as an encoded empty string.
   */
  public XmlSupport[] getChildObjects()
  {
    int i = 6;
    if (getRateComponent() != null)
      ++i;

    XmlSupport[] ret = new XmlSupport[i];

    ret[0] = new XmlSimple("showCostColumns", String.valueOf(getShowCostColumns()));
    ret[1] = new XmlSimple("namePrefixLength", String.valueOf(getNamePrefixLength()));
    ret[2] = new XmlSimple("actualCost", String.valueOf(getActualCost(false, 1)));
    ret[3] = new XmlSimple("actualCostSet", String.valueOf(getActualCostSet()));
    ret[4] = new XmlSimple("rowUnits", XmlEncoder.encodeXmlString((getUnits() != null) ? getUnits().getUnitName() : ""));
    ret[5] = new XmlSimple("rowCurrency", XmlEncoder.encodeXmlString((getCurrency() != null) ? getCurrency().getUnitName() : ""));
    if (getRateComponent() != null)
      ret[6] = getRateComponent();

    return ret;
  }

  public String encodeToString()
  {
    return null;
  }

  public void decodeFromString(String str)
  {
  }

  /* end of XML details */
  /*+------------------------------------------------------------*/
}

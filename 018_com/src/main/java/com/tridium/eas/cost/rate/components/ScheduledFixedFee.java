/*
 * Defines a fixed-fee rate component that charges its fee only in chosen calendar months and
 * within an optional inclusive range of years, either once per billing cycle or per day of the
 * period. computeCostForRange filters each month label by year and month flag before pricing it,
 * while addChildObject and getChildObjects carry the same named values to and from XML.
 * buildComponentEditor creates Swing editors held in instance fields, loadComponentEditor fills
 * them from a component, and inner listeners write edits back to whatever component the parent
 * panel has selected, so the editor must be built before it is loaded. buildReconciliationDetails
 * renders the same settings read-only.
 */
package com.tridium.eas.cost.rate.components;

import com.tridium.eas.cost.datatypes.RateSchedule;
import com.tridium.eas.cost.report.ReconciliationRow;
import com.tridium.eas.cost.ui.RateComponentDetailPanel;
import com.tridium.eas.cost.util.RawCostData;
import com.tridium.eas.ui.widgets.CheckList;
import com.tridium.eas.ui.widgets.EasComboBox;
import com.tridium.eas.ui.widgets.NumberTextField;
import com.tridium.eas.xml.XmlEncoder;
import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.TimeZone;

import javax.baja.timezone.BTimeZone;
import javax.baja.util.Lexicon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Month flags, frequency and year limits are the only state added here; fee, time zone, category,
 * applicable data and the calculated interval cost come from FixedFee and its ancestors through
 * the accessors used below.
 */
public class ScheduledFixedFee
  extends FixedFee
  implements CustomRateComponent
{
  public ScheduledFixedFee() {}
  
  /**
   * Passes name to the superclass; all schedule settings keep their defaults.
   */
  public ScheduledFixedFee(String name)
  {
    super(name);
  }
  
  /**
   * Copies this component's frequency, twelve month flags and year limits onto the target, then
   * lets the superclass copy its inherited settings and return the result. The target must be a
   * ScheduledFixedFee or the cast throws ClassCastException.
   */
  protected RateComponent copyParameters(RateComponent rateComponent)
  {
    ((ScheduledFixedFee)rateComponent).setFeeFrequency(getFeeFrequency());
    ((ScheduledFixedFee)rateComponent).setJanuary(getJanuary());
    ((ScheduledFixedFee)rateComponent).setFebruary(getFebruary());
    ((ScheduledFixedFee)rateComponent).setMarch(getMarch());
    ((ScheduledFixedFee)rateComponent).setApril(getApril());
    ((ScheduledFixedFee)rateComponent).setMay(getMay());
    ((ScheduledFixedFee)rateComponent).setJune(getJune());
    ((ScheduledFixedFee)rateComponent).setJuly(getJuly());
    ((ScheduledFixedFee)rateComponent).setAugust(getAugust());
    ((ScheduledFixedFee)rateComponent).setSeptember(getSeptember());
    ((ScheduledFixedFee)rateComponent).setOctober(getOctober());
    ((ScheduledFixedFee)rateComponent).setNovember(getNovember());
    ((ScheduledFixedFee)rateComponent).setDecember(getDecember());
    ((ScheduledFixedFee)rateComponent).setStartYear(getStartYear());
    ((ScheduledFixedFee)rateComponent).setEndYear(getEndYear());
    return super.copyParameters(rateComponent);
  }
  
  /**
   * Produces a separate component with the same settings by filling a blank instance through
   * copyParameters.
   */
  public Object newCopy() {
    return copyParameters(new ScheduledFixedFee());
  }
  
  
  /**
   * Named values for feeFrequency; the code in this class tests the same numbers as the literals 0
   * and 1.
   */
  private static final int FEE_APPLIES_PER_BILLING_CYCLE = 0;
  
  private static final int FEE_APPLIES_PER_DAY = 1;
  
  /**
   * Zero charges the whole fee on each computeCostForRange call; computeCostForRange treats every
   * other value as per day, while buildReconciliationDetails labels only 1 as per day. The value
   * doubles as the index in the fee-applies combo box.
   */
  private int feeFrequency = 0;
  
  /**
   * Month inclusion flags, all true by default so a new component charges in every month.
   */
  private boolean january = true;
  private boolean february = true;
  private boolean march = true;
  private boolean april = true;
  private boolean may = true;
  private boolean june = true;
  private boolean july = true;
  private boolean august = true;
  private boolean september = true;
  private boolean october = true;
  private boolean november = true;
  private boolean december = true;
  
  /**
   * Inclusive lower year limit; any negative value means no lower limit, and -1 is what the editor
   * writes for that case.
   */
  private int startYear = -1;
  

  /**
   * Inclusive upper year limit; any negative value means no upper limit, and -1 is what the editor
   * writes for that case.
   */
  private int endYear = -1;
  

  public int getFeeFrequency() { return feeFrequency; }
  

  public void setFeeFrequency(int feeFrequency) { this.feeFrequency = feeFrequency; }
  

  public boolean getJanuary() { return january; }
  

  public void setJanuary(boolean january) { this.january = january; }
  

  public boolean getFebruary() { return february; }
  

  public void setFebruary(boolean february) { this.february = february; }
  

  public boolean getMarch() { return march; }
  

  public void setMarch(boolean march) { this.march = march; }
  

  public boolean getApril() { return april; }
  

  public void setApril(boolean april) { this.april = april; }
  

  public boolean getMay() { return may; }
  

  public void setMay(boolean may) { this.may = may; }
  

  public boolean getJune() { return june; }
  

  public void setJune(boolean june) { this.june = june; }
  

  public boolean getJuly() { return july; }
  

  public void setJuly(boolean july) { this.july = july; }
  

  public boolean getAugust() { return august; }
  

  public void setAugust(boolean august) { this.august = august; }
  

  public boolean getSeptember() { return september; }
  

  public void setSeptember(boolean september) { this.september = september; }
  

  public boolean getOctober() { return october; }
  

  public void setOctober(boolean october) { this.october = october; }
  

  public boolean getNovember() { return november; }
  

  public void setNovember(boolean november) { this.november = november; }
  

  public boolean getDecember() { return december; }
  

  public void setDecember(boolean december) { this.december = december; }
  

  public int getStartYear() { return startYear; }
  

  public void setStartYear(int startYear) { this.startYear = startYear; }
  

  public int getEndYear() { return endYear; }
  

  public void setEndYear(int endYear) { this.endYear = endYear; }
  
  /**
   * Returns the fee owed for one month range, or 0.0 when the month is filtered out. monthString
   * is read as a three-letter month abbreviation followed by a year, such as Mar2024: the year is
   * checked against the limits first, then the month flag. The RawCostData arguments are not read
   * here.
   */
  protected double computeCostForRange(String monthString, long periodStart, long periodEnd, RawCostData rawCostData1, RawCostData rawCostData2, RawCostData rawCostData3, boolean isTracking, double intervalHours, RawCostData rawCostData4, RawCostData rawCostData5, RawCostData rawCostData6, RawCostData rawCostData7, RawCostData rawCostData8, RawCostData rawCostData9) {
    double cost = 0.0D;
    boolean includeMonth = true;
    
    String monthAbbr = monthString.substring(0, 3);
    // If the text after the abbreviation is not an integer, the exception is swallowed and
    // includeMonth stays true, so the year limits are ignored and only the month flag decides.
    try {
      int year = Integer.parseInt(monthString.substring(3));
      
      // Both limits are inclusive: with startYear 2022 and endYear 2024, Mar2021 and Mar2025 are
      // excluded while Mar2022 and Mar2024 pass. A negative limit skips its check.
      if (getStartYear() >= 0) {
        includeMonth = year >= getStartYear();
      }
      if ((includeMonth) && (getEndYear() >= 0)) {
        includeMonth = year <= getEndYear();
      }
    }
    catch (Exception localException) {}
    
    if (!includeMonth)
    {
      return cost;
    }
    
    // An abbreviation outside these twelve spellings leaves includeMonth true, so the fee is
    // charged; matching is case-sensitive.
    if (monthAbbr.equals("Jan")) {
      includeMonth = getJanuary();
    } else if (monthAbbr.equals("Feb")) {
      includeMonth = getFebruary();
    } else if (monthAbbr.equals("Mar")) {
      includeMonth = getMarch();
    } else if (monthAbbr.equals("Apr")) {
      includeMonth = getApril();
    } else if (monthAbbr.equals("May")) {
      includeMonth = getMay();
    } else if (monthAbbr.equals("Jun")) {
      includeMonth = getJune();
    } else if (monthAbbr.equals("Jul")) {
      includeMonth = getJuly();
    } else if (monthAbbr.equals("Aug")) {
      includeMonth = getAugust();
    } else if (monthAbbr.equals("Sep")) {
      includeMonth = getSeptember();
    } else if (monthAbbr.equals("Oct")) {
      includeMonth = getOctober();
    } else if (monthAbbr.equals("Nov")) {
      includeMonth = getNovember();
    } else if (monthAbbr.equals("Dec")) {
      includeMonth = getDecember();
    }
    
    if (!includeMonth)
    {
      return cost;
    }
    
    // Zero charges the whole fee for this range regardless of how long the range is.
    if (getFeeFrequency() == 0) {
      cost = getFee();
    }
    else {
      // The period is in milliseconds and divided by 86400000, the milliseconds in a day, so a fee
      // of 2.0 over 36 hours (129600000 ms) gives 2.0 × 1.5 = 3.0. Reversed bounds are made
      // positive, so the order of periodStart and periodEnd does not matter.
      long periodDuration = periodEnd - periodStart;
      if (periodDuration < 0L) {
        periodDuration *= -1L;
      }
      cost = getFee() * (periodDuration / 86400000.0D);
    }
    // In tracking mode the cost is divided by intervalHours: 3.0 with intervalHours 2.0 gives 1.5.
    if (isTracking)
    {
      cost /= intervalHours;
    }
    
    return cost;
  }
  
  /**
   * Appends this class's settings, one indented line each, after the superclass's debug text.
   */
  public String toDebugString() {
    StringBuffer result = new StringBuffer();
    result.append(super.toDebugString());
    result.append("\n      feeFrequency: " + getFeeFrequency());
    result.append("\n      Jan: " + getJanuary());
    result.append("\n      Feb: " + getFebruary());
    result.append("\n      Mar: " + getMarch());
    result.append("\n      Apr: " + getApril());
    result.append("\n      May: " + getMay());
    result.append("\n      Jun: " + getJune());
    result.append("\n      Jul: " + getJuly());
    result.append("\n      Aug: " + getAugust());
    result.append("\n      Sep: " + getSeptember());
    result.append("\n      Oct: " + getOctober());
    result.append("\n      Nov: " + getNovember());
    result.append("\n      Dec: " + getDecember());
    result.append("\n      startYear: " + getStartYear());
    result.append("\n      endYear: " + getEndYear());
    
    return result.toString();
  }
  

  /**
   * Projects the remaining cost from the last calculated interval cost: per billing cycle it is
   * returned unchanged, while per day it is multiplied by the intervals left, so 0.5 with 10.0
   * intervals gives 5.0.
   */
  public double getProjectedCost(double numCalcIntervalsLeft)
  {
    if (getFeeFrequency() == 0) {
      return getCalculatedCostForInterval();
    }
    return getCalculatedCostForInterval() * numCalcIntervalsLeft;
  }
  
  public static String TYPE = "ScheduledFixedFee";
  
  public String getType()
  {
    return TYPE;
  }
  
  /**
   * Restores one saved value from XML. Each XmlSimple whose name matches one written by
   * getChildObjects sets the matching property; other names and other child types go to the
   * superclass, and null is ignored. Integer.parseInt and Double.valueOf throw
   * NumberFormatException to the caller on malformed text, while Boolean.valueOf turns any text
   * other than true, ignoring case, into false.
   */
  public void addChildObject(XmlSupport childObject) {
    if (childObject == null)
      return;
    if ((childObject instanceof XmlSimple)) {
      String childName = ((XmlSimple)childObject).getName();
      String childValue = ((XmlSimple)childObject).getValue();
      if (childName.equals("timezone")) {
        // The id was XML-escaped by getChildObjects, so it is decoded before the time zone lookup.
        setTimeZone(BTimeZone.getTimeZone(XmlEncoder.decodeXmlString(childValue)));
      }
      else if (childName.equals("applicableData")) {
        setApplicableData(Integer.parseInt(childValue));
      }
      else if (childName.equals("category")) {
        setCategory(Integer.parseInt(childValue));
      }
      else if (childName.equals("fee")) {
        setFee(Double.valueOf(childValue).doubleValue());
      }
      else if (childName.equals("calculatedCostForInterval")) {
        setCalculatedCostForInterval(Double.valueOf(childValue).doubleValue());
      }
      else if (childName.equals("feeFrequency")) {
        setFeeFrequency(Integer.parseInt(childValue));
      }
      else if (childName.equals("january")) {
        setJanuary(Boolean.valueOf(childValue).booleanValue());
      }
      else if (childName.equals("february")) {
        setFebruary(Boolean.valueOf(childValue).booleanValue());
      }
      else if (childName.equals("march")) {
        setMarch(Boolean.valueOf(childValue).booleanValue());
      }
      else if (childName.equals("april")) {
        setApril(Boolean.valueOf(childValue).booleanValue());
      }
      else if (childName.equals("may")) {
        setMay(Boolean.valueOf(childValue).booleanValue());
      }
      else if (childName.equals("june")) {
        setJune(Boolean.valueOf(childValue).booleanValue());
      }
      else if (childName.equals("july")) {
        setJuly(Boolean.valueOf(childValue).booleanValue());
      }
      else if (childName.equals("august")) {
        setAugust(Boolean.valueOf(childValue).booleanValue());
      }
      else if (childName.equals("september")) {
        setSeptember(Boolean.valueOf(childValue).booleanValue());
      }
      else if (childName.equals("october")) {
        setOctober(Boolean.valueOf(childValue).booleanValue());
      }
      else if (childName.equals("november")) {
        setNovember(Boolean.valueOf(childValue).booleanValue());
      }
      else if (childName.equals("december")) {
        setDecember(Boolean.valueOf(childValue).booleanValue());
      }
      else if (childName.equals("startYear")) {
        setStartYear(Integer.parseInt(childValue));
      }
      else if (childName.equals("endYear")) {
        setEndYear(Integer.parseInt(childValue));
      }
      else {
        super.addChildObject(childObject);
      }
    } else {
      super.addChildObject(childObject);
    }
  }
  

  /**
   * Writes every persisted value, inherited ones included, as twenty name/value pairs. The names
   * must match the cases in addChildObject or a value falls through to the superclass on reload;
   * adding a property means enlarging the array and adding a case there.
   */
  public XmlSupport[] getChildObjects()
  {
    XmlSupport[] childObjects = new XmlSupport[20];
    childObjects[0] = new XmlSimple("timezone", XmlEncoder.encodeXmlString(String.valueOf(getTimeZone().getId())));
    childObjects[1] = new XmlSimple("applicableData", String.valueOf(getApplicableData()));
    childObjects[2] = new XmlSimple("category", String.valueOf(getCategory()));
    childObjects[3] = new XmlSimple("fee", String.valueOf(getFee()));
    childObjects[4] = new XmlSimple("calculatedCostForInterval", String.valueOf(getCalculatedCostForInterval()));
    childObjects[5] = new XmlSimple("feeFrequency", String.valueOf(getFeeFrequency()));
    childObjects[6] = new XmlSimple("january", String.valueOf(getJanuary()));
    childObjects[7] = new XmlSimple("february", String.valueOf(getFebruary()));
    childObjects[8] = new XmlSimple("march", String.valueOf(getMarch()));
    childObjects[9] = new XmlSimple("april", String.valueOf(getApril()));
    childObjects[10] = new XmlSimple("may", String.valueOf(getMay()));
    childObjects[11] = new XmlSimple("june", String.valueOf(getJune()));
    childObjects[12] = new XmlSimple("july", String.valueOf(getJuly()));
    childObjects[13] = new XmlSimple("august", String.valueOf(getAugust()));
    childObjects[14] = new XmlSimple("september", String.valueOf(getSeptember()));
    childObjects[15] = new XmlSimple("october", String.valueOf(getOctober()));
    childObjects[16] = new XmlSimple("november", String.valueOf(getNovember()));
    childObjects[17] = new XmlSimple("december", String.valueOf(getDecember()));
    childObjects[18] = new XmlSimple("startYear", String.valueOf(getStartYear()));
    childObjects[19] = new XmlSimple("endYear", String.valueOf(getEndYear()));
    
    return childObjects;
  }
  

  /**
   * This component has no rate schedule: support is reported as false, the getter returns null and
   * the setter ignores its argument.
   */
  public boolean supportsRateSchedule() { return false; }
  
  public RateSchedule getRateSchedule() { return null; }
  
  public void setRateSchedule(RateSchedule rateSchedule) {}
  
  /**
   * No advanced properties are offered, so only the editor built below is used for this component.
   */
  public boolean supportsAdvancedProperties() {
    return false;
  }
  
  /**
   * Editor widgets live in instance fields because the inner listeners and loadComponentEditor
   * read them; they stay null until buildComponentEditor runs on this instance.
   */
  private EasComboBox feeAppliesComboBox;
  
  private CheckList includedMonthsEditor;
  
  private JCheckBox noStartYearCheckBox;
  
  private NumberTextField startYearEditor;
  
  private JCheckBox noEndYearCheckBox;
  private NumberTextField endYearEditor;
  /**
   * Builds a four-row grid of fee frequency, included months, start year and end year, each with a
   * label in column 0. Every editor gets a listener that writes edits to the parent's selected
   * component, which need not be this instance, and then calls handleRateComponentChange on the
   * parent.
   */
  public JComponent buildComponentEditor(RateComponentDetailPanel parent, Lexicon lexicon)
  {
    JPanel panel = new JPanel(new GridBagLayout(), false);
    
    GridBagConstraints gbc = new GridBagConstraints();
    int curRow = 0;
    

    // fee applies
    gbc.gridy = (curRow++);
    gbc.weighty = 0.0D;
    gbc.insets = new Insets(3, 3, 0, 0);
    
    gbc.gridx = 0;
    gbc.weightx = 0.0D;
    gbc.fill = 0;
    // 17 is GridBagConstraints.WEST and fill 0 is NONE, so labels hug the left edge; the anchor
    // carries into later cells because gbc is reused.
    gbc.anchor = 17;
    panel.add(new JLabel(lexicon.getText("feeApplies")), gbc);
    
    gbc.gridx = 1;
    gbc.weightx = 1.0D;
    gbc.fill = 0;
    gbc.gridwidth = 1;
    
    // The order gives perBillingCycle index 0 and perDay index 1, which MyActionListener stores
    // directly as feeFrequency and loadComponentEditor selects from feeFrequency.
    String[] items = { lexicon.getText("perBillingCycle"), lexicon.getText("perDay") };
    
    feeAppliesComboBox = new EasComboBox(items);
    

    feeAppliesComboBox.addActionListener(new MyActionListener(parent));
    panel.add(feeAppliesComboBox.getPanel(), gbc);
    
    // included months
    gbc.gridy = (curRow++);
    gbc.gridx = 0;
    gbc.weightx = 0.0D;
    gbc.fill = 0;
    gbc.gridwidth = 1;
    gbc.anchor = 17;
    panel.add(new JLabel(lexicon.getText("includedMonths")), gbc);
    
    gbc.gridx = 1;
    gbc.weightx = 1.0D;
    gbc.fill = 0;
    gbc.gridwidth = 1;
    
    // Positions 0 through 11 must stay January through December: loadComponentEditor and
    // MyListSelectionListener map list positions to month flags by these indices.
    items = new String[] { lexicon.getText("january"), lexicon.getText("february"), lexicon.getText("march"), lexicon.getText("april"), lexicon.getText("may.short"), lexicon.getText("june"), lexicon.getText("july"), lexicon.getText("august"), lexicon.getText("september"), lexicon.getText("october"), lexicon.getText("november"), lexicon.getText("december") };
    

    includedMonthsEditor = new CheckList(items);
    includedMonthsEditor.addListSelectionListener(new MyListSelectionListener(parent));
    panel.add(includedMonthsEditor, gbc);
    
    // start year
    gbc.gridy = (curRow++);
    gbc.gridx = 0;
    gbc.weightx = 0.0D;
    gbc.fill = 0;
    gbc.gridwidth = 1;
    gbc.anchor = 17;
    panel.add(new JLabel(lexicon.getText("startYear")), gbc);
    
    gbc.gridx = 1;
    gbc.weightx = 0.0D;
    gbc.fill = 0;
    gbc.gridwidth = 1;
    noStartYearCheckBox = new JCheckBox(lexicon.getText("noStartLimit"));
    noStartYearCheckBox.addActionListener(new MyCheckBoxListener(parent, true));
    panel.add(noStartYearCheckBox, gbc);
    
    gbc.gridx = 2;
    gbc.weightx = 0.0D;
    gbc.fill = 0;
    gbc.gridwidth = 1;
    // Field 1 of Calendar is YEAR, so both year fields start at the current year in the local time
    // zone; loadComponentEditor replaces that text when a limit is set.
    Calendar c = Calendar.getInstance((TimeZone)BTimeZone.getLocal().tzSupport());
    
    startYearEditor = new NumberTextField(10, true);
    startYearEditor.setAllowNegative(false);
    startYearEditor.setUseLabelAppearanceWhenDisabled(true);
    

    startYearEditor.setText(c.get(1));
    // Each text change updates the selected component's start year; the parent is also registered
    // as a focus listener.
    startYearEditor.getDocument().addDocumentListener(new MyDocumentListener(parent, true));
    startYearEditor.addFocusListener(parent);
    panel.add(startYearEditor, gbc);
    
    // end year
    gbc.gridy = (curRow++);
    gbc.gridx = 0;
    gbc.weightx = 0.0D;
    gbc.fill = 0;
    gbc.gridwidth = 1;
    gbc.anchor = 17;
    panel.add(new JLabel(lexicon.getText("endYear")), gbc);
    
    gbc.gridx = 1;
    gbc.weightx = 0.0D;
    gbc.fill = 0;
    gbc.gridwidth = 1;
    noEndYearCheckBox = new JCheckBox(lexicon.getText("noEndLimit"));
    noEndYearCheckBox.addActionListener(new MyCheckBoxListener(parent, false));
    panel.add(noEndYearCheckBox, gbc);
    
    gbc.gridx = 2;
    gbc.weightx = 0.0D;
    gbc.fill = 0;
    gbc.gridwidth = 1;
    endYearEditor = new NumberTextField(10, true);
    endYearEditor.setAllowNegative(false);
    endYearEditor.setUseLabelAppearanceWhenDisabled(true);
    

    endYearEditor.setText(c.get(1));
    endYearEditor.getDocument().addDocumentListener(new MyDocumentListener(parent, false));
    endYearEditor.addFocusListener(parent);
    panel.add(endYearEditor, gbc);
    
    // An empty label with weightx 100 and horizontal fill in column 3 absorbs spare width, keeping
    // the editors packed to the left.
    gbc.gridx = 3;
    gbc.weightx = 100.0D;
    gbc.fill = 2;
    gbc.gridwidth = 1;
    panel.add(new JLabel(""), gbc);
    
    return panel;
  }
  
  /**
   * Copies a component's settings into the editors made by buildComponentEditor, which must
   * already have run; rateComponent must be a ScheduledFixedFee. These setters fire the listeners
   * attached there, which return early while the parent panel reports it is initializing
   * components and otherwise write the values back to the selected component.
   */
  public void loadComponentEditor(CustomRateComponent rateComponent)
  {
    feeAppliesComboBox.setSelectedIndex(((ScheduledFixedFee)rateComponent).getFeeFrequency());
    

    // Collects the positions of enabled months into a compact array: with only January and March
    // set, indices starts with 0 and 2 and i ends at 2, then the first i entries are copied so the
    // list receives exactly the selected positions.
    int[] indices = new int[12];
    int i = 0;
    for (int index = 0; index < 12; index++) {
      switch (index) {
      case 0: 
        if (((ScheduledFixedFee)rateComponent).getJanuary()) {
          indices[i] = index;
          i++;
        }
        break;
      case 1: 
        if (((ScheduledFixedFee)rateComponent).getFebruary()) {
          indices[i] = index;
          i++;
        }
        break;
      case 2: 
        if (((ScheduledFixedFee)rateComponent).getMarch()) {
          indices[i] = index;
          i++;
        }
        break;
      case 3: 
        if (((ScheduledFixedFee)rateComponent).getApril()) {
          indices[i] = index;
          i++;
        }
        break;
      case 4: 
        if (((ScheduledFixedFee)rateComponent).getMay()) {
          indices[i] = index;
          i++;
        }
        break;
      case 5: 
        if (((ScheduledFixedFee)rateComponent).getJune()) {
          indices[i] = index;
          i++;
        }
        break;
      case 6: 
        if (((ScheduledFixedFee)rateComponent).getJuly()) {
          indices[i] = index;
          i++;
        }
        break;
      case 7: 
        if (((ScheduledFixedFee)rateComponent).getAugust()) {
          indices[i] = index;
          i++;
        }
        break;
      case 8: 
        if (((ScheduledFixedFee)rateComponent).getSeptember()) {
          indices[i] = index;
          i++;
        }
        break;
      case 9: 
        if (((ScheduledFixedFee)rateComponent).getOctober()) {
          indices[i] = index;
          i++;
        }
        break;
      case 10: 
        if (((ScheduledFixedFee)rateComponent).getNovember()) {
          indices[i] = index;
          i++;
        }
        break;
      case 11: 
        if (((ScheduledFixedFee)rateComponent).getDecember()) {
          indices[i] = index;
          i++;
        }
        
        break;
      }
      
    }
    int[] tempIndices = new int[i];
    System.arraycopy(indices, 0, tempIndices, 0, i);
    includedMonthsEditor.setSelectedIndices(tempIndices);
    

    int startYear = ((ScheduledFixedFee)rateComponent).getStartYear();
    int endYear = ((ScheduledFixedFee)rateComponent).getEndYear();
    
    // A negative limit is shown by ticking the no-limit box and hiding the field; a set limit
    // unticks the box, shows the field and puts the year in it.
    if (startYear >= 0) {
      noStartYearCheckBox.setSelected(false);
      startYearEditor.setVisible(true);
      startYearEditor.setText(startYear);
    } else {
      noStartYearCheckBox.setSelected(true);
      startYearEditor.setVisible(false);
    }
    
    if (endYear >= 0) {
      noEndYearCheckBox.setSelected(false);
      endYearEditor.setVisible(true);
      endYearEditor.setText(endYear);
    } else {
      noEndYearCheckBox.setSelected(true);
      endYearEditor.setVisible(false);
    }
  }
  
  /**
   * Adds four read-only rows describing this component, starting at the gbc.gridy supplied by the
   * caller. The caller's gbc is modified, and afterwards gridy is the last row used, start plus
   * three, so the caller has to advance it before adding more rows.
   */
  public void buildReconciliationDetails(ReconciliationRow row, JPanel panel, GridBagConstraints gbc, Lexicon lexicon) {
    int curRow = gbc.gridy;
    
    // fee applies
    gbc.gridy = (curRow++);
    gbc.gridx = 0;
    gbc.weightx = 0.0D;
    gbc.fill = 0;
    gbc.gridwidth = 1;
    gbc.anchor = 17;
    panel.add(new JLabel(lexicon.getText("feeApplies")), gbc);
    
    gbc.gridx = 1;
    gbc.weightx = 1.0D;
    gbc.fill = 2;
    gbc.gridwidth = 1;
    
    String value = lexicon.getText("perBillingCycle");
    // Only the value 1 shows per day; any other value is labelled per billing cycle. Alignment 4
    // is SwingConstants.RIGHT.
    if (getFeeFrequency() == 1) {
      value = lexicon.getText("perDay");
    }
    panel.add(new JLabel(value, 4), gbc);
    
    // included months
    gbc.gridy = (curRow++);
    gbc.gridx = 0;
    gbc.weightx = 0.0D;
    gbc.fill = 0;
    gbc.gridwidth = 1;
    gbc.anchor = 17;
    panel.add(new JLabel(lexicon.getText("includedMonths")), gbc);
    
    gbc.gridx = 1;
    gbc.weightx = 1.0D;
    gbc.fill = 2;
    gbc.gridwidth = 1;
    String[] items = { lexicon.getText("january"), lexicon.getText("february"), lexicon.getText("march"), lexicon.getText("april"), lexicon.getText("may.short"), lexicon.getText("june"), lexicon.getText("july"), lexicon.getText("august"), lexicon.getText("september"), lexicon.getText("october"), lexicon.getText("november"), lexicon.getText("december") };
    

    // A disabled CheckList shows the included months without letting them be changed; its selected
    // positions are collected the same way as in loadComponentEditor.
    CheckList items2 = new CheckList(items);
    items2.setEnabled(false);
    
    int[] indices = new int[12];
    int i = 0;
    for (int index = 0; index < 12; index++) {
      switch (index) {
      case 0: 
        if (getJanuary()) {
          indices[i] = index;
          i++;
        }
        break;
      case 1: 
        if (getFebruary()) {
          indices[i] = index;
          i++;
        }
        break;
      case 2: 
        if (getMarch()) {
          indices[i] = index;
          i++;
        }
        break;
      case 3: 
        if (getApril()) {
          indices[i] = index;
          i++;
        }
        break;
      case 4: 
        if (getMay()) {
          indices[i] = index;
          i++;
        }
        break;
      case 5: 
        if (getJune()) {
          indices[i] = index;
          i++;
        }
        break;
      case 6: 
        if (getJuly()) {
          indices[i] = index;
          i++;
        }
        break;
      case 7: 
        if (getAugust()) {
          indices[i] = index;
          i++;
        }
        break;
      case 8: 
        if (getSeptember()) {
          indices[i] = index;
          i++;
        }
        break;
      case 9: 
        if (getOctober()) {
          indices[i] = index;
          i++;
        }
        break;
      case 10: 
        if (getNovember()) {
          indices[i] = index;
          i++;
        }
        break;
      case 11: 
        if (getDecember()) {
          indices[i] = index;
          i++;
        }
        break;
      }
      
    }
    int[] tempIndices = new int[i];
    System.arraycopy(indices, 0, tempIndices, 0, i);
    items2.setSelectedIndices(tempIndices);
    panel.add(items2, gbc);
    
    // start year
    gbc.gridy = (curRow++);
    gbc.gridx = 0;
    gbc.weightx = 0.0D;
    gbc.fill = 0;
    gbc.gridwidth = 1;
    gbc.anchor = 17;
    panel.add(new JLabel(lexicon.getText("startYear")), gbc);
    
    gbc.gridx = 1;
    gbc.weightx = 1.0D;
    gbc.fill = 2;
    gbc.gridwidth = 1;
    String countString = lexicon.getText("noStartLimit");
    // A negative year shows the no-limit text instead of a number.
    if (getStartYear() >= 0) {
      countString = String.valueOf(getStartYear());
    }
    panel.add(new JLabel(countString.toString(), 4), gbc);
    
    // end year
    gbc.gridy = (curRow++);
    gbc.gridx = 0;
    gbc.weightx = 0.0D;
    gbc.fill = 0;
    gbc.gridwidth = 1;
    gbc.anchor = 17;
    panel.add(new JLabel(lexicon.getText("endYear")), gbc);
    
    gbc.gridx = 1;
    gbc.weightx = 1.0D;
    gbc.fill = 2;
    gbc.gridwidth = 1;
    countString = lexicon.getText("noEndLimit");
    if (getEndYear() >= 0) {
      countString = String.valueOf(getEndYear());
    }
    panel.add(new JLabel(countString.toString(), 4), gbc);
  }
  
  /**
   * Handles the no-start-limit and no-end-limit boxes; isStart chooses which box, field and limit
   * are involved.
   */
  private class MyCheckBoxListener implements ActionListener {
    private RateComponentDetailPanel parentPanel;
    private boolean isStart;
    
    public MyCheckBoxListener(RateComponentDetailPanel parent, boolean isStart) {
      parentPanel = parent;
      this.isStart = isStart;
    }
    
    public void actionPerformed(ActionEvent evt) {
      // Skipped while the parent panel is initializing, so filling the editors does not feed
      // values back into the component.
      if (parentPanel.getInitializingComponents()) {
        return;
      }
      
      // The target is the parent's selected component, cast to ScheduledFixedFee; a selected
      // component of another type would throw ClassCastException.
      ScheduledFixedFee rateComponent = (ScheduledFixedFee)parentPanel.getSelectedRateComponentBase();
      
      if (isStart) {
        // Ticking stores -1 and hides the field; unticking shows it and adopts its current number,
        // so the limit returns as whatever text the field still holds.
        if (noStartYearCheckBox.isSelected()) {
          rateComponent.setStartYear(-1);
          startYearEditor.setVisible(false);
        } else {
          startYearEditor.setVisible(true);
          rateComponent.setStartYear(startYearEditor.getIntValue());
        }
      }
      else if (noEndYearCheckBox.isSelected()) {
        rateComponent.setEndYear(-1);
        endYearEditor.setVisible(false);
      } else {
        endYearEditor.setVisible(true);
        rateComponent.setEndYear(endYearEditor.getIntValue());
      }
      
      // The field's visibility changed, so the layout is recomputed and repainted before the
      // parent is told of the change.
      parentPanel.revalidate();
      parentPanel.repaint();
      parentPanel.handleRateComponentChange(false);
    }
  }
  
  /**
   * Keeps the selected component's start or end year in step with its text field on every insert,
   * removal or attribute change.
   */
  private class MyDocumentListener implements DocumentListener
  {
    private RateComponentDetailPanel parentPanel;
    private boolean isStart;
    
    public MyDocumentListener(RateComponentDetailPanel parent, boolean isStart) {
      parentPanel = parent;
      this.isStart = isStart;
    }
    

    public void insertUpdate(DocumentEvent evt)
    {
      changedUpdate(evt);
    }
    

    public void removeUpdate(DocumentEvent evt)
    {
      changedUpdate(evt);
    }
    
    public void changedUpdate(DocumentEvent evt) {
      if (parentPanel.getInitializingComponents()) {
        return;
      }
      // While the no-limit box is ticked the year stays -1 whatever is typed. An empty or
      // non-numeric field throws NumberFormatException, which leaves the previous year unchanged,
      // and the parent is still notified afterwards.
      try
      {
        ScheduledFixedFee rateComponent = (ScheduledFixedFee)parentPanel.getSelectedRateComponentBase();
        
        if (isStart) {
          if (noStartYearCheckBox.isSelected()) {
            rateComponent.setStartYear(-1);
          } else {
            rateComponent.setStartYear(startYearEditor.getIntValue());
          }
        }
        else if (noEndYearCheckBox.isSelected()) {
          rateComponent.setEndYear(-1);
        } else {
          rateComponent.setEndYear(endYearEditor.getIntValue());
        }
      }
      catch (NumberFormatException localNumberFormatException) {}
      

      parentPanel.handleRateComponentChange(false);
    }
  }
  
  /**
   * Rebuilds all twelve month flags of the selected component from the list selection.
   */
  private class MyListSelectionListener implements ListSelectionListener
  {
    private RateComponentDetailPanel parentPanel;
    
    public MyListSelectionListener(RateComponentDetailPanel parent) {
      parentPanel = parent;
    }
    
    public void valueChanged(ListSelectionEvent evt) {
      if (parentPanel.getInitializingComponents()) {
        return;
      }
      int[] indices = includedMonthsEditor.getSelectedIndices();
      

      // Every flag is cleared first and then only selected positions are set, so deselected months
      // become false: a selection of 1 and 11 leaves only February and December true. A null
      // selection changes nothing, but the parent is still notified.
      if (indices != null) {
        ((ScheduledFixedFee)parentPanel.getSelectedRateComponentBase()).setJanuary(false);
        ((ScheduledFixedFee)parentPanel.getSelectedRateComponentBase()).setFebruary(false);
        ((ScheduledFixedFee)parentPanel.getSelectedRateComponentBase()).setMarch(false);
        ((ScheduledFixedFee)parentPanel.getSelectedRateComponentBase()).setApril(false);
        ((ScheduledFixedFee)parentPanel.getSelectedRateComponentBase()).setMay(false);
        ((ScheduledFixedFee)parentPanel.getSelectedRateComponentBase()).setJune(false);
        ((ScheduledFixedFee)parentPanel.getSelectedRateComponentBase()).setJuly(false);
        ((ScheduledFixedFee)parentPanel.getSelectedRateComponentBase()).setAugust(false);
        ((ScheduledFixedFee)parentPanel.getSelectedRateComponentBase()).setSeptember(false);
        ((ScheduledFixedFee)parentPanel.getSelectedRateComponentBase()).setOctober(false);
        ((ScheduledFixedFee)parentPanel.getSelectedRateComponentBase()).setNovember(false);
        ((ScheduledFixedFee)parentPanel.getSelectedRateComponentBase()).setDecember(false);
        
        for (int i = 0; i < indices.length; i++) {
          switch (indices[i]) {
          case 0: 
            ((ScheduledFixedFee)parentPanel.getSelectedRateComponentBase()).setJanuary(true);
            break;
          case 1: 
            ((ScheduledFixedFee)parentPanel.getSelectedRateComponentBase()).setFebruary(true);
            break;
          case 2: 
            ((ScheduledFixedFee)parentPanel.getSelectedRateComponentBase()).setMarch(true);
            break;
          case 3: 
            ((ScheduledFixedFee)parentPanel.getSelectedRateComponentBase()).setApril(true);
            break;
          case 4: 
            ((ScheduledFixedFee)parentPanel.getSelectedRateComponentBase()).setMay(true);
            break;
          case 5: 
            ((ScheduledFixedFee)parentPanel.getSelectedRateComponentBase()).setJune(true);
            break;
          case 6: 
            ((ScheduledFixedFee)parentPanel.getSelectedRateComponentBase()).setJuly(true);
            break;
          case 7: 
            ((ScheduledFixedFee)parentPanel.getSelectedRateComponentBase()).setAugust(true);
            break;
          case 8: 
            ((ScheduledFixedFee)parentPanel.getSelectedRateComponentBase()).setSeptember(true);
            break;
          case 9: 
            ((ScheduledFixedFee)parentPanel.getSelectedRateComponentBase()).setOctober(true);
            break;
          case 10: 
            ((ScheduledFixedFee)parentPanel.getSelectedRateComponentBase()).setNovember(true);
            break;
          case 11: 
            ((ScheduledFixedFee)parentPanel.getSelectedRateComponentBase()).setDecember(true);
          }
          
        }
      }
      parentPanel.handleRateComponentChange(false);
    }
  }
  
  /**
   * Stores the combo box index as feeFrequency, so index 0 means per billing cycle and 1 means per
   * day.
   */
  private class MyActionListener implements ActionListener {
    private RateComponentDetailPanel parentPanel;
    
    public MyActionListener(RateComponentDetailPanel parent) {
      parentPanel = parent;
    }
    
    public void actionPerformed(ActionEvent evt) {
      if (parentPanel.getInitializingComponents()) {
        return;
      }
      
      ((ScheduledFixedFee)parentPanel.getSelectedRateComponentBase()).setFeeFrequency(feeAppliesComboBox.getSelectedIndex());
      parentPanel.handleRateComponentChange(false);
    }
  }
}

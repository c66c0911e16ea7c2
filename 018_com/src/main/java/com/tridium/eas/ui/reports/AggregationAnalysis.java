/*
 * Builds a one-year, month-by-month report for a single meter input, shown as a bar chart plus a
 * detail table. runReport loads the consumption and demand data points of each item of the first
 * input and summarizes each set with FuncDataSummary. From those summaries it fills one MonthData
 * per month with total consumption, peak demand, minimum demand and load factor. Both the chart
 * series and the table model are built from that array. The nested Config panel holds the year,
 * the charted value and the normalization options: its radio buttons only redraw the chart, while
 * its check boxes recompute which inputs may run. runReport, updateChartValue and
 * getReportParameters use chart, table and config, which exist only after getReportContent,
 * getReportDetails and getReportConfig have been called.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.DataSummaryElement;
import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.FuncDataSummary;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.api.TSDataSummary;
import com.tridium.eas.api.TimeInterval;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.chart.Chart;
import com.tridium.eas.ui.chart.DefaultBarConfig;
import com.tridium.eas.ui.widgets.DataEditedEvent;
import com.tridium.eas.ui.widgets.EasDataListener;
import com.tridium.eas.ui.widgets.EasTable;
import com.tridium.eas.ui.widgets.GridBagManager;
import com.tridium.eas.ui.widgets.NumberTextField;
import com.tridium.eas.ui.widgets.TemperatureEditor;
import com.tridium.ui.theme.Theme;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

public class AggregationAnalysis
  extends EasReport
  implements EasDataListener
{
//////////////////////////////////////////////////////////////////////////
// Public Properties
//////////////////////////////////////////////////////////////////////////

  public static final String TEMPLATE_ID = "aggAnalysis";

  /**
   * Codes for the value the chart shows, returned by Config.getChartValue, stored by
   * AggregationAnalysisParameters and passed to setDisplayValue on the series.
   */
  public static final int TOTAL = 0;
  public static final int PEAK = 1;
  public static final int MIN = 2;
  public static final int LOAD_FACTOR = 3;

  public String getName() { return lex.getText(TEMPLATE_ID); }

  public String getId()   { return TEMPLATE_ID; }

//////////////////////////////////////////////////////////////////////////
// Returns
//////////////////////////////////////////////////////////////////////////

  protected JComponent getReportContent()
  {
    // The chart is built once and reused; later runs only replace its series and subtitle.
    if (chart == null)
    {
      chart = new Chart(lex);
      chart.setTitle(getName());
      chart.setChartStatus(this);
    }
    return chart;
  }

  protected JComponent getReportDetails()
  {
    // The table is created with an empty model; runReport later swaps in a model filled with the
    // month data.
    if (table == null)
      table = new EasReportTable(new AggAnalysisTableModel(lex), false, lex);

    javax.swing.JScrollPane scrollPane = table.getScrollPane();
    return scrollPane;
  }

  protected JComponent getReportConfig()
  {
    if (config == null)
      config = new Config(this);
    return config;
  }


//////////////////////////////////////////////////////////////////////////
// Initialization
//////////////////////////////////////////////////////////////////////////

  protected void initReport()
  {
    // Registering here makes edits to the input list reach dataInserted, dataChanged and
    // dataRemoved, which recompute enabled inputs; the lexicon comes from the applet's shared
    // lexicon.
    getInputList().getModel().addEasDataListener(this);  // for listening to changes to list
    
    // get the current language
    lang = getParameter("lang", "en");

    // then get the appropriate Lexicon
    lex = BEasApplet.lex;
  }

//////////////////////////////////////////////////////////////////////////
// Report info
//////////////////////////////////////////////////////////////////////////

  public Class getInputItemClass()
  {
    // runReport and updateEnabledStates cast every input item to MeterInputItem, so items must be
    // of this class.
    return MeterInputItem.class;
  }

  public ReportParameters createEmptyParameters()
  {
    return new AggregationAnalysisParameters(lex);
  }

  public ReportParameters getReportParameters(boolean forDad)
  {
    // Snapshots the current Config state and data-cleanse settings; requires config to have been
    // created by getReportConfig.
    return new AggregationAnalysisParameters(getInputList().getModel().getInputs(), 
                                             config.getPeriod(),
                                             config.getNormalization(),
                                             config.getNormalTemperature(),
                                             config.getNormalTemperatureUnit(),
                                             config.getChartValue(),
                                             lex,
                                             getDataCleanse(),
                                             getDataCleanseWindow(),
                                             getDataCleansePercentage());
  }

  public void setReportParameters(ReportParameters params)
  {
    // The cast throws ClassCastException for any other parameter type; inputs are set first, then
    // each Config control is updated to match.
    AggregationAnalysisParameters aggParams = (AggregationAnalysisParameters)params;
    getInputList().getModel().setInputs(aggParams.getInputs());
    config.setPeriod(aggParams.getPeriod());
    config.setNormalization(aggParams.getNormalization());
    config.setNormalTemperature(aggParams.getNormalTemperature());
    config.setNormalTemperatureUnit(aggParams.getNormalTemperatureUnit());
    config.setChartValue(aggParams.getChartValue());
    setDataCleanse(aggParams.getDataCleanse());
    setDataCleanseWindow(aggParams.getDataCleanseWindow());
    setDataCleansePercentage(aggParams.getDataCleansePercentage());
  }

  public void runReport(ReportParameters params)
  {
    AggregationAnalysisParameters aggParams = (AggregationAnalysisParameters)params;
    // With no inputs the method returns early, leaving the previous chart and table contents in
    // place.
    if (aggParams.getInputCount() == 0)
      return;

    Calendar calendar = Calendar.getInstance((TimeZone)BTimeZone.getLocal().tzSupport());
    ReportPeriod period = aggParams.getPeriod();
    EasLocalTime start = period.getStartTime();
    EasLocalTime end = period.getEndTime();
    int year = start.getYear();
    EasLocalTime now = EasLocalTime.getCurrentTime();
    // newEnd is the last millisecond of today, used to stop the report from asking for future
    // data.
    EasLocalTime newEnd = new EasLocalTime(now.getYear(), now.getMonth(), now.getDay(), 23, 59, 59, 999);

    int nMonths = 12;
    // When the chosen year runs past today, the end is clipped to today and only the months so far
    // are kept; months count from 0, as in the year start EasLocalTime(year, 0, 1), so a current
    // date in March gives nMonths = 3.
    if (end.isAfter(newEnd))
    {
      end = newEnd;
      nMonths = end.getMonth() + 1;
    }

    // Every MonthData starts at zero, so months with no summary data show zeros rather than null.
    MonthData[] monthData = new MonthData[nMonths];
    for (int i = 0; i < nMonths; i++)
      monthData[i] = new MonthData();
    BUnit energyUnit = null;
    BUnit powerUnit = null;
    // Only the first input is used, which matches allowMultipleInputs returning false.
    ReportInput input = aggParams.getInputs()[0];
    int n = input.getInputItemCount();
    ArrayList consumptions = new ArrayList(n);
    ArrayList demands = new ArrayList(n);
    for (int i = 0; i < n; i++)
    {
      MeterInputItem item = (MeterInputItem)input.getInputItem(i);
      DataPoint dp = item.getConsumptionDataPoint();
      // A point that throws while loading is reported and skipped; it is added to the list only
      // after load succeeds. The first loaded point's unit serves as a fallback unit.
      try
      {
        if (dp != null)
        {
          dp.load(true);
          consumptions.add(dp);          
          if (energyUnit == null)
            energyUnit = dp.getUnit();
        }
      } catch (Exception e) { e.printStackTrace(); }

      dp = item.getDemandDataPoint();
      try
      {
        if (dp != null)
        {
          dp.load(true);
          demands.add(dp);          
          if (powerUnit == null)
            powerUnit = dp.getUnit();
        }
      } catch (Exception e) { e.printStackTrace(); }
    }

    // grind through all the calculations here
    DataPoint[] dataPoints;
    // consDS stays null if there are no consumption points or if the summary throws; in that case
    // every month keeps its zero values.
    TSDataSummary consDS = null;
    if (consumptions.size() != 0)
    {
      try
      {
        dataPoints = (DataPoint[])consumptions.toArray(new DataPoint[0]);
        consDS = FuncDataSummary.getResult(
                              dataPoints, 
                              dataPoints[0].getUnit(), 
                              start, 
                              end, 
                              period.getDaysOfWeek(), 
                              0, 
                              new TimeInterval(1L, 7), 
                              aggParams.isNormalizedByFloorArea(),
                              dataPoints[0].getFloorAreaUnit(),
                              aggParams.isNormalizedByTemperature(),
                              aggParams.getNormalTemperature(),
                              aggParams.getNormalTemperatureUnit(),
                              aggParams.getDataCleanse(),
                              aggParams.getDataCleanseWindow(),
                              aggParams.getDataCleansePercentage(),
                              input.hasNormalizingPoint(),
                              input.getNormalizingPoint());
        // The summary's value unit replaces the raw point unit, since floor-area or temperature
        // normalization can change it.
        energyUnit = consDS.getValueUnit();
      } catch (Exception e) { e.printStackTrace(); }
    }
    // Demand points are summarized with the same period, normalization and cleanse settings as
    // consumption, so element i of both summaries refers to the same month.
    TSDataSummary demandDS = null;
    if (demands.size() != 0)
    {
      try
      {
        dataPoints = (DataPoint[])demands.toArray(new DataPoint[0]);
        demandDS = FuncDataSummary.getResult(
                              dataPoints, 
                              dataPoints[0].getUnit(), 
                              start, 
                              end, 
                              period.getDaysOfWeek(), 
                              0, 
                              new TimeInterval(1L, 7), 
                              aggParams.isNormalizedByFloorArea(),
                              dataPoints[0].getFloorAreaUnit(),
                              aggParams.isNormalizedByTemperature(),
                              aggParams.getNormalTemperature(),
                              aggParams.getNormalTemperatureUnit(),
                              aggParams.getDataCleanse(),
                              aggParams.getDataCleanseWindow(),
                              aggParams.getDataCleansePercentage(),
                              input.hasNormalizingPoint(),
                              input.getNormalizingPoint());
        powerUnit = demandDS.getValueUnit();
      } catch (Exception e) { e.printStackTrace(); }
    }

    // The loop is driven by the consumption summary alone, capped at 12; without consumption data,
    // demand values are not copied either.
    int nMonthGrps = 0;
    if (consDS != null)
      nMonthGrps = Math.min(consDS.getSize(), 12);
    for (int i = 0; i < nMonthGrps; i++)
    {
      DataSummaryElement dse = consDS.getDataSummary(i);
      monthData[i].consumption = dse.getTotalConsumption();
      if (demandDS != null)
      {
        dse = demandDS.getDataSummary(i);
        monthData[i].peakDemand = dse.getPeakDemand();
        monthData[i].minDemand = dse.getMinDemand();
      }
      // A zero peak, including the case with no demand summary, gives a load factor of 0 instead
      // of dividing by zero.
      if (monthData[i].peakDemand == 0)
        monthData[i].loadFactor = 0.0;
      else
      {
        // Load factor = consumption / (peak × hours in month); for a 30-day month that is 720 h,
        // so consumption 36000 with peak 100 gives 36000 / 72000 = 0.5.
        int hoursInMonth = 24 * ReportPeriod.getDaysInMonth(i, year);
        monthData[i].loadFactor = monthData[i].consumption / (monthData[i].peakDemand * hoursInMonth);
      }
    }

    // The series carries all four values for each month; setDisplayValue picks which one the bars
    // show.
    series = 
        new AggregationAnalysisSeries(input, energyUnit, powerUnit, monthData, lex);
    series.setDisplayValue(config.getChartValue());
    AggAnalysisTableModel tableModel = new AggAnalysisTableModel(lex, monthData, energyUnit, powerUnit, year);

    // Subtitle, chart series and table model are all refreshed together, so chart and table always
    // describe the same run.
    setChartSubtitle(chart, config.getChartValue(), series, year);
    chart.getModel().setSeries(series, new DefaultBarConfig(series, Color.black), null, null);
    table.setModel(tableModel);
  }

  public boolean allowLoadUserObject(Class cl)
  {
    // DataPoint objects are refused as user objects; all other classes are decided by EasReport.
    if (DataPoint.class.isAssignableFrom(cl))
      return false;
    return super.allowLoadUserObject(cl);
  }

  /**
   * Single input without disaggregation, which fits runReport reading only inputs[0].
   */
  public boolean allowMultipleInputs()  { return false; }

  public boolean allowDisaggregation()  { return false; }

//////////////////////////////////////////////////////////////////////////
// Misc
//////////////////////////////////////////////////////////////////////////

  private void setChartSubtitle(Chart chart, int chartValue, 
                                AggregationAnalysisSeries series, int year)
  {
    // Builds "label [unit] year". Total uses the consumption unit and peak and minimum use the
    // demand unit. Load factor is a ratio, so it gets no unit; for 2021 it reads as the lexicon
    // text for loadFactor followed by " 2021".
    BUnit units = null;
    lex = BEasApplet.lex;
    StringBuffer sb = new StringBuffer(64);
    switch (chartValue)
    {
      case TOTAL:       sb.append(lex.getText("total")); 
                        units = series.getConsumptionUnit(); 
                        break;
      case PEAK:        sb.append(lex.getText("peak")); 
                        units = series.getDemandUnit(); 
                        break;
      case MIN:         sb.append(lex.getText("minimum")); 
                        units = series.getDemandUnit(); 
                        break;
      case LOAD_FACTOR: sb.append(lex.getText("loadFactor")); 
                        break;
    }
    if (units != null)
      sb.append(' ').append(units.toString());
    sb.append(' ').append(Integer.toString(year));
    chart.setSubtitle(sb.toString());
  }

  /**
   * Called when a chart-value radio button changes; it redisplays the existing series without
   * rerunning. It does nothing before the first run, and it takes the year from the year editor as
   * it currently reads.
   */
  public void updateChartValue()
  {
    if (series == null)
      return;

    int chartValue = config.getChartValue();
    series.setDisplayValue(chartValue);
    chart.rebuild();
    int year = config.getPeriod().getStartTime().getYear();
    setChartSubtitle(chart, chartValue, series, year);
  }

  /**
   * The synchronized test-and-set keeps this method from running twice at once. While holdUpdates
   * is true, dataChanged ignores model events, so changes made here to the input list cannot
   * re-enter this method.
   */
  protected void updateEnabledStates()
  {
    synchronized (this)
    {
      if (holdUpdates)
        return;

      holdUpdates = true;
    }
    getInputList().getModel().enableAllInputs();             // default to everything enabled
    ReportInput[] theInputs = getInputList().getModel().getInputs();
    boolean enableRunButton = false;
    // Inputs are first all enabled, then disabled one by one if any of their items cannot support
    // the selected normalization.
    int n = getInputList().getItemCount();
    for (int i = 0; i < n; i++)
    {
      // 4 = normalize by temperature, 2 = normalize by floor area
      if ((config.getNormalization() & 4) != 0)
      {
        // With temperature normalization (bit 4), an input is disabled if any item lacks an
        // outdoor-air temperature point. The run button is enabled if any item has one.
        ReportInputItem[] inputItems = theInputs[i].getInputItems();
        for (int j = 0; j < inputItems.length; j++)
        {
          if (((MeterInputItem)inputItems[j]).getOutdoorAirTempDataPoint() == null)
            getInputList().getModel().disableInput(i);
          else
            enableRunButton = true;
        }
      }
      // With floor-area normalization (bit 2), an input is disabled if any item has a zero floor
      // area. As above, one item with an area is enough to enable running.
      if ((config.getNormalization() & 2) > 0)
      {
        ReportInputItem[] inputItems = theInputs[i].getInputItems();
        for (int j = 0; j < inputItems.length; j++)
        {
          if (((MeterInputItem)inputItems[j]).getFloorAreaValue() == 0)
            getInputList().getModel().disableInput(i);
          else
            enableRunButton = true;
        }
      }
      // With neither bit set, any input enables the run button; with no inputs, the button stays
      // disabled.
      if ((config.getNormalization() & 6) == 0)
        enableRunButton = true;
    }
    setRunReportEnabled(enableRunButton);
    holdUpdates = false;
  }

  protected Pageable getPageable(PageFormat pformat)
  {
    Book book = new Book();
    // The chart page is followed by the table's pages; when running is not enabled, an empty Book
    // is returned.
    if (isRunReportEnabled())
    {
      book.append(chart, pformat);
      List printers = table.getPagePrinters(pformat);
      for (Iterator i = printers.iterator(); i.hasNext();)
      {
        Printable p = (Printable)i.next();
        book.append(p, pformat);
      }
    }
    return book;
  }


//////////////////////////////////////////////////////////////////////////
// EasDataListener
//////////////////////////////////////////////////////////////////////////

  public void dataToBeRemoved(DataEditedEvent der)  {}

  /**
   * Removal always recomputes enabled states, even while holdUpdates is set; insertions go through
   * dataChanged's checks.
   */
  public void dataRemoved(DataEditedEvent der)
  {
    updateEnabledStates();
  }

  public void dataInserted(DataEditedEvent der)
  {
    dataChanged(der);
  }

  public void dataChanged(DataEditedEvent der)
  {
    // Only events from the input list model that carry at least one edited item trigger a
    // recompute, and none while updateEnabledStates holds updates.
    if (holdUpdates)
      return;
    if (der.getSource() == getInputList().getModel())
    {
      if (der.getEditedData().length > 0)
        updateEnabledStates();
    }
  }

//////////////////////////////////////////////////////////////////////////
// EasReport callback
//////////////////////////////////////////////////////////////////////////

  public void buttonPressed(JButton button)
  {
    // Zoom-out and grid toggling act on this report's chart; every other button is handled by
    // EasReport.
    if (button == zoomOutButton)
      chart.zoomOut();
    else
      super.buttonPressed(button);
  }

  public void buttonToggled(JToggleButton button, boolean stateOn)
  {
    if (button == toggleGrid)
      chart.setShowGrid(stateOn);
    else
      super.buttonToggled(button, stateOn);
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  private Chart chart;
  private EasTable table;
  private Config config;
  /**
   * Set while updateEnabledStates runs so that model events it causes are ignored by dataChanged.
   */
  private boolean holdUpdates = false;

  /**
   * Result of the last run; null until runReport finishes, which updateChartValue checks.
   */
  private AggregationAnalysisSeries series;

//////////////////////////////////////////////////////////////////////////
// Inner Classes
//////////////////////////////////////////////////////////////////////////

  static private class Config
    extends JComponent
    implements ActionListener
  {
    /**
     * Lays the panel out as one vertical column: period, chart value, normalization, then a
     * filler. The filler's weighty of 100 pushes the other rows to the top. The owner's lexicon is
     * set before any label text is read.
     */
    public Config(AggregationAnalysis owner)
    {
      this.owner = owner;

      owner.lex = BEasApplet.lex;

      Font tableFont = UIManager.getFont("Table.font");
      Font compactSize = new Font(Theme.widget().getTextFont().getName(), 
                                  tableFont.getStyle(), 10);
      GridBagLayout layout = new GridBagLayout();
      GridBagConstraints c = new GridBagConstraints();
      setLayout(layout);
      int row = 0;
      c.insets = new Insets(0, 0, 0, 0);

      // One constraints object is reused for every row; only gridy changes, plus weighty for the
      // final filler.
      c.weightx = 100;
      c.weighty = 0;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.gridx = 0;
      c.gridy = 0;
      c.anchor = java.awt.GridBagConstraints.NORTHWEST;
      c.fill = java.awt.GridBagConstraints.HORIZONTAL;

      JPanel periodPanel = new JPanel(false);
      periodPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));
      // Four-digit, non-negative year field, preset to the current year.
      yearEditor = new NumberTextField(4, true);
      yearEditor.setAllowNegative(false);
      int year = EasLocalTime.getCurrentTime().getYear();
      yearEditor.setText(String.valueOf(year));
      periodPanel.add(new JLabel(owner.lex.getText("year")));
      periodPanel.add(yearEditor);
      periodPanel.setBorder(BorderFactory.createTitledBorder(owner.lex.getText("period")));
      add(periodPanel);
      c.gridy = row++;
      layout.setConstraints(periodPanel, c);

      ButtonGroup chartGroup = new ButtonGroup();
      JPanel chartPanel = new JPanel(false);
      add(chartPanel);
      chartPanel.setLayout(new GridLayout(4, 1));
      chartPanel.setBorder(BorderFactory.createTitledBorder(owner.lex.getText("chartValue")));
      chartTotal = new JRadioButton(owner.lex.getText("total"));
      chartTotal.setFont(compactSize);
      chartGroup.add(chartTotal);
      // Total starts selected, matching the TOTAL default in AggregationAnalysisParameters.
      chartTotal.setSelected(true);
      chartPanel.add(chartTotal);
      chartPeak = new JRadioButton(owner.lex.getText("peak"));
      chartPeak.setFont(compactSize);
      chartGroup.add(chartPeak);
      chartPanel.add(chartPeak);
      chartMin = new JRadioButton(owner.lex.getText("minimum"));
      chartMin.setFont(compactSize);
      chartGroup.add(chartMin);
      chartPanel.add(chartMin);
      chartLoadFactor = new JRadioButton(owner.lex.getText("loadFactor"));
      chartLoadFactor.setFont(compactSize);
      chartGroup.add(chartLoadFactor);
      chartPanel.add(chartLoadFactor);
      c.gridy = row++;
      layout.setConstraints(chartPanel, c);
      chartTotal.addActionListener(this);
      chartPeak.addActionListener(this);
      chartMin.addActionListener(this);
      chartLoadFactor.addActionListener(this);

      JPanel normPanel = new JPanel(false);
      GridBagManager normManager = new GridBagManager(normPanel);
      normManager.anchor(GridBagConstraints.WEST);
      add(normPanel);

      normFloorArea = new JCheckBox(owner.lex.getText("floorArea"));
      normFloorArea.addActionListener(this);
      normFloorArea.setFont(compactSize);
      normManager.add(0, GridBagConstraints.REMAINDER, 2, 1, 0, 0, normFloorArea);

      normWeather = new JCheckBox(owner.lex.getText("degreeDay"));
      normWeather.addActionListener(this);
      normWeather.setFont(compactSize);
      normManager.add(0, 100, 1, 1, 0, 1, normWeather);

      // Normal temperature defaults to 65 in fahrenheit.
      tempEditor = new TemperatureEditor(65, BUnit.getUnit("fahrenheit"), owner.lex);
      normManager.add(100, 100, 1, 1, 1, 1, tempEditor);

      normPanel.setBorder(BorderFactory.createTitledBorder(owner.lex.getText("normalization")));
      c.gridy = row++;
      layout.setConstraints(normPanel, c);

      JLabel filler = new JLabel("");
      add(filler);
      c.weighty = 100;
      c.gridy = row++;
      layout.setConstraints(filler, c);
    }

    public ReportPeriod getPeriod()
    {
      // The period always spans a whole calendar year, from 1 January of the entered year to 1
      // January of the next.
      int year = yearEditor.getIntValue();
      EasLocalTime start = new EasLocalTime(year, 0, 1);
      EasLocalTime end = new EasLocalTime(year+1, 0, 1);
      return new ReportPeriod(start, end, 0x007f, owner.lex); 
    }

    public void setPeriod(ReportPeriod period)
    {
      yearEditor.setText(Integer.toString(period.getStartTime().getYear()));
    }

    public int getChartValue()
    {
      // Checks run in a fixed order, and TOTAL is returned when Total or no button is selected.
      if (chartPeak.isSelected())
        return PEAK;
      if (chartMin.isSelected())
        return MIN;
      if (chartLoadFactor.isSelected())
        return LOAD_FACTOR;
      return TOTAL;
    }

    public void setChartValue(int chartValue)
    {
      // Codes outside the four constants leave the current selection unchanged.
      switch (chartValue)
      {
        case TOTAL:       chartTotal.setSelected(true); break;
        case PEAK:        chartPeak.setSelected(true); break;
        case MIN:         chartMin.setSelected(true); break;
        case LOAD_FACTOR: chartLoadFactor.setSelected(true); break;
      }
    }

    // bit 2 = normalize by floor area, bit 4 = normalize by temperature
    public int getNormalization()
    {
      // Both boxes checked gives 2 | 4 = 6; neither gives 0.
      int value = 0;
      if (normFloorArea.isSelected())
        value |= 2;
      if (normWeather.isSelected())
        value |= 4;
      return value;
    }

    public void setNormalization(int value)
    {
      // Reverses getNormalization, so any other bits in value are ignored.
      normFloorArea.setSelected((value & 2) != 0);
      normWeather.setSelected((value & 4) != 0);
    }

    public double getNormalTemperature()
    {
      return tempEditor.getValue();
    }

    public void setNormalTemperature(double temp)
    {
      tempEditor.setValue(temp);
    }

    public BUnit getNormalTemperatureUnit()
    {
      return tempEditor.getUnit();
    }

    public void setNormalTemperatureUnit(BUnit unit)
    {
      tempEditor.setUnit(unit);
    }

    /**
     * Radio buttons only change what the chart displays; check boxes change which inputs can run.
     * The year and temperature editors trigger neither.
     */
    public void actionPerformed(ActionEvent e)
    {
      if (e.getSource() instanceof JRadioButton)
      {
        owner.updateChartValue();
      }
      if (e.getSource() instanceof JCheckBox)
      {
        owner.updateEnabledStates();
      }
    }

    private NumberTextField yearEditor;
    private JCheckBox normFloorArea;
    private JCheckBox normWeather;
    private TemperatureEditor tempEditor;
    private JRadioButton chartTotal;
    private JRadioButton chartPeak;
    private JRadioButton chartMin;
    private JRadioButton chartLoadFactor;
    /**
     * Back-reference used to read the lexicon and to call updateChartValue and
     * updateEnabledStates.
     */
    private final AggregationAnalysis owner;
  }

  /**
   * Results for one month, indexed from 0 in runReport; fields stay 0.0 when no data is found.
   */
  static public class MonthData
  {
    public double consumption = 0.0;
    public double peakDemand = 0.0;
    public double minDemand = 0.0;
    public double loadFactor = 0.0;
  }

}

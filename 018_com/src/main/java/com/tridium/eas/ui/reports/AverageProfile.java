/*
 * Builds the average profile report: a chart of one averaged line per report input over the time
 * of day, plus a table of the same series. The chart, table and Config panel are created on first
 * request by the three getReport* getters, and the run, parameter and listener methods use those
 * fields directly, so the getters must have run first. getReportParameters takes a snapshot of the
 * input list and Config; runReport turns that snapshot into series and loads them into a fresh
 * ChartModel and the table model. All these series share one AvgProfileAxisInfo. The data listener
 * callbacks keep the baseline combo in step with the input list. They also call
 * updateEnabledStates, which uses the shared holdUpdates flag to avoid re-entry while it disables
 * inputs that the chosen normalization cannot use.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.api.BaselineReportPeriod;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.ReportPeriod;
import com.tridium.eas.api.TSDataSummary;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.chart.AxisInfo;
import com.tridium.eas.ui.chart.Chart;
import com.tridium.eas.ui.chart.ChartColorCellRenderer;
import com.tridium.eas.ui.chart.ChartColors;
import com.tridium.eas.ui.chart.ChartModel;
import com.tridium.eas.ui.chart.DefaultLineConfig;
import com.tridium.eas.ui.chart.Id;
import com.tridium.eas.ui.widgets.BaselineReportPeriodEditor;
import com.tridium.eas.ui.widgets.DataEditedEvent;
import com.tridium.eas.ui.widgets.EasDataListener;
import com.tridium.eas.ui.widgets.EasTable;
import com.tridium.eas.ui.widgets.FixedSizePanel;
import com.tridium.eas.ui.widgets.GridBagManager;
import com.tridium.eas.ui.widgets.MaxSizePanel;
import com.tridium.eas.ui.widgets.ReportPeriodEditor;
import com.tridium.eas.ui.widgets.TemperatureEditor;
import com.tridium.eas.ui.widgets.XpComboBox;
import com.tridium.ui.theme.Theme;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.util.Iterator;
import java.util.List;

import javax.baja.sys.BAbsTime;
import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * AverageProfile provides a UI for generating an average profile report in EAS.
 *
 */
public class AverageProfile
    extends EasReport
    implements EasDataListener {
  /**
   * Template id.
   */
  public static final String TEMPLATE_ID = "avgProfile";

  /**
   * @return The name of the report.
   */
  public String getName() {
    // lex is assigned in initReport and again in the Config constructor, so this needs one of them
    // to have run.
    return lex.getText(TEMPLATE_ID);
  }


  /**
   * @return The specific name of the report.
   */
  public String getId() {
    return TEMPLATE_ID;
  }

  protected JComponent getReportContent() {
    // The chart is built once and kept; this report is registered as its status receiver.
    if (chart == null) {
      chart = new Chart(lex);
      chart.setTitle(getName());
      chart.setChartStatus(this);
    }

    return chart;
  }

  protected JComponent getReportDetails() {
    if (table == null) {
      table = new EasReportTable(new AverageProfileTableModel(lex), false, lex);
    }

    // Callers get the scroll pane that wraps the table, not the table itself.
    return table.getScrollPane();
  }

  protected JComponent getReportConfig() {
    if (config == null) {
      // Config gets this report as its owner so its action handler can call updateEnabledStates
      // and revalidate the main split.
      config = new Config(this);
    }

    return config;
  }

  /**
   * Registers for input list events, so inserts, removals and changes update the baseline choices
   * and the run button state.
   */
  protected void initReport() {
    // Add a data listener to the site point list.
    getInputList().getModel().addEasDataListener(this);

    // By default, the run report button is disabled.
    setRunReportEnabled(false);

    // Set the language for this instance of Average Profile.
    lang = getParameter("lang", "en");

    // Set up the lex.
    lex = BEasApplet.lex;
  }


  public ReportParameters createEmptyParameters() {
    // The result carries only lex, with no inputs or Config values.
    return new AvgProfileParameters(lex);
  }

  /**
   * @param isToRun Specifies whether this is being called from the run method.
   */
  public ReportParameters getReportParameters(boolean isToRun) {
    // Takes a snapshot of the input list and every Config field. The run flag is inverted before
    // it reaches the period editors, so a call for a run asks them for getValue(false).
    return new AvgProfileParameters(getInputList().getModel().getInputs(),
                                    config.getPeriod(!isToRun),
                                    config.getInterval(),
                                    config.getNormalization(),
                                    config.getNormalTemperature(),
                                    config.getNormalTemperatureUnit(),
                                    config.getBaselinePeriod(!isToRun),
                                    config.getBaselineSourceSeries(),
                                    config.getBaselineSeries(),
                                    config.getApplyBaseline(),
                                    config.getBaselineColor(),
                                    lex,
                                    getDataCleanse(),
                                    getDataCleanseWindow(),
                                    getDataCleansePercentage());
  }


  public void setReportParameters(ReportParameters params) {
    // Throws ClassCastException unless params came from this report type.
    AvgProfileParameters newParams = (AvgProfileParameters)params;

    getInputList().getModel().setInputs(newParams.getInputs());
    config.setInterval(newParams.getInterval());
    config.setPeriod(newParams.getPeriod());
    config.setNormalization(newParams.getNormalization());
    config.setNormalTemperature(newParams.getNormalTemperature());
    config.setNormalTemperatureUnit(newParams.getNormalTemperatureUnit());
    // A null baseline period is replaced inside Config by one that starts and ends at the current
    // time and references the current report period.
    config.setBaselinePeriod(newParams.getBaselinePeriod());
    // The unmodified source input is restored here; the renamed baseline copy is rebuilt from it
    // when parameters are next read.
    config.setBaselineSeries(newParams.getBaselineSource());
    config.setBaselineColor(newParams.getBaselineColor());
    config.setApplyBaseline(newParams.getApplyBaseline());
    setDataCleanse(newParams.getDataCleanse());
    setDataCleanseWindow(newParams.getDataCleanseWindow());
    setDataCleansePercentage(newParams.getDataCleansePercentage());

    // Runs last, so input enabling and the run button reflect the normalization that was just
    // restored.
    updateEnabledStates();
  }


  /**
   * Run the report given the parameters.
   *
   */
  public void runReport(ReportParameters params) {
    // Throws ClassCastException unless params is an AvgProfileParameters.
    AvgProfileParameters newParams = (AvgProfileParameters)params;

    ReportPeriod period = newParams.getPeriod();

    ChartModel newModel = new ChartModel();

    ReportInput[] inputArray = newParams.getInputs();
    // A null input array is treated as zero inputs.
    int length = (inputArray == null) ? 0 : inputArray.length;

    AverageProfileSeries[] newSeries;
    int count = 0;

    // Shared x-axis info for all series.
    AvgProfileAxisInfo axisInfo = new AvgProfileAxisInfo(newParams);

    // The chart model holds updates while the series are added; the hold is released after the
    // array is trimmed.
    newModel.setHoldUpdates(true);

    // Sized with one slot per input plus one spare for the baseline series, so count never
    // overruns it.
    newSeries = new AverageProfileSeries[length + 1];

    // Generate a series for each input.
    for (int i = 0; i < length; i++) {
      // Avoid the baseline.
      if (inputArray[i].isEnabled() &&
          (newParams.getBaselineSource() == null || !inputArray[i].equals(newParams.getBaselineSource()) ||
           newParams.getApplyBaseline())) {
        // Create a new series, then load it and add it to the model.
        AverageProfileSeries series =
            new AverageProfileSeries(inputArray[i], newParams, lex);
        // Reached only for enabled inputs that are either unrelated to the baseline or kept
        // because display-both mode is on. For example, with display-baseline selected and input A
        // as the baseline source, A itself is skipped and only its baseline copy is drawn.
        newSeries[count++] = series;
        // Each series is loaded before it is added to the model.
        series.load();
        DefaultLineConfig lineConfig = new DefaultLineConfig(false, series);
        newModel.addSeries(series, lineConfig, axisInfo, null);
      }
    }

    // The baseline series is added only when the parameters carry a baseline input and that input
    // is enabled.
    if (newParams.getBaseline() != null && newParams.getBaseline().isEnabled()) {
      // The baseline colour is the colour combo index mapped through ChartColors.
      newParams.getBaseline().setColor(ChartColors.getColor(newParams.getBaselineColor()));
      // A second parameter set is passed whose report period is the baseline period. The baseline
      // line is therefore computed over the baseline dates, while interval, normalization and
      // cleansing settings stay the same.
      AverageProfileSeries series =
          new AverageProfileSeries(newParams.getBaseline(),
                                   new AvgProfileParameters(newParams.getInputs(),
                                                            newParams.getBaselinePeriod(),
                                                            newParams.getInterval(),
                                                            newParams.getNormalization(),
                                                            newParams.getNormalTemperature(),
                                                            newParams.getNormalTemperatureUnit(),
                                                            newParams.getBaselinePeriod(),
                                                            newParams.getBaselineSource(),
                                                            newParams.getBaseline(),
                                                            newParams.getApplyBaseline(),
                                                            newParams.getBaselineColor(),
                                                            lex,
                                                            newParams.getDataCleanse(),
                                                            newParams.getDataCleanseWindow(),
                                                            newParams.getDataCleansePercentage()),
                                   lex);
      newSeries[count++] = series;
      series.load();

      DefaultLineConfig lineConfig = new DefaultLineConfig(false, series);
      newModel.addSeries(series, lineConfig, axisInfo, null);
    }

    // For example, three inputs with one disabled, plus a baseline, give an array of four slots
    // with count 3, which becomes a trimmed array of length 3.
    AverageProfileSeries[] trimmedSeries = new AverageProfileSeries[count];
    System.arraycopy(newSeries, 0, trimmedSeries, 0, count);
    newModel.setHoldUpdates(false);

    // Set the title of the chart.
    String s = null;
    // Config only produces 15, 30 or 60. Any other interval leaves the title text null.
    switch (newParams.getInterval()) {
      case 15 :
        s = lex.getText("15minAvgProfile");
        break;
      case 30 :
        s = lex.getText("30minAvgProfile");
        break;
      case 60 :
        s = lex.getText("avgHourlyProfile");
        break;
    }
    StringBuffer sb = new StringBuffer();
    // The subtitle is the report date range. When a baseline is drawn, the baseline range follows
    // on a new line in parentheses.
    sb.append(period.getDateRangeString());
    if (newParams.getBaseline() != null && newParams.getBaseline().isEnabled()) {
      sb.append("\n(" + lex.getText("baseline") + " ");
      sb.append(newParams.getBaselinePeriod().getDateRangeString());
      sb.append(")");
    }
    newModel.setTitle(s, sb.toString());
    // The whole model is replaced, so no series from an earlier run remain on the chart.
    chart.setModel(newModel);

    AverageProfileTableModel tableModel = (AverageProfileTableModel)table.getModel();
    // With no inputs the table is cleared. Otherwise it receives only the series that were
    // actually built.
    if (length == 0) {
      tableModel.setData(null, null);
    }
    else {
      tableModel.setData(newParams, trimmedSeries);
    }
    table.resetSorting();
  }


  /**
   * Called when something changes that would alter the states of the inputs.  For instance, when inputs are
   * added to the list, or when the report parameters change.
   */
  protected void updateEnabledStates() {
    // The flag is checked and set together under the lock, so a second or nested call returns at
    // once. dataChanged also returns early while the flag is set, so model events raised during
    // this pass do not start another pass.
    synchronized (this) {
      if (holdUpdates) {
        return;
      }

      holdUpdates = true;
    }

    // Every input starts enabled and is then disabled if it fails a normalization check below.
    getInputList().getModel().enableAllInputs();
    ReportInput[] input = getInputList().getModel().getInputs();
    boolean enableOk = false;
    // With an empty list the loop never runs and enableOk stays false, so the run button is
    // disabled.
    int length = getInputList().getItemCount();

    for (int i = 0; i < length; i++) {
      // If a metric that requires an outdoor air temperature is selected, make sure all input items
      // have outdoor temperature sources.
      if ((config.getNormalization() & 4) != 0) {
        // Every item of input i is checked. One failing item disables the whole input, but any
        // passing item sets enableOk. The run button can therefore be enabled while some inputs
        // are disabled.
        ReportInputItem[] ii = input[i].getInputItems();
        for (int j = 0; j < ii.length; j++) {
          // Items are cast to SiteDataPoint, so any other item type throws ClassCastException
          // here.
          if (((SiteDataPoint)ii[j]).getOutdoorAirTempDataPoint() == null) {
            getInputList().getModel().disableInput(i);
          }
          else {
            enableOk = true;
          }
        }
      }
      // Floor area normalization (bit 2): a zero floor area disables the input. An EasException
      // while reading the area is printed and also disables the input.
      if ((config.getNormalization() & 2) > 0) {
        ReportInputItem[] ii = input[i].getInputItems();
        for (int j = 0; j < ii.length; j++) {
          try {
            if (((SiteDataPoint)ii[j]).getDataPoint().getFloorAreaValue() == 0.0) {
              getInputList().getModel().disableInput(i);
            }
            else {
              enableOk = true;
            }
          } catch (EasException exc) {
            exc.printStackTrace();
            getInputList().getModel().disableInput(i);
          }
        }
      }
      // With neither bit set, no checks apply and running is allowed as soon as the list has at
      // least one item.
      if ((config.getNormalization() & 6) == 0) {
        enableOk = true;
      }
    }

    setRunReportEnabled(enableOk);
    // The flag is cleared outside the lock; runs that returned early in the meantime are not
    // repeated.
    holdUpdates = false;
  }


  // EasDataListener
  /**
   * Called before data is removed from an EasListModel.
   */
  public void dataToBeRemoved(DataEditedEvent evt) {}

  public void dataRemoved(DataEditedEvent evt) {
    // Enable states are recomputed first, and then each removed input is dropped from the baseline
    // combo.
    updateEnabledStates();

    for (int i = 0; i < evt.getEditedData().length; i++) {
      config.removeInput((ReportInput)evt.getEditedData()[i]);
    }
  }


  /**
   * Called when data is added to an EasListModel.
   */
  public void dataInserted(DataEditedEvent evt) {
    for (int i = 0; i < evt.getEditedData().length; i++) {
      // addInput skips inputs that are already in the combo, so repeated insert events do not
      // duplicate choices.
      config.addInput((ReportInput)evt.getEditedData()[i]);
    }

    // Inserts then follow the normal change path, which re-checks enable states.
    dataChanged(evt);
  }


  public void dataChanged(DataEditedEvent evt) {
    // Events raised while updateEnabledStates is running are ignored.
    if (holdUpdates) {
      return;
    }

    // Only non-empty events from the input list model itself trigger a re-check.
    if (evt.getSource() == getInputList().getModel() && evt.getEditedData().length > 0) {
      updateEnabledStates();
    }
  }


  /**
   * Breaks up the results for an input into a subset of the input.  The results of this subset could be returned
   * immediately since they were already calculated, or they may need to be recalculated, depending on how the input
   * is comprised.
   *
   */
  public void disaggregate(ReportInput input, ReportInput[] disInputs) {
    AverageProfileSeries series = null;
    // Finds the chart series for the given input. If none matches, the method returns without
    // changing anything.
    ChartModel model = chart.getModel();

    for (Iterator i = model.getSeriesIds(); i.hasNext(); ) {
      series = (AverageProfileSeries)model.getSeries((Id)i.next());
      // Series are matched by object identity, not equals.
      if (series.getInput() == input) {
        break;
      }

      // The series variable is reset each time, so running out of ids leaves it null.
      series = null;
    }

    if (series == null) {
      return;
    }

    int length     = disInputs.length;

    // The chart and table models both hold updates while the new series are added, and both are
    // released at the end.
    model.setHoldUpdates(true);

    ((AverageProfileTableModel)table.getModel()).setHoldUpdates(true);
    // Shared x-axis info for the new series.
    AvgProfileAxisInfo axisInfo = new AvgProfileAxisInfo(series.getParameters());

    // Each sub-input reuses the parent's parameters and the summary the parent already holds for
    // the sub-input's first item.
    for (int i = 0; i < length; i++) {
      TSDataSummary summary;

      // Reuse an already calculated result for the input item if there is one; otherwise the new series
      // must be loaded.
      summary = series.getResultForInputItem(disInputs[i].getInputItem(0));

      // Create a new series.
      AverageProfileSeries newSeries =
          new AverageProfileSeries(disInputs[i], series.getParameters(), summary, lex);

      // A series is loaded only when the parent had no cached summary for that item.
      if (summary == null) {
        newSeries.load();
      }

      // Add each new series to the model, and to the table.
      DefaultLineConfig lineConfig = new DefaultLineConfig(false, newSeries);
      // The new series are added beside the parent series, which stays in the model.
      model.addSeries(newSeries, lineConfig, axisInfo, null);
      ((AverageProfileTableModel)table.getModel()).addSeries(newSeries);
    }

    model.setHoldUpdates(false);
    ((AverageProfileTableModel)table.getModel()).setHoldUpdates(false);
  }


  /**
   * Removes the series belonging to the given inputs from the chart and the table.
   */
  public void reaggregate(ReportInput[] aggInputs) {
    ChartModel model = chart.getModel();
    AverageProfileTableModel tableModel = ((AverageProfileTableModel)table.getModel());
    AverageProfileSeries series = null;
    int length = aggInputs.length;

    // The model is locked while series are removed through its id iterator, and updates to both
    // models are held for the whole pass.
    synchronized (model) {
      model.setHoldUpdates(true);
      tableModel.setHoldUpdates(true);

      for (int i = 0; i < length; i++) {
        for (Iterator k = model.getSeriesIds(); k.hasNext(); ) {
          series = (AverageProfileSeries)model.getSeries((Id)k.next());
          // Identity match. At most one series is removed for each given input, because the scan
          // stops at the first hit.
          if (series.getInput() == aggInputs[i]) {
            tableModel.removeSeries(series);
            k.remove();
            break;
          }
        }
      }

      model.setHoldUpdates(false);
      tableModel.setHoldUpdates(false);
    }
  }


  /**
   * Get a printer that can print this report.
   */
  protected Pageable getPageable(PageFormat pf) {
    Book b = new Book();

    // When running is disabled the book is empty, so nothing prints. Otherwise the chart page
    // comes first, followed by the table pages.
    if (isRunReportEnabled()) {
      b.append(chart, pf);
      // getPagePrinters is cast to a list of Printable without a type check.
      for (Printable printable : (List<Printable>)table.getPagePrinters(pf)) {
        b.append(printable, pf);
      }
    }

    return b;
  }


  /**
   * Handles pressing of the toolbar buttons.
   */
  public void buttonPressed(JButton button) {
    // The zoom out button is the only button we handle.
    if (button == zoomOutButton) {
      // Every other button goes to EasReport.
      chart.zoomOut();
    }
    else {
      super.buttonPressed(button);
    }
  }


  /**
   * Handles toggling of the toolbar buttons.
   */
  public void buttonToggled(JToggleButton button, boolean toggled) {
    if (button == toggleGrid) {
      // The grid toggle is the only one handled here; all others go to EasReport.
      chart.setShowGrid(toggled);
    }
    else {
      super.buttonToggled(button, toggled);
    }
  }


  /**
   * AxisInfo implementation for the chart in the Average Profile report.
   *
   */
  private class AvgProfileAxisInfo extends AxisInfo {
    /**
     * X values on this axis are interval indexes counted from the start of the period. The
     * constructor records the interval, time zone and period start, and detects a single day that
     * crosses a daylight saving change.
     */
    public AvgProfileAxisInfo(AvgProfileParameters params) {
      interval = params.getInterval();
      tz = params.getTimeZone();

      ReportPeriod period = params.getPeriod();
      startMillis = period.getStartTimeMillis(tz);
      long endMillis = period.getEndTimeMillis(tz);

      // The span of the period in milliseconds, used to limit the daylight saving check to about
      // one day.
      long diffMillis = endMillis - startMillis;

      // Special case for daylight savings for one day (23 hours into DST, 25 hours out of it).
      boolean startInDST = BAbsTime.make(startMillis, tz).inDaylightTime();
      boolean endInDST = BAbsTime.make(endMillis, tz).inDaylightTime();
      // The first case is a day on which the clocks go forward: it lasts 23 hours, at most 24, and
      // runs from outside DST into DST. The second case is a day on which they go back: it lasts
      // 25 hours, at most 25, and runs from DST to outside DST. A one-week period never qualifies.
      if ((diffMillis <= 24L * 60L * 60L * 1000L && !startInDST && endInDST)
          || (diffMillis <= 25L * 60L * 60L * 1000L && startInDST && !endInDST)) {
        dstSwitch = true;
      }
    }


    public boolean useDefaultTickLabels() {
      return false;
    }


    public boolean useDefaultValueLabels() {
      return false;
    }


    /**
     * Returns null for non-numbers. Otherwise index × interval gives minutes since the start; for
     * example index 5 at 15 minutes is 75 minutes, labelled "1:15". Hours are not zero-padded.
     */
    public String getTickLabel(Object object) {
      if (!(object instanceof Number)) {
        return null;
      }

      int i = ((Number)object).intValue();
      i *= interval;
      int h = i / 60;
      int m = i % 60;

      // On a daylight saving change day the label is the real wall-clock time of that instant. For
      // example, if the period starts at midnight and the clocks jump at 2:00, index 3 at 60
      // minutes shows "4:00" rather than "3:00".
      if (dstSwitch) {
        BAbsTime absTime = BAbsTime.make(startMillis + (long)i * 60L * 1000L, tz);
        h = absTime.getHour();
        m = absTime.getMinute();
      }

      StringBuffer sb = new StringBuffer(5);

      sb.append(h);
      sb.append(':');

      // Minutes below 10 get a leading zero, so 5 becomes "05".
      if (m < 10) {
        sb.append('0');
      }

      sb.append(m);

      return sb.toString();
    }


    public String getValueLabel(Object object) {
      // Value labels use the same time-of-day text as tick labels.
      return getTickLabel(object);
    }


    public String getTitle() {
      return AverageProfile.this.lex.getText("timeOfDay");
    }


    public boolean isShareableWith(AxisInfo info) {
      if (info == null) {
        return false;
      }

      // Any two instances can share an axis, whatever their interval or period.
      return (info instanceof AvgProfileAxisInfo);
    }


    /**
     * Minutes per x index: 15, 30 or 60.
     */
    private int interval;
    /**
     * Start of the report period in tz, used as the base for the daylight saving labels.
     */
    private long startMillis;
    /**
     * Set only in the constructor.
     */
    private boolean dstSwitch = false;
    private BTimeZone tz;
  }


  /**
   * Config provides a UI for configuring the report.
   *
   */
  private static class Config
      extends JComponent
      implements ActionListener {
    /**
     * Builds a vertical GridBag stack of panels: rollup interval, report period, baseline (header
     * and a collapsible detail panel), normalization, and a filler row.
     */
    public Config(AverageProfile ap) {
      owner = ap;

      // The owner's lex is set here so the labels below can use BEasApplet.lex whether or not
      // initReport has run.
      ap.lex = BEasApplet.lex;

      Font f = UIManager.getFont("Table.font");
      int fontSize = 10;

      // The typeface comes from the theme and the style from Table.font, at a fixed 10 points.
      f = new Font(Theme.widget().getTextFont().getName(), f.getStyle(),  fontSize);

      GridBagLayout configLayout = new GridBagLayout();
      GridBagConstraints config = new GridBagConstraints();

      setLayout(configLayout);
      int index1 = 0;

      config.insets      = new Insets(0, 0, 0, 0);
      config.weightx     = 100.0;
      config.weighty     = 0.0;
      config.gridwidth   = 1;
      config.gridheight  = 1;
      config.gridx       = 0;
      config.gridy       = 0;
      config.anchor      = GridBagConstraints.NORTHWEST;
      config.fill        = GridBagConstraints.HORIZONTAL;

      JPanel panel = new JPanel(false);

      panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

      // The order of these three items is the index mapping used by getInterval and setInterval.
      interval = new XpComboBox();
      interval.setFont(f);
      // Rollup interval choices.
      interval.addItem(ap.lex.getText("15minutes"));
      interval.addItem(ap.lex.getText("30minutes"));
      interval.addItem(ap.lex.getText("60minutes"));

      JPanel topPanel = new JPanel(false);
      topPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
      JLabel availableLabel = new JLabel(ap.lex.getText("rollupInterval"));
      availableLabel.setForeground(UIManager.getColor("Table.foreground"));
      availableLabel.setFont(f);
      topPanel.add(availableLabel);
      topPanel.add(interval);
      panel.add(topPanel);

      panel.setBorder(BorderFactory.createTitledBorder(ap.lex.getText("profile")));

      add(panel);
      // Each row takes the current index as its gridy and moves the index on by one.
      config.gridy = index1++;
      configLayout.setConstraints(panel, config);

      // Report period selection.
      periodEditor = new ReportPeriodEditor(ap.lex);
      periodEditor.setBorder(BorderFactory.createTitledBorder(ap.lex.getText("period")));
      add(periodEditor);
      config.gridy = index1++;
      configLayout.setConstraints(periodEditor, config);

      // Outer Baseline panel.
      panel = new JPanel(false);
      GridBagLayout outerBaselineLayout = new GridBagLayout();
      GridBagConstraints outerbaseline = new GridBagConstraints();

      panel.setLayout(outerBaselineLayout);
      int indexOB = 0;

      outerbaseline.insets      = new Insets(0, 0, 0, 0);
      outerbaseline.weightx     = 100.0;
      outerbaseline.weighty     = 0.0;
      outerbaseline.gridwidth   = 1;
      outerbaseline.gridheight  = 1;
      outerbaseline.gridx       = 0;
      outerbaseline.gridy       = 0;
      outerbaseline.anchor      = GridBagConstraints.NORTHWEST;
      outerbaseline.fill        = GridBagConstraints.HORIZONTAL;

      // Header panel for inner baseline panel.
      JPanel innerBaselineHeader = new MaxSizePanel(200, 600);
      innerBaselineHeader.setLayout(new BorderLayout());
      showBaselineDetails = new JToggleButton(ap.lex.getText("showDetails"));
      showBaselineDetails.setFont(f);
      showBaselineDetails.addActionListener(this);
      baselineSummary = new JLabel("  " + ap.lex.getText("noBaseline"));
      baselineSummary.setForeground(UIManager.getColor("Table.foreground"));
      baselineSummary.setFont(f);
      innerBaselineHeader.add(showBaselineDetails, BorderLayout.WEST);
      innerBaselineHeader.add(baselineSummary, BorderLayout.CENTER);
      panel.add(innerBaselineHeader);
      outerbaseline.gridy = indexOB++;
      outerBaselineLayout.setConstraints(innerBaselineHeader, outerbaseline);

      // Inner Baseline panel.
      baselinePanel = new JPanel(false);
      GridBagLayout baselineLayout = new GridBagLayout();
      GridBagConstraints baseline = new GridBagConstraints();

      baselinePanel.setLayout(baselineLayout);
      int index2 = 0;

      baseline.insets      = new Insets(0, 0, 0, 0);
      baseline.weightx     = 100.0;
      baseline.weighty     = 0.0;
      baseline.gridwidth   = 1;
      baseline.gridheight  = 1;
      baseline.gridx       = 0;
      baseline.gridy       = 0;
      baseline.anchor      = GridBagConstraints.NORTHWEST;
      baseline.fill        = GridBagConstraints.HORIZONTAL;

      // The baseline editor is tied to periodEditor, which must already exist because getPeriod
      // reads it. Its first value references the current report period.
      baselinePeriodEditor = new BaselineReportPeriodEditor(false, ap.lex, periodEditor, false);
      BaselineReportPeriod rp = (BaselineReportPeriod)baselinePeriodEditor.getValue(true);
      rp.setReferencePeriod(getPeriod(true));
      baselinePeriodEditor.setValue(rp);
      baselinePeriodEditor.setBorder(BorderFactory.createTitledBorder(ap.lex.getText("period")));
      baselinePanel.add(baselinePeriodEditor);

      baseline.gridy = index2++;
      baselineLayout.setConstraints(baselinePeriodEditor, baseline);

      baselineSeries = new XpComboBox();
      // Selecting an entry updates the summary label in actionPerformed.
      baselineSeries.addActionListener(this);
      // Index 0 is a plain string, not a ReportInput, so the getters treat it as "no baseline" and
      // return null.
      baselineSeries.addItem(ap.lex.getText("noBaseline"));
      baselineSeries.setRenderer(new ReportInputListCellRenderer(30));

      // Use a fixed panel to prevent the combo box from exceeding it's preferred size.
      FixedSizePanel seriesPanel = new FixedSizePanel(baselineSeries);
      baselinePanel.add(seriesPanel);
      baseline.gridy = index2++;
      baselineLayout.setConstraints(seriesPanel, baseline);

      JPanel bottomPanel = new JPanel(new GridBagLayout(), false);
      GridBagConstraints bpc = new GridBagConstraints();

      // Add the color panel.
      bpc.anchor = GridBagConstraints.WEST;
      bpc.weighty = 0;
      bpc.gridheight = 1;
      bpc.gridy = 0;
      bpc.insets = new Insets(2, 2, 0, 0);
      bpc.gridx = 0;
      bpc.weightx = 0;
      bpc.fill = GridBagConstraints.NONE;

      JPanel colorPanel = new JPanel(false);
      GridBagLayout colorPanelLayout = new GridBagLayout();
      GridBagConstraints panelc = new GridBagConstraints();
      colorPanel.setLayout(colorPanelLayout);
      int colorPanelIndex = 0;
      panelc.insets      = new Insets(0, 0, 0, 0);
      panelc.weightx     = 100.0;
      panelc.weighty     = 0.0;
      panelc.gridwidth   = 1;
      panelc.gridheight  = 1;
      panelc.gridx       = 0;
      panelc.gridy       = 0;
      panelc.anchor      = GridBagConstraints.NORTHWEST;
      panelc.fill        = GridBagConstraints.HORIZONTAL;
      availableLabel = new JLabel(ap.lex.getText("baselineColor"));
      availableLabel.setForeground(UIManager.getColor("Table.foreground"));
      availableLabel.setFont(f);
      colorPanel.add(availableLabel);
      panelc.gridy = colorPanelIndex++;
      colorPanelLayout.setConstraints(availableLabel, panelc);

      baselineColorCombo = new XpComboBox();
      baselineColorCombo.setFont(f);
      baselineColorCombo.setRenderer(new ChartColorCellRenderer());

      int size = ChartColors.getColorCount();
      int selectedIndex = 0;

      for (int i = 0; i < size; i++) {
        // Items are Integer colour indexes, so the selected index equals the colour number that
        // ChartColors.getColor expects.
        baselineColorCombo.addItem(new Integer(i));
        // Default to the last item in the list.
        selectedIndex = i;
      }
      // The loop leaves selectedIndex at the last index, so with N colours the default is index
      // N−1.
      baselineColorCombo.setSelectedIndex(selectedIndex);
      colorPanel.add(baselineColorCombo);
      panelc.gridy = colorPanelIndex++;
      colorPanelLayout.setConstraints(baselineColorCombo, panelc);

      bottomPanel.add(colorPanel, bpc);

      // Add the display mode panel.
      bpc.gridx = 3;
      // The display-mode panel sits in column 3 and takes the spare width, while the colour panel
      // keeps its natural size.
      bpc.weightx = 100;
      bpc.fill = GridBagConstraints.HORIZONTAL;

      colorPanel = new JPanel(false);
      colorPanelLayout = new GridBagLayout();
      panelc = new GridBagConstraints();
      colorPanel.setLayout(colorPanelLayout);
      colorPanelIndex = 0;
      panelc.insets      = new Insets(0, 0, 0, 0);
      panelc.weightx     = 100.0;
      panelc.weighty     = 0.0;
      panelc.gridwidth   = 1;
      panelc.gridheight  = 1;
      panelc.gridx       = 0;
      panelc.gridy       = 0;
      panelc.anchor      = GridBagConstraints.NORTHWEST;
      panelc.fill        = GridBagConstraints.HORIZONTAL;

      // The two radio buttons are not in a ButtonGroup; actionPerformed keeps them mutually
      // exclusive.
      displayBoth = new JRadioButton(ap.lex.getText("displayBoth"), true);
      displayBoth.addActionListener(this);
      displayBoth.setFont(f);
      colorPanel.add(displayBoth);
      panelc.gridy = colorPanelIndex++;
      colorPanelLayout.setConstraints(displayBoth, panelc);

      displayBaseline = new JRadioButton(ap.lex.getText("displayBaseline"), false);
      displayBaseline.addActionListener(this);
      displayBaseline.setFont(f);
      colorPanel.add(displayBaseline);
      panelc.gridy = colorPanelIndex++;
      colorPanelLayout.setConstraints(displayBaseline, panelc);

      colorPanel.setBorder(BorderFactory.createEtchedBorder());
      bottomPanel.add(colorPanel, bpc);

      baselinePanel.add(bottomPanel);

      baseline.gridy = index2++;
      baselineLayout.setConstraints(bottomPanel, baseline);

      // The toggle starts unselected, so the baseline details start hidden.
      baselinePanel.setVisible(showBaselineDetails.isSelected());

      // Add inner baseline panel to outer baseline panel.
      panel.add(baselinePanel);
      outerbaseline.gridy = indexOB++;
      outerBaselineLayout.setConstraints(baselinePanel, outerbaseline);

      panel.setBorder(BorderFactory.createTitledBorder(ap.lex.getText("baseline")));
      add(panel);
      config.gridy = index1++;
      configLayout.setConstraints(panel, config);

      panel = new JPanel(false);
      GridBagManager manager = new GridBagManager(panel);
      manager.anchor(GridBagConstraints.WEST);

      // These components are to be added to the main panel.
      add(panel);

      normFloorArea = new JCheckBox(ap.lex.getText("floorArea"));
      // Changing the normalization re-checks which inputs can be used.
      normFloorArea.addActionListener(this);
      normFloorArea.setFont(f);
      manager.add(0, 0, 2, 1, 0, 0, normFloorArea);

      normWeather = new JCheckBox(ap.lex.getText("degreeDay"));
      normWeather.addActionListener(this);
      normWeather.setFont(f);
      manager.add(0, 100, 1, 1, 0, 1, normWeather);

      // The normal temperature defaults to 65 degrees Fahrenheit.
      tempEditor = new TemperatureEditor(65, BUnit.getUnit("fahrenheit"), ap.lex);
      manager.add(100, 100, 1, 1, 1, 1, tempEditor);

      panel.setBorder(BorderFactory.createTitledBorder(ap.lex.getText("normalization")));
      config.gridy = index1++;
      configLayout.setConstraints(panel, config);

      // Add the "filler" lastly, so that the spacing allows for expansion.
      JLabel filler = new JLabel("");
      add(filler);
      // The filler takes all extra vertical space, which keeps the real rows packed at the top.
      config.weighty = 100.0;
      config.gridy = index1++;
      configLayout.setConstraints(filler, config);
    }

    public int getInterval() {
      // Index 0 maps to 15 and 1 to 30. Anything else, including -1 when nothing is selected, maps
      // to 60.
      switch(interval.getSelectedIndex()) {
        case 0:
          return 15;
        case 1:
          return 30;
        default:
          return 60;
      }
    }

    public void setInterval(int aInterval) {
      // Any value other than 15 or 30 selects the 60-minute entry; for example, 45 selects 60.
      if (aInterval == 15) {
        interval.setSelectedIndex(0);
      }
      else if (aInterval == 30) {
        interval.setSelectedIndex(1);
      }
      else {
        interval.setSelectedIndex(2);
      }
    }

    public ReportPeriod getPeriod(boolean isToRun) {
      return (ReportPeriod)periodEditor.getValue(isToRun);
    }

    public void setPeriod(ReportPeriod aPeriod) {
      periodEditor.setValue(aPeriod);
    }

    // Bit 2: floor area, bit 4: outdoor air temperature (degree day).
    public int getNormalization() {
      // With both boxes ticked the result is 6. updateEnabledStates tests the masks 4, 2 and 6.
      int retval = 0;

      if (normFloorArea.isSelected()) {
        retval |= 2;
      }
      if (normWeather.isSelected()) {
        retval |= 4;
      }

      return retval;
    }

    public void setNormalization(int normalization) {
      // Bits other than 2 and 4 are ignored.
      normFloorArea.setSelected((normalization & 2) != 0);
      normWeather.setSelected((normalization & 4) != 0);
    }

    public double getNormalTemperature() {
      return tempEditor.getValue();
    }

    public void setNormalTemperature(double d) {
      tempEditor.setValue(d);
    }

    public BUnit getNormalTemperatureUnit() {
      return tempEditor.getUnit();
    }

    public void setNormalTemperatureUnit(BUnit unit) {
      tempEditor.setUnit(unit);
    }

    // ActionListener
    public void actionPerformed(ActionEvent evt) {
      // The only registered sources are the details toggle, the baseline combo, the two radio
      // buttons and the two normalization boxes. The final else branch is therefore reached by the
      // normalization boxes.
      Object source = evt.getSource();

      if (source == showBaselineDetails) {
        baselinePanel.setVisible(showBaselineDetails.isSelected());
        // The owner's split is revalidated so that showing or hiding the detail panel re-lays out
        // the view.
        owner.getMainSplit().validate();

        if (showBaselineDetails.isSelected()) {
          showBaselineDetails.setText(owner.lex.getText("hideDetails"));
        }
        else {
          showBaselineDetails.setText(owner.lex.getText("showDetails"));
        }
      }
      else if (source == baselineSeries) {
        if (getBaselineSeries() != null) {
          // The summary shows the unmodified source name, not the name with the baseline prefix.
          baselineSummary.setText("  " + getBaselineSourceSeries().getName());
        }
        else {
          baselineSummary.setText("  " + owner.lex.getText("noBaseline"));
        }
      }
      else if (source == displayBoth) {
        // Selecting either radio button sets the other to the opposite state.
        displayBaseline.setSelected(!displayBoth.isSelected());
      }
      else if (source == displayBaseline) {
        displayBoth.setSelected(!displayBaseline.isSelected());
      }
      else {
        // Changing the normalization re-checks which inputs are usable and updates the run button.
        owner.updateEnabledStates();
      }
    }

    public BaselineReportPeriod getBaselinePeriod(boolean isToRun) {
      return (BaselineReportPeriod)baselinePeriodEditor.getValue(isToRun);
    }

    public void setBaselinePeriod(BaselineReportPeriod aRP) {
      if (aRP == null) {
        // With no saved baseline, a period that starts and ends now is built with the report's
        // days of week and referenced to the report period.
        aRP = new BaselineReportPeriod(EasLocalTime.getCurrentTime(), EasLocalTime.getCurrentTime(), getPeriod(true).getDaysOfWeek(), owner.lex);
        aRP.setReferencePeriod(getPeriod(true));
        baselinePeriodEditor.setValue(aRP);
      }
      else {
        baselinePeriodEditor.setValue(aRP);
      }
    }

    public void removeInput(ReportInput input) {
      baselineSeries.removeItem(input);
    }

    public void addInput(ReportInput input) {
      // Make sure no duplicate items are being added.
      if (indexOf(baselineSeries, input) < 0) {
        baselineSeries.addItem(input);
      }
    }

    /**
     * A linear scan that calls equals on each item, so the string at index 0 never matches a
     * ReportInput. Returns -1 when the item is absent.
     */
    public int indexOf(XpComboBox box, Object item) {
      for (int i = 0; i < box.getItemCount(); i++) {
        if (box.getItemAt(i).equals(item)) {
          return i;
        }
      }

      return -1;
    }

    public void setBaselineSeries(ReportInput source) {
      if (source == null) {
        // Null selects the "no baseline" string entry.
        baselineSeries.setSelectedItem(owner.lex.getText("noBaseline"));
      }
      else {
        baselineSeries.setSelectedItem(source);
      }
    }

    // This function returns the unmodified ReportInput (ie. the name as picked from the list).
    public ReportInput getBaselineSourceSeries() {
      // The placeholder string yields null.
      if (baselineSeries.getSelectedItem() instanceof ReportInput) {
        return (ReportInput)baselineSeries.getSelectedItem();
      }

      return null;
    }

    // This function returns a "baselinized" ReportInput (ie. the name has baseline pre-pended, the color set, etc).
    public ReportInput getBaselineSeries() {
      if (baselineSeries.getSelectedItem() instanceof ReportInput) {
        // The renaming and recolouring act on the object that getCopy returns. For example, input
        // "Main" becomes "<baseline text>: Main", drawn in the selected baseline colour.
        ReportInput ri = ((ReportInput)baselineSeries.getSelectedItem()).getCopy();
        ri.setName(owner.lex.getText("baseline") + ": " + ri.getName());
        ri.setColor(ChartColors.getColor(getBaselineColor()));
        return ri;
      }

      return null;
    }

    public void setBaselineColor(int selectedIndex) {
      baselineColorCombo.setSelectedIndex(selectedIndex);
    }

    public int getBaselineColor() {
      // The selected index is the ChartColors index, because the items are 0..N−1 in order.
      return baselineColorCombo.getSelectedIndex();
    }

    public void setApplyBaseline(boolean apply) {
      // True selects display-both, and false selects display-baseline only.
      if (apply) {
        displayBoth.setSelected(true);
        displayBaseline.setSelected(false);
      }
      else {
        displayBoth.setSelected(false);
        displayBaseline.setSelected(true);
      }
    }

    public boolean getApplyBaseline() {
      // True means both the source input and its baseline are charted; runReport skips the source
      // input only when this is false.
      return displayBoth.isSelected();
    }

    private ReportPeriodEditor     periodEditor;
    private XpComboBox             interval;
    private JCheckBox              normFloorArea;
    private JCheckBox              normWeather;
    private TemperatureEditor      tempEditor;

    private JPanel                 baselinePanel;
    private JToggleButton          showBaselineDetails;
    private JLabel                 baselineSummary;
    private BaselineReportPeriodEditor baselinePeriodEditor;
    private XpComboBox             baselineSeries;
    private JRadioButton           displayBaseline;
    private JRadioButton           displayBoth;
    private XpComboBox             baselineColorCombo;

    /**
     * Used for lex, for updateEnabledStates, and to revalidate the main split.
     */
    private final AverageProfile owner;
  }


  /**
   * Created on first use by getReportContent and read directly by runReport, disaggregate,
   * reaggregate and printing.
   */
  private Chart                   chart;
  private EasTable                table;
  /**
   * Created by getReportConfig; parameter and enable-state methods read it without a null check.
   */
  private Config                  config;

  /**
   * Set while updateEnabledStates runs, so its own model events are ignored by dataChanged.
   */
  private boolean                 holdUpdates = false;
}

/*
 * Builds a cost-contribution report that loads a cost series for the meters in the input list,
 * ranks it by total cost, and shows it as a bar chart plus a detail table. The nested Config panel
 * collects the settings: calculated or actual costs, bill month, year and number of consecutive
 * cycles, an optional baseline period, and normalization flags with a normal temperature.
 * getReportParameters copies those settings into a CostContributionParameters, and runReport hands
 * it to a ProgressThread, which fills the shared series, chart and table fields of the report. The
 * config, chart and table fields are created lazily by getReportConfig, getReportContent and
 * getReportDetails, and must exist before the methods that use them run. stopApplication and
 * startApplication carry the bill-period settings from one session to the next when no named
 * report is given.
 */
package com.tridium.eas.cost.ui.reports.contribution;

import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.Meter;
import com.tridium.eas.cost.rate.RateHistory;
import com.tridium.eas.cost.rate.RateLink;
import com.tridium.eas.cost.report.ReconciliationReport;
import com.tridium.eas.cost.ui.CostInputListModel;
import com.tridium.eas.cost.ui.EasCostClient;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.chart.Chart;
import com.tridium.eas.ui.chart.ChartModel;
import com.tridium.eas.ui.chart.DefaultBarConfig;
import com.tridium.eas.ui.inputlist.InputListItem;
import com.tridium.eas.ui.inputlist.InputListItemPopup;
import com.tridium.eas.ui.reports.EasReport;
import com.tridium.eas.ui.reports.EasReportTable;
import com.tridium.eas.ui.reports.InputItemSet;
import com.tridium.eas.ui.reports.MeterInputItem;
import com.tridium.eas.ui.reports.ReportInput;
import com.tridium.eas.ui.reports.ReportInputItem;
import com.tridium.eas.ui.reports.ReportParameters;
import com.tridium.eas.ui.widgets.EasTable;
import com.tridium.eas.ui.widgets.EasTextField;
import com.tridium.eas.ui.widgets.GridBagManager;
import com.tridium.eas.ui.widgets.NumberTextField;
import com.tridium.eas.ui.widgets.TemperatureEditor;
import com.tridium.eas.ui.widgets.XpComboBox;
import com.tridium.ui.theme.Theme;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.util.List;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.UIManager;

public class CostContribution
  extends EasReport
{
  public String getName() { return lex.getText(TEMPLATE_ID); }  
  public String getId()   { return TEMPLATE_ID;              }  
  /**
   * Serves both as the report id and as the lexicon key for the displayed name, so changing it
   * changes both.
   */
  public static final String TEMPLATE_ID = "costContribution";

  /**
   * Restores the saved bill period configuration when no named report is loaded.
   */
  protected void startApplication()
  {
    super.startApplication();

    // Skipped whenever a reportName parameter is present, so the remembered values only apply to
    // an unnamed start.
    if (getParameter("reportName", null) == null)
    {
      // A value of -1 or null is skipped, leaving the defaults the Config constructor chose: the
      // previous month, its year, and one cycle.
      if (globalBillPeriodMonth > -1)
        config.billMonthChoice.setSelectedIndex(globalBillPeriodMonth);
      if (globalBillPeriodYear != null)
        config.billYearField.setText(globalBillPeriodYear);
      if (globalConsecutiveBillCycles > -1)
        config.numCyclesField.setText(globalConsecutiveBillCycles);

      // Applied without a guard, because a boolean has no "not saved" value.
      config.showBaseline.setSelected(globalShowBaseline);
      if (globalBaselineBillPeriodMonth > -1)
        config.baselineBillMonthChoice.setSelectedIndex(globalBaselineBillPeriodMonth);
      if (globalBaselineBillPeriodYear != null)
        config.baselineBillYearField.setText(globalBaselineBillPeriodYear);
    }
  }

  /**
   * Saves the bill period configuration.
   */
  protected void stopApplication()
  {
    super.stopApplication();

    // Copies the current Config values into the globals that startApplication reads back. Config
    // must already exist, or these lines throw NullPointerException.
    globalBillPeriodMonth = config.billMonthChoice.getSelectedIndex();
    globalBillPeriodYear  = config.billYearField.getText();
    globalConsecutiveBillCycles = config.numCyclesField.getIntValue();
    globalShowBaseline    = config.showBaseline.isSelected();
    globalBaselineBillPeriodMonth = config.baselineBillMonthChoice.getSelectedIndex();
    globalBaselineBillPeriodYear  = config.baselineBillYearField.getText();
  }

  /**
   * Gets the report content.
   */
  protected JComponent getReportContent()
  {
    // Installs a new CostInputListModel on every call, even when the existing chart is reused.
    getInputList().setModel(new CostInputListModel(lex));
    // The chart is created once and registered with this report for status reporting. initReport
    // and ProgressThread both depend on this field being set.
    if (chart == null)
    {
      chart = new Chart(lex);
      chart.setChartStatus(this);
    }
    return chart;
  }

  /**
   * Gets the report details (i.e., the detail table).
   */
  protected JComponent getReportDetails()
  {
    if (table == null)
    {
      table = new EasReportTable(new CostContributionTableModel(lex), false, lex);
      // Cells whose column class is ReportInput get the contribution renderer. The Class object is
      // looked up by name once and then cached in the static field.
      table.setDefaultRenderer(reportInputClass == null ? (reportInputClass = loadClass("com.tridium.eas.ui.reports.ReportInput")) : reportInputClass, new CostContributionInputCellRenderer());
      // Nine header renderers, for columns 0 through 8, so the table model must expose at least
      // nine columns. ProgressThread repeats this after each run.
      for (int i = 0; i <= 8; i++)
      {
        table.getColumnModel().getColumn(i).setHeaderRenderer(new CostContributionHeaderCellRenderer());
      }
      table.getTableHeader().repaint();
    }
    return table.getScrollPane();
  }

  /**
   * Gets the report configuration component.
   */
  protected JComponent getReportConfig()
  {
    // The constructor also sets parent.lex, so the first call here sets the lexicon the panel
    // labels use.
    if (config == null)
    {
      config = new Config(this);
    }
    return config;
  }

  /**
   * Initializes the report.
   */
  protected void initReport()
  {
    // chart must already exist, so getReportContent has to run first. A new ChartModel titled with
    // the report name replaces any earlier one.
    ChartModel m = new ChartModel();
    m.setTitle(getName());
    chart.setModel(m);

    lang = getParameter("lang", "en");
    lex = BEasApplet.lex;
  }

  /**
   * Indicates whether or not a BUserObject can be loaded and made
   * available for use in this report.
   */
  public boolean allowLoadUserObject(Class c)
  {
    // DataPoint and any subclass of it are refused. Every other class is left to the superclass
    // rule.
    if ((dataPointClass == null
       ? (dataPointClass = loadClass("com.tridium.eas.api.DataPoint"))
       : dataPointClass).isAssignableFrom(c))
    {
      return false;
    }
    else
    {
      return super.allowLoadUserObject(c);
    }
  }

  /**
   * Gets the input item class associated with this report.
   */
  public Class getInputItemClass()
  {
    // Input items for this report are meter items. popupItemSelected relies on this when it casts
    // to MeterInputItem.
    return meterInputItemClass == null ? (meterInputItemClass = loadClass("com.tridium.eas.ui.reports.MeterInputItem")) : meterInputItemClass;
  }

  /**
   * Creates an empty set of parameters.
   */
  public ReportParameters createEmptyParameters()
  {
    return new CostContributionParameters(lex);
  }
  
  /**
   * Takes a snapshot of the input list, every Config setting and the inherited data-cleanse
   * settings. forPrefs is not consulted, so the result is the same for preferences and for runs.
   */
  public ReportParameters getReportParameters(boolean forPrefs)
  {
    return new CostContributionParameters(getInputList().getModel().getInputs(),
                                          config.useCalculated(),
                                          config.getBillingCycle(),
                                          config.getNumBillingCycles(),
                                          config.getNormalization(),
                                          config.getNormalTemperature(),
                                          config.getNormalTemperatureUnit(),
                                          config.getApplyBaseline(),
                                          config.getBaselineBillingCycle(),
                                          lex,
                                          getDataCleanse(),
                                          getDataCleanseWindow(),
                                          getDataCleansePercentage());
  }

  public void setReportParameters(ReportParameters params)
  {
    // Throws ClassCastException for any other ReportParameters type.
    CostContributionParameters p = (CostContributionParameters)params;

    config.setUseCalculated(p.useCalculated());
    config.setBillingCycle(p.getBillingCycle());
    config.setNumBillingCycles(p.getNumBillingCycles());
    getInputList().getModel().setInputs(p.getInputs());
    config.setNormalization(p.getNormalization());
    config.setNormalTemperature(p.getNormalTemperature());
    config.setNormalTemperatureUnit(p.getNormalTemperatureUnit());
    config.setApplyBaseline(p.getApplyBaseline());
    // The baseline period is restored only when the baseline is applied. Otherwise the baseline
    // month and year fields keep their current values.
    if (p.getApplyBaseline())
    {
      config.setBaselineBillingCycle(p.getBaselineBillingCycle());
    }
    setDataCleanse(p.getDataCleanse());
    setDataCleanseWindow(p.getDataCleanseWindow());
    setDataCleansePercentage(p.getDataCleansePercentage());
  }
  
  public void runReport(ReportParameters params)
  {
    // This guard lets only one ProgressThread run at a time. The flag is set before the new
    // thread starts, so a second call made before that thread runs does not pass the check.
    if (!reportRunning)
    {
      reportRunning = true;
      // Passed to the thread as false on this path.
      boolean truncateInputList = false;
      CostContributionParameters p = (CostContributionParameters)params;
      (new ProgressThread(this, this, p, truncateInputList)).start();
    }
  }

  public void addInputListPopupItems(InputListItemPopup popup)
  {
    // Each popup gets a new item, and the field is overwritten. popupItemSelected compares by
    // identity, so only the item from the most recent popup matches.
    viewRatesMenuItem = new JMenuItem(lex.getText("viewAttachedRates"));

    popup.addSeparator();
    popup.add(viewRatesMenuItem);
  }

  public void popupItemSelected(JMenuItem sel, InputListItem selectedItem)
  {
    if ((sel == viewRatesMenuItem) && (selectedItem != null))
    {
      ReportInput selectedInput = selectedItem.getInput();

      if ((selectedInput != null) && (selectedInput.getInputItemCount() > 0))
      {
        // With several items, the first selected row wins, and index 0 is used when none is
        // selected. For example, three items with only row 2 selected give index 2.
        int selectedIndex = 0;
        if (selectedInput.getInputItemCount() > 1)
        {
          for (int i = 0; i < selectedInput.getInputItemCount(); i++)
          {
            if (selectedItem.isRowSelected(i))
            {
              selectedIndex = i;
              break;
            }
          }
        }
        ReportInputItem selectedInputItem = selectedInput.getInputItem(selectedIndex);

        // The cast assumes a MeterInputItem, as getInputItemClass declares. A null meter ends the
        // action without any message.
        Meter meter = ((MeterInputItem)selectedInputItem).getMeter();
        if (meter == null)
          return;
        int meterId = meter.getId();
        String meterKey = "meter" + meterId;

        try
        {
          RateHistory rateHistory = EasCostClient.retrieveRateHistory(getSession(), meterId);
          StringBuffer label = new StringBuffer();
          // One indented line per rate link goes under a header naming the site, when there is
          // one, and the meter. With no links, a single "no attached rates" message names them
          // instead.
          if ((rateHistory != null) && (rateHistory.getRateLinks() != null) && (rateHistory.getRateLinks().length > 0))
          {
            label.append(lex.getText("ratesAttached") + " " + (meter.getSite() == null ? "" : meter.getSite().getName() + ": ") + meter.getName() + "\n");

            RateLink[] rateLinks = rateHistory.getRateLinks();
            for (int i = 0; i < rateLinks.length; i++)
            {
              label.append("    " + rateLinks[i].getName() + "\n");
            }
          }
          else
          {
            label.append(lex.getText("noAttachedRates") + ": \n    " + (meter.getSite() == null ? "" : meter.getSite().getName() + ": ") + meter.getName());
          }
          JOptionPane.showMessageDialog(this, label.toString(), lex.getText("viewAttachedRates"), JOptionPane.INFORMATION_MESSAGE);
        }
        catch (Exception e)
        {
          // A failed lookup is only printed, and no dialog appears.
          e.printStackTrace();
        }
      }
    }
  } 


  public void addInputItemSet(InputItemSet itemSet, boolean runOnAdd)
  {
    boolean runnable = runOnAdd;
    ReportInputItem[] items = itemSet.getInputItems();
    BUnit u = null;
    try
    {
      // The unit comes from the first item. If reading it throws, including on an empty array, u
      // stays null and the input is still added with that null unit.
      u = items[0].getUnit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // A single-item set gets no label, and a set of several items is labelled with the set's name.
    String label = (items.length == 1) ? null : itemSet.getName();
    Lexicon lex = BEasApplet.lex;
    if (addInput(new ReportInput(label, u, items, lex), runnable) && runnable)
    {
    }
  }


  /**
   * Gets the printable pages.
   */
  protected Pageable getPageable(PageFormat pageFormat)
  {
    Book pageable = new Book();
    // Returns an empty Book when running is not enabled. Otherwise the chart is the first page,
    // followed by each table page printer in order.
    if (isRunReportEnabled())
    {
      pageable.append(chart, pageFormat);
      List<Printable> tablePrinters = (List<Printable>)table.getPagePrinters(pageFormat);
      for (Printable tablePrinter : tablePrinters)
      {
        pageable.append(tablePrinter, pageFormat);
      }
    }
    return pageable;
  }


  /**
   * EasReport method.
   * Handles button presses.
   */
  public void buttonPressed(JButton b)
  {
    if (b == runButton)
    {
      // The wait cursor is reset by ProgressThread when it finishes or is cancelled. If a run is
      // already active, runReport does nothing and the running thread resets the cursor later.
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      /*
       * We create a parameters object based on the current configuration and
       * invoke runReport, which is an EasReport API.  runReport is responsible
       * for creating and launching a ProgressThread which loads the series and
       * fills in the table.
       */
      runReport(getReportParameters(false));
    }
    else if (b == zoomOutButton)
    {
      chart.zoomOut();
    }
    else
    {
      // Any other button is handled by the EasReport default.
      super.buttonPressed(b);
    }
  }

  /**
   * EasReport method.
   * Handles toggle button events.
   */
  public void buttonToggled(JToggleButton b, boolean selected)
  {
    if (b == toggleGrid)
    {
      chart.setShowGrid(selected);
    }
    else
    {
      super.buttonToggled(b, selected);
    }
  }

  private JSplitPane getMainSplit2()
  {
      return getMainSplit();
  }

  /**
   * Sets the chart's title.
   */
  final void setChartTitle()
  {
    // Report name, " - ", then the selected cost-values entry. With the first entry selected, the
    // title ends with the lexicon text for "calculated".
    chart.setTitle(getName() + " - " + config.getChartTitle());
  }

  /**
   * A thread we spawn to handle loading the series in
   * a non-GUI thread.
   */
  private static class ProgressThread
    extends Thread
  {
    /**
     * runReport passes the same report as both p and report. parent holds the shared state, and
     * report is only the ProgressMonitor's parent component.
     */
    public ProgressThread(CostContribution p,
                          CostContribution report,
                          CostContributionParameters params,
                          boolean truncateInputList)
    {
      super("CostContributionProgress");
      parent = p;
      this.report = report;
      this.params = params;
      this.truncateInputList = truncateInputList;
    }


    public void run()
    {
      // Set here again, although runReport already raised the flag before start.
      parent.reportRunning = true;
      parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      // The count comes from params but the month label comes from the live Config. For example, 2
      // cycles gives "2", the costCycles text, then the selected month entry and the year text.
      String subtitleString = params.getNumBillingCycles() + " " + parent.lex.getText("costCycles") + " " + parent.config.getBillCycleLabel();
      if (params.getApplyBaseline())
      {
        // The baseline line reuses the main period's cycle count and goes on a second line, in
        // parentheses.
        subtitleString += "\n(" + parent.lex.getText("baseline") + ": " + params.getNumBillingCycles() + " " + parent.lex.getText("costCycles") + " " + parent.config.getBaselineBillCycleLabel() + ")";
      }

      // The new series replaces parent.series before loading. The chart and table keep the old
      // series until the updates below.
      parent.series = new CostContributionSeries(params, parent.lex);

      // The progress range is 1 to 100, starting at 1. The dialog is considered for display after
      // 500 ms.
      ProgressMonitor pm =
        new ProgressMonitor(
          report,
          parent.lex.getText("costComputationProgress"),
          "", 1, 100);
      pm.setProgress(1);
      pm.setMillisToDecideToPopup(500);

      // Blocks this thread while loading through the report's session and input list, with
      // progress reported to pm.
      parent.series.load(parent.getSession(), parent.getInputList(), pm, truncateInputList);
      // On cancel, the cursor and flag are reset and the chart and table keep their previous
      // contents, while parent.series already holds the cancelled series.
      if (pm.isCanceled())
      {
        parent.setCursor(Cursor.getDefaultCursor());
        parent.reportRunning = false;
        return;
      }
      pm.close();

      // Ranking uses total cost, either calculated or actual, according to the run's parameters.
      parent.series.sortRanking(ReconciliationReport.TOTAL_COST, params.useCalculated());
      parent.setChartTitle();
      parent.chart.setSubtitle(subtitleString);
      parent.chart.getModel().setSeries(parent.series, new DefaultBarConfig(parent.series), null, null);
      ((CostContributionTableModel)parent.table.getModel()).setSeries(parent.series);
      // Sorting is reset so the table shows the ranking order from sortRanking.
      parent.table.resetSorting();

      // Header renderers are applied again after the model update, in the same way
      // getReportDetails does it.
      for (int i = 0; i <= 8; i++)
      {
        parent.table.getColumnModel().getColumn(i).setHeaderRenderer(new CostContributionHeaderCellRenderer());
      }
      parent.table.getTableHeader().repaint();
      ((CostContributionTableModel)parent.table.getModel()).hideUnusedColumns(parent.table);
      parent.table.revalidate();
      parent.setCursor(Cursor.getDefaultCursor());
      // Cleared last, so a new run can start only after every update above is done.
      parent.reportRunning = false;
    }


    private CostContribution report;
    private CostContributionParameters params;
    private boolean truncateInputList;
    final private CostContribution parent; // EnclosingClass.this
  }


  static class Config
    extends JComponent
  {
    /**
     * Stacks four titled panels (cost values, bill period, baseline, normalization) in one column.
     * A filler row with weighty 100 takes the spare height and keeps them at the top.
     */
    public Config(CostContribution p)
    {
      parent = p;
      initializing = false;
      initializing = true;

      // Sets the report's lexicon before any label text is read.
      parent.lex = BEasApplet.lex;
      Font font = UIManager.getFont("Table.font");
      // A 10-point font, with the family taken from the theme text font and the style from
      // Table.font.
      Font smallFont =
        new Font(Theme.widget().getTextFont().getName(), font.getStyle(), 10);
      GridBagLayout gridbag = new GridBagLayout();
      GridBagConstraints c = new GridBagConstraints();

      this.setLayout(gridbag);
      int y = 0;

      // One column with horizontal fill. Each panel takes the next row through y++.
      c.insets.top = c.insets.left = c.insets.right = c.insets.bottom = 0;
      c.weightx = 100;
      c.weighty = 0;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.gridx = 0;
      c.gridy = 0;
      c.anchor = GridBagConstraints.NORTHWEST;
      c.fill = GridBagConstraints.HORIZONTAL;

      int y3 = 0;
      JPanel panel3 = new JPanel(false);
      panel3.setBorder(BorderFactory.createTitledBorder(parent.lex.getText("costContribution")));
      GridBagManager gbm3 = new GridBagManager(panel3);
      gbm3.insets(new Insets(0, 0, 4, 2));
      gbm3.anchor(GridBagConstraints.WEST);
      JLabel label = new JLabel(parent.lex.getText("useCostValues"));
      label.setFont(smallFont);
      gbm3.add(0, 100, 1, 1, 0, y3, label);
      useCalculatedChoice = new XpComboBox();
      // The listener receives both this panel and the report.
      useCalculatedChoice.addActionListener(new CostContributionConfigUseCalculatedActionListener(this, parent));
      useCalculatedChoice.setFont(smallFont);
      // Order matters: index 0 is calculated and index 1 is actual, which useCalculated and
      // setUseCalculated rely on.
      useCalculatedChoice.addItem(parent.lex.getText("calculated"));
      useCalculatedChoice.addItem(parent.lex.getText("actual"));
      gbm3.add(100, 100, 1, 1, 1, y3++, useCalculatedChoice);
      add(panel3);

      c.gridx = 0;
      c.gridy = y++;
      gridbag.setConstraints(panel3, c);


      JPanel panel1 = new JPanel(false);
      panel1.setBorder(BorderFactory.createTitledBorder(parent.lex.getText("billPeriod")));

      EasLocalTime currentYear = EasLocalTime.getCurrentTime();
      int currentMonth = currentYear.getMonth();
      int currentYearInt = currentYear.getYear();

      int myMonth; // default bill month/year configuration.
      // Treats month 0 as the first month of the year. Month 0 gives month 11 of the previous
      // year, and month 5 gives month 4 of the same year.
      if (currentMonth == 0)
      {
        myMonth = 11;
        currentYearInt--; // the default bill period is the previous month, which falls in the previous year
      }
      else
      {
        myMonth = currentMonth - 1;
      }

      int y1 = 0;
      GridBagManager gbm1 = new GridBagManager(panel1);
      gbm1.insets(new Insets(0, 0, 4, 2));
      gbm1.anchor(GridBagConstraints.EAST);
      billMonthChoice = new XpComboBox();
      billMonthChoice.setFont(smallFont);
      for (int i = 0; i < billMonthChoices.length; i++)
      {
        billMonthChoice.addItem(parent.lex.getText(billMonthChoices[i]));
      }
      gbm1.add(0, 100, 1, 1, 0, y1, billMonthChoice);
      billMonthChoice.setSelectedIndex(myMonth);
      billYearField = new EasTextField(4, 5);
      gbm1.anchor(GridBagConstraints.WEST);
      gbm1.add(100, 100, 1, 1, 1, y1++, billYearField);
      billYearField.setFont(smallFont);
      billYearField.setText(String.valueOf(currentYearInt));

      label = new JLabel(parent.lex.getText("consecutiveBillingCycles"));
      label.setFont(smallFont);
      gbm1.add(0, 100, 2, 1, 0, y1, label);
      numCyclesField = new NumberTextField(3, true);
      // Negative cycle counts are not accepted, and the count starts at one.
      numCyclesField.setAllowNegative(false);
      gbm1.add(100, 100, 1, 1, 2, y1++, numCyclesField);
      numCyclesField.setFont(smallFont);
      numCyclesField.setText("1");

      add(panel1);

      c.gridx = 0;
      c.gridy = y++;
      gridbag.setConstraints(panel1, c);


      JPanel panel5 = new JPanel(false);
      panel5.setBorder(BorderFactory.createTitledBorder(parent.lex.getText("baseline")));

      int y5 = 0;
      GridBagManager gbm5 = new GridBagManager(panel5);
      gbm5.insets(new Insets(0, 0, 4, 2));
      gbm5.anchor(GridBagConstraints.WEST);
      showBaseline = new JCheckBox(parent.lex.getText("showBaseline"));
      showBaseline.setFont(smallFont);
      // The checkbox spans both columns of its own row, above the baseline month and year.
      gbm5.add(0, 100, 2, 1, 0, y5++, showBaseline);

      gbm5.anchor(GridBagConstraints.EAST);
      baselineBillMonthChoice = new XpComboBox();
      baselineBillMonthChoice.setFont(smallFont);
      for (int i = 0; i < billMonthChoices.length; i++)
      {
        baselineBillMonthChoice.addItem(parent.lex.getText(billMonthChoices[i]));
      }
      gbm5.add(0, 100, 1, 1, 0, y5, baselineBillMonthChoice);
      // The baseline defaults to the same month as the bill period, one year earlier than the bill
      // year field.
      baselineBillMonthChoice.setSelectedIndex(myMonth);
      baselineBillYearField = new EasTextField(4, 5);
      gbm5.anchor(GridBagConstraints.WEST);
      gbm5.add(100, 100, 1, 1, 1, y5++, baselineBillYearField);
      baselineBillYearField.setFont(smallFont);
      baselineBillYearField.setText(String.valueOf(currentYearInt - 1));

      add(panel5);

      c.gridx = 0;
      c.gridy = y++;
      gridbag.setConstraints(panel5, c);


      JPanel panel2 = new JPanel(false);
      GridBagManager gbm2 = new GridBagManager(panel2);
      gbm2.anchor(GridBagConstraints.WEST);
      add(panel2);
      normFloorArea = new JCheckBox(parent.lex.getText("floorArea"));
      normFloorArea.setFont(smallFont);
      gbm2.add(0, 0, 2, 1, 0, 0, normFloorArea);
      normWeather = new JCheckBox(parent.lex.getText("degreeDay"));
      normWeather.setFont(smallFont);
      gbm2.add(0, 100, 1, 1, 0, 1, normWeather);
      // The normal temperature defaults to 65 in fahrenheit.
      tempEditor = new TemperatureEditor(65, BUnit.getUnit("fahrenheit"), parent.lex);
      gbm2.add(100, 100, 1, 1, 1, 1, tempEditor);
      panel2.setBorder(BorderFactory.createTitledBorder(parent.lex.getText("normalization")));

      c.gridx = 0;
      c.gridy = y++;
      gridbag.setConstraints(panel2, c);


      JLabel filler = new JLabel("");
      add(filler);
      c.weighty = 100;
      c.gridx = 0;
      c.gridy = y++;
      gridbag.setConstraints(filler, c);

      // Ends the window in which combo changes come from construction rather than the user.
      initializing = false;
    }


    public boolean useCalculated()
    {
      // Only index 0 counts as calculated. Index 1, or no selection (-1), returns false.
      if (useCalculatedChoice.getSelectedIndex() == 0)
        return true;
      return false;
    }

    public void setUseCalculated(boolean useCalculated)
    {
      // initializing is true while the combo changes here, so listeners can tell a programmatic
      // change from a user one.
      initializing = true;
      if (useCalculated)
        useCalculatedChoice.setSelectedIndex(0);
      else
        useCalculatedChoice.setSelectedIndex(1);
      initializing = false;
    }

    public String getBillingCycle()
    {
      // Builds a fixed three-letter English month plus the year text exactly as typed, which
      // setBillingCycle parses back. An index outside 0 to 11 falls back to "Jan".
      String billingCycle = "Jan" + billYearField.getText();
  
      switch (billMonthChoice.getSelectedIndex())
      {
        case 0:
          billingCycle = "Jan" + billYearField.getText();
          break;

        case 1:
          billingCycle = "Feb" + billYearField.getText();
          break;

        case 2:
          billingCycle = "Mar" + billYearField.getText();
          break;

        case 3:
          billingCycle = "Apr" + billYearField.getText();
          break;

        case 4:
          billingCycle = "May" + billYearField.getText();
          break;

        case 5:
          billingCycle = "Jun" + billYearField.getText();
          break;

        case 6:
          billingCycle = "Jul" + billYearField.getText();
          break;

        case 7:
          billingCycle = "Aug" + billYearField.getText();
          break;

        case 8:
          billingCycle = "Sep" + billYearField.getText();
          break;

        case 9:
          billingCycle = "Oct" + billYearField.getText();
          break;

        case 10:
          billingCycle = "Nov" + billYearField.getText();
          break;

        case 11:
          billingCycle = "Dec" + billYearField.getText();
          break;

        default:
          break;
      }
      return billingCycle;
    }

    public void setBillingCycle(String billingCycle)
    {
      if (billingCycle == null)
        return;

      // Needs at least three characters, or substring throws StringIndexOutOfBoundsException. The
      // rest of the string becomes the year text.
      String billingCycleString = billingCycle.substring(0, 3);
      String billingcycleYear = billingCycle.substring(3);
  
      // An unrecognized prefix leaves index 0, so the first month is selected.
      int index = 0;
  
      if (billingCycleString.equals("Jan"))
      {
        index = 0;
      }
      else if (billingCycleString.equals("Feb"))
      {
        index = 1;
      }
      else if (billingCycleString.equals("Mar"))
      {
        index = 2;
      }
      else if (billingCycleString.equals("Apr"))
      {
        index = 3;
      }
      else if (billingCycleString.equals("May"))
      {
        index = 4;
      }
      else if (billingCycleString.equals("Jun"))
      {
        index = 5;
      }
      else if (billingCycleString.equals("Jul"))
      {
        index = 6;
      }
      else if (billingCycleString.equals("Aug"))
      {
        index = 7;
      }
      else if (billingCycleString.equals("Sep"))
      {
        index = 8;
      }
      else if (billingCycleString.equals("Oct"))
      {
        index = 9;
      }
      else if (billingCycleString.equals("Nov"))
      {
        index = 10;
      }
      else if (billingCycleString.equals("Dec"))
      {
        index = 11;
      }

      billMonthChoice.setSelectedIndex(index);
      billYearField.setText(billingcycleYear);
    }

    public int getNumBillingCycles()
    {
      return numCyclesField.getIntValue();
    }

    public void setNumBillingCycles(int cycles)
    {
      numCyclesField.setText(Integer.toString(cycles));
    }

    public String getBillCycleLabel()
    {
      // Uses the localized combo text, unlike the fixed abbreviations in getBillingCycle, and
      // feeds the chart subtitle.
      return billMonthChoice.getSelectedItem() + " " + billYearField.getText();
    }

    public String getChartTitle()
    {
      // Returns the localized text of the selected cost-values entry, which setChartTitle appends
      // to the report name.
      return (String)useCalculatedChoice.getSelectedItem();
    }


    public int getNormalization()
    {
      // Bit flags: 2 is floor area and 4 is degree-day. Both selected gives 6, and neither gives
      // 0.
      int normalization = 0;
      if (normFloorArea.isSelected())
        normalization |= 2;
      if (normWeather.isSelected())
        normalization |= 4;
      return normalization;
    }

    public void setNormalization(int normalization)
    {
      // Only bits 2 and 4 are read, and any other bits are ignored.
      normFloorArea.setSelected((normalization & 2) != 0);
      normWeather.setSelected((normalization & 4) != 0);
    }

    public double getNormalTemperature()
    {
      return tempEditor.getValue();
    }

    public void setNormalTemperature(double normalTemperature)
    {
      tempEditor.setValue(normalTemperature);
    }

    public BUnit getNormalTemperatureUnit()
    {
      return tempEditor.getUnit();
    }

    public void setNormalTemperatureUnit(BUnit u)
    {
      tempEditor.setUnit(u);
    }

    public String getBaselineBillingCycle()
    {
      // Same format as getBillingCycle, built from the baseline month and year fields.
      String billingCycle = "Jan" + baselineBillYearField.getText();
  
      switch (baselineBillMonthChoice.getSelectedIndex())
      {
        case 0:
          billingCycle = "Jan" + baselineBillYearField.getText();
          break;

        case 1:
          billingCycle = "Feb" + baselineBillYearField.getText();
          break;

        case 2:
          billingCycle = "Mar" + baselineBillYearField.getText();
          break;

        case 3:
          billingCycle = "Apr" + baselineBillYearField.getText();
          break;

        case 4:
          billingCycle = "May" + baselineBillYearField.getText();
          break;

        case 5:
          billingCycle = "Jun" + baselineBillYearField.getText();
          break;

        case 6:
          billingCycle = "Jul" + baselineBillYearField.getText();
          break;

        case 7:
          billingCycle = "Aug" + baselineBillYearField.getText();
          break;

        case 8:
          billingCycle = "Sep" + baselineBillYearField.getText();
          break;

        case 9:
          billingCycle = "Oct" + baselineBillYearField.getText();
          break;

        case 10:
          billingCycle = "Nov" + baselineBillYearField.getText();
          break;

        case 11:
          billingCycle = "Dec" + baselineBillYearField.getText();
          break;

        default:
          break;
      }
      return billingCycle;
    }

    public void setBaselineBillingCycle(String billingCycle)
    {
      if (billingCycle == null)
        return;

      // Same parsing rules as setBillingCycle, applied to the baseline fields.
      String billingCycleString = billingCycle.substring(0, 3);
      String billingcycleYear = billingCycle.substring(3);
  
      int index = 0;
  
      if (billingCycleString.equals("Jan"))
      {
        index = 0;
      }
      else if (billingCycleString.equals("Feb"))
      {
        index = 1;
      }
      else if (billingCycleString.equals("Mar"))
      {
        index = 2;
      }
      else if (billingCycleString.equals("Apr"))
      {
        index = 3;
      }
      else if (billingCycleString.equals("May"))
      {
        index = 4;
      }
      else if (billingCycleString.equals("Jun"))
      {
        index = 5;
      }
      else if (billingCycleString.equals("Jul"))
      {
        index = 6;
      }
      else if (billingCycleString.equals("Aug"))
      {
        index = 7;
      }
      else if (billingCycleString.equals("Sep"))
      {
        index = 8;
      }
      else if (billingCycleString.equals("Oct"))
      {
        index = 9;
      }
      else if (billingCycleString.equals("Nov"))
      {
        index = 10;
      }
      else if (billingCycleString.equals("Dec"))
      {
        index = 11;
      }

      baselineBillMonthChoice.setSelectedIndex(index);
      baselineBillYearField.setText(billingcycleYear);
    }

    public boolean getApplyBaseline()
    {
      return showBaseline.isSelected();
    }

    public void setApplyBaseline(boolean applyBaseline)
    {
      showBaseline.setSelected(applyBaseline);
    }

    public String getBaselineBillCycleLabel()
    {
      return baselineBillMonthChoice.getSelectedItem() + " " + baselineBillYearField.getText();
    }


    private XpComboBox useCalculatedChoice;
    /**
     * Public so that startApplication and stopApplication can read and write the bill-period
     * widgets directly.
     */
    public XpComboBox billMonthChoice;
    public EasTextField billYearField;
    public NumberTextField numCyclesField;
    /**
     * Raised while the constructor or setUseCalculated change the widgets in code.
     */
    boolean initializing;
    private JCheckBox normFloorArea;
    private JCheckBox normWeather;
    private TemperatureEditor tempEditor;
    public JCheckBox showBaseline;

    public XpComboBox baselineBillMonthChoice;
    public EasTextField baselineBillYearField;

    final private CostContribution parent; // EnclosingClass.this
  }


  /**
   * Utility for loading a class.
   */
  static Class loadClass(String className)
  {
    try
    {
      // ClassNotFoundException is rethrown as NoClassDefFoundError, an Error, so callers need no
      // try block.
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  
  /**
   * Indicates whether or not report is running.
   */
  private volatile boolean reportRunning = false;
  
  /**
   * Holds the item from the latest popup, and popupItemSelected matches against it.
   */
  private JMenuItem viewRatesMenuItem = null;

  /**
   * Class objects filled on first use by the lookups above and shared by every instance.
   */
  static Class reportInputClass;
  static Class dataPointClass;
  static Class meterInputItemClass;

  /**
   * Shared between the report and ProgressThread, which replaces series and updates chart and
   * table after each run.
   */
  Chart chart;
  EasTable table;
  private Config config;
  CostContributionSeries series;

  /**
   * Lexicon keys in month order. A combo index here matches the month abbreviation that
   * getBillingCycle maps it to.
   */
  private static final String[] billMonthChoices = { "january.short", "february.short", "march.short", "april.short", "may.short",          "june.short", "july.short", "august.short", "september.short", "october.short", "november.short", "december.short" };
}

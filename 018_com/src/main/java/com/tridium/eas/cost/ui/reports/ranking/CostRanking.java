/*
 * Builds a cost ranking report inside the EAS applet. A Config panel collects the settings:
 * highest or lowest order, result size, cost component, calculated or actual values, bill period,
 * baseline period and normalization. runReport snapshots those settings and the input list into
 * CostRankingParameters. A ProgressThread then loads a CostRankingSeries behind a ProgressMonitor
 * and, on success, updates the chart title, the subtitle and the cost component choices. The bill
 * period and baseline choices are copied into the global fields on stop and restored on start, and
 * the input list popup can show the rates attached to a meter.
 */
package com.tridium.eas.cost.ui.reports.ranking;

import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.Meter;
import com.tridium.eas.cost.rate.RateHistory;
import com.tridium.eas.cost.rate.RateLink;
import com.tridium.eas.cost.report.ReconciliationReport;
import com.tridium.eas.cost.ui.CostInputListModel;
import com.tridium.eas.cost.ui.EasCostClient;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.chart.Chart;
import com.tridium.eas.ui.chart.ChartColorCellRenderer;
import com.tridium.eas.ui.chart.ChartColors;
import com.tridium.eas.ui.chart.ChartModel;
import com.tridium.eas.ui.inputlist.InputListItem;
import com.tridium.eas.ui.inputlist.InputListItemPopup;
import com.tridium.eas.ui.reports.EasReport;
import com.tridium.eas.ui.reports.EasReportTable;
import com.tridium.eas.ui.reports.InputItemSet;
import com.tridium.eas.ui.reports.MeterInputItem;
import com.tridium.eas.ui.reports.ReportFilterTreeModel;
import com.tridium.eas.ui.reports.ReportInput;
import com.tridium.eas.ui.reports.ReportInputItem;
import com.tridium.eas.ui.reports.ReportParameters;
import com.tridium.eas.ui.widgets.EasTable;
import com.tridium.eas.ui.widgets.EasTextField;
import com.tridium.eas.ui.widgets.FilterTreeNode;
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
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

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

/**
 * Each UI piece (chart, table, config) is created lazily by its getter and then reused. The
 * config, input list and chart state all hang off this one instance, which ProgressThread also
 * updates.
 */
public class CostRanking extends EasReport
{

  /**
   * The same string is returned by getId and is the lexicon key that getName translates into the
   * display name.
   */
  public static final String TEMPLATE_ID = "costRank";


   public String getName()
   {
      return lex.getText(TEMPLATE_ID);
   }

   public String getId()
   {
     return TEMPLATE_ID;
   }

    /**
     * Replaced each time addInputListPopupItems runs. popupItemSelected compares against it by
     * reference, so only the most recently created item triggers the rates dialog.
     */
    private JMenuItem viewRatesMenuItem = null;

    /**
     * Set by runReport and cleared by ProgressThread on another thread. Being volatile, a clear
     * made by the worker is seen by the next runReport call.
     */
    private volatile boolean reportRunning = false;


    /**
     * Lexicon keys for the built-in cost components. Their order defines combo indexes 0 to 8,
     * which getCostComponent, setCostComponent and setCostComponentList map to
     * ReconciliationReport constants by position, so reordering this array changes which component
     * is reported.
     */
    static private final String[] costComponentChoices =
      {"totalCost", "miscCost", "categoryConsumption", "categoryDemand", "categoryOther",
       "categoryUserDef1", "categoryUserDef2", "categoryUserDef3", "categoryUserDef4" };

    /**
     * Lexicon keys for the twelve month labels. Index n here is the month index used by the combo
     * boxes and by the "Jan".."Dec" switch in getBillingCycle.
     */
    static private final String[] billMonthChoices =
    {"january.short", "february.short", "march.short", "april.short",
     "may.short", "june.short", "july.short", "august.short",
     "september.short", "october.short", "november.short",
     "december.short"};


   protected void startApplication()
   {
       super.startApplication();

       // The saved globals are restored only when the applet has no reportName parameter. A month
       // or cycle count of -1, or a null year, is skipped so the constructor defaults stay.
       // showBaseline is always overwritten with the saved flag.
       if (getParameter("reportName", null) == null)
       {
          if (globalBillPeriodMonth > -1)
          {
             config.billMonthChoice.setSelectedIndex(globalBillPeriodMonth);
          }
          if (globalBillPeriodYear != null)
          {
             config.billYearField.setText(globalBillPeriodYear);
          }
          if (globalConsecutiveBillCycles > -1)
          {
             config.numCyclesField.setText(globalConsecutiveBillCycles);
          }
          config.showBaseline.setSelected(globalShowBaseline);

          if (globalBaselineBillPeriodMonth > -1)
          {
             config.baselineBillMonthChoice.setSelectedIndex(globalBaselineBillPeriodMonth);
          }
          if (globalBaselineBillPeriodYear != null)
          {
             config.baselineBillYearField.setText(globalBaselineBillPeriodYear);
          }

       }
   }
   
   protected void stopApplication()
   {
       super.stopApplication();

       // Captures the current bill period and baseline widgets so the next startApplication can
       // put them back. getSelectedIndex gives -1 when nothing is selected, and startApplication
       // then skips that value.
       globalBillPeriodMonth = config.billMonthChoice.getSelectedIndex();
       globalBillPeriodYear = config.billYearField.getText();
       globalConsecutiveBillCycles = config.numCyclesField.getIntValue();
       
       globalShowBaseline = config.showBaseline.isSelected();
       globalBaselineBillPeriodMonth = config.baselineBillMonthChoice.getSelectedIndex();
       globalBaselineBillPeriodYear= config.baselineBillYearField.getText();
       
   }


   protected JComponent getReportContent()
   {
     // A fresh CostInputListModel is installed on every call, but the chart is built only once and
     // told to report its status to this report.
     getInputList().setModel(new CostInputListModel(lex));
     if (chart == null)
     {
       chart = new Chart(lex);
       chart.setChartStatus(this);
     }
     return chart;
   }

   protected JComponent getReportDetails()
   {
     if (table == null)
     {
       // The details table is created on the first call only, and later calls reuse the same
       // scroll pane.
       table = new EasReportTable(new CostRankingTableModel(lex), false, lex);
     }
     return table.getScrollPane();
   }

   protected JComponent getReportConfig()
   {
     if (config == null)
     {
       // Created once and kept. Most report methods reach the widgets through this instance, so it
       // must exist before parameters are read or written.
       config = new Config(this);
     }
     return config;
   }

    protected void initReport()
    {
      // Needs chart to exist already, which getReportContent ensures. The model title comes from
      // getName, so it uses whatever lexicon is set when this method starts; lex is reassigned
      // from BEasApplet only afterwards.
      ChartModel model = new ChartModel();
      model.setTitle(getName());
      chart.setModel(model);

      lang = getParameter("lang", "en");
      lex = BEasApplet.lex;
    }

   public boolean allowLoadUserObject(Class c)
   {
     // Resolves the DataPoint class by name on first use and caches it in the static field. Any
     // user object assignable to it is refused, and every other class falls through to the
     // superclass rule.
     if (dataPointClass == null) dataPointClass =  classForName("com.tridium.eas.api.DataPoint");
     if (dataPointClass.isAssignableFrom(c))
     {
       return false;
     }

     return super.allowLoadUserObject(c);
   }

   static Class dataPointClass = null;
   static Class meterInputItemClass = null;

   /**
    * Lazily resolves and caches MeterInputItem as the input item type. classForName throws
    * NoClassDefFoundError if the class is absent.
    */
   public Class getInputItemClass()
   {
      if (meterInputItemClass == null) meterInputItemClass =  classForName("com.tridium.eas.ui.reports.MeterInputItem");
      return meterInputItemClass;
   }

   public ReportParameters createEmptyParameters()
   {
     // A parameter object with only a lexicon, for callers that fill it in themselves.
     return new CostRankingParameters(lex);
   }

    public ReportParameters getReportParameters(boolean errorCheck)
    {
        // Reads every Config widget and the current input list at call time into a new
        // CostRankingParameters. The argument order must match that constructor. errorCheck is not
        // consulted here. The three data cleanse values come from the report itself, not from
        // Config.
        return new CostRankingParameters(getInputList().getModel().getInputs(),
                   config.getOrder(), config.getResultSize(),
                   config.getCostComponent(), config.useCalculated(),
                   config.getBillingCycle(), config.getNumBillingCycles(),
                   config.getNormalization(), config.getNormalTemperature(), config.getNormalTemperatureUnit(),
                   config.getApplyBaseline(), config.getBaselineColor(), config.getBaselineBillingCycle(),
                   lex, this.getDataCleanse(), this.getDataCleanseWindow(), this.getDataCleansePercentage());
    }


    public void setReportParameters(ReportParameters params)
    {
        // Pushes each saved value back into Config and the input list, and the cast requires a
        // CostRankingParameters. The setters for order, result size, cost component and calculated
        // flag raise Config.initializing while they change their widgets.
        CostRankingParameters p = (CostRankingParameters) params;
        config.setOrder(p.getOrder());
        config.setResultSize(p.getResultSize());
        config.setCostComponent(p.getCostComponent());
        config.setUseCalculated(p.useCalculated());
        config.setBillingCycle(p.getBillingCycle());
        config.setNumBillingCycles(p.getNumBillingCycles());
        getInputList().getModel().setInputs(p.getInputs());
        config.setNormalization(p.getNormalization());
        config.setNormalTemperature(p.getNormalTemperature());
        config.setNormalTemperatureUnit(p.getNormalTemperatureUnit());
        config.setApplyBaseline(p.getApplyBaseline());
        config.setBaselineColor(p.getBaselineColor());
        // The baseline cycle is restored only when the baseline is applied, so with the baseline
        // off the baseline month and year fields keep their current values.
        if (p.getApplyBaseline())
           config.setBaselineBillingCycle(p.getBaselineBillingCycle());
              
        this.setDataCleanse(p.getDataCleanse());
        this.setDataCleanseWindow(p.getDataCleanseWindow());
        this.setDataCleansePercentage(p.getDataCleansePercentage());

    }

    /**
     * Run the report in a background thread. If the input list is empty,
     * all meters in the tree are added to it and the parameters are
     * rebuilt from the current configuration.
     *
     * @param pIn
     */
    public void runReport(ReportParameters pIn)
    {
        // A run already in progress makes this call a no-op. The flag is set before ProgressThread
        // starts, so a second call made before that thread runs does not get through.
        if(reportRunning)
        {
            return;
        }

        // if the input list is empty, add all meters to it
        // and rebuild the params to match
        ReportParameters p = pIn;
        // Passed through to CostRankingSeries.load. It is true only when this call filled the
        // empty list from the tree.
        boolean inputsTruncated = false;
        if (getInputList().getModel().getInputs() == null || getInputList().getModel().getInputs().length <= 0)
        {
            // The incoming parameters were built from the empty list, so after every meter has
            // been added they are rebuilt from the now-filled input list and the current Config.
            addAllInputs();
            p = getReportParameters(false);
            inputsTruncated = true;
        }

        // The same report is passed as both the state owner and the ProgressMonitor parent. The
        // parameters must be a CostRankingParameters or the cast throws.
        ProgressThread progressThread = new ProgressThread(this, this, (CostRankingParameters)p, inputsTruncated);
        reportRunning = true;
        progressThread.start();

    }


    /**
     * Update input list with all meters in the tree.
     */
    private void addAllInputs()
    {
        // Leaves the input list unchanged if there is no tree or the tree has no root. The thread
        // then starts with the empty parameters.
        if (tree == null)
            return;

        // The model must be a ReportFilterTreeModel and the root a FilterTreeNode, otherwise the
        // casts throw.
        ReportFilterTreeModel treeModel = (ReportFilterTreeModel) tree.getModel();
        if (treeModel == null || treeModel.getRoot() == null)
            return;

        FilterTreeNode siteNode = (FilterTreeNode) treeModel.getRoot();
        addAllInputItems(siteNode);
    }

    /**
     * Add the input items of every meter node below startNode to the input list.
     */
    private void addAllInputItems(FilterTreeNode startNode)
    {
        // create new arrays that are large enough to hold all of these
        // elements
        int size = startNode.isLeaf() ? 1 : startNode.getChildCount() + 1;
        // The initial size is only a capacity hint; Vector grows as appendNodes adds deeper meter
        // nodes.
        Vector v = new Vector(size);

        appendNodes(startNode, v);

        size = v.size();
        FilterTreeNode[] nodes = new FilterTreeNode[size];
        v.copyInto(nodes);

        // Each meter node becomes its own InputItemSet, added with overwriteUnits true. A node
        // holding three items is named with its node text, while a single-item node gets a null
        // name, which addInputItemSet drops again.
        ReportFilterTreeModel treeModel = (ReportFilterTreeModel) tree.getModel();
        for (int i = 0; i < size; i++)
        {
            // get the list of InputItems (Meters) under this node
            ReportInputItem[] items = treeModel.getInputItems(nodes[i]);
            int itemCount = items == null ? 0 : items.length;
            String name = null;
            if (itemCount > 1) name = nodes[i].getNodeText();
            InputItemSet set = new InputItemSet(name, items);
            addInputItemSet(set, true);
        }

    }

    /**
     * Recursively collect into v every node, starting with startPoint,
     * whose user object is a Meter.
     */
    private void appendNodes(FilterTreeNode startPoint, Vector v)
    {
        // Walks the tree depth-first: a node is added before its children, and the walk continues
        // below meter nodes as well, so nested meters are collected too.
        Lexicon lex = BEasApplet.lex;

        if (startPoint.getUserObject() instanceof Meter) v.addElement(startPoint);

        if (!startPoint.isLeaf())
        {
            int childCount = startPoint.getChildCount();
            for (int i = 0; i < childCount; i++)
            {
                FilterTreeNode node = (FilterTreeNode) startPoint.getChildAt(i);
                appendNodes(node, v);
            }
        }
    }

    public void addInputListPopupItems(InputListItemPopup popup)
    {
        // A separator and the view-rates entry are appended after whatever the popup already
        // holds.
        viewRatesMenuItem = new JMenuItem(lex.getText("viewAttachedRates"));
        popup.addSeparator();
        popup.add(viewRatesMenuItem);
    }

    /**
     * Handle popup menu selection: show the rates attached to the
     * selected meter.
     */
    public void popupItemSelected(JMenuItem

        selectedItem, InputListItem
        listItem)
    {
        // Only the view-rates item is handled here, and only when a list item is given. Any other
        // popup choice is ignored.
        if (selectedItem == viewRatesMenuItem && listItem != null)
        {
            ReportInput reportInput = listItem.getInput();
            if (reportInput == null || reportInput.getInputItemCount() <= 0)
            {
                return;
            }
            // For a list with several points, the first selected child row is used. If none is
            // selected, the index stays 0, so the first point is used.
            int selected = 0;
            if (reportInput.getInputItemCount() > 1)
            {
                // find first selected child item of point list (find effective point)
                for (int childIndex = 0; childIndex < reportInput.getInputItemCount(); childIndex++)
                {
                    if (listItem.isRowSelected(childIndex))
                    {
                        selected = childIndex;
                        break;
                    }
                }
            }

            // The cast requires the chosen input item to be a MeterInputItem, which matches
            // getInputItemClass.
            MeterInputItem item = (MeterInputItem) reportInput.getInputItem(selected);
            Meter meter = item.getMeter();
            if (meter == null)
            {
                return;
            }

            int conId = meter.getId();
            String conName = "meter" + conId;
            try
            {
                // Fetches the rate history over the session. Any exception from the fetch or from
                // building the message is printed and no dialog is shown.
                RateHistory rates = EasCostClient.retrieveRateHistory(getSession(), conId);
                StringBuffer msg = new StringBuffer();
                // A null history, null links or an empty link array all produce the "no attached
                // rates" text. Otherwise one indented line is written per link, for example two
                // links A and B give the header line followed by "    A" and "    B". The site
                // prefix is included only when the meter has a site.
                if (rates == null || rates.getRateLinks() == null || rates.getRateLinks().length <= 0)
                {
                    msg.append(lex.getText("noAttachedRates") + ": \n    " +
                               (meter.getSite() == null ? "" : (meter.getSite().getName() + ": ")) +
                               meter.getName());
                }
                else
                {
                    msg.append(lex.getText("ratesAttached") + " " +
                               (meter.getSite() == null ? "" : (meter.getSite().getName() + ": ")) +
                               meter.getName() + "\n");
                    RateLink[] rateLinks = rates.getRateLinks();
                    for (int i = 0; i < rateLinks.length; i++)
                    {
                        msg.append("    " + rateLinks[i].getName() + "\n");
                    }
                }
                JOptionPane.showMessageDialog(this, msg.toString(), lex.getText("viewAttachedRates"),
                                              JOptionPane.INFORMATION_MESSAGE);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    public void addInputItemSet(InputItemSet set, boolean overwriteUnits)
    {
        ReportInputItem[] items = set.getInputItems();

        BUnit unit = null;
        // If the set is empty, items[0] throws, the exception is printed and unit stays null. The
        // unit of the first item stands for the whole input.
        try{unit = items[0].getUnit();}catch(Exception e){e.printStackTrace();}
        // A single-item input carries no group name, so it shows as that item alone, while
        // multi-item sets keep the set's name.
        String name = items.length  == 1 ? null : set.getName();
        Lexicon lex = BEasApplet.lex;

        ReportInput reportInput = new ReportInput(name, unit, items, lex);

        // The result of addInput is not used; rejected inputs are silently dropped.
        boolean added = addInput(reportInput, overwriteUnits);
    }

    /**
     * Return a Pageable containing the full set of report data
     * available in tabular form.
     * <p/>
     * Subclass implementation must return a non-null value if
     * isRunReportEnabled() == true
     */
    protected Pageable getPageable(PageFormat format)
    {
        // When running is not enabled, an empty Book is returned. Otherwise the chart is the first
        // printable, followed by each table page printer in the order the table returns them.
        Book tabular = new Book();
        if (isRunReportEnabled())
        {
            tabular.append(chart, format);

            List tables = table.getPagePrinters(format);
            for (Iterator it = tables.iterator(); it.hasNext();)
            {
                tabular.append((Printable) it.next(), format);
            }
        }
        return tabular;
    }

    public void buttonPressed(JButton button)
    {
        if (button == runButton)
        {
            // The wait cursor set here is reset by ProgressThread when it finishes. If a run is
            // already in progress, runReport returns at once and the running thread resets the
            // cursor.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            runReport(getReportParameters(false));
        }
        else if (button == zoomOutButton)
        {
            // Other buttons not handled here go to the superclass.
            chart.zoomOut();
        }
        else
        {
            super.buttonPressed(button);
        }
    }

    public void buttonToggled(JToggleButton button, boolean down)
    {
      // Only the grid toggle is handled locally and maps the pressed state straight to grid
      // visibility.
      if (button == toggleGrid)
      {
        chart.setShowGrid(down);
      }
      else
      {
        super.buttonToggled(button, down);
      }
    }

    /**
     * Config calls this to revalidate the split pane after it changes the cost component choices.
     */
    private JSplitPane getMainSplit2()
    {
        return getMainSplit();
    }


    /**
     * Update chart console title to reflect the current title in the Config
     * object.
     */
    final void setChartTitle()
    {
        // For example, with total cost and calculated values the title reads the report name, " -
        // ", then the total cost label followed by the calculated label in parentheses.
        chart.setTitle(getName() + " - " + config.getChartTitle());
    }


    /**
     * Shared with ProgressThread and Config through the enclosing instance. series is replaced by
     * a new CostRankingSeries on every run.
     */
    EasTable table;
    Chart chart;
    private Config config;
    CostRankingSeries series;
    private static class ProgressThread extends Thread
    {

        /**
         * runReport passes the same CostRanking as both ranking and report. ranking is used for
         * state and widgets, and report is the ProgressMonitor parent.
         */
        public ProgressThread(CostRanking ranking, CostRanking report,
                              CostRankingParameters p, boolean inputsTruncated)
        {
            // The named thread makes the worker easy to spot in thread dumps.
            super("CostRankingProgress");
            this.ranking = ranking;
            this.report = report;
            this.params = p;
            this.truncateInputList = inputsTruncated;
        }

        // marks the report as running while the series is loaded
        public void run()
        {
            // Every exit path below, cancelled, failed and completed, restores the default cursor and clears
            // reportRunning. Any new exit path must do the same, or runReport will keep returning
            // immediately.
            ranking.reportRunning = true;
            ranking.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // The labels come from the live Config widgets, not from params. With 3 cycles the
            // first line is "3", the cycles text and the selected month label and year. The
            // baseline line reuses the same cycle count with the baseline month and year.
            String subtitle =
                    String.valueOf(params.getNumBillingCycles()) + " "
                        + ranking.lex.getText("costCycles") + " "
                        + ranking.config.getBillCycleLabel();
                        

            if(params.getApplyBaseline())
            {
                subtitle += "\n(" + ranking.lex.getText("baseline") + ": ";
                subtitle += String.valueOf(params.getNumBillingCycles()) + " "
                        + ranking.lex.getText("costCycles") + " "
                        + ranking.config.getBaselineBillCycleLabel() + ")";
            }
            
            // load data into series
            ranking.series = new CostRankingSeries(params, ranking.lex);
            // The monitor range is 1 to 100 and starts at 1. It pops up only if load is still
            // running after about 500 ms and would take long enough.
            ProgressMonitor progressMonitor =
                    new ProgressMonitor(report, ranking.lex.getText("costComputationProgress"), "", 1, 100);
            progressMonitor.setProgress(1);
            progressMonitor.setMillisToDecideToPopup(500);
            try
            {
                // This call does the actual work on this thread. The series receives the input
                // list and the monitor so it can report progress and notice cancellation.
                ranking.series.load(ranking.getSession(), ranking.getInputList(),
                             progressMonitor, truncateInputList);
            }
            catch (RuntimeException e)
            {
                // A failure closes the monitor and releases the running flag before the exception
                // is rethrown, so the thread still ends with the error.
                progressMonitor.close();
                ranking.setCursor(Cursor.getDefaultCursor());
                ranking.reportRunning = false;
                throw e;
            }

            // Cancellation is checked only after load returns. A cancelled run leaves the chart
            // title, subtitle and component list as they were.
            if (progressMonitor.isCanceled())
            {
                ranking.setCursor(Cursor.getDefaultCursor());
                ranking.reportRunning = false;
                return;
            }
            progressMonitor.close();

                 // everything was good, set chart params and get out of here.
            ranking.setChartTitle();
            // Set only after a load that completed and was not cancelled.
            ranking.chart.setSubtitle(subtitle);
            // Rebuilds the component combo from the loaded series and reselects the series'
            // component, which may add component names beyond the nine built-ins.
            ranking.config.setCostComponentList(ranking.series.getComponentList(), ranking.series.getCostComponent());
            ranking.setCursor(Cursor.getDefaultCursor());
            ranking.reportRunning = false;

        }

        /**
         * Set once by the constructor and read only by run.
         */
        private CostRanking report;
        private CostRankingParameters params;
        private boolean truncateInputList;
        private final CostRanking ranking;
    }

    /**
     * Report configuration panel.  ReportParameters consists of the set of
     * parameters shown in the Config panel, along with the input point list.
     * <p/>
     *
     */
    static class Config extends JComponent
    {
        /**
         * True while the constructor or a setter changes widgets from code. The listener classes
         * receive this Config, so they can see it.
         */
        boolean initializing = false;
        /**
         * Gives access to the lexicon and the split pane from this static nested class.
         */
        final CostRanking ranking;

        private XpComboBox orderChoice, dpChoice, useCalculatedChoice, baselineColorCombo;
        private NumberTextField sizeField;
        /**
         * Public because startApplication and stopApplication read and write them directly.
         */
        public XpComboBox billMonthChoice, baselineBillMonthChoice;
        public EasTextField billYearField, baselineBillYearField;
        public JCheckBox showBaseline;
        public NumberTextField numCyclesField;
        /**
         * These back the normalization flags and the degree-day base temperature returned by the
         * getters below.
         */
        private JCheckBox normFloorArea, normWeather;
        private TemperatureEditor tempEditor;

        public Config(CostRanking ranking)
        {
            this.ranking = ranking;

            initializing = true;

            // Sets the report's lexicon here, since the constructor uses it for every label before
            // initReport runs.
            ranking.lex = BEasApplet.lex;

            // The labels keep the table font's style but use the theme's text font name at size
            // 10.
            Font labelFont = UIManager.getFont("Table.font");
            Font font = new Font(Theme.widget().getTextFont().getName(),
               labelFont.getStyle(), 10);

            GridBagLayout gbLayout = new GridBagLayout();
            GridBagConstraints gbConstraints = new GridBagConstraints();
            setLayout(gbLayout);

            // The four titled panels are stacked in column 0, one row each, with verticalPos
            // giving the next row and horizontal fill making each panel span the full width.
            int verticalPos = 0;
            Insets defaultInsets = new Insets(0, 0, 0, 0);
            gbConstraints.insets = defaultInsets;
            gbConstraints.weightx = 100.0;
            gbConstraints.weighty = 0.0;
            gbConstraints.gridwidth = 1;
            gbConstraints.gridheight = 1;
            gbConstraints.gridx = 0;
            gbConstraints.gridy = 0;
            gbConstraints.anchor = GridBagConstraints.NORTHWEST;
            gbConstraints.fill = GridBagConstraints.HORIZONTAL;

// ranking panel
            JPanel panel = new JPanel(false);
            panel.setBorder(BorderFactory.createTitledBorder(ranking.lex.getText("ranking")));

            // cellty is the row inside the current panel. It is advanced after the last widget of
            // each row.
            int cellty = 0;
            GridBagManager mgr = new GridBagManager(panel);
            Insets insets = new Insets(0, 0, 4, 2);
            mgr.insets(insets);
            mgr.anchor(GridBagConstraints.WEST);

            JLabel label = new JLabel(ranking.lex.getText("order"));
            label.setFont(font);
            mgr.add(0, 100, 1, 1, 0, cellty, label);

            // Index 0 is highest and index 1 is lowest, which getOrder returns as the ordering
            // value.
            orderChoice = new XpComboBox();
            orderChoice.addActionListener(new CostRankingConfigOrderActionListener(this, ranking));
            orderChoice.setFont(font);
            orderChoice.addItem(ranking.lex.getText("highest"));
            orderChoice.addItem(ranking.lex.getText("lowest"));
            mgr.add(100, 100, 1, 1, 1, cellty++, orderChoice);

            label = new JLabel(ranking.lex.getText("resultSize"));
            label.setFont(font);
            mgr.add(0, 100, 1, 1, 0, cellty, label);

            // The result size field rejects negatives and defaults to 10. Its listeners react to
            // keys and to focus changes.
            sizeField = new NumberTextField(3, true);
            sizeField.addKeyListener(new CostRankingConfigResultSizeKeyListener(this, ranking));
            sizeField.addFocusListener(new CostRankingConfigResultSizeFocusListener(this, ranking));
            sizeField.setAllowNegative(false);
            mgr.add(100, 100, 1, 1, 1, cellty++, sizeField);
            sizeField.setFont(font);
            sizeField.setText("10");

            label = new JLabel(ranking.lex.getText("costComponent"));
            label.setFont(font);
            mgr.add(0, 100, 1, 1, 0, cellty, label);

            // Filled with the translated labels of costComponentChoices in the same order, so
            // indexes 0 to 8 line up with the switch in getCostComponent.
            dpChoice = new XpComboBox();
            dpChoice.addActionListener(new CostRankingConfigCostComponentActionListener(this, ranking));
            dpChoice.setFont(font);
            for (int i = 0; i < costComponentChoices.length; i++)
            {
               dpChoice.addItem(ranking.lex.getText(costComponentChoices[i]));
            }
            mgr.add(100, 100, 1, 1, 1, cellty++, dpChoice);

            label = new JLabel(ranking.lex.getText("useCostValues"));
            label.setFont(font);
            mgr.add(0, 100, 1, 1, 0, cellty, label);

            // Index 0 means calculated and index 1 means actual, as read by useCalculated and
            // written by setUseCalculated.
            useCalculatedChoice = new XpComboBox();
            useCalculatedChoice.addActionListener(new CostRankingConfigUseCalculatedActionListener(this, ranking));
            useCalculatedChoice.setFont(font);
            useCalculatedChoice.addItem(ranking.lex.getText("calculated"));
            useCalculatedChoice.addItem(ranking.lex.getText("actual"));
            
            mgr.add(100, 100, 1, 1, 1, cellty++, useCalculatedChoice);

            add(panel);  // end ranking panel

            gbConstraints.gridy = verticalPos++;
            gbLayout.setConstraints(panel, gbConstraints);


// new time period panel

            JPanel tpPanel = new JPanel(false);
            tpPanel.setBorder(BorderFactory.createTitledBorder(ranking.lex.getText("billPeriod")));

           // get default for month choice combo box.
            EasLocalTime d = EasLocalTime.getCurrentTime();
            // getMonth is used as a zero-based index into the twelve month items, so 0 is the
            // first month.
            int selectedMonth = d.getMonth();
            int selectedYear = d.getYear();
            // Just default to the previous month always
            if (selectedMonth == 0)
            {
               // Wraps from the first month back to the last month of the previous year. For
               // example, index 0 in year Y becomes index 11 in year Y-1, while index 4 simply
               // becomes 3.
               selectedMonth = 11;
               selectedYear--;
            }
            else
            {
               selectedMonth--;
            }

            cellty = 0;
            mgr = new GridBagManager(tpPanel);
            mgr.insets(insets);
            mgr.anchor(GridBagConstraints.EAST);

            billMonthChoice = new XpComboBox();
            billMonthChoice.setFont(font);
            for (int i = 0; i < billMonthChoices.length; i++)
            {
               billMonthChoice.addItem(ranking.lex.getText(billMonthChoices[i]));
            }
            
            mgr.add(0, 100, 1, 1, 0, cellty, billMonthChoice);
            // Selected only after the twelve items have been added, because selecting an index
            // that does not exist yet would fail.
            billMonthChoice.setSelectedIndex(selectedMonth);

            billYearField = new EasTextField(4, 5);
            mgr.anchor(GridBagConstraints.WEST);
            mgr.add(100, 100, 1, 1, 1, cellty++, billYearField);
            billYearField.setFont(font);
            billYearField.setText(String.valueOf(selectedYear));

            label = new JLabel(ranking.lex.getText("consecutiveBillingCycles"));
            label.setFont(font);
            mgr.add(0, 100, 2, 1, 0, cellty, label);

            numCyclesField = new NumberTextField(3, true);
            numCyclesField.setAllowNegative(false);
            mgr.add(100, 100, 1, 1, 2, cellty++, numCyclesField);
            numCyclesField.setFont(font);
            // The default is one billing cycle.
            numCyclesField.setText("1");

            add(tpPanel);  // end new time period panel

            gbConstraints.gridy = verticalPos++;
            gbLayout.setConstraints(tpPanel, gbConstraints);
          
           // baseline panel
            JPanel baseLinePanel = new JPanel(false);
            baseLinePanel.setBorder(BorderFactory.createTitledBorder(ranking.lex.getText("baseline")));

            // The baseline defaults to the same month one year before the bill period, for example
            // bill month index 3 in year Y gives a baseline at index 3 in year Y-1.
            selectedYear--;
            cellty = 0;
            mgr = new GridBagManager(baseLinePanel);
            mgr.insets(insets);
            mgr.anchor(GridBagConstraints.WEST);

            showBaseline = new JCheckBox(ranking.lex.getText("showBaseline"));
            showBaseline.setFont(font);
            mgr.add(0, 100, 2, 1, 0, cellty, showBaseline);

            baselineColorCombo = new XpComboBox();
            baselineColorCombo.setFont(font);
            baselineColorCombo.setRenderer(new ChartColorCellRenderer());
            int len = ChartColors.getColorCount();
            // Each item is a color index shown as a swatch by ChartColorCellRenderer. The selected
            // index defaults to len - 1, the last color, and getBaselineColor returns that index.
            for (int i = 0; i < len; i++) baselineColorCombo.addItem(new Integer(i));
            // default to the last color
            baselineColorCombo.setSelectedIndex(Math.max(len - 1, 0));
            mgr.add(100, 100, 2, 1, 2, cellty++, baselineColorCombo);

                                  
            mgr.anchor(GridBagConstraints.EAST);

            baselineBillMonthChoice = new XpComboBox();
            baselineBillMonthChoice.setFont(font);
            for (int i = 0; i < billMonthChoices.length; i++)
            {
               baselineBillMonthChoice.addItem(ranking.lex.getText(billMonthChoices[i]));
            }
            mgr.add(0, 100, 1, 1, 0, cellty, baselineBillMonthChoice);
            baselineBillMonthChoice.setSelectedIndex(selectedMonth);

            baselineBillYearField = new EasTextField(4, 5);
            mgr.anchor(GridBagConstraints.WEST);
            mgr.add(100, 100, 1, 1, 1, cellty++, baselineBillYearField);
            baselineBillYearField.setFont(font);
            baselineBillYearField.setText(String.valueOf(selectedYear));

            add(baseLinePanel);  // end baseline panel

            gbConstraints.gridy = verticalPos++;
            gbLayout.setConstraints(baseLinePanel, gbConstraints);


// normalization panel

            JPanel normPanel = new JPanel(false);
            int normty = 0;
            GridBagManager norm = new GridBagManager(normPanel);
            norm.anchor(GridBagConstraints.WEST);
            add(normPanel);

            normFloorArea = new JCheckBox(ranking.lex.getText("floorArea"));
            normFloorArea.setFont(font);
            norm.add(0, 0, 2, 1, 0, normty++, normFloorArea);

            normWeather = new JCheckBox(ranking.lex.getText("degreeDay"));
            normWeather.setFont(font);
            norm.add(0, 100, 1, 1, 0, normty, normWeather);

            // The degree-day base temperature defaults to 65 in Fahrenheit. Its unit can be
            // changed through setNormalTemperatureUnit.
            tempEditor = new TemperatureEditor(65, BUnit.getUnit("fahrenheit"), ranking.lex);
            norm.add(100, 100, 1, 1, 1, normty, tempEditor);

            normPanel.setBorder(BorderFactory.createTitledBorder(ranking.lex.getText("normalization")));

            gbConstraints.gridy = verticalPos++;
            gbLayout.setConstraints(normPanel, gbConstraints);

// stretch it out to the bottom

            JLabel fillPanel = new JLabel("");
            // This empty label gets all the vertical weight, so extra height collects below the
            // panels and they stay packed at the top.
            add(fillPanel);
            gbConstraints.weighty = 100.0;
            gbConstraints.gridy = verticalPos++;
            gbLayout.setConstraints(fillPanel, gbConstraints);

            // From here on, widget changes come from the user or from setters that manage the flag
            // themselves.
            initializing = false;

        }

        /**
         * Returns 0 for highest or 1 for lowest, or -1 if nothing is selected.
         */
        public int getOrder()
        {
            return orderChoice.getSelectedIndex();
        }

        public void setOrder(int order)
        {
            initializing = true;
            orderChoice.setSelectedIndex(order);
            initializing = false;
        }

        public int getResultSize()
        {
            return sizeField.getIntValue();
        }

        /**
         * The text is replaced directly, so any value, including negatives, is shown as given.
         */
        public void setResultSize(int size)
        {
            initializing = true;
            String szStr = Integer.toString(size);
            sizeField.setText(szStr);
            initializing = false;
        }

        /**
         * Indexes 0 to 8 map to the ReconciliationReport constants in the order of
         * costComponentChoices. Any later index is an added component whose displayed name is
         * itself the id. With no selection, getSelectedItem gives null.
         */
        public String getCostComponent()
        {
            String id = null;
            switch (dpChoice.getSelectedIndex())
            {

                case 0: id = ReconciliationReport.TOTAL_COST; break;
                case 1: id = ReconciliationReport.MISC_COST; break;
                case 2: id = ReconciliationReport.CATEGORY_CONSUMPTION_COST; break;
                case 3: id = ReconciliationReport.CATEGORY_DEMAND_COST; break;
                case 4: id = ReconciliationReport.CATEGORY_OTHER_COST; break;
                case 5: id = ReconciliationReport.CATEGORY_USER_DEF1_COST; break;
                case 6: id = ReconciliationReport.CATEGORY_USER_DEF2_COST; break;
                case 7: id = ReconciliationReport.CATEGORY_USER_DEF3_COST; break;
                case 8: id = ReconciliationReport.CATEGORY_USER_DEF4_COST; break;
                default: id = (String)dpChoice.getSelectedItem(); break;
            }
            return id;
        }

        /**
         * Built-in ids are matched exactly against the ReconciliationReport constants. Any other
         * id is treated as a display or component name.
         */
        public void setCostComponent(String id)
        {
            initializing = true;
            if(id.equals(ReconciliationReport.TOTAL_COST))
            {
                dpChoice.setSelectedIndex(0);
            }
            else if(id.equals(ReconciliationReport.MISC_COST))
            {
                dpChoice.setSelectedIndex(1);
            }
            else if(id.equals(ReconciliationReport.CATEGORY_CONSUMPTION_COST))
            {
                dpChoice.setSelectedIndex(2);
            }
            else if(id.equals(ReconciliationReport.CATEGORY_DEMAND_COST))
            {
                dpChoice.setSelectedIndex(3);
            }
            else if(id.equals(ReconciliationReport.CATEGORY_OTHER_COST))
            {
                dpChoice.setSelectedIndex(4);
            }
            else if(id.equals(ReconciliationReport.CATEGORY_USER_DEF1_COST))
            {
                dpChoice.setSelectedIndex(5);
            }
            else if(id.equals(ReconciliationReport.CATEGORY_USER_DEF2_COST))
            {
                dpChoice.setSelectedIndex(6);
            }
            else if(id.equals(ReconciliationReport.CATEGORY_USER_DEF3_COST))
            {
                dpChoice.setSelectedIndex(7);
            }
            else if(id.equals(ReconciliationReport.CATEGORY_USER_DEF4_COST))
            {
                dpChoice.setSelectedIndex(8);
            }
            else //id is the display name, or a dp name
            {
                // Matching ignores case and also compares against the translated built-in labels,
                // so passing a built-in's display text selects that built-in.
                boolean foundMatch = false;
                int index = -1;
                for(int i = 0; i < dpChoice.getItemCount(); i ++)
                {
                    String item = (String)dpChoice.getItemAt(i);
                    if(item.equalsIgnoreCase(id))
                    {
                        foundMatch = true;
                        index = i;
                        break;
                    }
                }
                // An unknown name is appended to the end of the list and selected, then the split
                // pane is revalidated so the wider combo fits.
                if(foundMatch)
                {
                    dpChoice.setSelectedIndex(index);
                }
                else
                {
                    //add item at default choice list end
                    dpChoice.addItem(id);
                    dpChoice.setSelectedItem(id);
                    ranking.getMainSplit2().validate();
                    initializing = false;
                }

            }
        }


        /**
         * Rebuilds the combo so the nine built-ins come first, keeping the index mapping in
         * getCostComponent valid, and then appends the series' extra component names in order.
         */
        public void setCostComponentList(String[] costComponentList, String setSelectedId)
        {
            initializing = true;

            dpChoice.removeAllItems();

            for (int i = 0; i < costComponentChoices.length; i++)
            {
               dpChoice.addItem(ranking.lex.getText(costComponentChoices[i]));
            }

            // A null list leaves only the built-ins.
            if (costComponentList != null)
            {
                 for (int i = 0; i < costComponentList.length; i++)
                 {
                    dpChoice.addItem(costComponentList[i]);
                 }
            }

            //re-enable the combo box change event
            initializing = false;


           //set selection
            if(setSelectedId.equals(ReconciliationReport.TOTAL_COST))
            {
                dpChoice.setSelectedIndex(0);
                ranking.getMainSplit2().validate();
            }
            else if(setSelectedId.equals(ReconciliationReport.MISC_COST))
            {
                dpChoice.setSelectedIndex(1);
                ranking.getMainSplit2().validate();
            }
            else if(setSelectedId.equals(ReconciliationReport.CATEGORY_CONSUMPTION_COST))
            {
                dpChoice.setSelectedIndex(2);
                ranking.getMainSplit2().validate();
            }
            else if(setSelectedId.equals(ReconciliationReport.CATEGORY_DEMAND_COST))
            {
                dpChoice.setSelectedIndex(3);
                ranking.getMainSplit2().validate();
            }
            else if(setSelectedId.equals(ReconciliationReport.CATEGORY_OTHER_COST))
            {
                dpChoice.setSelectedIndex(4);
                ranking.getMainSplit2().validate();
            }
            else if(setSelectedId.equals(ReconciliationReport.CATEGORY_USER_DEF1_COST))
            {
                dpChoice.setSelectedIndex(5);
                ranking.getMainSplit2().validate();
            }
            else if(setSelectedId.equals(ReconciliationReport.CATEGORY_USER_DEF2_COST))
            {
                dpChoice.setSelectedIndex(6);
                ranking.getMainSplit2().validate();
            }
            else if(setSelectedId.equals(ReconciliationReport.CATEGORY_USER_DEF3_COST))
            {
                dpChoice.setSelectedIndex(7);
                ranking.getMainSplit2().validate();
            }
            else if(setSelectedId.equals(ReconciliationReport.CATEGORY_USER_DEF4_COST))
            {
                dpChoice.setSelectedIndex(8);
                ranking.getMainSplit2().validate();
            }
            else //id is the display name, or a dp name
            {
                boolean foundMatch = false;
                int index = -1;
                for (int i = 0; i < dpChoice.getItemCount(); i++)
                {
                    String item = (String) dpChoice.getItemAt(i);
                    if (item.equalsIgnoreCase(setSelectedId))
                    {
                        foundMatch = true;
                        index = i;
                        break;
                    }
                }
                // Unlike setCostComponent, a name that is not found here is not added; the
                // selection falls back to index 0, the total cost.
                if (foundMatch)
                {
                    dpChoice.setSelectedIndex(index);
                    ranking.getMainSplit2().validate();
                }
                else
                {
                   //select first item
                    dpChoice.setSelectedIndex(0);
                    ranking.getMainSplit2().validate();
                }

            }

        }




        /**
         * True only when index 0, calculated, is selected. Actual and no selection both give
         * false.
         */
        public boolean useCalculated()
        {
            boolean useIt = false;

            if (useCalculatedChoice.getSelectedIndex() == 0)
                useIt = true;

            return useIt;
        }

        public void setUseCalculated(boolean b)
        {
            initializing = true;
            
            if(b)
                useCalculatedChoice.setSelectedIndex(0);
            else
                useCalculatedChoice.setSelectedIndex(1);
            
            initializing = false;
        }
        
        
        
        /**
         * Produces the English three-letter month followed by the year text unchanged, for example
         * index 2 with year text T gives "Mar" then T. An index outside 0 to 11 keeps the "Jan"
         * default.
         */
        public String getBillingCycle()
        {
            String billCycle = "Jan" + billYearField.getText();
            switch(billMonthChoice.getSelectedIndex())
            {
                case 0: billCycle = "Jan" + billYearField.getText(); break;
                case 1: billCycle = "Feb" + billYearField.getText(); break;
                case 2: billCycle = "Mar" + billYearField.getText(); break;
                case 3: billCycle = "Apr" + billYearField.getText(); break;
                case 4: billCycle = "May" + billYearField.getText(); break;
                case 5: billCycle = "Jun" + billYearField.getText(); break;
                case 6: billCycle = "Jul" + billYearField.getText(); break;
                case 7: billCycle = "Aug" + billYearField.getText(); break;
                case 8: billCycle = "Sep" + billYearField.getText(); break;
                case 9: billCycle = "Oct" + billYearField.getText(); break;
                case 10: billCycle = "Nov" + billYearField.getText(); break;
                case 11: billCycle = "Dec" + billYearField.getText(); break;
                default: break;
            }
            return billCycle;
        }


        public void setBillingCycle(String billCycle)
        {
            if(billCycle == null) return;
            // Assumes the format from getBillingCycle: the first three characters are the month
            // and the rest is the year text.
            String month = billCycle.substring(0,3);
            String year = billCycle.substring(3);
           
            int i = 0;
            // A month prefix that matches none of the twelve leaves i at 0, so the first month is
            // selected.
            if(month.equals("Jan")) i = 0;
            else if(month.equals("Feb")) i = 1;
            else if(month.equals("Mar")) i = 2;
            else if(month.equals("Apr")) i = 3;
            else if(month.equals("May")) i = 4;
            else if(month.equals("Jun")) i = 5;
            else if(month.equals("Jul")) i = 6;
            else if(month.equals("Aug")) i = 7;
            else if(month.equals("Sep")) i = 8;
            else if(month.equals("Oct")) i = 9;
            else if(month.equals("Nov")) i = 10;
            else if(month.equals("Dec")) i = 11;

            billMonthChoice.setSelectedIndex(i);
            billYearField.setText(year);

        }

        /**
         * This is the value shown on the subtitle and passed to the series as the number of
         * consecutive cycles.
         */
        public int getNumBillingCycles()
        {
            return numCyclesField.getIntValue();
        }

        public void setNumBillingCycles(int n)
        {
            numCyclesField.setText(Integer.toString(n));
        }

               
        /**
         * Uses the translated short month label rather than the English prefix, so it is meant for
         * display in the subtitle, not for parsing.
         */
        public String getBillCycleLabel()
        {
            String label = billMonthChoice.getSelectedItem() + " " + billYearField.getText();
            return label;
        }
        
        /**
         * For example, total cost with actual values gives the total cost label followed by the
         * actual label in parentheses. Every index other than 1 and 2, including added component
         * names, gets that suffix.
         */
        public String getChartTitle()
        {
            String title;

            title = (String) dpChoice.getSelectedItem();

            // no calculated/actual suffix for the misc and consumption costs
            if (dpChoice.getSelectedIndex() != 1 && dpChoice.getSelectedIndex() != 2)
            {
                title += " (" + (String) useCalculatedChoice.getSelectedItem() + ")";
            }

            return title;
        }


        /**
         * Returns normalization configuration - flags indicating whether or
         * not normalization should be performed against floor area (2) and
         * degree days (4).
         */
        public int getNormalization()
        {
            // Floor area sets bit 2 and degree day sets bit 4, so both together give 6 and neither
            // gives 0.
            int normalization = 0;
            if (normFloorArea.isSelected())
            {
                normalization |= 2;
            }
            if (normWeather.isSelected())
            {
                normalization |= 4;
            }
            return normalization;
        }


        /**
         * Only bits 2 and 4 are read; any other bits are ignored.
         */
        public void setNormalization(int normFlags)
        {
            normFloorArea.setSelected((normFlags & 2) != 0);
            normWeather.setSelected((normFlags & 4) != 0);
        }


        /**
         * Read together with getNormalTemperatureUnit, since the value is in the editor's current
         * unit.
         */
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
         * The baseline counterpart of getBillingCycle, built in the same month-prefix-plus-year
         * format.
         */
        public String getBaselineBillingCycle()
        {
            String billCycle = "Jan" + baselineBillYearField.getText();
            switch(baselineBillMonthChoice.getSelectedIndex())
            {
                case 0: billCycle = "Jan" + baselineBillYearField.getText(); break;
                case 1: billCycle = "Feb" + baselineBillYearField.getText(); break;
                case 2: billCycle = "Mar" + baselineBillYearField.getText(); break;
                case 3: billCycle = "Apr" + baselineBillYearField.getText(); break;
                case 4: billCycle = "May" + baselineBillYearField.getText(); break;
                case 5: billCycle = "Jun" + baselineBillYearField.getText(); break;
                case 6: billCycle = "Jul" + baselineBillYearField.getText(); break;
                case 7: billCycle = "Aug" + baselineBillYearField.getText(); break;
                case 8: billCycle = "Sep" + baselineBillYearField.getText(); break;
                case 9: billCycle = "Oct" + baselineBillYearField.getText(); break;
                case 10: billCycle = "Nov" + baselineBillYearField.getText(); break;
                case 11: billCycle = "Dec" + baselineBillYearField.getText(); break;
                default: break;
            }
            return billCycle;
        }


        /**
         * Parsed the same way as setBillingCycle, and an unknown month prefix again selects the
         * first month.
         */
        public void setBaselineBillingCycle(String billCycle)
        {
            if(billCycle == null) return;
            String month = billCycle.substring(0,3);
            String year = billCycle.substring(3);

            int i = 0;
            if(month.equals("Jan")) i = 0;
            else if(month.equals("Feb")) i = 1;
            else if(month.equals("Mar")) i = 2;
            else if(month.equals("Apr")) i = 3;
            else if(month.equals("May")) i = 4;
            else if(month.equals("Jun")) i = 5;
            else if(month.equals("Jul")) i = 6;
            else if(month.equals("Aug")) i = 7;
            else if(month.equals("Sep")) i = 8;
            else if(month.equals("Oct")) i = 9;
            else if(month.equals("Nov")) i = 10;
            else if(month.equals("Dec")) i = 11;

            baselineBillMonthChoice.setSelectedIndex(i);
            baselineBillYearField.setText(year);

        }

        
        
        /**
         * The baseline checkbox state decides both whether the baseline is used and whether
         * setReportParameters restores the baseline cycle.
         */
        public boolean getApplyBaseline()
        {
            return showBaseline.isSelected();        }

        public void setApplyBaseline(boolean b)
        {
            showBaseline.setSelected(b);
        }

        /**
         * The index must exist in the color combo, whose items run from 0 to one less than the
         * chart color count.
         */
        public void setBaselineColor(int i)
        {
            baselineColorCombo.setSelectedIndex(i);
        }
        
        public int getBaselineColor()
        {
           return baselineColorCombo.getSelectedIndex();
        }
        

        /**
         * Used on the baseline subtitle line, in the same form as getBillCycleLabel.
         */
        public String getBaselineBillCycleLabel()
        {
            String label = baselineBillMonthChoice.getSelectedItem() + " " + baselineBillYearField.getText();
            return label;
        }

        
    }

    
    /**
     * Load a class by name, failing with NoClassDefFoundError if it
     * cannot be found.
     */
    static Class classForName(String name)
    {
        try
        {
            // Turns the checked ClassNotFoundException into an Error, so the lazy lookups in
            // allowLoadUserObject and getInputItemClass need no try block.
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            // Only the exception message is kept; the original exception is not attached as a
            // cause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }




}

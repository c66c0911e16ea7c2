/*
 * Builds and drives a Swing screen that compares what selected meters cost under their linked
 * rates with what they would cost under one alternate rate picked from a list. Selecting meters or
 * sites in the filter tree, or changing the bill month, loads cached or stored reconciliation
 * reports into the attached-rate panel through loadReconciliationReport and loadMeterReport.
 * Picking a rate turns it into a template report for the alternate panel through
 * setRateEditorValue. The Run button starts a worker thread whose runReport recomputes both sides
 * over consecutive bill cycles and fills the delta-cost labels. Fields built in
 * getApplicationContent, including tree and filterSelection set by the nested meter panel, must
 * exist before the loaders run, and initializingBillValues mutes listeners while values are set in
 * code; printing lays out a summary and appends both detail panels into one Book.
 */
package com.tridium.eas.cost.ui.reports.comparison;

import com.tridium.eas.api.DynGroup;
import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.Meter;
import com.tridium.eas.api.Site;
import com.tridium.eas.cost.datatypes.RateBillingPeriod;
import com.tridium.eas.cost.datatypes.TimePeriods;
import com.tridium.eas.cost.rate.Rate;
import com.tridium.eas.cost.rate.RateHistory;
import com.tridium.eas.cost.rate.RateLink;
import com.tridium.eas.cost.rate.components.RateComponent;
import com.tridium.eas.cost.report.ReconciliationReport;
import com.tridium.eas.cost.report.ReconciliationRow;
import com.tridium.eas.cost.ui.EasCostClient;
import com.tridium.eas.cost.ui.FilterRateDialog;
import com.tridium.eas.cost.ui.RateList;
import com.tridium.eas.cost.ui.RateListParentPanel;
import com.tridium.eas.cost.ui.linking.RateLinkDbObjectValidator;
import com.tridium.eas.cost.util.CostTimeUtil;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.EasApplication;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.widgets.AllSitesFilter;
import com.tridium.eas.ui.widgets.DateEditor;
import com.tridium.eas.ui.widgets.DynamicGroupFilter;
import com.tridium.eas.ui.widgets.EasButton;
import com.tridium.eas.ui.widgets.EasComboBox;
import com.tridium.eas.ui.widgets.EasTextField;
import com.tridium.eas.ui.widgets.EasTimeEditor;
import com.tridium.eas.ui.widgets.EasToggleButton;
import com.tridium.eas.ui.widgets.Filter;
import com.tridium.eas.ui.widgets.FilterRootNode;
import com.tridium.eas.ui.widgets.FilterTree;
import com.tridium.eas.ui.widgets.FilterTreeModel;
import com.tridium.eas.ui.widgets.NumberTextField;
import com.tridium.eas.ui.widgets.StaticGroupFilter;
import com.tridium.eas.ui.widgets.XpComboBox;
import com.tridium.ui.theme.Theme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Acts as its own rate-list parent, icon source, tree selection listener, action listener and
 * Printable, so the rate list, the meter tree, the toolbar, the filter combo and the Book built in
 * getPageable all call back into this one object and share its fields.
 */
public class RateComparisonApplication 
extends EasApplication
implements RateListParentPanel, ResourceManager, TreeSelectionListener,
			ActionListener, Printable
{
  /**
   * Fonts and font metrics used only by printing; each is created lazily on first use by
   * getCellFont and its sibling getters and then reused by every later print pass.
   */
  private Font cellFont = null;
  private Font headerFont = null;
  private Font titleFont = null;
  private Font subtitleFont = null;
  private FontMetrics cellFontMetrics;
  private FontMetrics headerFontMetrics;
  private FontMetrics titleFontMetrics;
  private FontMetrics subtitleFontMetrics;

  /**
   * Prefix of every meter report name: meter id 7 gives meter7, and a bill period adds an
   * underscore and the period, as in meter7_MarYYYY. decodeMeterName strips the prefix by its
   * length, so renaming it changes every stored name this class builds or parses.
   */
  public static final String DEFAULT_RECONCILIATION_PREFIX = "meter";
  /**
   * True while code sets bill fields or rebuilds panels itself; the month combo listener, the year
   * and cycle document listeners and the apply-to-alternate buttons return at once while it is
   * set, so programmatic changes neither start loads nor mark the bill period as changed.
   */
  private boolean initializingBillValues = false;
  private MeterTreePanel meters;
  private RateList rates           = null;
  /**
   * Last set of per-meter reports, in tree selection order, shown in the attached panel and used
   * to lay out the billing period pane; null when the selection contains no meters.
   */
  private ReconciliationReport[] currentReconciliations;	// from meters
  /**
   * Cache of reports looked up by loadMeterReport, matched by exact report name and grown by one
   * entry for each new name; dataCleansingChanged sets it back to null so every name is fetched
   * again on the next lookup.
   */
  private ReconciliationReport[] reconciliations   = null;
  private RateComparisonDetailPanel attachedRateDetails = null;
  private RateComparisonDetailPanel alternateRateDetails = null;
  private JSplitPane meterDateSplit             = null;
  private JButton refreshButton;
  private JButton printButton;
  private JButton filterButton;
  private JLabel  rateFilterLabel;
  private JPanel mainSplit;
  private Filter currentFilter;
  private FilterTree tree;
  private XpComboBox filterSelection;
  private EasComboBox billMonthComboBox;
  /**
   * Free text holding the bill year; it is appended unparsed to report names and period names, so
   * whatever is typed here ends up inside those names.
   */
  EasTextField billYearTextField;
  private NumberTextField numCyclesField;
  private JPanel billingPeriodsPanel;
  private JButton runButton;
  /**
   * Set to true by the year and cycle field document listeners whenever the user edits those
   * fields outside initialization.
   */
  boolean billingPeriodChanged = false;
  /**
   * Volatile because the run button reads and sets it on the event thread while RunReportThread
   * clears it from the worker thread once runReport returns.
   */
  private volatile boolean reportRunning = false;
  private EasComboBox alternateBillMonthComboBox;
  EasTextField alternateBillYearTextField;
  private DateEditor alternateStartEditor;
  private EasTimeEditor alternateStartTimeEditor;
  private EasComboBox alternateBillingCycleComboBox;
  private NumberTextField alternateBillingCycleTextField;
  private EasComboBox aggregateApproachComboBox;
  /**
   * Single-link rate history and template report built by setRateEditorValue from the chosen
   * alternate rate; runReport rewrites the template's billing period for each cycle and may
   * replace the report with the consolidated result.
   */
  private RateHistory currentAlternateRateHistory;
  private ReconciliationReport currentAlternateReconciliation;

  /**
   * Toolbar toggles: a selected expandView hides both side columns, and showDetails decides how
   * much each detail panel shows. Both are created only when their ids are in the toolbar id list.
   */
  private JToggleButton expandView, showDetails;
  private JPanel metersPane;
  private JPanel ratesPane;
  /**
   * Delta-cost values shown under the two detail panels and copied into the printout; each holds
   * attached minus alternate cost, followed by a bracketed percentage when the attached cost is
   * non-zero.
   */
  private JLabel grandTotalDifference;
  private JLabel consumptionDifference;
  private JLabel demandDifference;
  private JLabel otherDifference;
  /**
   * The four user-defined rows start hidden, and runReport shows a row only when either side has a
   * non-zero cost for that component.
   */
  private JLabel userDef1Difference;
  private JLabel userDef2Difference;
  private JLabel userDef3Difference;
  private JLabel userDef4Difference;
  private JLabel userDef1Label;
  private JLabel userDef2Label;
  private JLabel userDef3Label;
  private JLabel userDef4Label;
  /**
   * Ratio formatter for the delta labels: 0.75 prints as 75.0% and 1.5 as 150.0%.
   */
  private static final DecimalFormat percentFormat = new DecimalFormat("#0.0%");

  /**
   * Get the display name of the application.
   */
  public String getName()
  {
    return BEasApplet.lex.getText("rateComparison");
  }

  /**
   * Get the unique identifer of this application.
   */
  public String getId()
  {
    return "rateComparison";
  }

  /**
   * Initialize the application when it becomes active.
   */
  public final void initApplication(boolean initialize)
  {
    // The one-argument form always asks the rate list to refresh its data.
    initApplication( initialize, true );
  }

  /**
   * Initialize the application when it becomes active.
   */
  public final void initApplication(boolean initialize, boolean refresh)
  {
    // Nothing happens when initialize is false. Filters are built before updateFilter because
    // updateFilter reads the combo's selected item to choose the tree model.
    if (initialize)
    {
      Lexicon lex = BEasApplet.lex;
      initFilters();
      updateFilter();

      // The refresh flag goes straight to the rate list, so the toolbar refresh, which passes
      // false, re-initializes filters and panels without asking the list to reload its rate data.
      rates.init(getSession());
      rates.refreshData(refresh);
      rates.setEnabled( true );

      attachedRateDetails.init(getSession());
      alternateRateDetails.init(getSession());
      // Centers the divider between the meter tree and the bill period pane; the null check covers
      // calls made before the content has been built.
      if (meterDateSplit != null)
        meterDateSplit.setDividerLocation(.5);
    }
  }

  protected void startApplication()
  {
    // Restores bill month, year and cycle count saved by stopApplication in inherited global
    // fields; -1 and null mean nothing was saved, so the defaults chosen during construction stay
    // in place.
    super.startApplication();
    if (meterDateSplit != null)
      meterDateSplit.setDividerLocation(.5);
    if (globalConsecutiveBillCycles > -1)
      numCyclesField.setText(String.valueOf(globalConsecutiveBillCycles));
    if (globalBillPeriodMonth > -1)
      billMonthComboBox.setSelectedIndex(globalBillPeriodMonth);
    if (globalBillPeriodYear != null)
      billYearTextField.setText(globalBillPeriodYear);
  }

  protected void stopApplication()
  {
    super.stopApplication();
    // Saves the current bill selection into the inherited globals so startApplication can put it
    // back the next time the application starts.
    globalBillPeriodMonth = billMonthComboBox.getSelectedIndex();
    globalBillPeriodYear = billYearTextField.getText();
    globalConsecutiveBillCycles = numCyclesField.getIntValue();
  }



  /**
   * Get a toolbar for this application.
   */
  protected JComponent getApplicationToolBar()
  {
    // Default buttons in display order; each id is also passed to the button it creates.
    return getApplicationToolBar(new int[] {17, 28, 19, 22});
  }

  protected JComponent getApplicationToolBar(int[] buttonIds)
  {
    JToolBar bar = new JToolBar();
    bar.setFloatable(false);
    Lexicon lex = BEasApplet.lex;

    // Ids the switch does not handle are skipped silently, and each created button is kept in its
    // field so buttonPressed and buttonToggled can recognize it by reference.
    for (int i = 0; i < buttonIds.length; i++)
    {
      switch (buttonIds[i])
      {
        case 17:
          bar.add(refreshButton = new EasButton(this, 17, lex.getText("refresh")));
          refreshButton.addActionListener(this);
          break;

        case 28:
          bar.add(printButton = new EasButton(this, 28, lex.getText("print")));
          printButton.addActionListener(this);
          break;

        case 19:
          bar.add(expandView = new EasToggleButton(this, 19, lex.getText("toggleTree")));
          expandView.addActionListener(this);
          break;

        case 22:
          bar.add(showDetails = new EasToggleButton(this, 22, lex.getText("showDetails")));
          showDetails.addActionListener(this);
          break;
      }
    }

    return bar;
  }


  /**
   * Get the Component to be displayed in the center area of the application
   */
  protected JComponent getApplicationContent()
  {
    // Icons are registered by id on every call; later code fetches 311 for the filter button and
    // 312 and 313 for the start and end arrows of every time editor.
    queueIconImage("/com/tridium/eas/cost/ui/images/comboPerFee.png", 301);
    queueIconImage("/com/tridium/eas/cost/ui/images/demandCharge.png", 302);
    queueIconImage("/com/tridium/eas/cost/ui/images/flatFee.png", 303);
    queueIconImage("/com/tridium/eas/cost/ui/images/flatFeePerUnit.png", 304);
    queueIconImage("/com/tridium/eas/cost/ui/images/historicalRatchet.png", 316);
    queueIconImage("/com/tridium/eas/cost/ui/images/ratchet.png", 305);
    queueIconImage("/com/tridium/eas/cost/ui/images/rate.png", 306);
    queueIconImage("/com/tridium/eas/cost/ui/images/schedule.png", 307);
    queueIconImage("/com/tridium/eas/cost/ui/images/compositeSchedule.png", 308);
    queueIconImage("/com/tridium/eas/cost/ui/images/intersectionSchedule.png", 309);
    queueIconImage("/com/tridium/eas/cost/ui/images/unionSchedule.png", 310);
    queueIconImage("/com/tridium/eas/cost/ui/images/filter.png", 311);
    queueIconImage("/com/tridium/eas/cost/ui/images/startTime.png", 312);
    queueIconImage("/com/tridium/eas/cost/ui/images/endTime.png", 313);
    queueIconImage("/com/tridium/eas/cost/ui/images/arrowUp.png", 314);
    queueIconImage("/com/tridium/eas/cost/ui/images/arrowDown.png", 315);

    // Content is built once and cached in mainSplit; later calls only re-queue icons and return
    // the same panel.
    if (mainSplit == null)
    {
      // Raised so the month combo listener and the year and cycle document listeners ignore the
      // default values set while the widgets are created.
      initializingBillValues = true;
      Lexicon lex = BEasApplet.lex;

      mainSplit = new JPanel(new BorderLayout(), false);
      add(mainSplit, BorderLayout.CENTER);


      // The meter tree is built first because it creates the tree and filterSelection fields the
      // loaders read; the detail panels are built after the bill fields, so until they exist
      // loadReconciliationReport returns on its null check.
      meterDateSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
      meterDateSplit.setDividerSize(4);
      meterDateSplit.setTopComponent(buildAvailableMetersContents(lex));
      meterDateSplit.setBottomComponent(buildBillDateContents(lex));

      metersPane = new JPanel(new BorderLayout(), false);
      metersPane.setBorder(BorderFactory.createTitledBorder(lex.getText("selectMeter")));
      metersPane.add(meterDateSplit, BorderLayout.CENTER);
      mainSplit.add(metersPane, BorderLayout.WEST);

      mainSplit.add(buildBillDetailContent(lex), BorderLayout.CENTER);

      ratesPane = new JPanel(new BorderLayout(), false);
      ratesPane.setBorder(BorderFactory.createTitledBorder(lex.getText("selectAlternateRate")));
      ratesPane.add(buildAvailableRatesContents(lex), BorderLayout.CENTER);
      mainSplit.add(ratesPane, BorderLayout.EAST);

      // The run button row sits under all three columns.
      JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER), false);
      runButton = new JButton(lex.getText("runReport"));
      runButton.setEnabled(true);
	    runButton.addActionListener(
		    new ActionListener()
	      {
	        public void actionPerformed(ActionEvent e)
			    {
			      // The flag is set before the thread starts, so a second click before the worker
			      // runs cannot launch another report; RunReportThread clears it when runReport
			      // finishes.
			      if (!reportRunning)
			      {
			        reportRunning = true;
			        new RunReportThread(RateComparisonApplication.this).start();
			      }
			    }
	      }
	    );
      
      panel.add(runButton);
      mainSplit.add(panel, BorderLayout.SOUTH);
      initializingBillValues = false;
      
    }
    return mainSplit;
  }

  /**
   * Builds the right column: the filterable rate list, which is given this object as its rate
   * editor, and below it a form of alternate bill period, billing cycle length and unit, cycle
   * start and aggregation approach that runReport and the apply-to-alternate buttons read or fill.
   */
  private JComponent buildAvailableRatesContents(Lexicon lex)
  {
    rates = new RateList(this);
    rates.setRateEditor(this);
    // Only one alternate rate can be compared at a time.
    rates.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);


    JPanel panel = new JPanel( new BorderLayout(), false);

    filterButton = new EasButton(this, 311, lex.getText("filterRates"));
    filterButton.addActionListener(this);
    JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT), false);
    filterPanel.add(filterButton);
    rateFilterLabel = new JLabel(lex.getText("allRates"));
    filterPanel.add(rateFilterLabel);
    panel.add(filterPanel, BorderLayout.NORTH);
    panel.add(new JScrollPane(rates), BorderLayout.CENTER);



    JPanel  billPeriodPanel = new JPanel( new BorderLayout(), false);
    JPanel panel2 = new JPanel(new GridBagLayout(), false);
    GridBagConstraints gc = new GridBagConstraints();
    // Each new form row takes the next currentRow value, and gc is reused throughout because
    // GridBagLayout copies the constraints on each add.
    int currentRow = 0;

    gc.gridy = currentRow++;
    gc.weighty = 0.0;
    gc.insets = new Insets(3,3,0,0);

    // column 1
    gc.gridx = 0;
    gc.weightx = 0.0;
    gc.gridwidth = 2;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.WEST;
    JLabel billPeriodLabel = new JLabel(lex.getText("billPeriod"));
    panel2.add(billPeriodLabel, gc);

    gc.gridy = currentRow++;
    gc.gridx = 0;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 1;
    gc.anchor = GridBagConstraints.WEST;
    // Defaults to the month before the current one: month indexes are zero-based here, so index 0
    // wraps to 11 in the previous year, while index 5 simply becomes 4 in the same year.
    EasLocalTime curTime = EasLocalTime.getCurrentTime();
    int curMonth = curTime.getMonth();
    int curYear = curTime.getYear();
    if (curMonth == 0)
    {
      curMonth = 11;
      curYear--;
    }
    else
    {
      curMonth--;
    }
    alternateBillMonthComboBox = new EasComboBox(new String[]{lex.getText("january.short"), lex.getText("february.short"),
                                                      lex.getText("march.short"), lex.getText("april.short"),
                                                      lex.getText("may.short"), lex.getText("june.short"),
                                                      lex.getText("july.short"), lex.getText("august.short"),
                                                      lex.getText("september.short"), lex.getText("october.short"),
                                                      lex.getText("november.short"), lex.getText("december.short")});
    alternateBillMonthComboBox.setSelectedIndex(curMonth);
    panel2.add(alternateBillMonthComboBox.getPanel(), gc);

    gc.gridx++;
    gc.weightx = 1.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 1;
    // Sized for four characters; it starts with the year computed above and gets a focus listener
    // that receives this application.
    alternateBillYearTextField = new EasTextField(4, 5);
    alternateBillYearTextField.setUseLabelAppearanceWhenDisabled(true);
    alternateBillYearTextField.addFocusListener(new RateComparisonApplicationAlternateBillYearFocusListener(this));
    alternateBillYearTextField.setText(String.valueOf(curYear));
    panel2.add(alternateBillYearTextField, gc);

    gc.gridy = currentRow++;
    gc.gridx = 0;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 2;
    gc.anchor = GridBagConstraints.WEST;
    JLabel billingCycleLabel = new JLabel(lex.getText("billingCycle"));
    panel2.add(billingCycleLabel, gc);

    gc.gridy = currentRow++;
    gc.gridx = 0;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.gridwidth = 1;
    gc.anchor = GridBagConstraints.EAST;
    // Cycle length count, never negative, defaulting to 1; together with the unit combo next to it
    // it defines each alternate cycle, such as 1 month.
    alternateBillingCycleTextField = new NumberTextField(3, true);
    alternateBillingCycleTextField.setAllowNegative(false);
    alternateBillingCycleTextField.setUseLabelAppearanceWhenDisabled(true);
    alternateBillingCycleTextField.setText("1");
    panel2.add(alternateBillingCycleTextField, gc);

    gc.gridx++;
    gc.weightx = 1.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 1;
    gc.anchor = GridBagConstraints.WEST;
    alternateBillingCycleComboBox = new EasComboBox(new String[]{ (lex.getText("numMinutes")),
                                                         lex.getText("numHours"),
                                                         lex.getText("numDays"),
                                                         lex.getText("numWeeks"),
                                                         lex.getText("numMonths"),
                                                         lex.getText("numYears") } );
    // Index 4 is months; runReport passes the index plus one as the cycle type, so months becomes
    // type 5.
    alternateBillingCycleComboBox.setSelectedIndex(4);
    panel2.add(alternateBillingCycleComboBox.getPanel(), gc);

    gc.gridy = currentRow++;
    gc.gridx = 0;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 2;
    gc.anchor = GridBagConstraints.WEST;
    panel2.add(new JLabel(lex.getText("billingCycleStart")), gc);

    gc.gridy = currentRow++;
    gc.gridx = 0;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.gridwidth = 2;
    gc.anchor = GridBagConstraints.WEST;
    // Alternate cycle start date and time of day; runReport merges the two into one timestamp in
    // CostTimeUtil.DEFAULT_TZ, and each apply-to-alternate button fills both from a loaded billing
    // period.
    alternateStartEditor = new DateEditor(lex);
    alternateStartTimeEditor = new EasTimeEditor(true, 0, 0, 0, 0,
                                        new ImageIcon(getResourceManager().getIconImage(312)),
                                        new ImageIcon(getResourceManager().getIconImage(313)));
    // Future dates are accepted so an alternate cycle can start after today.
    alternateStartEditor.setAllowFuture(true);
    panel2.add(alternateStartEditor, gc);

    gc.gridy = currentRow++;
    gc.gridx = 0;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 2;
    gc.fill = GridBagConstraints.HORIZONTAL;
    panel2.add(alternateStartTimeEditor, gc);

    gc.gridy = currentRow++;
    gc.gridx = 0;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 2;
    gc.anchor = GridBagConstraints.WEST;
    panel2.add(new JLabel(" "), gc);

    gc.gridy = currentRow++;
    gc.gridx = 0;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 2;
    gc.anchor = GridBagConstraints.WEST;
    JLabel approachLabel = new JLabel(lex.getText("alternateApproach"));
    panel2.add(approachLabel, gc);

    gc.gridy = currentRow++;
    gc.gridx = 0;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 2;
    gc.anchor = GridBagConstraints.WEST;
    // Index 0 makes getAggregateTimestamps return true and index 1 false; the result is handed to
    // every alternate report run.
    aggregateApproachComboBox = new EasComboBox(new String[] {lex.getText("aggApplyApproach"),
                                                              lex.getText("applyAggApproach")});
    aggregateApproachComboBox.setSelectedIndex(0);
    panel2.add(aggregateApproachComboBox, gc);

    // The list takes the free space and the form sits under it in its own scroll pane.
    billPeriodPanel.add(panel, BorderLayout.CENTER);
    billPeriodPanel.add(new JScrollPane(panel2), BorderLayout.SOUTH);

    return billPeriodPanel;
  }

  /**
   * Builds the lower left pane: bill month and year plus the consecutive cycle count, and a scroll
   * area that layoutBillingPeriods refills with the periods of each loaded report.
   */
  private JComponent buildBillDateContents(Lexicon lex)
  {
    JPanel panel = new JPanel(new BorderLayout(), false);


    JPanel panel2 = new JPanel( new GridBagLayout(), false);
    GridBagConstraints gc = new GridBagConstraints();
    int currentRow = 0;

    gc.gridy = currentRow++;
    gc.weighty = 0.0;
    gc.insets = new Insets(3,3,0,0);

    // column 1
    gc.gridx = 0;
    gc.weightx = 0.0;
    gc.gridwidth = 1;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.WEST;
    JLabel billPeriodLabel = new JLabel(lex.getText("billPeriod"));
    panel2.add(billPeriodLabel, gc);

    gc.gridx = 1;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 1;
    gc.anchor = GridBagConstraints.EAST;
    // Same previous-month default as the alternate form, computed separately for this combo.
    EasLocalTime curTime = EasLocalTime.getCurrentTime();
    int curMonth = curTime.getMonth();
    int curYear = curTime.getYear();
    if (curMonth == 0)
    {
      curMonth = 11;
      curYear--;
    }
    else
    {
      curMonth--;
    }
    billMonthComboBox = new EasComboBox(new String[]{lex.getText("january.short"), lex.getText("february.short"),
                                                      lex.getText("march.short"), lex.getText("april.short"),
                                                      lex.getText("may.short"), lex.getText("june.short"),
                                                      lex.getText("july.short"), lex.getText("august.short"),
                                                      lex.getText("september.short"), lex.getText("october.short"),
                                                      lex.getText("november.short"), lex.getText("december.short")});
    // The listener is attached before the default month is selected, so the initializingBillValues
    // guard is what keeps that first selection from starting a load; later month changes reload
    // reports from the cache without forcing a refetch.
    billMonthComboBox.addActionListener(new ActionListener()
                                        {
                                          public void actionPerformed(ActionEvent e)
                                          {
                                            if (initializingBillValues)
                                              return;
                                            loadReconciliationReport(false);
                                          }
                                        }
                                   );
    billMonthComboBox.setSelectedIndex(curMonth);
    panel2.add(billMonthComboBox.getPanel(), gc);

    gc.gridx = 2;
    gc.weightx = 1.0;
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.gridwidth = 1;
    gc.anchor = GridBagConstraints.WEST;
    billYearTextField = new EasTextField(4, 5);
    billYearTextField.setUseLabelAppearanceWhenDisabled(true);
    // Edits through the document only set billingPeriodChanged; insert and remove events both
    // funnel into changedUpdate, which does nothing during initialization.
    billYearTextField.getDocument().addDocumentListener(new DocumentListener()
                                       {
                                         public void 	insertUpdate(DocumentEvent e)
                                         {
                                           changedUpdate(e);
                                         }

                                         public void 	removeUpdate(DocumentEvent e)
                                         {
                                           changedUpdate(e);
                                         }

                                         public void  changedUpdate(DocumentEvent e)
                                         {
                                           if (initializingBillValues)
                                             return;
                                           billingPeriodChanged = true;
                                         }
                                       }
                                     );
    billYearTextField.addKeyListener(new RateComparisonApplicationBillYearKeyListener(this));

    billYearTextField.addFocusListener(new RateComparisonApplicationBillYearFocusListener(this));
    billYearTextField.setText(String.valueOf(curYear));
    panel2.add(billYearTextField, gc);


    gc.gridy = currentRow++;
    gc.weighty = 0.0;
    gc.gridx = 0;
    gc.weightx = 0.0;
    gc.gridwidth = 2;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.WEST;
    JLabel numCyclesLabel = new JLabel(lex.getText("consecutiveBillingCycles"));
    panel2.add(numCyclesLabel, gc);

    gc.gridx = 2;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.gridwidth = 1;
    gc.anchor = GridBagConstraints.WEST;
    numCyclesField = new NumberTextField(3, true);
    numCyclesField.setAllowNegative(false);
    numCyclesField.setUseLabelAppearanceWhenDisabled(true);
    // Same change tracking as the year field, applied to the cycle count.
    numCyclesField.getDocument().addDocumentListener(new DocumentListener()
                                       {
                                         public void 	insertUpdate(DocumentEvent e)
                                         {
                                           changedUpdate(e);
                                         }

                                         public void 	removeUpdate(DocumentEvent e)
                                         {
                                           changedUpdate(e);
                                         }

                                         public void  changedUpdate(DocumentEvent e)
                                         {
                                           if (initializingBillValues)
                                             return;
                                           billingPeriodChanged = true;
                                         }
                                       }
                                     );
    numCyclesField.addKeyListener(new RateComparisonApplicationNumCyclesKeyListener(this));

    numCyclesField.addFocusListener(new RateComparisonApplicationNumCyclesFocusListener(this));
    // Defaults to one cycle; runReport also runs any value below one as a single cycle.
    numCyclesField.setText("1");
    panel2.add(numCyclesField, gc);

    panel.add(panel2, BorderLayout.NORTH);
    // Emptied and refilled by layoutBillingPeriods every time reports are loaded.
    billingPeriodsPanel = new JPanel( new GridBagLayout(), false );
    panel.add(new JScrollPane(billingPeriodsPanel), BorderLayout.CENTER);


    return panel;
  }

  /**
   * Turns a report name back into a display label: the prefix is dropped by length, the text up to
   * the last underscore is parsed as a meter id, and the meter's site name is put in front.
   * meter42_MarYYYY yields id 42; a name without an underscore is parsed to its end. Any failure,
   * such as a non-numeric id, prints the trace and returns an empty string.
   */
  private String decodeMeterName(String name)
  {
    String meterName  = "";
    try
    {
      int endIndex = name.length();
      int ind = name.lastIndexOf('_');
      if (ind >= 0)
      {
        endIndex = ind;
      }
      String meterId = name.substring(DEFAULT_RECONCILIATION_PREFIX.length(), endIndex);
      Meter meter = Meter.get(Integer.parseInt(meterId), getSession());
      // A meter without a site gets no site prefix.
      meterName = new StringBuffer().append((meter.getSite() != null ? (meter.getSite().getName() + ": ") : ""))
                                    .append( meter.getName() )
                                    .toString();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return meterName;
  }

  /**
   * Rebuilds the billing periods pane from scratch: one titled panel per report that has periods,
   * each holding one panel per period with read-only start and end editors and a button that
   * copies that period to the alternate form. Null reports and reports without periods add
   * nothing, and a null array leaves only the filler row.
   */
  private void layoutBillingPeriods(ReconciliationReport[] meterReports)
  {
    billingPeriodsPanel.removeAll();
    // One constraints object serves the meter, period and content grids; because GridBagLayout
    // copies it on each add, resetting gridy for a nested grid does not move components already
    // placed.
    GridBagConstraints gc = new GridBagConstraints();
    int meterRow = 0;
    gc.insets = new Insets(3,3,3,3);
    if (meterReports != null)
    {
      Lexicon lex = BEasApplet.lex;
      for (int i = 0; i < meterReports.length; i++)
      {
        ReconciliationReport report = meterReports[i];
        if ((report != null) && (report.getRateBillingPeriods() != null))
        {
          gc.gridx = 0;
          gc.gridy = meterRow++;
          gc.weightx = 100.0;
          gc.weighty = 0.0;
          gc.gridwidth = 1;
          gc.fill = GridBagConstraints.BOTH;
          gc.anchor = GridBagConstraints.WEST;
          JPanel meterPanel = new JPanel(new BorderLayout(), false);
          // The title comes from decodeMeterName, which gives an empty title when the name cannot
          // be parsed.
          meterPanel.setBorder(BorderFactory.createTitledBorder(decodeMeterName(report.getName())));
          billingPeriodsPanel.add(meterPanel, gc);
          JPanel billPeriodPanel = new JPanel( new GridBagLayout(), false );
          int periodRow = 0;
          RateBillingPeriod[] billPeriods = report.getRateBillingPeriods();
          for (int j = 0; j < billPeriods.length; j++)
          {
            gc.gridx = 0;
            gc.gridy = periodRow++;
            gc.weightx = 100.0;
            gc.weighty = 0.0;
            gc.gridwidth = 1;
            gc.fill = GridBagConstraints.BOTH;
            gc.anchor = GridBagConstraints.WEST;
            JPanel billPeriodPane = new JPanel( new BorderLayout(), false );
            billPeriodPane.setBorder(BorderFactory.createTitledBorder(billPeriods[j].getName()));
            billPeriodPanel.add(billPeriodPane, gc);
            JPanel contentPanel = new JPanel(new GridBagLayout(), false);

            // Rows 1 to 3 of each content grid hold start, end and the apply button.
            gc.gridy = 1;
            gc.gridx = 0;
            gc.weightx = 0.0;
            gc.fill = GridBagConstraints.NONE;
            gc.gridwidth = 1;
            gc.anchor = GridBagConstraints.WEST;
            contentPanel.add(new JLabel(lex.getText("start")), gc);
            gc.gridx = 1;
            gc.weightx = 1.0;
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.gridwidth = 1;
            DateEditor startEditor = new DateEditor(lex);
            EasTimeEditor startTimeEditor = new EasTimeEditor(true, 0, 0, 0, 0,
                                                          new ImageIcon(getResourceManager().getIconImage(312)),
                                                          new ImageIcon(getResourceManager().getIconImage(313)));
            startEditor.setAllowFuture(true);
            // Start and end are shown in CostTimeUtil.DEFAULT_TZ: the date editor gets the day,
            // and the time editor gets hour, minute, second and millisecond read from a Calendar
            // in the same zone, so both halves describe the same instant.
            startEditor.setValue(new EasLocalTime(billPeriods[j].getStartTime(),
                                                  CostTimeUtil.DEFAULT_TZ));
            Calendar startCal = Calendar.getInstance((TimeZone)CostTimeUtil.DEFAULT_TZ.tzSupport());
            startCal.setTime(new Date(billPeriods[j].getStartTime()));
            startTimeEditor.setValues(startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE),
                                      startCal.get(Calendar.SECOND), startCal.get(Calendar.MILLISECOND));
            contentPanel.add(startEditor, gc);
            gc.gridx = 2;
            gc.weightx = 1.0;
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.gridwidth = 1;
            contentPanel.add(startTimeEditor, gc);
            // The editors are display-only; the apply button reads their values.
            startEditor.setEditable(false);
            startTimeEditor.setEditable(false);

            gc.gridy = 2;
            gc.gridx = 0;
            gc.weightx = 0.0;
            gc.fill = GridBagConstraints.NONE;
            gc.gridwidth = 1;
            gc.anchor = GridBagConstraints.WEST;
            contentPanel.add(new JLabel(lex.getText("end")), gc);
            gc.gridx = 1;
            gc.weightx = 1.0;
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.gridwidth = 1;
            DateEditor endEditor = new DateEditor(lex);
            EasTimeEditor endTimeEditor = new EasTimeEditor(true, 0, 0, 0, 0,
                                                          new ImageIcon(getResourceManager().getIconImage(312)),
                                                          new ImageIcon(getResourceManager().getIconImage(313)));
            endEditor.setAllowFuture(true);
            endEditor.setValue(new EasLocalTime(billPeriods[j].getEndTime(),
                                                  CostTimeUtil.DEFAULT_TZ));

            // The end time is split into fields the same way as the start.
            Calendar endCal = Calendar.getInstance((TimeZone)CostTimeUtil.DEFAULT_TZ.tzSupport());
            endCal.setTime(new Date(billPeriods[j].getEndTime()));
            endTimeEditor.setValues(endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE),
                                      endCal.get(Calendar.SECOND), endCal.get(Calendar.MILLISECOND));

            contentPanel.add(endEditor, gc);
            gc.gridx = 2;
            gc.weightx = 1.0;
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.gridwidth = 1;
            contentPanel.add(endTimeEditor, gc);
            endEditor.setEditable(false);
            endTimeEditor.setEditable(false);

            gc.gridy = 3;
            gc.gridx = 0;
            gc.weightx = 0.0;
            gc.gridwidth = 3;
            gc.anchor = GridBagConstraints.CENTER;
            gc.fill = GridBagConstraints.NONE;
            // Each button's listener keeps the four editors of its own period, so pressing it
            // copies that period rather than the last one built.
            JButton applyAlternateButton = new JButton(lex.getText("applyToAlternate"));
            applyAlternateButton.setEnabled(true);
            applyAlternateButton.addActionListener( new ApplyAlternateActionListener(startEditor, startTimeEditor,
                                                                                     endEditor, endTimeEditor));
            contentPanel.add(applyAlternateButton, gc);

            billPeriodPane.add(contentPanel, BorderLayout.CENTER);
          }
          meterPanel.add( billPeriodPanel, BorderLayout.CENTER);
        }
      }
    }
    // A filler row carrying all the vertical weight pushes the meter panels to the top of the
    // scroll area.
    gc.gridy = meterRow++;
    gc.gridx = 0;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 1;
    gc.weighty = 100.0;
    gc.anchor = GridBagConstraints.WEST;
    billingPeriodsPanel.add(new JLabel(""), gc);
    // Revalidation is needed because components were swapped after the pane was already on screen.
    billingPeriodsPanel.revalidate();
    billingPeriodsPanel.repaint();
  }

  /**
   * MeterTreePanel also sets this object's filterSelection and tree fields as a side effect, so
   * this must run before initFilters, updateFilter or any report load.
   */
  private JComponent buildAvailableMetersContents(Lexicon lex)
  {
    meters = new MeterTreePanel(this);
    return meters;
  }

  /**
   * Places the attached and alternate detail panels side by side with equal weight and a
   * delta-cost grid under them; the value labels created here start at 0.00 and are filled in by
   * runReport.
   */
  private JComponent buildBillDetailContent(Lexicon lex)
  {
    attachedRateDetails = new RateComparisonDetailPanel(this, this, lex.getText("attachedRate"), lex);
    alternateRateDetails = new RateComparisonDetailPanel(this, this, lex.getText("alternateRate"), lex);

    JPanel panel = new JPanel( new GridBagLayout(), false);
    GridBagConstraints gc = new GridBagConstraints();
    gc.gridy = 0;
    gc.weighty = 100.0;
    gc.insets = new Insets(3,3,0,0);
    gc.gridx = 0;
    gc.weightx = 50.0;
    gc.gridwidth = 1;
    gc.fill = GridBagConstraints.BOTH;
    gc.anchor = GridBagConstraints.WEST;
    // Attached panel in column 0, alternate in column 1, both stretching in each direction.
    panel.add(attachedRateDetails, gc);

    gc.gridx = 1;
    panel.add(alternateRateDetails, gc);

    JPanel superPanel = new JPanel(new BorderLayout(), false);
    superPanel.add(panel, BorderLayout.CENTER);

    JPanel deltaCostPanel = new JPanel(new BorderLayout(), false);
    deltaCostPanel.setBorder(BorderFactory.createTitledBorder(lex.getText("deltaCost")));
    superPanel.add(deltaCostPanel, BorderLayout.SOUTH);
    JPanel costDetailPanel = new JPanel(new GridBagLayout(), false);


    // Delta grid layout: names in columns 0 and 3, values in 1 and 4, column 2 a spacer; rows 0
    // and 1 hold total, consumption, demand and other, rows 2 and 3 the four user-defined
    // components.
    gc.gridy = 0;
    gc.gridx = 0;
    gc.weightx = 0.0;
    gc.weighty = 0.0;
    gc.gridwidth = 1;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.WEST;
    // ipadx widens name labels by 10 pixels; value labels reset it to 0.
    gc.ipadx = 10;
    costDetailPanel.add(new JLabel(new StringBuffer().append(lex.getText("grandTotal"))
                                   .append(" ")
                                   .append(lex.getText("deltaCost"))
                                   .toString(),
                                   SwingConstants.LEFT),
                        gc);
    gc.gridy = 0;
    gc.gridx = 1;
    gc.weightx = 0.0;
    gc.weighty = 0.0;
    gc.gridwidth = 1;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.EAST;
    gc.ipadx = 0;
    grandTotalDifference = new JLabel("0.00", SwingConstants.RIGHT);
    costDetailPanel.add(grandTotalDifference, gc);
    gc.gridy = 0;
    gc.gridx = 2;
    gc.weightx = 0.0;
    gc.weighty = 0.0;
    gc.gridwidth = 1;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.EAST;
    gc.ipadx = 0;
    costDetailPanel.add(new JLabel("      "), gc);


    gc.gridy = 0;
    gc.gridx = 3;
    gc.weightx = 0.0;
    gc.weighty = 0.0;
    gc.gridwidth = 1;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.WEST;
    gc.ipadx = 10;
    costDetailPanel.add(new JLabel(new StringBuffer().append(lex.getText("Consumption"))
                                   .append(" ")
                                   .append(lex.getText("deltaCost"))
                                   .toString(),
                                   SwingConstants.LEFT),
                        gc);
    gc.gridy = 0;
    gc.gridx = 4;
    gc.weightx = 0.0;
    gc.weighty = 0.0;
    gc.gridwidth = 1;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.EAST;
    gc.ipadx = 0;
    consumptionDifference = new JLabel("0.00", SwingConstants.RIGHT);
    costDetailPanel.add(consumptionDifference, gc);

    gc.gridy = 1;
    gc.gridx = 0;
    gc.weightx = 0.0;
    gc.weighty = 0.0;
    gc.gridwidth = 1;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.WEST;
    gc.ipadx = 10;
    costDetailPanel.add(new JLabel(new StringBuffer().append(lex.getText("Demand"))
                                   .append(" ")
                                   .append(lex.getText("deltaCost"))
                                   .toString(),
                                   SwingConstants.LEFT),
                        gc);
    gc.gridy = 1;
    gc.gridx = 1;
    gc.weightx = 0.0;
    gc.weighty = 0.0;
    gc.gridwidth = 1;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.EAST;
    gc.ipadx = 0;
    demandDifference = new JLabel("0.00", SwingConstants.RIGHT);
    costDetailPanel.add(demandDifference, gc);

    gc.gridy = 1;
    gc.gridx = 3;
    gc.weightx = 0.0;
    gc.weighty = 0.0;
    gc.gridwidth = 1;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.WEST;
    gc.ipadx = 10;
    costDetailPanel.add(new JLabel(new StringBuffer().append(lex.getText("Other"))
                                   .append(" ")
                                   .append(lex.getText("deltaCost"))
                                   .toString(),
                                   SwingConstants.LEFT),
                        gc);
    gc.gridy = 1;
    gc.gridx = 4;
    gc.weightx = 0.0;
    gc.weighty = 0.0;
    gc.gridwidth = 1;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.EAST;
    gc.ipadx = 0;
    otherDifference = new JLabel("0.00", SwingConstants.RIGHT);
    costDetailPanel.add(otherDifference, gc);

    gc.gridy = 2;
    gc.gridx = 0;
    gc.weightx = 0.0;
    gc.weighty = 0.0;
    gc.gridwidth = 1;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.WEST;
    gc.ipadx = 10;
    userDef1Label = new JLabel(new StringBuffer().append(lex.getText("userDefinedComponent1"))
                                                 .append(" ")
                                                 .append(lex.getText("deltaCost"))
                                                 .toString(),
                               SwingConstants.LEFT);
    // Hidden until runReport finds a non-zero cost for this component on either side.
    userDef1Label.setVisible(false);
    costDetailPanel.add(userDef1Label, gc);
    gc.gridy = 2;
    gc.gridx = 1;
    gc.weightx = 0.0;
    gc.weighty = 0.0;
    gc.gridwidth = 1;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.EAST;
    gc.ipadx = 0;
    userDef1Difference = new JLabel("0.00", SwingConstants.RIGHT);
    userDef1Difference.setVisible(false);
    costDetailPanel.add(userDef1Difference, gc);

    gc.gridy = 2;
    gc.gridx = 3;
    gc.weightx = 0.0;
    gc.weighty = 0.0;
    gc.gridwidth = 1;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.WEST;
    gc.ipadx = 10;
    userDef2Label = new JLabel(new StringBuffer().append(lex.getText("userDefinedComponent2"))
                                                 .append(" ")
                                                 .append(lex.getText("deltaCost"))
                                                 .toString(),
                               SwingConstants.LEFT);
    userDef2Label.setVisible(false);
    costDetailPanel.add(userDef2Label, gc);
    gc.gridy = 2;
    gc.gridx = 4;
    gc.weightx = 0.0;
    gc.weighty = 0.0;
    gc.gridwidth = 1;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.EAST;
    gc.ipadx = 0;
    userDef2Difference = new JLabel("0.00", SwingConstants.RIGHT);
    userDef2Difference.setVisible(false);
    costDetailPanel.add(userDef2Difference, gc);

    gc.gridy = 3;
    gc.gridx = 0;
    gc.weightx = 0.0;
    gc.weighty = 0.0;
    gc.gridwidth = 1;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.WEST;
    gc.ipadx = 10;
    userDef3Label = new JLabel(new StringBuffer().append(lex.getText("userDefinedComponent3"))
                                                 .append(" ")
                                                 .append(lex.getText("deltaCost"))
                                                 .toString(),
                               SwingConstants.LEFT);
    userDef3Label.setVisible(false);
    costDetailPanel.add(userDef3Label, gc);
    gc.gridy = 3;
    gc.gridx = 1;
    gc.weightx = 0.0;
    gc.weighty = 0.0;
    gc.gridwidth = 1;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.EAST;
    gc.ipadx = 0;
    userDef3Difference = new JLabel("0.00", SwingConstants.RIGHT);
    userDef3Difference.setVisible(false);
    costDetailPanel.add(userDef3Difference, gc);

    gc.gridy = 3;
    gc.gridx = 3;
    gc.weightx = 0.0;
    gc.weighty = 0.0;
    gc.gridwidth = 1;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.WEST;
    gc.ipadx = 10;
    userDef4Label = new JLabel(new StringBuffer().append(lex.getText("userDefinedComponent4"))
                                                 .append(" ")
                                                 .append(lex.getText("deltaCost"))
                                                 .toString(),
                               SwingConstants.LEFT);
    userDef4Label.setVisible(false);
    costDetailPanel.add(userDef4Label, gc);
    gc.gridy = 3;
    gc.gridx = 4;
    gc.weightx = 0.0;
    gc.weighty = 0.0;
    gc.gridwidth = 1;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.EAST;
    gc.ipadx = 0;
    userDef4Difference = new JLabel("0.00", SwingConstants.RIGHT);
    userDef4Difference.setVisible(false);
    costDetailPanel.add(userDef4Difference, gc);

    deltaCostPanel.add(costDetailPanel, BorderLayout.CENTER);

    return superPanel;
  }



  /**
   * Loads the reconciliation reports of the selected meters for the selected bill period.
   */
  final void loadReconciliationReport(boolean forceLoad)
  {
    // this can happen initially
    if (attachedRateDetails == null)
      return;
    // The wait cursor and initializingBillValues cover the whole rebuild, so guarded listeners
    // ignore events fired while panels and editors are refreshed; both are restored at the end.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    initializingBillValues = true;

    Vector meterVect = new Vector();
    // Selected tree objects may be meters or sites; null entries and other object types are
    // skipped.
    Object[] nodes = tree.getSelectedUserObjects();
    Meter meter    = null;
    String name    = null;
    if (nodes != null)
    {
      for (int i = 0; i < nodes.length; i++)
      {
        if (nodes[i] == null)
          continue;
        if (nodes[i] instanceof Meter)
        {
          meter = (Meter)nodes[i];
          if (meter == null)
            continue;
          // The report name is prefix, meter id, underscore, month abbreviation and the year text;
          // the period name omits the meter part. With meter 7, month index 2 and year text YYYY
          // this gives meter7_MarYYYY and MarYYYY.
          name = new StringBuffer().append(DEFAULT_RECONCILIATION_PREFIX).append(meter.getId()).toString();
          String reportName = name;

          // Default kept when the combo has no index from 0 to 11: the report name then stays
          // meter7 and the period is January of the typed year.
          String billPeriodName = new StringBuffer().append("Jan").append(billYearTextField.getText()).toString();

          switch (billMonthComboBox.getSelectedIndex())
          {
            case 0: // jan
              reportName = new StringBuffer().append(name)
                                        .append("_Jan")
                                        .append(billYearTextField.getText())
                                        .toString();
              billPeriodName = new StringBuffer().append("Jan").append(billYearTextField.getText()).toString();
              break;
            case 1: // feb
              reportName = new StringBuffer().append(name)
                                        .append("_Feb")
                                        .append(billYearTextField.getText())
                                        .toString();
              billPeriodName = new StringBuffer().append("Feb").append(billYearTextField.getText()).toString();
              break;
            case 2: // mar
              reportName = new StringBuffer().append(name)
                                        .append("_Mar")
                                        .append(billYearTextField.getText())
                                        .toString();
              billPeriodName = new StringBuffer().append("Mar").append(billYearTextField.getText()).toString();
              break;
            case 3: // apr
              reportName = new StringBuffer().append(name)
                                        .append("_Apr")
                                        .append(billYearTextField.getText())
                                        .toString();
              billPeriodName = new StringBuffer().append("Apr").append(billYearTextField.getText()).toString();
              break;
            case 4: // may
              reportName = new StringBuffer().append(name)
                                        .append("_May")
                                        .append(billYearTextField.getText())
                                        .toString();
              billPeriodName = new StringBuffer().append("May").append(billYearTextField.getText()).toString();
              break;
            case 5: // jun
              reportName = new StringBuffer().append(name)
                                        .append("_Jun")
                                        .append(billYearTextField.getText())
                                        .toString();
              billPeriodName = new StringBuffer().append("Jun").append(billYearTextField.getText()).toString();
              break;
            case 6: // jul
              reportName = new StringBuffer().append(name)
                                        .append("_Jul")
                                        .append(billYearTextField.getText())
                                        .toString();
              billPeriodName = new StringBuffer().append("Jul").append(billYearTextField.getText()).toString();
              break;
            case 7: // aug
              reportName = new StringBuffer().append(name)
                                        .append("_Aug")
                                        .append(billYearTextField.getText())
                                        .toString();
              billPeriodName = new StringBuffer().append("Aug").append(billYearTextField.getText()).toString();
              break;
            case 8: // sep
              reportName = new StringBuffer().append(name)
                                        .append("_Sep")
                                        .append(billYearTextField.getText())
                                        .toString();
              billPeriodName = new StringBuffer().append("Sep").append(billYearTextField.getText()).toString();
              break;
            case 9: // oct
              reportName = new StringBuffer().append(name)
                                        .append("_Oct")
                                        .append(billYearTextField.getText())
                                        .toString();
              billPeriodName = new StringBuffer().append("Oct").append(billYearTextField.getText()).toString();
              break;
            case 10: // nov
              reportName = new StringBuffer().append(name)
                                        .append("_Nov")
                                        .append(billYearTextField.getText())
                                        .toString();
              billPeriodName = new StringBuffer().append("Nov").append(billYearTextField.getText()).toString();
              break;
            case 11: // dec
              reportName = new StringBuffer().append(name)
                                        .append("_Dec")
                                        .append(billYearTextField.getText())
                                        .toString();
              billPeriodName = new StringBuffer().append("Dec").append(billYearTextField.getText()).toString();
              break;
          }
          // Reports come from the cache unless forceLoad is set, so reselecting the same meter and
          // month reuses what was loaded before.
          meterVect.addElement(loadMeterReport(name, reportName, billPeriodName, forceLoad));
        }
        else if (nodes[i] instanceof Site)
        {
          // A site contributes every meter it returns, named the same way as a directly selected
          // meter; a meter picked both directly and through its site appears twice.
          Site site = (Site)nodes[i];
          Meter[] meters = null;

          try
          {
            meters = site.getMeters();
          }
          catch (Exception e)
          {
            // A failing site lookup is printed and that site contributes nothing.
            e.printStackTrace();
          }
          if (meters != null)
          {
            for (int j = 0; j < meters.length; j++)
            {
              meter = meters[j];
              if (meter == null)
                continue;
              name = new StringBuffer().append(DEFAULT_RECONCILIATION_PREFIX).append(meter.getId()).toString();
              String reportName = name;
              String billPeriodName = new StringBuffer().append("Jan").append(billYearTextField.getText()).toString();
              switch (billMonthComboBox.getSelectedIndex())
              {
                case 0: // jan
                  reportName = new StringBuffer().append(name)
                                            .append("_Jan")
                                            .append(billYearTextField.getText())
                                            .toString();
                  billPeriodName = new StringBuffer().append("Jan").append(billYearTextField.getText()).toString();
                  break;
                case 1: // feb
                  reportName = new StringBuffer().append(name)
                                            .append("_Feb")
                                            .append(billYearTextField.getText())
                                            .toString();
                  billPeriodName = new StringBuffer().append("Feb").append(billYearTextField.getText()).toString();
                  break;
                case 2: // mar
                  reportName = new StringBuffer().append(name)
                                            .append("_Mar")
                                            .append(billYearTextField.getText())
                                            .toString();
                  billPeriodName = new StringBuffer().append("Mar").append(billYearTextField.getText()).toString();
                  break;
                case 3: // apr
                  reportName = new StringBuffer().append(name)
                                            .append("_Apr")
                                            .append(billYearTextField.getText())
                                            .toString();
                  billPeriodName = new StringBuffer().append("Apr").append(billYearTextField.getText()).toString();
                  break;
                case 4: // may
                  reportName = new StringBuffer().append(name)
                                            .append("_May")
                                            .append(billYearTextField.getText())
                                            .toString();
                  billPeriodName = new StringBuffer().append("May").append(billYearTextField.getText()).toString();
                  break;
                case 5: // jun
                  reportName = new StringBuffer().append(name)
                                            .append("_Jun")
                                            .append(billYearTextField.getText())
                                            .toString();
                  billPeriodName = new StringBuffer().append("Jun").append(billYearTextField.getText()).toString();
                  break;
                case 6: // jul
                  reportName = new StringBuffer().append(name)
                                            .append("_Jul")
                                            .append(billYearTextField.getText())
                                            .toString();
                  billPeriodName = new StringBuffer().append("Jul").append(billYearTextField.getText()).toString();
                  break;
                case 7: // aug
                  reportName = new StringBuffer().append(name)
                                            .append("_Aug")
                                            .append(billYearTextField.getText())
                                            .toString();
                  billPeriodName = new StringBuffer().append("Aug").append(billYearTextField.getText()).toString();
                  break;
                case 8: // sep
                  reportName = new StringBuffer().append(name)
                                            .append("_Sep")
                                            .append(billYearTextField.getText())
                                            .toString();
                  billPeriodName = new StringBuffer().append("Sep").append(billYearTextField.getText()).toString();
                  break;
                case 9: // oct
                  reportName = new StringBuffer().append(name)
                                            .append("_Oct")
                                            .append(billYearTextField.getText())
                                            .toString();
                  billPeriodName = new StringBuffer().append("Oct").append(billYearTextField.getText()).toString();
                  break;
                case 10: // nov
                  reportName = new StringBuffer().append(name)
                                            .append("_Nov")
                                            .append(billYearTextField.getText())
                                            .toString();
                  billPeriodName = new StringBuffer().append("Nov").append(billYearTextField.getText()).toString();
                  break;
                case 11: // dec
                  reportName = new StringBuffer().append(name)
                                            .append("_Dec")
                                            .append(billYearTextField.getText())
                                            .toString();
                  billPeriodName = new StringBuffer().append("Dec").append(billYearTextField.getText()).toString();
                  break;
              }
              meterVect.addElement(loadMeterReport(name, reportName, billPeriodName, forceLoad));
            }
          }
        }
      }
    }
    // An empty selection stores null rather than an empty array.
    if ((meterVect == null) || (meterVect.size() < 1))
    {
      currentReconciliations = null;
    }
    else
    {
      currentReconciliations = new ReconciliationReport[meterVect.size()];
      for (int k = 0; k < meterVect.size(); k++)
      {
        currentReconciliations[k] = (ReconciliationReport)meterVect.elementAt(k);
      }
    }

    // The attached panel is updated first because the alternate call reads its myOffset;
    // alignComparisonPanels then runs on the two updated panels.
    attachedRateDetails.setReconciliationEditorValue(currentReconciliations, false, showDetails.isSelected(),
                                                     true, 0);
    // The alternate side keeps showing the current template or last consolidated report, since
    // changing meters or month does not rerun it.
    alternateRateDetails.setReconciliationEditorValue(currentAlternateReconciliation, false,
                                                      showDetails.isSelected(), false,
                                                      attachedRateDetails.myOffset);
    RateComparisonDetailPanel.alignComparisonPanels(attachedRateDetails, alternateRateDetails, showDetails.isSelected());
    // The billing period pane is rebuilt from the same reports shown in the attached panel.
    layoutBillingPeriods(currentReconciliations);
    mainSplit.revalidate();
    mainSplit.repaint();
    initializingBillValues = false;
    setCursor(Cursor.getDefaultCursor());
  }

  /**
   * Runs on RunReportThread. For each selected meter, and each meter of each selected site, it
   * runs one reconciliation per consecutive bill cycle from the chosen month and consolidates
   * them; with an alternate rate chosen and at least one linked meter, it runs the alternate rate
   * over the same number of cycles. Results fill both detail panels and the delta labels. Returns
   * false only when canceled during the alternate runs.
   */
  private boolean runReport()
  {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    Lexicon lex = BEasApplet.lex;
    // The popup appears only if work lasts longer than half a second; its range is reset below
    // once the selection size is known.
    ProgressMonitor monitor = new ProgressMonitor(this, lex.getText("rateComparisonProgress"), "", 1, 100);
    monitor.setProgress(1);
    monitor.setMillisToDecideToPopup(500);
    try
    {
      // Period for the first cycle, such as MarYYYY; getNextBillPeriod advances it for each
      // following cycle. An index outside 0 to 11 leaves January.
      String billingPeriod = new StringBuffer().append("Jan").append(billYearTextField.getText()).toString();
      switch (billMonthComboBox.getSelectedIndex())
      {
        case 0: // jan
          billingPeriod = new StringBuffer().append("Jan").append(billYearTextField.getText()).toString();
          break;
        case 1: // feb
          billingPeriod = new StringBuffer().append("Feb").append(billYearTextField.getText()).toString();
          break;
        case 2: // mar
          billingPeriod = new StringBuffer().append("Mar").append(billYearTextField.getText()).toString();
          break;
        case 3: // apr
          billingPeriod = new StringBuffer().append("Apr").append(billYearTextField.getText()).toString();
          break;
        case 4: // may
          billingPeriod = new StringBuffer().append("May").append(billYearTextField.getText()).toString();
          break;
        case 5: // jun
          billingPeriod = new StringBuffer().append("Jun").append(billYearTextField.getText()).toString();
          break;
        case 6: // jul
          billingPeriod = new StringBuffer().append("Jul").append(billYearTextField.getText()).toString();
          break;
        case 7: // aug
          billingPeriod = new StringBuffer().append("Aug").append(billYearTextField.getText()).toString();
          break;
        case 8: // sep
          billingPeriod = new StringBuffer().append("Sep").append(billYearTextField.getText()).toString();
          break;
        case 9: // oct
          billingPeriod = new StringBuffer().append("Oct").append(billYearTextField.getText()).toString();
          break;
        case 10: // nov
          billingPeriod = new StringBuffer().append("Nov").append(billYearTextField.getText()).toString();
          break;
        case 11: // dec
          billingPeriod = new StringBuffer().append("Dec").append(billYearTextField.getText()).toString();
          break;
      }

      // A cycle count below one, including zero, is run as a single cycle.
      int numReports = numCyclesField.getIntValue();
      if (numReports <= 0)
        numReports = 1;

      Vector meterVect = new Vector();
      Vector linkedMeterVect = new Vector();
      Object[] nodes = tree.getSelectedUserObjects();
      Meter meter    = null;
      String name    = null;
      Site site      = null;
      ReconciliationReport[] mcReports = null;
      Meter[] meters = null;
      monitor.setMinimum(1);
      // The maximum counts one step per node per cycle plus the alternate cycles and one more: 2
      // nodes and 3 cycles give 2 * 3 + 3 + 1 = 10.
      if (nodes != null)
        monitor.setMaximum(nodes.length * numReports + numReports + 1);
      else
        monitor.setMaximum(2);

      int curProgress = 1;
      int numMeters = 0;
      // Becomes true once any processed meter has at least one rate link; the alternate run
      // depends on it.
      boolean ratesArePresent = false;
      if (nodes != null)
      {
        // Cancel is tested before each node, each cycle and each meter of a site.
        for (int i = 0; (i < nodes.length) && !monitor.isCanceled(); i++)
        {
          if (nodes[i] == null)
            continue;
          if (nodes[i] instanceof Meter)
          {
            meter = (Meter)nodes[i];
            int meterId = meter.getId();
            name = new StringBuffer().append(DEFAULT_RECONCILIATION_PREFIX).append(meterId).toString();

            mcReports = new ReconciliationReport[numReports];
            RateHistory rateHistory;

            String startingBillingPeriod = billingPeriod;
            String reportName = new StringBuffer().append(DEFAULT_RECONCILIATION_PREFIX)
                                                  .append(meter.getId()).toString();
            // Each cycle reloads the stored report for that meter and period with forceLoad set
            // and runs a fresh reconciliation on it; the period advances after each run, so three
            // cycles from MarYYYY cover Mar, Apr and May.
            for (int k = 0; (k < numReports) && !monitor.isCanceled(); k++)
            {
              String repName = new StringBuffer().append(reportName)
                                                 .append("_")
                                                 .append(startingBillingPeriod)
                                                 .toString();

              monitor.setNote(new StringBuffer()
                              .append((meter.getSite() != null ? (meter.getSite().getName() + ": ")  : ""))
                              .append(meter.getName())
                              .append(" ")
                              .append(toBillPeriodString(startingBillingPeriod, lex))
                              .toString());
              monitor.setProgress(curProgress);

              mcReports[k] = EasCostClient.runReconciliationReport(getSession(),
                                                                   name, startingBillingPeriod,
                                                                   loadMeterReport(name,
                                                                                   repName,
                                                                                   startingBillingPeriod,
                                                                                   true ),
                                                                   false, false, BUnit.getUnit("fahrenheit"),
                                                                   65.0, getDataCleanse(),
                                                                   getDataCleanseWindow(),
                                                                   getDataCleansePercentage(), false, null );

              startingBillingPeriod = getNextBillPeriod(startingBillingPeriod);
              curProgress++;
            }
            // Cancel leaves the node loop keeping meters already consolidated; the alternate block
            // is skipped by its own cancel test, and the panels are still filled with the partial
            // results.
            if (monitor.isCanceled())
              break;

            // The cycle reports of one meter are merged so each meter contributes a single report
            // to the attached panel.
            meterVect.addElement(ReconciliationReport.consolidateReconciliations(mcReports));
            numMeters++;

            // Only meters with linked rates are passed to the alternate run, by report-style name
            // such as meter7.
            rateHistory = EasCostClient.retrieveRateHistory(getSession(), meterId);
            if ((rateHistory != null) && (rateHistory.getRateLinks() != null) &&
                (rateHistory.getRateLinks().length > 0))
            {
              ratesArePresent = true;
              // this meter has rates linked
              linkedMeterVect.addElement(name);
            }
          }
          else if (nodes[i] instanceof Site)
          {
            site     = (Site)nodes[i];
            // Unlike loadReconciliationReport, an exception from getMeters here is not caught
            // locally; it ends the run through the outer catch, and the finally block still closes
            // the monitor.
            meters   = site.getMeters();
            if (meters != null)
            {
              for (int j = 0; (j < meters.length) && !monitor.isCanceled(); j++)
              {
                meter = meters[j];
                int meterId = meter.getId();

                name = new StringBuffer().append(DEFAULT_RECONCILIATION_PREFIX).append(meterId).toString();

                mcReports = new ReconciliationReport[numReports];
                RateHistory rateHistory;

                String startingBillingPeriod = billingPeriod;
                String reportName = new StringBuffer().append(DEFAULT_RECONCILIATION_PREFIX)
                                                      .append(meter.getId()).toString();
                for (int k = 0; (k < numReports) && !monitor.isCanceled(); k++)
                {
                  String repName = new StringBuffer().append(reportName)
                                                     .append("_")
                                                     .append(startingBillingPeriod)
                                                     .toString();
                  monitor.setNote(new StringBuffer()
                                  .append((meter.getSite() != null ? (meter.getSite().getName() + ": ")  : ""))
                                  .append(meter.getName())
                                  .append(" ")
                                  .append(toBillPeriodString(startingBillingPeriod, lex)).toString());
                  monitor.setProgress(curProgress);
                  mcReports[k] = EasCostClient.runReconciliationReport(getSession(),
                                                                       name, startingBillingPeriod,
                                                                       loadMeterReport(name,
                                                                                       repName,
                                                                                       startingBillingPeriod,
                                                                                       true ),
                                                                       false, false, BUnit.getUnit("fahrenheit"),
                                                                       65.0, getDataCleanse(),
                                                                       getDataCleanseWindow(),
                                                                       getDataCleansePercentage(), false, null );

                  startingBillingPeriod = getNextBillPeriod(startingBillingPeriod);
                  curProgress++;
                }
                if (monitor.isCanceled())
                  break;



                meterVect.addElement(ReconciliationReport.consolidateReconciliations(mcReports));
                numMeters++;
                if (monitor.isCanceled())
                  break;

                rateHistory = EasCostClient.retrieveRateHistory(getSession(), meterId);
                if ((rateHistory != null) && (rateHistory.getRateLinks() != null) &&
                    (rateHistory.getRateLinks().length > 0))
                {
                  ratesArePresent = true;
                  // this meter has rates linked
                  linkedMeterVect.addElement(name);
                }
              }
            }

          }
        }
      }

      ReconciliationReport alternateReconciliation = null;

      // The alternate side runs only with a chosen rate, at least one linked meter and no cancel.
      if ((currentAlternateReconciliation != null) && ratesArePresent && !monitor.isCanceled())
      {
        // build a time period from the alt bill period

        TimePeriods timePeriods = new TimePeriods(alternateBillingCycleTextField.getIntValue(),
                                                  alternateBillingCycleComboBox.getSelectedIndex() + 1);
        // Cycle length comes from the count field and unit combo: count 1 with index 4 gives
        // TimePeriods(1, 5) and cycle type 5.
        int billCycleType = alternateBillingCycleComboBox.getSelectedIndex() + 1;
        // The start is the alternate date editor's day with its time of day replaced by the time
        // editor's hour, minute, second and millisecond, all in CostTimeUtil.DEFAULT_TZ.
        Calendar cal = Calendar.getInstance((TimeZone)CostTimeUtil.DEFAULT_TZ.tzSupport());
        cal.setTime(new Date(alternateStartEditor.getValue().getTimestamp(CostTimeUtil.DEFAULT_TZ)));

        cal.set(Calendar.HOUR_OF_DAY, alternateStartTimeEditor.getHour());
        cal.set(Calendar.MINUTE, alternateStartTimeEditor.getMinute());
        cal.set(Calendar.SECOND, alternateStartTimeEditor.getSecond());
        cal.set(Calendar.MILLISECOND, alternateStartTimeEditor.getMillisecond());
        long time = (cal.getTime()).getTime();

        // The first window ends one cycle after the start; each loop pass then moves the window on
        // by one cycle, the old end becoming the new start.
        long endTime = CostTimeUtil.incrementTime(CostTimeUtil.DEFAULT_TZ, time, timePeriods, billCycleType);
        String startingBillingPeriod = billingPeriod;
        ReconciliationReport[] altReports = new ReconciliationReport[numReports];
        // Each pass replaces the template's billing periods with just the current window, so the
        // alternate rate is evaluated on that window alone.
        for (int q = 0; (q < numReports) && !monitor.isCanceled(); q++)
        {
          currentAlternateReconciliation.setRateBillingPeriods(new RateBillingPeriod[]{
                                new RateBillingPeriod(currentAlternateReconciliation.getName(), time, endTime)});
          // Linked meter names are rebuilt from the same vector on each pass, so every cycle runs
          // against the same meters.
          String[] linkedMeters = null;
          if ((linkedMeterVect != null) && (linkedMeterVect.size() > 0))
          {
            linkedMeters = new String[linkedMeterVect.size()];
            for (int r = 0; r < linkedMeterVect.size(); r++)
            {
              linkedMeters[r] = (String)linkedMeterVect.elementAt(r);
            }
          }
          monitor.setNote(new StringBuffer().append(lex.getText("altRate")).append(" ").append(currentAlternateReconciliation.getName()).append(" ").append(toBillPeriodString(startingBillingPeriod, lex)).toString());
          monitor.setProgress(curProgress);

          // Alternate period names advance from the main bill month, not from the alternate month
          // combo, so both sides share the same cycle labels.
          altReports[q] = EasCostClient.runAlternateReconciliationReport(getSession(), linkedMeters,
                                                                         startingBillingPeriod,
                                                                         getAggregateTimestamps(),
                                                                         currentAlternateReconciliation,
                                                                       false, false, BUnit.getUnit("fahrenheit"),
                                                                       65.0, currentAlternateRateHistory,
                                                                       getDataCleanse(),
                                                                       getDataCleanseWindow(),
                                                                       getDataCleansePercentage(), false, null);

          // update the time inc
          time = endTime;
          endTime = CostTimeUtil.incrementTime(CostTimeUtil.DEFAULT_TZ, time, timePeriods, billCycleType);

          startingBillingPeriod = getNextBillPeriod(startingBillingPeriod);
          curProgress++;
        }
        // Returning from inside the try still runs the finally block, which closes the monitor and
        // resets the cursor again.
        if (monitor.isCanceled())
        {
          monitor.close();
          setCursor(Cursor.getDefaultCursor());
          return false;
        }
        // The alternate cycle reports are merged into one report for the panel.
        alternateReconciliation = ReconciliationReport.consolidateReconciliations(altReports);
        /* end of alt reports */
      }

      /* Now put the gathered data in the corresponding panels */
      // primary
      if ((meterVect == null) || (meterVect.size() < 1))
      {
        currentReconciliations = null;
      }
      else
      {
        // The attached panel receives one consolidated report per meter, in processing order.
        currentReconciliations = new ReconciliationReport[meterVect.size()];
        for (int k = 0; k < meterVect.size(); k++)
        {
          currentReconciliations[k] = (ReconciliationReport)meterVect.elementAt(k);
        }
      }
      // The attached panel is set first because the alternate panel call below reads its myOffset.
      attachedRateDetails.setReconciliationEditorValue(currentReconciliations, true, showDetails.isSelected(),
                                                       true, 0);

      // A consolidated alternate report with rows replaces the template, so later detail toggles
      // and tree selections show the computed figures; otherwise the template is shown as before.
      if ((alternateReconciliation != null) && (alternateReconciliation.getReconciliationRows() != null))
      {
        alternateRateDetails.setReconciliationEditorValue(alternateReconciliation, true, showDetails.isSelected(),
                                                          false, attachedRateDetails.myOffset);
        currentAlternateReconciliation = alternateReconciliation;
      }
      else
      {
        alternateRateDetails.setReconciliationEditorValue(currentAlternateReconciliation, false,
                                                          showDetails.isSelected(), false,
                                                          attachedRateDetails.myOffset);
      }

      RateComparisonDetailPanel.alignComparisonPanels(attachedRateDetails, alternateRateDetails, showDetails.isSelected());

      // Each cost category below follows one scheme: the shown difference is attached minus
      // alternate, and a bracketed percentage is added only when the attached cost is non-zero,
      // which avoids dividing by zero.
      if ((attachedRateDetails != null) && (alternateRateDetails != null))
      {
        // update the amounts
        DecimalFormat decimalFormat = new DecimalFormat(lex.getText("costValueFormat"));
        double diffGrandTotal = 0.0;
        double pctGrandTotal = 0.0;
        // With a positive attached 200 and alternate 150 the label shows 50 in the lexicon format
        // followed by (75.0%), the alternate cost as a share of the attached one.
        if (attachedRateDetails.overallCost != 0.0)
        {
          // For a negative attached cost, d is alternate minus attached. If the alternate is
          // higher the ratio is (d - attached) / -attached, so attached -100 and alternate -50
          // give d = 50 and (50 + 100) / 100 = 150.0%; otherwise it is (attached - d) / attached.
          if (attachedRateDetails.overallCost < 0)
          {
            double d = alternateRateDetails.overallCost;
            d -= attachedRateDetails.overallCost;
            if (attachedRateDetails.overallCost < alternateRateDetails.overallCost)
            {
              // alt
              // d - actual
              pctGrandTotal = d - attachedRateDetails.overallCost;
              pctGrandTotal /= (-1.0 * attachedRateDetails.overallCost);
            }
            else
            {
              // actual
              // actual - d
              pctGrandTotal = attachedRateDetails.overallCost - d;
              pctGrandTotal = pctGrandTotal/attachedRateDetails.overallCost;
            }
            diffGrandTotal = attachedRateDetails.overallCost - alternateRateDetails.overallCost;
          }
          else
          {
            diffGrandTotal = attachedRateDetails.overallCost - alternateRateDetails.overallCost;
            pctGrandTotal = alternateRateDetails.overallCost / attachedRateDetails.overallCost;
          }
          grandTotalDifference.setText(new StringBuffer().append(decimalFormat.format(diffGrandTotal))
                                                         .append(" (")
                                                         .append( percentFormat.format(pctGrandTotal))
                                                         .append(")")
                                                         .toString());
        }
        else
        {
          // A zero attached cost shows only the difference, with no percentage.
          grandTotalDifference.setText( decimalFormat.format(attachedRateDetails.overallCost -
                                                           alternateRateDetails.overallCost));
        }

        // Consumption uses the same difference and percentage scheme as the grand total.
        double diffConsumptionTotal = 0.0;
        double pctConsumptionTotal = 0.0;
        if (attachedRateDetails.consumptionCost != 0.0)
        {
          if (attachedRateDetails.consumptionCost < 0)
          {
            double d = alternateRateDetails.consumptionCost;
            d -= attachedRateDetails.consumptionCost;
            if (attachedRateDetails.consumptionCost < alternateRateDetails.consumptionCost)
            {
              // alt
              // d - actual
              pctConsumptionTotal = d - attachedRateDetails.consumptionCost;
              pctConsumptionTotal /= (-1.0 * attachedRateDetails.consumptionCost);
            }
            else
            {
              // actual
              // actual - d
              pctConsumptionTotal = attachedRateDetails.consumptionCost - d;
              pctConsumptionTotal = pctConsumptionTotal/attachedRateDetails.consumptionCost;
            }
            diffConsumptionTotal = attachedRateDetails.consumptionCost - alternateRateDetails.consumptionCost;
          }
          else
          {
            diffConsumptionTotal = attachedRateDetails.consumptionCost - alternateRateDetails.consumptionCost;
            pctConsumptionTotal = alternateRateDetails.consumptionCost / attachedRateDetails.consumptionCost;
          }
          consumptionDifference.setText(new StringBuffer().append(decimalFormat.format(diffConsumptionTotal))
                                                          .append(" (")
                                                          .append( percentFormat.format(pctConsumptionTotal))
                                                          .append(")")
                                                          .toString());
        }
        else
        {
          consumptionDifference.setText( decimalFormat.format(attachedRateDetails.consumptionCost -
                                                              alternateRateDetails.consumptionCost));
        }

        // Demand cost follows the same scheme.
        double diffDemandTotal = 0.0;
        double pctDemandTotal = 0.0;
        if (attachedRateDetails.demandCost != 0.0)
        {
          if (attachedRateDetails.demandCost < 0)
          {
            double d = alternateRateDetails.demandCost;
            d -= attachedRateDetails.demandCost;
            if (attachedRateDetails.demandCost < alternateRateDetails.demandCost)
            {
              // alt
              // d - actual
              pctDemandTotal = d - attachedRateDetails.demandCost;
              pctDemandTotal /= (-1.0 * attachedRateDetails.demandCost);
            }
            else
            {
              // actual
              // actual - d
              pctDemandTotal = attachedRateDetails.demandCost - d;
              pctDemandTotal = pctDemandTotal/attachedRateDetails.demandCost;
            }
            diffDemandTotal = attachedRateDetails.demandCost - alternateRateDetails.demandCost;
          }
          else
          {
            diffDemandTotal = attachedRateDetails.demandCost - alternateRateDetails.demandCost;
            pctDemandTotal = alternateRateDetails.demandCost / attachedRateDetails.demandCost;
          }
          demandDifference.setText(new StringBuffer().append(decimalFormat.format(diffDemandTotal))
                                                     .append(" (")
                                                     .append( percentFormat.format(pctDemandTotal))
                                                     .append(")")
                                                     .toString());
        }
        else
        {
          demandDifference.setText( decimalFormat.format(attachedRateDetails.demandCost -
                                                         alternateRateDetails.demandCost));
        }

        // Other costs follow the same scheme.
        double diffOtherTotal = 0.0;
        double pctOtherTotal = 0.0;
        if (attachedRateDetails.otherCost != 0.0)
        {
          if (attachedRateDetails.otherCost < 0)
          {
            double d = alternateRateDetails.otherCost;
            d -= attachedRateDetails.otherCost;
            if (attachedRateDetails.otherCost < alternateRateDetails.otherCost)
            {
              // alt
              // d - actual
              pctOtherTotal = d - attachedRateDetails.otherCost;
              pctOtherTotal /= (-1.0 * attachedRateDetails.otherCost);
            }
            else
            {
              // actual
              // actual - d
              pctOtherTotal = attachedRateDetails.otherCost - d;
              pctOtherTotal = pctOtherTotal/attachedRateDetails.otherCost;
            }
            diffOtherTotal = attachedRateDetails.otherCost - alternateRateDetails.otherCost;
          }
          else
          {
            diffOtherTotal = attachedRateDetails.otherCost - alternateRateDetails.otherCost;
            pctOtherTotal = alternateRateDetails.otherCost / attachedRateDetails.otherCost;
          }
          otherDifference.setText(new StringBuffer().append(decimalFormat.format(diffOtherTotal))
                                                    .append(" (")
                                                    .append( percentFormat.format(pctOtherTotal))
                                                    .append(")")
                                                    .toString());
        }
        else
        {
          otherDifference.setText( decimalFormat.format(attachedRateDetails.otherCost - alternateRateDetails.otherCost));
        }

        // A user-defined row is shown when either side has a non-zero cost for it; its figures are
        // still computed when hidden, and hidden rows are left out of the printout.
        boolean canDisplay = !((attachedRateDetails.userDef1Cost == 0.0) && (alternateRateDetails.userDef1Cost == 0.0));
        userDef1Label.setVisible(canDisplay);
        userDef1Difference.setVisible(canDisplay);
        double diffUserDef1Total = 0.0;
        double pctUserDef1Total = 0.0;
        if (attachedRateDetails.userDef1Cost != 0.0)
        {
          if (attachedRateDetails.userDef1Cost < 0)
          {
            double d = alternateRateDetails.userDef1Cost;
            d -= attachedRateDetails.userDef1Cost;
            if (attachedRateDetails.userDef1Cost < alternateRateDetails.userDef1Cost)
            {
              // alt
              // d - actual
              pctUserDef1Total = d - attachedRateDetails.userDef1Cost;
              pctUserDef1Total /= (-1.0 * attachedRateDetails.userDef1Cost);
            }
            else
            {
              // actual
              // actual - d
              pctUserDef1Total = attachedRateDetails.userDef1Cost - d;
              pctUserDef1Total = pctUserDef1Total/attachedRateDetails.userDef1Cost;
            }
            diffUserDef1Total = attachedRateDetails.userDef1Cost - alternateRateDetails.userDef1Cost;
          }
          else
          {
            diffUserDef1Total = attachedRateDetails.userDef1Cost - alternateRateDetails.userDef1Cost;
            pctUserDef1Total = alternateRateDetails.userDef1Cost / attachedRateDetails.userDef1Cost;
          }
          userDef1Difference.setText(new StringBuffer().append(decimalFormat.format(diffUserDef1Total))
                                                       .append(" (")
                                                       .append( percentFormat.format(pctUserDef1Total))
                                                       .append(")")
                                                       .toString());
        }
        else
        {
          userDef1Difference.setText( decimalFormat.format(attachedRateDetails.userDef1Cost -
                                                           alternateRateDetails.userDef1Cost));
        }

        // Second user-defined component: visibility first, then the same difference scheme.
        canDisplay = !((attachedRateDetails.userDef2Cost == 0.0) && (alternateRateDetails.userDef2Cost == 0.0));
        userDef2Label.setVisible(canDisplay);
        userDef2Difference.setVisible(canDisplay);
        double diffUserDef2Total = 0.0;
        double pctUserDef2Total = 0.0;
        if (attachedRateDetails.userDef2Cost != 0.0)
        {
          if (attachedRateDetails.userDef2Cost < 0)
          {
            double d = alternateRateDetails.userDef2Cost;
            d -= attachedRateDetails.userDef2Cost;
            if (attachedRateDetails.userDef2Cost < alternateRateDetails.userDef2Cost)
            {
              // alt
              // d - actual
              pctUserDef2Total = d - attachedRateDetails.userDef2Cost;
              pctUserDef2Total /= (-1.0 * attachedRateDetails.userDef2Cost);
            }
            else
            {
              // actual
              // actual - d
              pctUserDef2Total = attachedRateDetails.userDef2Cost - d;
              pctUserDef2Total = pctUserDef2Total/attachedRateDetails.userDef2Cost;
            }
            diffUserDef2Total = attachedRateDetails.userDef2Cost - alternateRateDetails.userDef2Cost;
          }
          else
          {
            diffUserDef2Total = attachedRateDetails.userDef2Cost - alternateRateDetails.userDef2Cost;
            pctUserDef2Total = alternateRateDetails.userDef2Cost / attachedRateDetails.userDef2Cost;
          }
          userDef2Difference.setText(new StringBuffer().append(decimalFormat.format(diffUserDef2Total))
                                                       .append(" (")
                                                       .append( percentFormat.format(pctUserDef2Total))
                                                       .append(")")
                                                       .toString());
        }
        else
        {
          userDef2Difference.setText( decimalFormat.format(attachedRateDetails.userDef2Cost -
                                                           alternateRateDetails.userDef2Cost));
        }

        // Third user-defined component, handled like the first two.
        canDisplay = !((attachedRateDetails.userDef3Cost == 0.0) && (alternateRateDetails.userDef3Cost == 0.0));
        userDef3Label.setVisible(canDisplay);
        userDef3Difference.setVisible(canDisplay);
        double diffUserDef3Total = 0.0;
        double pctUserDef3Total = 0.0;
        if (attachedRateDetails.userDef3Cost != 0.0)
        {
          if (attachedRateDetails.userDef3Cost < 0)
          {
            double d = alternateRateDetails.userDef3Cost;
            d -= attachedRateDetails.userDef3Cost;
            if (attachedRateDetails.userDef3Cost < alternateRateDetails.userDef3Cost)
            {
              // alt
              // d - actual
              pctUserDef3Total = d - attachedRateDetails.userDef3Cost;
              pctUserDef3Total /= (-1.0 * attachedRateDetails.userDef3Cost);
            }
            else
            {
              // actual
              // actual - d
              pctUserDef3Total = attachedRateDetails.userDef3Cost - d;
              pctUserDef3Total = pctUserDef3Total/attachedRateDetails.userDef3Cost;
            }
            diffUserDef3Total = attachedRateDetails.userDef3Cost - alternateRateDetails.userDef3Cost;
          }
          else
          {
            diffUserDef3Total = attachedRateDetails.userDef3Cost - alternateRateDetails.userDef3Cost;
            pctUserDef3Total = alternateRateDetails.userDef3Cost / attachedRateDetails.userDef3Cost;
          }
          userDef3Difference.setText(new StringBuffer().append(decimalFormat.format(diffUserDef3Total))
                                                       .append(" (")
                                                       .append( percentFormat.format(pctUserDef3Total))
                                                       .append(")")
                                                       .toString());
        }
        else
        {
          userDef3Difference.setText( decimalFormat.format(attachedRateDetails.userDef3Cost -
                                                           alternateRateDetails.userDef3Cost));
        }

        // Fourth user-defined component, handled like the others.
        canDisplay = !((attachedRateDetails.userDef4Cost == 0.0) && (alternateRateDetails.userDef4Cost == 0.0));
        userDef4Label.setVisible(canDisplay);
        userDef4Difference.setVisible(canDisplay);
        double diffUserDef4Total = 0.0;
        double pctUserDef4Total = 0.0;
        if (attachedRateDetails.userDef4Cost != 0.0)
        {
          if (attachedRateDetails.userDef4Cost < 0)
          {
            double d = alternateRateDetails.userDef4Cost;
            d -= attachedRateDetails.userDef4Cost;
            if (attachedRateDetails.userDef4Cost < alternateRateDetails.userDef4Cost)
            {
              // alt
              // d - actual
              pctUserDef4Total = d - attachedRateDetails.userDef4Cost;
              pctUserDef4Total /= (-1.0 * attachedRateDetails.userDef4Cost);
            }
            else
            {
              // actual
              // actual - d
              pctUserDef4Total = attachedRateDetails.userDef4Cost - d;
              pctUserDef4Total = pctUserDef4Total/attachedRateDetails.userDef4Cost;
            }
            diffUserDef4Total = attachedRateDetails.userDef4Cost - alternateRateDetails.userDef4Cost;
          }
          else
          {
            diffUserDef4Total = attachedRateDetails.userDef4Cost - alternateRateDetails.userDef4Cost;
            pctUserDef4Total = alternateRateDetails.userDef4Cost / attachedRateDetails.userDef4Cost;
          }
          userDef4Difference.setText(new StringBuffer().append(decimalFormat.format(diffUserDef4Total))
                                                       .append(" (")
                                                       .append( percentFormat.format(pctUserDef4Total))
                                                       .append(")")
                                                       .toString());
        }
        else
        {
          userDef4Difference.setText( decimalFormat.format(attachedRateDetails.userDef4Cost -
                                                           alternateRateDetails.userDef4Cost));
        }

        // Revalidation picks up the label texts and visibility changes made above.
        mainSplit.revalidate();
        mainSplit.repaint();
      }
    }
    catch (Exception e)
    {
      // Any exception is printed and the method still returns true; the finally block always
      // closes the monitor and restores the cursor.
      e.printStackTrace();
    }
    finally
    {
      monitor.close();
      setCursor(Cursor.getDefaultCursor());
    }
    return true;
  }

  /**
   * Returns the report for one meter and period using the reconciliations cache. With no cache it
   * fetches, starts a one-entry cache and returns. With a cache and a name it returns the matching
   * entry, refetching it first when forceLoad is set; a miss fetches and appends. Each fetch asks
   * by reportName, then by the bare meter name, then falls back to an empty report named
   * reportName or temp. An exception returns null.
   */
  private ReconciliationReport loadMeterReport(String name, String reportName, String billPeriod,
                                               boolean forceLoad)
  {
    try
    {
      // The empty-cache path fetches whether or not forceLoad is set.
      if (reconciliations == null)
      {
        // meter=> get the rqt (including bp) for the given bill period for the meter from the tree
        ReconciliationReport result = EasCostClient.retrieveReconciliationReport(getSession(),
                                                                                 name, reportName,
                                                                                 billPeriod, false,
                                                                                 true, name, false, false,
                                                                                 BUnit.getUnit("fahrenheit"),
                                                                                 65.0, getDataCleanse(),
                                                                                 getDataCleanseWindow(),
                                                                                 getDataCleansePercentage(), false, null);
        // The second query uses the bare meter name as the report name, as in meter7 instead of
        // meter7_MarYYYY.
        if (result == null)
        {
          // try to get old model
          result = EasCostClient.retrieveReconciliationReport(getSession(),
                                                              name, name, billPeriod, false, true, name, false, false,
                                                              BUnit.getUnit("fahrenheit"),
                                                              65.0, getDataCleanse(),
                                                              getDataCleanseWindow(),
                                                              getDataCleansePercentage(), false, null);
        }
        // An empty placeholder is cached instead of null, so the name scan below never meets a
        // null entry.
        if (result == null)
          result = new ReconciliationReport(reportName==null?"temp":reportName);

        reconciliations = new ReconciliationReport[1];
        reconciliations[0] = result;
        return result;
      }
      else if (reportName != null)
      {
        for (int i = 0; i < reconciliations.length; i++)
        {
          // Matching is by exact name, so the same meter in another month or year is a separate
          // entry.
          if (((reconciliations[i]).getName()).equals(reportName))
          {
            if (forceLoad)
            {
              reconciliations[i] = EasCostClient.retrieveReconciliationReport(getSession(),
                                                                              name, reportName,
                                                                              billPeriod, false,
                                                                              true, name, false, false,
                                                                              BUnit.getUnit("fahrenheit"),
                                                                                 65.0, getDataCleanse(),
                                                                                 getDataCleanseWindow(),
                                                                                 getDataCleansePercentage(), false, null);
              if (reconciliations[i] == null)
              {
                // try old format
                reconciliations[i] = EasCostClient.retrieveReconciliationReport(getSession(),
                                                                                name, name,
                                                                                billPeriod, false,
                                                                                true, name, false, false,
                                                                                BUnit.getUnit("fahrenheit"),
                                                                                 65.0, getDataCleanse(),
                                                                                 getDataCleanseWindow(),
                                                                                 getDataCleansePercentage(), false, null);
              }
              // A forced reload that finds nothing replaces the cached entry with an empty report
              // of the same name.
              if (reconciliations[i] == null)
                reconciliations[i] = new ReconciliationReport(reportName);
            }

            return reconciliations[i];
          }
        }
      }

      // Reached on a cache miss or a null reportName: the fetched report is appended, so the cache
      // grows by one entry per distinct name until dataCleansingChanged clears it.
      ReconciliationReport result = EasCostClient.retrieveReconciliationReport(getSession(),
                                                                               name, reportName,
                                                                               billPeriod, false,
                                                                               true, name, false, false,
                                                                                 BUnit.getUnit("fahrenheit"),
                                                                                 65.0, getDataCleanse(),
                                                                                 getDataCleanseWindow(),
                                                                                 getDataCleansePercentage(), false, null);
      if (result == null)
      {
        // try the old way
        result = EasCostClient.retrieveReconciliationReport(getSession(),
                                                            name, name,
                                                            billPeriod, false,
                                                            true, name, false, false,
                                                            BUnit.getUnit("fahrenheit"),
                                                            65.0, getDataCleanse(),
                                                            getDataCleanseWindow(),
                                                            getDataCleansePercentage(), false, null);
      }
      if (result == null)
        result = new ReconciliationReport(reportName==null?"temp":reportName);

      // The array is copied into one a slot larger each time, keeping insertion order.
      ReconciliationReport[] saved = new ReconciliationReport[reconciliations.length+1];
      for (int i = 0; i < reconciliations.length; i++)
        saved[i] = reconciliations[i];

      saved[reconciliations.length] = result;
      reconciliations = saved;
      return result;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Reloads every selected report with forceLoad, so cached entries are refetched.
   */
  public void reloadMeterReport()
  {
    loadReconciliationReport(true);
  }



  //
  //  ResourceManager interface
  //

  public void buttonPressed(JButton button)
  {
    // Refresh reloads reports first, then re-initializes filters, tree model and panels without
    // refreshing rate data, reloads the tree model, and forces the side columns visible.
    if (button == refreshButton)
    {
      reloadMeterReport();
      initApplication(true, false);
      ((FilterTreeModel)tree.getModel()).reload();
      // The toggle is cleared and the columns are shown together so the button state matches the
      // view.
      expandView.setSelected(false);
      setExpandedView(true);
    }
    else if (button ==  printButton)
    {
      try
      {
        // Print failures are only written to the console.
        print();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else if (button == filterButton)
    {
      filterRates();
    }
    else
    {
      super.buttonPressed(button);
    }
  }

  /**
   * Opens the rate filter dialog with the list and its label, then replaces the list contents with
   * the rates it returns.
   */
  private void filterRates()
  {
    Lexicon lex = BEasApplet.lex;
    Rate[] copy = FilterRateDialog.getFilteredRates(getSession(), this, lex, rates, rateFilterLabel);
    rates.refreshData(copy);
  }
  /**
   * for mouse/tree selection
   */
  public void valueChanged(TreeSelectionEvent e)
  {
   // Tree events arriving before the detail panels exist are ignored; afterwards each selection
   // change reloads reports from the cache.
   if (attachedRateDetails == null)
     return;
   loadReconciliationReport(false);
  }

  //----------------------------------
  // RateListParentPanel
  //----------------------------------
  public void setRateEditorValue(Rate value)
  {
    // Builds the alternate side from a rate chosen in the list: a history with one link to the
    // rate and a template report with a header row plus one row per component. The previous
    // template is dropped first, so a null rate leaves both null and the panel shows nothing.
    currentAlternateRateHistory = null;
    currentAlternateReconciliation = null;
    if (value != null)
    {
      // we need to build up a rate history and send that
      RateLink rateLink = new RateLink(value.getName());
      currentAlternateRateHistory = new RateHistory(value.getName());
      currentAlternateRateHistory.addRateLink(rateLink);

      // The header row is named after the rate; component rows follow it.
      currentAlternateReconciliation = new ReconciliationReport(value.getName());

      // make up the rest of the needed pieces
      currentAlternateReconciliation.addReconciliationRow(new ReconciliationRow(value.getName()));

      // now loop through the rate and build the recons
      RateComponent[] rateComponents = value.getRateComponents();
      if (rateComponents != null)
      {
        String valName = value.getName();
        int valNameLen = valName.length();
        BUnit currencyUnit = value.getCurrency();
        BUnit consUnit = value.getConsumptionUnits();
        BUnit demandUnit = value.getDemandUnits();
        BUnit reactiveEnergyUnit = value.getReactiveEnergyUnits();
        BUnit apparentEnergyUnit = value.getApparentEnergyUnits();
        BUnit reactivePowerUnit = value.getReactivePowerUnits();
        BUnit apparentPowerUnit = value.getApparentPowerUnits();

        BUnit  units = null;
        for (int i = 0; i < rateComponents.length; i++)
        {
          // Row names are the rate name followed by the component name, with the rate name length
          // passed alongside: a rate Tariff with component Energy gives TariffEnergy and length 6.
          String rowName = new StringBuffer().append(valName).append(rateComponents[i].getName()).toString();
          units = null;
          // The applicable-data code picks which of the rate's units goes with the row; a value
          // outside 0 to 5 leaves the units null.
          switch (rateComponents[i].getApplicableData())
          {
            case 0: // consumption
              units = consUnit;
              break;
            case 1: // demand
              units = demandUnit;
              break;
            case 2: // reactive energy
              units = reactiveEnergyUnit;
              break;
            case 3: // reactive power
              units = reactivePowerUnit;
              break;
            case 4: // apparent energy
              units = apparentEnergyUnit;
              break;
            case 5: // apparent power
              units = apparentPowerUnit;
              break;
          }
          // Each row starts with a zero cost, the rate's currency unit and the units picked above.
          currentAlternateReconciliation.addReconciliationRow(  new ReconciliationRow(rowName, valNameLen,
                                                             (RateComponent)rateComponents[i].newCopy(), 0.0,
                                                             false, currencyUnit, units));
        }
      }
    }
    // update the alt panel
    alternateRateDetails.setReconciliationEditorValue(currentAlternateReconciliation, true,
                                                      showDetails.isSelected(), false,
                                                      attachedRateDetails.myOffset);
    RateComparisonDetailPanel.alignComparisonPanels(attachedRateDetails, alternateRateDetails, showDetails.isSelected());
    mainSplit.revalidate();
    mainSplit.repaint();
  }


  /**
   * Prints in portrait on the default page: builds the Book first, skips the job when it has no
   * pages, and prints only if the user accepts the print dialog.
   */
  public void print()
  {
    PrinterJob pj = PrinterJob.getPrinterJob();

    // set up the page format
    PageFormat pf = pj.defaultPage();
    pf.setOrientation(PageFormat.PORTRAIT);

    // get a pageable
    Pageable pageable = getPageable(pf);

    if (pageable == null || pageable.getNumberOfPages() == 0)
    {
      pj.cancel();
      return;
    }
    try
    {
      // print the big view, then attached, then alternate
      if (pj.printDialog())
      {
        pj.setPageable(pageable);
        pj.print();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Each Printable is first laid out on an offscreen page-sized image so its page count reflects
   * current data, and that estimate sets how many Book pages it owns. The book's overall index
   * runs through this summary's pages, then the attached panel's, then the alternate's, and each
   * panel gets its starting index through pageOffset.
   */
  protected Pageable getPageable(PageFormat pageFormat)
  {
    //Create  a pageable
    Book book = new Book();

    // first part is actually this
    print(this.createImage((int)pageFormat.getWidth(), (int)pageFormat.getHeight()).getGraphics(),
          pageFormat, 0);
    // getEstimateNumPages returns currentPage + 1 from the layout pass just run, so a summary that
    // spills onto a second page counts as 2.
    int numPages = getEstimateNumPages();
    book.append(this, pageFormat, numPages);
    int pageOffset = numPages;

    if (attachedRateDetails != null)
    {
      attachedRateDetails.pageOffset = pageOffset;
      attachedRateDetails.print(this.createImage((int)pageFormat.getWidth(),
                                                 (int)pageFormat.getHeight()).getGraphics(),
                                                 pageFormat, pageOffset);
      numPages = attachedRateDetails.getEstimateNumPages();
      book.append(attachedRateDetails, pageFormat, numPages);
      pageOffset += numPages;
    }
    if (alternateRateDetails != null)
    {
      alternateRateDetails.pageOffset = pageOffset;
      alternateRateDetails.print(this.createImage((int)pageFormat.getWidth(),
                                                 (int)pageFormat.getHeight()).getGraphics(),
                                                 pageFormat, pageOffset);
      numPages = alternateRateDetails.getEstimateNumPages();
      book.append(alternateRateDetails, pageFormat, numPages);
    }

    return book;
  }


  public void actionPerformed(ActionEvent e)
  {
    Object src = e.getSource();
    // Only the filter combo is handled here; every other action goes to the superclass.
    if (src == filterSelection)
    {
      updateFilter();
    }
    else
    {
      super.actionPerformed(e);
    }
  }

  protected void buttonToggled( JToggleButton button, boolean bIsSelected )
  {
    // Selected means hidden: a pressed expand toggle passes false to setExpandedView.
    if (button == expandView)
    {
      setExpandedView(!bIsSelected);
    }
    else if (button == showDetails)
    {
      // The details toggle is passed on inverted in the same way.
      setShowDetails(!bIsSelected);
    }
    else
    {
      super.buttonToggled(button, bIsSelected);
    }
  }

  /**
   * Shows or hides the meter and rate columns, leaving the detail panels and the run button in
   * place.
   */
  private void setExpandedView(boolean expand)
  {
    if (metersPane != null)
      metersPane.setVisible(expand);
    if (ratesPane != null)
      ratesPane.setVisible(expand);
    if (mainSplit != null)
    {
      mainSplit.revalidate();
      mainSplit.repaint();
    }
  }

  /**
   * Reapplies the current reports to both panels; the parameter is not read, as the panels take
   * the toggle's selection directly.
   */
  private void setShowDetails(boolean showDetails)
  {
    // refresh the display of the details
    if (attachedRateDetails != null)
    {
      attachedRateDetails.setReconciliationEditorValue(currentReconciliations, false, this.showDetails.isSelected(),
                                                       true, 0);
    }
    if (alternateRateDetails != null)
    {
      alternateRateDetails.setReconciliationEditorValue(currentAlternateReconciliation, true, this.showDetails.isSelected(),
                                                        false, attachedRateDetails.myOffset);
    }
    RateComparisonDetailPanel.alignComparisonPanels(attachedRateDetails, alternateRateDetails, this.showDetails.isSelected());
    if (mainSplit != null)
    {
      mainSplit.revalidate();
      mainSplit.repaint();
    }
  }


  /**
   * Refills the filter combo with all sites, static groups, then one entry per non-hidden dynamic
   * group; initApplication calls updateFilter right after so the tree follows the selected entry.
   */
  public void initFilters()
  {
    EasSession session = getSession();
    Lexicon lex = BEasApplet.lex;

    // filter selection
    {
      filterSelection.removeAllItems(this);
      filterSelection.addItem(new AllSitesFilter(session, lex));
      filterSelection.addItem(new StaticGroupFilter(session, lex));

      // A null group list returns before the row count is capped.
      Group[] groups = Group.getGroups('D', session);
      if (groups == null) return;
      for (int i = 0, length = groups.length; i < length; i++)
      {
        try
        {
          if (groups[i].isHidden()) continue;
          filterSelection.addItem(
            new DynamicGroupFilter(session, (DynGroup)groups[i], lex));
        }
        catch (Exception e)
        {
          // A group that fails is printed and skipped; the remaining groups are still added.
          e.printStackTrace();
        }
      }
      // The dropdown shows at most 10 rows: 14 items give 10, 3 items give 3.
      filterSelection.setMaximumRowCount(Math.min(filterSelection.getItemCount(), 10));
    }
  }

  /**
   * Rebuilds the tree only when a different filter object is selected; reselecting the same one
   * keeps the current model and selection.
   */
  public void updateFilter()
  {
    Filter selectedFilter = (Filter)filterSelection.getSelectedItem();
    if (selectedFilter != currentFilter)
    {
      currentFilter = selectedFilter;
      // Tree nodes are checked by a RateLinkDbObjectValidator.
      FilterRootNode rootNode = new FilterRootNode(selectedFilter, new RateLinkDbObjectValidator());
      FilterTreeModel model = new FilterTreeModel(rootNode);
      tree.setModel(model);
    }
  }

  public BEasApplet getApplet()
  {
    return easApplet;
  }

  /**
   * Builds Site: Meter labels for the printout from the selected nodes. A node that is not a Meter
   * fails the cast, is printed and leaves null in its slot; with no selection the result is null.
   */
  private String[] getMeterStrings()
  {
    String[] result = null;
    Object[] nodes = tree.getSelectedUserObjects();
    if ((nodes != null) && (nodes.length >= 1))
    {
      String[] meterNames = new String[nodes.length];
      for (int i = 0; i < nodes.length; i++)
      {
        try
        {
          Meter meter = (Meter)nodes[i];
          meterNames[i] = new StringBuffer().append((meter.getSite() != null ? (meter.getSite().getName() + ": ") : ""))
                                            .append(meter.getName())
                                            .toString();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      return meterNames;
    }
    return result;
  }

  /**
   * Tree whose mousePressed handler changes the selection only on a third-button press.
   */
  private static class MeterFilterTree extends FilterTree
  {
    private final RateComparisonApplication outer;

    public MeterFilterTree(RateComparisonApplication o, ResourceManager m)
    {
      super(m);
      outer = o;
    }

    /**
     * A press on empty space clears the selection; a press on a node without the third-button
     * modifier leaves the selection alone in this handler. With control held the node is added,
     * otherwise it replaces the selection.
     */
    public void mousePressed(MouseEvent event)
    {
      if (!isEnabled()) return;
      boolean select = (event.getModifiers()& InputEvent.BUTTON3_MASK) != 0;
      boolean ctrl   = event.isControlDown();
      TreePath path  = getPathForLocation(event.getX(), event.getY());

      if (path == null)
      {
        clearSelection();
        return;
      }
      else if (!select)
      {
        return;
      }

      if (ctrl)
      {
        // add to tree 
        addSelectionPath(path);
      }
      else
      {
        // single selection
        setSelectionPath(path);
      }
    }
  }

  /**
   * Left meter panel; its constructor creates the filter combo and the tree, stores them in the
   * application's fields and registers the application as their listener.
   */
  private static class MeterTreePanel extends JComponent
  {
    private final RateComparisonApplication outer;
    public MeterTreePanel(RateComparisonApplication o)
    {
      outer = o;
      setLayout(new BorderLayout());
      
      JPanel filterPanel = new JPanel(false);
      filterPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));
      outer.filterSelection = new XpComboBox();
      outer.filterSelection.addActionListener(outer);
      filterPanel.add(outer.filterSelection);
      add(filterPanel, BorderLayout.NORTH);
      outer.tree = new MeterFilterTree(outer, outer.getResourceManager());
      // Discontiguous selection lets several meters and sites be chosen together.
      outer.tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
      outer.tree.addTreeSelectionListener(outer);
      add(new JScrollPane(outer.tree), BorderLayout.CENTER);
    }
    
    /**
     * Widens the preferred width by 30 pixels and then by 20 percent, so 200 becomes 276; the
     * height is kept.
     */
    public Dimension getPreferredSize()
    {
      Dimension pref = super.getPreferredSize();
      float x = (pref.width + 30) * 1.2f;
      return new Dimension( (int)x, pref.height);
    }
    
  }
  
  private boolean getAggregateTimestamps()
  {
    // 0 when aggregat and apply, 1 when apply and aggregate
    return (aggregateApproachComboBox.getSelectedIndex() == 0);
  }

  /**
   * Display form of the bill period for printing: month item text, a space, then the year text.
   */
  private String getBillPeriodString()
  {
      return new StringBuffer().append(billMonthComboBox.getSelectedItemString()).append(" ")
                               .append(billYearTextField.getText()).toString();
  }

  /**
   * Same display form for the alternate bill period.
   */
  private String getAlternateBillPeriodString()
  {
      return new StringBuffer().append(alternateBillMonthComboBox.getSelectedItemString()).append(" ")
                               .append(alternateBillYearTextField.getText()).toString();
  }

  /**
   * Needs at least three characters; the first three are looked up as a lexicon key and the rest
   * is appended as the year.
   */
  private static String toBillPeriodString(String abbreviatedBillPeriod, Lexicon lex)
  {
    // Jan2005 => lexicon text for Jan, a space, then 2005
    String monthPart = abbreviatedBillPeriod.substring(0, 3);
    String yearPart     = abbreviatedBillPeriod.substring(3);
    return new StringBuffer().append(lex.getText(monthPart)).append(" ").append(yearPart).toString();
  }

  /**
   * Expects a three-letter month followed by the year. An unknown month is returned unchanged, and
   * a year that is not a number is kept as text and not incremented after December.
   */
  private static String getNextBillPeriod(String currentBillPeriod)
  {
    // Jan2005 => Feb2005, Dec2005 => Jan2006
    String monthPart = null;
    String yearPart  = null;
    int    yearValue = -2;
    monthPart = currentBillPeriod.substring(0, 3);
    yearPart  = currentBillPeriod.substring(3);
    try
    {
      yearValue = Integer.parseInt(yearPart);
    }
    catch (Exception e)
    {

    }
    String nextMonth = monthPart;
    if (monthPart.equals("Jan"))
    {
      nextMonth = "Feb";
    }
    else if (monthPart.equals("Feb"))
    {
      nextMonth = "Mar";
    }
    else if (monthPart.equals("Mar"))
    {
      nextMonth = "Apr";
    }
    else if (monthPart.equals("Apr"))
    {
      nextMonth = "May";
    }
    else if (monthPart.equals("May"))
    {
      nextMonth = "Jun";
    }
    else if (monthPart.equals("Jun"))
    {
      nextMonth = "Jul";
    }
    else if (monthPart.equals("Jul"))
    {
      nextMonth = "Aug";
    }
    else if (monthPart.equals("Aug"))
    {
      nextMonth = "Sep";
    }
    else if (monthPart.equals("Sep"))
    {
      nextMonth = "Oct";
    }
    else if (monthPart.equals("Oct"))
    {
      nextMonth = "Nov";
    }
    else if (monthPart.equals("Nov"))
    {
      nextMonth = "Dec";
    }
    else if (monthPart.equals("Dec"))
    {
      nextMonth = "Jan";
      yearValue++;
    }

    // yearValue stays -2 when parsing failed, so the original year text is kept.
    if (yearValue >= 0)
      yearPart = String.valueOf(yearValue);
    return new StringBuffer().append(nextMonth).append(yearPart).toString();
  }

  /**
   * Built once from the theme text font family at 10 points, light weight; the header, title and
   * subtitle fonts are derived from it.
   */
  private Font getCellFont()
  {
    if (cellFont == null)
    {
      Map tempMap = new HashMap();
      tempMap.put(TextAttribute.FAMILY, Theme.widget().getTextFont().getName());
      tempMap.put(TextAttribute.SIZE, new Float(10.0f));
      tempMap.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_LIGHT);
      cellFont = new Font(tempMap);
    }
    return cellFont;
  }

  private Font getHeaderFont()
  {
    if (headerFont == null)
    {
      // Bold at the cell font's size.
      headerFont = getCellFont().deriveFont(Font.BOLD);
    }
    return headerFont;
  }

  private Font getTitleFont()
  {
    if (titleFont == null)
    {
      // Bold at 14 points.
      titleFont = getCellFont().deriveFont(Font.BOLD, 14.0f);
    }
    return titleFont;
  }

  private Font getSubtitleFont()
  {
    if (subtitleFont == null)
    {
      // Plain at 12 points.
      subtitleFont = getCellFont().deriveFont(12.0f);
    }
    return subtitleFont;
  }

  /**
   * Metrics come from the default toolkit rather than the print Graphics and are cached like the
   * fonts.
   */
  private FontMetrics getCellFontMetrics()
  {
    if (cellFontMetrics  == null)
    {
      cellFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(getCellFont());
    }
    return cellFontMetrics;
  }

  private FontMetrics getHeaderFontMetrics()
  {
    if (headerFontMetrics  == null)
    {
      headerFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(getHeaderFont());
    }
    return headerFontMetrics;
  }

  private FontMetrics getTitleFontMetrics()
  {
    if (titleFontMetrics  == null)
    {
      titleFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(getTitleFont());
    }
    return titleFontMetrics;
  }

  private FontMetrics getSubtitleFontMetrics()
  {
    if (subtitleFontMetrics  == null)
    {
      subtitleFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(getSubtitleFont());
    }
    return subtitleFontMetrics;
  }

  /**
   * StringTokenizer skips empty tokens, so two newlines in a row yield no empty entry.
   */
  private ArrayList filterLines(String input)
  {
    // split on \n; if there are no tokens the input is kept as one entry
    ArrayList result = new ArrayList();
    StringTokenizer lineTokens = new StringTokenizer(input, "\n");
    if (!lineTokens.hasMoreTokens())
    {
      result.add(input);
    }
    else
    {
      while (lineTokens.hasMoreTokens())
        result.add(lineTokens.nextToken());
    }
    return result;
  }

  /**
   * Page counter of the last print pass; print resets it to 0 and increments it whenever a line
   * would pass the bottom of the imageable area.
   */
  private int currentPage = 0;
  /**
   * Wraps text to colWidth: each newline-separated part that fits is kept whole, longer parts are
   * broken at spaces, and a single word wider than the column is cut by moving characters from its
   * front into a new piece until that piece no longer fits, the remainder continuing as the
   * current line.
   */
  private ArrayList getCellLines(String data, FontMetrics metrics, double colWidth)
  {
    ArrayList segments = filterLines(data);
    ArrayList result = new ArrayList();
    StringBuffer line = null;
    String nextChunk = null;
    for (Iterator it = segments.iterator(); it.hasNext(); )
    {
      // if whole line is short enough => add it
      nextChunk = (String)it.next();
      if (metrics.stringWidth(nextChunk) <= colWidth)
      {
        result.add(nextChunk);
      }
      else
      {
        line = new StringBuffer();
        StringTokenizer words = new StringTokenizer(nextChunk);
        while (words.hasMoreTokens())
        {
          String nextWord = words.nextToken();
          // Measures the line as it would be with a separating space and the next word.
          if (metrics.stringWidth(new StringBuffer().append(line.toString())
                                                    .append((line.length()== 0)? "":" ")
                                                    .append(nextWord).toString()) > colWidth)
          {
            //end the line
            // special case of 1 word that is too long
            if (line.length() == 0)
            {
              line = new StringBuffer(nextWord);
              while (metrics.stringWidth(line.toString()) > colWidth)
              {
                StringBuffer aLine = new StringBuffer();
                // truncate it
                while (metrics.stringWidth(aLine.toString()) <= colWidth)
                {
                  aLine.append(line.charAt(0));
                  line.deleteCharAt(0);
                }
                result.add(aLine.toString());
              }
            }
            else
            {
              result.add(line.toString());
              line = new StringBuffer(nextWord);
            }
          }
          else
          {
            if (line.length() > 0)
              line.append(" ");
            line.append(nextWord);
          }
        }
        if (line.length() > 0)
        {
          result.add(line.toString());
        }
      }
    }
    return result;
  }

  /**
   * Meaningful only after a print pass; getPageable runs one just before calling this.
   */
  private int getEstimateNumPages()
  {
    return currentPage + 1;
  }

  /**
   * Lays out the whole summary on every call and draws only the lines that fall on pageIndex, so
   * page breaks come out the same for each page. Title lines are centered, then meters, bill
   * periods and cycle count as subtitles, then the delta lines left aligned. Returns NO_SUCH_PAGE
   * when pageIndex lies past the last page reached.
   */
  public int print(Graphics g, PageFormat pageFormat, int pageIndex)
  {
    currentPage = 0;
    Lexicon lex = BEasApplet.lex;
    Graphics2D g2 = (Graphics2D)g;
    // The origin moves to the imageable corner so all x and y values below are relative to the
    // printable area.
    g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
    int cellPadding = 3;
    int cellRowPadding = 1;
    int x = 0;
    int y = 0;
    int baseline = 0;
    int imageableWidth = (int)pageFormat.getImageableWidth();

    // format the header
      g2.setColor(Color.black);
      g2.setFont(getTitleFont());

      String header = lex.getText("rateComparison");
      ArrayList lines = getCellLines(header, getTitleFontMetrics(), imageableWidth);
      for (Iterator rIt = lines.iterator(); rIt.hasNext();  )
      {
        String aLine = (String)rIt.next();
        int len = getTitleFontMetrics().stringWidth(aLine);
        // Centering: width 468 and text 100 wide give x = 234 - 50 = 184.
        x = (imageableWidth / 2) - (len / 2);
        // The baseline is the line's top plus font height minus descent; title lines are not
        // tested against the page bottom.
        baseline = y + cellPadding + getTitleFontMetrics().getHeight() - getTitleFontMetrics().getDescent();
        if (currentPage == pageIndex)
          g2.drawString(aLine, x, baseline);
        y += cellPadding + getTitleFontMetrics().getHeight();
      }
      // next up is the meter name(s)
      g2.setColor(Color.black);
      g2.setFont(getSubtitleFont());
      String[] tempMeters = getMeterStrings();
      if (tempMeters != null)
      {
        for (int i = 0; i < tempMeters.length; i++)
        {
          lines = getCellLines(new StringBuffer().append(lex.getText("meter")).append(":  ").append(tempMeters[i]).toString(),
                               getSubtitleFontMetrics(), imageableWidth);
          for (Iterator rIt = lines.iterator(); rIt.hasNext();  )
          {
            String aLine = (String)rIt.next();
            int len = getSubtitleFontMetrics().stringWidth(aLine);
            x = (imageableWidth / 2) - (len / 2);
            baseline = y + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent();
            // A line whose baseline would pass the imageable height starts a new page at y = 0.
            if (!(baseline <= pageFormat.getImageableHeight()))
            {
              currentPage++;
              y = 0;
              baseline = y + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent();
            }
            // Lines are drawn only when they land on the requested page; other lines just advance
            // the layout.
            if (currentPage == pageIndex)
              g2.drawString(aLine, x, baseline);
            y += cellPadding + getSubtitleFontMetrics().getHeight();
          }
        }
      }
      // next is the bill period
      g2.setColor(Color.black);
      g2.setFont(getSubtitleFont());
      lines = getCellLines(new StringBuffer().append(lex.getText("billPeriod")).append(":  ").append(getBillPeriodString()).toString(),
                               getSubtitleFontMetrics(), imageableWidth);
      for (Iterator rIt = lines.iterator(); rIt.hasNext();  )
      {
        String aLine = (String)rIt.next();
        int len = getSubtitleFontMetrics().stringWidth(aLine);
        x = (imageableWidth / 2) - (len / 2);
        baseline = y + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent();
        if (!(baseline <= pageFormat.getImageableHeight()))
        {
          currentPage++;
          y = 0;
          baseline = y + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent();
        }
        if (currentPage == pageIndex)
          g2.drawString(aLine, x, baseline);
        y += cellPadding + getSubtitleFontMetrics().getHeight();
      }
      // next is the alt rate and bill period
      g2.setColor(Color.black);
      g2.setFont(getSubtitleFont());
      lines = getCellLines(new StringBuffer().append(lex.getText("altRate")).append(" ").append(lex.getText("billPeriod")).append(":  ").append(getAlternateBillPeriodString()).toString(),
                               getSubtitleFontMetrics(), imageableWidth);
      for (Iterator rIt = lines.iterator(); rIt.hasNext();  )
      {
        String aLine = (String)rIt.next();
        int len = getSubtitleFontMetrics().stringWidth(aLine);
        x = (imageableWidth / 2) - (len / 2);
        baseline = y + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent();
        if (!(baseline <= pageFormat.getImageableHeight()))
        {
          currentPage++;
          y = 0;
          baseline = y + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent();
        }
        if (currentPage == pageIndex)
          g2.drawString(aLine, x, baseline);
        y += cellPadding + getSubtitleFontMetrics().getHeight();
      }
      // next is the consecutive cycles
      g2.setColor(Color.black);
      g2.setFont(getSubtitleFont());
      lines = getCellLines(new StringBuffer().append(lex.getText("consecutiveBillingCycles")).append(":  ").append(numCyclesField.getText()).toString(),
                               getSubtitleFontMetrics(), imageableWidth);
      for (Iterator rIt = lines.iterator(); rIt.hasNext();  )
      {
        String aLine = (String)rIt.next();
        int len = getSubtitleFontMetrics().stringWidth(aLine);
        x = (imageableWidth / 2) - (len / 2);
        baseline = y + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent();
        if (!(baseline <= pageFormat.getImageableHeight()))
        {
          currentPage++;
          y = 0;
          baseline = y + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent();
        }
        if (currentPage == pageIndex)
          g2.drawString(aLine, x, baseline);
        y += cellPadding + getSubtitleFontMetrics().getHeight();
      }

      // Adds a blank line between the subtitles and the delta lines.
      y += cellPadding + getSubtitleFontMetrics().getHeight();
      // table header

      g2.setColor(Color.black);
      g2.setFont(getCellFont());

      // total
      lines = getCellLines(new StringBuffer().append(lex.getText("grandTotal")).append(" ").append(lex.getText("deltaCost")).append(":  ").append( grandTotalDifference.getText()).toString(),
                               getCellFontMetrics(), imageableWidth);
      for (Iterator rIt = lines.iterator(); rIt.hasNext();  )
      {
        String aLine = (String)rIt.next();
        int len = getCellFontMetrics().stringWidth(aLine);
        // Delta lines are left aligned, indented by cellPadding.
        x = cellPadding;
        baseline = y + getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
        if (!(baseline <= pageFormat.getImageableHeight()))
        {
          currentPage++;
          y = 0;
          baseline = y + getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
        }

        if (currentPage == pageIndex)
          g2.drawString(aLine, x, baseline);
        y += cellPadding + getCellFontMetrics().getHeight();
      }
      // consumption
      lines = getCellLines(new StringBuffer().append(lex.getText("Consumption")).append(" ").append(lex.getText("deltaCost")).append(":  ").append( consumptionDifference.getText()).toString(),
                               getCellFontMetrics(), imageableWidth);
      for (Iterator rIt = lines.iterator(); rIt.hasNext();  )
      {
        String aLine = (String)rIt.next();
        int len = getCellFontMetrics().stringWidth(aLine);
        x = cellPadding;
        baseline = y + getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
        if (!(baseline <= pageFormat.getImageableHeight()))
        {
          currentPage++;
          y = 0;
          baseline = y + getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
        }

        if (currentPage == pageIndex)
          g2.drawString(aLine, x, baseline);
        y += cellPadding + getCellFontMetrics().getHeight();
      }
      // demand
      lines = getCellLines(new StringBuffer().append(lex.getText("Demand")).append(" ").append(lex.getText("deltaCost")).append(":  ").append( demandDifference.getText()).toString(),
                               getCellFontMetrics(), imageableWidth);
      for (Iterator rIt = lines.iterator(); rIt.hasNext();  )
      {
        String aLine = (String)rIt.next();
        int len = getCellFontMetrics().stringWidth(aLine);
        x = cellPadding;
        baseline = y + getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
        if (!(baseline <= pageFormat.getImageableHeight()))
        {
          currentPage++;
          y = 0;
          baseline = y + getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
        }

        if (currentPage == pageIndex)
          g2.drawString(aLine, x, baseline);
        y += cellPadding + getCellFontMetrics().getHeight();
      }
      // other
      lines = getCellLines(new StringBuffer().append(lex.getText("Other")).append(" ").append(lex.getText("deltaCost")).append(":  ").append( otherDifference.getText()).toString(),
                               getCellFontMetrics(), imageableWidth);
      for (Iterator rIt = lines.iterator(); rIt.hasNext();  )
      {
        String aLine = (String)rIt.next();
        int len = getCellFontMetrics().stringWidth(aLine);
        x = cellPadding;
        baseline = y + getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
        if (!(baseline <= pageFormat.getImageableHeight()))
        {
          currentPage++;
          y = 0;
          baseline = y + getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
        }

        if (currentPage == pageIndex)
          g2.drawString(aLine, x, baseline);
        y += cellPadding + getCellFontMetrics().getHeight();
      }
      // User-defined lines are printed only when runReport has made them visible on screen.
      if (userDef1Label.isVisible())
      {
        lines = getCellLines(new StringBuffer().append(userDef1Label.getText()).append(":  ").append( userDef1Difference.getText()).toString(),
                                 getCellFontMetrics(), imageableWidth);
        for (Iterator rIt = lines.iterator(); rIt.hasNext();  )
        {
          String aLine = (String)rIt.next();
          int len = getCellFontMetrics().stringWidth(aLine);
          x = cellPadding;
          baseline = y + getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
          if (!(baseline <= pageFormat.getImageableHeight()))
          {
            currentPage++;
            y = 0;
            baseline = y + getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
          }

          if (currentPage == pageIndex)
            g2.drawString(aLine, x, baseline);
          y += cellPadding + getCellFontMetrics().getHeight();
        }
      }
      if (userDef2Label.isVisible())
      {
        lines = getCellLines(new StringBuffer().append(userDef2Label.getText()).append(":  ").append( userDef2Difference.getText()).toString(),
                                 getCellFontMetrics(), imageableWidth);
        for (Iterator rIt = lines.iterator(); rIt.hasNext();  )
        {
          String aLine = (String)rIt.next();
          int len = getCellFontMetrics().stringWidth(aLine);
          x = cellPadding;
          baseline = y + getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
          if (!(baseline <= pageFormat.getImageableHeight()))
          {
            currentPage++;
            y = 0;
            baseline = y + getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
          }

          if (currentPage == pageIndex)
            g2.drawString(aLine, x, baseline);
          y += cellPadding + getCellFontMetrics().getHeight();
        }
      }
      if (userDef3Label.isVisible())
      {
        lines = getCellLines(new StringBuffer().append(userDef3Label.getText()).append(":  ").append( userDef3Difference.getText()).toString(),
                                 getCellFontMetrics(), imageableWidth);
        for (Iterator rIt = lines.iterator(); rIt.hasNext();  )
        {
          String aLine = (String)rIt.next();
          int len = getCellFontMetrics().stringWidth(aLine);
          x = cellPadding;
          baseline = y + getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
          if (!(baseline <= pageFormat.getImageableHeight()))
          {
            currentPage++;
            y = 0;
            baseline = y + getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
          }

          if (currentPage == pageIndex)
            g2.drawString(aLine, x, baseline);
          y += cellPadding + getCellFontMetrics().getHeight();
        }
      }
      if (userDef4Label.isVisible())
      {
        lines = getCellLines(new StringBuffer().append(userDef4Label.getText()).append(":  ").append( userDef4Difference.getText()).toString(),
                                 getCellFontMetrics(), imageableWidth);
        for (Iterator rIt = lines.iterator(); rIt.hasNext();  )
        {
          String aLine = (String)rIt.next();
          int len = getCellFontMetrics().stringWidth(aLine);
          x = cellPadding;
          baseline = y + getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
          if (!(baseline <= pageFormat.getImageableHeight()))
          {
            currentPage++;
            y = 0;
            baseline = y + getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
          }

          if (currentPage == pageIndex)
            g2.drawString(aLine, x, baseline);
          y += cellPadding + getCellFontMetrics().getHeight();
        }
      }

      // When pageIndex lies beyond the last page reached nothing was drawn, and the job is told
      // the page does not exist.
      if (currentPage < pageIndex)
        return NO_SUCH_PAGE;
    return PAGE_EXISTS;
  }

  /**
   * Listener behind each apply-to-alternate button, holding the four editors of one billing
   * period.
   */
  private class ApplyAlternateActionListener implements ActionListener
  {
    private DateEditor startEditor;
    private EasTimeEditor startTimeEditor;
    private DateEditor endEditor;
    private EasTimeEditor endTimeEditor;

    public ApplyAlternateActionListener(DateEditor start, EasTimeEditor startTime,
                                        DateEditor end, EasTimeEditor endTime)
    {
      startEditor = start;
      startTimeEditor = startTime;
      endEditor = end;
      endTimeEditor = endTime;
    }

    /**
     * Copies the main bill month and year and this period's start date and time into the alternate
     * form, then picks a cycle length and unit from the span between the period's start and end.
     */
    public void actionPerformed(ActionEvent e)
    {
      if (initializingBillValues)
        return;
      // copy the bill period and the start date and time into the alternate fields
      alternateBillMonthComboBox.setSelectedIndex(billMonthComboBox.getSelectedIndex());
      alternateBillYearTextField.setText(billYearTextField.getText());
      alternateStartEditor.setValue(startEditor.getValue());
      alternateStartTimeEditor.setValues(startTimeEditor.getHour(), startTimeEditor.getMinute(),
                                         startTimeEditor.getSecond(), startTimeEditor.getMillisecond());

      // now compute the interval
      Calendar cal = Calendar.getInstance((TimeZone)CostTimeUtil.DEFAULT_TZ.tzSupport());

      // Start and end are built the same way runReport builds the alternate start: day from the
      // date editor, time of day from the time editor, in CostTimeUtil.DEFAULT_TZ.
      cal.setTime(new Date(startEditor.getValue().getTimestamp(CostTimeUtil.DEFAULT_TZ)));
      cal.set(Calendar.HOUR_OF_DAY, startTimeEditor.getHour());
      cal.set(Calendar.MINUTE, startTimeEditor.getMinute());
      cal.set(Calendar.SECOND, startTimeEditor.getSecond());
      cal.set(Calendar.MILLISECOND, startTimeEditor.getMillisecond());
      long startTime = (cal.getTime()).getTime();


      cal.setTime(new Date(endEditor.getValue().getTimestamp(CostTimeUtil.DEFAULT_TZ)));
      cal.set(Calendar.HOUR_OF_DAY, endTimeEditor.getHour());
      cal.set(Calendar.MINUTE, endTimeEditor.getMinute());
      cal.set(Calendar.SECOND, endTimeEditor.getSecond());
      cal.set(Calendar.MILLISECOND, endTimeEditor.getMillisecond());
      long endTime = (cal.getTime()).getTime();

      long timeInterval = endTime - startTime;
      if (timeInterval < 0)
      {
        // the end may lie before the start
        timeInterval *=-1;
      }
      // zero days or 25 to 35 days count as one monthly cycle
      int numDays = (int)(timeInterval/86400000L);
      // Whole days are truncated, so 30 days and 23 hours count as 30, a month; 28 days also picks
      // months because this test runs before the week test.
      if ((numDays == 0) || ((numDays > 24) && (numDays < 36)))
      {
        alternateBillingCycleTextField.setText(1);
        alternateBillingCycleComboBox.setSelectedIndex(4);
      }
      else if ((numDays > 0) && (numDays % 7 == 0))
      {
        // Other multiples of seven become weeks: 14 days give 2 weeks at index 3.
        int numWeeks = (int)(timeInterval / 604800000L);
        alternateBillingCycleTextField.setText(numWeeks);
        alternateBillingCycleComboBox.setSelectedIndex(3);
      }
      else if (numDays < 1)
      {
        int numHours = (int)(timeInterval / 3600000L);
        if (numHours < 1)
        {
          int numMinutes = (int)(timeInterval / 60000L);
          alternateBillingCycleTextField.setText(numMinutes);
          alternateBillingCycleComboBox.setSelectedIndex(0);
        }
        else
        {
          alternateBillingCycleTextField.setText(numHours);
          alternateBillingCycleComboBox.setSelectedIndex(1);
        }
      }
      else
      {
        // Remaining spans use days at index 2: 10 days give 10 days, and 40 days, neither in the
        // month range nor a multiple of seven, give 40 days.
        alternateBillingCycleTextField.setText(numDays);
        alternateBillingCycleComboBox.setSelectedIndex(2);
      }
    }
  }

  /**
   * Clears the cached reconciliation reports so they are retrieved again.
   */
  public void dataCleansingChanged()
  {
    // The next loadMeterReport call then takes the empty-cache path and fetches fresh reports.
    reconciliations = null;
  }

  /**
   * Background thread running one rate comparison; the run button sets reportRunning before
   * starting it.
   */
  private static class RunReportThread extends Thread
  {
    private final RateComparisonApplication outer;

    public RunReportThread( RateComparisonApplication o )
    {
      super("RunRateComparison");
      outer = o;
    }

    public void run()
    {
      // Clearing the flag after runReport lets the run button start another report.
      outer.reportRunning = true;
      outer.runReport();
      outer.reportRunning = false;
    }

  }

}

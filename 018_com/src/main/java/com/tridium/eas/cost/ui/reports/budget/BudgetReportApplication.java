/*
 * Builds a Swing report screen for the meters and sites chosen in a filterable tree. For each of a
 * run of consecutive billing months it loads one reconciliation report and one budget per meter,
 * then hands the results to a detail panel for display and printing. getApplicationContent must
 * run first, because it creates the filter combo box, the tree (through the nested panel class),
 * the bill-period controls and the detail panel, which initApplication, updateFilter and the
 * loader all dereference. The Run button starts a background thread that calls runReport, which
 * drives loadBudgetReportData; that loop calls loadMeterReport and loadBudget, which share two
 * caches matched by name. Refresh, budget entry and data-cleansing changes empty those caches, so
 * the next run retrieves again.
 */
package com.tridium.eas.cost.ui.reports.budget;

import com.tridium.eas.api.DynGroup;
import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.Meter;
import com.tridium.eas.api.Site;
import com.tridium.eas.cost.report.Budget;
import com.tridium.eas.cost.report.ReconciliationReport;
import com.tridium.eas.cost.ui.EasCostClient;
import com.tridium.eas.cost.ui.linking.RateLinkDbObjectValidator;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.EasApplication;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.dbconfig.EasEditorListener;
import com.tridium.eas.ui.widgets.AllSitesFilter;
import com.tridium.eas.ui.widgets.DynamicGroupFilter;
import com.tridium.eas.ui.widgets.EasButton;
import com.tridium.eas.ui.widgets.EasComboBox;
import com.tridium.eas.ui.widgets.EasTextField;
import com.tridium.eas.ui.widgets.EasToggleButton;
import com.tridium.eas.ui.widgets.Filter;
import com.tridium.eas.ui.widgets.FilterRootNode;
import com.tridium.eas.ui.widgets.FilterTree;
import com.tridium.eas.ui.widgets.FilterTreeModel;
import com.tridium.eas.ui.widgets.NumberTextField;
import com.tridium.eas.ui.widgets.StaticGroupFilter;
import com.tridium.eas.ui.widgets.XpComboBox;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.PrinterJob;
import java.util.EventObject;
import java.util.Vector;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ProgressMonitor;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Class <code>BudgetReportApplication</code> is a subclass
 * of EasApplication which implements this application.
 */
public class BudgetReportApplication extends EasApplication implements ResourceManager, EasEditorListener {

    /**
     * Prefix for the meter key and the report key built for each meter. With meter id 42 and
     * period Feb2024 the keys are "meter42" and "meter42_Feb2024".
     */
    private static final String DEFAULT_RECONCILIATION_PREFIX = "meter";
    /**
     * Has the same text as the reconciliation prefix, so for a given meter and period the budget
     * key equals the report key, though each is looked up in its own cache.
     */
    private static final String DEFAULT_BUDGET_PREFIX = "meter";

    private MeterTreePanel meters;
    /**
     * Cache of complete reconciliation reports, each renamed to its report key so loadMeterReport
     * can find it by name. Null means empty; refresh and a data-cleansing change reset it to null.
     */
    private ReconciliationReport reconciliations[]=null;
    /**
     * Cache of budgets matched by name in loadBudget. Unlike the report cache, it also keeps the
     * empty budgets created when none is retrieved. It is set to null by refresh, by budget entry
     * and by data-cleansing changes.
     */
    private Budget budgets[]=null;


    /**
     * Receives the per-period results and is the printable source in getPageable. It stays null
     * until buildBudgetContent runs, and loadBudgetReportData returns at once while it is null.
     */
    private BudgetReportDetailPanel budgetDetails=null;

    private JButton refreshButton;
    private JButton printButton;

    /**
     * Holds the meter tree above the bill-period controls; setExpandedView shows or hides both
     * together.
     */
    private JPanel meterDateSplit;
    private JPanel mainSplit;

    // Meter Filter Macros.
    private Filter              currentFilter;
    /**
     * Assigned by MeterTreePanel's constructor rather than here. initFilters, updateFilter, the
     * loader and getMeterStrings all assume getApplicationContent has already built it.
     */
    private FilterTree          tree;
    private XpComboBox    filterSelection;

    // Bill Period Macros
    private EasComboBox billMonthComboBox;
    /**
     * The year text is used as typed: it is appended to the three-letter month to form the bill
     * period, so text that is not a number passes into the keys.
     */
    EasTextField               billYearTextField;
    /**
     * Number of consecutive billing months to report, starting from the chosen month; the loader
     * treats values not above zero as one.
     */
    NumberTextField            numCyclesField;
    private JCheckBox           projectCostsCheckBox;

    // Action Buttons.
    private JToggleButton showDetails, expandView;
    private JButton runButton;
    private JButton enterBudgetButton;
    /**
     * Read from the session when the content is built. Without admin write, the Enter Budget
     * button is created but never added to the panel.
     */
    private boolean administratorRights;

    /**
     * Volatile because the run button reads it on the event thread while RunReportThread writes it
     * from its own thread. While it is true, clicks on Run start nothing.
     */
    private volatile boolean reportRunning=false;


    public String getName() {
        // The display name comes from the applet's lexicon, under the same key that getId returns.
        return BEasApplet.lex.getText("budgetReport");
    }

    public String getId() {
        return "budgetReport";
    }

    /**
     * Acts only on enable: it refills the filter combo, rebuilds the tree for the selected filter
     * and initialises the detail panel with the session. It relies on getApplicationContent having
     * created filterSelection, tree and budgetDetails. Refresh calls it again, which is why
     * initFilters first removes the old entries.
     */
    public final void initApplication(boolean enabled) {
        // on enable: set up the filters and initialize the budget panel
        if (enabled) {
            Lexicon lex = BEasApplet.lex;

            initFilters();
            updateFilter();
            budgetDetails.init(getSession());
        }
    }

    protected JComponent getApplicationToolBar() {
        // Default toolbar: the switch below matches these codes to refresh, print, tree toggle and
        // details toggle, in that order.
        return getApplicationToolBar(new int[] { 17, 28, 19, 22 });
    }

    /**
     * Builds a non-floating toolbar with one button for each recognised code in the array, in
     * array order; unknown codes are skipped. Each button reports to this object. The buttons are
     * stored in fields that buttonPressed and buttonToggled compare against, so a code left out of
     * the array leaves its field null.
     */
    protected JComponent getApplicationToolBar(int[] btns) {
        JToolBar     bar = new JToolBar();
        Lexicon lex = BEasApplet.lex;
        bar.setFloatable(false);

        for (int i=0; i<btns.length; i++) {
            switch (btns[i]) {
              case 17:
                refreshButton = new EasButton(this, 17, lex.getText("refresh"));
                refreshButton.addActionListener(this);
                bar.add(refreshButton);
                break;


              case 28:
                printButton = new EasButton(this, 28, lex.getText("print"));
                printButton.addActionListener(this);
                bar.add(printButton);
                break;


              case 19:
                expandView = new EasToggleButton(this, 19, lex.getText("toggleTree"));
                expandView.addActionListener(this);
                bar.add(expandView);
                break;


              case 22:
                showDetails = new EasToggleButton(this, 22, lex.getText("showDetails"));
                showDetails.addActionListener(this);
                // Details stay disabled until a run yields at least one period;
                // loadBudgetReportData and refresh set this state.
                showDetails.setEnabled(false);
                bar.add(showDetails);
                break;
            }
        }

        return(bar);
    }


    /**
     * Applications must override this method and return the main components of the
     * application.  Normally, this will be some form of JSplitPane containing
     * JPanels or other JComponents.
     * @return a JComponent representing the main content of the application.
     */
    protected JComponent getApplicationContent() {
        // Built once and reused on later calls. The order matters: the meter tree panel comes
        // first because its constructor sets the filter combo and tree fields. The bill-period
        // controls, the detail panel and the action buttons follow.
        if(mainSplit == null) {
            Lexicon lex = BEasApplet.lex;
            administratorRights = getSession().hasAdminWrite();

            mainSplit = new JPanel(new BorderLayout(), false);
            add(mainSplit, BorderLayout.CENTER);

            meterDateSplit = new JPanel(new BorderLayout(), false);
            meterDateSplit.add(buildAvailableMetersContents(lex), BorderLayout.CENTER);
            meterDateSplit.add(buildBillDateContents(lex), BorderLayout.SOUTH);

            mainSplit.add(meterDateSplit, BorderLayout.WEST);
            mainSplit.add(buildBudgetContent(), BorderLayout.CENTER);

            JPanel reportPanel;

            JPanel tmpPanel = new JPanel(new FlowLayout(FlowLayout.CENTER), false);

            runButton = new JButton(lex.getText("runReport"));
            runButton.setEnabled(true);
            runButton.addActionListener( new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // The flag is set here on the event thread before the thread starts, so a
                    // second click during a run starts no second thread.
                    if (!reportRunning) {
                        reportRunning = true;
                        new RunReportThread(BudgetReportApplication.this).start();
                    }
                }
            });
            tmpPanel.add(runButton);

            enterBudgetButton = new JButton(lex.getText("enterBudget"));
            // The button exists either way, but only users with admin write get it on screen with
            // its listener.
            if (administratorRights) {
                enterBudgetButton.setEnabled(true);
                enterBudgetButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        enterBudgetPopup();
                    }
                });
                tmpPanel.add(enterBudgetButton);
            }

            reportPanel = new JPanel(new BorderLayout(), false);
            reportPanel.add(tmpPanel, BorderLayout.CENTER);
            mainSplit.add(reportPanel, BorderLayout.SOUTH);
        }
        return(mainSplit);
    }

    /**
     * Lays out the bill-period controls on a grid: a label, the month combo beside the year field,
     * a label, the cycle count, then the projection checkbox. The defaults are derived from the
     * month before the current time.
     */
    private JComponent buildBillDateContents(Lexicon lex) {
        JPanel panel = new JPanel(new GridBagLayout(), false);
        GridBagConstraints cc = new GridBagConstraints();
        int gridy=0;

        cc.gridy = gridy++;
        cc.weighty = 0.0;
        cc.insets = new Insets(3, 3, 0, 0);
        cc.gridx = 0;
        cc.weightx = 0.0;
        cc.gridwidth = 2;
        cc.fill = GridBagConstraints.NONE;
        cc.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(lex.getText("billPeriod")), cc);
        cc.gridy = gridy++;
        cc.gridx = 0;
        cc.weightx = 0.0;
        cc.fill = GridBagConstraints.NONE;
        cc.gridwidth = 1;
        cc.anchor = GridBagConstraints.WEST;
        EasLocalTime baja = EasLocalTime.getCurrentTime();
        int def_month = baja.getMonth();
        int def_year = baja.getYear();
        // Steps back one month, wrapping to index 11 of the prior year when the month is 0. For
        // example, month 0 in 2024 gives month 11 of 2023, and month 4 gives month 3 of the same
        // year.
        if (def_month == 0) {
            def_month = 11;
            def_year--;
        } else {
            def_month--;
        }
        billMonthComboBox = new EasComboBox(new String[] { lex.getText("january.short"),
                                                               lex.getText("february.short"),
                                                               lex.getText("march.short"),
                                                               lex.getText("april.short"),
                                                               lex.getText("may.short"),
                                                               lex.getText("june.short"),
                                                               lex.getText("july.short"),
                                                               lex.getText("august.short"),
                                                               lex.getText("september.short"),
                                                               lex.getText("october.short"),
                                                               lex.getText("november.short"),
                                                               lex.getText("december.short") });
        // The month list always starts on the first entry. With the cycle count below set to
        // def_month+2, a def_month of 3 gives five cycles starting at the first month of def_year.
        billMonthComboBox.setSelectedIndex(0);

        panel.add(billMonthComboBox.getPanel(), cc);
        cc.gridx = 1;
        cc.weightx = 1.0;
        cc.fill = GridBagConstraints.HORIZONTAL;
        cc.gridwidth = 1;
        billYearTextField = new EasTextField(4, 5);
        billYearTextField.setUseLabelAppearanceWhenDisabled(true);
        billYearTextField.addFocusListener(new BudgetReportApplicationBillYearFocusListener(this));
        billYearTextField.setText(String.valueOf(def_year) );
        panel.add(billYearTextField, cc);
        cc.gridy = gridy++;
        cc.weighty = 0.0;
        cc.gridx = 0;
        cc.weightx = 0.0;
        cc.gridwidth = 2;
        cc.fill = GridBagConstraints.NONE;
        cc.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(lex.getText("consecutiveBillingCycles")), cc);
        cc.gridy = gridy++;
        cc.gridx = 0;
        cc.weightx = 0.0;
        cc.fill = GridBagConstraints.NONE;
        cc.gridwidth = 1;
        cc.anchor = GridBagConstraints.WEST;
        numCyclesField = new NumberTextField(3,true);
        // Negative counts are refused at input; zero still reaches the loader, which treats it as
        // one.
        numCyclesField.setAllowNegative(false);
        numCyclesField.setUseLabelAppearanceWhenDisabled(true);
        numCyclesField.addFocusListener(new BudgetReportApplicationNumCyclesFocusListener(this));
        numCyclesField.setText(String.valueOf(def_month+2));
        panel.add(numCyclesField, cc);

        cc.gridy = gridy++;
        cc.gridx = 0;
        cc.weightx = 0.0;
        cc.fill = GridBagConstraints.NONE;
        cc.gridwidth = 2;
        cc.anchor = GridBagConstraints.WEST;
        projectCostsCheckBox = new JCheckBox(lex.getText("projectCosts"));
        // Projection is on by default; each retrieval in loadMeterReport passes the negation of
        // this state.
        projectCostsCheckBox.setSelected(true);
        panel.add(projectCostsCheckBox, cc);

        return(panel);
    }

    private JComponent buildAvailableMetersContents(Lexicon lex) {
        // The constructor of this panel also wires filterSelection and tree into this object.
        meters = new MeterTreePanel(this);

        return( meters );
    }


    private JComponent buildBudgetContent() {
        Lexicon lex = BEasApplet.lex;

        budgetDetails = new BudgetReportDetailPanel(this, this, lex);

        return(budgetDetails);
    }

    /**
     * Called by setExpandedView, so hiding the meter panel also disables Run.
     */
    public void runReportEnabled(boolean enabled) {
        runButton.setEnabled(enabled);
    }


    /**
     * Turns a stored period into display text. The first three characters are looked up as a
     * lexicon key and the rest follows after a space, so "Mar2024" gives the lexicon's text for
     * "Mar" followed by " 2024". A string shorter than three characters makes substring throw.
     */
    private static String toBillPeriodString(String billPeriod, Lexicon lex) {
        String month;
        String year="";
        month = billPeriod.substring(0,3);
        year = billPeriod.substring(3);

        return(new StringBuffer().append( lex.getText(month) ).append(" ").append(year).toString());

    }

    /**
     * Advances a period string by one month, matching the English three-letter names built in
     * loadBudgetReportData. "Nov2024" becomes "Dec2024" and "Dec2024" becomes "Jan2025". An
     * unrecognised month is returned unchanged with its year.
     */
    private static String getNextBillPeriod( String billPeriod) {
        String newMonth;
        String month;
        String year="";
        int ydigit = -2;
        month = billPeriod.substring(0,3);
        year = billPeriod.substring(3);
        // If the year does not parse, ydigit stays at -2 (or -1 after December), which makes the
        // check below keep the original year text.
        try {
            ydigit = Integer.parseInt(year);
        } catch (Exception e) { }

        newMonth = month;
        if (month.equals("Jan")) {
            newMonth = "Feb";
        } else if (month.equals("Feb")) {
            newMonth = "Mar";
        } else if (month.equals("Mar")) {
            newMonth = "Apr";
        } else if (month.equals("Apr")) {
            newMonth = "May";
        } else if (month.equals("May")) {
            newMonth = "Jun";
        } else if (month.equals("Jun")) {
            newMonth = "Jul";
        } else if (month.equals("Jul")) {
            newMonth = "Aug";
        } else if (month.equals("Aug")) {
            newMonth = "Sep";
        } else if (month.equals("Sep")) {
            newMonth = "Oct";
        } else if (month.equals("Oct")) {
            newMonth = "Nov";
        } else if (month.equals("Nov")) {
            newMonth = "Dec";
        } else if (month.equals("Dec")) {
            newMonth = "Jan";
            ydigit++;
        }
        if (ydigit >= 0) {
            year = String.valueOf(ydigit);
        }
        return(new StringBuffer().append( newMonth ).append(year).toString());
    }

    /**
     * Builds report data for every selected meter over every consecutive period. It first counts
     * meters to size a progress monitor. Then, for each period, it loads one reconciliation report
     * and one budget per meter into two vectors kept in the same order, wraps them in a
     * BudgetReportData and advances the period. When it completes, it hands the array to the
     * detail panel; on cancel the panel keeps its previous data.
     */
    private void loadBudgetReportData(boolean forceUpdate) {
        if (budgetDetails == null) return;

        // The wait cursor lasts for the whole load and is restored at the end.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        int i,j,k;
        String reportKey;
        String meterKey;
        String budgetKey;
        int meterIdDigit;
        BudgetReportData budgetReportData;
        BudgetReportData budgetReportDatas[];

        int numBillRpts = 1;
        // Fewer than one cycle falls back to a single period.
        i = numCyclesField.getIntValue();
        if (i > 0) {
            numBillRpts = i;
        }
        // Starts as January; the switch then maps combo index 0 to 11 to the English three-letter
        // name that getNextBillPeriod matches. Index 2 with year text 2024 gives "Mar2024".
        String billPeriod = new StringBuffer().append("Jan").append(billYearTextField.getText()).toString();
        switch (billMonthComboBox.getSelectedIndex()) {
            case 0:		billPeriod = new StringBuffer().append("Jan").append(billYearTextField.getText()).toString();	break;
            case 1:		billPeriod = new StringBuffer().append("Feb").append(billYearTextField.getText()).toString();	break;
            case 2:		billPeriod = new StringBuffer().append("Mar").append(billYearTextField.getText()).toString();	break;
            case 3:		billPeriod = new StringBuffer().append("Apr").append(billYearTextField.getText()).toString();	break;
            case 4:		billPeriod = new StringBuffer().append("May").append(billYearTextField.getText()).toString();	break;
            case 5:		billPeriod = new StringBuffer().append("Jun").append(billYearTextField.getText()).toString();	break;
            case 6:		billPeriod = new StringBuffer().append("Jul").append(billYearTextField.getText()).toString();	break;
            case 7:		billPeriod = new StringBuffer().append("Aug").append(billYearTextField.getText()).toString();	break;
            case 8:		billPeriod = new StringBuffer().append("Sep").append(billYearTextField.getText()).toString();	break;
            case 9:		billPeriod = new StringBuffer().append("Oct").append(billYearTextField.getText()).toString();	break;
            case 10:		billPeriod = new StringBuffer().append("Nov").append(billYearTextField.getText()).toString();	break;
            case 11:		billPeriod = new StringBuffer().append("Dec").append(billYearTextField.getText()).toString();	break;
        }
        // The selected tree objects may be Meters or Sites; null entries and any other type are
        // skipped in both passes below.
        Object[] meters = tree.getSelectedUserObjects();
        Vector brdVect = new Vector();

        Lexicon lex = BEasApplet.lex;
        // The range starts at 1 to 100 and is reset once the meters are counted. The dialog
        // appears only if the work is expected to last beyond 500 ms.
        ProgressMonitor progressMonitor = new ProgressMonitor(this, lex.getText("costComputationProgress"), "", 1, 100);
        progressMonitor.setProgress(1);
        progressMonitor.setMillisToDecideToPopup(500);

        if(meters != null) {
            Meter 		currentMeter;
            Site		currentSite;
            int numSelections = 0;
            int meterCount=0;
            // This first pass only counts meters to size the progress range. Sites are expanded
            // with getMeters here and again in the loading pass; a site whose getMeters throws
            // adds nothing.
            for (i=0; i<meters.length; i++) {
                currentMeter = null;
                currentSite = null;
                if (meters[i] != null && meters[i] instanceof Meter) {
                    currentMeter = (Meter)meters[i];
                    if (currentMeter != null) {
                        meterCount++;
                    }
                } else if (meters[i] != null && meters[i] instanceof Site) {
                    currentSite = (Site)meters[i];
                    Meter[] allMeters = null;
                    try {
                        allMeters = currentSite.getMeters();
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                    if (allMeters != null) meterCount+= allMeters.length;
                }
            }
            numSelections = meterCount;
            progressMonitor.setMinimum(1);
            // One step per meter per period, plus one. Two selected meters and a site with three
            // meters, over four periods, give 5*4+1 = 21.
            progressMonitor.setMaximum((numSelections*numBillRpts)+1);
            int progress = 1;

            // The outer loop is over periods and the inner one over selections, so each period
            // repeats every meter. Cancellation is checked before each period, each selection and
            // each meter of a site.
            for(k=0; k<numBillRpts; k++) {
                if (!progressMonitor.isCanceled()) {
                    Vector reportVect = new Vector();
                    Vector budgetVect = new Vector();
                    for(i=0; i<meters.length; i++) {
                        if (!progressMonitor.isCanceled()) {

                            currentMeter = null;
                            currentSite = null;
                            if (meters[i] != null && meters[i] instanceof Meter) {
                                currentMeter = (Meter)meters[i];
                                if (currentMeter != null) {
                                    meterIdDigit = currentMeter.getId();
                                    // For meter id 42 and period Apr2024 this yields meterKey
                                    // "meter42", reportKey "meter42_Apr2024" and budgetKey
                                    // "meter42_Apr2024".
                                    meterKey = new StringBuffer().append(DEFAULT_RECONCILIATION_PREFIX).append(meterIdDigit).toString();
                                    reportKey = new StringBuffer().append(meterKey).append("_").append(billPeriod).toString() ;
                                    budgetKey = new StringBuffer().append(DEFAULT_BUDGET_PREFIX).append(meterIdDigit).toString();
                                    budgetKey = new StringBuffer().append(budgetKey).append("_").append(billPeriod).toString();
                                    try {
                                          // The note reads "Site: Meter period"; a failure while
                                          // building it is printed and the load continues.
                                          progressMonitor.setNote(new StringBuffer().append(((currentMeter.getSite()!=null)?(currentMeter.getSite().getName() + ": "):"")).append(currentMeter.getName()).append(" ").append(BudgetReportApplication.toBillPeriodString(billPeriod,lex)).toString());
                                    } catch (Exception exc) {
                                        exc.printStackTrace();
                                    }
                                    progressMonitor.setProgress(progress);
                                    // The report and budget are appended together, null results
                                    // included, so within a period reports[n] and budgets[n] refer
                                    // to the same meter.
                                    ReconciliationReport tmpReconciliationReport = loadMeterReport(meterKey, reportKey, billPeriod, forceUpdate);
                                    reportVect.addElement(tmpReconciliationReport);
                                    Budget tmpBudget = loadBudget(meterIdDigit, budgetKey, billPeriod, forceUpdate);
                                    budgetVect.addElement(tmpBudget);
                                    progress++;
                                }
                            } else if (meters[i] != null && meters[i] instanceof Site) {
                                currentSite = (Site)meters[i];
                                Meter[] allMeters = null;
                                try {
                                    allMeters = currentSite.getMeters();
                                } catch (Exception exc) {
                                    exc.printStackTrace();
                                }
                                if (allMeters != null) {
                                    // Meters of a selected site load exactly as a directly
                                    // selected meter does. A meter selected both on its own and
                                    // through its site is loaded, and listed, twice.
                                    for (j=0; j<allMeters.length; j++) {
                                        if (!progressMonitor.isCanceled()) {
                                            currentMeter = null;
                                            currentMeter = allMeters[j];
                                            if (currentMeter != null) {
                                                meterIdDigit = currentMeter.getId();
                                                meterKey = new StringBuffer().append(DEFAULT_RECONCILIATION_PREFIX).append(meterIdDigit).toString();
                                                reportKey = new StringBuffer().append(meterKey).append("_").append(billPeriod).toString();
                                                budgetKey = new StringBuffer().append(DEFAULT_BUDGET_PREFIX).append(meterIdDigit).toString();
                                                budgetKey = new StringBuffer().append(budgetKey).append("_").append(billPeriod).toString();
                                                try {
                                                      progressMonitor.setNote(new StringBuffer().append( ((currentMeter.getSite()!=null)?(currentMeter.getSite().getName() + ": "):"")).append( currentMeter.getName()).append(" ").append( BudgetReportApplication.toBillPeriodString(billPeriod,lex)).toString());
                                                } catch (Exception exc) {
                                                    exc.printStackTrace();
                                                }
                                                progressMonitor.setProgress(progress);
                                                ReconciliationReport tmpReconciliationReport = loadMeterReport(meterKey, reportKey, billPeriod, forceUpdate);
                                                reportVect.addElement(tmpReconciliationReport);
                                                Budget tmpBudget = loadBudget(meterIdDigit, budgetKey, billPeriod, forceUpdate);
                                                budgetVect.addElement(tmpBudget);
                                                progress++;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A cancel inside a period drops that period's partial vectors and ends the
                    // loop.
                    if (progressMonitor.isCanceled()) {
                        break;
                    }
                    // An empty vector gives a null array, not a zero-length one.
                    ReconciliationReport reports[]=null;
                    if (reportVect != null && reportVect.size() > 0) {
                        reports = new ReconciliationReport[reportVect.size()];
                        for(i=0; i<reportVect.size(); i++) {
                            reports[i] = (ReconciliationReport)reportVect.elementAt(i);
                        }
                    }

                    // This array holds the current period only. It hides the field of the same
                    // name, so the budget cache is not replaced here.
                    Budget budgets[]=null;
                    if (budgetVect != null && budgetVect.size() > 0) {
                        budgets = new Budget[budgetVect.size()];
                        for(i=0; i<budgetVect.size(); i++) {
                            budgets[i] = (Budget)budgetVect.elementAt(i);
                        }
                    }

                    // One entry per period, in period order from the chosen month.
                    budgetReportData = new BudgetReportData(billPeriod, reports, budgets);
                    brdVect.addElement(budgetReportData);
                    billPeriod = BudgetReportApplication.getNextBillPeriod(billPeriod);
                } else {
                    break;
                }
            } // done with periods and reports
        } // done with meters and sites


        // On cancel nothing is passed to the panel, so the earlier result stays on screen.
        if (!progressMonitor.isCanceled()) {
            budgetReportDatas = null;
            if (brdVect != null && brdVect.size() > 0) {
                budgetReportDatas = new BudgetReportData[brdVect.size()];
                for(i=0; i<brdVect.size(); i++) {
                    budgetReportDatas[i] = (BudgetReportData)brdVect.elementAt(i);
                }
            }
            // No selection gives null, which the panel receives as cleared data.
            budgetDetails.setBudgetData(budgetReportDatas);

            // allow details viewing once a report has been run
            showDetails.setEnabled((budgetReportDatas == null || budgetReportDatas.length <= 0) ? false : true);

            // reset main visual area to account for resizing, etc.
            mainSplit.revalidate();
            mainSplit.repaint();
        }

        // Runs on both the cancelled and the completed path.
        progressMonitor.close();
        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Within this class, the only caller of loadBudgetReportData. It never forces, so cached
     * reports and budgets are reused. It returns true unconditionally.
     */
    private boolean runReport() {
        loadBudgetReportData(false);
        return( true );
    }



    /**
     * Returns the reconciliation report for a meter and period, checking the cache before the
     * server. A retrieval is tried first with the period-specific reportKey and, if that gives
     * null, again with the plain meterKey in that argument. A result is renamed to reportKey so
     * later lookups match. Any exception is printed and null is returned. The unit, the 65.0
     * value, the projection flag and the data-cleansing settings are passed the same way in every
     * call.
     */
    private ReconciliationReport loadMeterReport(String meterKey, String reportKey, String billPeriod, boolean forceUpdate) {
        ReconciliationReport report = null;

        try {
            // Empty cache: retrieve, then start a one-element cache if the result is complete.
            if (reconciliations == null) {
                report = EasCostClient.retrieveReconciliationReport(getSession(), meterKey,
                                                                             reportKey, billPeriod,
                                                                             true, !projectCosts(),
                                                                             meterKey,
                                                                             false, false,
                                                                             BUnit.getUnit("fahrenheit"), 65.0,
                                                                             getDataCleanse(), getDataCleanseWindow(), getDataCleansePercentage(), false, null);
                if (report == null) {
                    report = EasCostClient.retrieveReconciliationReport(getSession(), meterKey,
                                                                                 meterKey, billPeriod,
                                                                                 true, !projectCosts(),
                                                                                 meterKey,
                                                                                 false, false,
                                                                                 BUnit.getUnit("fahrenheit"), 65.0,
                                                                                 getDataCleanse(), getDataCleanseWindow(), getDataCleansePercentage(), false, null);
                }
                if (report != null) {
                    report.setName(reportKey);
                    // Partial reports are returned but not cached, so the next run retrieves that
                    // key again.
                    if (!report.isPartialReport()) {
                        reconciliations = new ReconciliationReport[1];
                        reconciliations[0] = report;
                    }
                }
            } else {
                // if reconciliations exist, look for one with the wanted report key.
                // If found, it is reused (and re-retrieved when forced); otherwise
                // the report is loaded from remote and cached.
                boolean foundIt=false;
                // A null reportKey skips the search and goes straight to retrieval.
                if (reportKey != null) {
                    for(int i=0; i<reconciliations.length && !foundIt; i++) {
                        if (reconciliations[i].getName().equals(reportKey) ) {
                            foundIt = true;
                            // A forced update replaces the cached entry in place with a new
                            // retrieval, using the same two-step fallback.
                            if (forceUpdate) {
                                reconciliations[i] = EasCostClient.retrieveReconciliationReport(getSession(), meterKey,
                                                                                                         reportKey, billPeriod,
                                                                                                         true, !projectCosts(),
                                                                                                         meterKey,
                                                                                                         false, false,
                                                                                                         BUnit.getUnit("fahrenheit"), 65.0,
                                                                                                         getDataCleanse(), getDataCleanseWindow(), getDataCleansePercentage(), false, null);

                                if (reconciliations[i] == null) {
                                    reconciliations[i] = EasCostClient.retrieveReconciliationReport(getSession(), meterKey,
                                                                                                             meterKey, billPeriod,
                                                                                                             true, !projectCosts(),
                                                                                                             meterKey,
                                                                                                             false, false,
                                                                                                             BUnit.getUnit("fahrenheit"), 65.0,
                                                                                                             getDataCleanse(), getDataCleanseWindow(), getDataCleansePercentage(), false, null);
                                }
                                if (reconciliations[i] != null) {
                                    reconciliations[i].setName(reportKey);
                                }
                            }
                            report = reconciliations[i];
                        }
                    }
                }

                // !foundIt == report not found ==> need to load it.
                if (!foundIt) {
                    // Not cached: retrieve with the same fallback. A complete result is appended
                    // to a copy one element longer, so a cache of 3 becomes 4.
                    report = EasCostClient.retrieveReconciliationReport(getSession(), meterKey,
                                                                                 reportKey, billPeriod,
                                                                                 true, !projectCosts(),
                                                                                 meterKey,
                                                                                 false, false,
                                                                                 BUnit.getUnit("fahrenheit"), 65.0,
                                                                                 getDataCleanse(), getDataCleanseWindow(), getDataCleansePercentage(), false, null);
                    if (report == null) {
                        report = EasCostClient.retrieveReconciliationReport(getSession(), meterKey,
                                                                                     meterKey, billPeriod,
                                                                                     true, !projectCosts(),
                                                                                     meterKey,
                                                                                     false, false,
                                                                                     BUnit.getUnit("fahrenheit"), 65.0,
                                                                                     getDataCleanse(), getDataCleanseWindow(), getDataCleansePercentage(), false, null);
                    }
                    if (report != null) {
                        report.setName(reportKey);
                        if (!report.isPartialReport()) {
                            ReconciliationReport[] tmpReconciliations = new ReconciliationReport[reconciliations.length+1];
                            for(int i=0; i<reconciliations.length; i++) {
                                tmpReconciliations[i] = reconciliations[i];
                            }
                            tmpReconciliations[reconciliations.length] = report;
                            reconciliations = tmpReconciliations;
                        }
                    }
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            report = null;
        }
        return( report );
    }

    /**
     * Returns the budget for a meter and period, checking the cache by budgetKey before retrieving
     * by meter id and period. When the server returns null, a new empty Budget named budgetKey is
     * cached in its place. A match depends on a cached budget's name equalling budgetKey. Any
     * exception is printed and null is returned.
     */
    private Budget loadBudget(int meterId, String budgetKey, String billPeriod, boolean forceUpdate) {
        Budget budget = null;

        try {
            if (budgets == null) {

                budget = EasCostClient.retrieveBudget( getSession(), meterId, billPeriod );

                if (budget == null) budget = new Budget(budgetKey, billPeriod);
                budgets = new Budget[1];
                budgets[0] = budget;
            } else {
                // if budgets exist, look for one with the wanted budget key.
                // If found, it is reused (and re-retrieved when forced); otherwise
                // the budget is loaded from remote and cached.
                boolean foundIt=false;
                // Linear search by name; it stops at the first match.
                for(int i=0; i<budgets.length && !foundIt; i++) {
                    if (budgets[i].getName().equals(budgetKey) ) {
                        foundIt = true;
                        if (forceUpdate) {
                            budgets[i] = EasCostClient.retrieveBudget( getSession(), meterId, billPeriod );
                            if (budgets[i] == null) budgets[i] = new Budget(budgetKey, billPeriod);
                        }
                        budget = budgets[i];
                    }
                }

                // !foundIt == budget not found ==> need to load it.
                if (!foundIt) {
                    // Not found: retrieve or create the budget, then grow the cache by one
                    // element.
                    budget = EasCostClient.retrieveBudget( getSession(), meterId, billPeriod );
                    if (budget == null) budget = new Budget(budgetKey, billPeriod);
                    Budget[] tmpBudgets = new Budget[budgets.length+1];
                    for(int i=0; i<budgets.length; i++) {
                        tmpBudgets[i] = budgets[i];
                    }
                    tmpBudgets[budgets.length] = budget;
                    budgets = tmpBudgets;
                }

            }
        } catch (Exception exc) {
            exc.printStackTrace();
            budget = null;
        }

        return( budget );
    }


    /**
     * Refresh empties both caches, then clears and disables the details. It reruns initApplication
     * to rebuild the filter list, reloads the tree model and shows the meter panel with Run
     * enabled. Print errors are printed, not raised. Other buttons go to the superclass.
     */
    public void buttonPressed(JButton button) {
        if (button == refreshButton) {
            budgets = null;
            reconciliations = null;
            if (showDetails != null) {
                showDetails.setEnabled(false);
            }
            if (budgetDetails != null) {
                budgetDetails.setBudgetData(null);
            }
            // initApplication clears the filters and adds them again each time it runs.
            initApplication(true);
            ((FilterTreeModel)tree.getModel()).reload();
            // The toggle is cleared to match the visible panel, since buttonToggled hides the
            // panel when the toggle is selected.
            expandView.setSelected(false);
            setExpandedView(true);
        } else if (button == printButton) {
            try {
                print();
            } catch (Exception e) {
                e.printStackTrace ();
            }
        } else {
            super.buttonPressed(button);
        }
    }


    /**
     * Clears the budget cache so the next run retrieves budgets again after the dialog. Only a
     * single selected Meter is passed; a Site or an empty selection passes null. The year field
     * text is passed as typed.
     */
    private void enterBudgetPopup() {
        budgets = null;
        Lexicon lex = BEasApplet.lex;
        Meter currentMeter = null;
        if (tree != null) {
            Object meterObj = tree.getSelectedUserObject();
            if (meterObj != null && meterObj instanceof Meter) {
                currentMeter = (Meter)meterObj;
            }
        }
        String tmpStr=null;
        if (billYearTextField != null) {
            tmpStr = billYearTextField.getText();
        }
        EnterBudgetDialog.getBudgetDialog(this, this, lex, currentMeter, tmpStr);
    }



    /**
     * Returns true if projection costs are being computed; false, otherwise.
     * @return true if projection costs are being computed; false, otherwise.
     */
    public boolean projectCosts() {
        // Read on every retrieval in loadMeterReport, which passes the negation of this value.
        return( projectCostsCheckBox.isSelected() );
    }

    /**
     * Returns true if costs should show details; false, otherwise.
     * @return true if costs should show details; false, otherwise.
     */
    public boolean doShowDetails() {
        // Returns false until the toolbar has built the toggle.
        if (showDetails != null) {
            return( showDetails.isSelected() );
        }
        return( false );
    }

    /**
     * Prints the detail panel in portrait on the default page. With no pageable, or zero pages,
     * the job is cancelled without showing a dialog. Otherwise it prints only if the user confirms
     * the print dialog. Errors are printed.
     */
    public void print() {
        PageFormat  pageFormat;
		Pageable    pageable;
        PrinterJob  pj = PrinterJob.getPrinterJob();

        pageFormat = pj.defaultPage();
        pageFormat.setOrientation(PageFormat.PORTRAIT);
        pageable = getPageable(pageFormat);
        if (pageable == null || pageable.getNumberOfPages() == 0) {
            pj.cancel();
        } else {
            try {
                if (pj.printDialog()) {
                    pj.setPageable(pageable);
                    pj.print();
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }


    /**
     * Renders page 0 of the detail panel once into an offscreen image the size of the page. Only
     * after that does it read the panel's page estimate, then builds a Book with that many pages,
     * all using the panel and the same format. Returns null when the panel was never built.
     */
    protected Pageable getPageable(PageFormat pageFormat) {
        Book pageableBook = null;

        if (budgetDetails != null) {
            budgetDetails.print(createImage( (int)pageFormat.getWidth(), (int)pageFormat.getHeight() ).getGraphics(),
                                            pageFormat, 0);
            int numPages = budgetDetails.getEstimateNumPages();
            pageableBook = new Book();
            pageableBook.append(budgetDetails, pageFormat, numPages);
        }

        return( pageableBook );
    }

    // action listener callback
    public void actionPerformed(ActionEvent evt) {
        // Only the filter combo is handled here; a change rebuilds the tree through updateFilter.
        if (evt.getSource() == filterSelection) {
            updateFilter();
        } else {
            super.actionPerformed(evt);
        }
    }

    /**
     * Called by a ToggleButton or ToggleMenuItem when it is actuated.
     * @param component The component that dispatched the action.
     * @param newValue The new value of the toggle button or toggle menu item.
     */
    protected void buttonToggled(JToggleButton component, boolean newValue) {
        // The view setters receive the negated state: selecting the tree toggle hides the meter
        // panel, and selecting the details toggle calls setShowDetails(false).
        if (component == expandView) {
            setExpandedView(!newValue);
        } else if (component == showDetails) {
            setShowDetails(!newValue);
        } else {
            super.buttonToggled(component, newValue);
        }
    }

    // expanded view
    private void setExpandedView(boolean expanded) {
        // Hiding the meter panel also disables Run, so no report can start while the selection is
        // hidden.
        if (meterDateSplit != null) {
            meterDateSplit.setVisible(expanded);
            runReportEnabled(expanded);
        }
        if (mainSplit != null) {
            mainSplit.revalidate();
            mainSplit.repaint();
        }
    }

    // show details
    private void setShowDetails(boolean showDetails) {
        // Passes the flag to the detail panel, then lays out and repaints the main panel.
        budgetDetails.setShowDetails(showDetails);
        if (mainSplit != null) {
            mainSplit.revalidate();
            mainSplit.repaint();
        }
    }

    // selected meters
    public String[] getMeterStrings() {
        // Builds a label for each selected tree object: "Site: Meter", or just the meter name when
        // there is no site. Each entry is cast to Meter; an entry that throws, such as a selected
        // Site failing the cast, is printed and left null. Returns null when nothing is selected.
        String          result[] = null;
        Meter           currentMeter;
        Object          meterObjects[] = tree.getSelectedUserObjects();

        if (meterObjects != null && meterObjects.length >= 1) {
            result = new String[meterObjects.length];
            for (int i=0; i<meterObjects.length; i++) {
                try {
                    currentMeter = (Meter)meterObjects[i];
                    result[i] = new StringBuffer().append ( ((currentMeter.getSite()!=null)?(currentMeter.getSite().getName() + ": "):"")).append ( currentMeter.getName() ).toString();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }
        return( result );
    }


    // selected bill period
    public String getBillPeriodString() {
        // Uses the combo's displayed text, not the three-letter code, so the result is the
        // lexicon's short month name, a space and the year text.
        return(new StringBuffer().append( billMonthComboBox.getSelectedItemString() ).append(" ").append( billYearTextField.getText() ).toString());
    }

    // # of consecutive bills
    public String getNumConsecutiveCyclesString() {
        // Returned as typed, not the clamped count the loader uses.
        return( numCyclesField.getText() );
    }



    // Initializes the filters.
    public void initFilters() {
        // Initialize filters.
        EasSession session = getSession();
        // Empties the combo, then adds the all-sites and static-group filters and one filter for
        // each non-hidden group from Group.getGroups('D'). A null group list returns early,
        // leaving the visible row count unchanged; otherwise up to ten rows show. A group whose
        // check or cast throws is printed and skipped.
        Lexicon lex = BEasApplet.lex;
        filterSelection.removeAllItems(this);
        filterSelection.addItem(new AllSitesFilter(session, lex));
        filterSelection.addItem(new StaticGroupFilter(session, lex));
        Group[] groups = Group.getGroups('D', session);
        if(groups == null)
            return;
        int length = groups.length;
        for(int i = 0; i < length; i++) {
            try {
                if (!groups[i].isHidden()) {
                    filterSelection.addItem(new DynamicGroupFilter(session, (DynGroup)groups[i], lex));
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        filterSelection.setMaximumRowCount(Math.min(filterSelection.getItemCount(),10));
    }

    // Rebuilds the meter tree when the selected filter changes.
    public void updateFilter() {
        // Compares by reference, so choosing the same filter object again keeps the current tree
        // and its selection. The new objects that initFilters makes on refresh do trigger a
        // rebuild. The new model roots the chosen filter with a rate-link validator.
        Filter selectedFilter = (Filter)filterSelection.getSelectedItem();
        if (selectedFilter != currentFilter) {
            currentFilter = selectedFilter;
            FilterTreeModel model = new FilterTreeModel(new FilterRootNode(selectedFilter,
                                                                           new RateLinkDbObjectValidator()));
            tree.setModel(model);
        }
    }

    /**
     * The tree used for meter selection; its press handler replaces the inherited one without
     * calling the superclass method.
     */
    private static class MeterFilterTree extends FilterTree {

        private final BudgetReportApplication owner;

        public MeterFilterTree(BudgetReportApplication owner, ResourceManager resources) {
            super(resources);
            this.owner = owner;
        }

        public void mousePressed(MouseEvent e) {
            // Ignored when disabled. A press away from any row clears the selection. A right press
            // selects the row under the pointer, or adds it when Control is held; other presses
            // change nothing in this method.
            if (!isEnabled()) return;
            boolean right = (e.getModifiers()&InputEvent.BUTTON3_MASK) != 0;
            boolean multiSelect = e.isControlDown();
            TreePath path = getPathForLocation(e.getX(), e.getY());
            if (path == null) {
                clearSelection();
                return;
            }

            // A right click selects the path; with control held it is added to the selection.
            if (right) {
                if (multiSelect)
                    addSelectionPath(path);
                else
                    setSelectionPath(path);
            }
        }
    }

    private static class MeterTreePanel extends JComponent {

        private final BudgetReportApplication owner;

        public MeterTreePanel(BudgetReportApplication owner) {
            this.owner = owner;

            setLayout(new BorderLayout());
            JPanel selectionpanel = new JPanel(false);
            selectionpanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));

            owner.filterSelection = new XpComboBox();
            owner.filterSelection.addActionListener(owner);
            selectionpanel.add(owner.filterSelection);

            add(selectionpanel, BorderLayout.NORTH);

            owner.tree = new MeterFilterTree(owner, owner.getResourceManager());
            // Discontiguous selection lets several meters and sites go into one run.
            owner.tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
            add(new JScrollPane(owner.tree), BorderLayout.CENTER);
        }

        public Dimension getPreferredSize() {
            // Widens the panel beyond what its children ask: width plus 30, times 1.2, truncated.
            // A preferred width of 200 becomes 230*1.2 = 276; the height is unchanged.
            Dimension size = super.getPreferredSize();
            // About 20% larger than requested by the children.
            float factor = (float)(size.width + 30 /* for pad */) * 1.20f;
            return new Dimension((int)factor, size.height);
        }
    }

    public BEasApplet getApplet() {
        // Returns the applet field held by this application.
        return(this.easApplet);
    }

	/**
	 * Called when editing a db object in the tree has been cancelled.
	 * @param event The generating event.
	 */
	public void editingCancelled(EventObject event) {
	}

	/**
	 * Called when editing a db object in the tree has been stopped by the user.
	 * @param event The generating event.
	 */
	public void editingStopped(EventObject event) {
	}

	/**
	 * Called when editing a db object in the tree has started.
	 * @param event The generating event.
	 */
	public void editingStarted(EventObject event) {
	}

    /**
     * Called when editing a db object in the tree(deleting a value link) has started.
     * @param event The generating event.
     */
    public void editingDeleted(EventObject event) {

	}

    /**
     * Runs the report off the event thread. The run button sets reportRunning before it starts the
     * thread, so a second click in quick succession starts no second run.
     */
    private static class RunReportThread extends Thread {

        /**
         * The application whose report is run and whose running flag is cleared when the run ends.
         */
        private final BudgetReportApplication owner;

        public RunReportThread(BudgetReportApplication owner) {
            super("RunBudgetReport");
            this.owner = owner;
        }

        public void run() {
            // Runs the whole load on this thread, then clears the flag so the next click can start
            // a new run.
            owner.reportRunning = true;
            if (owner.runReport()) {
            }

            owner.reportRunning = false;
        }
    }

    public void dataCleansingChanged() {
        // Cached reports were retrieved with the previous cleansing settings, so both caches are
        // emptied and the next run retrieves again.
        budgets = null;
        reconciliations = null;
    }

}

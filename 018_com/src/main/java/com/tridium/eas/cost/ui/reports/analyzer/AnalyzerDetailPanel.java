/*
 * Shows a selected analyzer report as a table of bill cycles with calculated and adjusted costs,
 * grand totals and savings, beside a component detail panel for the selected cycle, and prints the
 * same report as a paginated table. A card layout switches between a static placeholder view and
 * the live split pane. setAnalyzerEditorValue drives the live view: it rebuilds the cycle rows,
 * recomputes the totals, moves the split dividers and hands the first cycle to the detail panel.
 * Clicks on cycle labels, handled by a nested mouse adapter, move the red selection border and
 * feed the detail panel. computeTotals(BillCycleResult) lets edits refresh one row's adjusted cost
 * and the totals. Each print call rereads the rows and the total fields, measures column widths,
 * wraps text into cells and counts pages, and it draws only the requested page.
 */
package com.tridium.eas.cost.ui.reports.analyzer;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.cost.rate.components.FixedFee;
import com.tridium.eas.cost.report.AnalyzerAdjustment;
import com.tridium.eas.cost.report.AnalyzerReport;
import com.tridium.eas.cost.report.BillCycleResult;
import com.tridium.eas.cost.report.ReconciliationRow;
import com.tridium.eas.cost.ui.CostTextField;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.widgets.EasScrollPane;
import com.tridium.eas.ui.widgets.NumberTextField;
import com.tridium.ui.theme.Theme;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

/**
 * Implements the panel that displays the selected bill cycle information
 * in detail.  In addition, it provides the functionality to support editing
 * of various meter rates associated with the selected bill cycle.
 *
 */
public class AnalyzerDetailPanel
        extends JPanel
        implements Printable
{

    // cached fonts and metrics used for printing...
    private Font     cellFont          = null;
    /**
     * The print fonts and metrics are built lazily by the getters in the printing section. Every
     * derived font starts from the cell font, and the metrics come from the default toolkit rather
     * than from the print Graphics.
     */
    private Font     headerFont        = null;
    private Font     titleFont         = null;
    private Font     subtitleFont      = null;
    private FontMetrics cellFontMetrics;
    private FontMetrics headerFontMetrics;
    private FontMetrics titleFontMetrics;
    private FontMetrics subtitleFontMetrics;

    // private references...
    private EasSession                session          = null;
    private ResourceManager           resourceManager  = null;
    /**
     * Used as the parent of the Reset All confirmation dialog and as the source of the meter, bill
     * period and consecutive-cycle strings printed under the title.
     */
    private WhatIfAnalyzerApplication parentApplication= null;
    /**
     * Right-hand side of the live split pane. It is created during construction in
     * buildAnalyzerRowEditorPanel and is told which bill cycle row to show whenever the selection
     * changes.
     */
    private AnalyzerComponentDetailPanel
                                      componentDetails = null;
    protected Lexicon                 lex;
    /**
     * Card layout of this panel: the card named "show" holds the live report split pane and the
     * card named "hide" holds the static default view.
     */
    private CardLayout                layout           = null;

    // private data members...
    private AnalyzerReport            currentSelectedReport = null;

    /**
     * Read-only grand total fields of the live view. print draws their displayed text in the grand
     * total and savings lines, so the printed totals match the screen.
     */
    private NumberTextField           totalCalcCostTextField,
                                      totalAdjustedCostTextField,
                                      totalSavingsTextField;
    /**
     * defaultPane is the split pane of the default view and upperPane that of the live view. Their
     * dividers are always moved together, so switching cards keeps the same split.
     */
    private JSplitPane                defaultPane      = null,
                                      upperPane        = null;
    /**
     * GridBag panel whose contents layoutAnalyzerReport clears and rebuilds for each report shown.
     */
    private JPanel                    reportPanel      = null;
    /**
     * Cycle results of the last report laid out with rows. print and calculatePreferredColumnWidth
     * read this array rather than currentSelectedReport.
     */
    private BillCycleResult[]         reportRows       = null;
    /**
     * Label currently drawn with the red lowered border. The mouse adapter compares against it so
     * hovering never overwrites the selection border.
     */
    private JLabel                    lastSelectedLabel= null;
    private BillCycleResult           lastSelectedRow  = null;
    private boolean                   changeOccurred   = false;
    /**
     * True until the live view is first shown, when both dividers are placed at 32 percent of the
     * pane width.
     */
    private boolean                   firstLoad        = true;
    /**
     * Pixel divider position remembered while a single-cycle report has the left side collapsed.
     * adjustDivider records that the collapse is in effect, so the next report with more cycles
     * restores the position.
     */
    private int                       savedDividerLocation
                                                       = 0;
    private boolean                   adjustDivider    = false;
    /**
     * Maps each BillCycleResult of the laid-out report to its adjusted-cost field. It is null
     * while no cycle rows exist, and then computeTotals(BillCycleResult) skips the field update.
     */
    private Hashtable                 adjustedCostFields;
    /**
     * Reset All button of the live view; the default view has its own permanently disabled copy.
     */
    private JButton                   resetAllButton;
    /**
     * Index of the last page reached by the most recent print call, or -1 when there were no rows.
     * getEstimateNumPages derives the page count from it.
     */
    private int                       currentPage = 0;

    /**
     * Constructor.
     *
     * @param resourceManager The resource manager.
     * @param parentApplication the parent application.
     * @param lex The module's lexicon.
     */
    protected AnalyzerDetailPanel(ResourceManager resourceManager,
                                  WhatIfAnalyzerApplication parentApplication,
                                  Lexicon lex)
    {
        // initialize the member reference to the lexicon.
        this.lex = lex;
        // initialize the member reference to the resource manager
        this.resourceManager = resourceManager;
        // initialize the member reference to the parent application
        this.parentApplication = parentApplication;
        // create the card layout for the main panel.
        this.layout = new CardLayout();
        // The card layout must be installed before the cards are added by name below.
        setLayout(layout);

        // The card named "show" receives the live split pane at the end of the constructor.
        JPanel empty = new JPanel(new BorderLayout(), false);
        add("show", empty);

        // The card named "hide" holds the placeholder view, so showing "hide" means showing the
        // view with no report.
        JPanel loaded = new JPanel(new BorderLayout(), false);
        add("hide", loaded);

        // buildDefaultView assigns defaultPane, which setAnalyzerEditorValue later positions
        // together with upperPane.
        loaded.add(buildDefaultView(), BorderLayout.CENTER);

        upperPane = new JSplitPane();
        // A thin 4-pixel divider separates the cycle list from the detail panel.
        upperPane.setDividerSize(4);

        // construct the panel that will contain the report.
        JPanel panel = new JPanel(new GridBagLayout(), false);
        // One constraints object is reused for every cell in this constructor, so each field that
        // matters is reassigned before each add.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(3,3,3,3);
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 100.0;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHEAST;
        // buildAnalyzerReportPanel assigns reportPanel here; layoutAnalyzerReport depends on it
        // existing before any report is set.
        panel.add(buildAnalyzerReportPanel(),gbc);
        // The viewport is painted white so the area below the cycle rows blends with the report
        // table.
        EasScrollPane sp = new EasScrollPane(panel);
        sp.getViewport().setBackground(Color.white);

        JPanel leftPanel = new JPanel(new BorderLayout(), false);
        // The left side holds the scrolling cycle table under the billCycleSummary title, with the
        // totals and Reset All beneath it.
        leftPanel.setBorder(BorderFactory.createTitledBorder(lex.getText("billCycleSummary")));
        leftPanel.add(sp,BorderLayout.CENTER);

        JPanel summaryPanel = new JPanel(new BorderLayout(), false);
        JPanel footerButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER), false);
        // Reset All asks for confirmation, then restores the selected report's components and
        // redraws it; see resetAll.
        resetAllButton = new JButton(lex.getText("resetAll"));
        resetAllButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                resetAll();
            }
        });
        footerButtonPanel.add(resetAllButton);
        summaryPanel.add(footerButtonPanel,BorderLayout.SOUTH);

        // Totals grid: row 1 holds the grand-total caption with the calculated and adjusted totals
        // in columns 1 and 2. Row 2 holds the savings caption spanning columns 0 and 1, so the
        // savings value lines up under the adjusted total.
        JPanel panel2 = new JPanel(new GridBagLayout(), false);
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 100.0;
        gbc.weighty = 0.0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.WEST;
        // The caption is right aligned, and the trailing spaces keep its text away from the value
        // fields.
        JLabel l = new JLabel(lex.getText("grandTotal") + "   ",JLabel.RIGHT);
        l.setBackground(Color.darkGray);
        l.setForeground(Color.green);
        l.setOpaque(true);
        panel2.add(l,gbc);

        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        // Column 1 of row 1 holds the calculated grand total.
        totalCalcCostTextField = new CostTextField(9,false);
        totalCalcCostTextField.setHorizontalAlignment(JTextField.RIGHT);
        // One formatter, built from the lexicon's cost pattern, is shared by the three total
        // fields.
        DecimalFormat df = new DecimalFormat(lex.getText("costValueFormat"));
        totalCalcCostTextField.setFormatter(df);
        totalCalcCostTextField.setMaximumFractionDigits(2);
        totalCalcCostTextField.setUseLabelAppearanceWhenDisabled(true);
        // The totals are not editable by the user; only computeTotals writes them.
        totalCalcCostTextField.setEditable(false);
        panel2.add(totalCalcCostTextField,gbc);

        gbc.gridx = 2;
        gbc.gridy = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        totalAdjustedCostTextField = new CostTextField(9,false);
        totalAdjustedCostTextField.setHorizontalAlignment(JTextField.RIGHT);
        totalAdjustedCostTextField.setFormatter(df);
        totalAdjustedCostTextField.setMaximumFractionDigits(2);
        totalAdjustedCostTextField.setUseLabelAppearanceWhenDisabled(true);
        totalAdjustedCostTextField.setEditable(false);
        panel2.add(totalAdjustedCostTextField,gbc);

        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.weightx = 100.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        l = new JLabel(lex.getText("savings") + "   ",JLabel.RIGHT);
        l.setBackground(Color.darkGray);
        l.setForeground(Color.green);
        l.setOpaque(true);
        panel2.add(l,gbc);

        // The savings value sits in column 2, directly under the adjusted total, because its
        // caption spans the first two columns.
        gbc.gridx = 2;
        gbc.gridy = 2;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        totalSavingsTextField = new CostTextField(9,false);
        totalSavingsTextField.setHorizontalAlignment(JTextField.RIGHT);
        totalSavingsTextField.setFormatter(df);
        totalSavingsTextField.setMaximumFractionDigits(2);
        totalSavingsTextField.setUseLabelAppearanceWhenDisabled(true);
        totalSavingsTextField.setEditable(false);
        panel2.add(totalSavingsTextField,gbc);

        summaryPanel.add(panel2,BorderLayout.NORTH);

        leftPanel.add(summaryPanel,BorderLayout.SOUTH);
        upperPane.setLeftComponent(leftPanel);

        // The component detail panel is built here, so componentDetails exists before
        // setAnalyzerEditorValue uses it on the next lines.
        JComponent rowEditor = buildAnalyzerRowEditorPanel();
        upperPane.setRightComponent(rowEditor);
        empty.add(upperPane,BorderLayout.CENTER);
        // Starts on the default view with an empty detail panel. With a null report and force
        // false, no layout or totals work is done.
        setAnalyzerEditorValue(null, false);
    } // constructor

    /*************************************************************************
     *  Following is the protected interface of this component panel.        *
     *************************************************************************/

    /**
     * Initializes the GUI widgets and other components.
     *
     * @param session An EasSession object.
     */
    protected void init(EasSession session)
    {
        // Stores the session for getSession; the live view is not shown until a report is set.
        this.session = session;
        // Shows the default view and passes the session on to the detail panel.
        layout.show(this,"hide");
        componentDetails.init(session);
    }

    protected void initApplication()
    {
        parentApplication.initApplication(true);
    }

    /**
     * Returns a reference to the session.
     *
     * @return A reference to the EasSession.
     */
    protected EasSession getSession()
    {
        return session;
    }

    /**
     * Returns a reference to the resource manager.
     *
     * @return A reference to the resource manager.
     */
    protected ResourceManager getResourceManager()
    {
        return resourceManager;
    }

    /**
     * Access to the parent application
     *
     * @return A reference to the parent application.
     */
    public WhatIfAnalyzerApplication getParentApplication()
    {
        return parentApplication;
    }

    /**
     *  Utility method for setting the value of the
     *  AnalyzerDetailPanel.  The specified 'AnalyzerReport'
     *  object will be made current for any contained
     *  components.
     *
     *  @param report the AnalyzerReport.
     *  @param force show the report view even when the report is null.
     */
    public void setAnalyzerEditorValue(AnalyzerReport report, boolean force)
    {
        // The report is stored before branching, so getSelectedAnalyzerReport and
        // computeTotals(BillCycleResult) see it in both branches.
        currentSelectedReport = report;

        // With no report and no force, the panel falls back to the default view and clears the
        // detail panel. reportPanel and the totals are left as they were.
        if (currentSelectedReport == null && !force)
        {
            layout.show(this,"hide");
            componentDetails.setAnalyzerRowEditorValue(null);
            lastSelectedRow = null;
        }
        else
        {
            // force lets a null report still show the live view, where layoutAnalyzerReport puts
            // the noCycleResults message in place of rows.
            layout.show(this,"show");
            // Rebuilds the cycle rows and returns the first cycle's label and row, or null when
            // there are none.
            LabelRowPair pair = layoutAnalyzerReport(currentSelectedReport);

            // Totals are only recomputed for a real report, so a forced null report keeps the
            // previous totals on screen.
            if (currentSelectedReport != null)
                computeTotals(currentSelectedReport);

            // setDividerLocation(double) takes a proportion of the pane size, so 0.32 gives the
            // left side about a third. This is applied only the first time the live view appears.
            if (firstLoad)
            {
                upperPane.setDividerLocation(0.32);
                defaultPane.setDividerLocation(0.32);
                firstLoad = false;
            }

            // With exactly one cycle result the left-hand list is collapsed to proportion 0.0,
            // leaving the detail panel the whole width. The current pixel position is saved first.
            if ((currentSelectedReport != null) &&
                (currentSelectedReport.getCycleResults() != null) &&
                (currentSelectedReport.getCycleResults().length == 1))
            {
                // getDividerLocation returns pixels, so the later restore uses the int overload,
                // unlike the proportions passed on the next lines.
                savedDividerLocation = upperPane.getDividerLocation();
                upperPane.setDividerLocation(0.0);
                defaultPane.setDividerLocation(0.0);
                adjustDivider = true;
            }
            else if (adjustDivider)
            {
                // Leaving the single-cycle case restores the saved pixel position on both panes
                // and clears the flag, so the restore happens once.
                upperPane.setDividerLocation(savedDividerLocation);
                defaultPane.setDividerLocation(savedDividerLocation);
                adjustDivider = false;
            }

            // pair is null for a null report, null cycle results or an empty cycle array; in those
            // cases the detail panel is cleared.
            if (pair != null)
            {
                // The first cycle is selected by default: its label gets the same red lowered
                // border the mouse adapter uses for a click.
                pair.getLabel().setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED,Color.red,Color.red));
                lastSelectedLabel = pair.getLabel();
                // The detail panel and lastSelectedRow are updated together, as the mouse adapter
                // also does, so both name the same cycle.
                componentDetails.setAnalyzerRowEditorValue(pair.getRow());
                lastSelectedRow = pair.getRow();
            }
            else
            {
                componentDetails.setAnalyzerRowEditorValue(null);
                lastSelectedRow = null;
            }
        }
    }

    /**
     *  Returns the selected AnalyzerReport.
     */
    public AnalyzerReport getSelectedAnalyzerReport()
    {
        return currentSelectedReport;
    }

    /**
     *  Computes the totals for the current selected analyzer report.
     *
     *  @param report the selected analyzer report.
     */
    private void computeTotals(AnalyzerReport report)
    {
        // Totals are taken from the report's own totals rather than summed from the rows shown.
        double calcCostTotal       = report.getTotalCalculatedCost();
        double adjustedCostTotal   = report.getTotalAdjustedCost();

        totalCalcCostTextField.setText(calcCostTotal);
        totalAdjustedCostTextField.setText(adjustedCostTotal);
        // Savings is the calculated total minus the adjusted total. For example, 120.50 calculated
        // and 100.25 adjusted give 20.25, and a negative value means the adjusted cost is higher.
        totalSavingsTextField.setText(calcCostTotal - adjustedCostTotal);
    }

    /**
     * Refreshes one row's adjusted-cost field after its components change, then recomputes the
     * grand totals. The row is looked up in the Hashtable through its equals and hashCode, so only
     * an object from the last laid-out report finds its field; any other row updates just the
     * totals.
     */
    public void computeTotals(BillCycleResult resultRow)
    {
        if (adjustedCostFields != null)
        {
            NumberTextField ntf = (NumberTextField)adjustedCostFields.get(resultRow);
            if (ntf != null)
                ntf.setText(resultRow.getAdjustedCost());
        }

        // The totals are read from the selected report, which therefore must be non-null here. The
        // row's calculated-cost field is not refreshed by this method.
        computeTotals(getSelectedAnalyzerReport());
    }

    /*************************************************************************
     *  Following methods are private to this component editor panel.        *
     *************************************************************************/

    /**
     *  Builds the default view when no analyzer rows are
     *  available.
     *
     *  @return the JComponent.
     */
    private JComponent buildDefaultView()
    {
        // Builds a placeholder with the same shape as the live view, shown while no report is
        // selected. Its widgets are not kept in members, so the zeros and the disabled button stay
        // as built.
        defaultPane = new JSplitPane();
        JPanel panel = new JPanel(new GridBagLayout(), false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(3,3,3,3);
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 100.0;
        gbc.weighty = 0.0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHEAST;
        // Header row at gridy 1 and separator at gridy 2 spanning the three columns, matching the
        // rows layoutAnalyzerReport builds.
        panel.add(new JLabel(lex.getText("billingCycle"),JLabel.CENTER),gbc);
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHEAST;
        panel.add(new JLabel(lex.getText("calculatedCost"),JLabel.CENTER),gbc);
        gbc.gridx = 2;
        gbc.gridy = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHEAST;
        panel.add(new JLabel(lex.getText("adjustedCost"),JLabel.CENTER),gbc);
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHEAST;
        panel.add(new JSeparator(SwingConstants.HORIZONTAL),gbc);
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.weightx = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        // An empty label with weighty 100 in the last row takes the spare height, so the headers
        // stay at the top of the scroll pane.
        gbc.weighty = 100.0;
        gbc.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(""),gbc);

        EasScrollPane sp = new EasScrollPane(panel);
        sp.getViewport().setBackground(Color.white);

        JPanel leftPanel = new JPanel(new BorderLayout(), false);
        leftPanel.setBorder(BorderFactory.createTitledBorder(lex.getText("billCycleSummary")));
        leftPanel.add(sp,BorderLayout.CENTER);

        JPanel panel2 = new JPanel(new BorderLayout(), false);
        JPanel footerButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER), false);
        JButton jb = new JButton(lex.getText("resetAll"));
        // This Reset All button stays disabled because there is no report to reset.
        jb.setEnabled(false);
        footerButtonPanel.add(jb);
        panel2.add(footerButtonPanel,BorderLayout.SOUTH);

        panel = new JPanel(new GridBagLayout(), false);
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 100.0;
        gbc.weighty = 0.0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.WEST;
        JLabel l = new JLabel(lex.getText("grandTotal") + "   ",JLabel.RIGHT);
        l.setBackground(Color.darkGray);
        l.setForeground(Color.green);
        l.setOpaque(true);
        panel.add(l,gbc);

        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        CostTextField ntf = new CostTextField(9,false);
        ntf.setHorizontalAlignment(JTextField.RIGHT);
        DecimalFormat df = new DecimalFormat(lex.getText("costValueFormat"));
        ntf.setFormatter(df);
        ntf.setMaximumFractionDigits(2);
        ntf.setUseLabelAppearanceWhenDisabled(true);
        // The placeholder totals show 0.0 in the lexicon's cost pattern.
        ntf.setText(0.0);
        ntf.setEditable(false);
        panel.add(ntf,gbc);

        gbc.gridx = 2;
        gbc.gridy = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        ntf = new CostTextField(9,false);
        ntf.setHorizontalAlignment(JTextField.RIGHT);
        ntf.setFormatter(df);
        ntf.setMaximumFractionDigits(2);
        ntf.setUseLabelAppearanceWhenDisabled(true);
        ntf.setText(0.0);
        ntf.setEditable(false);
        panel.add(ntf,gbc);

        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.weightx = 100.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        // As in the live view, the savings caption spans columns 0 and 1 so its value sits under
        // the adjusted total.
        l = new JLabel(lex.getText("savings") + "   ",JLabel.RIGHT);
        l.setBackground(Color.darkGray);
        l.setForeground(Color.green);
        l.setOpaque(true);
        panel.add(l,gbc);

        gbc.gridx = 2;
        gbc.gridy = 2;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        ntf = new CostTextField(9,false);
        ntf.setHorizontalAlignment(JTextField.RIGHT);
        ntf.setFormatter(df);
        ntf.setMaximumFractionDigits(2);
        ntf.setUseLabelAppearanceWhenDisabled(true);
        ntf.setText(0.0);
        ntf.setEditable(false);
        panel.add(ntf,gbc);

        panel2.add(panel,BorderLayout.NORTH);

        leftPanel.add(panel2,BorderLayout.SOUTH);
        defaultPane.setLeftComponent(leftPanel);

        // The right side is an empty titled panel that takes the place of the component detail
        // panel.
        panel = new JPanel(new BorderLayout(), false);
        panel.setBorder(BorderFactory.createTitledBorder(lex.getText("billCycleDetails")));
        defaultPane.setRightComponent(panel);

        return defaultPane;
    }

    /**
     *  Builds the panel that will contain the report
     *  displaying all of the available bill cycles.
     *
     *  @return the JComponent.
     */
    private JComponent buildAnalyzerReportPanel()
    {
        // Create the panel that will hold the bill cycle rows.
        reportPanel = new JPanel(new GridBagLayout(), false);
        // The panel starts empty; layoutAnalyzerReport fills it for each report.
        return reportPanel;
    } // buildAnalyzerReportPanel()

    /**
     *  Builds the panel that is used for editing the meter rates which are applicable.
     *
     *  @return the JComponent.
     */
    private JComponent buildAnalyzerRowEditorPanel()
    {
        // Create the AnalyzerComponentDetailPanel that will be used for displaying and editing the available rates.
        componentDetails = new AnalyzerComponentDetailPanel(this,lex);
        // componentDetails is assigned here during construction, and the later methods that call
        // it rely on it being non-null.
        return componentDetails;
    } // buildAnalyzerRowEditorPanel()

    /**
     *  Lays out the bill cycle rows of the specified report and
     *  returns the label/row pair of the first bill cycle, if any.
     */
    private LabelRowPair layoutAnalyzerReport(AnalyzerReport report)
    {
        // Holds the first row's label and result, and stays null when no row is built.
        LabelRowPair selectedPair  = null;
        // Old labels, fields and their mouse adapters are discarded before rebuilding.
        reportPanel.removeAll();
        // Cleared first so that a report without rows leaves no mapping to discarded fields.
        adjustedCostFields = null;

        // Create the layout constraints.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(3,3,3,3);
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 100.0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHEAST;

        // A null report, which only arrives here with force set, or a report with null cycle
        // results gets a single message cell in row 1, and the filler goes in row 2.
        if ((report == null) || (report.getCycleResults() == null))
        {
            reportPanel.add(new JLabel(lex.getText("noCycleResults")),gbc);
            gbc.gridy = 2;
        }
        else
        {
            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.weightx = 100.0;
            gbc.weighty = 0.0;
            gbc.gridwidth = 1;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.anchor = GridBagConstraints.WEST;
            // Header row 1 and separator row 2 use the same three columns as the default view:
            // billing cycle, calculated cost and adjusted cost.
            reportPanel.add(new JLabel(lex.getText("billingCycle"),JLabel.CENTER),gbc);
            gbc.gridx = 1;
            gbc.weightx = 0.0;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridwidth = 1;
            gbc.weighty = 0.0;
            gbc.anchor = GridBagConstraints.CENTER;
            reportPanel.add(new JLabel(lex.getText("calculatedCost"),JLabel.CENTER),gbc);
            gbc.gridx = 2;
            gbc.weightx = 0.0;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridwidth = 1;
            gbc.weighty = 0.0;
            gbc.anchor = GridBagConstraints.CENTER;
            reportPanel.add(new JLabel(lex.getText("adjustedCost"),JLabel.CENTER),gbc);
            gbc.gridx = 0;
            gbc.gridy = 2;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            gbc.gridwidth = 3;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.anchor = GridBagConstraints.NORTHEAST;
            reportPanel.add(new JSeparator(SwingConstants.HORIZONTAL),gbc);

            // Stored for print and the column width measurement, which both work from this array.
            reportRows = report.getCycleResults();
            // Sized to the row count, since each row adds one entry.
            adjustedCostFields = new Hashtable(reportRows.length);

            for (int ii=0; ii<reportRows.length; ii++)
            {
                gbc.gridx = 0;
                // Cycle rows start below the header and separator, so cycle ii goes to grid row ii
                // + 3.
                gbc.gridy = ii + 3;
                gbc.weightx = 100.0;
                gbc.weighty = 0.0;
                gbc.gridwidth = 1;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.anchor = GridBagConstraints.CENTER;
                // The billing cycle label doubles as the selection control. It starts with a
                // raised border, and its adapter carries the row that a click selects.
                JLabel label = new JLabel(reportRows[ii].getBillingCycle(lex),JLabel.CENTER);
                label.addMouseListener(new AnalyzerMouseAdapter(this,reportRows[ii]));
                label.setBorder(BorderFactory.createRaisedBevelBorder());
                reportPanel.add(label,gbc);
                // Only the first row is remembered, as the default selection.
                if (selectedPair == null)
                    selectedPair = new LabelRowPair(label, reportRows[ii]);

                gbc.gridx = 1;
                gbc.weightx = 0.0;
                gbc.fill = GridBagConstraints.NONE;
                gbc.gridwidth = 1;
                gbc.weighty = 0.0;
                gbc.anchor = GridBagConstraints.CENTER;
                CostTextField ntf = new CostTextField(9,false);
                ntf.setHorizontalAlignment(JTextField.RIGHT);
                // A new formatter is built for each row from the same lexicon pattern, and it is
                // shared by that row's two fields.
                DecimalFormat df = new DecimalFormat(lex.getText("costValueFormat"));
                ntf.setFormatter(df);
                ntf.setMaximumFractionDigits(2);
                ntf.setUseLabelAppearanceWhenDisabled(true);
                ntf.setText(reportRows[ii].getCalculatedCost());
                ntf.setEditable(false);
                reportPanel.add(ntf,gbc);

                gbc.gridx = 2;
                gbc.weightx = 0.0;
                gbc.fill = GridBagConstraints.NONE;
                gbc.gridwidth = 1;
                gbc.weighty = 0.0;
                gbc.anchor = GridBagConstraints.CENTER;
                ntf = new CostTextField(9,false);
                ntf.setHorizontalAlignment(JTextField.RIGHT);
                ntf.setFormatter(df);
                ntf.setMaximumFractionDigits(2);
                ntf.setUseLabelAppearanceWhenDisabled(true);
                ntf.setText(reportRows[ii].getAdjustedCost());
                ntf.setEditable(false);
                // Only the adjusted-cost field is mapped, since that is the per-row value
                // computeTotals(BillCycleResult) refreshes.
                adjustedCostFields.put(reportRows[ii],ntf);
                reportPanel.add(ntf,gbc);
            }
            // The filler row goes just after the last cycle row. For example, 4 cycles use rows 3
            // to 6 and the filler takes row 7.
            gbc.gridy = reportRows.length + 3;
        }

        gbc.gridx = 0;
        gbc.weightx = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        // The empty filler label with weighty 100 takes the remaining height, so the rows stay
        // packed at the top.
        gbc.weighty = 100.0;
        gbc.anchor = GridBagConstraints.WEST;
        reportPanel.add(new JLabel(""),gbc);

        // revalidate and repaint are needed because components were removed and added after the
        // panel was first laid out.
        reportPanel.revalidate();
        reportPanel.repaint();

        return selectedPair;
    }

    private void resetAll()
    {
        // showConfirmDialog returns 0 (YES_OPTION) only for Yes. No gives 1 and closing the dialog
        // gives -1, and both leave the report untouched.
        int result = JOptionPane.showConfirmDialog(parentApplication,lex.getText("confirmResetAll"),lex.getText("confirmReset"),JOptionPane.YES_NO_OPTION);

        if (result != 0)
            return;

        if (currentSelectedReport != null)
        {
            // The report restores its components, then the view is redrawn with force so the rows,
            // totals and first-row selection are rebuilt from the reset values.
            currentSelectedReport.resetComponents();
            setAnalyzerEditorValue(currentSelectedReport,true);
        }
    }

    /**
     * Utility method for selecting the contents of the specified text field
     * component later on the event dispatch thread.
     *
     * @param component A text field component.
     */
    private void selectItLater(Component component)
    {
        // Components that are not text fields are ignored.
        if (component instanceof JTextField)
        {
            final JTextField ftf = (JTextField)component;
            // selectAll runs on the event dispatch thread after the events already queued there
            // have been handled.
            SwingUtilities.invokeLater(
                new Runnable()
                {
                    public void run()
                    {
                        ftf.selectAll();
                    }
                }
            );
        }
    }

    /*************************************************************************
     *  Following methods are utility methods used for printing the report   *
     *************************************************************************/
    private Font getCellFont()
    {
        // Built once from the theme's widget text font family at size 10 and light weight; the
        // header, title and subtitle fonts all derive from it.
        if (cellFont == null)
        {

            HashMap attributes = new HashMap();

            attributes.put(TextAttribute.FAMILY, Theme.widget().getTextFont().getName());
            // TextAttribute.SIZE expects a Float value.
            attributes.put(TextAttribute.SIZE, new Float(10));
            attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_LIGHT);

            cellFont = new Font(attributes);
        }

        return cellFont;
    }

    private Font getHeaderFont()
    {
        if (headerFont == null)
        {
            Font f = getCellFont();
            // Bold, at the same size as the cell font.
            headerFont = f.deriveFont(Font.BOLD);
        }

        return headerFont;
    }

    private Font getTitleFont()
    {
        if (titleFont == null)
        {
            Font f = getCellFont();
            // deriveFont(int, float) changes both the style and the size: bold at 14.
            titleFont = f.deriveFont(Font.BOLD, 14);
        }

        return titleFont;
    }

    private Font getSubtitleFont()
    {
        if (subtitleFont == null)
        {
            Font f = getCellFont();
            // The float cast selects deriveFont(float), which changes only the size, to 12. An int
            // argument would select deriveFont(int) and set the style instead.
            subtitleFont = f.deriveFont((float)12);
        }

        return subtitleFont;
    }

    private FontMetrics getCellFontMetrics()
    {
        if (cellFontMetrics == null)
        {
            Font f = getCellFont();
            // Metrics come from the default toolkit, not from the print Graphics, and are cached
            // like the fonts.
            cellFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(f);
        }

        return cellFontMetrics;
    }

    private FontMetrics getHeaderFontMetrics()
    {
        if (headerFontMetrics == null)
        {
            Font f = getHeaderFont();
            headerFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(f);
        }

        return headerFontMetrics;
    }

    private FontMetrics getTitleFontMetrics()
    {
        if (titleFontMetrics == null)
        {
            Font f = getTitleFont();
            titleFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(f);
        }

        return titleFontMetrics;
    }

    private FontMetrics getSubtitleFontMetrics()
    {
        if (subtitleFontMetrics == null)
        {
            Font f = getSubtitleFont();
            subtitleFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(f);
        }

        return subtitleFontMetrics;
    }

    /**
     * Returns the pixel width of print column 0 to 4. Columns are 0 for names and billing cycles,
     * 1 for calculated units, 2 for cost per unit, 3 for calculated cost and 4 for adjusted cost
     * and savings. The width is the widest of the header, every shown cell, and the total and
     * savings strings in that column, plus 7.
     */
    private double calculatePreferredColumnWidth(int column)
    {
        // Column 0 gets no header text here, so only its data sets its width.
        String columnLabel = "";
        switch(column)
        {
            case 1: columnLabel = lex.getText("calculatedUnits");
                    break;
            case 2: columnLabel = lex.getText("costPerUnit");
                    break;
            case 3: columnLabel = lex.getText("calculatedCost");
                    break;
            case 4: columnLabel = lex.getText("adjustedCost");
                    break;
        }

        // Headers are measured in the bold header font, data cells in the cell font.
        int width = getHeaderFontMetrics().stringWidth(columnLabel);

        DecimalFormat costFmt = new DecimalFormat(lex.getText("costValueFormat"));
        DecimalFormat extendedCostFmt = new DecimalFormat(lex.getText("extendedCostValueFormat"));

        if ((reportRows != null) && (reportRows.length > 0))
        {
            for (int i=0; i<reportRows.length; i++)
            {
                if (reportRows[i] != null)
                {
                    // The billing cycle name heads each cycle's block in column 0 and is drawn in
                    // the header font.
                    if (column == 0)
                    {
                        int bcWidth = getHeaderFontMetrics().stringWidth(reportRows[i].getBillingCycle(lex));
                        width = Math.max(width, bcWidth);
                    }

                    AnalyzerAdjustment[] adjustments = reportRows[i].getAdjustments();
                    if (adjustments != null)
                    {
                        for (int j=0; j<adjustments.length; j++)
                        {
                            if (adjustments[j] != null)
                            {
                                ReconciliationRow recRow = adjustments[j].getReconciliationRow();
                                String colData = "";
                                if (recRow != null)
                                {
                                    // Rows without cost columns print across the full width, so
                                    // they leave colData empty and add width 0 to every column.
                                    if (recRow.getShowCostColumns())
                                    {
                                        switch(column)
                                        {
                                            case 0: colData = recRow.getDisplayName(lex,adjustments[j].getUnitsExist());
                                                    break;
                                            case 1: colData = adjustments[j].getUnitsExist() ?
                                                          costFmt.format(adjustments[j].getCalcUnits()) : lex.getText("notApplicable");
                                                    break;
                                            case 2: if (adjustments[j].getFeeExists())
                                                    {
                                                        // Fixed fees use the extended cost pattern and other
                                                        // fees the normal one, matching how print formats
                                                        // the same cell.
                                                        if ((recRow.getRateComponent() != null) &&
                                                            (recRow.getRateComponent() instanceof FixedFee))
                                                            colData = extendedCostFmt.format(adjustments[j].getFeePerUnit());
                                                        else
                                                            colData = costFmt.format(adjustments[j].getFeePerUnit());
                                                    }
                                                    else
                                                        colData = lex.getText("notApplicable");
                                                    break;
                                            case 3: colData = costFmt.format(adjustments[j].getCalculatedCost());
                                                    break;
                                            case 4: colData = costFmt.format(adjustments[j].getAdjustedCost());
                                                    break;
                                        }

                                    }
                                    // Measured for every adjustment whose reconciliation row
                                    // exists, whether or not it shows cost columns.
                                    int locWidth = getCellFontMetrics().stringWidth(colData);
                                    width = Math.max(width, locWidth);
                                }
                            }
                        }

                        // A cycle's total line puts its label in column 0 and the calculated and
                        // adjusted sums in columns 3 and 4. These lines are only measured when the
                        // cycle has adjustments, just as print only draws them then.
                        String sumString = "";

                        switch(column)
                        {
                            case 0: sumString = reportRows[i].getBillingCycle(lex) + " " + lex.getText("total");
                                    int btWidth = getHeaderFontMetrics().stringWidth(sumString);
                                    width = Math.max(width, btWidth);
                                    break;
                            case 3: sumString = costFmt.format(reportRows[i].getCalculatedCost());
                                    int newWidth = getCellFontMetrics().stringWidth(sumString);
                                    width = Math.max(width, newWidth);
                                    break;
                            case 4: sumString = costFmt.format(reportRows[i].getAdjustedCost());
                                    newWidth = getCellFontMetrics().stringWidth(sumString);
                                    width = Math.max(width, newWidth);
                                    break;
                        }

                        // The cycle savings line has its label in column 0 and the difference in
                        // column 4. For example, 250.00 calculated and 230.00 adjusted are
                        // measured as the formatted value of 20.
                        sumString = "";
                        switch(column)
                        {
                            case 0: sumString = reportRows[i].getBillingCycle(lex) + " " + lex.getText("savings");
                                    int stWidth = getHeaderFontMetrics().stringWidth(sumString);
                                    width = Math.max(width, stWidth);
                                    break;
                            case 4: sumString = costFmt.format(reportRows[i].getCalculatedCost() - reportRows[i].getAdjustedCost());
                                    int svWidth = getCellFontMetrics().stringWidth(sumString);
                                    width = Math.max(width, svWidth);
                                    break;
                        }

                    }
                }
            }
        }

        // The grand total and savings are measured from the text the total fields currently
        // display, which is the same text print draws.
        String sumString = "";
        switch(column)
        {
            case 0: sumString = lex.getText("grandTotal");
                    int gtWidth = getHeaderFontMetrics().stringWidth(sumString);
                    width = Math.max(width, gtWidth);
                    break;
            case 3: sumString = totalCalcCostTextField.getText();
                    int newWidth = getCellFontMetrics().stringWidth(sumString);
                    width = Math.max(width, newWidth);
                    break;
            case 4: sumString = totalAdjustedCostTextField.getText();
                    newWidth = getCellFontMetrics().stringWidth(sumString);
                    width = Math.max(width, newWidth);
                    break;
        }

        sumString = "";
        switch(column)
        {
            case 0: sumString = lex.getText("savings");
                    int stWidth = getHeaderFontMetrics().stringWidth(sumString);
                    width = Math.max(width, stWidth);
                    break;
            case 4: sumString = totalSavingsTextField.getText();
                    int svWidth = getCellFontMetrics().stringWidth(sumString);
                    width = Math.max(width, svWidth);
                    break;
        }

        // The seven extra pixels equal the cell padding print subtracts (3 + 3 + 1), so the widest
        // string fits without wrapping. For example, a widest string of 72 pixels gives a column
        // of 79.
        return width + 7;
    }

    /**
     * Splits text on newlines into the lines to wrap. StringTokenizer skips empty tokens, so
     * "a\n\nb" gives a and b. With no token at all, as for an empty string or only newlines, the
     * input itself is the single entry, so the caller gets at least one line.
     */
    private ArrayList filterLines(String stringSource)
    {
        ArrayList returns = new ArrayList();

        StringTokenizer st = new StringTokenizer(stringSource, "\n");
        if (!st.hasMoreTokens())
        {
            returns.add(stringSource);
        }
        else
        {
            while(st.hasMoreTokens())
            {
                String value = st.nextToken();
                returns.add(value);
            }
        }

        return returns;
    }

    /**
     * Wraps each line to columnWidth pixels measured with fontMetrics, breaking between
     * whitespace-separated words and cutting words that are wider than the column. For example, at
     * 100 pixels with Peak = 30, Peak demand = 75 and Peak demand charge = 120, the result is Peak
     * demand and then charge.
     */
    private ArrayList getCellLines(String stringSource, FontMetrics fontMetrics, double columnWidth)
    {
        ArrayList lines = new ArrayList();

        ArrayList filtered = filterLines(stringSource);
        for (int i=0; i<filtered.size(); i++)
        {
            String source = (String)filtered.get(i);
            int width = fontMetrics.stringWidth(source);

            // A line that fits is kept as is, spacing included; only lines that need wrapping are
            // split into words.
            if (width <= columnWidth)
            {
                lines.add(source);
            }
            else
            {
                StringBuffer sb = new StringBuffer();
                // Default delimiters are whitespace, so the wrapped lines join their words with
                // single spaces.
                StringTokenizer st = new StringTokenizer(source);
                while(st.hasMoreTokens())
                {
                    String token = st.nextToken();

                    // Width the current line would have with this word appended; the joining space
                    // is omitted for the first word.
                    int newWidth = fontMetrics.stringWidth(sb.toString() + (sb.length() == 0 ? "" : " ") + token);

                    if (newWidth > columnWidth)
                    {
                        // An empty buffer here means the word alone is wider than the column.
                        if (sb.length() == 0)
                        {
                            // the current token has a width greater than the
                            // column width.  Chop it up and get the pieces
                            // placed.
                            sb = new StringBuffer(token);

                            // Pieces are cut from the front of the word, one character at a time,
                            // while the rest is still too wide. The part that fits stays in sb and
                            // starts the next line, so following words may join it.
                            while(fontMetrics.stringWidth(sb.toString()) > columnWidth)
                            {
                                StringBuffer worker = new StringBuffer();

                                while(fontMetrics.stringWidth(worker.toString()) <= columnWidth)
                                {
                                    worker.append(sb.charAt(0));
                                    sb.deleteCharAt(0);
                                }

                                lines.add(worker.toString());
                           }
                        }
                        else
                        {
                            // the current token that we're working on pushes
                            // the line length beyond the column width.  We
                            // need to add this line to the list.
                            lines.add(sb.toString());
                            // The word that overflowed becomes the first word of the next line.
                            sb = new StringBuffer(token);
                        }
                    }
                    else
                    {
                        if (sb.length() > 0)
                            sb.append(" ");
                        sb.append(token);
                    }
                }

                // The last partial line is flushed once the words run out.
                if (sb.length() > 0)
                    lines.add(sb.toString());
            }
        }

        return lines;
    }

    /*************************************************************************
     *  Implements the Printable interface
     *************************************************************************/

    public int getEstimateNumPages()
    {
        // currentPage holds the last page index reached by the latest print call, so the count is
        // one more. That gives 1 before any print and 0 after printing a report without rows.
        return currentPage + 1;
    }

    /**
     * Lays out the whole report from the top on every call, counting page breaks in currentPage,
     * and draws only the strings that fall on pageIndex. Because each call starts over, printing
     * page n repeats the layout of the pages before it, and a repeated call for the same page
     * gives the same result.
     */
    public int print(Graphics graphics, PageFormat pf, int pageIndex) {

        // Layout restarts at page 0 for each call.
        currentPage = 0;

        // With no rows there is no page, not even page 0. Setting -1 makes getEstimateNumPages
        // return 0.
        if ((reportRows == null) || (reportRows.length < 1))
        {
            currentPage = -1;
            return Printable.NO_SUCH_PAGE;
        }

        Graphics2D g2 = (Graphics2D)graphics;
        // Moves the origin to the printable area, so all positions below are relative to it. Page
        // breaks compare baselines with the imageable height.
        g2.translate(pf.getImageableX(), pf.getImageableY());

        // MARGIN pads each cell on both sides and GRID_WIDTH reserves one pixel for a grid line,
        // so cell text wraps to the column width minus 7.
        final int MARGIN         = 3;
        final int GRID_WIDTH     = 1;

        int y = 0;
        int x = 0;
        int sw = 0;

        // Imageable width truncated to whole units; titles and subtitles are wrapped to it and
        // centered on it.
        int imgWidth = (int)pf.getImageableWidth();

        g2.setColor(Color.black);
        g2.setFont(getTitleFont());
        // The title is wrapped and centered. It has no page-break check, so it is laid out on page
        // 0.
        ArrayList filtered = getCellLines(lex.getText("whatIfAnalyzer"),getTitleFontMetrics(),imgWidth);
        for (int i=0; i<filtered.size(); i++)
        {
            String source = (String)filtered.get(i);

            sw = getTitleFontMetrics().stringWidth(source);
            // Centering uses integer halves: with imgWidth 468 and a 120-pixel line, x = 234 - 60
            // = 174.
            x = imgWidth / 2 - sw / 2;
            // The baseline sits one line height below the line top, less the descent. At y 0 with
            // MARGIN 3, height 17 and descent 4, it is 3 + 17 - 4 = 16.
            int baseline = y + MARGIN + getTitleFontMetrics().getHeight() - getTitleFontMetrics().getDescent();
            // Only strings on the requested page are drawn; the others are still measured so
            // positions and page counts stay the same.
            if (currentPage == pageIndex)
                g2.drawString(source, x, baseline);

            y += MARGIN + getTitleFontMetrics().getHeight();
        }

        /////// THE NEXT SECTION PRINTS THE SUBTITLES.
        g2.setColor(Color.black);
        g2.setFont(getSubtitleFont());

        // Each meter string from the parent application becomes its own subtitle, prefixed with
        // the meter label. A null array skips this part.
        String meterStrings[] = parentApplication.getMeterStrings();
        if (meterStrings != null)
        {
            for (int ii=0; ii<meterStrings.length; ii++)
            {
                // Each meter line is wrapped to the page width, so a long meter string may take
                // several centered lines.
                filtered = getCellLines(lex.getText("meter") + ":  " + meterStrings[ii],getSubtitleFontMetrics(),imgWidth);
                for (int i=0; i<filtered.size(); i++)
                {
                    String source = (String)filtered.get(i);

                    sw = getSubtitleFontMetrics().stringWidth(source);
                    x = imgWidth / 2 - sw / 2;
                    int baseline = y + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent();
                    // When a line's baseline would pass the bottom of the printable area, the page
                    // count goes up and the line is placed at the top of the new page instead.
                    if (baseline > pf.getImageableHeight())
                    {
                        currentPage++;
                        y = 0;
                        baseline = y + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent();
                    }
                    if (currentPage == pageIndex)
                        g2.drawString(source, x, baseline);

                    // y advances by a line height plus MARGIN for each wrapped line, including
                    // lines on pages that are not drawn.
                    y += MARGIN + getSubtitleFontMetrics().getHeight();
                }
            }
        }

        g2.setColor(Color.black);
        g2.setFont(getSubtitleFont());
        // The bill period subtitle is handled like the meter lines.
        filtered = getCellLines(lex.getText("billPeriod") + ":  " + parentApplication.getBillPeriodString(),getSubtitleFontMetrics(),imgWidth);
        for (int i=0; i<filtered.size(); i++)
        {
            String source = (String)filtered.get(i);

            sw = getSubtitleFontMetrics().stringWidth(source);
            x = imgWidth / 2 - sw / 2;
            int baseline = y + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent();
            if (baseline > pf.getImageableHeight())
            {
                currentPage++;
                y = 0;
                baseline = y + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent();
            }
            if (currentPage == pageIndex)
                g2.drawString(source, x, baseline);

            y += MARGIN + getSubtitleFontMetrics().getHeight();
        }

        g2.setColor(Color.black);
        g2.setFont(getSubtitleFont());
        // The number of consecutive billing cycles is the last subtitle.
        filtered = getCellLines(lex.getText("consecutiveBillingCycles") + ":  " + parentApplication.getNumConsecutiveCyclesString(),getSubtitleFontMetrics(), imgWidth);
        for (int i=0; i<filtered.size(); i++)
        {
            String source = (String)filtered.get(i);

            sw = getSubtitleFontMetrics().stringWidth(source);
            x = imgWidth / 2 - sw / 2;
            int baseline = y + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent();
            if (baseline > pf.getImageableHeight())
            {
                currentPage++;
                y = 0;
                baseline = y + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent();
            }
            if (currentPage == pageIndex)
                g2.drawString(source, x, baseline);

            y += MARGIN + getSubtitleFontMetrics().getHeight();
        }

        //////////////////////////////////////////////  START PRINTING THE DATA

        int rowY = y + (MARGIN + getSubtitleFontMetrics().getHeight());

        // Same cost patterns as the on-screen fields and calculatePreferredColumnWidth, so
        // measured and drawn strings match.
        DecimalFormat costFmt = new DecimalFormat(lex.getText("costValueFormat"));
        DecimalFormat extendedCostFmt = new DecimalFormat(lex.getText("extendedCostValueFormat"));
        // Mid gray used for the column headers and the captions of the total and savings lines.
        Color headerColor = new Color(153, 153, 153);

        // Column widths are measured once per call from reportRows and the total fields, so every
        // cycle block uses the same columns.
        double col0Width = calculatePreferredColumnWidth(0);
        double col1Width = calculatePreferredColumnWidth(1);
        double col2Width = calculatePreferredColumnWidth(2);
        double col3Width = calculatePreferredColumnWidth(3);
        double col4Width = calculatePreferredColumnWidth(4);

        // Each non-null cycle prints as a block: a header row, one row per adjustment, then a
        // total line and a savings line when it has adjustments.
        for (int ii=0; ii<reportRows.length; ii++)
        {
            if (reportRows[ii] == null)
                continue;

            // column headers, centered within each column
            g2.setFont(getHeaderFont());
            g2.setColor(headerColor);

            double colX = 0.0;
            // Header texts wrap to the full page width rather than to the column, so they normally
            // take one line; each is centered in its column.
            filtered = getCellLines(reportRows[ii].getBillingCycle(lex),getHeaderFontMetrics(),imgWidth);
            for (int i=0; i<filtered.size(); i++)
            {
                String source = (String)filtered.get(i);
                // For example, col0Width 90 and a 60-pixel header give x = 0 + 45 - 30 = 15.
                x = (int)(colX + col0Width / 2.0 - getHeaderFontMetrics().stringWidth(source) / 2);
                // Line i of a wrapped text lies i + 1 line heights below the row top, so
                // multi-line text stacks downwards.
                int baseline = rowY + MARGIN + (i + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
                // A break sets rowY to 0, and since rowY is shared, the remaining header columns
                // of this row go to the new page as well.
                if (baseline > pf.getImageableHeight())
                {
                    currentPage++;
                    rowY = 0;
                    baseline = rowY + MARGIN + (i + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
                }
                if (currentPage == pageIndex)
                    g2.drawString(source, x, baseline);
            }

            // colX accumulates column widths, so each header starts where the previous column
            // ends.
            colX += col0Width;
            filtered = getCellLines(lex.getText("calculatedUnits"),getHeaderFontMetrics(),imgWidth);
            for (int i=0; i<filtered.size(); i++)
            {
                String source = (String)filtered.get(i);
                x = (int)(colX + col1Width / 2.0 - getHeaderFontMetrics().stringWidth(source) / 2);
                int baseline = rowY + MARGIN + (i + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
                if (baseline > pf.getImageableHeight())
                {
                    currentPage++;
                    rowY = 0;
                    baseline = rowY + MARGIN + (i + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
                }
                if (currentPage == pageIndex)
                    g2.drawString(source, x, baseline);
            }

            colX += col1Width;
            filtered = getCellLines(lex.getText("costPerUnit"),getHeaderFontMetrics(),imgWidth);
            for (int i=0; i<filtered.size(); i++)
            {
                String source = (String)filtered.get(i);
                x = (int)(colX + col2Width / 2.0 - getHeaderFontMetrics().stringWidth(source) / 2);
                int baseline = rowY + MARGIN + (i + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
                if (baseline > pf.getImageableHeight())
                {
                    currentPage++;
                    rowY = 0;
                    baseline = rowY + MARGIN + (i + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
                }
                if (currentPage == pageIndex)
                    g2.drawString(source, x, baseline);
            }

            colX += col2Width;
            filtered = getCellLines(lex.getText("calculatedCost"),getHeaderFontMetrics(),imgWidth);
            for (int i=0; i<filtered.size(); i++)
            {
                String source = (String)filtered.get(i);
                x = (int)(colX + col3Width / 2.0 - getHeaderFontMetrics().stringWidth(source) / 2);
                int baseline = rowY + MARGIN + (i + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
                if (baseline > pf.getImageableHeight())
                {
                    currentPage++;
                    rowY = 0;
                    baseline = rowY + MARGIN + (i + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
                }
                if (currentPage == pageIndex)
                    g2.drawString(source, x, baseline);
            }

            colX += col3Width;
            filtered = getCellLines(lex.getText("adjustedCost"),getHeaderFontMetrics(),imgWidth);
            for (int i=0; i<filtered.size(); i++)
            {
                String source = (String)filtered.get(i);
                x = (int)(colX + col4Width / 2.0 - getHeaderFontMetrics().stringWidth(source) / 2);
                int baseline = rowY + MARGIN + (i + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
                if (baseline > pf.getImageableHeight())
                {
                    currentPage++;
                    rowY = 0;
                    baseline = rowY + MARGIN + (i + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
                }
                if (currentPage == pageIndex)
                    g2.drawString(source, x, baseline);
            }

            // Adjustment rows begin one header line plus margin below the header row.
            int cellY = rowY + (MARGIN + getHeaderFontMetrics().getHeight());
            // Data cells switch back to the black cell font.
            g2.setFont(getCellFont());
            g2.setColor(Color.black);

            // A cycle with null adjustments prints only its header row. Inside the loop, null
            // adjustments and adjustments without a reconciliation row are skipped.
            AnalyzerAdjustment[] adjustments = reportRows[ii].getAdjustments();
            if (adjustments != null)
            {
                for (int j=0; j<adjustments.length; j++)
                {
                    if (adjustments[j] == null)
                        continue;

                    ReconciliationRow recRow = adjustments[j].getReconciliationRow();
                    if (recRow == null)
                        continue;

                    // Rows that show cost columns fill all five columns. rowHeight tracks the
                    // tallest cell, so the next row starts below all of them.
                    if (recRow.getShowCostColumns())
                    {
                        int rowHeight = 0;
                        // Name text wraps to the column width minus both margins and the grid
                        // line.
                        int nameWidth = (int)(col0Width - MARGIN - MARGIN - GRID_WIDTH);
                        colX = 0.0;

                        // name column, left aligned
                        filtered = getCellLines(recRow.getDisplayName(lex,adjustments[j].getUnitsExist()),getCellFontMetrics(),nameWidth);
                        for (int i=0; i<filtered.size(); i++)
                        {
                            String source = (String)filtered.get(i);
                            // Names are left aligned, MARGIN pixels in from the column edge.
                            x = (int)(colX + MARGIN);
                            int baseline = cellY + MARGIN + (i + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
                            if (baseline > pf.getImageableHeight())
                            {
                                currentPage++;
                                cellY = 0;
                                baseline = cellY + MARGIN + (i + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
                            }
                            if (currentPage == pageIndex)
                                g2.drawString(source, x, baseline);
                        }
                        // Cell height is its line count times the line height plus 7. A two-line
                        // name at height 13 needs 26 + 3 + 3 + 1 = 33.
                        rowHeight = Math.max(getCellFontMetrics().getHeight() * filtered.size() + MARGIN + MARGIN + GRID_WIDTH, rowHeight);

                        // value columns, right aligned
                        colX += col0Width;
                        // The units column shows the calculated units in the cost pattern, or the
                        // notApplicable text when the adjustment has no units.
                        int unitsWidth = (int)(col1Width - MARGIN - MARGIN - GRID_WIDTH);
                        String units;
                        if (adjustments[j].getUnitsExist())
                            units = costFmt.format(adjustments[j].getCalcUnits());
                        else
                            units = lex.getText("notApplicable");
                        filtered = getCellLines(units,getCellFontMetrics(),unitsWidth);
                        for (int i=0; i<filtered.size(); i++)
                        {
                            String source = (String)filtered.get(i);
                            // Right alignment: with colX 150, col1Width 80 and a 40-pixel string,
                            // x = 150 + 80 - 3 - 40 = 187.
                            x = (int)(colX + col1Width - MARGIN - getCellFontMetrics().stringWidth(source));
                            int baseline = cellY + MARGIN + (i + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
                            if (baseline > pf.getImageableHeight())
                            {
                                currentPage++;
                                cellY = 0;
                                baseline = cellY + MARGIN + (i + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
                            }
                            if (currentPage == pageIndex)
                                g2.drawString(source, x, baseline);
                        }
                        rowHeight = Math.max(getCellFontMetrics().getHeight() * filtered.size() + MARGIN + MARGIN + GRID_WIDTH, rowHeight);

                        colX += col1Width;
                        int feeWidth = (int)(col2Width - MARGIN - MARGIN - GRID_WIDTH);
                        String fee;
                        // Fee formatting matches calculatePreferredColumnWidth: the extended
                        // pattern for fixed fees, the cost pattern otherwise, and notApplicable
                        // without a fee.
                        if (adjustments[j].getFeeExists())
                        {
                            if ((recRow.getRateComponent() != null) &&
                                (recRow.getRateComponent() instanceof FixedFee))
                                fee = extendedCostFmt.format(adjustments[j].getFeePerUnit());
                            else
                                fee = costFmt.format(adjustments[j].getFeePerUnit());
                        }
                        else
                            fee = lex.getText("notApplicable");
                        filtered = getCellLines(fee,getCellFontMetrics(),feeWidth);
                        for (int i=0; i<filtered.size(); i++)
                        {
                            String source = (String)filtered.get(i);
                            x = (int)(colX + col2Width - MARGIN - getCellFontMetrics().stringWidth(source));
                            int baseline = cellY + MARGIN + (i + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
                            if (baseline > pf.getImageableHeight())
                            {
                                currentPage++;
                                cellY = 0;
                                baseline = cellY + MARGIN + (i + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
                            }
                            if (currentPage == pageIndex)
                                g2.drawString(source, x, baseline);
                        }
                        rowHeight = Math.max(getCellFontMetrics().getHeight() * filtered.size() + MARGIN + MARGIN + GRID_WIDTH, rowHeight);

                        colX += col2Width;
                        // The adjustment's calculated and adjusted costs go in columns 3 and 4.
                        filtered = getCellLines(costFmt.format(adjustments[j].getCalculatedCost()),getCellFontMetrics(),
                                                (int)(col3Width - MARGIN - MARGIN - GRID_WIDTH));
                        for (int i=0; i<filtered.size(); i++)
                        {
                            String source = (String)filtered.get(i);
                            x = (int)(colX + col3Width - MARGIN - getCellFontMetrics().stringWidth(source));
                            int baseline = cellY + MARGIN + (i + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
                            if (baseline > pf.getImageableHeight())
                            {
                                currentPage++;
                                cellY = 0;
                                baseline = cellY + MARGIN + (i + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
                            }
                            if (currentPage == pageIndex)
                                g2.drawString(source, x, baseline);
                        }
                        rowHeight = Math.max(getCellFontMetrics().getHeight() * filtered.size() + MARGIN + MARGIN + GRID_WIDTH, rowHeight);

                        colX += col3Width;
                        filtered = getCellLines(costFmt.format(adjustments[j].getAdjustedCost()),getCellFontMetrics(),
                                                (int)(col4Width - MARGIN - MARGIN - GRID_WIDTH));
                        for (int i=0; i<filtered.size(); i++)
                        {
                            String source = (String)filtered.get(i);
                            x = (int)(colX + col4Width - MARGIN - getCellFontMetrics().stringWidth(source));
                            int baseline = cellY + MARGIN + (i + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
                            if (baseline > pf.getImageableHeight())
                            {
                                currentPage++;
                                cellY = 0;
                                baseline = cellY + MARGIN + (i + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
                            }
                            if (currentPage == pageIndex)
                                g2.drawString(source, x, baseline);
                        }
                        // The row advances by its tallest cell, comparing the adjusted-cost cell
                        // with rowHeight from the other four. For example, cells of 20 and 33 move
                        // cellY down 33.
                        cellY += Math.max(getCellFontMetrics().getHeight() * filtered.size() + MARGIN + MARGIN + GRID_WIDTH, rowHeight);
                    }
                    else
                    {
                        // rows without cost columns span the full page width
                        filtered = getCellLines(componentDetails.decodeMeterRateName(adjustments[j]),getCellFontMetrics(),imgWidth);
                        // Rows without cost columns print the detail panel's decoded rate name
                        // across the full width, left aligned.
                        for (int i=0; i<filtered.size(); i++)
                        {
                            String source = (String)filtered.get(i);
                            x = MARGIN;
                            // These lines have no top margin, and each advances cellY by MARGIN
                            // plus a line height.
                            int baseline = cellY + getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
                            if (baseline > pf.getImageableHeight())
                            {
                                currentPage++;
                                cellY = 0;
                                baseline = cellY + getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
                            }
                            if (currentPage == pageIndex)
                                g2.drawString(source, x, baseline);

                            cellY += MARGIN + getCellFontMetrics().getHeight();
                        }
                    }
                }

                // bill cycle total line
                g2.setFont(getHeaderFont());
                g2.setColor(headerColor);
                // Cycle total line: the cycle name with the total label in column 0 and the
                // cycle's calculated and adjusted costs in columns 3 and 4.
                int rowHeight = 0;
                int labelWidth = (int)(col0Width - MARGIN - MARGIN - GRID_WIDTH);
                colX = 0.0;
                // The caption wraps within column 0 minus the cell padding, so a long cycle name
                // may take several lines.
                filtered = getCellLines(reportRows[ii].getBillingCycle(lex) + " " + lex.getText("total"),getHeaderFontMetrics(),labelWidth);
                for (int i=0; i<filtered.size(); i++)
                {
                    String source = (String)filtered.get(i);
                    x = (int)(colX + MARGIN);
                    int baseline = cellY + MARGIN + (i + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
                    if (baseline > pf.getImageableHeight())
                    {
                        currentPage++;
                        cellY = 0;
                        baseline = cellY + MARGIN + (i + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
                    }
                    if (currentPage == pageIndex)
                        g2.drawString(source, x, baseline);
                }
                // rowHeight of the total line starts from the caption's height and then takes the
                // maximum with the cost cells.
                rowHeight = Math.max(getHeaderFontMetrics().getHeight() * filtered.size() + MARGIN + MARGIN + GRID_WIDTH, rowHeight);

                g2.setFont(getCellFont());
                g2.setColor(Color.black);
                // Columns 1 and 2 stay empty on the total line; colX jumps past them.
                colX += (col0Width + col1Width + col2Width);
                filtered = getCellLines(costFmt.format(reportRows[ii].getCalculatedCost()),getCellFontMetrics(),
                                        (int)(col3Width - MARGIN - MARGIN - GRID_WIDTH));
                for (int i=0; i<filtered.size(); i++)
                {
                    String source = (String)filtered.get(i);
                    x = (int)(colX + col3Width - MARGIN - getCellFontMetrics().stringWidth(source));
                    int baseline = cellY + MARGIN + (i + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
                    if (baseline > pf.getImageableHeight())
                    {
                        currentPage++;
                        cellY = 0;
                        baseline = cellY + MARGIN + (i + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
                    }
                    if (currentPage == pageIndex)
                        g2.drawString(source, x, baseline);
                }
                rowHeight = Math.max(getCellFontMetrics().getHeight() * filtered.size() + MARGIN + MARGIN + GRID_WIDTH, rowHeight);

                colX += col3Width;
                filtered = getCellLines(costFmt.format(reportRows[ii].getAdjustedCost()),getCellFontMetrics(),
                                        (int)(col4Width - MARGIN - MARGIN - GRID_WIDTH));
                for (int i=0; i<filtered.size(); i++)
                {
                    String source = (String)filtered.get(i);
                    x = (int)(colX + col4Width - MARGIN - getCellFontMetrics().stringWidth(source));
                    int baseline = cellY + MARGIN + (i + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
                    if (baseline > pf.getImageableHeight())
                    {
                        currentPage++;
                        cellY = 0;
                        baseline = cellY + MARGIN + (i + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
                    }
                    if (currentPage == pageIndex)
                        g2.drawString(source, x, baseline);
                }
                // The savings line starts below the tallest cell of the total line.
                int savingsY = cellY + Math.max(getCellFontMetrics().getHeight() * filtered.size() + MARGIN + MARGIN + GRID_WIDTH, rowHeight);

                // bill cycle savings line
                g2.setFont(getHeaderFont());
                g2.setColor(headerColor);
                int savingsHeight = 0;
                int savingsLabelWidth = (int)(col0Width - MARGIN - MARGIN - GRID_WIDTH);
                colX = 0.0;
                // The savings caption is the cycle name followed by the savings text.
                filtered = getCellLines(reportRows[ii].getBillingCycle(lex) + " " + lex.getText("savings"),getHeaderFontMetrics(),savingsLabelWidth);
                for (int i=0; i<filtered.size(); i++)
                {
                    String source = (String)filtered.get(i);
                    x = (int)(colX + MARGIN);
                    int baseline = savingsY + MARGIN + (i + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
                    if (baseline > pf.getImageableHeight())
                    {
                        currentPage++;
                        savingsY = 0;
                        baseline = savingsY + MARGIN + (i + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
                    }
                    if (currentPage == pageIndex)
                        g2.drawString(source, x, baseline);
                }
                savingsHeight = Math.max(getHeaderFontMetrics().getHeight() * filtered.size() + MARGIN + MARGIN + GRID_WIDTH, savingsHeight);

                g2.setFont(getCellFont());
                g2.setColor(Color.black);
                // The cycle's savings, calculated minus adjusted cost, goes only in column 4.
                colX += (col0Width + col1Width + col2Width + col3Width);
                filtered = getCellLines(costFmt.format(reportRows[ii].getCalculatedCost() - reportRows[ii].getAdjustedCost()),getCellFontMetrics(),
                                        (int)(col4Width - MARGIN - MARGIN - GRID_WIDTH));
                for (int i=0; i<filtered.size(); i++)
                {
                    String source = (String)filtered.get(i);
                    x = (int)(colX + col4Width - MARGIN - getCellFontMetrics().stringWidth(source));
                    int baseline = savingsY + MARGIN + (i + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
                    if (baseline > pf.getImageableHeight())
                    {
                        currentPage++;
                        savingsY = 0;
                        baseline = savingsY + MARGIN + (i + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
                    }
                    if (currentPage == pageIndex)
                        g2.drawString(source, x, baseline);
                }
                // cellY moves below the savings line, so the gap before the next cycle is measured
                // from there.
                cellY = savingsY + Math.max(getCellFontMetrics().getHeight() * filtered.size() + MARGIN + MARGIN + GRID_WIDTH, savingsHeight);
            }

            // The next cycle block starts one header line plus margin further down, which leaves a
            // blank gap.
            rowY = cellY + (MARGIN + getHeaderFontMetrics().getHeight());
        }

        //////////////////////////////////////////////  GRAND TOTAL AND SAVINGS

        g2.setColor(headerColor);
        // Grand total line: it uses the totals as displayed in the total fields, not values
        // recomputed here.
        g2.setFont(getHeaderFont());
        int totalHeight = 0;
        int totalLabelWidth = (int)(col0Width - MARGIN - MARGIN - GRID_WIDTH);
        int totalX = 0;
        // The grandTotal caption goes in column 0 at rowY, the position left after the last cycle
        // block.
        filtered = getCellLines(lex.getText("grandTotal"),getHeaderFontMetrics(),totalLabelWidth);
        for (int i=0; i<filtered.size(); i++)
        {
            String source = (String)filtered.get(i);
            x = totalX + MARGIN;
            int baseline = rowY + MARGIN + (i + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
            if (baseline > pf.getImageableHeight())
            {
                currentPage++;
                rowY = 0;
                baseline = rowY + MARGIN + (i + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
            }
            if (currentPage == pageIndex)
                g2.drawString(source, x, baseline);
        }
        totalHeight = Math.max(getHeaderFontMetrics().getHeight() * filtered.size() + MARGIN + MARGIN + GRID_WIDTH, totalHeight);

        g2.setFont(getCellFont());
        g2.setColor(Color.black);
        totalX = (int)(totalX + (col0Width + col1Width + col2Width));
        // The calculated grand total goes in column 3, right aligned.
        filtered = getCellLines(totalCalcCostTextField.getText(),getCellFontMetrics(),
                                (int)(col3Width - MARGIN - MARGIN - GRID_WIDTH));
        for (int i=0; i<filtered.size(); i++)
        {
            String source = (String)filtered.get(i);
            x = (int)(totalX + col3Width - MARGIN - getCellFontMetrics().stringWidth(source));
            int baseline = rowY + MARGIN + (i + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
            if (baseline > pf.getImageableHeight())
            {
                currentPage++;
                rowY = 0;
                baseline = rowY + MARGIN + (i + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
            }
            if (currentPage == pageIndex)
                g2.drawString(source, x, baseline);
        }
        totalHeight = Math.max(getCellFontMetrics().getHeight() * filtered.size() + MARGIN + MARGIN + GRID_WIDTH, totalHeight);

        totalX = (int)(totalX + col3Width);
        filtered = getCellLines(totalAdjustedCostTextField.getText(),getCellFontMetrics(),
                                (int)(col4Width - MARGIN - MARGIN - GRID_WIDTH));
        for (int i=0; i<filtered.size(); i++)
        {
            String source = (String)filtered.get(i);
            x = (int)(totalX + col4Width - MARGIN - getCellFontMetrics().stringWidth(source));
            int baseline = rowY + MARGIN + (i + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
            if (baseline > pf.getImageableHeight())
            {
                currentPage++;
                rowY = 0;
                baseline = rowY + MARGIN + (i + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
            }
            if (currentPage == pageIndex)
                g2.drawString(source, x, baseline);
        }
        // The total savings line starts below the tallest cell of the grand total line.
        int savingsY = rowY + Math.max(getCellFontMetrics().getHeight() * filtered.size() + MARGIN + MARGIN + GRID_WIDTH, totalHeight);

        g2.setFont(getHeaderFont());
        g2.setColor(headerColor);
        int savingsHeight = 0;
        int savingsLabelWidth = (int)(col0Width - MARGIN - MARGIN - GRID_WIDTH);
        int savingsX = 0;
        filtered = getCellLines(lex.getText("savings"),getHeaderFontMetrics(),savingsLabelWidth);
        for (int i=0; i<filtered.size(); i++)
        {
            String source = (String)filtered.get(i);
            x = savingsX + MARGIN;
            int baseline = savingsY + MARGIN + (i + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
            if (baseline > pf.getImageableHeight())
            {
                currentPage++;
                savingsY = 0;
                baseline = savingsY + MARGIN + (i + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
            }
            if (currentPage == pageIndex)
                g2.drawString(source, x, baseline);
        }
        savingsHeight = Math.max(getHeaderFontMetrics().getHeight() * filtered.size() + MARGIN + MARGIN + GRID_WIDTH, savingsHeight);

        g2.setFont(getCellFont());
        g2.setColor(Color.black);
        // Total savings goes only in column 4.
        savingsX = (int)(savingsX + (col0Width + col1Width + col2Width + col3Width));
        filtered = getCellLines(totalSavingsTextField.getText(),getCellFontMetrics(),
                                (int)(col4Width - MARGIN - MARGIN - GRID_WIDTH));
        for (int i=0; i<filtered.size(); i++)
        {
            String source = (String)filtered.get(i);
            x = (int)(savingsX + col4Width - MARGIN - getCellFontMetrics().stringWidth(source));
            int baseline = savingsY + MARGIN + (i + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
            if (baseline > pf.getImageableHeight())
            {
                currentPage++;
                savingsY = 0;
                baseline = savingsY + MARGIN + (i + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
            }
            if (currentPage == pageIndex)
                g2.drawString(source, x, baseline);
        }

        // A pageIndex past the last page counted returns NO_SUCH_PAGE, which ends the print job
        // under the Printable contract.
        if (pageIndex <= currentPage)
            return Printable.PAGE_EXISTS;
        else
            return Printable.NO_SUCH_PAGE;
    }

    /*************************************************************************
     *  Following are inner classes used by this class.                      *
     *************************************************************************/

    private class LabelRowPair
    {
        /**
         * Pairs a cycle label with its result. layoutAnalyzerReport returns it so the caller can
         * highlight the first label and select its row.
         */
        private JLabel label         = null;
        private BillCycleResult row  = null;

        public LabelRowPair(JLabel label, BillCycleResult row)
        {
            this.label = label;
            this.row = row;
        }

        public JLabel getLabel()
        {
            return label;
        }

        public BillCycleResult getRow()
        {
            return row;
        }
    }

    /*************************************************************************
     *  Private inner classes to implement background components.            *
     *************************************************************************/

    /**
     * Private inner class to implement mouseAdapter.  Selects and
     * highlights the bill cycle labels of the report.
     */
    private static class AnalyzerMouseAdapter extends MouseAdapter
    {
        /**
         * Row that a press on this adapter's label shows in the detail panel.
         */
        private BillCycleResult referenceRow = null;
        /**
         * The adapter is a static class, so the panel is passed in explicitly; as a nested class
         * it may still read and write the panel's private selection fields.
         */
        private final AnalyzerDetailPanel detailPanel;

        public AnalyzerMouseAdapter(AnalyzerDetailPanel detailPanel, BillCycleResult referenceRow)
        {
            this.detailPanel = detailPanel;
            this.referenceRow = referenceRow;
        }

        /**
         * Pressing an unselected label moves the selection. The old label gets its raised border
         * back, this one gets the red lowered border, and the detail panel switches to this
         * label's row.
         */
        public void mousePressed(MouseEvent e)
        {
            // The cast holds because the adapter is only added to cycle labels in
            // layoutAnalyzerReport.
            JLabel source = (JLabel)e.getComponent();
            // Pressing the selected label again does nothing, so the detail panel is not reloaded.
            if (source == detailPanel.lastSelectedLabel)
                return;

            if (detailPanel.lastSelectedLabel != null)
                detailPanel.lastSelectedLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            source.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED,Color.red,Color.red));
            detailPanel.lastSelectedLabel = source;
            detailPanel.componentDetails.setAnalyzerRowEditorValue(referenceRow);
            detailPanel.lastSelectedRow = referenceRow;
        }

        /**
         * Hover feedback is a plain lowered bevel. The selected label is skipped so its red border
         * stays.
         */
        public void mouseEntered(MouseEvent e)
        {
            JLabel source = (JLabel)e.getComponent();
            if (source == detailPanel.lastSelectedLabel)
                return;

            source.setBorder(BorderFactory.createLoweredBevelBorder());
        }

        /**
         * Leaving a label restores its raised bevel unless it is the selected one.
         */
        public void mouseExited(MouseEvent e)
        {
            JLabel source = (JLabel)e.getComponent();
            if (source == detailPanel.lastSelectedLabel)
                return;

            source.setBorder(BorderFactory.createRaisedBevelBorder());
        }
    } // class AnalyzerMouseAdapter
}

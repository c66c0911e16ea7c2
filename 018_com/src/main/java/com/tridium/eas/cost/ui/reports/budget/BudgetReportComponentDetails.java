/*
 * Builds a Swing panel that shows a bill-cycle cost breakdown from an array of reconciliation
 * reports, or an empty titled placeholder when there is nothing to show. A CardLayout switches
 * between a "hide" card and a "show" card. The "show" card holds a scrollable grid, reportPanel,
 * which is cleared and refilled on every layout. setBudgetData picks the card and passes the
 * reports, the billing-cycle label, both view flags and the projected-cost confidence factor to
 * layoutReconciliationReport. That method writes rows into three grid columns: names, actual cost
 * and, when enabled, projected cost. Meter headings come from decodeMeterName, which resolves
 * meters through the session stored by init, so init is expected to run before real data is shown.
 */
package com.tridium.eas.cost.ui.reports.budget;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Meter;
import com.tridium.eas.cost.report.ProjectedCostInfo;
import com.tridium.eas.cost.report.ReconciliationReport;
import com.tridium.eas.cost.report.ReconciliationRow;
import com.tridium.eas.cost.ui.CostTextField;
import com.tridium.eas.ui.widgets.EasScrollPane;
import com.tridium.eas.ui.widgets.EasTextField;
import com.tridium.eas.ui.widgets.NumberTextField;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DecimalFormat;

import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Package code creates this panel and calls init. setBudgetData is the public entry point that
 * rebuilds or hides the content. All visible text is looked up through the Lexicon given to the
 * constructor.
 */
public class BudgetReportComponentDetails
    extends JPanel
{

    /**
     * Constructor
     */
    protected BudgetReportComponentDetails( Lexicon lex )
    {
        // Stored first because every label that layoutReconciliationReport later creates reads its
        // text through this field.
        this.lex = lex;

        // set layout with default options
        layout = new CardLayout();
        // The card names "show" and "hide" added below are the only names that init and
        // setBudgetData pass to layout.show.
        setLayout( layout );

        JPanel showPanel = new JPanel( new BorderLayout(), false );
        // This card is added first, so CardLayout would display it by default until show is
        // called. The call at the end of the constructor switches to the placeholder instead.
        add( "show", showPanel );

        JPanel hidePanel = new JPanel( new BorderLayout(), false );
        add( "hide", hidePanel );
        // The placeholder is an empty panel with the same titled border as the real view. Hiding
        // the data therefore keeps the frame and title in place and only removes the grid.
        hidePanel.add( buildDefaultView(lex.getText("billCycleDetails")), BorderLayout.CENTER );

        JPanel panel = new JPanel( new BorderLayout(), false );
        panel.setBorder( BorderFactory.createTitledBorder(lex.getText("billCycleDetails")) );
        // buildBillCycleDetailPanel assigns the reportPanel field as a side effect. That
        // assignment must happen before any call to layoutReconciliationReport, which writes into
        // that field. This is why setBudgetData is called only after this line.
        EasScrollPane scrollPane = new EasScrollPane( buildBillCycleDetailPanel() );
        // The viewport is painted white so the area behind the grid cells matches the report
        // background while the grid is smaller than the scroll pane.
        scrollPane.getViewport().setBackground( Color.white );
        panel.add( scrollPane, BorderLayout.CENTER );
        showPanel.add( panel, BorderLayout.CENTER );

        // With null data, setBudgetData takes its hide branch. A new instance therefore starts on
        // the empty placeholder rather than on the empty, first-added "show" card. No report
        // layout runs here.
        setBudgetData(null, false, false);
    }

    /**
     * Construct an information panel where nothing is currently selected
     *
     * @return  Panel with default information panel
     */
    private JComponent buildDefaultView( String title )
    {
        // Returns only a titled, empty panel; the caller supplies the border title.
        JPanel masterPanel = new JPanel( new BorderLayout(), false );
        masterPanel.setBorder( BorderFactory.createTitledBorder(title) );
        return masterPanel;
    }

    /**
     * This will construct the bill cycle details panel where the details for
     * the specific component will go.
     *
     * @return  the bill cycle details panel
     */
    private JComponent buildBillCycleDetailPanel()
    {
        // Sets the field and returns the same instance for the scroll pane. Calling this again
        // would point the field at a new panel that is not inside the scroll pane, so only the
        // constructor calls it.
        reportPanel = new JPanel( new GridBagLayout(), false );
        return reportPanel;
    }

    /**
     * This method will decode the name being passed in which is considered to be a
     * meters object name and returns the name that is associated with that object. If
     * the meter can not be resolved it will just return an empty string. The name also
     * will have the sites name in front of it if it exists.
     *
     * @param objName
     * @return  the display name of the meter
     */
    private String decodeMeterName( String objName )
    {
        // This is the result whenever anything below throws, so a failed lookup produces a blank
        // heading instead of an error.
        String meterName = "";
        try
        {
            // By default the number runs to the end of the name. A trailing '_' part, when
            // present, is cut off. For example, "meter12_3" gives lastIndexOf('_') = 7, so stop
            // becomes 7.
            int stop = objName.length( );
            int firstPart = objName.lastIndexOf( '_' );
            // lastIndexOf returns -1 when there is no underscore, and then the whole remainder is
            // used. For example, "meter12" gives stop = 7.
            if ( firstPart >= 0 )
            {
                stop = firstPart;
            }
            // The first five characters are skipped without being checked against the prefix. For
            // "meter12_3" this yields substring(5, 7) = "12". A name shorter than five characters,
            // or one with an underscore inside the first five, makes substring throw; the
            // exception is caught below.
            String meterNbr = objName.substring( "meter".length(), stop );
            // A non-numeric middle part makes parseInt throw NumberFormatException, which lands in
            // the catch. The lookup uses the session stored by init.
            Meter m = Meter.get( Integer.parseInt( meterNbr ), getSession() );
            // When the meter has a site, the result is prefixed with the site name and ": ",
            // giving "Site: Meter"; otherwise it is just the meter name.
            meterName = ( ( ( m.getSite() != null ) ? ( m.getSite().getName() + ": " ) : "" ) + m.getName() );
        }
        catch ( Exception e )
        {
            // Any exception from parsing or lookup is only printed, and the method falls through
            // to return whatever meterName held, which is the empty string unless the final
            // assignment succeeded.
            e.printStackTrace();
        }
        return meterName;
    }

    /**
     * This method lays out the given reconciliation reports for display.
     *
     * @param reconciliation
     */
    private void layoutReconciliationReport( ReconciliationReport[] reconciliation, String billingCycle, boolean detailedView, boolean showProjectedCost, double confidenceFactor )
    {
        // clean out the panel
        reportPanel.removeAll();

        // create the basic layout Constraint
        GridBagConstraints constraint = new GridBagConstraints();
        // Every block below takes its grid row as row++, so rows appear in the order they are
        // added and no two blocks share a row.
        int row = 0;
        // These insets stay in force for every cell until the projection notes narrow them.
        // GridBagLayout keeps its own copy of the constraints at each add, so reusing this one
        // object and changing its fields between adds is safe.
        constraint.insets = new Insets(3, 3, 3, 3);
        constraint.gridx = 0;
        // The header row takes gridy 0 and row moves on to 1. The header cells that follow reuse
        // this gridy without incrementing it, so they share row 0.
        constraint.gridy = row++;
        constraint.weightx = 1.0;
        // These starting values are all reassigned before any component is added. Each block below
        // sets every constraint field it relies on instead of inheriting them.
        constraint.weighty = 100;
        constraint.gridwidth = 1;
        constraint.fill = GridBagConstraints.BOTH;
        constraint.anchor = GridBagConstraints.NORTHEAST;
        // Grand totals summed across all reports from each report's own totals, not from the rows
        // that are drawn. They are shown in both views.
        double totalBillCost = 0.0;
        double totalProjCost = 0.0;
        // Per-category totals, filled from rate category numbers 0 to 6. Both views accumulate
        // them, but only the summary view displays them.
        double totalConsumptionBillCost = 0.0;
        double totalConsumptionProjCost = 0.0;
        double totalDemandBillCost = 0.0;
        double totalDemandProjCost = 0.0;
        double totalOtherBillCost = 0.0;
        double totalOtherProjCost = 0.0;
        double totalUserComp1BillCost = 0.0;
        double totalUserComp1ProjCost = 0.0;
        double totalUserComp2BillCost = 0.0;
        double totalUserComp2ProjCost = 0.0;
        double totalUserComp3BillCost = 0.0;
        double totalUserComp3ProjCost = 0.0;
        double totalUserComp4BillCost = 0.0;
        double totalUserComp4ProjCost = 0.0;
        // Set when at least one report has a non-zero misc cost. It decides whether a grand
        // misc-cost row is drawn.
        boolean hasMiscCost = false;
        double totalMiscCost = 0.0;

        // With no reports, only the bottom filler is added, leaving the grid empty. setBudgetData
        // already avoids this case, but the guard keeps the method usable on its own.
        if ( ( reconciliation != null ) &&
             ( reconciliation.length >= 1 ) )
        {
            // put in the header section
            constraint.gridx = 0;
            constraint.weightx = 100;
            constraint.weighty = 0;
            constraint.gridwidth = 1;
            constraint.fill = GridBagConstraints.BOTH;
            constraint.anchor = GridBagConstraints.WEST;
            // Column 0 of the header row shows the billing-cycle text passed in by setBudgetData.
            reportPanel.add( new JLabel( billingCycle, SwingConstants.CENTER ), constraint );

            // put in the Actual header
            constraint.gridx = 1;
            constraint.weightx = 0;
            constraint.fill = GridBagConstraints.BOTH;
            constraint.gridwidth = 1;
            constraint.weighty = 0;
            constraint.anchor = GridBagConstraints.CENTER;
            // Column 1 is always the actual-cost column, so every cost row later places its actual
            // value at gridx 1.
            reportPanel.add( new JLabel( lex.getText("actualCost"), SwingConstants.CENTER ), constraint );
            // The projected column exists only when the flag is set. Every later projected cell is
            // guarded by the same flag, so column 2 stays empty otherwise.
            if ( showProjectedCost )
            {
                // put in the projected header
                constraint.gridx = 2;
                constraint.weightx = 0;
                constraint.fill = GridBagConstraints.BOTH;
                constraint.gridwidth = 1;
                constraint.weighty = 0;
                constraint.anchor = GridBagConstraints.CENTER;
                reportPanel.add( new JLabel( lex.getText("projectedCost"), SwingConstants.CENTER ), constraint );
            }

            // for each piece of the reconciliation add rows and values for that report
            boolean validRow = false;
            // Starts empty and becomes four spaces once the first drawable report is reached. The
            // summary category labels add their own four spaces on top, so they are indented by 4
            // or 8 spaces.
            String wsPad = "";
            for ( int i = 0; i < reconciliation.length; i++ )
            {
                // Null reports, and reports whose rows are null, are skipped entirely. They get no
                // heading and add nothing to the grand totals or misc cost.
                if ( reconciliation[i] != null )
                {
                    if ( reconciliation[i].getReconciliationRows() != null )
                    {
                        // Subtotals start at zero for each report. They collect the actual and
                        // projected cost of the cost rows since the last rate heading.
                        double subTotalBill = 0.0;
                        double subTotalProj = 0.0;
                        // Holds the display name of the most recent rate heading. It labels the
                        // subtotal that closes that heading's group.
                        String lastShowName = "";
                        boolean showSubTotal = false;

                        // indicate there is at least one valid row to show
                        validRow = true;

                        // get the display friendly name of the current row
                        String showName = decodeMeterName( reconciliation[i].getName() );

                        // place the display name of the object as a title
                        constraint.gridy = row++;
                        constraint.gridx = 0;
                        constraint.weightx = 100;
                        constraint.weighty = 0;
                        // The heading spans all three columns and is coloured blue, to set it
                        // apart from the row names beneath it.
                        constraint.gridwidth = 3;
                        constraint.fill = GridBagConstraints.BOTH;
                        constraint.anchor = GridBagConstraints.WEST;
                        JLabel label = new JLabel( showName, SwingConstants.LEFT );
                        label.setForeground( Color.blue );
                        reportPanel.add( label, constraint );

                        // ws pad all the rows
                        wsPad = "    ";

                        // determine the need to show detailed info or the summary info
                        ReconciliationRow[] reconRows = reconciliation[i].getReconciliationRows();
                        // The detailed view draws every row with its costs and subtotals. The
                        // summary view draws only rate headings and feeds cost rows into the
                        // category totals.
                        if ( detailedView )
                        {
                            for ( int j = 0; j < reconRows.length; j++ )
                            {
                                // A rate heading that is not the first row closes the previous
                                // group by emitting its subtotal first. Trace rows [A heading, 10,
                                // 5, B heading, 7]: the B heading emits "A subtotal" 15, then the
                                // trailing check after the loop emits "B subtotal" 7.
                                if ( ( j != 0 ) &&
                                     !reconRows[j].getShowCostColumns() )
                                {
                                    constraint.gridy = row++;
                                    constraint.gridx = 0;
                                    constraint.weightx = 100;
                                    constraint.weighty = 0;
                                    constraint.gridwidth = 1;
                                    constraint.fill = GridBagConstraints.BOTH;
                                    constraint.anchor = GridBagConstraints.WEST;
                                    // Labelled with the name of the heading that opened the group
                                    // being closed, in magenta to set it apart from regular rows.
                                    JLabel label1 = new JLabel( lastShowName + " " + lex.getText("subtotal"), SwingConstants.RIGHT );
                                    label1.setForeground(Color.magenta);
                                    reportPanel.add( label1, constraint );

                                    // add the calc cost
                                    constraint.gridx = 1;
                                    constraint.weightx = 0;
                                    constraint.fill = GridBagConstraints.NONE;
                                    constraint.gridwidth = 1;
                                    constraint.weighty = 0;
                                    constraint.anchor = GridBagConstraints.CENTER;
                                    NumberTextField valueTxt = new CostTextField(9, false);
                                    valueTxt.setHorizontalAlignment(SwingConstants.RIGHT);
                                    // The cost pattern comes from the lexicon key
                                    // "costValueFormat". The fraction-digit limit set next caps
                                    // displayed values at two decimals.
                                    DecimalFormat formatter = new DecimalFormat(lex.getText("costValueFormat"));
                                    valueTxt.setFormatter(formatter);
                                    valueTxt.setMaximumFractionDigits(2);
                                    valueTxt.setUseLabelAppearanceWhenDisabled(true);
                                    // Shows the actual-cost subtotal of the group being closed.
                                    valueTxt.setText(subTotalBill);
                                    valueTxt.setEditable(false);
                                    reportPanel.add(valueTxt, constraint);

                                    // spew out the subTotal
                                    if ( showProjectedCost )
                                    {
                                        // add the projected cost
                                        constraint.gridx = 2;
                                        constraint.weightx = 0;
                                        constraint.fill = GridBagConstraints.NONE;
                                        constraint.gridwidth = 1;
                                        constraint.weighty = 0;
                                        constraint.anchor = GridBagConstraints.CENTER;
                                        NumberTextField projectedAmtTxt = new CostTextField(9, false);
                                        projectedAmtTxt.setHorizontalAlignment(SwingConstants.RIGHT);
                                        projectedAmtTxt.setFormatter(formatter);
                                        projectedAmtTxt.setMaximumFractionDigits(2);
                                        projectedAmtTxt.setUseLabelAppearanceWhenDisabled(true);
                                        projectedAmtTxt.setBackground(Color.yellow);
                                        // Projected cells use a yellow background throughout the
                                        // grid, marking them apart from actual costs.
                                        projectedAmtTxt.setText(subTotalProj);
                                        projectedAmtTxt.setEditable(false);
                                        reportPanel.add(projectedAmtTxt, constraint);
                                    }

                                    // reset
                                    subTotalBill = 0.0;
                                    subTotalProj = 0.0;
                                    // Records that at least one group was closed inside the loop.
                                    // Only then is the final group also given a subtotal after the
                                    // loop.
                                    showSubTotal = true;
                                    lastShowName = "";
                                }

                                // add the row name
                                constraint.gridx = 0;
                                constraint.gridy = row++;
                                constraint.weightx = 100;
                                constraint.weighty = 0;
                                constraint.gridwidth = 1;
                                constraint.fill = GridBagConstraints.BOTH;
                                constraint.anchor = GridBagConstraints.WEST;
                                String msgDisplayName;
                                // Cost rows show their own name. Rate heading rows are prefixed
                                // with the lexicon "rate" text and two spaces.
                                if ( reconRows[j].getShowCostColumns() )
                                {
                                    msgDisplayName = reconRows[j].getDisplayName( lex );
                                }
                                else
                                {
                                    msgDisplayName = lex.getText("rate") + "  " + reconRows[j].getDisplayName( lex );
                                }
                                // The four-space pad indents every row under the blue report
                                // heading.
                                String dispStr = wsPad + msgDisplayName;
                                JLabel dispLabel = new JLabel( dispStr );
                                reportPanel.add( dispLabel, constraint );

                                // spew out the cost columns
                                if ( reconRows[j].getShowCostColumns() )
                                {
                                    // add the calc cost
                                    constraint.gridx = 1;
                                    constraint.weightx = 0;
                                    constraint.fill = GridBagConstraints.NONE;
                                    constraint.gridwidth = 1;
                                    constraint.weighty = 0;
                                    constraint.anchor = GridBagConstraints.CENTER;
                                    NumberTextField amtTxt = new CostTextField(9, false);
                                    amtTxt.setHorizontalAlignment(SwingConstants.RIGHT);
                                    DecimalFormat formatter = new DecimalFormat(lex.getText("costValueFormat"));
                                    amtTxt.setFormatter(formatter);
                                    amtTxt.setMaximumFractionDigits(2);
                                    amtTxt.setUseLabelAppearanceWhenDisabled(true);
                                    amtTxt.setEditable(false);
                                    double totalCalcCost;
                                    // The actual cost is used when one has been set, otherwise the
                                    // calculated cost. The same value feeds the displayed cell,
                                    // the group subtotal and the category total, so they agree.
                                    if ( reconRows[j].getActualCostSet() )
                                    {
                                        totalCalcCost = reconRows[j].getActualCost( false, 1.0 );
                                    }
                                    else
                                    {
                                        totalCalcCost = reconRows[j].getCalculatedCost();
                                    }
                                    amtTxt.setText(totalCalcCost);
                                    reportPanel.add(amtTxt, constraint);

                                    if ( showProjectedCost )
                                    {
                                        // add the projected cost
                                        constraint.gridx = 2;
                                        constraint.weightx = 0;
                                        constraint.fill = GridBagConstraints.NONE;
                                        constraint.gridwidth = 1;
                                        constraint.weighty = 0;
                                        constraint.anchor = GridBagConstraints.CENTER;
                                        NumberTextField projectedAmtTxt = new CostTextField(9, false);
                                        projectedAmtTxt.setHorizontalAlignment(SwingConstants.RIGHT);
                                        // Reuses the formatter built for the actual-cost cell in
                                        // this same row.
                                        projectedAmtTxt.setFormatter(formatter);
                                        projectedAmtTxt.setMaximumFractionDigits(2);
                                        projectedAmtTxt.setUseLabelAppearanceWhenDisabled(true);
                                        projectedAmtTxt.setEditable(false);
                                        projectedAmtTxt.setBackground(Color.yellow);
                                        // The projected value is read from the row each time it is
                                        // needed: for the cell, the subtotal and the category
                                        // total.
                                        projectedAmtTxt.setText(reconRows[j].getProjectedCost());
                                        reportPanel.add(projectedAmtTxt, constraint);
                                    }

                                    // handle subTotals
                                    subTotalBill += totalCalcCost;
                                    subTotalProj += reconRows[j].getProjectedCost();

                                    // handle the calculation of various sub and total rates
                                    int rateCategory = reconRows[j].getRateComponent().getCategory();
                                    switch(rateCategory)
                                    {
                                        case 0: {
                                            totalConsumptionBillCost += totalCalcCost;
                                            totalConsumptionProjCost += reconRows[j].getProjectedCost();
                                        }
                                        break;

                                        case 1: {
                                            totalDemandBillCost += totalCalcCost;
                                            totalDemandProjCost += reconRows[j].getProjectedCost();
                                        }
                                        break;

                                        case 2: {
                                            totalOtherBillCost += totalCalcCost;
                                            totalOtherProjCost += reconRows[j].getProjectedCost();
                                        }
                                        break;

                                        case 3: {
                                            totalUserComp1BillCost += totalCalcCost;
                                            totalUserComp1ProjCost += reconRows[j].getProjectedCost();
                                        }
                                        break;

                                        case 4: {
                                            totalUserComp2BillCost += totalCalcCost;
                                            totalUserComp2ProjCost += reconRows[j].getProjectedCost();
                                        }
                                        break;

                                        case 5: {
                                            totalUserComp3BillCost += totalCalcCost;
                                            totalUserComp3ProjCost += reconRows[j].getProjectedCost();
                                        }
                                        break;

                                        case 6: {
                                            totalUserComp4BillCost += totalCalcCost;
                                            totalUserComp4ProjCost += reconRows[j].getProjectedCost();
                                        }
                                        break;
                                    }
                                }
                                else
                                {
                                    // A heading row is remembered so that the subtotal closing its
                                    // group can name it.
                                    lastShowName = reconRows[j].getDisplayName( lex );
                                }
                            }
                            // Closes the last group. With a single heading at row 0 and no later
                            // heading, showSubTotal stays false and no subtotal row appears. Those
                            // amounts then show only in the report and grand totals.
                            if ( showSubTotal )
                            {
                                constraint.gridy = row++;
                                constraint.gridx = 0;
                                constraint.weightx = 100;
                                constraint.weighty = 0;
                                constraint.gridwidth = 1;
                                constraint.fill = GridBagConstraints.BOTH;
                                constraint.anchor = GridBagConstraints.WEST;
                                JLabel label1 = new JLabel( lastShowName + " " + lex.getText("subtotal"), SwingConstants.RIGHT );
                                label1.setForeground(Color.magenta);
                                reportPanel.add( label1, constraint );

                                // add the calc cost
                                constraint.gridx = 1;
                                constraint.weightx = 0;
                                constraint.fill = GridBagConstraints.NONE;
                                constraint.gridwidth = 1;
                                constraint.weighty = 0;
                                constraint.anchor = GridBagConstraints.CENTER;
                                NumberTextField valueTxt = new CostTextField(9, false);
                                valueTxt.setHorizontalAlignment(SwingConstants.RIGHT);
                                DecimalFormat formatter = new DecimalFormat(lex.getText("costValueFormat"));
                                valueTxt.setFormatter(formatter);
                                valueTxt.setMaximumFractionDigits(2);
                                valueTxt.setUseLabelAppearanceWhenDisabled(true);
                                valueTxt.setText(subTotalBill);
                                valueTxt.setEditable(false);
                                reportPanel.add(valueTxt, constraint);

                                // spew out the subTotal
                                if ( showProjectedCost )
                                {
                                    // add the projected cost
                                    constraint.gridx = 2;
                                    constraint.weightx = 0;
                                    constraint.fill = GridBagConstraints.NONE;
                                    constraint.gridwidth = 1;
                                    constraint.weighty = 0;
                                    constraint.anchor = GridBagConstraints.CENTER;
                                    NumberTextField projectedAmtTxt = new CostTextField(9, false);
                                    projectedAmtTxt.setHorizontalAlignment(SwingConstants.RIGHT);
                                    projectedAmtTxt.setFormatter(formatter);
                                    projectedAmtTxt.setMaximumFractionDigits(2);
                                    projectedAmtTxt.setUseLabelAppearanceWhenDisabled(true);
                                    projectedAmtTxt.setBackground(Color.yellow);
                                    projectedAmtTxt.setText(subTotalProj);
                                    projectedAmtTxt.setEditable(false);
                                    reportPanel.add(projectedAmtTxt, constraint);
                                }

                                // reset
                                subTotalBill = 0.0;
                                subTotalProj = 0.0;
                                showSubTotal = false;
                                lastShowName = "";
                            }

                            // with several reports show the misc cost and total of each one
                            if ( reconciliation.length > 1 )
                            {
                                double reportMiscCost = reconciliation[i].getMiscCost( false, 1.0 );
                                // A misc row is added only for a non-zero amount. It has no
                                // projected cell.
                                if ( reportMiscCost != 0.0 )
                                {
                                    constraint.gridy = row++;
                                    constraint.gridx = 0;
                                    constraint.weightx = 100;
                                    constraint.weighty = 0;
                                    constraint.gridwidth = 1;
                                    constraint.fill = GridBagConstraints.BOTH;
                                    constraint.anchor = GridBagConstraints.WEST;
                                    JLabel miscLabel = new JLabel( showName + " " + lex.getText("miscCost"), SwingConstants.RIGHT );
                                    reportPanel.add( miscLabel, constraint );

                                    // add the misc cost
                                    constraint.gridx = 1;
                                    constraint.weightx = 0;
                                    constraint.fill = GridBagConstraints.NONE;
                                    constraint.gridwidth = 1;
                                    constraint.weighty = 0;
                                    constraint.anchor = GridBagConstraints.CENTER;
                                    NumberTextField miscTxt = new CostTextField(9, false);
                                    miscTxt.setHorizontalAlignment(SwingConstants.RIGHT);
                                    miscTxt.setFormatter(new DecimalFormat(lex.getText("costValueFormat")));
                                    miscTxt.setMaximumFractionDigits(2);
                                    miscTxt.setUseLabelAppearanceWhenDisabled(true);
                                    miscTxt.setText(reportMiscCost);
                                    miscTxt.setEditable(false);
                                    reportPanel.add(miscTxt, constraint);
                                }

                                // add the total for this report
                                constraint.gridy = row++;
                                constraint.gridx = 0;
                                constraint.weightx = 100;
                                constraint.weighty = 0;
                                constraint.gridwidth = 1;
                                constraint.fill = GridBagConstraints.BOTH;
                                constraint.anchor = GridBagConstraints.WEST;
                                JLabel totalLabel = new JLabel( showName + " " + lex.getText("total"), SwingConstants.RIGHT );
                                // The per-report total is shown in red, between the group
                                // subtotals and the grand total.
                                totalLabel.setForeground(Color.red);
                                reportPanel.add( totalLabel, constraint );

                                constraint.gridx = 1;
                                constraint.weightx = 0;
                                constraint.fill = GridBagConstraints.NONE;
                                constraint.gridwidth = 1;
                                constraint.weighty = 0;
                                constraint.anchor = GridBagConstraints.CENTER;
                                NumberTextField totalTxt = new CostTextField(9, false);
                                totalTxt.setHorizontalAlignment(SwingConstants.RIGHT);
                                DecimalFormat formatter = new DecimalFormat(lex.getText("costValueFormat"));
                                totalTxt.setFormatter(formatter);
                                totalTxt.setMaximumFractionDigits(2);
                                totalTxt.setUseLabelAppearanceWhenDisabled(true);
                                // Taken from the report's own total rather than from the rows
                                // drawn above, so it may include amounts that no drawn row shows.
                                totalTxt.setText(reconciliation[i].getTotalActualCost( false, 1.0 ));
                                totalTxt.setEditable(false);
                                reportPanel.add(totalTxt, constraint);
                                if ( showProjectedCost )
                                {
                                    // add the projected cost
                                    constraint.gridx = 2;
                                    constraint.weightx = 0;
                                    constraint.fill = GridBagConstraints.NONE;
                                    constraint.gridwidth = 1;
                                    constraint.weighty = 0;
                                    constraint.anchor = GridBagConstraints.CENTER;
                                    NumberTextField projTotalTxt = new CostTextField(9, false);
                                    projTotalTxt.setHorizontalAlignment(SwingConstants.RIGHT);
                                    projTotalTxt.setFormatter(formatter);
                                    projTotalTxt.setMaximumFractionDigits(2);
                                    projTotalTxt.setUseLabelAppearanceWhenDisabled(true);
                                    projTotalTxt.setBackground(Color.yellow);
                                    // The report's projected total is likewise read from the
                                    // report, not summed from its rows.
                                    projTotalTxt.setText(reconciliation[i].getTotalProjectedCost());
                                    projTotalTxt.setEditable(false);
                                    reportPanel.add(projTotalTxt, constraint);
                                }
                            }
                        }
                        else
                        {
                            // Summary view: cost rows draw nothing and only update category
                            // totals. Rate headings are drawn as names alone.
                            for ( int j = 0; j < reconRows.length; j++ )
                            {
                                if ( reconRows[j].getShowCostColumns() )
                                {
                                    // get the actual cost
                                    double totalCalcCost;
                                    // Same actual-or-calculated choice as in the detailed view, so
                                    // both views total the same figures.
                                    if ( reconRows[j].getActualCostSet() )
                                    {
                                        totalCalcCost = reconRows[j].getActualCost( false, 1.0 );
                                    }
                                    else
                                    {
                                        totalCalcCost = reconRows[j].getCalculatedCost();
                                    }

                                    // handle the calculation of various sub and total rates
                                    int rateCategory = reconRows[j].getRateComponent().getCategory();
                                    switch(rateCategory)
                                    {
                                        case 0: {
                                            totalConsumptionBillCost += totalCalcCost;
                                            totalConsumptionProjCost += reconRows[j].getProjectedCost();
                                        }
                                        break;

                                        case 1: {
                                            totalDemandBillCost += totalCalcCost;
                                            totalDemandProjCost += reconRows[j].getProjectedCost();
                                        }
                                        break;

                                        case 2: {
                                            totalOtherBillCost += totalCalcCost;
                                            totalOtherProjCost += reconRows[j].getProjectedCost();
                                        }
                                        break;

                                        case 3: {
                                            totalUserComp1BillCost += totalCalcCost;
                                            totalUserComp1ProjCost += reconRows[j].getProjectedCost();
                                        }
                                        break;

                                        case 4: {
                                            totalUserComp2BillCost += totalCalcCost;
                                            totalUserComp2ProjCost += reconRows[j].getProjectedCost();
                                        }
                                        break;

                                        case 5: {
                                            totalUserComp3BillCost += totalCalcCost;
                                            totalUserComp3ProjCost += reconRows[j].getProjectedCost();
                                        }
                                        break;

                                        // Last case of the switch. Nothing follows it, so no break
                                        // is needed to stop fall-through.
                                        case 6: {
                                            totalUserComp4BillCost += totalCalcCost;
                                            totalUserComp4ProjCost += reconRows[j].getProjectedCost();
                                        }
                                    }
                                }
                                else
                                {
                                    // just add the name for display
                                    validRow = true;

                                    // add the rate name
                                    constraint.gridx = 0;
                                    constraint.gridy = row++;
                                    constraint.weightx = 100;
                                    constraint.weighty = 0;
                                    // Spans all three columns because a heading row has no cost
                                    // cells.
                                    constraint.gridwidth = 3;
                                    constraint.fill = GridBagConstraints.BOTH;
                                    constraint.anchor = GridBagConstraints.WEST;
                                    String dispMsg = lex.getText("rate") + "  " + reconRows[j].getDisplayName( lex );
                                    String dispStr = wsPad + dispMsg;
                                    JLabel dispLabel = new JLabel( dispStr );
                                    reportPanel.add( dispLabel, constraint );
                                }
                            }
                        }
                        // Added in both views, for every report whose rows are non-null, after
                        // that report's rows are handled.
                        totalBillCost += reconciliation[i].getTotalActualCost( false, 1.0 );
                        totalProjCost += reconciliation[i].getTotalProjectedCost();
                        double miscCost = reconciliation[i].getMiscCost( false, 1.0 );
                        // Only non-zero misc costs set the flag, so the grand misc row appears
                        // only when there is something to show.
                        if ( miscCost != 0.0 )
                        {
                            hasMiscCost = true;
                            totalMiscCost += miscCost;
                        }
                    }
                }
            }
            // In the summary view, the category totals come after all report rows, not once per
            // report.
            if ( !detailedView )
            {
                // check if we need to add some blank rows for alignment
                if ( !validRow )
                {
                    constraint.gridy = row++;
                    constraint.gridx = 0;
                    constraint.weightx = 100;
                    constraint.weighty = 0;
                    constraint.gridwidth = 1;
                    constraint.fill = GridBagConstraints.BOTH;
                    constraint.anchor = GridBagConstraints.WEST;
                    JLabel label = new JLabel( " " );
                    reportPanel.add( label, constraint );
                }

                // add the Consumption rate totals
                constraint.gridy = row++;
                constraint.gridx = 0;
                constraint.weightx = 100;
                constraint.weighty = 0;
                constraint.gridwidth = 1;
                constraint.fill = GridBagConstraints.BOTH;
                constraint.anchor = GridBagConstraints.WEST;
                // Indented by wsPad plus four spaces. With no drawn report that is 4 spaces,
                // otherwise 8.
                JLabel label5 = new JLabel( wsPad + "    " + lex.getText("Consumption") );
                reportPanel.add( label5, constraint );
                constraint.gridx = 1;
                constraint.weightx = 0;
                constraint.fill = GridBagConstraints.NONE;
                constraint.gridwidth = 1;
                constraint.weighty = 0;
                constraint.anchor = GridBagConstraints.CENTER;
                NumberTextField valueTxt = new CostTextField(9, false);
                valueTxt.setHorizontalAlignment(SwingConstants.RIGHT);
                // One formatter is shared by every category cell in this block.
                DecimalFormat formatter = new DecimalFormat(lex.getText("costValueFormat"));
                valueTxt.setFormatter(formatter);
                valueTxt.setMaximumFractionDigits(2);
                valueTxt.setUseLabelAppearanceWhenDisabled(true);
                // Consumption, Demand and Other rows are always drawn, even when their totals are
                // zero.
                valueTxt.setText(totalConsumptionBillCost);
                valueTxt.setEditable(false);
                reportPanel.add(valueTxt, constraint);
                if ( showProjectedCost )
                {
                    // add the projected cost
                    constraint.gridx = 2;
                    constraint.weightx = 0;
                    constraint.fill = GridBagConstraints.NONE;
                    constraint.gridwidth = 1;
                    constraint.weighty = 0;
                    constraint.anchor = GridBagConstraints.CENTER;
                    NumberTextField projCostValue = new CostTextField(9, false);
                    projCostValue.setHorizontalAlignment(SwingConstants.RIGHT);
                    projCostValue.setFormatter(formatter);
                    projCostValue.setMaximumFractionDigits(2);
                    projCostValue.setUseLabelAppearanceWhenDisabled(true);
                    projCostValue.setBackground(Color.yellow);
                    projCostValue.setText(totalConsumptionProjCost);
                    projCostValue.setEditable(false);
                    reportPanel.add(projCostValue, constraint);
                }

                // add the Demand rate totals
                constraint.gridy = row++;
                constraint.gridx = 0;
                constraint.weightx = 100;
                constraint.weighty = 0;
                constraint.gridwidth = 1;
                constraint.fill = GridBagConstraints.BOTH;
                constraint.anchor = GridBagConstraints.WEST;
                JLabel label6 = new JLabel( wsPad + "    " + lex.getText("Demand") );
                reportPanel.add( label6, constraint );
                constraint.gridx = 1;
                constraint.weightx = 0;
                constraint.fill = GridBagConstraints.NONE;
                constraint.gridwidth = 1;
                constraint.weighty = 0;
                constraint.anchor = GridBagConstraints.CENTER;
                NumberTextField valueTxt1 = new CostTextField(9, false);
                valueTxt1.setHorizontalAlignment(SwingConstants.RIGHT);
                valueTxt1.setFormatter(formatter);
                valueTxt1.setMaximumFractionDigits(2);
                valueTxt1.setUseLabelAppearanceWhenDisabled(true);
                valueTxt1.setText(totalDemandBillCost);
                valueTxt1.setEditable(false);
                reportPanel.add(valueTxt1, constraint);
                if ( showProjectedCost )
                {
                    // add the projected cost
                    constraint.gridx = 2;
                    constraint.weightx = 0;
                    constraint.fill = GridBagConstraints.NONE;
                    constraint.gridwidth = 1;
                    constraint.weighty = 0;
                    constraint.anchor = GridBagConstraints.CENTER;
                    NumberTextField projCostValue1 = new CostTextField(9, false);
                    projCostValue1.setHorizontalAlignment(SwingConstants.RIGHT);
                    projCostValue1.setFormatter(formatter);
                    projCostValue1.setMaximumFractionDigits(2);
                    projCostValue1.setUseLabelAppearanceWhenDisabled(true);
                    projCostValue1.setBackground(Color.yellow);
                    projCostValue1.setText(totalDemandProjCost);
                    projCostValue1.setEditable(false);
                    reportPanel.add(projCostValue1, constraint);
                }

                // add the Other rate totals
                constraint.gridy = row++;
                constraint.gridx = 0;
                constraint.weightx = 100;
                constraint.weighty = 0;
                constraint.gridwidth = 1;
                constraint.fill = GridBagConstraints.BOTH;
                constraint.anchor = GridBagConstraints.WEST;
                JLabel label7 = new JLabel( wsPad + "    " + lex.getText("Other") );
                reportPanel.add( label7, constraint );
                constraint.gridx = 1;
                constraint.weightx = 0;
                constraint.fill = GridBagConstraints.NONE;
                constraint.gridwidth = 1;
                constraint.weighty = 0;
                constraint.anchor = GridBagConstraints.CENTER;
                NumberTextField valueText2 = new CostTextField(9, false);
                valueText2.setHorizontalAlignment(SwingConstants.RIGHT);
                valueText2.setFormatter(formatter);
                valueText2.setMaximumFractionDigits(2);
                valueText2.setUseLabelAppearanceWhenDisabled(true);
                valueText2.setText(totalOtherBillCost);
                valueText2.setEditable(false);
                reportPanel.add(valueText2, constraint);
                if ( showProjectedCost )
                {
                    // add the projected cost
                    constraint.gridx = 2;
                    constraint.weightx = 0;
                    constraint.fill = GridBagConstraints.NONE;
                    constraint.gridwidth = 1;
                    constraint.weighty = 0;
                    constraint.anchor = GridBagConstraints.CENTER;
                    NumberTextField projCostValue2 = new CostTextField(9, false);
                    projCostValue2.setHorizontalAlignment(SwingConstants.RIGHT);
                    projCostValue2.setFormatter(formatter);
                    projCostValue2.setMaximumFractionDigits(2);
                    projCostValue2.setUseLabelAppearanceWhenDisabled(true);
                    projCostValue2.setBackground(Color.yellow);
                    projCostValue2.setText(totalOtherProjCost);
                    projCostValue2.setEditable(false);
                    reportPanel.add(projCostValue2, constraint);
                }

                // add the user defined 1 rate totals
                constraint.gridy = row++;
                constraint.gridx = 0;
                constraint.weightx = 100;
                constraint.weighty = 0;
                constraint.gridwidth = 1;
                constraint.fill = GridBagConstraints.BOTH;
                constraint.anchor = GridBagConstraints.WEST;
                JLabel label8 = new JLabel( wsPad + "    " + lex.getText("userDefinedComponent1") );
                // A user-defined row is shown when its actual total is non-zero, or when
                // projections are on and its projected total is non-zero. For example, actual 0
                // and projected 12.5 with projections off hides the row. GridBagLayout skips
                // invisible components, so a hidden row takes no space.
                label8.setVisible(( showProjectedCost && ( totalUserComp1ProjCost != 0.0 ) ) || ( totalUserComp1BillCost != 0.0 ));
                reportPanel.add( label8, constraint );
                constraint.gridx = 1;
                constraint.weightx = 0;
                constraint.fill = GridBagConstraints.NONE;
                constraint.gridwidth = 1;
                constraint.weighty = 0;
                constraint.anchor = GridBagConstraints.CENTER;
                NumberTextField valueText3 = new CostTextField(9, false);
                valueText3.setVisible(( showProjectedCost && ( totalUserComp1ProjCost != 0.0 ) ) || ( totalUserComp1BillCost != 0.0 ));
                valueText3.setHorizontalAlignment(SwingConstants.RIGHT);
                valueText3.setFormatter(formatter);
                valueText3.setMaximumFractionDigits(2);
                valueText3.setUseLabelAppearanceWhenDisabled(true);
                valueText3.setText(totalUserComp1BillCost);
                valueText3.setEditable(false);
                reportPanel.add(valueText3, constraint);
                if ( showProjectedCost )
                {
                    // add the projected cost
                    constraint.gridx = 2;
                    constraint.weightx = 0;
                    constraint.fill = GridBagConstraints.NONE;
                    constraint.gridwidth = 1;
                    constraint.weighty = 0;
                    constraint.anchor = GridBagConstraints.CENTER;
                    NumberTextField projCostValue3 = new CostTextField(9, false);
                    // The projected cell uses the same visibility rule as its label, so the row is
                    // shown or hidden as a whole.
                    projCostValue3.setVisible(( showProjectedCost && ( totalUserComp1ProjCost != 0.0 ) ) || ( totalUserComp1BillCost != 0.0 ));
                    projCostValue3.setHorizontalAlignment(SwingConstants.RIGHT);
                    projCostValue3.setFormatter(formatter);
                    projCostValue3.setMaximumFractionDigits(2);
                    projCostValue3.setUseLabelAppearanceWhenDisabled(true);
                    projCostValue3.setBackground(Color.yellow);
                    projCostValue3.setText(totalUserComp1ProjCost);
                    projCostValue3.setEditable(false);
                    reportPanel.add(projCostValue3, constraint);
                }

                // add the user defined 2 rate totals
                constraint.gridy = row++;
                constraint.gridx = 0;
                constraint.weightx = 100;
                constraint.weighty = 0;
                constraint.gridwidth = 1;
                constraint.fill = GridBagConstraints.BOTH;
                constraint.anchor = GridBagConstraints.WEST;
                JLabel label9 = new JLabel( wsPad + "    " + lex.getText("userDefinedComponent2") );
                // Same visibility rule as the first user-defined row, applied to the second
                // component's totals.
                label9.setVisible(( showProjectedCost && ( totalUserComp2ProjCost != 0.0 ) ) || ( totalUserComp2BillCost != 0.0 ));
                reportPanel.add( label9, constraint );
                constraint.gridx = 1;
                constraint.weightx = 0;
                constraint.fill = GridBagConstraints.NONE;
                constraint.gridwidth = 1;
                constraint.weighty = 0;
                constraint.anchor = GridBagConstraints.CENTER;
                NumberTextField valueText4 = new CostTextField(9, false);
                valueText4.setVisible(( showProjectedCost && ( totalUserComp2ProjCost != 0.0 ) ) || ( totalUserComp2BillCost != 0.0 ));
                valueText4.setHorizontalAlignment(SwingConstants.RIGHT);
                valueText4.setFormatter(formatter);
                valueText4.setMaximumFractionDigits(2);
                valueText4.setUseLabelAppearanceWhenDisabled(true);
                valueText4.setText(totalUserComp2BillCost);
                valueText4.setEditable(false);
                reportPanel.add(valueText4, constraint);
                if ( showProjectedCost )
                {
                    // add the projected cost
                    constraint.gridx = 2;
                    constraint.weightx = 0;
                    constraint.fill = GridBagConstraints.NONE;
                    constraint.gridwidth = 1;
                    constraint.weighty = 0;
                    constraint.anchor = GridBagConstraints.CENTER;
                    NumberTextField projCostValue4 = new CostTextField(9, false);
                    projCostValue4.setVisible(( showProjectedCost && ( totalUserComp2ProjCost != 0.0 ) ) || ( totalUserComp2BillCost != 0.0 ));
                    projCostValue4.setHorizontalAlignment(SwingConstants.RIGHT);
                    projCostValue4.setFormatter(formatter);
                    projCostValue4.setMaximumFractionDigits(2);
                    projCostValue4.setUseLabelAppearanceWhenDisabled(true);
                    projCostValue4.setBackground(Color.yellow);
                    projCostValue4.setText(totalUserComp2ProjCost);
                    projCostValue4.setEditable(false);
                    reportPanel.add(projCostValue4, constraint);
                }

                // add the user defined 3 rate totals
                constraint.gridy = row++;
                constraint.gridx = 0;
                constraint.weightx = 100;
                constraint.weighty = 0;
                constraint.gridwidth = 1;
                constraint.fill = GridBagConstraints.BOTH;
                constraint.anchor = GridBagConstraints.WEST;
                JLabel label10 = new JLabel( wsPad + "    " + lex.getText("userDefinedComponent3") );
                // Same visibility rule, applied to the third component's totals.
                label10.setVisible(( showProjectedCost && ( totalUserComp3ProjCost != 0.0 ) ) || ( totalUserComp3BillCost != 0.0 ));
                reportPanel.add( label10, constraint );
                constraint.gridx = 1;
                constraint.weightx = 0;
                constraint.fill = GridBagConstraints.NONE;
                constraint.gridwidth = 1;
                constraint.weighty = 0;
                constraint.anchor = GridBagConstraints.CENTER;
                NumberTextField valueText5 = new CostTextField(9, false);
                valueText5.setVisible(( showProjectedCost && ( totalUserComp3ProjCost != 0.0 ) ) || ( totalUserComp3BillCost != 0.0 ));
                valueText5.setHorizontalAlignment(SwingConstants.RIGHT);
                valueText5.setFormatter(formatter);
                valueText5.setMaximumFractionDigits(2);
                valueText5.setUseLabelAppearanceWhenDisabled(true);
                valueText5.setText(totalUserComp3BillCost);
                valueText5.setEditable(false);
                reportPanel.add(valueText5, constraint);
                if ( showProjectedCost )
                {
                    // add the projected cost
                    constraint.gridx = 2;
                    constraint.weightx = 0;
                    constraint.fill = GridBagConstraints.NONE;
                    constraint.gridwidth = 1;
                    constraint.weighty = 0;
                    constraint.anchor = GridBagConstraints.CENTER;
                    NumberTextField projCostValue5 = new CostTextField(9, false);
                    projCostValue5.setVisible(( showProjectedCost && ( totalUserComp3ProjCost != 0.0 ) ) || ( totalUserComp3BillCost != 0.0 ));
                    projCostValue5.setHorizontalAlignment(SwingConstants.RIGHT);
                    projCostValue5.setFormatter(formatter);
                    projCostValue5.setMaximumFractionDigits(2);
                    projCostValue5.setUseLabelAppearanceWhenDisabled(true);
                    projCostValue5.setBackground(Color.yellow);
                    projCostValue5.setText(totalUserComp3ProjCost);
                    projCostValue5.setEditable(false);
                    reportPanel.add(projCostValue5, constraint);
                }

                // add the user defined 4 rate totals
                constraint.gridy = row++;
                constraint.gridx = 0;
                constraint.weightx = 100;
                constraint.weighty = 0;
                constraint.gridwidth = 1;
                constraint.fill = GridBagConstraints.BOTH;
                constraint.anchor = GridBagConstraints.WEST;
                JLabel label11 = new JLabel( wsPad + "    " + lex.getText("userDefinedComponent4") );
                // Same visibility rule, applied to the fourth component's totals.
                label11.setVisible(( showProjectedCost && ( totalUserComp4ProjCost != 0.0 ) ) || ( totalUserComp4BillCost != 0.0 ));
                reportPanel.add( label11, constraint );
                constraint.gridx = 1;
                constraint.weightx = 0;
                constraint.fill = GridBagConstraints.NONE;
                constraint.gridwidth = 1;
                constraint.weighty = 0;
                constraint.anchor = GridBagConstraints.CENTER;
                NumberTextField valueText6 = new CostTextField(9, false);
                valueText6.setVisible(( showProjectedCost && ( totalUserComp4ProjCost != 0.0 ) ) || ( totalUserComp4BillCost != 0.0 ));
                valueText6.setHorizontalAlignment(SwingConstants.RIGHT);
                valueText6.setFormatter(formatter);
                valueText6.setMaximumFractionDigits(2);
                valueText6.setUseLabelAppearanceWhenDisabled(true);
                valueText6.setText(totalUserComp4BillCost);
                valueText6.setEditable(false);
                reportPanel.add(valueText6, constraint);
                if ( showProjectedCost )
                {
                    // add the projected cost
                    constraint.gridx = 2;
                    constraint.weightx = 0;
                    constraint.fill = GridBagConstraints.NONE;
                    constraint.gridwidth = 1;
                    constraint.weighty = 0;
                    constraint.anchor = GridBagConstraints.CENTER;
                    NumberTextField projCostValue6 = new CostTextField(9, false);
                    projCostValue6.setVisible(( showProjectedCost && ( totalUserComp4ProjCost != 0.0 ) ) || ( totalUserComp4BillCost != 0.0 ));
                    projCostValue6.setHorizontalAlignment(SwingConstants.RIGHT);
                    projCostValue6.setFormatter(formatter);
                    projCostValue6.setMaximumFractionDigits(2);
                    projCostValue6.setUseLabelAppearanceWhenDisabled(true);
                    projCostValue6.setBackground(Color.yellow);
                    projCostValue6.setText(totalUserComp4ProjCost);
                    projCostValue6.setEditable(false);
                    reportPanel.add(projCostValue6, constraint);
                }
            }

            // The grand misc total is drawn in both views, and for any number of reports, whenever
            // at least one report had a non-zero misc cost. It has no projected cell.
            if ( hasMiscCost )
            {
                // add the total for misc cost
                constraint.gridy = row++;
                constraint.gridx = 0;
                constraint.weightx = 100;
                constraint.weighty = 0;
                constraint.gridwidth = 1;
                constraint.fill = GridBagConstraints.BOTH;
                constraint.anchor = GridBagConstraints.WEST;
                JLabel label = new JLabel( lex.getText("total") + " " + lex.getText("miscCost") + "   ", SwingConstants.RIGHT );
                reportPanel.add( label, constraint );

                // add the value for the total
                constraint.gridx = 1;
                constraint.weightx = 0;
                constraint.fill = GridBagConstraints.NONE;
                constraint.gridwidth = 1;
                constraint.weighty = 0;
                constraint.anchor = GridBagConstraints.CENTER;
                NumberTextField valueTxt = new CostTextField(9, false);
                valueTxt.setHorizontalAlignment(SwingConstants.RIGHT);
                DecimalFormat formatter = new DecimalFormat(lex.getText("costValueFormat"));
                valueTxt.setFormatter(formatter);
                valueTxt.setMaximumFractionDigits(2);
                valueTxt.setUseLabelAppearanceWhenDisabled(true);
                // Sum of the non-zero misc costs of every drawn report.
                valueTxt.setText(totalMiscCost);
                valueTxt.setEditable(false);
                reportPanel.add(valueTxt, constraint);
            }

            // add the total for the reports
            constraint.gridy = row++;
            constraint.gridx = 0;
            constraint.weightx = 100;
            constraint.weighty = 0;
            constraint.gridwidth = 1;
            constraint.fill = GridBagConstraints.BOTH;
            constraint.anchor = GridBagConstraints.WEST;
            JLabel label3 = new JLabel( lex.getText("total") + "   ", SwingConstants.RIGHT );
            label3.setBackground( Color.darkGray );
            label3.setForeground( Color.green );
            // A JLabel paints its background only when opaque. Without this line the dark-gray
            // background would not show behind the green text.
            label3.setOpaque( true );
            reportPanel.add( label3, constraint );

            // add the value for the total
            constraint.gridx = 1;
            constraint.weightx = 0;
            constraint.fill = GridBagConstraints.NONE;
            constraint.gridwidth = 1;
            constraint.weighty = 0;
            constraint.anchor = GridBagConstraints.CENTER;
            NumberTextField valueTxt = new CostTextField(9, false);
            valueTxt.setHorizontalAlignment(SwingConstants.RIGHT);
            DecimalFormat formatter = new DecimalFormat(lex.getText("costValueFormat"));
            valueTxt.setFormatter(formatter);
            valueTxt.setMaximumFractionDigits(2);
            valueTxt.setUseLabelAppearanceWhenDisabled(true);
            // Sum of getTotalActualCost over every report with non-null rows.
            valueTxt.setText(totalBillCost);
            valueTxt.setEditable(false);
            reportPanel.add(valueTxt, constraint);

            // The projected grand total, confidence factor and note lines appear only with
            // projections on.
            if ( showProjectedCost )
            {
                // add the projected cost
                constraint.gridx = 2;
                constraint.weightx = 0;
                constraint.fill = GridBagConstraints.NONE;
                constraint.gridwidth = 1;
                constraint.weighty = 0;
                constraint.anchor = GridBagConstraints.CENTER;
                NumberTextField projCostValue = new CostTextField(9, false);
                projCostValue.setHorizontalAlignment(SwingConstants.RIGHT);
                projCostValue.setFormatter(formatter);
                projCostValue.setMaximumFractionDigits(2);
                projCostValue.setUseLabelAppearanceWhenDisabled(true);
                projCostValue.setBackground(Color.yellow);
                projCostValue.setText(totalProjCost);
                projCostValue.setEditable(false);
                reportPanel.add(projCostValue, constraint);

                // add the confidence factor
                constraint.gridy = row++;
                constraint.gridx = 0;
                constraint.weightx = 100;
                constraint.weighty = 0;
                // The label spans columns 0 and 1, so its value sits in the projected column under
                // the projected total.
                constraint.gridwidth = 2;
                constraint.fill = GridBagConstraints.BOTH;
                constraint.anchor = GridBagConstraints.WEST;
                JLabel confidenceLable = new JLabel( lex.getText("confidenceFactor"), SwingConstants.RIGHT );
                reportPanel.add( confidenceLable, constraint );

                // add the confidence value
                constraint.gridx = 2;
                constraint.weightx = 0;
                constraint.fill = GridBagConstraints.NONE;
                constraint.gridwidth = 1;
                constraint.weighty = 0;
                constraint.anchor = GridBagConstraints.CENTER;
                EasTextField confidenceValue = new EasTextField(9);
                confidenceValue.setHorizontalAlignment(SwingConstants.RIGHT);
                confidenceValue.setUseLabelAppearanceWhenDisabled(true);
                confidenceValue.setBackground(Color.yellow);

                // keep a factor just under 1 from being shown as 100%
                if ( confidenceFactor > 0.999 &&
                     confidenceFactor < 1.0 )
                {
                    confidenceFactor = 0.999;
                }
                // The "#0.0%" pattern multiplies by 100 and keeps one decimal. For example, 0.857
                // shows as 85.7%.
                confidenceValue.setText(percentFormat.format(confidenceFactor));
                confidenceValue.setEditable(false);
                reportPanel.add(confidenceValue, constraint);

                // add the projection notes
                constraint.gridy = row++;
                constraint.gridx = 0;
                constraint.weightx = 100;
                constraint.weighty = 0;
                constraint.gridwidth = 3;
                constraint.fill = GridBagConstraints.BOTH;
                constraint.anchor = GridBagConstraints.WEST;
                // The tighter vertical insets keep the four note lines close together. They stay
                // on the shared constraint and also apply to the bottom filler.
                constraint.insets = new Insets(0, 3, 0, 3);
                JLabel noteLabelLine1 = new JLabel( lex.getText("projectionNote1"), SwingConstants.LEFT );
                reportPanel.add( noteLabelLine1, constraint );

                constraint.gridy = row++;
                JLabel noteLabelLine2 = new JLabel(    lex.getText("projectionNote2"), SwingConstants.LEFT );
                reportPanel.add( noteLabelLine2, constraint );

                constraint.gridy = row++;
                JLabel noteLabelLine3 = new JLabel(  lex.getText("projectionNote3"), SwingConstants.LEFT );
                reportPanel.add( noteLabelLine3, constraint );

                constraint.gridy = row++;
                JLabel noteLabelLine4 = new JLabel(  lex.getText("projectionNote4"), SwingConstants.LEFT );
                reportPanel.add( noteLabelLine4, constraint );
            }
        }

        // even out the bottom
        constraint.gridy = row++;
        constraint.gridx = 0;
        constraint.weightx = 0;
        constraint.fill = GridBagConstraints.NONE;
        constraint.gridwidth = 1;
        constraint.weighty = 100;
        constraint.anchor = GridBagConstraints.WEST;
        JLabel buttomLabel = new JLabel( "" );
        reportPanel.add( buttomLabel, constraint );

        // Components were removed and added after the panel may already be on screen. revalidate
        // recomputes the grid and repaint redraws it.
        reportPanel.revalidate();
        reportPanel.repaint();
    }

    /**
     * This will get the BudgetReportData object and using that we can then determine if to hide the panel
     * or to set up the display for the report
     *
     * @param budgetReportData
     * @param showProjectedCost
     * @param detailedView
     */
    public void setBudgetData( BudgetReportData budgetReportData, boolean showProjectedCost, boolean detailedView )
    {
    	// A null data object, a null reconciliation array or an empty array shows the placeholder.
    	// In that case reportPanel keeps its previous content, hidden behind the other card.
    	if ( ( budgetReportData == null )  ||
             ( budgetReportData.getReconciliations() == null ) ||
             ( budgetReportData.getReconciliations().length < 1) )
    	{
            layout.show( this, "hide" );
    	}
    	else
    	{
            // The real card is shown before the grid is rebuilt. The rebuild ends with revalidate
            // and repaint, so the order has no visible effect.
            layout.show( this, "show" );
            // Without projected-cost info, the factor stays 0.0 and shows as 0.0% when projections
            // are displayed.
            double confidenceFactor = 0.0;
            ProjectedCostInfo projInfo = budgetReportData.getProjectedCosts();
            if ( projInfo != null )
            {
                confidenceFactor = projInfo.getConfidenceFactor();
            }
            // The two flags are passed in the opposite order from this method's parameters:
            // detailedView first, then showProjectedCost.
            layoutReconciliationReport( budgetReportData.getReconciliations(), budgetReportData.getBillingCycle( lex ), detailedView, showProjectedCost, confidenceFactor );
    	}
    }

    /**
     * Set the session and hide the details
     */
    protected void init( EasSession session )
    {
        // The session is later used by decodeMeterName to resolve meters, so it should be set
        // before data with meter names is shown.
        this.session = session;
        // Switches to the placeholder without clearing reportPanel; the next setBudgetData with
        // data rebuilds it.
        layout.show( this, "hide" );
    }

    /**
     * getSession
     */
    protected EasSession getSession()
    {
        // Returns null until init has been called.
        return session;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //
    // DATA FIELDS
    //
    //////////////////////////////////////////////////////////////////////////////////////

    private EasSession session = null;
    /**
     * Set once in the constructor. It supplies every label, heading and format pattern.
     */
    private Lexicon lex;
    /**
     * Switches this panel between the "show" and "hide" cards.
     */
    private CardLayout layout = null;
    /**
     * Grid that layoutReconciliationReport clears and refills. It is created once by
     * buildBillCycleDetailPanel and held inside the scroll pane.
     */
    private JPanel reportPanel = null;
    /**
     * Static, so one formatter instance is shared by every panel of this class. It formats the
     * confidence factor as a percentage with one decimal.
     */
    private static final DecimalFormat percentFormat = new DecimalFormat("#0.0%");
}

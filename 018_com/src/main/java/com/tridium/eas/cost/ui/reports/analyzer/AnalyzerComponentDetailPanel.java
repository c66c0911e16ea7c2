/*
 * Lets the user edit the per-component figures of one selected bill cycle and keeps its totals up
 * to date. The panel switches between an empty card and a card whose scrolled grid
 * setAnalyzerRowEditorValue rebuilds for each selection, with one row per adjustment and editable
 * units and fee fields wired to three listeners. The document listener writes each keystroke into
 * the AnalyzerAdjustment and raises the shared changeOccurred flag. The focus and Enter-key
 * adapters then reformat the field, refresh the row's adjusted cost, recompute this panel's and
 * the parent's totals, and clear the flag. While fields are filled by code, initializingBillValues
 * stops any write-back, and the reset button restores the cycle's values after the user confirms,
 * then rebuilds the grid.
 */
package com.tridium.eas.cost.ui.reports.analyzer;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Meter;
import com.tridium.eas.cost.rate.components.FixedFee;
import com.tridium.eas.cost.report.AnalyzerAdjustment;
import com.tridium.eas.cost.report.BillCycleResult;
import com.tridium.eas.cost.report.ReconciliationRow;
import com.tridium.eas.cost.ui.CostTextField;
import com.tridium.eas.ui.widgets.EasScrollPane;
import com.tridium.eas.ui.widgets.NumberTextField;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;

import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

//----------------------------------------------------------------------------
// < CLASS AnalyzerComponentDetailPanel >
//----------------------------------------------------------------------------

/**
 * AnalyzerComponentDetailPanel is the field editor panel of the
 * AnalyzerDetailPanel.
 *
 */
public class AnalyzerComponentDetailPanel extends JPanel
{
  // ==========================================================================
  // Members
  // ==========================================================================

  private EasSession session = null;
  /**
   * Owning panel. It receives computeTotals and initApplication calls, and it supplies the
   * application window that parents the reset confirmation dialog.
   */
  private AnalyzerDetailPanel parentPanel = null;

  private Lexicon lex;

  /**
   * Switches this panel between the "show" card, which holds reportPanel, and the "hide" card,
   * which is shown when no cycle is selected.
   */
  private CardLayout layout = null;
  /**
   * Cycle currently shown, or null while the hide card is up. The adapters and resetBillCycle read
   * it to know which cycle's totals to recompute.
   */
  private BillCycleResult currentSelectedReport = null;
  /**
   * Emptied and refilled by layoutBillCycleResult for each selection: the scroll pane goes in the
   * center, and the totals and reset button go at the south.
   */
  private JPanel reportPanel = null;

  /**
   * Set by AnalyzerAdjustmentListener on any edit and cleared by the focus or Enter adapters once
   * totals are refreshed, so totals are recomputed only after a real edit.
   */
  private boolean changeOccurred = false;
  /**
   * True only while setAnalyzerRowEditorValue runs. This keeps the setText calls that fill newly
   * built fields from writing values back into the adjustments or raising changeOccurred.
   */
  private boolean initializingBillValues = false;
  /**
   * The three totals fields are created by layoutBillCycleResult only when the cycle has
   * adjustments. computeTotals then updates them in place without rebuilding the grid.
   */
  private CostTextField totalCalcCostTextField;
  private CostTextField totalAdjCostTextField;
  private CostTextField savingsTextField;

  // values for the various attribute edit controls used
  private static final int CALC_UNITS         = 0;
  /**
   * CALC_UNITS and FEE_PER_UNIT tell each AnalyzerAdjustmentListener which adjustment setter to
   * call with its field's parsed value.
   */
  private static final int FEE_PER_UNIT       = 1;


  // ==========================================================================
  // Constructors
  // ==========================================================================

  protected AnalyzerComponentDetailPanel(AnalyzerDetailPanel parentPanel,
                                         Lexicon lex)
  {
    this.lex = lex;
    this.parentPanel = parentPanel;

    // configure main panel
    layout = new CardLayout();
    setLayout(layout);


    // configure the show panel for this panel
    JPanel panelContainer = new JPanel(new BorderLayout(), false);
    // The names "show" and "hide" are the keys later passed to layout.show.
    add("show",  panelContainer);

    JPanel hidePanel = new JPanel(new BorderLayout(), false);
    add("hide",  hidePanel);

    JComponent tmpComponent = buildDefaultView();
    hidePanel.add(tmpComponent, BorderLayout.CENTER);

    // The show card wraps reportPanel in the same titled border as the hide card, so switching
    // cards keeps the frame and its title.
    JPanel subPanelContainer =  new JPanel(new BorderLayout(), false);
    subPanelContainer.setBorder(BorderFactory.createTitledBorder(lex.getText("billCycleDetails")));
    subPanelContainer.add(buildBillCycleResultPanel(), BorderLayout.CENTER);
    panelContainer.add(subPanelContainer, BorderLayout.CENTER);

    // Starts on the hide card with no cycle stored.
    setAnalyzerRowEditorValue(null);
  }


//----------------------------------------------------------------------------
// <methods> buildDefaultView
//----------------------------------------------------------------------------

  /**
   * Configure the default view for when no bill cycle is selected.
   */
  private JComponent buildDefaultView()
  {
    JPanel defaultPanel = new JPanel(new BorderLayout(), false);
    defaultPanel.setBorder(BorderFactory.createTitledBorder(lex.getText("billCycleDetails")));
    return defaultPanel;
  }

//----------------------------------------------------------------------------
// <methods> buildBillCycleResultPanel
//----------------------------------------------------------------------------

  /**
   * Configure the panel that displays BillCycleResult values
   */
  private JComponent buildBillCycleResultPanel()
  {
    // Kept in a field so that layoutBillCycleResult can clear and refill it; it starts out empty.
    reportPanel = new JPanel(new BorderLayout(), false);


    return reportPanel;
  }


//----------------------------------------------------------------------------
// <methods> decodeMeterRateName
//----------------------------------------------------------------------------


  /**
   * parse a name of an AnalyzerAdjustment object to retrieve the meter and rate name
   */
  public String decodeMeterRateName(AnalyzerAdjustment adjustment)
  {
    // Builds "site: meter, rate " followed by the row's full name. The name is read as "meter",
    // then digits, then '_': for example, "meter12_x" gives ndx 7, substring(5, 7) = "12", and so
    // meter id 12.
    String ret = "";

    try
    {
      String name = adjustment.getName();
      int ndx = name.indexOf('_');
      // Without an underscore, the result is just the reconciliation row's full name with no meter
      // prefix.
      if (ndx >= 0)
      {
        int meterId = Integer.parseInt(name.substring("meter".length(), ndx));

        // Looks up the meter through the session stored by init.
        Meter meter = Meter.get(meterId, getSession());

        // The site prefix is added only when the meter has a site. The "rate" word comes from the
        // lexicon.
        ret = ((meter.getSite() != null) ? meter.getSite().getName() + ": " : "") +
                  meter.getName() + ", " + lex.getText("rate") + " ";
      }

      ret += adjustment.getReconciliationRow().getFullName();
    } catch (Exception e)
    {
      // Any exception during parsing or lookup is printed, and the text built up to that point is
      // returned; it may be empty.
      e.printStackTrace();
    }

    return ret;
  }

  /**
   *  lay out the information for the selected BillCycleResult object
   */
  private void layoutBillCycleResult(BillCycleResult billCycleResult)
  {
    // remove all components from the display
    reportPanel.removeAll();

    // set up the component that will hold the currently selected BillCycleResult data
    JPanel p = new JPanel(new GridBagLayout(), false);
    // The grid p sits in a scroll pane with a white viewport. Rows are added from the top down,
    // and y holds the next free grid row.
    EasScrollPane scrollPane = new EasScrollPane(p);
    scrollPane.getViewport().setBackground(Color.white);
    reportPanel.add(scrollPane, BorderLayout.CENTER);

    // prepare the display
    GridBagConstraints gbc = new GridBagConstraints();
    // Row accounting: the header takes row 0, each cost row adds one row, each heading adds two
    // (separator and label), and the filler label takes the last row.
    int y = 0;
    gbc.insets = new Insets(3, 3, 3, 3);
    gbc.gridx = 0;
    gbc.gridy = y++;
    gbc.weightx = 1.0;
    gbc.weighty = 100.0;
    gbc.gridwidth = 1;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.NORTHEAST;


    // if there are any AnalyzerAdjustment entries for the BillCycleResult:
    if ((billCycleResult != null) && (billCycleResult.getAdjustments() != null) && billCycleResult.getAdjustments().length > 0)
    {
      // The five header labels share gridy 0, which was set above. Columns are 0 item name, 1
      // calculated units, 2 cost per unit, 3 calculated cost and 4 adjusted cost; only column 0
      // has weightx 100, so the value columns keep their preferred width.
      AnalyzerAdjustment adjustments[] = billCycleResult.getAdjustments();
      gbc.gridx = 0;
      gbc.weightx = 100.0;
      gbc.weighty = 0.0;
      gbc.gridwidth = 1;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.anchor = GridBagConstraints.WEST;

      // display column headers for the edit components
      String s = billCycleResult.getBillingCycle(lex);
      // The first header cell shows the cycle name in red. The same string s is reused in the
      // totals labels and the reset button text.
      JLabel controlLabel = new JLabel(s, JLabel.CENTER);
      controlLabel.setForeground(Color.red);
      p.add(controlLabel, gbc);

      gbc.gridx = 1;
      gbc.weightx = 0.0;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridwidth = 1;
      gbc.weighty = 0.0;
      gbc.anchor = GridBagConstraints.CENTER;
      JLabel unitsLabel = new JLabel(lex.getText("calculatedUnits"), JLabel.CENTER);
      p.add(unitsLabel, gbc);

      gbc.gridx = 2;
      gbc.weightx = 0.0;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridwidth = 1;
      gbc.weighty = 0.0;
      gbc.anchor = GridBagConstraints.CENTER;
      JLabel feeLabel = new JLabel(lex.getText("costPerUnit"), JLabel.CENTER);
      p.add(feeLabel, gbc);

      gbc.gridx = 3;
      gbc.weightx = 0.0;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridwidth = 1;
      gbc.weighty = 0.0;
      gbc.anchor = GridBagConstraints.CENTER;
      JLabel calcCostLabel = new JLabel(lex.getText("calculatedCost"), JLabel.CENTER);
      p.add(calcCostLabel, gbc);

      gbc.gridx = 4;
      gbc.weightx = 0.0;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridwidth = 1;
      gbc.weighty = 0.0;
      gbc.anchor = GridBagConstraints.CENTER;
      JLabel adjCostLabel = new JLabel(lex.getText("adjustedCost"), JLabel.CENTER);
      p.add(adjCostLabel, gbc);

      int i;
      NumberTextField unitsTextField = null;
      NumberTextField feeTextField = null;
      // Most recently added editable field. Each new one is made its focus successor, so Tab moves
      // across units and fee fields in grid order.
      NumberTextField lastInRow = null;
      // First editable field created in the whole grid, which the last field wraps back to. For
      // example, fields A, B and C added in that order give A→B, B→C and then C→A.
      CostTextField lastInFirstRow = null;


      // add a listener to each block of controls in each cycle

      // loop through all of the AnalyzerAdjustment objects
      for (i=0; i < adjustments.length; i++)
      {
        // Null adjustments, and adjustments without a reconciliation row, add nothing to the grid.
        if (adjustments[i] != null)
        {
          // if AnalyzerAdjustment has a ReconciliationRow:
          ReconciliationRow origRow = adjustments[i].getReconciliationRow();
          if (origRow != null)
          {
            // if the ReconciliationRow has showCostColumns() == true:
            if (origRow.getShowCostColumns() == true)
            {
              // layout controls for the bill cycle result item
              gbc.gridy = y++;
              gbc.gridx = 0;
              gbc.weightx = 100.0;
              gbc.weighty = 0.0;
              gbc.gridwidth = 1;
              gbc.fill = GridBagConstraints.BOTH;
              gbc.anchor = GridBagConstraints.WEST;
              // The row builds its own display name, which varies with whether the adjustment has
              // units.
              JLabel itemLabel = new JLabel(origRow.getDisplayName(lex, adjustments[i].getUnitsExist()), JLabel.LEFT);
              p.add(itemLabel, gbc);

              gbc.gridx = 3;
              gbc.weightx = 0.0;
              gbc.fill = GridBagConstraints.NONE;
              gbc.gridwidth = 1;
              gbc.weighty = 0.0;
              gbc.anchor = GridBagConstraints.CENTER;
              // Calculated cost is read-only and formatted with the lexicon's costValueFormat
              // pattern to two decimal places.
              CostTextField calculatedCostTextField = new CostTextField(9, false);
              calculatedCostTextField.setHorizontalAlignment(JTextField.RIGHT);
              DecimalFormat df = new DecimalFormat(lex.getText("costValueFormat"));
              calculatedCostTextField.setFormatter(df);
              calculatedCostTextField.setMaximumFractionDigits(2);
              calculatedCostTextField.setUseLabelAppearanceWhenDisabled(true);
              calculatedCostTextField.setText(adjustments[i].getCalculatedCost());
              calculatedCostTextField.setEditable(false);
              p.add(calculatedCostTextField, gbc);

              gbc.gridx = 4;
              gbc.weightx = 0.0;
              gbc.fill = GridBagConstraints.NONE;
              gbc.gridwidth = 1;
              gbc.weighty = 0.0;
              gbc.anchor = GridBagConstraints.CENTER;
              // Built before the units and fee fields because their key and focus adapters need
              // this cell, which they rewrite from the adjustment after an edit.
              CostTextField adjustedCostTextField = new CostTextField(9, false);
              adjustedCostTextField.setHorizontalAlignment(JTextField.RIGHT);
              adjustedCostTextField.setFormatter(df);
              adjustedCostTextField.setMaximumFractionDigits(2);
              adjustedCostTextField.setUseLabelAppearanceWhenDisabled(true);
              adjustedCostTextField.setText(adjustments[i].getAdjustedCost());
              adjustedCostTextField.setEditable(false);
              p.add(adjustedCostTextField, gbc);

              // layout units data entry if a units entry exists
              if (adjustments[i].getUnitsExist())
              {
                gbc.gridx = 1;
                gbc.weightx = 0.0;
                gbc.fill = GridBagConstraints.NONE;
                gbc.gridwidth = 1;
                gbc.weighty = 0.0;
                gbc.anchor = GridBagConstraints.CENTER;
                // The units field gets df while it still holds the costValueFormat pattern; df is
                // replaced with the fee pattern only later in this row.
                unitsTextField = new CostTextField(9, false);
                unitsTextField.setHorizontalAlignment(JTextField.RIGHT);
                unitsTextField.setFormatter(df);
                unitsTextField.setMaximumFractionDigits(2);
                unitsTextField.setUseLabelAppearanceWhenDisabled(true);

                // add a document listener to this units entry control
                AnalyzerAdjustmentListener recListener =
                        new AnalyzerAdjustmentListener(unitsTextField, adjustments[i], CALC_UNITS);
                // The document listener stores edits in the adjustment. The key and focus adapters
                // refresh the display and totals once the edit is committed with Enter or by
                // leaving the field.
                unitsTextField.getDocument().addDocumentListener(recListener);
                unitsTextField.addKeyListener(new AnalyzerAdjustmentKeyAdapter(this, unitsTextField, adjustedCostTextField, adjustments[i]));
                unitsTextField.addFocusListener(new AnalyzerAdjustmentFocusAdapter(this, unitsTextField, adjustedCostTextField, adjustments[i]));

                // Initial text is set after the listeners are attached. Since
                // setAnalyzerRowEditorValue has raised initializingBillValues, this fill neither
                // writes back nor marks a change.
                unitsTextField.setText(adjustments[i].getCalcUnits());
                unitsTextField.setEditable(true);
                p.add(unitsTextField, gbc);

                // The first editable field becomes lastInFirstRow; every later one becomes the
                // focus successor of the one before it.
                if (lastInRow != null)
                  lastInRow.setNextFocusableComponent(unitsTextField);
                else
                  lastInFirstRow = (CostTextField)unitsTextField;

                lastInRow = unitsTextField;
              }
              else
              {
                // Without units, column 1 shows a not-applicable label and nothing joins the focus
                // chain for that column.
                gbc.gridx = 1;
                gbc.weightx = 0.0;
                gbc.fill = GridBagConstraints.NONE;
                gbc.gridwidth = 1;
                gbc.weighty = 0.0;
                gbc.anchor = GridBagConstraints.CENTER;
                JLabel notApplicableLabel = new JLabel(lex.getText("notApplicable"), JLabel.CENTER);
                p.add(notApplicableLabel, gbc);
              }


              // layout fee data entry if a fee entry exists
              if (adjustments[i].getFeeExists())
              {
                gbc.gridx = 2;
                gbc.weightx = 0.0;
                gbc.fill = GridBagConstraints.NONE;
                gbc.gridwidth = 1;
                gbc.weighty = 0.0;
                gbc.anchor = GridBagConstraints.CENTER;
                feeTextField = new CostTextField(9, false);
                feeTextField.setHorizontalAlignment(JTextField.RIGHT);
                // Replaces df for this row's fee field only; the calculated and adjusted cells
                // already hold the cost format, and df is declared again for each row.
                df = new DecimalFormat(lex.getText("extendedCostValueFormat"));
                feeTextField.setFormatter(df);

                // Fee fields for FixedFee rate components accept up to ten fraction digits; all
                // other fee fields are limited to two.
                if (       (origRow.getRateComponent() != null)
                        && (origRow.getRateComponent() instanceof FixedFee))
                  feeTextField.setMaximumFractionDigits(10);
                else
                  feeTextField.setMaximumFractionDigits(2);

                feeTextField.setUseLabelAppearanceWhenDisabled(true);

                // add a document listener to this fee entry control
                AnalyzerAdjustmentListener recListener =
                        new AnalyzerAdjustmentListener(feeTextField, adjustments[i], FEE_PER_UNIT);

                feeTextField.getDocument().addDocumentListener(recListener);
                feeTextField.addKeyListener(new AnalyzerAdjustmentKeyAdapter(this, feeTextField, adjustedCostTextField, adjustments[i]));
                feeTextField.addFocusListener(new AnalyzerAdjustmentFocusAdapter(this, feeTextField, adjustedCostTextField, adjustments[i]));

                // Filled under the same initialization guard as the units field.
                feeTextField.setText(adjustments[i].getFeePerUnit());
                feeTextField.setEditable(true);
                p.add(feeTextField, gbc);

                if (lastInRow != null)
                  lastInRow.setNextFocusableComponent(feeTextField);
                else
                  lastInFirstRow = (CostTextField)feeTextField;

                lastInRow = feeTextField;
              }
              else
              {
                // Without a fee, column 2 shows a not-applicable label instead of an editable
                // field.
                gbc.gridx = 2;
                gbc.weightx = 0.0;
                gbc.fill = GridBagConstraints.NONE;
                gbc.gridwidth = 1;
                gbc.weighty = 0.0;
                gbc.anchor = GridBagConstraints.CENTER;
                JLabel notApplicableLabel = new JLabel(lex.getText("notApplicable"), JLabel.CENTER);
                p.add(notApplicableLabel, gbc);
              }
            }
            else
            // else if the ReconciliationRow  has showCostColumns() == false.
            {
              // Rows that don't show cost columns act as section headings: a separator and a blue
              // meter/rate label, each spanning all five columns, so y moves ahead by two.
              gbc.gridy = y++;
              gbc.gridx = 0;
              gbc.weightx = 100.0;
              gbc.weighty = 0.0;
              gbc.gridwidth = 5;
              gbc.fill = GridBagConstraints.BOTH;
              gbc.anchor = GridBagConstraints.WEST;
              JSeparator jSep = new JSeparator(JSeparator.HORIZONTAL);
              p.add(jSep, gbc);

              gbc.gridy = y++;
              gbc.gridx = 0;
              gbc.weightx = 100.0;
              gbc.weighty = 0.0;
              gbc.gridwidth = 5;
              gbc.fill = GridBagConstraints.BOTH;
              gbc.anchor = GridBagConstraints.WEST;
              JLabel meterLabel = new JLabel(decodeMeterRateName(adjustments[i]), JLabel.LEFT);
              meterLabel.setForeground(Color.blue);
              p.add(meterLabel, gbc);
            }
          }
        }
      }

      // set the next component in the last editable control to the first such control
      if (lastInFirstRow != null)
        lastInRow.setNextFocusableComponent(lastInFirstRow);

      // layout the totals for the bill cycle here
      JPanel totalsPanel = new JPanel(new GridBagLayout(), false);
      // Totals go in a separate grid below the scroll pane, so they stay visible while the rows
      // scroll. gbc is reused here with rows 1 and 2 of that grid.
      double calculatedCost = billCycleResult.getCalculatedCost();
      double adjustedCost = billCycleResult.getAdjustedCost();

      gbc.gridy = 1;
      gbc.gridx = 0;
      gbc.weightx = 100.0;
      gbc.weighty = 0.0;
      gbc.gridwidth = 3;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.anchor = GridBagConstraints.WEST;
      // The label spans three columns, which puts the calculated total in column 3 and the
      // adjusted total in column 4 of the totals grid.
      JLabel calcTotalLabel = new JLabel(s + " " + lex.getText("total") + "   ", JLabel.RIGHT);
      calcTotalLabel.setBackground(Color.darkGray);
      calcTotalLabel.setForeground(Color.green);
      calcTotalLabel.setOpaque(true);
      totalsPanel.add(calcTotalLabel, gbc);

      gbc.gridx = 3;
      gbc.weightx = 0.0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridwidth = 1;
      gbc.weighty = 0.0;
      gbc.anchor = GridBagConstraints.CENTER;
      // Kept in fields so that computeTotals can update them after edits without rebuilding the
      // layout.
      totalCalcCostTextField = new CostTextField(9, false);
      totalCalcCostTextField.setHorizontalAlignment(JTextField.RIGHT);
      DecimalFormat df = new DecimalFormat(lex.getText("costValueFormat"));
      totalCalcCostTextField.setFormatter(df);
      totalCalcCostTextField.setMaximumFractionDigits(2);
      totalCalcCostTextField.setUseLabelAppearanceWhenDisabled(true);
      totalCalcCostTextField.setText(calculatedCost);
      totalCalcCostTextField.setEditable(false);
      totalsPanel.add(totalCalcCostTextField, gbc);

      gbc.gridx = 4;
      gbc.weightx = 0.0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridwidth = 1;
      gbc.weighty = 0.0;
      gbc.anchor = GridBagConstraints.CENTER;
      totalAdjCostTextField = new CostTextField(9, false);
      totalAdjCostTextField.setHorizontalAlignment(JTextField.RIGHT);
      totalAdjCostTextField.setFormatter(df);
      totalAdjCostTextField.setMaximumFractionDigits(2);
      totalAdjCostTextField.setUseLabelAppearanceWhenDisabled(true);
      totalAdjCostTextField.setText(adjustedCost);
      totalAdjCostTextField.setEditable(false);
      totalsPanel.add(totalAdjCostTextField, gbc);

      gbc.gridy = 2;
      gbc.gridx = 0;
      gbc.weightx = 100.0;
      gbc.weighty = 0.0;
      // The savings label spans four columns, which places the savings value in column 4, under
      // the adjusted total.
      gbc.gridwidth = 4;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.anchor = GridBagConstraints.WEST;
      JLabel savingsLabel = new JLabel(s + " " +lex.getText("savings") + "   ", JLabel.RIGHT);
      savingsLabel.setBackground(Color.darkGray);
      savingsLabel.setForeground(Color.green);
      savingsLabel.setOpaque(true);
      totalsPanel.add(savingsLabel, gbc);

      gbc.gridx = 4;
      gbc.weightx = 0.0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridwidth = 1;
      gbc.weighty = 0.0;
      gbc.anchor = GridBagConstraints.CENTER;
      savingsTextField = new CostTextField(9, false);
      savingsTextField.setHorizontalAlignment(JTextField.RIGHT);
      savingsTextField.setFormatter(df);
      savingsTextField.setMaximumFractionDigits(2);
      savingsTextField.setUseLabelAppearanceWhenDisabled(true);
      // Savings is calculated minus adjusted cost. For example, 120.50 - 100.00 = 20.50; an
      // adjusted cost above the calculated cost shows as a negative value.
      savingsTextField.setText(calculatedCost - adjustedCost);
      savingsTextField.setEditable(false);
      totalsPanel.add(savingsTextField, gbc);

      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER), false);
      // button text includes the name of the bill cycle
      JButton resetBillCycleButton = new JButton(lex.getText("reset") + " " + s);
      // Resets only this cycle, and only after the user confirms in a dialog.
      resetBillCycleButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent actionEvent)
        {
          resetBillCycle();
        }
      });
      buttonPanel.add(resetBillCycleButton);

      JPanel totalSavingsPanel = new JPanel(new BorderLayout(), false);
      totalSavingsPanel.add(buttonPanel, BorderLayout.SOUTH);
      totalSavingsPanel.add(totalsPanel, BorderLayout.NORTH);

      // add the total display to its holder
      reportPanel.add(totalSavingsPanel, BorderLayout.SOUTH);
    }

    // prepare a label to eliminate excess panel real estate
    gbc.gridy = y++;
    // The filler label with weighty 100 in the last row takes all spare vertical space, keeping
    // the rows packed at the top. It is added even when the cycle has no adjustments.
    gbc.gridx = 0;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.weighty = 100.0;
    gbc.anchor = GridBagConstraints.WEST;
    JLabel bottomLabel = new JLabel("");
    p.add(bottomLabel, gbc);

    // update display
    reportPanel.revalidate();
    // Revalidate and repaint are needed because components were removed from and added to a
    // container that is already displayed.
    reportPanel.repaint();
  }


//----------------------------------------------------------------------------
// setAnalyzerRowEditorValue
//----------------------------------------------------------------------------

  /**
   * Formats the panel so that the fields corresponding to the passed
   * selected bill cycle data can be displayed.
   *
   * @param currentSelectedReport is the BillCycleResult data for which
   * fields should be displayed.
   */
  public void setAnalyzerRowEditorValue(BillCycleResult currentSelectedReport)
  {
    // Raised before the rebuild so AnalyzerAdjustmentListener ignores the setText calls that fill
    // the new fields, and lowered once the grid is complete so later typing writes through.
    initializingBillValues = true;

    // store the currently selected row
    this.currentSelectedReport = currentSelectedReport;

    // if nothing selected:
    if (null == currentSelectedReport)
    {
      // With no selection, the hide card is shown and the previous grid stays in reportPanel, out
      // of view.
      layout.show(this, "hide");
    }
    else
    {
      layout.show(this, "show");
      layoutBillCycleResult(currentSelectedReport);
    }

    initializingBillValues = false;
  }

  /**
   * Recompute totals, any time any value has changed.
   *
   * @param billCycleResult the bill cycle whose totals are displayed.
   */
  private void computeTotals(BillCycleResult billCycleResult)
  {
    // Reads the cycle's current totals into the three totals fields made by layoutBillCycleResult.
    // Savings is again calculated minus adjusted cost.
    double calculatedCost = billCycleResult.getCalculatedCost();
    double adjustedCost = billCycleResult.getAdjustedCost();

    totalCalcCostTextField.setText(calculatedCost);
    totalAdjCostTextField.setText(adjustedCost);
    savingsTextField.setText(calculatedCost - adjustedCost);
    // The parent panel is told last, after this panel's fields are updated.
    parentPanel.computeTotals(billCycleResult);
  }

//----------------------------------------------------------------------------
// resetBillCycle
//----------------------------------------------------------------------------
  /**
   * Return all user edits back to default value in current cycle.
   */
  private void resetBillCycle()
  {
    // no report, exit
    if (currentSelectedReport == null)
      return;

    // If user doesn't confirm they want to reset values, abort attempt
    if (JOptionPane.YES_OPTION !=
        JOptionPane.showConfirmDialog(parentPanel.getParentApplication(),
                                      lex.getText("confirmResetCycle") + " " + currentSelectedReport.getBillingCycle(lex),
                                      lex.getText("confirmReset"),
                                      JOptionPane.YES_NO_OPTION))
    {
      // Any answer other than Yes, including closing the dialog, leaves the cycle untouched.
      return;
    }

    // reset components
    currentSelectedReport.resetComponents();

    // update display
    setAnalyzerRowEditorValue(currentSelectedReport);
    // The rebuild just above refreshed every row from the reset values. This call then updates the
    // newly created totals fields and the parent panel's totals.
    computeTotals(currentSelectedReport);
  }

//----------------------------------------------------------------------------
// init
//----------------------------------------------------------------------------

  /**
   * provides a handle to the current session
   */
  protected void init(EasSession session)
  {
    // Stores the session that decodeMeterRateName uses for meter lookups, and returns to the empty
    // card.
    this.session = session;
    layout.show(this, "hide");
  }

  /**
   * passes a call to initApplication down to the parent panel
   */
  protected void initApplication()
  {
    parentPanel.initApplication();
  }

//----------------------------------------------------------------------------
// getSession
//----------------------------------------------------------------------------

  /**
   * allows other objects to access the current session
   */
  protected EasSession getSession() { return session; }

//----------------------------------------------------------------------------
// getParentPanel
//----------------------------------------------------------------------------

  /**
   * Accessor for the AnalyzerDetailPanel which contains this
   * AnalyzerComponentDetailPanel.
   *
   * @return the AnalyzerDetailPanel which contains this
   * AnalyzerComponentDetailPanel.
   */
  public AnalyzerDetailPanel getParentPanel()
  {
    return parentPanel;
  }

//----------------------------------------------------------------------------
// < INNER CLASS AnalyzerAdjustmentFocusAdapter  >
//----------------------------------------------------------------------------

  /**
   * AnalyzerAdjustmentFocusAdapter selects the text of an edit control when it
   * gains focus, and updates the display of totals when it loses focus after a
   * field has been edited.
   *
   */
  static class AnalyzerAdjustmentFocusAdapter
          extends FocusAdapter
  {
    /**
     * Field whose text is rewritten from its own parsed value when focus leaves it.
     */
    private NumberTextField referenceTextField;
    /**
     * This row's adjusted cost cell, rewritten from the adjustment after a committed edit.
     */
    private NumberTextField adjustedTextField;
    private AnalyzerAdjustment adjustment;
    /**
     * The class is static, so the owning panel is passed in to reach changeOccurred,
     * currentSelectedReport and computeTotals.
     */
    private final AnalyzerComponentDetailPanel detailPanel;


    public AnalyzerAdjustmentFocusAdapter(AnalyzerComponentDetailPanel panel, NumberTextField referenceTextField, NumberTextField adjustedTextField, AnalyzerAdjustment adjustment)
    {
      this.detailPanel = panel;
      this.referenceTextField = referenceTextField;
      this.adjustedTextField = adjustedTextField;
      this.adjustment = adjustment;
    }

    /**
     * Selects all text on focus so that typing replaces the value. Components that aren't a
     * JTextField are ignored.
     */
    public void focusGained(FocusEvent e)
    {
      selectItLater(e.getComponent());

    }

    private void selectItLater(final Component component)
    {
      if (component instanceof JTextField)
      {
        final JTextField textField = (JTextField)component;
        // must invoke this later, because it has to follow the update to the
        // caret position to the textfield.

        SwingUtilities.invokeLater(new Runnable()
        {
          public void run() {
            textField.selectAll();
          }
        }
        );
      }
    }


    public void focusLost(FocusEvent e)
    {
      // No edit since the last commit, so there is nothing to refresh.
      if (detailPanel.changeOccurred == false)
        return;

      // Rewriting the field reformats it. This setText fires the document listener again, which
      // stores the same value and raises changeOccurred once more.
      referenceTextField.setText(referenceTextField.getDoubleValue());
      adjustedTextField.setText(adjustment.getAdjustedCost());
      detailPanel.computeTotals(detailPanel.currentSelectedReport);
      // Cleared last because the setText above raises the flag again through the document
      // listener. Clearing it earlier would leave it set and cause another refresh on the next
      // focus loss.
      detailPanel.changeOccurred = false;
    }

  } // end class AnalyzerAdjustmentFocusAdapter

  /**
   * AnalyzerAdjustmentKeyAdapter looks for the ENTER key and updates the display
   * of totals if a field has changed.
   *
   */
  private static class AnalyzerAdjustmentKeyAdapter
          extends KeyAdapter
  {
    private NumberTextField referenceTextField;
    private NumberTextField adjustedTextField;
    private AnalyzerAdjustment adjustment;
    private final AnalyzerComponentDetailPanel detailPanel;

    /**
     * @param panel used for callback to recompute the totals.
     */
    public AnalyzerAdjustmentKeyAdapter(AnalyzerComponentDetailPanel panel, NumberTextField referenceTextField, NumberTextField adjustedTextField, AnalyzerAdjustment adjustment)
    {
      this.detailPanel = panel;
      this.referenceTextField = referenceTextField;
      this.adjustedTextField = adjustedTextField;
      this.adjustment = adjustment;
    }

    /**
     * Only Enter commits an edit; other keys are left to the document listener.
     */
    public void keyPressed(KeyEvent e)
    {
      if (e.getKeyCode() == KeyEvent.VK_ENTER)
      {
        if (detailPanel.changeOccurred == false)
          return;

        // Same steps as focusLost: reformat, refresh the row's adjusted cost, recompute totals,
        // then clear the flag. A later focus loss then does nothing unless more edits follow.
        referenceTextField.setText(referenceTextField.getDoubleValue());
        adjustedTextField.setText(adjustment.getAdjustedCost());
        detailPanel.computeTotals(detailPanel.currentSelectedReport);
        detailPanel.changeOccurred = false;
      }
    }


  } // end class AnalyzerAdjustmentKeyAdapter


//----------------------------------------------------------------------------
// < INNER CLASS AnalyzerAdjustmentListener >
//----------------------------------------------------------------------------

  /**
   * AnalyzerAdjustmentListener is a DocumentListener that writes edited values
   * back to the AnalyzerAdjustment when certain fields are changed. The
   * AnalyzerComponentDetailPanel creates an AnalyzerAdjustmentListener for each
   * of the bill fields to be changed by the user.
   *
   */
  private class AnalyzerAdjustmentListener
          implements DocumentListener
  {
    /**
     * A non-static inner class, so it reads initializingBillValues and sets changeOccurred on the
     * enclosing panel directly.
     */
    private NumberTextField referenceTextField;
    private AnalyzerAdjustment adjustment;

    /**
     * CALC_UNITS or FEE_PER_UNIT; any other value only marks a change.
     */
    private int attribute;

    public AnalyzerAdjustmentListener(NumberTextField referenceTextField,
                                      AnalyzerAdjustment adjustment,
                                      int attribute)
    {
      this.referenceTextField = referenceTextField;
      this.adjustment = adjustment;
      this.attribute = attribute;
    }


    public void insertUpdate(DocumentEvent e)
    {
      // Inserts and removals are handled alike, so every keystroke writes the field's current
      // value through.
      changedUpdate(e);
    }

    public void removeUpdate(DocumentEvent e)
    {
      changedUpdate(e);
    }

    public void changedUpdate(DocumentEvent e)
    {
      // Ignores events raised while setAnalyzerRowEditorValue fills the fields.
      if (initializingBillValues == true)
        return;

      try
      {
        switch (attribute)
        {
          case CALC_UNITS:
            adjustment.setCalcUnits(referenceTextField.getDoubleValue());
            break;
          case FEE_PER_UNIT:
            adjustment.setFeePerUnit(referenceTextField.getDoubleValue());
            break;
         default:
        }
      } catch (NumberFormatException ex)
      {
      }

      // Reached even when parsing threw NumberFormatException. In that case the adjustment keeps
      // its previous value, but the change is still flagged.
      changeOccurred = true;

    }
  } // end class AnalyzerAdjustmentListener

}

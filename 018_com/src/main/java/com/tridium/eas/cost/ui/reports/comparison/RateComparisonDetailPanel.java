/*
 * Builds and prints a two-column cost breakdown from one or more ReconciliationReport objects,
 * with labels on the left and read-only cost fields on the right. A CardLayout switches between an
 * empty titled placeholder and a scrollable GridBagLayout grid. setReconciliationEditorValue picks
 * the card and rebuilds the grid, either listing rate rows with subtotals or summing row costs
 * into category totals. Each printable row is recorded in labelCostPairs, and the public totals
 * are refilled for alignComparisonPanels to read. print walks labelCostPairs again, with lazily
 * cached fonts, to paginate a title, a header and the visible rows.
 */
package com.tridium.eas.cost.ui.reports.comparison;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Meter;
import com.tridium.eas.cost.report.ReconciliationReport;
import com.tridium.eas.cost.report.ReconciliationRow;
import com.tridium.eas.cost.ui.CostTextField;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.widgets.EasScrollPane;
import com.tridium.eas.ui.widgets.EasTextField;
import com.tridium.eas.ui.widgets.NumberTextField;
import com.tridium.ui.theme.Theme;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.font.TextAttribute;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *  RateComparisonDetailPanel provides details of the calculated cost comparison
 *
 */
public class RateComparisonDetailPanel
  extends JPanel
  implements Printable
{
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private Font cellFont = null;
  /**
   * Fonts used only when printing; each stays null until its getter first builds it, and the
   * header, title and subtitle fonts are all derived from the cell font.
   */
  private Font headerFont = null;
  private Font titleFont = null;
  private Font subtitleFont = null;
  /**
   * Metrics are created by the default toolkit from the matching cached font on first use and are
   * then reused for every later page.
   */
  private FontMetrics cellFontMetrics;
  private FontMetrics headerFontMetrics;
  private FontMetrics titleFontMetrics;
  private FontMetrics subtitleFontMetrics;

  /**
   * Set by init; decodeMeterName passes it to Meter.get, so meter names cannot be resolved before
   * init has run.
   */
  private EasSession session = null;
  private ResourceManager resourceManager = null;
  private RateComparisonApplication parentApplication = null;
  private Lexicon lex;
  private String title = "";
  /**
   * Card layout holding two cards: "show" with the scrollable report grid and "hide" with an empty
   * titled panel.
   */
  private CardLayout layout = null;
  /**
   * GridBagLayout grid that layoutReconciliationReport clears and refills on every update; column
   * 0 holds labels and column 1 holds cost fields.
   */
  private JPanel reportPanel = null;
  /**
   * Totals refilled by each layout. overallCost sums each report's own total, and the seven others
   * sum row costs for rate component categories 0 to 6, in declaration order. They are public so
   * alignComparisonPanels and callers can read them, and they are zeroed whenever the placeholder
   * card is shown.
   */
  public double overallCost  = 0.0d;
  public double consumptionCost = 0.0d;
  public double demandCost = 0.0d;
  public double otherCost = 0.0d;
  public double userDef1Cost = 0.0d;
  public double userDef2Cost = 0.0d;
  public double userDef3Cost = 0.0d;
  public double userDef4Cost = 0.0d;
  /**
   * Counts the meter-name rows and, in summary mode, the rate rows without cost columns; it is
   * reset to zero on each layout.
   */
  public int myOffset = 0;
  /**
   * Rows for the four user-defined categories, created hidden and only in summary mode; they stay
   * null until that mode has been laid out once, and alignComparisonPanels toggles their
   * visibility.
   */
  private JLabel userDef1Label;
  private JLabel userDef2Label;
  private JLabel userDef3Label;
  private JLabel userDef4Label;
  private CostTextField userDef1TextField;
  private CostTextField userDef2TextField;
  private CostTextField userDef3TextField;
  private CostTextField userDef4TextField;
  /**
   * Zero-based index of the last page reached by the most recent print call, or -1 when there was
   * nothing to print.
   */
  private int currentPage = 0;
  /**
   * Subtracted from the printer's page index, so page pageOffset of a print job becomes this
   * panel's first page.
   */
  public int pageOffset = 0;
  /**
   * One entry per printable row, in the order the rows were added to the grid; null until a
   * non-empty report is laid out, and read by print and calculatePreferredColumnWidth.
   */
  private Vector labelCostPairs = null;

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
  * Constructor
  */
  protected RateComparisonDetailPanel(ResourceManager resourceManager, RateComparisonApplication parentApplication, String title, Lexicon lex)
  {
    this.lex = lex;
    this.title = title;
    this.resourceManager = resourceManager;
    this.parentApplication = parentApplication;

    // CardLayout shows the first card added; the empty-report call at the end of the constructor
    // then switches to the placeholder.
    layout = new CardLayout();
    setLayout(layout);

    JPanel showPanel = new JPanel(new BorderLayout(), false);
      add("show", showPanel);

    JPanel hidePanel = new JPanel(new BorderLayout(), false);
      add("hide", hidePanel);
      // The placeholder carries the same titled border, so the title stays visible when no report
      // is shown.
      hidePanel.add(buildDefaultView(title), BorderLayout.CENTER);

    JPanel summaryPanel = new JPanel(new BorderLayout(), false);
      summaryPanel.setBorder(BorderFactory.createTitledBorder(title));

      // buildReconciliationReportPanel also stores the grid in reportPanel, and later layouts
      // refill it inside this scroll pane; the viewport is painted white around the grid.
      EasScrollPane scrollPanel = new EasScrollPane(buildReconciliationReportPanel());
        scrollPanel.getViewport().setBackground(Color.white);

      summaryPanel.add(scrollPanel, BorderLayout.CENTER);
      showPanel.add(summaryPanel, BorderLayout.CENTER);

    // Set default report view to empty.
    setReconciliationEditorValue((ReconciliationReport)null, false, true, false, 0);
  }

  /**
  * buildDefaultView method
  */
  private JComponent buildDefaultView(String title)
  {
    JPanel panel = new JPanel(new BorderLayout(), false);
      panel.setBorder(BorderFactory.createTitledBorder(title));

    return panel;
  }

  /**
  * buildReconciliationReportPanel method
  */
  private JComponent buildReconciliationReportPanel()
  {
    // Only creates the empty grid; its rows come from layoutReconciliationReport.
    reportPanel = new JPanel(new GridBagLayout(), false);
    return reportPanel;
  }

  /**
  * decodeMeterName method
  *
  * @param val meter name (ID) to be decoded.
  * @return String for the meter's name
  */
  private String decodeMeterName(String val)
  {
    // Stays empty if any step fails, such as a non-numeric id or a failing lookup, because every
    // exception is caught and only printed.
    String retVal = "";
    try
    {
      // The numeric id lies between the first five characters (the length of "meter") and the last
      // underscore, or the end of the string when there is none. For "meter12_3" the underscore is
      // at index 7, so substring(5, 7) gives 12.
      int eos = val.length();
      int i = val.lastIndexOf('_');
      if (i >= 0) eos = i;
      Meter meter = Meter.get(Integer.parseInt(val.substring("meter".length(), eos)), getSession());
      // When the meter has a site, its name is prefixed as "Site: Meter".
      retVal = (meter.getSite() != null? meter.getSite().getName() + ": " : "") + meter.getName();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    
    return retVal;
  }

  /**
  * layoutReconciliationReport method
  */
  private void layoutReconciliationReport(ReconciliationReport[] report, boolean showSubTotals, boolean mtrNamesOnly, int colCnt)
  {
    // Every call rebuilds the grid from scratch, so rows from an earlier report never remain.
    reportPanel.removeAll();

    GridBagConstraints gbc = new GridBagConstraints();

    // gridRow is the next free grid row. Each row is claimed with gridRow++ so a later row cannot
    // overlap an earlier one; the header takes row 0.
    int gridRow = 0;
    gbc.insets = new Insets(3, 3, 3, 3);
    gbc.gridx = 0;
    gbc.gridy = gridRow++;
    gbc.weightx = 1;
    gbc.weighty = 100;
    gbc.gridwidth = 1;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.NORTHEAST;

    // Totals are zeroed before the report check, so a null or empty report shown with
    // overrideVisibility leaves them all at zero.
    overallCost  = 0.0d;
    consumptionCost = 0.0d;
    demandCost = 0.0d;
    otherCost = 0.0d;
    userDef1Cost = 0.0d;
    userDef2Cost = 0.0d;
    userDef3Cost = 0.0d;
    userDef4Cost = 0.0d;
    myOffset = 0;

    if (report != null && report.length >= 1)
    {
      // Recreated only when there is data; otherwise it stays null from
      // setReconciliationEditorValue, and print finds nothing to print.
      labelCostPairs = new Vector();
    
      gbc.gridx = 0;
      gbc.weightx = 100;
      gbc.weighty = 0;
      gbc.gridwidth = 1;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.anchor = GridBagConstraints.WEST;
      // Header row: an empty cell over the label column and the calculatedCost caption over the
      // cost column.
      reportPanel.add(new JLabel(""), gbc);

      gbc.gridx = 1;
      gbc.weightx = 0;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridwidth = 1;
      gbc.weighty = 0;
      gbc.anchor = GridBagConstraints.CENTER;
      JLabel calcCostLabel = new JLabel(lex.getText("calculatedCost"), JLabel.CENTER);
      reportPanel.add(calcCostLabel, gbc);

      // In summary mode, colCnt - 1 blank rows follow the header, so a colCnt of 3 adds two rows
      // and 0 or 1 adds none.
      if (!showSubTotals)
        for (int i = 1; i < colCnt; i++)
        {
          gbc.gridy = gridRow++;
          gbc.gridx = 0;
          gbc.weightx = 100;
          gbc.weighty = 0;
          gbc.gridwidth = 1;
          gbc.fill = GridBagConstraints.BOTH;
          gbc.anchor = GridBagConstraints.WEST;
          reportPanel.add(new JLabel(" "), gbc);
        }


      // Set once any meter-name row, or in summary mode any rate row, is added; if none is, a
      // blank row is inserted before the category rows.
      boolean rateBEXPntsFound = false;
      String indentStr = "";

      // Reports that are null or have no rows are skipped entirely and add nothing to overallCost.
      for (int i = 0; i < report.length; i++)
        if (report[i] != null && report[i].getReconciliationRows() != null)
        {
          String mtrName = "";
          // indentStr is reset for each report, so after the loop it holds the value from the last
          // report processed, and that value also indents the category rows.
          indentStr = "";

          if (mtrNamesOnly)
          {
            // With mtrNamesOnly, a blue meter-name row heads each report and the report's rows are
            // indented four spaces; its pair has no cost field.
            rateBEXPntsFound = true;
            mtrName = decodeMeterName(report[i].getName());
            gbc.gridy = gridRow++;
            gbc.gridx = 0;
            gbc.weightx = 100;
            gbc.weighty = 0;
            gbc.gridwidth = 1;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.anchor = GridBagConstraints.WEST;
            JLabel label = new JLabel(mtrName, JLabel.LEFT);
            label.setForeground(Color.blue);
            reportPanel.add(label, gbc);
            indentStr = "    ";
            myOffset++;
            labelCostPairs.addElement(new LabelCostPair(label, null, false));
          }

          ReconciliationRow[] row = report[i].getReconciliationRows();

          // Detail mode: rows without cost columns act as group headers, cost rows are listed with
          // their costs, and a subtotal row closes each group.
          if (showSubTotals)
          {
            double subTotal = 0.0d;
            boolean subTotalFound = false;
            String subTotalLabel = "";

            for (int j = 0; j < row.length; j++)
            {
              // A header after the first row closes the previous group. For rows [header A, cost
              // 10, cost 5, header B, cost 7], reaching header B emits "A subtotal" of 15 and
              // restarts the sum; the closing block below then emits "B subtotal" of 7.
              if ( (j != 0 && row[j].getShowCostColumns() == false) )
              {
                gbc.gridy = gridRow++;
                gbc.gridx = 0;
                gbc.weightx = 100;
                gbc.weighty = 0;
                gbc.gridwidth = 1;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.anchor = GridBagConstraints.WEST;
                JLabel label = new JLabel(subTotalLabel + " " + lex.getText("subtotal"), JLabel.RIGHT);
                label.setForeground(Color.magenta);
                reportPanel.add(label, gbc);

                gbc.gridx = 1;
                gbc.weightx = 0;
                gbc.fill = GridBagConstraints.NONE;
                gbc.gridwidth = 1;
                gbc.weighty = 0;
                gbc.anchor = GridBagConstraints.CENTER;
                // Like every cost field here, it is read-only, formatted with the costValueFormat
                // lexicon pattern, and limited to two decimals.
                NumberTextField ntfSubTotal = new CostTextField(9,false);
                ntfSubTotal.setHorizontalAlignment(JTextField.RIGHT);
                ntfSubTotal.setFormatter(new DecimalFormat(lex.getText("costValueFormat")));
                ntfSubTotal.setMaximumFractionDigits(2);
                ntfSubTotal.setUseLabelAppearanceWhenDisabled(true);
                ntfSubTotal.setText(subTotal);
                ntfSubTotal.setEditable(false);
                reportPanel.add(ntfSubTotal, gbc);
                labelCostPairs.addElement(new LabelCostPair(label, ntfSubTotal, true));

                subTotal = 0.0d;
                subTotalFound = true;
                subTotalLabel = "";
              }

              gbc.gridx = 0;
              gbc.gridy = gridRow++;
              gbc.weightx = 100;
              gbc.weighty = 0;
              gbc.gridwidth = 1;
              gbc.fill = GridBagConstraints.BOTH;
              gbc.anchor = GridBagConstraints.WEST;

              String displayStr = "";

              // Header rows are prefixed with the lexicon's rate text and two spaces.
              if (row[j].getShowCostColumns())
                displayStr = row[j].getDisplayName(lex);
              else
                displayStr = lex.getText("rate") + "  " + row[j].getDisplayName(lex);

              displayStr = indentStr + displayStr;

              JLabel label = new JLabel(displayStr);
              reportPanel.add(label, gbc);

              if (row[j].getShowCostColumns())
              {
                gbc.gridx = 1;
                gbc.weightx = 0;
                gbc.fill = GridBagConstraints.NONE;
                gbc.gridwidth = 1;
                gbc.weighty = 0;
                gbc.anchor = GridBagConstraints.CENTER;
                NumberTextField ntfCalcCost = new CostTextField(9,false);
                ntfCalcCost.setHorizontalAlignment(JTextField.RIGHT);
                ntfCalcCost.setFormatter(new DecimalFormat(lex.getText("costValueFormat")));
                ntfCalcCost.setMaximumFractionDigits(2);
                ntfCalcCost.setUseLabelAppearanceWhenDisabled(true);
                ntfCalcCost.setEditable(false);
                ntfCalcCost.setText(row[j].getCalculatedCost());
                // Each cost row adds to the running group subtotal and, by category, to one of the
                // public totals. Categories outside 0 to 6 still count in the subtotal but in no
                // category total.
                subTotal += row[j].getCalculatedCost();

                switch (row[j].getRateComponent().getCategory())
                {
                  case 0:
                    consumptionCost += row[j].getCalculatedCost();
                    break;

                  case 1:
                    demandCost += row[j].getCalculatedCost();
                    break;

                  case 2:
                    otherCost += row[j].getCalculatedCost();
                    break;

                  case 3:
                    userDef1Cost += row[j].getCalculatedCost();
                    break;

                  case 4:
                    userDef2Cost += row[j].getCalculatedCost();
                    break;

                  case 5:
                    userDef3Cost += row[j].getCalculatedCost();
                    break;

                  case 6:
                    userDef4Cost += row[j].getCalculatedCost();
                    break;

                  default:
                    break;
                }

                reportPanel.add(ntfCalcCost, gbc);
                labelCostPairs.addElement(new LabelCostPair(label, ntfCalcCost, false));
              }
              else
              {
                // A header row's name becomes the label of the subtotal that will close its group.
                subTotalLabel = row[j].getDisplayName(lex);
                labelCostPairs.addElement(new LabelCostPair(label, null, false));
              }
            }

            // Emitted only when some header followed the first row, so a report whose only header
            // is row 0 gets no subtotal rows at all.
            if (subTotalFound)
            {
              gbc.gridy = gridRow++;
              gbc.gridx = 0;
              gbc.weightx = 100;
              gbc.weighty = 0;
              gbc.gridwidth = 1;
              gbc.fill = GridBagConstraints.BOTH;
              gbc.anchor = GridBagConstraints.WEST;
              JLabel lbSubTotal = new JLabel(subTotalLabel + " " + lex.getText("subtotal"), JLabel.RIGHT);
              lbSubTotal.setForeground(Color.magenta);
              reportPanel.add(lbSubTotal, gbc);

              gbc.gridx = 1;
              gbc.weightx = 0;
              gbc.fill = GridBagConstraints.NONE;
              gbc.gridwidth = 1;
              gbc.weighty = 0;
              gbc.anchor = GridBagConstraints.CENTER;
              NumberTextField ntfSubTotal2 = new CostTextField(9,false);
              ntfSubTotal2.setHorizontalAlignment(JTextField.RIGHT);
              ntfSubTotal2.setFormatter(new DecimalFormat(lex.getText("costValueFormat")));
              ntfSubTotal2.setMaximumFractionDigits(2);
              ntfSubTotal2.setUseLabelAppearanceWhenDisabled(true);
              ntfSubTotal2.setText(subTotal);
              ntfSubTotal2.setEditable(false);
              reportPanel.add(ntfSubTotal2, gbc);
              subTotal = 0.0d;
              labelCostPairs.addElement(new LabelCostPair(lbSubTotal, ntfSubTotal2, true));
            }

            // Per-report totals appear only when more than one report is shown, and they take
            // getTotalCalculatedCost from the report rather than the summed rows; mtrName is empty
            // unless mtrNamesOnly is set.
            if (report.length > 1)
            {
              gbc.gridy = gridRow++;
              gbc.gridx = 0;
              gbc.weightx = 100;
              gbc.weighty = 0;
              gbc.gridwidth = 1;
              gbc.fill = GridBagConstraints.BOTH;
              gbc.anchor = GridBagConstraints.WEST;
              JLabel lbTotal = new JLabel(mtrName + " " + lex.getText("total"), JLabel.RIGHT);
              lbTotal.setForeground(Color.red);
              reportPanel.add(lbTotal, gbc);

              gbc.gridx = 1;
              gbc.weightx = 0;
              gbc.fill = GridBagConstraints.NONE;
              gbc.gridwidth = 1;
              gbc.weighty = 0;
              gbc.anchor = GridBagConstraints.CENTER;
              NumberTextField ntfTotal = new CostTextField(9,false);
              ntfTotal.setHorizontalAlignment(JTextField.RIGHT);
              ntfTotal.setFormatter(new DecimalFormat(lex.getText("costValueFormat")));
              ntfTotal.setMaximumFractionDigits(2);
              ntfTotal.setUseLabelAppearanceWhenDisabled(true);
              ntfTotal.setText(report[i].getTotalCalculatedCost());
              ntfTotal.setEditable(false);
              reportPanel.add(ntfTotal, gbc);
              labelCostPairs.addElement(new LabelCostPair(lbTotal, ntfTotal, true));
            }
          }
          else
          {
            // Summary mode: cost rows are not listed, only added to the category totals, while
            // rows without cost columns are listed as rate lines.
            for (int j = 0; j < row.length; j++)
            {
              if (row[j].getShowCostColumns())
                switch (row[j].getRateComponent().getCategory())
                {
                  case 0:
                    consumptionCost += row[j].getCalculatedCost();
                    break;

                  case 1:
                    demandCost += row[j].getCalculatedCost();
                    break;

                  case 2:
                    otherCost += row[j].getCalculatedCost();
                    break;

                  case 3:
                    userDef1Cost += row[j].getCalculatedCost();
                    break;

                  case 4:
                    userDef2Cost += row[j].getCalculatedCost();
                    break;

                  case 5:
                    userDef3Cost += row[j].getCalculatedCost();
                    break;

                  case 6:
                    userDef4Cost += row[j].getCalculatedCost();
                    break;

                  default:
                    break;
                }
              else
              {
                rateBEXPntsFound = true;
                gbc.gridx = 0;
                gbc.gridy = gridRow++;
                gbc.weightx = 100;
                gbc.weighty = 0;
                gbc.gridwidth = 1;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.anchor = GridBagConstraints.WEST;

                String displayStr = "";

                displayStr = lex.getText("rate") + "  " + row[j].getDisplayName(lex);
                displayStr = indentStr + displayStr;

                JLabel labelRate = new JLabel(displayStr);
                reportPanel.add(labelRate, gbc);
                myOffset++;
                labelCostPairs.addElement(new LabelCostPair(labelRate, null, false));
              }
            }
          }

          // overallCost adds each report's own total rather than the row costs accumulated above.
          overallCost += report[i].getTotalCalculatedCost();
      }

      // In summary mode the category rows appear once, after all reports, summed across them; each
      // label is indented four spaces beyond indentStr.
      if (!showSubTotals)
      {
        if (!rateBEXPntsFound)
        {
          gbc.gridy = gridRow++;
          gbc.gridx = 0;
          gbc.weightx = 100;
          gbc.weighty = 0;
          gbc.gridwidth = 1;
          gbc.fill = GridBagConstraints.BOTH;
          gbc.anchor = GridBagConstraints.WEST;
          reportPanel.add(new JLabel(" "), gbc);
        }

        gbc.gridy = gridRow++;
        gbc.gridx = 0;
        gbc.weightx = 100;
        gbc.weighty = 0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.WEST;
        JLabel label1 = new JLabel(indentStr + "    " + lex.getText("Consumption"));
        reportPanel.add(label1, gbc);

        gbc.gridx = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        NumberTextField ntf1 = new CostTextField(9,false);
        ntf1.setHorizontalAlignment(JTextField.RIGHT);
        // One DecimalFormat, built from the costValueFormat lexicon entry, is shared by all seven
        // category fields.
        DecimalFormat df = new DecimalFormat(lex.getText("costValueFormat"));
        ntf1.setFormatter(df);
        ntf1.setMaximumFractionDigits(2);
        ntf1.setUseLabelAppearanceWhenDisabled(true);
        ntf1.setText(consumptionCost);
        ntf1.setEditable(false);
        reportPanel.add(ntf1, gbc);
        labelCostPairs.addElement(new LabelCostPair(label1, ntf1, false));

        gbc.gridy = gridRow++;
        gbc.gridx = 0;
        gbc.weightx = 100;
        gbc.weighty = 0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.WEST;
        JLabel label2 = new JLabel(indentStr + "    " + lex.getText("Demand"));
        reportPanel.add(label2, gbc);

        gbc.gridx = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        NumberTextField ntf2 = new CostTextField(9,false);
        ntf2.setHorizontalAlignment(JTextField.RIGHT);
        ntf2.setFormatter(df);
        ntf2.setMaximumFractionDigits(2);
        ntf2.setUseLabelAppearanceWhenDisabled(true);
        ntf2.setText(demandCost);
        ntf2.setEditable(false);
        reportPanel.add(ntf2, gbc);
        labelCostPairs.addElement(new LabelCostPair(label2, ntf2, false));

        gbc.gridy = gridRow++;
        gbc.gridx = 0;
        gbc.weightx = 100;
        gbc.weighty = 0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.WEST;
        JLabel label3 = new JLabel(indentStr + "    " + lex.getText("Other"));
        reportPanel.add(label3, gbc);

        gbc.gridx = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        NumberTextField ntf3 = new CostTextField(9,false);
        ntf3.setHorizontalAlignment(JTextField.RIGHT);
        ntf3.setFormatter(df);
        ntf3.setMaximumFractionDigits(2);
        ntf3.setUseLabelAppearanceWhenDisabled(true);
        ntf3.setText(otherCost);
        ntf3.setEditable(false);
        reportPanel.add(ntf3, gbc);
        labelCostPairs.addElement(new LabelCostPair(label3, ntf3, false));

        gbc.gridy = gridRow++;
        gbc.gridx = 0;
        gbc.weightx = 100;
        gbc.weighty = 0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.WEST;
        // The four user-defined rows start hidden. alignComparisonPanels decides whether they
        // show, and hidden rows are also left out of column widths and printing.
        userDef1Label = new JLabel(indentStr + "    " + lex.getText("userDefinedComponent1"));
        userDef1Label.setVisible(false);
        reportPanel.add(userDef1Label, gbc);

        gbc.gridx = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        userDef1TextField = new CostTextField(9,false);
        userDef1TextField.setVisible(false);
        userDef1TextField.setHorizontalAlignment(JTextField.RIGHT);
        userDef1TextField.setFormatter(df);
        userDef1TextField.setMaximumFractionDigits(2);
        userDef1TextField.setUseLabelAppearanceWhenDisabled(true);
        userDef1TextField.setText(userDef1Cost);
        userDef1TextField.setEditable(false);
        reportPanel.add(userDef1TextField, gbc);
        labelCostPairs.addElement(new LabelCostPair(userDef1Label, userDef1TextField, false));

        gbc.gridy = gridRow++;
        gbc.gridx = 0;
        gbc.weightx = 100;
        gbc.weighty = 0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.WEST;
        userDef2Label = new JLabel(indentStr + "    " + lex.getText("userDefinedComponent2"));
        userDef2Label.setVisible(false);
        reportPanel.add(userDef2Label, gbc);

        gbc.gridx = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        userDef2TextField = new CostTextField(9,false);
        userDef2TextField.setVisible(false);
        userDef2TextField.setHorizontalAlignment(JTextField.RIGHT);
        userDef2TextField.setFormatter(df);
        userDef2TextField.setMaximumFractionDigits(2);
        userDef2TextField.setUseLabelAppearanceWhenDisabled(true);
        userDef2TextField.setText(userDef2Cost);
        userDef2TextField.setEditable(false);
        reportPanel.add(userDef2TextField, gbc);
        labelCostPairs.addElement(new LabelCostPair(userDef2Label, userDef2TextField, false));

        gbc.gridy = gridRow++;
        gbc.gridx = 0;
        gbc.weightx = 100;
        gbc.weighty = 0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.WEST;
        userDef3Label = new JLabel(indentStr + "    " + lex.getText("userDefinedComponent3"));
        userDef3Label.setVisible(false);
        reportPanel.add(userDef3Label, gbc);

        gbc.gridx = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        userDef3TextField = new CostTextField(9,false);
        userDef3TextField.setVisible(false);
        userDef3TextField.setHorizontalAlignment(JTextField.RIGHT);
        userDef3TextField.setFormatter(df);
        userDef3TextField.setMaximumFractionDigits(2);
        userDef3TextField.setUseLabelAppearanceWhenDisabled(true);
        userDef3TextField.setText(userDef3Cost);
        userDef3TextField.setEditable(false);
        reportPanel.add(userDef3TextField, gbc);
        labelCostPairs.addElement(new LabelCostPair(userDef3Label, userDef3TextField, false));

        gbc.gridy = gridRow++;
        gbc.gridx = 0;
        gbc.weightx = 100;
        gbc.weighty = 0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.WEST;
        userDef4Label = new JLabel(indentStr + "    " + lex.getText("userDefinedComponent4"));
        userDef4Label.setVisible(false);
        reportPanel.add(userDef4Label, gbc);

        gbc.gridx = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        userDef4TextField = new CostTextField(9,false);
        userDef4TextField.setVisible(false);
        userDef4TextField.setHorizontalAlignment(JTextField.RIGHT);
        userDef4TextField.setFormatter(df);
        userDef4TextField.setMaximumFractionDigits(2);
        userDef4TextField.setUseLabelAppearanceWhenDisabled(true);
        userDef4TextField.setText(userDef4Cost);
        userDef4TextField.setEditable(false);
        reportPanel.add(userDef4TextField, gbc);
        labelCostPairs.addElement(new LabelCostPair(userDef4Label, userDef4TextField, false));
      }

      // The grand total row is always added when there is data, in both modes, and is printed in
      // gray like the subtotals.
      gbc.gridy = gridRow++;
      gbc.gridx = 0;
      gbc.weightx = 100;
      gbc.weighty = 0;
      gbc.gridwidth = 1;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.anchor = GridBagConstraints.WEST;

      JLabel lbGrand = new JLabel(lex.getText("grandTotal") + "   ", JLabel.RIGHT);
      lbGrand.setBackground(Color.darkGray);
      lbGrand.setForeground(Color.green);
      // A JLabel is not opaque by default, so without this the dark gray background would not be
      // painted.
      lbGrand.setOpaque(true);
      reportPanel.add(lbGrand, gbc);

      gbc.gridx = 1;
      gbc.weightx = 0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridwidth = 1;
      gbc.weighty = 0;
      gbc.anchor = GridBagConstraints.CENTER;
      NumberTextField ntfGrand = new CostTextField(9,false);
      ntfGrand.setHorizontalAlignment(JTextField.RIGHT);
      ntfGrand.setFormatter(new DecimalFormat(lex.getText("costValueFormat")));
      ntfGrand.setMaximumFractionDigits(2);
      ntfGrand.setUseLabelAppearanceWhenDisabled(true);
      ntfGrand.setText(overallCost);
      ntfGrand.setEditable(false);
      reportPanel.add(ntfGrand, gbc);
      labelCostPairs.addElement(new LabelCostPair(lbGrand, ntfGrand, true));
    }

    // A trailing empty row with weighty 100 takes the spare vertical space, so the rows stay
    // packed at the top; it is added even when there is no report.
    gbc.gridy = gridRow++;
    gbc.gridx = 0;
    gbc.weightx = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.weighty = 100;
    gbc.anchor = GridBagConstraints.WEST;
    reportPanel.add(new JLabel(""), gbc);

    // The components changed after the panel was displayed, so layout and painting have to be
    // requested explicitly.
    reportPanel.revalidate();
    reportPanel.repaint();    
  }

  /**
    * alignComparisonPanels synchs user-defined component categories for two panels,
    * correctly sets visibility, etc.
    */
  public static void alignComparisonPanels(RateComparisonDetailPanel panel1,
                                           RateComparisonDetailPanel panel2,
                                           boolean isTwoRate)
  {
    // For two-rate comparisons the user-defined rows are left exactly as they are.
    if (isTwoRate) return;

    // Each user-defined category is shown in both panels when either panel has a nonzero total for
    // it, and hidden in both otherwise, so the two panels keep matching rows. The empty catch
    // blocks absorb failures such as fields that are still null because a panel was never laid out
    // in summary mode.
    if ( (panel1 != null && panel1.userDef1Cost != 0.0d) || (panel2 != null && panel2.userDef1Cost != 0.0d) )
    {
      if (panel1 != null)
        try
        {
          panel1.userDef1Label.setVisible(true);
          panel1.userDef1TextField.setVisible(true);
        }
        catch(Exception e)
        {
        }

      if (panel2 != null)
        try
        {
          panel2.userDef1Label.setVisible(true);
          panel2.userDef1TextField.setVisible(true);
        }
        catch(Exception e)
        {
        }
    }
    else
    {
      if (panel1 != null)
        try
        {
          panel1.userDef1Label.setVisible(false);
          panel1.userDef1TextField.setVisible(false);
        }
        catch(Exception e)
        {
        }

      if (panel2 != null)
        try
        {
          panel2.userDef1Label.setVisible(false);
          panel2.userDef1TextField.setVisible(false);
        }
        catch(Exception e)
        {
        }
    }

    if ( (panel1 != null && panel1.userDef2Cost != 0.0d) || (panel2 != null && panel2.userDef2Cost != 0.0d) )
    {
      if (panel1 != null)
        try
        {
          panel1.userDef2Label.setVisible(true);
          panel1.userDef2TextField.setVisible(true);
        }
        catch(Exception e)
        {
        }

      if (panel2 != null)
        try
        {
          panel2.userDef2Label.setVisible(true);
          panel2.userDef2TextField.setVisible(true);
        }
        catch(Exception e)
        {
        }
    }
    else
    {
      if (panel1 != null)
        try
        {
          panel1.userDef2Label.setVisible(false);
          panel1.userDef2TextField.setVisible(false);
        }
        catch(Exception e)
        {
        }

      if (panel2 != null)
        try
        {
          panel2.userDef2Label.setVisible(false);
          panel2.userDef2TextField.setVisible(false);
        }
        catch(Exception e)
        {
        }
    }

    if ( (panel1 != null && panel1.userDef3Cost != 0.0d) || (panel2 != null && panel2.userDef3Cost != 0.0d) )
    {
      if (panel1 != null)
        try
        {
          panel1.userDef3Label.setVisible(true);
          panel1.userDef3TextField.setVisible(true);
        }
        catch(Exception e)
        {
        }

      if (panel2 != null)
        try
        {
          panel2.userDef3Label.setVisible(true);
          panel2.userDef3TextField.setVisible(true);
        }
        catch(Exception e)
        {
        }
    }
    else
    {
      if (panel1 != null)
        try
        {
          panel1.userDef3Label.setVisible(false);
          panel1.userDef3TextField.setVisible(false);
        }
        catch(Exception e)
        {
        }

      if (panel2 != null)
        try
        {
          panel2.userDef3Label.setVisible(false);
          panel2.userDef3TextField.setVisible(false);
        }
        catch(Exception e)
        {
        }
    }

    if ( (panel1 != null && panel1.userDef4Cost != 0.0d) || (panel2 != null && panel2.userDef4Cost != 0.0d) )
    {
      if (panel1 != null)
        try
        {
          panel1.userDef4Label.setVisible(true);
          panel1.userDef4TextField.setVisible(true);
        }
        catch(Exception e)
        {
        }

      if (panel2 != null)
        try
        {
          panel2.userDef4Label.setVisible(true);
          panel2.userDef4TextField.setVisible(true);
        }
        catch(Exception e)
        {
        }
    }
    else
    {
      if (panel1 != null)
        try
        {
          panel1.userDef4Label.setVisible(false);
          panel1.userDef4TextField.setVisible(false);
        }
        catch(Exception e)
        {
        }

      if (panel2 != null)
        try
        {
          panel2.userDef4Label.setVisible(false);
          panel2.userDef4TextField.setVisible(false);
        }
        catch(Exception e)
        {
        }
    }

    // Visibility changes alter the row layout, so both grids are revalidated and repainted.
    if (panel1 != null)
      try
      {
        panel1.reportPanel.revalidate();
        panel1.reportPanel.repaint();
      }
      catch(Exception e)
      {
      }

    if (panel2 != null)
      try
      {
        panel2.reportPanel.revalidate();
        panel2.reportPanel.repaint();
      }
      catch(Exception e)
      {
      }
  }

  /**
  * setReconciliationEditorValue method
  */
  public void setReconciliationEditorValue(ReconciliationReport report, boolean overrideVisibility, boolean showSubTotals, boolean mtrNamesOnly, int colCnt)
  {
    // Wraps a single report in a one-element array; null stays null, so the array overload takes
    // its empty path.
    ReconciliationReport[] rptArray = null;

    if (report != null)
    {
      rptArray = new ReconciliationReport[1];
      rptArray[0] = report;
    }

    setReconciliationEditorValue(rptArray, overrideVisibility, showSubTotals, mtrNamesOnly, colCnt);
  }

  /**
  * setReconciliationEditorValue method
  */
  public void setReconciliationEditorValue(ReconciliationReport[] report, boolean overrideVisibility, boolean showSubTotals, boolean mtrNamesOnly, int colCnt)
  {
    // Cleared first, so nothing from the previous report can be printed if the new one has no
    // data.
    labelCostPairs = null;

    // overrideVisibility shows the grid card even without data; the grid then holds only the
    // trailing filler row, and all totals are zero.
    if ( (report != null && report.length >= 1) || overrideVisibility)
    {
      layout.show(this, "show");
      layoutReconciliationReport(report, showSubTotals, mtrNamesOnly, colCnt);
    }
    else
    {
      // Placeholder path: the grid is left as it was, but the totals and myOffset are zeroed, so
      // alignComparisonPanels sees no user-defined costs in this panel.
      layout.show(this, "hide");
      overallCost = 0.0d;
      consumptionCost = 0.0d;
      demandCost = 0.0d;
      otherCost = 0.0d;
      userDef1Cost = 0.0d;
      userDef2Cost = 0.0d;
      userDef3Cost = 0.0d;
      userDef4Cost = 0.0d;
      myOffset = 0;
    }
  }

////////////////////////////////////////////////////////////////
// Initialization
////////////////////////////////////////////////////////////////

  /**
  * init method
  */
  protected void init(EasSession session)
  {
    // Must run before any report with mtrNamesOnly is laid out, since decodeMeterName needs this
    // session; it also switches the view back to the placeholder card.
    this.session = session;
    layout.show(this, "hide");
  }

  /**
  * initApplication method
  */
  protected void initApplication()
  {
    parentApplication.initApplication(true);
  }

  /**
  * Return session
  *
  * @return EasSession
  */
  protected EasSession getSession()
  {
    return this.session;
  }

  /**
  * Return resource manager
  *
  * @return ResourceManager
  */
  protected ResourceManager getResourceManager()
  {
    return resourceManager;
  }

  /**
  * Return parent application.
  *
  * @return Application
  */
  public RateComparisonApplication getParentApplication()
  {
    return parentApplication;
  }

  private Font getCellFont()
  {
    // The family comes from the theme's widget text font, while the size of 10 and the light
    // weight are fixed.
    if (cellFont == null)
    {
      HashMap attrs_map=new HashMap();
      attrs_map.put(TextAttribute.FAMILY, Theme.widget().getTextFont().getName());
      attrs_map.put(TextAttribute.SIZE, new Float(10));
      attrs_map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_LIGHT);
      cellFont = new Font(attrs_map);
    }
    return cellFont;
  }

  private Font getHeaderFont()
  {
    if (headerFont == null)
      headerFont = getCellFont().deriveFont(Font.BOLD);
    return headerFont;
  }

  private Font getTitleFont()
  {
    if (titleFont == null)
      titleFont = getCellFont().deriveFont(Font.BOLD, 14f);
    return titleFont;
  }

  private Font getSubtitleFont()
  {
    // 12-point font; only its metrics are used, to leave a gap one subtitle line high under the
    // title.
    if (subtitleFont == null)
      subtitleFont = getCellFont().deriveFont(12f);
    return subtitleFont;
  }

  private FontMetrics getCellFontMetrics()
  {
    if (cellFontMetrics == null)
      cellFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(getCellFont());
    return cellFontMetrics;
  }

  private FontMetrics getHeaderFontMetrics()
  {
    if (headerFontMetrics == null)
      headerFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(getHeaderFont());
    return headerFontMetrics;
  }

  private FontMetrics getTitleFontMetrics()
  {
    if (titleFontMetrics == null)
      titleFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(getTitleFont());
    return titleFontMetrics;
  }

  private FontMetrics getSubtitleFontMetrics()
  {
    if (subtitleFontMetrics == null)
      subtitleFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(getSubtitleFont());
    return subtitleFontMetrics;
  }

  /**
  * Calculate the preferred width of the specified column.
  *
  * @param columnIndex the index of the column whose width is to be calculated
  * @return the calculated preferred column width in points
  */
  private double calculatePreferredColumnWidth(int columnIndex)
  {
    // Column 1 starts from the width of the header caption, so it is never narrower than
    // calculatedCost in the header font.
    int width = 0;
    
    if (columnIndex == 1)
      width = getHeaderFontMetrics().stringWidth(lex.getText("calculatedCost"));
      
    if (labelCostPairs != null && labelCostPairs.size() > 0)
      for (int i = 0; i < labelCostPairs.size(); i++)
      {
        LabelCostPair lcp = (LabelCostPair)labelCostPairs.elementAt(i);
        
        // Hidden rows, such as unused user-defined categories, do not affect the width; column 1
        // entries without a cost field count as width 0.
        if (lcp != null && lcp.label.isVisible() == true)
        {         
          String val = "";
          
          switch (columnIndex)
          {
            case (0):
              val = lcp.label.getText();
              break;
          
            case (1):
              val = (lcp.textField != null)? lcp.textField.getText() : "";
              break;
              
            default:
              break;
          }
          
          width = Math.max(width,getCellFontMetrics().stringWidth(val));
        }
      }

    // The 7 points match the 3 + 3 + 1 that print subtracts as padding before wrapping, so the
    // widest text still fits on one line. A widest label of 120 gives 127.
    return width + 7;
  }

  /**
  * Filter the specified value into one or more lines based on newline characters.
  *
  * @param value the value to be filtered
  * @return a collection of lines
  */
  private ArrayList filterLines(String value)
  {
    ArrayList lines = new ArrayList();
    
    // StringTokenizer drops empty pieces, so "a\n\nb" yields a and b; a value with no tokens, such
    // as an empty string, is returned as its only line.
    StringTokenizer st = new StringTokenizer(value, "\n");
    
    if (!st.hasMoreTokens())
      lines.add(value);
    else
      while (st.hasMoreTokens())
        lines.add(st.nextToken());

    return lines;
  }

  /**
  * Parse the specified string to determine the way lines should be wrapped.
  *
  * @param value the value of the cell that needs to be drawn
  * @param fontMetrics the font metrics that the cell will be drawn with
  * @param drawWidth the width of the area available in which to draw the cell's value
  * @return a collection of strings that should be used to draw the cell
  */
  private ArrayList getCellLines(String value, FontMetrics fontMetrics, double drawWidth)
  {
    ArrayList response = new ArrayList();
    ArrayList lines = filterLines(value);
    
    // Lines that fit are kept as they are; wider lines are wrapped at whitespace, greedily adding
    // words while the joined width stays within drawWidth.
    for (String line : (ArrayList<String>)lines)
      if (fontMetrics.stringWidth(line) <= drawWidth)
      {
        response.add(line);
      }
      else
      {
        StringBuffer sb = new StringBuffer();
      
        StringTokenizer st = new StringTokenizer(line);

        while (st.hasMoreTokens())
        {
          String token = st.nextToken();

          // For example, with drawWidth 50 and two words each 30 wide, the first word starts the
          // line, the joined pair would be over 60 wide, so the first word is emitted and the
          // second begins a new line.
          if (fontMetrics.stringWidth(sb.toString() + (sb.length() == 0 ? "" : " ") + token) > drawWidth)
          {
            // Line is too wide when more text is added.
            if (sb.length() == 0)
            {
              // The first word of the line is itself too wide, so it is broken
              // across lines character by character.
              sb = new StringBuffer(token);

              // Characters move from the front of the word into a chunk until the chunk is wider
              // than drawWidth, then the chunk is emitted; this repeats while the rest is too
              // wide, and the remainder stays in sb as the start of the next line.
              while (fontMetrics.stringWidth(sb.toString()) > drawWidth)
              {
                StringBuffer temp2 = new StringBuffer();
                
                while (fontMetrics.stringWidth(temp2.toString()) <= drawWidth)
                {
                  temp2.append(sb.charAt(0));
                  sb.deleteCharAt(0);
                }
                
                response.add(temp2.toString());
              }
            }
            else
            {
              // This is not the first word in the line, so add it into the collection, and wrap the line
              response.add(sb.toString());
              sb = new StringBuffer(token);
            }
          }
          else
          {
            // The word fits; separate it from any previous word with a space
            if (sb.length() > 0)
              sb.append(" ");
              
            sb.append(token);
          }
        }
        
        // Flushes the last partial line built from this input line.
        if (sb.length() > 0)
          response.add(sb.toString());
      }

    return response;
  }
  
  /**
  * Get estimated number of pages.
  *
  * @return int the estimate of the number of pages
  */
  public int getEstimateNumPages()
  {
    // Reflects only the most recent print call: it gives 1 before any call, and 0 after a call
    // that had nothing to print.
    return currentPage + 1;
  }

  /**
  * Print.
  *
  * @param g       The graphics context.
  * @param pageFormat  The page layout format.
  * @param pageIndex  The target page (0 based) to be printed.
  * @return int    NO_SUCH_PAGE or PAGE_EXISTS.
  */
  public int print(Graphics g, PageFormat pageFormat, int pageIndex)
  {
    // The printer's index is shifted by pageOffset. Every call walks the whole layout from page 0,
    // counting page breaks in currentPage, and draws only the text that falls on page pageNo, so
    // the page count is worked out again each time.
    int pageNo = pageIndex - pageOffset;
    currentPage = 0;

    // No rows means no pages, and a currentPage of -1 makes getEstimateNumPages return 0.
    if (labelCostPairs == null || labelCostPairs.size() < 1)
    {
      currentPage = -1;
      return Printable.NO_SUCH_PAGE;
    }
    
    Graphics2D g2 = (Graphics2D)g;
    // Moves the origin to the printable area, so all coordinates below start at its top left.
    g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

    int imageableWidth = (int)pageFormat.getImageableWidth();
    // With offset 3, pad and cellPadding are 3, and horizontalOffset/4 is 6/4 = 1 in integer
    // arithmetic.
    int offset = 3;
    int xStart = 0;
    int yStart = 0;
    int horizontalOffset = offset*2;
    int cellPadding = offset;
    int pad = cellPadding;

    int currentX, currentY;
    
    g2.setColor(Color.black);

    // Draw Title at the top.
    g2.setFont(getTitleFont());

    // Long titles wrap to the imageable width, and each resulting line is centered.
    ArrayList titleLines = getCellLines(this.title, getTitleFontMetrics(), imageableWidth);

    for (int i = 0; i < titleLines.size(); i++)
    {
      String line = (String)titleLines.get(i);
      int stringWidth = getTitleFontMetrics().stringWidth(line);

      currentX = xStart + imageableWidth/2 - stringWidth/2;
      currentY = yStart + pad + getTitleFontMetrics().getHeight() - getTitleFontMetrics().getDescent();

      // currentPage is still 0 here, so the title appears only on this panel's first page.
      if (currentPage == pageNo)
        g2.drawString(line, currentX, currentY);

      yStart += pad + getTitleFontMetrics().getHeight();
    }

    // Leaves a gap one subtitle line high below the title.
    yStart += pad + getSubtitleFontMetrics().getHeight();

    // Draw Column Headers.
    g2.setFont(getHeaderFont());

    // This is gray color.
    Color strokeColor = new Color(153, 153, 153);
    g2.setColor(strokeColor);
    
    // The column 0 width bounds the labels, and column 1 starts right after it.
    double column1Width = calculatePreferredColumnWidth(0);
    double column2Width = calculatePreferredColumnWidth(1);
    
    ArrayList lines = null;

    double currentXDouble = xStart + column1Width;
    
    // Second column.
    lines = getCellLines(lex.getText("calculatedCost"), getHeaderFontMetrics(), imageableWidth);

    for (int i = 0; i < lines.size(); i++)
    {
      String line = (String)lines.get(i);
      // The caption is centered within column 1.
      currentX = (int)(currentXDouble + column2Width/2 - getHeaderFontMetrics().stringWidth(line)/2);
      currentY = yStart + pad + (i + 1)*getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
      
      // A baseline below the printable height starts a new page: currentPage advances, yStart
      // returns to 0, and the line is placed at the top.
      if (currentY > pageFormat.getImageableHeight())
      {
        currentPage++;
        yStart = 0;
        currentY = yStart + pad + (i + 1)*getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
      }      

      if (currentPage == pageNo)
        g2.drawString(line, currentX, currentY);
    }
    
    // Advances past the header by its line heights plus 3 + 3 + 1 points.
    yStart += getHeaderFontMetrics().getHeight()*lines.size() + pad*2 + horizontalOffset/4;

    // Draw table cells.
    double calcCostWidth = 0;
    g2.setFont(getCellFont());

    for (int i = 0; i < labelCostPairs.size(); i++)
    {
      LabelCostPair lcp = (LabelCostPair)labelCostPairs.elementAt(i);

      if (lcp != null && lcp.label.isVisible() == true)
      {
        // Subtotal, total and grand total rows print in the gray stroke color, and all other rows
        // in black.
        g2.setColor(lcp.isGray == true ? strokeColor : Color.black);

        int maxY = 0;
        currentXDouble = xStart;
        
        // Labels wrap at the column 0 width less 7, matching the 7 added in
        // calculatePreferredColumnWidth.
        lines = getCellLines(lcp.label.getText(), getCellFontMetrics(), (int)(column1Width - offset - cellPadding - horizontalOffset/4));
        
        // Draw cell in first column.
        for (int j = 0; j < lines.size(); j++)
        {
          String line = (String)lines.get(j);
          calcCostWidth = getCellFontMetrics().stringWidth(line);
          currentX = (int)(currentXDouble + cellPadding);
          currentY = yStart + pad + (j + 1)*getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
          
          if (currentY > pageFormat.getImageableHeight())
          {
            currentPage++;
            yStart = 0;
            currentY = yStart + pad + (j + 1)*getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
          }      

          if (currentPage == pageNo)
            g2.drawString(line, currentX, currentY);
        }
        
        // A row's height is its line count times the cell font height, plus 7; the cost column
        // below can raise it.
        int heightDone = Math.max(getCellFontMetrics().getHeight()*lines.size() + offset + cellPadding + horizontalOffset/4, maxY);
        
        // Draw cell in second column.
        if (lcp.textField != null)
        {
          g2.setColor(Color.black);
          currentXDouble = xStart + column1Width;

          // Cost text wraps at the column 1 width less 7; the column was sized from these same
          // texts.
          lines = getCellLines(lcp.textField.getText(), getCellFontMetrics(), (int)(column2Width - offset - cellPadding - horizontalOffset/4));

          for (int j = 0; j < lines.size(); j++)
          {
            String line = (String)lines.get(j);
            calcCostWidth = getCellFontMetrics().stringWidth(line);
            // Cost text is right-aligned and ends cellPadding before the column's right edge.
            currentX = (int)(currentXDouble + column2Width - cellPadding - calcCostWidth);
            currentY = yStart + pad + (j + 1)*getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
            
            if (currentY > pageFormat.getImageableHeight())
            {
              currentPage++;
              yStart = 0;
              currentY = yStart + pad + (j + 1)*getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
            }      

            if (currentPage == pageNo)
              g2.drawString(line, currentX, currentY);
          }

          heightDone = Math.max(getCellFontMetrics().getHeight()*lines.size() + offset + cellPadding + horizontalOffset/4, heightDone);
        }
        
        // Moves down by the row height, while skipped hidden rows take no space.
        yStart += heightDone;
      }
    }

    // If the walk ended on a page before pageNo, that page does not exist and printing stops.
    if (currentPage < pageNo)
      return Printable.NO_SUCH_PAGE;
    else
      return Printable.PAGE_EXISTS;
  }

  /**
  * Private class LabelCostPair
  */
  private class LabelCostPair
  {
    /**
     * Label printed in column 0; its visibility decides whether the row is measured and printed at
     * all.
     */
    public JLabel label = null;
    /**
     * Cost field printed in column 1, or null for text-only rows such as meter names and group
     * headers.
     */
    public EasTextField textField = null;
    /**
     * True for subtotal, per-report total and grand total rows, which print in gray.
     */
    public boolean isGray = false;

    public LabelCostPair(JLabel jl, EasTextField ntf, boolean flag)
    {
      label = jl;
      textField = ntf;
      isGray = flag;
    }
  }
}

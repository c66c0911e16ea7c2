/*
 * Shows one reconciliation report as a grid of row labels with calculated, actual and delta cost
 * fields, lets administrators edit actual costs and a miscellaneous cost, keeps the totals in
 * step, and prints the same report through Printable. A CardLayout switches between a placeholder
 * card ("hide") and the report card ("show"). setReconciliationEditorValue picks the card,
 * rebuilds the grid through layoutReconciliationReport and fills the totals. User edits pass from
 * document listeners into the ReconciliationRow and report objects, set changeOccurred, and are
 * forwarded to the parent application; Enter or focus loss then refreshes the shown values, the
 * totals and the right-hand detail panel. initializingBillValues must be true while code fills
 * fields, so those fills are not taken as user edits.
 */
package com.tridium.eas.cost.ui.reports.reconciliation;

import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Meter;
import com.tridium.eas.cost.report.ReconciliationNote;
import com.tridium.eas.cost.report.ReconciliationReport;
import com.tridium.eas.cost.report.ReconciliationRow;
import com.tridium.eas.cost.ui.CostTextField;
import com.tridium.eas.cost.ui.ScrollPaneDialog;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.widgets.EasScrollPane;
import com.tridium.eas.ui.widgets.NumberTextField;
import com.tridium.ui.theme.Theme;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

///////////////////////////////////////////////////////////////////////////////
//  CLASS: BillReconciliationDetailPanel
//
/**
* BillReconciliationDetailPanel shows and edits the reconciliation report
* of the selected bill, and prints it.
*/

public class BillReconciliationDetailPanel
  extends JPanel
  implements Printable
{

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  ////////////////////////////////////////////////////////////////
  // Private Variables
  ////////////////////////////////////////////////////////////////
  private Font                                 cellFont       = null;
  /**
   * The four fonts and four metrics are built lazily by the getter helpers further down; null
   * means not built yet. They are used by print and calculatePreferredColumnWidth, not by the
   * on-screen grid.
   */
  private Font                                 headerFont     = null;
  private Font                                 titleFont      = null;
  private Font                                 subtitleFont   = null;
  private FontMetrics                          cellFontMetrics;
  private FontMetrics                          headerFontMetrics;
  private FontMetrics                          titleFontMetrics;
  private FontMetrics                          subtitleFontMetrics;
  /**
   * Set by init; stays null until init runs, and viewNotes and getPopupDetails pass it on to other
   * components.
   */
  private EasSession                           session         = null;
  private ResourceManager                      resourceManager = null;
  /**
   * Receives every bill change notice, supplies the meter and bill period strings for titles, and
   * loads and saves reports for the notes flow.
   */
  private BillReconciliationApplication        parentApplication = null;
  
  //UI items
  ReconciliationComponentDetailPanel componentDetails = null;
  /**
   * Supplies every visible caption and the cost format pattern read under the key costValueFormat.
   */
  protected Lexicon            lex;
  
  /**
   * Holds exactly two named cards, "show" for the report and "hide" for the placeholder;
   * setReconciliationEditorValue and init switch between them.
   */
  private CardLayout layout = null;
  /**
   * While true, every document listener in this class returns at once and handleBillChange does
   * nothing, so text set by code is not treated as an edit.
   */
  private boolean initializingBillValues;
  /**
   * Report currently shown, or null; shared by the listeners, the popup, the notes flow and
   * printing.
   */
  ReconciliationReport currentSelectedReconciliation = null;
    
  /**
   * Miscellaneous cost field of the report card; editable only with administrator rights, and its
   * listener writes the parsed value into the selected report.
   */
  NumberTextField    miscCostTextField;  
  private NumberTextField   totalCalcCostTextField;
  private NumberTextField   totalActualCostTextField;
  private NumberTextField   totalDeltaCostTextField;
  /**
   * defaultPane splits the placeholder card and upperPane splits the report card; both get their
   * divider position once, on first load.
   */
  private JSplitPane defaultPane = null;
  private JSplitPane upperPane = null;
  private JPanel reportPanel = null;
  /**
   * Rows of the current report, replaced by each layout; an empty array when the report has no
   * rows, and null until a report has been laid out.
   */
  private ReconciliationRow[] reportRows = null;
  
  /**
   * The label drawn with the red lowered bevel; the mouse adapters compare against it to skip
   * hover changes and repeat clicks on the selected label.
   */
  private JLabel lastSelectedLabel = null;
  /**
   * Row whose details the right panel shows, or null when a column chart or nothing is shown; the
   * key and focus handlers compare it with their own row.
   */
  private ReconciliationRow lastSelectedRow = null;
  
  /**
   * Set by the actual cost and misc cost listeners on any text change outside initialization; the
   * Enter and focus-loss handlers act only while it is true and then clear it.
   */
  boolean changeOccurred = false;
  
  /**
   * -1 means the right panel shows a row or nothing; a column header click sets it and
   * setReconciliationEditorValue resets it for each report.
   */
  int currentChartType = -1;
  //0 = calculated
  //1 = actual
  //2 = delta
  
  private boolean firstLoad = true;
    
  /**
   * Decides whether the misc cost and per-row actual cost fields are editable; calculated, delta
   * and total fields are read-only for everyone.
   */
  private boolean administratorRights;
  
  /**
   * Disabled at build time and enabled by layoutReconciliationReport only when the shown report
   * has rows.
   */
  private JButton notesButton = null;
  
  /**
   * Page counter used while print lays out the report; after a print call it holds the index of
   * the last page reached, or -1 when no report was selected.
   */
  private int currentPage = 0;
  //
////////////////////////////////////////////////////////////////
// Public
////////////////////////////////////////////////////////////////

  //////////////////////////////////////////////////////////////
  // Construction
  //////////////////////////////////////////////////////////////
  
  protected BillReconciliationDetailPanel (ResourceManager resourceManager, 
                                     BillReconciliationApplication application,
                                     boolean isAdministrator,
                                     Lexicon lexicon)
  {
    // Builds both cards, the summary fields and the right-hand detail panel, then shows the
    // placeholder. initializingBillValues stays true through the whole build so that setText calls
    // on new fields do not reach the parent application.
    lex = lexicon;
    this.resourceManager = resourceManager;
    this.parentApplication = application;
    this.administratorRights = isAdministrator;
    initializingBillValues = true;
    
    //create the cardlayout
    layout = new CardLayout();
    // CardLayout first shows the first card added, "show"; the setReconciliationEditorValue call
    // at the end switches to "hide".
    setLayout(layout);
    
    //The top level panel
    JPanel card1 = new JPanel(new BorderLayout(), false);
    // Card names must match the strings passed to layout.show here and in init and
    // setReconciliationEditorValue.
    add("show", card1);

    JPanel card0 = new JPanel(new BorderLayout(), false);
    add("hide", card0);
    
    // The placeholder view is built once; its fields are fixed zeros with no listeners.
    card0.add(buildDefaultView(), BorderLayout.CENTER);
    
    //set up the split between the left and right
    upperPane = new JSplitPane();
    // A narrow divider between the report on the left and the row editor on the right.
    upperPane.setDividerSize(4);
  
    //The top left-hand-side panel (Report)
    JPanel topLeftPanel = new JPanel(new GridBagLayout(), false);
    GridBagConstraints gc = new GridBagConstraints();
    // This GridBagConstraints object is reused for every add in the constructor, so each add sets
    // all the fields it needs; any field left unset keeps its value from the previous add.
    gc.insets = new Insets(3, 0, 0, 0);
    gc.gridx = 0;
    gc.gridy = 1;
    gc.weightx = 1.0;
    // The large weighty makes the report grid take all spare height in the scrolling panel.
    gc.weighty = 100.0;
    gc.gridwidth = 2;
    gc.fill = GridBagConstraints.BOTH;
    gc.anchor = GridBagConstraints.NORTHEAST;
    // The panel returned here is empty; layoutReconciliationReport clears and refills it for each
    // report.
    topLeftPanel.add(buildReconciliationReportPanel(), gc);

    EasScrollPane scrollPane = new EasScrollPane(topLeftPanel);
    // White viewport so the area below a short report blends with the grid.
    scrollPane.getViewport().setBackground(Color.white);
    
    JPanel mainReportPanel = new JPanel(new BorderLayout(), false);
    // The scroll pane fills the centre, and the summary panel added at SOUTH below stays visible
    // while the rows scroll.
    mainReportPanel.add(scrollPane, BorderLayout.CENTER);
      
    
    // Holds the misc cost row at NORTH and the totals block at SOUTH.
    JPanel summaryPanel = new JPanel(new BorderLayout(), false);
    
    //add the miscCosts
    JPanel overheadCostPanel = new JPanel(new GridBagLayout(), false);
    // gridy stays 1 from the report panel setup; from here every cell sits in one row of the misc
    // panel.
    gc.insets = new Insets(3, 3, 3, 3);
    gc.gridx = 1;
    gc.gridy = 1;
    gc.weightx = 100.0;
    gc.weighty = 0.0;
    gc.gridwidth = 2;
    gc.fill = GridBagConstraints.BOTH;
    gc.anchor = GridBagConstraints.WEST;
    // Empty label in columns 1 and 2 with weightx 100 takes all spare width, pushing the misc
    // caption and field to the right while the notes button stays left.
    overheadCostPanel.add(new JLabel(""), gc);

    //add a notes button
    gc.gridx = 0;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 1;
    gc.weighty = 0.0;
    gc.anchor = GridBagConstraints.WEST;
    notesButton = new JButton(lex.getText("notes"));
    // No report is shown yet, so notes cannot be opened until a layout enables this button.
    notesButton.setEnabled(false);
    notesButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      { 
        // viewNotes does nothing when no report is selected.
        viewNotes();
      }
    });
    overheadCostPanel.add(notesButton, gc);
    
    gc.gridx = 3;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 1;
    gc.weighty = 0.0;
    gc.anchor = GridBagConstraints.WEST;
    // Misc caption at column 3, directly left of the field at column 4.
    overheadCostPanel.add(new JLabel(lex.getText("miscCost")), gc);
    
    gc.gridx = 4;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 1;
    gc.weighty = 0.0;
    gc.anchor = GridBagConstraints.CENTER;
    // One formatter shared by the misc field and the three total fields, built from the lexicon
    // pattern.
    DecimalFormat costFormat = new DecimalFormat(lex.getText("costValueFormat"));
    miscCostTextField = new CostTextField(9, false);
    miscCostTextField.setHorizontalAlignment(SwingConstants.RIGHT);
    miscCostTextField.setFormatter(costFormat);
    // Values show at most two fraction digits.
    miscCostTextField.setMaximumFractionDigits(2);
    // Read-only fields can look like labels when disabled; here they stay enabled and rely on
    // setEditable.
    miscCostTextField.setUseLabelAppearanceWhenDisabled(true);
    // Only administrators can type a misc cost; for others the field only displays it.
    miscCostTextField.setEditable(administratorRights);
    // All three DocumentListener callbacks share one body, so insert, remove and attribute change
    // events are handled alike.
    miscCostTextField.getDocument().addDocumentListener(
      new DocumentListener()
      {
        public void insertUpdate(DocumentEvent e)
        {
          changedUpdate(e);
        }
        public void removeUpdate(DocumentEvent e)
        {
          changedUpdate(e);
        }
        public void changedUpdate(DocumentEvent e)
        {
          // computeTotals fills this field during setReconciliationEditorValue; the guard keeps
          // that fill from being written back as an edit.
          if (initializingBillValues)
          {
            return;
          }
         
          try
          {
            // The parsed value goes into the selected report; a NumberFormatException leaves the
            // stored misc cost as it was, while the flag and notice below still run.
            if (getSelectedReconciliation() != null)
            {
              getSelectedReconciliation().setMiscCost(miscCostTextField.getDoubleValue());
            }
          }
          catch (NumberFormatException ex)
          {
            
          }
          // Marks a pending edit for the misc key and focus listener classes, then tells the
          // parent application the bill changed.
          changeOccurred = true;
          handleBillChange();
        }
      }
    );
    // Both listener classes receive this panel.
    miscCostTextField.addKeyListener(new BillReconciliationDetailPanelMiscCostKeyListener(this));
    miscCostTextField.addFocusListener(new BillReconciliationDetailPanelMiscCostFocusListener(this));
    overheadCostPanel.add(miscCostTextField, gc);
    // The misc row sits above the totals block inside summaryPanel.
    summaryPanel.add(overheadCostPanel, BorderLayout.NORTH);
    
    //add the totals table
    JPanel totalsPanel = new JPanel(new GridBagLayout(), false);
    gc.gridx = 0;
    gc.gridy = 1;
    gc.weightx = 100.0;
    gc.weighty = 0.0;
    gc.gridwidth = 2;
    gc.fill = GridBagConstraints.BOTH;
    gc.anchor = GridBagConstraints.WEST;
    // Empty label with weightx 100 across columns 0 and 1 pushes the captions toward the right
    // edge, over the fields below.
    totalsPanel.add(new JLabel(""), gc);

    gc.gridx = 2;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 1;
    gc.weighty = 0.0;
    gc.anchor = GridBagConstraints.CENTER;
    // Caption columns 2, 3 and 4 line up with the calculated, actual and delta fields in row 2.
    totalsPanel.add(new JLabel(lex.getText("calculatedCost")), gc);
    
    gc.gridx = 3;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 1;
    gc.weighty = 0.0;
    gc.anchor = GridBagConstraints.CENTER;
    totalsPanel.add(new JLabel(lex.getText("actualCost")), gc);

    gc.gridx = 4;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 1;
    gc.weighty = 0.0;
    gc.anchor = GridBagConstraints.CENTER;
    totalsPanel.add(new JLabel(lex.getText("deltaCost")), gc);
    
    gc.gridx = 0;
    // Second row of the totals block.
    gc.gridy = 2;
    gc.weightx = 100.0;
    gc.weighty = 0.0;
    gc.gridwidth = 1;
    gc.fill = GridBagConstraints.BOTH;
    gc.anchor = GridBagConstraints.WEST;
    // Filler at column 0 keeps the totals caption at column 1, next to the values.
    totalsPanel.add(new JLabel(""), gc);


    gc.gridx = 1;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 1;
    gc.weighty = 0.0;
    gc.anchor = GridBagConstraints.WEST;
    // Totals caption sits left of the three value fields.
    totalsPanel.add(new JLabel(lex.getText("totals")), gc);
    
    gc.gridx = 2;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 1;
    gc.weighty = 0.0;
    gc.anchor = GridBagConstraints.CENTER;
    // Calculated total field; never editable, filled by computeTotals.
    totalCalcCostTextField = new CostTextField(9, false);
    totalCalcCostTextField.setHorizontalAlignment(SwingConstants.RIGHT);
    totalCalcCostTextField.setFormatter(costFormat);
    totalCalcCostTextField.setMaximumFractionDigits(2);
    totalCalcCostTextField.setUseLabelAppearanceWhenDisabled(true);
    totalCalcCostTextField.setEditable(false);
    // Read-only fields still notify the parent when their text changes outside initialization, for
    // instance when computeTotals runs after an edit.
    totalCalcCostTextField.getDocument().addDocumentListener(
      new DocumentListener()
      {
        public void insertUpdate(DocumentEvent e)
        {
          changedUpdate(e);
        }
        public void removeUpdate(DocumentEvent e)
        {
          changedUpdate(e);
        }
        public void changedUpdate(DocumentEvent e)
        {
          if (initializingBillValues)
          {
            return;
          }
          // Notification only; this field writes nothing into the report.
          handleBillChange();
        }
      }
    );
    totalsPanel.add(totalCalcCostTextField, gc);
    
    gc.gridx = 3;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 1;
    gc.weighty = 0.0;
    gc.anchor = GridBagConstraints.CENTER;
    // Actual total field, column 3.
    totalActualCostTextField = new CostTextField(9, false);
    totalActualCostTextField.setHorizontalAlignment(SwingConstants.RIGHT);
    totalActualCostTextField.setFormatter(costFormat);
    totalActualCostTextField.setMaximumFractionDigits(2);
    totalActualCostTextField.setUseLabelAppearanceWhenDisabled(true);
    totalActualCostTextField.setEditable(false);
    totalActualCostTextField.getDocument().addDocumentListener(
      new DocumentListener()
      {
        public void insertUpdate(DocumentEvent e)
        {
          changedUpdate(e);
        }
        public void removeUpdate(DocumentEvent e)
        {
          changedUpdate(e);
        }
        public void changedUpdate(DocumentEvent e)
        {
          if (initializingBillValues)
          {
            return;
          }
          // Notification only, as for the calculated total.
          handleBillChange();
        }
      }
    );
    totalsPanel.add(totalActualCostTextField, gc);

    gc.gridx = 4;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 1;
    gc.weighty = 0.0;
    gc.anchor = GridBagConstraints.CENTER;
    // Delta total field, column 4.
    totalDeltaCostTextField = new CostTextField(9, false);
    totalDeltaCostTextField.setHorizontalAlignment(SwingConstants.RIGHT);
    totalDeltaCostTextField.setFormatter(costFormat);
    totalDeltaCostTextField.setMaximumFractionDigits(2);
    totalDeltaCostTextField.setUseLabelAppearanceWhenDisabled(true);
    totalDeltaCostTextField.setEditable(false);    
    totalDeltaCostTextField.getDocument().addDocumentListener(
      new DocumentListener()
      {
        public void insertUpdate(DocumentEvent e)
        {
          changedUpdate(e);
        }
        public void removeUpdate(DocumentEvent e)
        {
          changedUpdate(e);
        }
        public void changedUpdate(DocumentEvent e)
        {
          if (initializingBillValues)
          {
            return;
          }
          // Notification only, as for the other totals.
          handleBillChange();
        }
      }
    );
    // Last field of the totals row.
    totalsPanel.add(totalDeltaCostTextField, gc);
    
    // Totals block below the misc row.
    summaryPanel.add(totalsPanel, BorderLayout.SOUTH);
    
    // The summary panel sits under the scrolling report.
    mainReportPanel.add(summaryPanel, BorderLayout.SOUTH);

    //set the left component
    upperPane.setLeftComponent(mainReportPanel);
      
    //set the right object
    upperPane.setRightComponent(buildReconciliationRowEditorPanel());
      
    //add to the overall window
    card1.add(upperPane, BorderLayout.CENTER);

    // Set the initial values
    setReconciliationEditorValue(null, false);
    // Clears the flag after the placeholder is shown, so later user edits reach the parent
    // application.
    initializingBillValues = false;
  }

  /**
   * Builds the placeholder card shown while no bill is selected: a prompt label on the left over
   * misc and totals fields fixed at 0.0, and an empty titled panel on the right. It mirrors the
   * layout of the report card so switching cards keeps the same shape, but its fields have no
   * listeners and are never editable.
   */
  private JComponent buildDefaultView()
  {
    //set up the split between the left and right
    defaultPane = new JSplitPane();
      
    //add the select meter label
    JPanel labelPanel = new JPanel(new GridBagLayout(), false);
    GridBagConstraints gc = new GridBagConstraints();
    // This method has its own GridBagConstraints, reused for every add below.
    gc.insets = new Insets(3, 0, 0, 0);
    gc.gridx = 0;
    gc.gridy = 1;
    gc.weightx = 1.0;
    gc.weighty = 100.0;
    gc.gridwidth = 2;
    gc.fill = GridBagConstraints.BOTH;
    gc.anchor = GridBagConstraints.NORTHEAST;
    // Prompt asking the user to pick a rate meter; weighty 100 lets it take the scroll area
    // height.
    labelPanel.add(new JLabel(lex.getText("selectRateMeter")), gc);
    
    EasScrollPane scrollPane = new EasScrollPane(labelPanel);
    // White viewport, matching the report card.
    scrollPane.getViewport().setBackground(Color.white);
    
    JPanel mainDefaultPanel = new JPanel(new BorderLayout(), false);
    mainDefaultPanel.add(scrollPane, BorderLayout.CENTER);
    
    
    // Same NORTH misc row and SOUTH totals arrangement as the report card.
    JPanel defaultSummaryPanel = new JPanel(new BorderLayout(), false);
    //add the miscCosts
    JPanel miscMainPanel = new JPanel(new GridBagLayout(), false);
    gc.insets = new Insets(3, 3, 3, 3);
    gc.gridx = 0;
    gc.gridy = 1;
    gc.weightx = 100.0;
    gc.weighty = 0.0;
    gc.gridwidth = 3;
    gc.fill = GridBagConstraints.BOTH;
    gc.anchor = GridBagConstraints.WEST;
    // Filler across columns 0 to 2 pushes the misc caption and field to the right; the placeholder
    // has no notes button.
    miscMainPanel.add(new JLabel(""), gc);
    
    gc.gridx = 3;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 1;
    gc.weighty = 0.0;
    gc.anchor = GridBagConstraints.WEST;
    miscMainPanel.add(new JLabel(lex.getText("miscCost")), gc);
    
    gc.gridx = 4;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 1;
    gc.weighty = 0.0;
    gc.anchor = GridBagConstraints.CENTER;
    // Same lexicon pattern as the live fields, so the zero values look the same.
    DecimalFormat miscTextFormat = new DecimalFormat(lex.getText("costValueFormat"));
    NumberTextField miscTextField = new CostTextField(9, false);
    miscTextField.setHorizontalAlignment(SwingConstants.RIGHT);
    miscTextField.setFormatter(miscTextFormat);
    // Never editable; nothing here writes to a report.
    miscTextField.setEditable(false);
    miscTextField.setMaximumFractionDigits(2);
    // Shows zero formatted with the cost pattern.
    miscTextField.setText(0.0);
    miscMainPanel.add(miscTextField, gc);
    defaultSummaryPanel.add(miscMainPanel, BorderLayout.NORTH);
    
    //add the totals table
    JPanel defaultTotalsPanel = new JPanel(new GridBagLayout(), false);
    gc.gridx = 0;
    gc.gridy = 1;
    gc.weightx = 100.0;
    gc.weighty = 0.0;
    gc.gridwidth = 2;
    gc.fill = GridBagConstraints.BOTH;
    gc.anchor = GridBagConstraints.WEST;
    // Filler for the caption row of the placeholder totals.
    defaultTotalsPanel.add(new JLabel(""), gc);


    gc.gridx = 2;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 1;
    gc.weighty = 0.0;
    gc.anchor = GridBagConstraints.CENTER;
    // Captions in columns 2 to 4, over the zero fields below.
    defaultTotalsPanel.add(new JLabel(lex.getText("calculatedCost")), gc);
    
    gc.gridx = 3;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 1;
    gc.weighty = 0.0;
    gc.anchor = GridBagConstraints.CENTER;
    defaultTotalsPanel.add(new JLabel(lex.getText("actualCost")), gc);

    gc.gridx = 4;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 1;
    gc.weighty = 0.0;
    gc.anchor = GridBagConstraints.CENTER;
    defaultTotalsPanel.add(new JLabel(lex.getText("deltaCost")), gc);
    
    gc.gridx = 0;
    // Second row of the placeholder totals block.
    gc.gridy = 2;
    gc.weightx = 100.0;
    gc.weighty = 0.0;
    gc.gridwidth = 1;
    gc.fill = GridBagConstraints.BOTH;
    gc.anchor = GridBagConstraints.WEST;
    defaultTotalsPanel.add(new JLabel(""), gc);


    gc.gridx = 1;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 1;
    gc.weighty = 0.0;
    gc.anchor = GridBagConstraints.WEST;
    // Totals caption left of the three zero fields.
    defaultTotalsPanel.add(new JLabel(lex.getText("totals")), gc);
    
    gc.gridx = 2;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 1;
    gc.weighty = 0.0;
    gc.anchor = GridBagConstraints.CENTER;
    // Calculated total placeholder, fixed at zero.
    NumberTextField totalCalcTextField = new CostTextField(9, false);
    totalCalcTextField.setHorizontalAlignment(SwingConstants.RIGHT);
    totalCalcTextField.setFormatter(miscTextFormat);
    totalCalcTextField.setEditable(false);
    totalCalcTextField.setMaximumFractionDigits(2);
    totalCalcTextField.setText(0.0);
    defaultTotalsPanel.add(totalCalcTextField, gc);

    gc.gridx = 3;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 1;
    gc.weighty = 0.0;
    gc.anchor = GridBagConstraints.CENTER;
    // Actual total placeholder, fixed at zero.
    NumberTextField totalActualTextField = new CostTextField(9, false);
    totalActualTextField.setHorizontalAlignment(SwingConstants.RIGHT);
    totalActualTextField.setFormatter(miscTextFormat);
    totalActualTextField.setEditable(false);
    totalActualTextField.setMaximumFractionDigits(2);
    totalActualTextField.setText(0.0);
    defaultTotalsPanel.add(totalActualTextField, gc);

    gc.gridx = 4;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 1;
    gc.weighty = 0.0;
    gc.anchor = GridBagConstraints.CENTER;
    // Delta total placeholder, fixed at zero.
    NumberTextField totalDeltaTextField = new CostTextField(9, false);
    totalDeltaTextField.setHorizontalAlignment(SwingConstants.RIGHT);
    totalDeltaTextField.setFormatter(miscTextFormat);
    totalDeltaTextField.setEditable(false);
    totalDeltaTextField.setMaximumFractionDigits(2);
    totalDeltaTextField.setText(0.0);
    defaultTotalsPanel.add(totalDeltaTextField, gc);
    
    defaultSummaryPanel.add(defaultTotalsPanel, BorderLayout.SOUTH);
    // Summary below the prompt, as on the report card.
    mainDefaultPanel.add(defaultSummaryPanel, BorderLayout.SOUTH);
    
    
    //set the left component
    defaultPane.setLeftComponent(mainDefaultPanel);
    
    JPanel billDetailsPanel = new JPanel(new BorderLayout(), false);
    // Empty titled panel standing where the row editor sits on the report card.
    billDetailsPanel.setBorder(BorderFactory.createTitledBorder(lex.getText("billDetails")));  
    
    //set the right object
    defaultPane.setRightComponent(billDetailsPanel);

    //return the default pane;
    return defaultPane;
  }  
  
  private JComponent buildReconciliationReportPanel()
  {
    // Stores the grid panel in reportPanel so layoutReconciliationReport can clear and refill it
    // for each report.
    reportPanel = new JPanel(new GridBagLayout(), false);
    return reportPanel;
  }
  
  private JComponent buildReconciliationRowEditorPanel()
  {
    //build the panel showing the details of the selected row
    componentDetails = new ReconciliationComponentDetailPanel(this, lex);
    return componentDetails;
  }
  
  /**
   * Clears and rebuilds the grid for bill and returns the label and row of the first report row,
   * or null when there are none. Row 1 of the grid holds the column headers, report row i sits at
   * gridy i + 2, and a final filler row with weighty 100 pins the content to the top. For example,
   * three rows go to gridy 2, 3 and 4 and the filler to gridy 5.
   */
  private LabelRowPair layoutReconciliationReport(ReconciliationReport bill)
  {
    LabelRowPair pair = null;
    
    // Drops every component of the previous report, including its listeners, before adding the new
    // one.
    reportPanel.removeAll();
    GridBagConstraints gc = new GridBagConstraints();
    gc.insets = new Insets(3, 3, 3, 3);
    gc.gridx = 0;
    gc.gridy = 1;
    gc.weightx = 1.0;
    gc.weighty = 100.0;
    gc.gridwidth = 1;
    gc.fill = GridBagConstraints.BOTH;
    gc.anchor = GridBagConstraints.NORTHEAST;
    
    // A null bill or a null row array takes the else branch, which shows the no-attached-rates
    // message.
    if (bill != null && bill.getReconciliationRows() != null)
    {
      //Reconciliation rows found for this meter
      if (notesButton != null)
      {
        notesButton.setEnabled(true);
      }
      
      gc.gridx = 0;
      gc.gridy = 1;
      gc.weightx = 100.0;
      gc.weighty = 0.0;
      gc.gridwidth = 2;
      gc.fill = GridBagConstraints.BOTH;
      gc.anchor = GridBagConstraints.WEST;
      // Empty header cell over the label columns 0 and 1.
      reportPanel.add(new JLabel(""), gc);

      gc.gridx = 2;
      gc.weightx = 0.0;
      gc.fill = GridBagConstraints.BOTH;
      gc.gridwidth = 1;
      gc.weighty = 0.0;
      gc.anchor = GridBagConstraints.CENTER;
      
      JLabel calculatedColumnTitleLabel =  new JLabel(lex.getText("calculatedCost"), SwingConstants.CENTER); 
      // The number given to each header adapter becomes currentChartType: 0 calculated, 1 actual,
      // 2 delta.
      calculatedColumnTitleLabel.addMouseListener(new ReconciliationHeaderMouseAdapter(this, 0));
      // Raised bevel is the unselected look; the mouse adapters switch it to lowered on hover and
      // to red lowered on selection.
      calculatedColumnTitleLabel.setBorder(BorderFactory.createRaisedBevelBorder());
      reportPanel.add(calculatedColumnTitleLabel, gc);
      
      gc.gridx = 3;
      gc.weightx = 0.0;
      gc.fill = GridBagConstraints.BOTH;
      gc.gridwidth = 1;
      gc.weighty = 0.0;
      gc.anchor = GridBagConstraints.CENTER;
      
      JLabel actualColumnTitleLabel =  new JLabel(lex.getText("actualCost"), SwingConstants.CENTER); 
      actualColumnTitleLabel.addMouseListener(new ReconciliationHeaderMouseAdapter(this, 1));
      actualColumnTitleLabel.setBorder(BorderFactory.createRaisedBevelBorder());      
      reportPanel.add(actualColumnTitleLabel, gc);
      
      gc.gridx = 4;
      gc.weightx = 0.0;
      gc.fill = GridBagConstraints.BOTH;
      gc.gridwidth = 1;
      gc.weighty = 0.0;
      gc.anchor = GridBagConstraints.CENTER;

      JLabel deltaColumnTitleLabel =  new JLabel(lex.getText("deltaCost"), SwingConstants.CENTER); 
      deltaColumnTitleLabel.addMouseListener(new ReconciliationHeaderMouseAdapter(this, 2));
      deltaColumnTitleLabel.setBorder(BorderFactory.createRaisedBevelBorder());      
      reportPanel.add(deltaColumnTitleLabel, gc);
      
      // Kept for printing and for calculatePreferredColumnWidth.
      reportRows = bill.getReconciliationRows();
      
      // Chains the editable actual fields for keyboard focus; firstActualCTF closes the loop after
      // the last row.
      NumberTextField prevActualCTF = null;
      CostTextField firstActualCTF = null;
      
      
      for (int i = 0; i < reportRows.length; i++)
      {       
        gc.gridx = 0;
        gc.gridy = i + 2;
        gc.weightx = 100.0;
        gc.weighty = 0.0;
        gc.gridwidth = 2;
        gc.fill = GridBagConstraints.BOTH;
        gc.anchor = GridBagConstraints.WEST;

        String displayName;
        // Rows without cost columns get the "rate" caption prefix and no cost fields, only a label
        // spanning columns 0 and 1.
        if (reportRows[i].getShowCostColumns())
        {
          displayName = reportRows[i].getDisplayName(lex);
        }
        else
        {
          displayName = lex.getText("rate") + "  " + reportRows[i].getDisplayName(lex);
        }
        JLabel componentLabel = new JLabel(displayName);
        // Each label gets its own adapter holding its row, so a click shows that row's details.
        componentLabel.addMouseListener(new ReconciliationMouseAdapter(this, reportRows[i]));
        componentLabel.setBorder(BorderFactory.createRaisedBevelBorder());
        reportPanel.add(componentLabel, gc);
        
        // The pair records only the first row, whether or not it has cost columns.
        if (pair == null)
        {
          pair = new LabelRowPair(componentLabel, reportRows[i]);
        }
                
        if (reportRows[i].getShowCostColumns())
        {
          gc.gridx = 2;
          gc.weightx = 0.0;
          gc.fill = GridBagConstraints.NONE;
          gc.gridwidth = 1;
          gc.weighty = 0.0;
          gc.anchor = GridBagConstraints.CENTER;
          
          // Calculated cost field for this row, read-only for everyone.
          NumberTextField calcCTF = new CostTextField(9, false);
          calcCTF.setHorizontalAlignment(SwingConstants.RIGHT);
          // A new formatter per row, shared by this row's calculated, delta and actual fields.
          DecimalFormat calcCTFFormat = new DecimalFormat(lex.getText("costValueFormat"));
          calcCTF.setFormatter(calcCTFFormat);
          calcCTF.setMaximumFractionDigits(2);
          calcCTF.setUseLabelAppearanceWhenDisabled(true);
          
          calcCTF.setEditable(false);
          //notify the application when the value changes
          calcCTF.getDocument().addDocumentListener(
            new DocumentListener()
            {
              public void insertUpdate(DocumentEvent e)
              {
                changedUpdate(e);
              }
              public void removeUpdate(DocumentEvent e)
              {
                changedUpdate(e);
              }
              public void changedUpdate(DocumentEvent e)
              {
                // Layout runs inside setReconciliationEditorValue with the flag set, so the
                // setText below does not notify the parent.
                if (initializingBillValues)
                {
                  return;
                }
                handleBillChange();
              }
            }
          );
          // Filled before being added to the grid.
          calcCTF.setText(reportRows[i].getCalculatedCost());
          reportPanel.add(calcCTF, gc);
          
          // Built before the actual field so the actual field's key and focus adapters can refresh
          // it; it is added to the grid later, at column 4.
          NumberTextField deltaCTF = new CostTextField(9, false);
          deltaCTF.setHorizontalAlignment(SwingConstants.RIGHT);
          deltaCTF.setFormatter(calcCTFFormat);
          deltaCTF.setMaximumFractionDigits(2);
          deltaCTF.setUseLabelAppearanceWhenDisabled(true);
          deltaCTF.setEditable(false);
          //notify the application when the value changes
          deltaCTF.getDocument().addDocumentListener(
            new DocumentListener()
            {
              public void insertUpdate(DocumentEvent e)
              {
                changedUpdate(e);
              }
              public void removeUpdate(DocumentEvent e)
              {
                changedUpdate(e);
              }
              public void changedUpdate(DocumentEvent e)
              {
               if (initializingBillValues)
               {
                 return;
               }
               handleBillChange();
              }
            }
          );
    
          gc.gridx = 3;
          gc.weightx = 0.0;
          gc.fill = GridBagConstraints.NONE;
          gc.gridwidth = 1;
          gc.weighty = 0.0;
          gc.anchor = GridBagConstraints.CENTER;
          
          NumberTextField actualCTF = new CostTextField(9, false);
          actualCTF.setHorizontalAlignment(SwingConstants.RIGHT);
          actualCTF.setFormatter(calcCTFFormat);
          actualCTF.setMaximumFractionDigits(2);
          actualCTF.setUseLabelAppearanceWhenDisabled(true);
          // Only administrators can type actual costs.
          actualCTF.setEditable(administratorRights);
          // ActualCostListener writes each typed value into this row and marks its actual cost as
          // set.
          actualCTF.getDocument().addDocumentListener(new ActualCostListener(actualCTF, reportRows[i]));
          // The key and focus adapters redisplay this row's actual and delta values and the totals
          // once an edit has occurred.
          actualCTF.addKeyListener(new ActualCostKeyAdapter(this, actualCTF, deltaCTF, reportRows[i]));
          actualCTF.addFocusListener(new ActualCostFocusAdapter(this, actualCTF, deltaCTF, reportRows[i]));
          
          // An actual cost never set by the user defaults to the calculated cost when that is
          // non-zero; for example a row calculated at 120.50 with no actual shows 120.50 as
          // actual. A zero calculated cost leaves the actual untouched.
          if (!reportRows[i].getActualCostSet() && reportRows[i].getCalculatedCost() != 0.0)
          {
            reportRows[i].setActualCost(reportRows[i].getCalculatedCost());
          }
          
          // Shows the row's value after any default above was applied.
          actualCTF.setText(reportRows[i].getActualCost(false, 1.0));
          reportPanel.add(actualCTF, gc);
          
          // Delta is read from the row after the actual cost has been settled.
          deltaCTF.setText(reportRows[i].getDeltaCost(false, 1.0));
          gc.gridx = 4;
          gc.weightx = 0.0;
          gc.fill = GridBagConstraints.NONE;
          gc.gridwidth = 1;
          gc.weighty = 0.0;
          gc.anchor = GridBagConstraints.CENTER;
          reportPanel.add(deltaCTF, gc);
          
          // Each actual field's next focus is the following row's actual field; the first one
          // found is remembered so the chain can close.
          if (prevActualCTF != null)
          {
            prevActualCTF.setNextFocusableComponent(actualCTF);
          }
          else
          {
            firstActualCTF = (CostTextField)actualCTF;
          }
          prevActualCTF = actualCTF;
        }
        
      } //for
      
      // Closes the loop: with rows A, B and C the order becomes A to B, B to C, C to A. With a
      // single editable row the field points to itself.
      if (firstActualCTF != null)
      {
        prevActualCTF.setNextFocusableComponent(firstActualCTF);
      }
      
      //Save this for later;
      gc.gridy = reportRows.length + 2;
    } //if
    else
    {
      if (notesButton != null)
      {
        notesButton.setEnabled(false);
      }
      
      // An empty array lets printing and width loops run zero times instead of reading a stale
      // array.
      reportRows = new ReconciliationRow[0];
      reportPanel.add(new JLabel(lex.getText("noAttachedRates")), gc);
      // The message sits at gridy 1, so the filler goes to row 2.
      gc.gridy = 2;
    }
    
    gc.gridx = 0;
    gc.weightx = 0.0;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 1;
    gc.weighty = 100.0;
    gc.anchor = GridBagConstraints.WEST;
    // Filler with weighty 100 takes all spare height, keeping the grid at the top.
    reportPanel.add(new JLabel(""), gc);

    // Needed after removeAll and add so the new grid is laid out and painted.
    reportPanel.revalidate();
    reportPanel.repaint();
    
    return pair;
  }
  
////////////////////////////////////////////////////////////////
// Public
////////////////////////////////////////////////////////////////
  public void setReconciliationEditorValue(ReconciliationReport bill, boolean billSelected)
  {
    // Shows bill or the placeholder and resets the selection. A null bill with no bill selected
    // shows the placeholder and clears the detail panel; any other call shows the report card and
    // rebuilds the grid, and a null bill there shows the no-attached-rates message without totals.
    // The first row, when present, is preselected in red and shown in the detail panel. The flag
    // stays true throughout so all the field fills are silent.
    initializingBillValues = true;
    currentSelectedReconciliation = bill;
    // A new report starts with no column chart chosen.
    currentChartType = -1;
    
    //check if we should show the default (select a meter) panel
    if (bill == null && !billSelected)
    {
      // Placeholder card for the nothing-selected state.
      layout.show(this, "hide");
      
      //clear out the component details
      componentDetails.setReconciliationRowEditorValue(null);
      // Nothing is selected, so the key and focus handlers find no row to refresh.
      lastSelectedRow = null;
    }
    else
    {
      //we will show the UI components
      layout.show(this, "show");

      //layout the bill
      LabelRowPair pair = layoutReconciliationReport(bill);
      if (bill != null)
      {
        // Totals only exist for a real report; with a null bill the summary fields keep their
        // previous text.
        computeTotals(bill);
      }
      
      if (firstLoad)
      {
        // Divider at 57 percent of the width, applied to both cards once so later user moves are
        // kept.
        upperPane.setDividerLocation(0.57);
        defaultPane.setDividerLocation(0.57);
        firstLoad = false;
      }
      
      if (pair != null)
      {
        // Red lowered bevel is the selected look, the same one the mouse adapters apply.
        pair.getLabel().setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.red, Color.red));
        // Stored so the mouse adapters know which label to restore when another is clicked.
        lastSelectedLabel = pair.getLabel();
        currentChartType = -1;
        
        //set the component details (default to showing the first component)
        componentDetails.setReconciliationRowEditorValue(pair.getRow());
        lastSelectedRow = pair.getRow();
      }
      else
      {
        //clear out the component details
        componentDetails.setReconciliationRowEditorValue(null);
        // Empty report, so the detail panel is cleared.
        lastSelectedRow = null;
      }
    }
    // From here on, field changes count as user edits again.
    initializingBillValues = false;
  }
  
  public ReconciliationReport getSelectedReconciliation()
  {
    // May be null; callers such as the misc cost listener check for it.
    return currentSelectedReconciliation;
  }
        
  final void computeTotals(ReconciliationReport reportRow)
  {
    // Copies misc and the three totals from the report into the summary fields. Outside
    // initialization each setText fires the field's listener: the misc field writes its parsed
    // value back into the report and sets changeOccurred, and the totals notify the parent. The
    // key and focus handlers clear changeOccurred after calling this.
    miscCostTextField.setText(reportRow.getMiscCost(false, 1.0));
    totalCalcCostTextField.setText(reportRow.getTotalCalculatedCost());
    totalActualCostTextField.setText(reportRow.getTotalActualCost(false, 1.0));
    totalDeltaCostTextField.setText(reportRow.getTotalDeltaCost(false, 1.0));
  }

/**
* handle the case where the bill has altered in some way
*/
  public void handleBillChange()
  {
    // Same guard as the listeners, so code-driven fills never reach the parent application.
    if (initializingBillValues)
      return;
    
    // The parent decides what a bill change means; this panel only reports it.
    parentApplication.handleBillChange();
  }
  
  public void doRefresh()
  {
  }
  
////////////////////////////////////////////////////////////////
// Protected
////////////////////////////////////////////////////////////////
protected void init(EasSession session)
{
  // Stores the session and shows the placeholder; must run before viewNotes or getPopupDetails so
  // they pass a real session on.
  this.session = session;
  //hide this panel initially
  layout.show(this, "hide");
  
  //init the componentDetails
  componentDetails.init(session);
}

protected void initApplication()
{
  // Forwards to the parent with the flag true.
  parentApplication.initApplication(true);
}
  
protected EasSession getSession()
{
  return session;
}
  
protected ResourceManager getResourceManager()
{
  return resourceManager;
}
  
public Meter getSelectedMeter()
{
  // Returns null when the panel has no parent application.
  if (parentApplication != null)
  {
    return parentApplication.getSelectedMeter();
  }
  else
  {
    return null;
  }
}

public BillReconciliationApplication getParentApplication()
{
  // Used by viewNotes and print to build titles from the bill period and meter strings.
  return this.parentApplication;
}

final void selectItLater(Component c)
{
  // Only text fields are selected; any other component is ignored.
  if (c instanceof JTextField)
  {
    final JTextField ftf = (JTextField)c;
    // The select-all is queued with invokeLater so it runs after the current focus event has been
    // handled rather than inside it.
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

/**
 * Opens the notes dialog for the selected report, then loads the current report from the parent,
 * attaches the returned notes and saves it. An EasException from the dialog ends the method with
 * nothing saved and no message. A null load or a failed save shows the unrecoverable-error dialog.
 * The wait cursor is shown on the parent application during load and save.
 */
private void viewNotes()
{
  if (currentSelectedReconciliation != null)
  {
    ReconciliationNote[] notes = null;
    boolean saved = false;
    // Dialog title: bill period, the notes-for caption, then the meter string.
    String title = getParentApplication().getBillPeriodString() + " " +
      lex.getText("notesFor") + " " + 
      getParentApplication().getMeterString();
    
    try
    {
      // The dialog works on the selected report; the result is applied to a freshly loaded copy
      // below.
      notes = NotesDialog.getNotes(currentSelectedReconciliation, title, getSession(), getParentApplication(), lex);
    }
    catch (EasException ex)
    {
      return;
    }
    
    // Wait cursor set only after the dialog closes, covering the load and save.
    parentApplication.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    // The notes go onto a report loaded again from the parent, not onto
    // currentSelectedReconciliation.
    ReconciliationReport bill = parentApplication.loadCurrentReconciliationReport();
    if (bill != null)
    {
      bill.setReconciliationNotes(notes);
      saved = parentApplication.saveReconciliationReport(bill);
    }
    // saved stays false when the load returned null or the save reported failure.
    if (!saved)
    {
      JOptionPane.showMessageDialog(
        parentApplication,
        lex.getText("unrecoverableError"),
        lex.getText("error"),
        JOptionPane.ERROR_MESSAGE
      );
    }
  
    // Cursor restored on every path that reaches here, after the error dialog when one is shown.
    parentApplication.setCursor(Cursor.getDefaultCursor());
  }
}

//
// Paint the popup details
//

public void getPopupDetails()
{
  // Opens a second, separate detail panel in a dialog showing what the right-hand panel shows now;
  // nothing happens when no report is selected.
  if (currentSelectedReconciliation == null)
  {
    return;
  }
    
  // A new detail panel, independent of componentDetails, so the popup does not disturb the main
  // view.
  ReconciliationComponentDetailPanel detailPanel = new ReconciliationComponentDetailPanel(this, lex);
  detailPanel.init(getSession());
    
  // The dialog is shown first and filled afterwards.
  ScrollPaneDialog popup = new ScrollPaneDialog(detailPanel, parentApplication, (Frame)null, "", false, lex);
  popup.show();
    
  //now actually paint the popup
  if (currentChartType >= 0)
  {
    // A header was chosen last, so the popup shows that column's contribution chart.
    detailPanel.setContributionChartEditorValue(currentSelectedReconciliation, currentChartType);
  }
  else
  {
    // Otherwise the popup shows the last selected row, which may be null.
    detailPanel.setReconciliationRowEditorValue(lastSelectedRow);
  }
}


/**
 * Handles the three column header labels: a click selects a header and shows its contribution
 * chart, hovering gives a lowered bevel. type is the chart number given at layout time.
 */
private static class ReconciliationHeaderMouseAdapter extends MouseAdapter
{
  /**
   * 0, 1 or 2, copied into currentChartType on a click.
   */
  private int type;
  /**
   * Panel whose selection fields this adapter reads and updates.
   */
  private final BillReconciliationDetailPanel panel;

  public ReconciliationHeaderMouseAdapter(BillReconciliationDetailPanel panel1, int type)
  {
    super();
    panel = panel1;
    this.type = type;
  }

  /**
   * Clicking the already selected label does nothing. Otherwise the previous selection gets its
   * raised bevel back, this label gets the red lowered bevel, and the chart for this column
   * replaces whatever the detail panel showed.
   */
  public void mousePressed(MouseEvent e)
  {
    // The cast holds because this adapter is only added to header labels.
    JLabel label = (JLabel)e.getComponent();
      
    if (label == panel.lastSelectedLabel)
    {
      return;
    }
      
    if (panel.lastSelectedLabel != null)
    {
      panel.lastSelectedLabel.setBorder(BorderFactory.createRaisedBevelBorder());
    }
    label.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.red, Color.red));
    panel.lastSelectedLabel = label;      
    
    // Later edits use this to redraw the chart instead of a row.
    panel.currentChartType = type;
    
    //show the chart on the right side
    panel.componentDetails.setContributionChartEditorValue(panel.currentSelectedReconciliation, type);
    
    // Clearing the row tells the key and focus handlers that no row is shown, so they refresh the
    // chart instead.
    panel.lastSelectedRow = null;
  }
    
  /**
   * Hover shows a plain lowered bevel, except on the selected label, which keeps its red border.
   */
  public void mouseEntered(MouseEvent e)
  {
    JLabel label = (JLabel)e.getComponent();
    
    if (label == panel.lastSelectedLabel)
    {
      return;
    }
    
    label.setBorder(BorderFactory.createLoweredBevelBorder());
  }
    
  /**
   * Restores the raised bevel on exit, again leaving the selected label alone.
   */
  public void mouseExited(MouseEvent e)
  {
    JLabel label = (JLabel)e.getComponent();
    
    if (label == panel.lastSelectedLabel)
    {
      return;
    }
    
    label.setBorder(BorderFactory.createRaisedBevelBorder());
  }
}

/**
 * Handles one row label: a click selects it and shows that row in the detail panel. The selection
 * and hover logic mirrors the header adapter, but it resets the chart type and sets the selected
 * row.
 */
private static class ReconciliationMouseAdapter extends MouseAdapter
{
  /**
   * Row whose details a click on this label shows.
   */
  private ReconciliationRow referenceRow;
  private final BillReconciliationDetailPanel panel;

  public ReconciliationMouseAdapter(BillReconciliationDetailPanel panel1, ReconciliationRow row)
  {
    super();
    panel = panel1;
    referenceRow = row;
  }

  /**
   * Repeat clicks on the selected label do nothing; otherwise the border swap matches the header
   * adapter.
   */
  public void mousePressed(MouseEvent e)
  {
    JLabel label = (JLabel)e.getComponent();
      
    if (label == panel.lastSelectedLabel)
    {
      return;
    }
      
    if (panel.lastSelectedLabel != null)
    {
      panel.lastSelectedLabel.setBorder(BorderFactory.createRaisedBevelBorder());
    }
    label.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.red, Color.red));
    panel.lastSelectedLabel = label;      
    
    // -1 because the panel now shows a row, not a chart.
    panel.currentChartType = -1;
    
    //show the component details on the right side
    panel.componentDetails.setReconciliationRowEditorValue(referenceRow);
    // Lets the key and focus handlers see that this row is displayed.
    panel.lastSelectedRow = referenceRow;
  }
    
  /**
   * Same hover rule as the header adapter.
   */
  public void mouseEntered(MouseEvent e)
  {
    JLabel label = (JLabel)e.getComponent();
    
    if (label == panel.lastSelectedLabel)
    {
      return;
    }
    
    label.setBorder(BorderFactory.createLoweredBevelBorder());
  }
    
  public void mouseExited(MouseEvent e)
  {
    JLabel label = (JLabel)e.getComponent();
    
    
    
    // The selected label keeps its red border on exit.
    if (label == panel.lastSelectedLabel)
    {
      return;
    }
    
    label.setBorder(BorderFactory.createRaisedBevelBorder());
  }
}

/**
 * Tied to one row's actual cost field. Gaining focus selects all its text; losing focus after an
 * edit redisplays the row's actual and delta values, recomputes the totals and refreshes the
 * detail panel.
 */
private static class ActualCostFocusAdapter extends FocusAdapter
{
  /**
   * Field this adapter watches and redisplays.
   */
  private NumberTextField actualTextField;
  /**
   * Delta field of the same row, redisplayed after an edit.
   */
  private NumberTextField deltaTextField;
  /**
   * Row whose values are read back after an edit.
   */
  private ReconciliationRow referenceRow;
  private final BillReconciliationDetailPanel panel;

  public ActualCostFocusAdapter(BillReconciliationDetailPanel panel1, NumberTextField actual, NumberTextField delta, ReconciliationRow row)
  {
    super();
    panel = panel1;
    this.referenceRow = row;
    this.deltaTextField = delta;
    this.actualTextField = actual;
  }     
  
  public void focusGained(FocusEvent e)
  {
    // Selection is deferred through selectItLater so the whole value is highlighted for
    // overwriting.
    panel.selectItLater(e.getComponent());
  }
  
  public void focusLost(FocusEvent e)
  {
    // No edit since the last refresh, so nothing is redrawn.
    if (!panel.changeOccurred)
    {
      return;
    }
        
    // Reformats the typed text from the row. Outside initialization this setText fires
    // ActualCostListener again, which writes the same value back and sets changeOccurred; the flag
    // is cleared at the end.
    actualTextField.setText(referenceRow.getActualCost(false, 1.0));
    deltaTextField.setText(referenceRow.getDeltaCost(false, 1.0));
    
    // Also fires the summary field listeners, as described at computeTotals.
    panel.computeTotals(panel.currentSelectedReconciliation);
    
    //update the appropriate graph or chart
    if (panel.lastSelectedRow == referenceRow)
    {
      //show the component details on the right side
      panel.componentDetails.setReconciliationRowEditorValue(panel.lastSelectedRow);
      panel.currentChartType = -1;
    }
    else if (panel.currentChartType >= 0)
    {
      //the chart must have been showing. Update it
      panel.componentDetails.setContributionChartEditorValue(panel.currentSelectedReconciliation, panel.currentChartType);
    }
    // Cleared last, after the refresh steps above have set it again.
    panel.changeOccurred = false;    
  }
}

/**
 * Does the same refresh as ActualCostFocusAdapter.focusLost, triggered by Enter in the field
 * instead of focus loss; other keys are ignored.
 */
private static class ActualCostKeyAdapter extends KeyAdapter
{
  /**
   * Field whose text is reformatted on Enter.
   */
  private NumberTextField actualTextField;
  /**
   * Delta field of the same row.
   */
  private NumberTextField deltaTextField;
  /**
   * Row read back after the edit.
   */
  private ReconciliationRow referenceRow;
  private final BillReconciliationDetailPanel panel;

  public ActualCostKeyAdapter(BillReconciliationDetailPanel panel1, NumberTextField actual, NumberTextField delta, ReconciliationRow row)
  {
    super();
    panel = panel1;
    this.referenceRow = row;
    this.deltaTextField = delta;
    this.actualTextField = actual;
  }     

  public void keyPressed(KeyEvent e)
  {
    // Only Enter triggers the refresh; the typed text is already stored by ActualCostListener.
    if (e.getKeyCode() == KeyEvent.VK_ENTER)
    {
      //only act if the value has changed
      if (!panel.changeOccurred)
      {
        return;
      }
    
      // Outside initialization these setText calls refire the actual field's listener, which the
      // flag reset below accounts for.
      actualTextField.setText(referenceRow.getActualCost(false, 1.0));
      deltaTextField.setText(referenceRow.getDeltaCost(false, 1.0));

      // Totals are redrawn from the updated report.
      panel.computeTotals(panel.currentSelectedReconciliation);
    
      //update the appropriate graph or chart
      if (panel.lastSelectedRow == referenceRow)
      {
        //show the component details on the right side
        panel.componentDetails.setReconciliationRowEditorValue(panel.lastSelectedRow);
        panel.currentChartType = -1;
      }
      else if (panel.currentChartType >= 0)
      {
        //the chart must have been showing. Update it
        panel.componentDetails.setContributionChartEditorValue(panel.currentSelectedReconciliation, panel.currentChartType);
      }
      // Ready for the next edit.
      panel.changeOccurred = false;    
    }
  }
}

/**
 * Writes each change of one actual cost field into its row. Being an inner class, it reads
 * initializingBillValues and sets changeOccurred on the enclosing panel directly.
 */
private class ActualCostListener implements DocumentListener
{
  /**
   * Field whose parsed value is written.
   */
  private NumberTextField referenceTextField;
  /**
   * Row that receives the value.
   */
  private ReconciliationRow referenceRow;

  public ActualCostListener(NumberTextField textField, ReconciliationRow row)
  {
    referenceTextField = textField;
    referenceRow = row;
  }  
  public void insertUpdate(DocumentEvent e)
  {
    changedUpdate(e);
  }
  public void removeUpdate(DocumentEvent e)
  {
    changedUpdate(e);
  }
  public void changedUpdate(DocumentEvent e)
  {
    // Ignores the fill done by layoutReconciliationReport.
    if (initializingBillValues)
    {
      return;
    }

    try
    {
      // The typed value becomes the row's actual cost.
      referenceRow.setActualCost(referenceTextField.getDoubleValue());
      // Marks the actual cost as set, so the next layout does not replace it with the calculated
      // cost.
      referenceRow.setActualCostSet(true);
    }
    catch (NumberFormatException ex)
    {
      // Unparsable text leaves the row unchanged; the change is still flagged and reported below.
      ex.printStackTrace();
    }
    // Lets the Enter and focus-loss handlers know there is something to refresh.
    changeOccurred = true;
    handleBillChange();
  }
}
////////////////////////////////////////////////////////////////
// Private
//////////////////////////////////////////////////////////////// 

//private utility class

private class LabelRowPair
{
  /**
   * Label of the first report row, given the red selection border by setReconciliationEditorValue.
   */
  private JLabel label;
  /**
   * First report row, shown in the detail panel when a report loads.
   */
  private ReconciliationRow row;
  
  public LabelRowPair(JLabel label1, ReconciliationRow row1)
  {
    // Both values come from the first pass of the layout loop.
    label = label1;
    row = row1;
  }
  
  public JLabel getLabel()
  {
    return label;
  }
  
  public ReconciliationRow getRow()
  {
    return row;
  }
}

  /////////////////////////////////////////////////////////////////////
  // Printable Implementation
  /////////////////////////////////////////////////////////////////////

private Font getCellFont()
{
  // Base print font: family from the theme's widget text font, 10 points, light weight. The other
  // three fonts derive from it.
  if (cellFont == null)
  {
    // Attribute map needed to set a light weight, which the plain Font constructor cannot express.
    Map map = new HashMap();
    map.put(TextAttribute.FAMILY, Theme.widget().getTextFont().getName());
    map.put(TextAttribute.SIZE, new Float(10.0f));
    map.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_LIGHT);
    cellFont = new Font(map);
  }
  return cellFont;
}

private Font getHeaderFont()
{
  if (headerFont == null)
  {
    // Bold header font, keeping the 10-point size and the other attributes of the cell font.
    headerFont = getCellFont().deriveFont(Font.BOLD);
  }
  return headerFont;
}

private Font getTitleFont()
{
  if (titleFont == null)
  {
    // Bold 14-point title font.
    titleFont = getCellFont().deriveFont(Font.BOLD, 14f);
  }
  return titleFont;
}

private Font getSubtitleFont()
{
  if (subtitleFont == null)
  {
    // 12-point subtitle font, same style as the cell font.
    subtitleFont = getCellFont().deriveFont(12f);
  }
  return subtitleFont;
}

private FontMetrics getCellFontMetrics()
{
  if (cellFontMetrics == null)
  {
    // Metrics come from the default Toolkit, not from the printer Graphics, so text widths are
    // measured for the screen.
    cellFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(getCellFont());
  }
  return cellFontMetrics;
}

private FontMetrics getHeaderFontMetrics()
{
  if (headerFontMetrics == null)
  {
    // Header metrics measure column captions and the misc and totals labels.
    headerFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(getHeaderFont());
  }
  return headerFontMetrics;
}

private FontMetrics getTitleFontMetrics()
{
  if (titleFontMetrics == null)
  {
    // Title metrics for the report heading.
    titleFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(getTitleFont());
  }
  return titleFontMetrics;
}

private FontMetrics getSubtitleFontMetrics()
{
  if (subtitleFontMetrics == null)
  {
    // Subtitle metrics for the meter, bill period and notes headings.
    subtitleFontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(getSubtitleFont());
  }
  return subtitleFontMetrics;
}

/**
 * Width in pixels for a printed column: 0 label, 1 calculated, 2 actual, 3 delta. Takes the widest
 * of the bold header caption, each row's value string, the misc value (actual column) and the
 * totals, then adds 7.
 */
private double calculatePreferredColumnWidth(int columnIndex)
{
  // Column 0 has no header caption, so its width starts from zero.
  String colName = "";
  switch(columnIndex)
  {
    case 1 :
      colName = lex.getText("calculatedCost");
      break;
    case 2 :
      colName = lex.getText("actualCost");
      break;
    case 3 :
      colName = lex.getText("deltaCost");
      break;
    default :
      break;
  }
  // Starting width is the caption in the header font.
  int colWidth = getHeaderFontMetrics().stringWidth(colName);
  String valueStr = "";
  // Values are formatted with the same pattern print uses, so measured and printed strings match.
  DecimalFormat costFormatter = new DecimalFormat(lex.getText("costValueFormat"));
  // Reads reportRows and currentSelectedReconciliation, so it must run only after a layout and
  // with a report selected, as print ensures.
  for (int i = 0; i < reportRows.length; i++)
  {
    switch (columnIndex)
    {
      case 0:
        if (reportRows[i].getShowCostColumns())
        {
          // Same caption rule as the on-screen grid, including the rate prefix for rows without
          // cost columns.
          valueStr = reportRows[i].getDisplayName(lex);
        }
        else
        {
          valueStr = lex.getText("rate") + "  " + reportRows[i].getDisplayName(lex);
        }
        break;
      case 1:
        if (reportRows[i].getShowCostColumns())
        {
          double calcCost = reportRows[i].getCalculatedCost();
          // Only rows with cost columns have values in columns 1 to 3.
          valueStr = costFormatter.format(calcCost);
        }
        break;
      case 2 :
        if (reportRows[i].getShowCostColumns())
        {
          double actCostObj = reportRows[i].getActualCost(false, 1.0);
          valueStr = costFormatter.format(actCostObj);
        }
        break;
      case 3 :
        if (reportRows[i].getShowCostColumns())
        {
          double delCostObj = reportRows[i].getDeltaCost(false, 1.0);
          valueStr = costFormatter.format(delCostObj);
        }
        break;
      default :
        break;
    }
    
    // Values are measured in the cell font, captions in the header font.
    colWidth = Math.max(colWidth,  getCellFontMetrics().stringWidth(valueStr));
  }
  
  //Check the miscCost and totals
  if (columnIndex == 0)
  {
    //check the miscCost
    colWidth = Math.max(colWidth,  getHeaderFontMetrics().stringWidth(lex.getText("miscCost")));
  }
  else if (columnIndex == 2)
  {
    //check the miscCost.
    double miscCost = currentSelectedReconciliation.getMiscCost(false, 1.0);
    // The printed misc cost sits in the actual column, so it widens only column 2; column 0 is
    // widened for the misc caption instead.
    valueStr = costFormatter.format(miscCost);
    // Keeps the larger of the current width and the formatted misc value.
    colWidth = Math.max(colWidth, getCellFontMetrics().stringWidth(valueStr));
  }
  
  //check the totals
  if (columnIndex == 0)
  {
    // Label column must also fit the totals caption.
    colWidth = Math.max(colWidth, getHeaderFontMetrics().stringWidth(lex.getText("totals")));
  }
  else
  {
    // Each cost column must fit its own total.
    double totalCost = 0;
    switch (columnIndex)
    {
      case 1:
        totalCost = currentSelectedReconciliation.getTotalCalculatedCost();
        break;
      case 2 :
        totalCost = currentSelectedReconciliation.getTotalActualCost(false, 1.0);
        break;
      case 3 :
        totalCost = currentSelectedReconciliation.getTotalDeltaCost(false, 1.0);
        break;
      default :
        break;
    }
    // For column 0 this branch is skipped, so no number is measured there.
    valueStr = costFormatter.format(totalCost);
    colWidth = Math.max(colWidth, getCellFontMetrics().stringWidth(valueStr));
  }

  // The 7 pixels equal the two 3-pixel paddings plus the 1-pixel gap that print subtracts for text
  // width, so the widest string fits exactly. For example a 60-pixel caption with 45-pixel values
  // gives 67.
  colWidth += 7;
  return colWidth;
}

/**
 * Splits text on newlines. StringTokenizer skips empty tokens, so "a\n\nb" gives ["a", "b"]; text
 * with no tokens, such as an empty string, is returned whole as one entry so getCellLines still
 * has a line to place.
 */
private ArrayList filterLines(String txt)
{
  ArrayList cellLines = new ArrayList();
  
  StringTokenizer multiLineTok = new StringTokenizer(txt, "\n");
  if (multiLineTok.hasMoreTokens() == false)
  {
    //the value may contain spaces and the method below may optimize out the spaces
    // So insert the whole thing if there aren't any carriage returns
    cellLines.add(txt);
  }
  else
  {
    while (multiLineTok.hasMoreTokens())
    {
      String line = multiLineTok.nextToken();
      // Blank lines between tokens are dropped.
      cellLines.add(line);
    }
  }
  return cellLines;
}

/**
 * Wraps text to lines no wider than columnWidth pixels under the given metrics. Each
 * newline-separated line that fits is kept; a longer one is filled word by word, breaking on
 * whitespace, and a word too wide to sit on a line alone is cut character by character.
 */
private ArrayList getCellLines(String txt, FontMetrics fonts, double columnWidth)
{
  ArrayList cellLines = new ArrayList();
  ArrayList multiLines = filterLines(txt);
  for (int n = 0; n < multiLines.size(); n++)
  {
    String line = (String)multiLines.get(n);
    // Fitting lines keep their own spacing unchanged.
    if (fonts.stringWidth(line) <= columnWidth)
    {
      cellLines.add(line);
    }
    else
    {
      StringBuffer cellLine = new StringBuffer();
      // Default delimiters are whitespace, so runs of spaces collapse to one between words.
      StringTokenizer stk = new StringTokenizer(line);
      while (stk.hasMoreTokens())
      {
        String wrd = stk.nextToken();
        // Candidate line with the next word added, a space included only after the first word.
        String testLn = cellLine.toString() + ((cellLine.length() == 0) ? "" : " ") + wrd;
        if (fonts.stringWidth(testLn) > columnWidth)
        {
          // An empty current line means this single word alone is too wide.
          if (cellLine.length() == 0)
          {
            //this word is longer than the cell width
            //this resides on a line by itself
            cellLine = new StringBuffer(wrd);
            // Each cut piece is the shortest prefix of the word whose width passes columnWidth;
            // the remainder stays in cellLine and can take further words.
            while (fonts.stringWidth(cellLine.toString()) > columnWidth)
            {
              StringBuffer lineCut = new StringBuffer();
              while (fonts.stringWidth(lineCut.toString()) <= columnWidth)
              {
                lineCut.append(cellLine.charAt(0));
                cellLine.deleteCharAt(0);
              }
              cellLines.add(lineCut.toString());
            }
          }
          else
          {
            // Current line is full: emit it and start a new one with this word.
            cellLines.add(cellLine.toString());
            cellLine = new StringBuffer(wrd);
          }
        }
        else
        {
          // The word fits, so it joins the current line after a space.
          if (cellLine.length() > 0)
          {
            cellLine.append(" ");
          }
          cellLine.append(wrd);
        }
      }
      // Emits the last partial line of this source line.
      if (cellLine.length() > 0)
      {
        cellLines.add(cellLine.toString());
      }
    }
  }
  return cellLines;
}

public int getEstimateNumPages()
{
  // Page count from the last print call: the last page index plus one, so 0 after a call with no
  // report, and 1 before any print.
  return currentPage + 1;
}

/**
 * Each call lays out the whole report from the top, advancing currentPage each time a baseline
 * would pass the imageable height, and draws only what falls on pageIndex. Order: centered title,
 * meter and bill period lines, column headers, one row per report row, misc cost, totals, then
 * notes if any. It returns NO_SUCH_PAGE once pageIndex lies beyond the last page the layout
 * reached.
 */
public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
{

  //set the currentPage to 0
  currentPage = 0;

  //check if we have any prints
  if (currentSelectedReconciliation == null)
  {
    // -1 makes getEstimateNumPages report zero pages.
    currentPage = -1;
    return NO_SUCH_PAGE;
  }

  Graphics2D g = (Graphics2D)graphics;
  // After this translation, 0,0 is the top-left corner of the printable area.
  g.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
  int maxWidth = 0;
  // Padding of 3 on each side of a cell plus a 1-pixel gap give the 7-pixel margin used
  // throughout.
  int padding = 3;
  int bGap = 1;
  // Running y position on the current page; reset to 0 at each page break.
  int heightOffset = 0;
  int pageWidth = (int)pageFormat.getImageableWidth();

  //print the report title
  g.setColor(Color.black);
  g.setFont(getTitleFont());
  String clabelName = lex.getText("billReconcile");
  // Title lines wrap at the full page width and are centered: a 120-pixel line on a 468-pixel page
  // starts at x 174. This loop has no page-break check.
  ArrayList labelNameList = getCellLines(clabelName, getTitleFontMetrics(), pageWidth);
  for (int i = 0; i < labelNameList.size(); i++)
  {
    String lineName = (String)labelNameList.get(i);
    int twidth = getTitleFontMetrics().stringWidth(lineName);
    int twidth2 = pageWidth / 2 - twidth / 2;
    // Baseline is the line top plus padding, font height, minus descent.
    int theight = heightOffset + padding + getTitleFontMetrics().getHeight() - getTitleFontMetrics().getDescent();
    if (currentPage == pageIndex)
    {
      g.drawString(lineName, twidth2 , theight);
    }
    // Moves down one line plus padding.
    heightOffset += padding + getTitleFontMetrics().getHeight();
  }
  
  //Draw the meter name
  g.setColor(Color.black);
  g.setFont(getSubtitleFont());
  // Meter line, built from the parent's meter string.
  String labelName = lex.getText("meter") + ":  " + parentApplication.getMeterString();
  labelNameList = getCellLines(labelName, getSubtitleFontMetrics(), pageWidth);
  for (int i = 0; i < labelNameList.size(); i++)
  {
    String lineName = (String)labelNameList.get(i);
    int twidth = getSubtitleFontMetrics().stringWidth(lineName);
    int twidth2 = pageWidth / 2 - twidth / 2;
    int theight = heightOffset + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent();
    // A baseline below the printable area starts the next page at y 0.
    if (theight > pageFormat.getImageableHeight())
    {
      currentPage++;
      heightOffset = 0;
      theight = heightOffset + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent();
    }
    if (currentPage == pageIndex)
    {
      g.drawString(lineName, twidth2 , theight);
    }
    heightOffset += padding + getSubtitleFontMetrics().getHeight();
  }

  //Draw the bill period string
  g.setColor(Color.black);
  g.setFont(getSubtitleFont());
  // Bill period line, same centering and paging as the meter line.
  labelName = lex.getText("billPeriod") + ":  " + parentApplication.getBillPeriodString();
  labelNameList = getCellLines(labelName, getSubtitleFontMetrics(), pageWidth);
  for (int i = 0; i < labelNameList.size(); i++)
  {
    String lineName = (String)labelNameList.get(i);
    int twidth = getSubtitleFontMetrics().stringWidth(lineName);
    int twidth2 = pageWidth / 2 - twidth / 2;
    int theight = heightOffset + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent();
    if (theight > pageFormat.getImageableHeight())
    {
      currentPage++;
      heightOffset = 0;
      theight = heightOffset + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent();
    }
    if (currentPage == pageIndex)
    {
      g.drawString(lineName, twidth2 , theight);
    }
    heightOffset += padding + getSubtitleFontMetrics().getHeight();
  }
  
  //reserve some room for the header
  heightOffset += padding + getSubtitleFontMetrics().getHeight();
  
  //Print out the headers for the columns
  int headerHeightOffset = heightOffset;
  // Headers use the bold font in grey 153.
  g.setFont(getHeaderFont());
  Color cachePaint = new Color(153, 153, 153);
  g.setColor(cachePaint);

  double startColoumnOffset = 0;
  // Column x positions accumulate: the label column from 0, then calculated, actual and delta,
  // each placed at the sum of the widths before it.
  double labelWidth = calculatePreferredColumnWidth(0);
  startColoumnOffset += labelWidth;
  // Header captions wrap at the page width, not the column width.
  ArrayList colHdrLines = getCellLines(lex.getText("calculatedCost"), getHeaderFontMetrics(), pageWidth);
  double calculatedColumnWidth = calculatePreferredColumnWidth(1);
  for (int i = 0; i < colHdrLines.size(); i++)
  {
    String headerStr = (String)colHdrLines.get(i);
    int twidth = getHeaderFontMetrics().stringWidth(headerStr);
    // Centered within the column: a 50-pixel caption in an 80-pixel column starting at 100 begins
    // at x 115.
    int twidth2 = (int)(startColoumnOffset + calculatedColumnWidth / 2.0 - twidth / 2);
    // headerHeightOffset is not advanced inside the loop; the (i + 1) factor stacks the caption
    // lines.
    int theight = headerHeightOffset + padding + (i + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
    if (theight > pageFormat.getImageableHeight())
    {
      currentPage++;
      // A break resets the header top to 0, and the later columns and the rows use the moved
      // value.
      headerHeightOffset = 0;
      theight = headerHeightOffset + padding + (i + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
    }
    if (currentPage == pageIndex)
    {
      g.drawString(headerStr, twidth2, theight);
    }
  }
    
  // Actual column starts where the calculated column ends.
  startColoumnOffset += calculatedColumnWidth;
  colHdrLines = getCellLines(lex.getText("actualCost"), getHeaderFontMetrics(), pageWidth);
  double actualColumnWidth = calculatePreferredColumnWidth(2);
  for (int i = 0; i < colHdrLines.size(); i++)
  {
    String headerStr = (String)colHdrLines.get(i);
    int twidth = getHeaderFontMetrics().stringWidth(headerStr);
    // Centered in the same way as the calculated caption.
    int twidth2 = (int)(startColoumnOffset + actualColumnWidth / 2.0 - twidth / 2);
    int theight = headerHeightOffset + padding + (i + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
    if (theight > pageFormat.getImageableHeight())
    {
      currentPage++;
      headerHeightOffset = 0;
      theight = headerHeightOffset + padding + (i + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
    }
    if (currentPage == pageIndex)
    {
      g.drawString(headerStr, twidth2, theight);
    }
  }
    
  // Delta column follows the actual column.
  startColoumnOffset += actualColumnWidth;
  colHdrLines = getCellLines(lex.getText("deltaCost"), getHeaderFontMetrics(), pageWidth);
  double deltaColumnWidth = calculatePreferredColumnWidth(3);
  for (int i = 0; i < colHdrLines.size(); i++)
  {
    String headerStr = (String)colHdrLines.get(i);
    int twidth = getHeaderFontMetrics().stringWidth(headerStr);
    // Centered in the same way.
    int twidth2 = (int)(startColoumnOffset + deltaColumnWidth / 2.0 - twidth / 2);
    int theight = headerHeightOffset + padding + (i + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
    if (theight > pageFormat.getImageableHeight())
    {
      currentPage++;
      headerHeightOffset = 0;
      theight = headerHeightOffset + padding + (i + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
    }
    if (currentPage == pageIndex)
    {
      g.drawString(headerStr, twidth2, theight);
    }
  }
  //the rows start below the (possibly moved) header
  heightOffset = headerHeightOffset + (padding + getHeaderFontMetrics().getHeight());
  
  //set up the foreground color
  g.setColor(Color.black);
  // Row cells use the black cell font.
  g.setFont(getCellFont());
  
  //Set the value format
  DecimalFormat costFormatter = new DecimalFormat(lex.getText("costValueFormat"));
  
  // Cells of a row start at the same heightOffset; rowHeight tracks the tallest cell as its line
  // count times the line height plus 7, and heightOffset advances by it after the row.
  for (int i = 0; i < reportRows.length; i++)
  {
    int rowHeight = 0;
    //print the text label for this column
    double xOffSet = 0;
    //
    //Draw the raw detail name
    //
    maxWidth = (int)(labelWidth - padding - padding - bGap);
    // Same caption rule as the grid, with the rate prefix for rows without cost columns.
    String displayName;
    if (reportRows[i].getShowCostColumns())
    {
      displayName = reportRows[i].getDisplayName(lex);
    }
    else
    {
      displayName = lex.getText("rate") + "  " + reportRows[i].getDisplayName(lex);
    }
    
    // maxWidth is the column width minus the 7-pixel margin, so wrapping happens inside the cell.
    ArrayList detailTextLineList = getCellLines(displayName, getCellFontMetrics(), maxWidth);
    for (int n = 0; n < detailTextLineList.size(); n++)
    {
      String line = (String)detailTextLineList.get(n);
      int twidth = getCellFontMetrics().stringWidth(line);
      // Labels are left-aligned at the padding.
      int twidth2 = (int)(xOffSet + padding);
      int theight = heightOffset + padding + (n + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();

      // A break inside a cell resets heightOffset to 0, and the remaining cells of the row use
      // that new offset.
      if (theight > pageFormat.getImageableHeight())
      {
        currentPage++;
        heightOffset = 0;
        theight = heightOffset + padding + (n + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
      }
      if (currentPage == pageIndex)
      {
        g.drawString(line, twidth2, theight);
      }
    }
    
    //Allocate space for the label height;
    rowHeight = Math.max(getCellFontMetrics().getHeight() * detailTextLineList.size() + padding + padding + bGap, rowHeight);
    
    //Add the report row label width
    xOffSet += labelWidth;
    
    //
    //Draw the Calculated cost
    //
    if (reportRows[i].getShowCostColumns())
    {
      // Only rows with cost columns print the three values; others print just the label.
      maxWidth = (int)(calculatedColumnWidth - padding - padding - bGap);
      double calcCost = reportRows[i].getCalculatedCost();
      String calcCostString = costFormatter.format(calcCost);
      detailTextLineList = getCellLines(calcCostString, getCellFontMetrics(), maxWidth);
      for (int n = 0; n < detailTextLineList.size(); n++)
      {
        String line = (String)detailTextLineList.get(n);
        int twidth = getCellFontMetrics().stringWidth(line);
        // Values are right-aligned: x = column start + width - padding - text width, so a 40-pixel
        // value in an 80-pixel column at 150 starts at 187.
        int twidth2 = (int)(xOffSet + calculatedColumnWidth - padding - twidth);
        int theight = heightOffset + padding + (n + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
      
        if (theight > pageFormat.getImageableHeight())
        {
          currentPage++;
          heightOffset = 0;
          theight = heightOffset + padding + (n + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
        }
        if (currentPage == pageIndex)
        {
          g.drawString(line, twidth2, theight);
        }
      }
      //Readjust the row height if we need to expand
      rowHeight = Math.max(getCellFontMetrics().getHeight() * detailTextLineList.size() + padding + padding + bGap, rowHeight);
      
      // Actual column starts after the calculated one.
      xOffSet += calculatedColumnWidth;
      
      //
      //Draw the "Actual Cost"
      //
      maxWidth = (int) (actualColumnWidth - padding - padding - bGap);
      // Actual cost read the same way as on screen.
      double actCost = reportRows[i].getActualCost(false, 1.0);
      String actCostString = costFormatter.format(actCost);
      detailTextLineList = getCellLines(actCostString, getCellFontMetrics(), maxWidth);
      for (int n = 0; n < detailTextLineList.size(); n++)
      {
        String line = (String)detailTextLineList.get(n);
        int twidth = getCellFontMetrics().stringWidth(line);
        // Right-aligned like the calculated value.
        int twidth2 = (int)(xOffSet + actualColumnWidth - padding - twidth);
        int theight = heightOffset + padding + (n + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
          
        if (theight > pageFormat.getImageableHeight())
        {
          currentPage++;
          heightOffset = 0;
          theight = heightOffset + padding + (n + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
        }
        if (currentPage == pageIndex)
        {
          g.drawString(line, twidth2, theight);
        }
      }
      //Readjust the row height if we need to expand
      rowHeight = Math.max(getCellFontMetrics().getHeight() * detailTextLineList.size() + padding + padding + bGap, rowHeight);
      
      // Delta column starts after the actual one.
      xOffSet += actualColumnWidth;
      
      //
      //Draw the "Delta Cost"
      //
      maxWidth = (int) (deltaColumnWidth - padding - padding - bGap);
      // Delta read the same way as on screen.
      double delCost = reportRows[i].getDeltaCost(false, 1.0);
      String delCostString = costFormatter.format(delCost);
      detailTextLineList = getCellLines(delCostString, getCellFontMetrics(), maxWidth);
      for (int n = 0; n < detailTextLineList.size(); n++)
      {
        String line = (String)detailTextLineList.get(n);
        int twidth = getCellFontMetrics().stringWidth(line);
        // Right-aligned like the other values.
        int twidth2 = (int)(xOffSet + deltaColumnWidth - padding - twidth);
        int theight = heightOffset + padding + (n + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
          
        if (theight > pageFormat.getImageableHeight())
        {
          currentPage++;
          heightOffset = 0;
          theight = heightOffset + padding + (n + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
        }
        if (currentPage == pageIndex)
        {
          g.drawString(line, twidth2, theight);
        }
      }
      //Readjust the row height if we need to expand
      rowHeight = Math.max(getCellFontMetrics().getHeight() * detailTextLineList.size() + padding + padding + bGap, rowHeight);
    }
    
    //Increment up the Y position for the current row
    heightOffset += rowHeight;
  }
  
  
  //////
  //Print out the Miscellaneous Costs
  //////
  //Print the label
  g.setColor(cachePaint);
  // Misc caption in the grey header font in the label column.
  g.setFont(getHeaderFont());
  // Height of the misc row, computed like a report row.
  int miscHeight = 0;
  maxWidth = (int)(labelWidth - padding - padding - bGap);
  
  double xOffSet = 0;
  // Wraps within the label column.
  ArrayList miscTextLineList = getCellLines(lex.getText("miscCost"), getHeaderFontMetrics(), maxWidth);
  for (int n = 0; n < miscTextLineList.size(); n++)
  {
    String line = (String)miscTextLineList.get(n);
    int twidth = getHeaderFontMetrics().stringWidth(line);
    int twidth2 = (int)(xOffSet + padding);
    int theight = heightOffset + padding + (n + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
    // Same page-break rule as the rows.
    if (theight > pageFormat.getImageableHeight())
    {
      currentPage++;
      heightOffset = 0;
      theight = heightOffset + padding + (n + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
    }
    if (currentPage == pageIndex)
    {
    g.drawString(line, twidth2, theight);
    }
  }
  //Allocate space for the label height;
  miscHeight = Math.max(getHeaderFontMetrics().getHeight() * miscTextLineList.size() + padding + padding + bGap, miscHeight);

  //Set up the foreground color
  g.setColor(Color.black);
  // Misc value uses the black cell font.
  g.setFont(getCellFont());

  //Add the report row label width
  xOffSet += labelWidth;
  
  //
  //Skip the Calculated cost column
  //

   xOffSet += calculatedColumnWidth;

  //
  //Draw the "Actual Cost"
  //
  maxWidth = (int) (actualColumnWidth - padding - padding - bGap);
  // Misc cost goes in the actual column; calculatePreferredColumnWidth sized that column to fit
  // it.
  double miscCost = currentSelectedReconciliation.getMiscCost(false, 1.0);
  String miscCostString = costFormatter.format(miscCost);
  miscTextLineList = getCellLines(miscCostString, getCellFontMetrics(), maxWidth);
  for (int n = 0; n < miscTextLineList.size(); n++)
  {
    String line = (String)miscTextLineList.get(n);
    int twidth = getCellFontMetrics().stringWidth(line);
    // Right-aligned in the actual column.
    int twidth2 = (int)(xOffSet + actualColumnWidth - padding - twidth);
    int theight = heightOffset + padding + (n + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
    if (theight > pageFormat.getImageableHeight())
    {
      currentPage++;
      heightOffset = 0;
      theight = heightOffset + padding + (n + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
    }
    if (currentPage == pageIndex)
    {
      g.drawString(line, twidth2, theight);
    }
  }
  //Readjust the row height if we need to expand
  miscHeight = Math.max(getCellFontMetrics().getHeight() * miscTextLineList.size() + padding + padding + bGap, miscHeight);
  // Totals start below the misc row.
  heightOffset += miscHeight;
      
  ///////////
  //Print out the Totals
  ///////////
  //Print the label
  g.setColor(cachePaint);
  // Totals caption in the grey header font.
  g.setFont(getHeaderFont());
  int totalHeight = 0;
  maxWidth = (int)(labelWidth - padding - padding - bGap);
  
  xOffSet = 0;
  // Wraps within the label column.
  ArrayList totalTextLineList = getCellLines(lex.getText("totals"), getHeaderFontMetrics(), maxWidth);
  for (int n = 0; n < totalTextLineList.size(); n++)
  {
    String line = (String)totalTextLineList.get(n);
    int twidth = getHeaderFontMetrics().stringWidth(line);
    int twidth2 = (int)(xOffSet + padding);
    int theight = heightOffset + padding + (n + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();

    // Same page-break rule as above.
    if (theight > pageFormat.getImageableHeight())
    {
      currentPage++;
      heightOffset = 0;
      theight = heightOffset + padding + (n + 1) * getHeaderFontMetrics().getHeight() - getHeaderFontMetrics().getDescent();
    }
    if (currentPage == pageIndex)
    {
      g.drawString(line, twidth2, theight);
    }
  }
  //Allocate space for the label height;
  totalHeight = Math.max(getHeaderFontMetrics().getHeight() * totalTextLineList.size() + padding + padding + bGap, totalHeight);

  //Set up the foreground color
  g.setColor(Color.black);
  // Total values in the black cell font.
  g.setFont(getCellFont());
  
  //Add the report row label width
  xOffSet += labelWidth;
  
  //
  //Draw the Calculated cost
  //
  maxWidth = (int)(calculatedColumnWidth - padding - padding - bGap);
  // Calculated total from the report, right-aligned in its column.
  double totalCalcCost = currentSelectedReconciliation.getTotalCalculatedCost();
  ArrayList totalCostTextLineList = getCellLines(costFormatter.format(totalCalcCost), getCellFontMetrics(), maxWidth);
  for (int n = 0; n < totalCostTextLineList.size(); n++)
  {
    String line = (String)totalCostTextLineList.get(n);
    int twidth = getCellFontMetrics().stringWidth(line);
    // Right-aligned like the row values.
    int twidth2 = (int)(xOffSet + calculatedColumnWidth - padding - twidth);
    int theight = heightOffset + padding + (n + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
    if (theight > pageFormat.getImageableHeight())
    {
      currentPage++;
      heightOffset = 0;
      theight = heightOffset + padding + (n + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
    }
    if (currentPage == pageIndex)
    {
      g.drawString(line, twidth2, theight);
    }
  }
  //Readjust the row height if we need to expand
  totalHeight = Math.max(getCellFontMetrics().getHeight() * totalCostTextLineList.size() + padding + padding + bGap, totalHeight);
      
  // Actual column starts after the calculated one.
  xOffSet += calculatedColumnWidth;
  
  //
  //Draw the "Actual Cost"
  //
  maxWidth = (int) (actualColumnWidth - padding - padding - bGap);
  // Actual total from the report.
  double totalActCost = currentSelectedReconciliation.getTotalActualCost(false, 1.0);
  totalCostTextLineList = getCellLines(costFormatter.format(totalActCost), getCellFontMetrics(), maxWidth);
  for (int n = 0; n < totalCostTextLineList.size(); n++)
  {
    String line = (String)totalCostTextLineList.get(n);
    int twidth = getCellFontMetrics().stringWidth(line);
    // Right-aligned in the actual column.
    int twidth2 = (int)(xOffSet + actualColumnWidth - padding - twidth);
    int theight = heightOffset + padding + (n + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
    if (theight > pageFormat.getImageableHeight())
    {
      currentPage++;
      heightOffset = 0;
      theight = heightOffset + padding + (n + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
    }
    if (currentPage == pageIndex)
    {
      g.drawString(line, twidth2, theight);
    }
  }
  //Readjust the row height if we need to expand
  totalHeight = Math.max(getCellFontMetrics().getHeight() * totalCostTextLineList.size() + padding + padding + bGap, totalHeight);
      
  // Delta column starts after the actual one.
  xOffSet += actualColumnWidth;
  
  //
  //Draw the "Delta Cost"
  //
  maxWidth = (int) (deltaColumnWidth - padding - padding - bGap);
  // Delta total from the report.
  double totalDeltaCost = currentSelectedReconciliation.getTotalDeltaCost(false, 1.0);
  totalCostTextLineList = getCellLines(costFormatter.format(totalDeltaCost), getCellFontMetrics(), maxWidth);
  for (int n = 0; n < totalCostTextLineList.size(); n++)
  {
    String line = (String)totalCostTextLineList.get(n);
    int twidth = getCellFontMetrics().stringWidth(line);
    // Right-aligned in the delta column.
    int twidth2 = (int)(xOffSet + deltaColumnWidth - padding - twidth);
    int theight = heightOffset + padding + (n + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
    if (theight > pageFormat.getImageableHeight())
    {
      currentPage++;
      heightOffset = 0;
      theight = heightOffset + padding + (n + 1) * getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
    }
    if (currentPage == pageIndex)
    {
      g.drawString(line, twidth2, theight);
    }
  }
  //Readjust the row height if we need to expand
  totalHeight = Math.max(getCellFontMetrics().getHeight() * totalCostTextLineList.size() + padding + padding + bGap, totalHeight);

  // Leaves a blank subtitle-height gap before the notes.
  heightOffset += totalHeight + (padding + getSubtitleFontMetrics().getHeight());
  //Print out the Notes label
  ReconciliationNote[] notes = currentSelectedReconciliation.getReconciliationNotes();
  // Notes print only when the report has at least one.
  if (notes != null && notes.length > 0)
  {
    g.setFont(getSubtitleFont());
    // Same heading text as the notes dialog title.
    labelName = 
      getParentApplication().getBillPeriodString() + " " +
      lex.getText("notesFor") + " " + 
      getParentApplication().getMeterString();
    // Heading wraps at the page width and is centered like the title.
    labelNameList = getCellLines(labelName, getSubtitleFontMetrics(), pageWidth);
    for (int i = 0; i < labelNameList.size(); i++)
    {
      String lineName = (String)labelNameList.get(i);
      int twidth = getSubtitleFontMetrics().stringWidth(lineName);
      int twidth2 = pageWidth / 2 - twidth / 2;
      int theight = heightOffset + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent();
      // Same page-break rule as the other headings.
      if (theight > pageFormat.getImageableHeight())
      {
        currentPage++;
        heightOffset = 0;
        theight = heightOffset + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent();
      }
      if (currentPage == pageIndex)
      {
        g.drawString(lineName, twidth2 , theight);
      }
      heightOffset += padding + getSubtitleFontMetrics().getHeight();
    }
    // Note text uses the cell font.
    g.setFont(getCellFont());
    for (int i = 0; i < notes.length; i++)
    {
      // Each note's display string wraps at the full page width and starts at the left padding.
      ArrayList noteArrayList = getCellLines(notes[i].toDisplayString(lex), getCellFontMetrics(), pageWidth);
      for (int n = 0; n < noteArrayList.size(); n++)
      {
        String line = (String)noteArrayList.get(n);
        int twidth = getCellFontMetrics().stringWidth(line);
        int twidth2 = padding;
        int theight = heightOffset + getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
        // A note can continue on the next page line by line.
        if (theight > pageFormat.getImageableHeight())
        {
          currentPage++;
          heightOffset = 0;
          theight = heightOffset + getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();
        }
        if (currentPage == pageIndex)
        {
          g.drawString(line, twidth2 , theight);
        }
        // Moves down one line plus padding.
        heightOffset += padding + getCellFontMetrics().getHeight();
      }
      // Extra blank line between notes.
      heightOffset += padding + getCellFontMetrics().getHeight();
    }
  }
  
  // Layout ended before pageIndex, so that page does not exist; when layout ends on page 1,
  // indexes 0 and 1 exist and index 2 does not.
  if (currentPage < pageIndex)
  {
    return NO_SUCH_PAGE;
  }
  else
  {
    return PAGE_EXISTS;
  }
}  
 
}

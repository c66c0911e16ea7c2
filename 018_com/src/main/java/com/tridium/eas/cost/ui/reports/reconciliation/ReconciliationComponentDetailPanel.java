/*
 * Shows the detail view for a bill reconciliation report using a three-card CardLayout. One card
 * is an empty titled placeholder, one is a scrolling detail of a single ReconciliationRow, and one
 * is a pie chart with a table of cost contributors. setReconciliationRowEditorValue drives the
 * detail card: it rebuilds the choice hierarchy navigator, then the row editor, then hands the
 * unwrapped rate component to a read-only RateScheduleDetailPanel. The row editor shows cost
 * figures and component configuration for component rows, or rate and rate-link data for rate
 * rows. setContributionChartEditorValue instead switches to the chart card and fills the shared
 * chart model and table from a BillReconciliationSeries. Clicking a navigator label feeds a
 * matched or newly built row back into setReconciliationRowEditorValue, and lastSelectedLabel
 * records the current label so hover styling leaves it alone.
 */
package com.tridium.eas.cost.ui.reports.reconciliation;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Meter;
import com.tridium.eas.cost.rate.Rate;
import com.tridium.eas.cost.rate.RateHistory;
import com.tridium.eas.cost.rate.RateLink;
import com.tridium.eas.cost.rate.components.ChoiceComponent;
import com.tridium.eas.cost.rate.components.ChoiceComponentChild;
import com.tridium.eas.cost.rate.components.CombinationPercentageFee;
import com.tridium.eas.cost.rate.components.CustomRateComponent;
import com.tridium.eas.cost.rate.components.DemandCharge;
import com.tridium.eas.cost.rate.components.FixedFee;
import com.tridium.eas.cost.rate.components.FlatFeePerUnit;
import com.tridium.eas.cost.rate.components.HistoricalRatchet;
import com.tridium.eas.cost.rate.components.Ratchet;
import com.tridium.eas.cost.rate.components.RateComponent;
import com.tridium.eas.cost.rate.components.ScheduledDemandCharge;
import com.tridium.eas.cost.rate.components.ScheduledFeePerUnit;
import com.tridium.eas.cost.report.ReconciliationReport;
import com.tridium.eas.cost.report.ReconciliationRow;
import com.tridium.eas.cost.ui.EasCostClient;
import com.tridium.eas.cost.ui.EasHotLink;
import com.tridium.eas.cost.ui.RateScheduleDetailPanel;
import com.tridium.eas.cost.ui.RateScheduleParentPanel;
import com.tridium.eas.cost.util.CostTimeUtil;
import com.tridium.eas.ui.chart.Chart;
import com.tridium.eas.ui.chart.ChartModel;
import com.tridium.eas.ui.chart.DefaultPieConfig;
import com.tridium.eas.ui.widgets.CheckList;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

/**
 * Panel for the details of the Bill Reconciliation charges/credits detail panel.
 */
public class ReconciliationComponentDetailPanel
  extends JPanel
  implements RateScheduleParentPanel
{
////////////////////////////////////////////////////////////////
// Members
////////////////////////////////////////////////////////////////
  private ReconciliationRow             currentReconciliationRow = null;
  /**
   * Read-only rate schedule view created in buildRateSchedulesPanel. It must exist before
   * setReconciliationRowEditorValue first runs, because that method forwards a component to it on
   * every call, including a null one.
   */
  private RateScheduleDetailPanel       rateScheduleDetails = null;
  /**
   * Owning panel. It supplies the session, the selected meter, the selected report, the resource
   * manager and the applet used by the builders and by the click handler.
   */
  private BillReconciliationDetailPanel parentPanel = null;
  private Lexicon lex;

  /**
   * Switches between the cards named "show", "hide" and "chart". The names passed to show must
   * match the names used when the cards are added in the constructor.
   */
  private CardLayout layout = null;

  /**
   * rateComponentPanel and choiceComponentPanel are emptied and refilled on each row change.
   * chartPanel only holds the split pane and is not rebuilt.
   */
  private JPanel          rateComponentPanel, choiceComponentPanel, chartPanel;
  /**
   * Created once; buildChart changes only its title and the series held by the shared model.
   */
  private Chart           chart = null;
  /**
   * Lists the same series as the chart. It keeps its previous series when a report yields no
   * values.
   */
  private BillReconciliationTable table = null;
  /**
   * A single model reused for every chart; buildChart swaps its series instead of creating a new
   * model.
   */
  private ChartModel      model = null;
  /**
   * Chart on top and table below; the divider position is set once, on the first buildChart call.
   */
  private JSplitPane      detailSplit;
  /**
   * Stays true until the first buildChart call places the divider at 40 percent. Later calls leave
   * the divider wherever the user dragged it.
   */
  private boolean         firstLoad = true;
  /**
   * The navigator label drawn with the red lowered border. The mouse adapter ignores presses and
   * hover on it, so the selection mark is not overwritten. buildChoiceRowEditor replaces it
   * whenever it draws a selected label.
   */
  private JLabel          lastSelectedLabel = null;

  /**
   * Contribution types passed to setContributionChartEditorValue and on to
   * BillReconciliationSeries. buildChart picks the chart title from them and leaves the title
   * unchanged for any other int.
   */
  public static final int CALCULATED_COST = 0;
  public static final int ACTUAL_COST     = 1;
  public static final int DELTA_COST      = 2;

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  protected ReconciliationComponentDetailPanel(BillReconciliationDetailPanel parentPanel, Lexicon lex)
  {
    // Builds all three cards once; afterwards only their contents change. The order matters:
    // buildRateSchedulesPanel must run before the closing setReconciliationRowEditorValue(null),
    // which calls into rateScheduleDetails and leaves the "hide" card showing.
    this.lex = lex;
    this.parentPanel = parentPanel;

    layout = new CardLayout();
    setLayout(layout);

    // Detail card: the choice navigator and row editor are stacked in the north and the rate
    // schedule details sit in the center. All of it is inside one scroll pane, so long editors
    // scroll as a unit.
    JPanel panel  = new JPanel(new BorderLayout(), false);
    add("show",  new JScrollPane(panel));

    // Placeholder card shown whenever there is no row and no report to display.
    JPanel hidePanel = new JPanel(new BorderLayout(), false);
    hidePanel.setBorder(BorderFactory.createTitledBorder(lex.getText("billDetails"))); //$NON-NLS-1$
    add("hide", hidePanel);

    // Chart card; its content is filled in by buildChart.
    JPanel chartCardPanel = new JPanel(new BorderLayout(), false);
    add("chart", chartCardPanel); //$NON-NLS-1$

    // Add choice configuration details to panel
    rateComponentPanel   = new JPanel(new BorderLayout(), false);
    // The navigator sits above the row editor, so choice context appears before the figures it
    // applies to.
    choiceComponentPanel = new JPanel(new BorderLayout(), false);
    JPanel editorPanel   = new JPanel(new BorderLayout(), false);
    editorPanel.add(choiceComponentPanel, "North");
    editorPanel.add(rateComponentPanel,   "Center");
    panel.add(editorPanel,       "North");

    // Add rate schedule details to panel
    panel.add(buildRateSchedulesPanel(), "Center");

    // Add chart
    chartPanel = new JPanel(new BorderLayout(), false);
    chartCardPanel.add(chartPanel, "Center");

    // Set up chart details
    chart = new Chart(lex);
    chart.setTitle(lex.getText("reconcileContribution")); //$NON-NLS-1$
    // A pie chart has no axes, so axis drawing is turned off.
    chart.setDefaultUsesAxes(false);
    model = new ChartModel();
    chart.setModel(model);

    model.setTitle(lex.getText("reconcileContribution")); //$NON-NLS-1$
    // Table below the chart; it receives the same series object as the chart model.
    table = new BillReconciliationTable(lex);

    // Put chart into split pane
    detailSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    detailSplit.setTopComponent(chart);
    detailSplit.setBottomComponent(new JScrollPane(table));
    chartPanel.add(detailSplit, "Center");

    // Show the empty view
    setReconciliationRowEditorValue(null);
  }

////////////////////////////////////////////////////////////////
// Build Methods
////////////////////////////////////////////////////////////////

  /**
   * Build Bill Reconciliation row editor
   */
  private void buildRowEditor(ReconciliationRow row)
  {
    // Clear existing data
    rateComponentPanel.removeAll();

    // Rebuilds the row editor from scratch as a two-column GridBag of label/value pairs. Rows with
    // cost columns describe a single rate component. Other rows describe a whole rate, which is
    // looked up by the row name. The border title tells the user which of the two views is shown.
    if (row.getShowCostColumns())
    {
      rateComponentPanel.setBorder(BorderFactory.createTitledBorder(lex.getText("rateComponentDetails"))); //$NON-NLS-1$
    }
    else
    {
      rateComponentPanel.setBorder(BorderFactory.createTitledBorder(lex.getText("rateDetails"))); //$NON-NLS-1$
    }
    
    // A fresh grid each time, so rows left over from a previously shown row cannot remain.
    JPanel panel = new JPanel(new GridBagLayout(), false);

    GridBagConstraints con = new GridBagConstraints();

    // y is the next free grid row. Each pair sets con.gridy from y before incrementing it, so
    // pairs land on rows 0, 1, 2 and so on.
    int y = 0; // Define row position of component
    con.gridy = y++;
    con.weighty = 0.0;
    con.insets = new Insets(3, 3, 3, 6);

    // Build display
    con.gridx = 0;
    // Column 0 keeps its natural width and column 1 takes all extra width, so the right-aligned
    // values line up at the right edge.
    con.weightx = 0.0;
    con.fill = GridBagConstraints.NONE;
    con.gridwidth = 1;
    con.anchor = GridBagConstraints.WEST;
    panel.add(new JLabel(lex.getText("name")), con); //$NON-NLS-1$

    con.gridx = 1;
    con.weightx = 1.0;
    con.fill = GridBagConstraints.HORIZONTAL;
    con.gridwidth = 1;
    // Text is set later to the component name, the rate name, or an error text when the rate
    // cannot be found.
    JLabel nameLabel = new JLabel();
    nameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    panel.add(nameLabel, con);

    if (row.getShowCostColumns())
    {
      // Currency unit text plus a space, prefixed to each of the three cost values so each reads
      // as unit, space, formatted amount.
      String tempCurrency = row.getCurrency().toString() + " "; //$NON-NLS-1$
      RateComponent tempRateComponent = row.getRateComponent();
      // A choice child only wraps the real component. Unwrapping here means the name and the
      // type-specific rows below come from the wrapped component, while the three cost figures
      // still come from the row itself.
      if (tempRateComponent instanceof ChoiceComponentChild)
      {
        tempRateComponent = ((ChoiceComponentChild)tempRateComponent).getRateComponent();
      }
      nameLabel.setText(tempRateComponent.getName());

      con.gridy = y++;
      con.gridx = 0;
      con.weightx = 0.0;
      con.fill = GridBagConstraints.NONE;
      con.gridwidth = 1;
      con.anchor = GridBagConstraints.WEST;
      panel.add(new JLabel(lex.getText("calculatedCost")), con); //$NON-NLS-1$

      con.gridx = 1;
      con.weightx = 1.0;
      con.fill = GridBagConstraints.HORIZONTAL;
      con.gridwidth = 1;
      // The cost pattern comes from the lexicon, so its precision follows the active language
      // resources.
      DecimalFormat costFormat = new DecimalFormat(lex.getText("costValueFormat")); //$NON-NLS-1$
      JLabel calcCostLabel = new JLabel(tempCurrency + costFormat.format(row.getCalculatedCost()), SwingConstants.RIGHT);
      panel.add(calcCostLabel, con);

      con.gridy = y++;
      con.gridx = 0;
      con.weightx = 0.0;
      con.fill = GridBagConstraints.NONE;
      con.gridwidth = 1;
      con.anchor = GridBagConstraints.WEST;
      panel.add(new JLabel(lex.getText("actualCost")), con); //$NON-NLS-1$

      con.gridx = 1;
      con.weightx = 1.0;
      con.fill = GridBagConstraints.HORIZONTAL;
      con.gridwidth = 1;
      JLabel actualCostLabel = new JLabel(tempCurrency + costFormat.format(row.getActualCost(false, 1.0)), SwingConstants.RIGHT);
      panel.add(actualCostLabel, con);

      con.gridy = y++;
      con.gridx = 0;
      con.weightx = 0.0;
      con.fill = GridBagConstraints.NONE;
      con.gridwidth = 1;
      con.anchor = GridBagConstraints.WEST;
      panel.add(new JLabel(lex.getText("deltaCost")), con); //$NON-NLS-1$

      con.gridx = 1;
      con.weightx = 1.0;
      con.fill = GridBagConstraints.HORIZONTAL;
      con.gridwidth = 1;
      JLabel deltaCostLabel = new JLabel(tempCurrency + costFormat.format(row.getDeltaCost(false, 1.0)), SwingConstants.RIGHT);
      panel.add(deltaCostLabel, con);

      // The units block appears only for flat-fee-per-unit components. The scheduled variant adds
      // pre- and post-transition units beneath it, but only when it also passes this
      // FlatFeePerUnit test.
      if (tempRateComponent instanceof FlatFeePerUnit)
      {
        con.gridy = y++;
        con.gridx = 0;
        con.weightx = 0.0;
        con.fill = GridBagConstraints.NONE;
        con.gridwidth = 1;
        con.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(lex.getText("calculatedUnits")), con); //$NON-NLS-1$

        con.gridx = 1;
        con.weightx = 1.0;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.gridwidth = 1;
        DecimalFormat extendedCostFormat = costFormat;
        // Values strictly between 0 and 0.01 switch to the extended pattern; for example, 0.004
        // units does. Exactly 0.0, negative values, and 0.01 or more keep the normal cost pattern.
        if (((FlatFeePerUnit)tempRateComponent).getCalculatedUnits() > 0.0 && ((FlatFeePerUnit)tempRateComponent).getCalculatedUnits() < 0.01)
        {
          extendedCostFormat = new DecimalFormat(lex.getText("extendedCostValueFormat")); //$NON-NLS-1$
        }
        String unitsPrefix = extendedCostFormat.format(((FlatFeePerUnit)tempRateComponent).getCalculatedUnits());
        // Unit text shared by the calculated, pre-transition and post-transition unit rows.
        String units = row.getUnits().toString();
        JLabel unitsLabel = new JLabel(unitsPrefix + " " + units, SwingConstants.RIGHT); //$NON-NLS-1$
        panel.add(unitsLabel, con);

        if (tempRateComponent instanceof ScheduledFeePerUnit)
        {
          con.gridy = y++;
          con.gridx = 0;
          con.weightx = 0.0;
          con.fill = GridBagConstraints.NONE;
          con.gridwidth = 1;
          con.anchor = GridBagConstraints.WEST;
          panel.add(new JLabel(lex.getText("preTransitionUnits")), con); //$NON-NLS-1$

          con.gridx = 1;
          con.weightx = 1.0;
          con.fill = GridBagConstraints.HORIZONTAL;
          con.gridwidth = 1;
          // Reset to the normal pattern before each test, so a small calculated value does not
          // carry the extended pattern into this row.
          extendedCostFormat = costFormat;
          if (((ScheduledFeePerUnit)tempRateComponent).getPreTransitionUnits() > 0.0 && ((ScheduledFeePerUnit)tempRateComponent).getPreTransitionUnits() < 0.01)
          {
            extendedCostFormat = new DecimalFormat(lex.getText("extendedCostValueFormat")); //$NON-NLS-1$
          }
          unitsPrefix = extendedCostFormat.format(((ScheduledFeePerUnit)tempRateComponent).getPreTransitionUnits());
          JLabel preUnitsLabel = new JLabel(unitsPrefix + " " + units, SwingConstants.RIGHT); //$NON-NLS-1$
          panel.add(preUnitsLabel, con);

          con.gridy = y++;
          con.gridx = 0;
          con.weightx = 0.0;
          con.fill = GridBagConstraints.NONE;
          con.gridwidth = 1;
          con.anchor = GridBagConstraints.WEST;
          panel.add(new JLabel(lex.getText("postTransitionUnits")), con); //$NON-NLS-1$

          con.gridx = 1;
          con.weightx = 1.0;
          con.fill = GridBagConstraints.HORIZONTAL;
          con.gridwidth = 1;
          // Same reset and threshold for the post-transition value, judged independently of the
          // two rows above.
          extendedCostFormat = costFormat;
          if (((ScheduledFeePerUnit)tempRateComponent).getPostTransitionUnits() > 0.0 && ((ScheduledFeePerUnit)tempRateComponent).getPostTransitionUnits() < 0.01)
          {
            extendedCostFormat = new DecimalFormat(lex.getText("extendedCostValueFormat")); //$NON-NLS-1$
          }
          unitsPrefix = extendedCostFormat.format(((ScheduledFeePerUnit)tempRateComponent).getPostTransitionUnits());
          JLabel postUnitsLabel = new JLabel(unitsPrefix + " " + units, SwingConstants.RIGHT); //$NON-NLS-1$
          panel.add(postUnitsLabel, con);
        }
      }

      // Demand charges show their peak time in the component's own time zone, using the lexicon's
      // language with no country.
      if (tempRateComponent instanceof DemandCharge)
      {
        con.gridy = y++;
        con.gridx = 0;
        con.weightx = 0.0;
        con.fill = GridBagConstraints.NONE;
        con.gridwidth = 1;
        con.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(lex.getText("peakTime")), con); //$NON-NLS-1$

        con.gridx = 1;
        con.weightx = 1.0;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.gridwidth = 1;
        SimpleDateFormat dateFormat = new SimpleDateFormat(lex.getText("peakTimeFormat"), new Locale(lex.language, "")); //$NON-NLS-1$ //$NON-NLS-2$
        dateFormat.setTimeZone((TimeZone)tempRateComponent.getTimeZone().tzSupport());
        // The peak time is used as epoch milliseconds for the Date passed to the formatter.
        JLabel peakLabel = new JLabel(dateFormat.format(new Date(((DemandCharge)tempRateComponent).getPeakTime())), SwingConstants.RIGHT);
        panel.add(peakLabel, con);
      }

      // Ratchets get the same peak-time row, built in the same way from their own peak time.
      if (tempRateComponent instanceof Ratchet)
      {
        con.gridy = y++;
        con.gridx = 0;
        con.weightx = 0.0;
        con.fill = GridBagConstraints.NONE;
        con.gridwidth = 1;
        con.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(lex.getText("peakTime")), con); //$NON-NLS-1$

        con.gridx = 1;
        con.weightx = 1.0;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.gridwidth = 1;
        SimpleDateFormat dateFormat = new SimpleDateFormat(lex.getText("peakTimeFormat"), new Locale(lex.language, "")); //$NON-NLS-1$ //$NON-NLS-2$
        dateFormat.setTimeZone((TimeZone)tempRateComponent.getTimeZone().tzSupport());
        JLabel peakLabel = new JLabel(dateFormat.format(new Date(((Ratchet)tempRateComponent).getPeakTime())), SwingConstants.RIGHT);
        panel.add(peakLabel, con);
      }

      // Custom components add their own rows and receive the panel, the shared constraints and the
      // lexicon. The rows below are placed from whatever con.gridy the component leaves behind,
      // not from y.
      if (tempRateComponent instanceof CustomRateComponent)
      {
        con.gridy = y++;
        ((CustomRateComponent)tempRateComponent).buildReconciliationDetails(row, panel, con, lex);
      }

      // Vertical Glue, continuing from the row the constraints point at
      int nextRow = con.gridy;
      con.gridy = nextRow++;
      con.gridx = 0;
      con.weightx = 0.0;
      con.fill = GridBagConstraints.NONE;
      con.gridwidth = 2;
      con.anchor = GridBagConstraints.CENTER;
      panel.add(new JLabel(" "), con); //$NON-NLS-1$

      // Build configuration display
      con.gridy = nextRow++;
      panel.add(new JLabel(lex.getText("componentConfiguration"), SwingConstants.CENTER), con); //$NON-NLS-1$

      // A third column with weight 100 soaks up spare width on the heading row, keeping the two
      // data columns at their computed sizes.
      con.gridx = 2;
      con.gridwidth = 1;
      con.weightx = 100.0;
      con.fill = GridBagConstraints.HORIZONTAL;
      con.anchor = GridBagConstraints.WEST;
      panel.add(Box.createHorizontalGlue(), con);

      // Continues on the rows after the heading; buildAdvRateComponentEditor starts one row below
      // con.gridy.
      buildAdvRateComponentEditor(row, panel, con);

      rateComponentPanel.add(panel, "North");
    }
    else
    {
      // Rate-row path: the row name is used directly as the rate name for the lookup.
      Rate rate = null;
      try
      {
        rate = EasCostClient.retrieveRate(parentPanel.getSession(), row.getName());
      }
      catch (Exception e)
      {
        // A lookup failure is printed and treated like a missing rate. That shows rateNameError
        // followed by the row name instead of the rate details.
        e.printStackTrace();
      }
      if (rate != null)
      {
        nameLabel.setText(rate.getName());

        con.gridy = y++;
        con.gridx = 0;
        con.weightx = 0.0;
        con.fill = GridBagConstraints.NONE;
        con.gridwidth = 1;
        con.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(lex.getText("energyProvider")), con); //$NON-NLS-1$
  
        con.gridx = 1;
        con.weightx = 1.0;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.gridwidth = 1;
        panel.add(new JLabel(rate.getEnergyProvider(), SwingConstants.RIGHT), con);
  
        con.gridy = y++;
        con.gridx = 0;
        con.weightx = 0.0;
        con.fill = GridBagConstraints.NONE;
        con.gridwidth = 1;
        con.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(lex.getText("providerPhone")), con); //$NON-NLS-1$
  
        con.gridx = 1;
        con.weightx = 1.0;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.gridwidth = 1;
        panel.add(new JLabel(rate.getPhoneNumber(), SwingConstants.RIGHT), con);
        con.gridy = y++;

        con.gridx = 0;
        con.weightx = 0.0;
        con.fill = GridBagConstraints.NONE;
        con.gridwidth = 1;
        con.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(lex.getText("providerWebsite")), con); //$NON-NLS-1$
  
        con.gridx = 1;
        con.weightx = 1.0;
        con.fill = GridBagConstraints.NONE;
        con.gridwidth = 1;
        con.anchor = GridBagConstraints.EAST;
        // The website is shown as a clickable link that goes through the parent application's
        // applet.
        panel.add(new EasHotLink(rate.getWebsite(), parentPanel.getParentApplication().getApplet(), false, 35, Color.red, Color.blue), con);
        con.gridy = y++;

        con.gridx = 0;
        con.weightx = 0.0;
        con.fill = GridBagConstraints.NONE;
        con.gridwidth = 1;
        con.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(lex.getText("location")), con); //$NON-NLS-1$
  
        con.gridx = 1;
        con.weightx = 1.0;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.gridwidth = 1;
        panel.add(new JLabel(rate.getLocation(), SwingConstants.RIGHT), con);
  
        con.gridy = y++;
        con.gridx = 0;
        con.weightx = 0.0;
        con.fill = GridBagConstraints.NONE;
        con.gridwidth = 1;
        panel.add(new JLabel(lex.getText("currency")), con); //$NON-NLS-1$
        con.gridx = 1;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.gridwidth = 1;
        con.weightx = 1.0;
        con.anchor = GridBagConstraints.WEST;
        // The currency and the six unit rows below display the rate's BUnit values as plain text.
        panel.add(new JLabel(rate.getCurrency().toString(), SwingConstants.RIGHT), con);
  
        con.gridy = y++;
        con.gridx = 0;
        con.weightx = 0.0;
        con.fill = GridBagConstraints.NONE;
        con.gridwidth = 1;
        con.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(lex.getText("consumptionUnits")), con); //$NON-NLS-1$
  
        con.gridx = 1;
        con.weightx = 1.0;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.gridwidth = 1;
        panel.add(new JLabel(rate.getConsumptionUnits().toString(), SwingConstants.RIGHT), con);
  
        con.gridy = y++;
        con.gridx = 0;
        con.weightx = 0.0;
        con.fill = GridBagConstraints.NONE;
        con.gridwidth = 1;
        con.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(lex.getText("demandUnits")), con); //$NON-NLS-1$
  
        con.gridx = 1;
        con.weightx = 1.0;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.gridwidth = 1;
        panel.add(new JLabel(rate.getDemandUnits().toString(), SwingConstants.RIGHT), con);
  
        con.gridy = y++;
        con.gridx = 0;
        con.weightx = 0.0;
        con.fill = GridBagConstraints.NONE;
        con.gridwidth = 1;
        con.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(lex.getText("reactiveEnergyUnits")), con); //$NON-NLS-1$
  
        con.gridx = 1;
        con.weightx = 1.0;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.gridwidth = 1;
        panel.add(new JLabel(rate.getReactiveEnergyUnits().toString(), SwingConstants.RIGHT), con);
  
        con.gridy = y++;
        con.gridx = 0;
        con.weightx = 0.0;
        con.fill = GridBagConstraints.NONE;
        con.gridwidth = 1;
        con.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(lex.getText("apparentEnergyUnits")), con); //$NON-NLS-1$
  
        con.gridx = 1;
        con.weightx = 1.0;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.gridwidth = 1;
        panel.add(new JLabel(rate.getApparentEnergyUnits().toString(), SwingConstants.RIGHT), con);

        con.gridy = y++;
        con.gridx = 0;
        con.weightx = 0.0;
        con.fill = GridBagConstraints.NONE;
        con.gridwidth = 1;
        con.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(lex.getText("reactivePowerUnits")), con); //$NON-NLS-1$
  
        con.gridx = 1;
        con.weightx = 1.0;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.gridwidth = 1;
        panel.add(new JLabel(rate.getReactivePowerUnits().toString(), SwingConstants.RIGHT), con);

        con.gridy = y++;
        con.gridx = 0;
        con.weightx = 0.0;
        con.fill = GridBagConstraints.NONE;
        con.gridwidth = 1;
        con.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(lex.getText("apparentPowerUnits")), con); //$NON-NLS-1$
  
        con.gridx = 1;
        con.weightx = 1.0;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.gridwidth = 1;
        panel.add(new JLabel(rate.getApparentPowerUnits().toString(), SwingConstants.RIGHT), con);

        // Finds the link in the selected meter's rate history whose name equals the row name, and
        // the first match wins. With no meter, no history, no links, no match or an exception, the
        // contract rows are left out and only the rate rows show.
        RateLink rateLink = null;
        try
        {
          Meter currentMeter = parentPanel.getSelectedMeter();
          if (currentMeter != null)
          {
            RateHistory rateHistory = EasCostClient.retrieveRateHistory(parentPanel.getSession(), currentMeter.getId());
            if (rateHistory != null)
            {
              RateLink[] rateLinks = rateHistory.getRateLinks();
              if (rateLinks != null)
              {
                for (int i = 0; i < rateLinks.length; i++)
                {
                  if (rateLinks[i].getName().equals(row.getName()))
                  {
                    rateLink = rateLinks[i];
                    break;
                  }
                }
              }
            }
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        if (rateLink != null)
        {
          con.gridy = y++;
          con.gridx = 0;
          con.weightx = 0.0;
          con.fill = GridBagConstraints.NONE;
          con.gridwidth = 1;
          con.anchor = GridBagConstraints.WEST;
          // Empty label that forms a blank spacer row between the rate data and the link data.
          panel.add(new JLabel(""), con); //$NON-NLS-1$
  
          con.gridy = y++;
          con.gridx = 0;
          con.weightx = 0.0;
          con.fill = GridBagConstraints.NONE;
          con.gridwidth = 1;
          con.anchor = GridBagConstraints.WEST;
          panel.add(new JLabel(lex.getText("startTime")), con); //$NON-NLS-1$
    
          con.gridx = 1;
          con.weightx = 1.0;
          con.fill = GridBagConstraints.HORIZONTAL;
          con.gridwidth = 1;
          // Link times use CostTimeUtil.DEFAULT_TZ rather than a component zone. The same
          // formatter serves the start, end and billing-cycle-start rows.
          SimpleDateFormat dateFormat = new SimpleDateFormat(lex.getText("rateTimeFormat"), new Locale(lex.language, "")); //$NON-NLS-1$ //$NON-NLS-2$
          dateFormat.setTimeZone((TimeZone)CostTimeUtil.DEFAULT_TZ.tzSupport());
          panel.add(new JLabel(dateFormat.format(new Date(rateLink.getStartTime())), SwingConstants.RIGHT), con);
  
          con.gridy = y++;
          con.gridx = 0;
          con.weightx = 0.0;
          con.fill = GridBagConstraints.NONE;
          con.gridwidth = 1;
          con.anchor = GridBagConstraints.WEST;
          panel.add(new JLabel(lex.getText("endTime")), con); //$NON-NLS-1$
    
          con.gridx = 1;
          con.weightx = 1.0;
          con.fill = GridBagConstraints.HORIZONTAL;
          con.gridwidth = 1;
          // A negative end time marks a link still in force; it is shown as the presentTime text
          // rather than a date.
          if (rateLink.getEndTime() < 0)
          {
            panel.add(new JLabel(lex.getText("presentTime"), SwingConstants.RIGHT), con); //$NON-NLS-1$
          }
          else
          {
            panel.add(new JLabel(dateFormat.format(new Date(rateLink.getEndTime())), SwingConstants.RIGHT), con);
          }

          con.gridy = y++;
          con.gridx = 0;
          con.weightx = 0.0;
          con.fill = GridBagConstraints.NONE;
          con.gridwidth = 1;
          con.anchor = GridBagConstraints.WEST;
          panel.add(new JLabel(lex.getText("billingCycle")), con); //$NON-NLS-1$
    
          con.gridx = 1;
          con.weightx = 1.0;
          con.fill = GridBagConstraints.HORIZONTAL;
          con.gridwidth = 1;
          // Unit word for the billing cycle. An unrecognised time unit leaves the literal
          // "unknown". For example, number 1 with MONTH gives "1 " followed by the numMonths text.
          String unit = "unknown"; //$NON-NLS-1$
          switch(rateLink.getBillingCycle().getTimeUnits())
          {
            case CostTimeUtil.CYCLE_TIME:
              unit = lex.getText("numBillingCycles"); //$NON-NLS-1$
              break;
            case CostTimeUtil.MINUTE:
              unit = lex.getText("numMinutes"); //$NON-NLS-1$
              break;
            case CostTimeUtil.HOUR:
              unit = lex.getText("numHours"); //$NON-NLS-1$
              break;
            case CostTimeUtil.DAY:
              unit = lex.getText("numDays"); //$NON-NLS-1$
              break;
            case CostTimeUtil.WEEK:
              unit = lex.getText("numWeeks"); //$NON-NLS-1$
              break;
            case CostTimeUtil.MONTH:
              unit = lex.getText("numMonths"); //$NON-NLS-1$
              break;
            case CostTimeUtil.YEAR:
              unit = lex.getText("numYears"); //$NON-NLS-1$
              break;
          }
          panel.add(new JLabel(String.valueOf(rateLink.getBillingCycle().getNumber() + " " + unit), SwingConstants.RIGHT), con); //$NON-NLS-1$

          con.gridy = y++;
          con.gridx = 0;
          con.weightx = 0.0;
          con.fill = GridBagConstraints.NONE;
          con.gridwidth = 1;
          con.anchor = GridBagConstraints.WEST;
          panel.add(new JLabel(lex.getText("billingCycleStart")), con); //$NON-NLS-1$
    
          con.gridx = 1;
          con.weightx = 1.0;
          con.fill = GridBagConstraints.HORIZONTAL;
          con.gridwidth = 1;
          panel.add(new JLabel(dateFormat.format(new Date(rateLink.getBillingCycleStart())), SwingConstants.RIGHT), con);

          con.gridy = y++;
          con.gridx = 0;
          con.weightx = 0.0;
          con.fill = GridBagConstraints.NONE;
          con.gridwidth = 1;
          con.anchor = GridBagConstraints.WEST;
          panel.add(new JLabel(lex.getText("account")), con); //$NON-NLS-1$
  
          con.gridx = 1;
          con.weightx = 1.0;
          con.fill = GridBagConstraints.HORIZONTAL;
          con.gridwidth = 1;
          panel.add(new JLabel(rateLink.getAccount(), SwingConstants.RIGHT), con);
    
          con.gridy = y++;
          con.gridx = 0;
          con.weightx = 0.0;
          con.fill = GridBagConstraints.NONE;
          con.gridwidth = 1;
          con.anchor = GridBagConstraints.WEST;
          panel.add(new JLabel(lex.getText("custServRep")), con); //$NON-NLS-1$
    
          con.gridx = 1;
          con.weightx = 1.0;
          con.fill = GridBagConstraints.HORIZONTAL;
          con.gridwidth = 1;
          panel.add(new JLabel(rateLink.getCustServRep(), SwingConstants.RIGHT), con);
  
          con.gridy = y++;
          con.gridx = 0;
          con.weightx = 0.0;
          con.fill = GridBagConstraints.NONE;
          con.gridwidth = 1;
          con.anchor = GridBagConstraints.WEST;
          panel.add(new JLabel(lex.getText("custServRepPhone")), con); //$NON-NLS-1$
    
          con.gridx = 1;
          con.weightx = 1.0;
          con.fill = GridBagConstraints.NONE;
          con.gridwidth = 1;
          con.anchor = GridBagConstraints.EAST;
          panel.add(new JLabel(rateLink.getCustServRepPhone(), SwingConstants.RIGHT), con);
  
          con.gridy = y++;
          con.gridx = 0;
          con.weightx = 0.0;
          con.fill = GridBagConstraints.NONE;
          con.gridwidth = 1;
          con.anchor = GridBagConstraints.WEST;
          panel.add(new JLabel(lex.getText("custServRepEmail")), con); //$NON-NLS-1$
    
          con.gridx = 1;
          con.weightx = 1.0;
          con.fill = GridBagConstraints.NONE;
          con.gridwidth = 1;
          con.anchor = GridBagConstraints.EAST;
          // The email fields use the same link widget as the website but pass true where the
          // website passes false.
          panel.add(new EasHotLink(rateLink.getCustServRepEmail(), parentPanel.getParentApplication().getApplet(), true, 35, Color.red, Color.blue), con);
  
          con.gridy = y++;
          con.gridx = 0;
          con.weightx = 0.0;
          con.fill = GridBagConstraints.NONE;
          con.gridwidth = 1;
          con.anchor = GridBagConstraints.WEST;
          panel.add(new JLabel(lex.getText("salesRep")), con); //$NON-NLS-1$
    
          con.gridx = 1;
          con.weightx = 1.0;
          con.fill = GridBagConstraints.HORIZONTAL;
          con.gridwidth = 1;
          panel.add(new JLabel(rateLink.getSalesRep(), SwingConstants.RIGHT), con);
  
          con.gridy = y++;
          con.gridx = 0;
          con.weightx = 0.0;
          con.fill = GridBagConstraints.NONE;
          con.gridwidth = 1;
          con.anchor = GridBagConstraints.WEST;
          panel.add(new JLabel(lex.getText("salesRepPhone")), con); //$NON-NLS-1$
    
          con.gridx = 1;
          con.weightx = 1.0;
          con.fill = GridBagConstraints.HORIZONTAL;
          con.gridwidth = 1;
          panel.add(new JLabel(rateLink.getSalesRepPhone(), SwingConstants.RIGHT), con);
  
          con.gridy = y++;
          con.gridx = 0;
          con.weightx = 0.0;
          con.fill = GridBagConstraints.NONE;
          con.gridwidth = 1;
          con.anchor = GridBagConstraints.WEST;
          panel.add(new JLabel(lex.getText("salesRepEmail")), con); //$NON-NLS-1$
    
          con.gridx = 1;
          con.weightx = 1.0;
          con.fill = GridBagConstraints.NONE;
          con.gridwidth = 1;
          con.anchor = GridBagConstraints.EAST;
          panel.add(new EasHotLink(rateLink.getSalesRepEmail(), parentPanel.getParentApplication().getApplet(), true, 35, Color.red, Color.blue), con);
        }

        // Same third glue column as in the component view, placed on the last row written.
        con.gridx = 2;
        con.gridwidth = 1;
        con.weightx = 100.0;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.anchor = GridBagConstraints.WEST;
        panel.add(Box.createHorizontalGlue(), con);
      }
      else
      {
        // The error text is followed by the row name, so the user sees which rate name failed to
        // resolve.
        nameLabel.setText(lex.getText("rateNameError") + " " + row.getName()); //$NON-NLS-1$ //$NON-NLS-2$
      }
      rateComponentPanel.add(panel, "North");
    }
    // Components were removed and added on a container that may already be shown, so layout and
    // painting are refreshed explicitly.
    rateComponentPanel.revalidate();
    rateComponentPanel.repaint();
  }

  /**
   * Builds the advanced configuration display for the row's rate component.
   */
  private void buildAdvRateComponentEditor(ReconciliationRow row, JPanel panel, GridBagConstraints con)
  {
    // Appends the component's configuration below the rows already in panel, using the caller's
    // constraints. y starts one past con.gridy, each block claims its rows in order, and the final
    // row takes all vertical weight.
    RateComponent component = row.getRateComponent();
    String currency = row.getCurrency().toString() + " "; //$NON-NLS-1$
    // Leading space, so values read as number, space, unit.
    String units = " " + row.getUnits().toString(); //$NON-NLS-1$

    int y = con.gridy + 1;
    // Choice percentage
    if (component instanceof ChoiceComponentChild)
    {
      // The percentage belongs to the child wrapper, so it is read before component is replaced by
      // the wrapped one. Every later type check sees the wrapped component.
      con.gridy = y++;

      con.gridx = 0;
      con.weightx = 0.0;
      con.fill = GridBagConstraints.NONE;
      con.gridwidth = 1;
      con.anchor = GridBagConstraints.WEST;
      panel.add(new JLabel(lex.getText("choicePercentage")), con); //$NON-NLS-1$

      con.gridx = 1;
      con.weightx = 1.0;
      con.fill = GridBagConstraints.HORIZONTAL;
      con.gridwidth = 1;
      panel.add(new JLabel(String.valueOf(((ChoiceComponentChild)component).getPercentage()), SwingConstants.RIGHT), con);
      component = ((ChoiceComponentChild)component).getRateComponent();
    }

    con.gridy = y++;
    con.gridx = 0;
    con.weightx = 0.0;
    con.fill = GridBagConstraints.NONE;
    con.gridwidth = 1;
    con.anchor = GridBagConstraints.WEST;
    panel.add(new JLabel(lex.getText("categoryLabel")), con); //$NON-NLS-1$

    con.gridx = 1;
    con.weightx = 1.0;
    con.fill = GridBagConstraints.HORIZONTAL;
    con.gridwidth = 1;
    String tempString = ""; //$NON-NLS-1$
    // Category codes 0 to 6 map to lexicon keys; any other code leaves an empty value label.
    if (component.getCategory() == 0)
    {
      tempString = lex.getText("Consumption"); //$NON-NLS-1$
    }
    else if (component.getCategory() == 1)
    {
      tempString = lex.getText("Demand");  //$NON-NLS-1$
    }
    else if (component.getCategory() == 2)
    {
      tempString = lex.getText("Other"); //$NON-NLS-1$
    }
    else if (component.getCategory() == 3)
    {
      tempString = lex.getText("userDefinedComponent1"); //$NON-NLS-1$
    }
    else if (component.getCategory() == 4)
    {
      tempString = lex.getText("userDefinedComponent2"); //$NON-NLS-1$
    }
    else if (component.getCategory() == 5)
    {
      tempString = lex.getText("userDefinedComponent3"); //$NON-NLS-1$
    }
    else if (component.getCategory() == 6)
    {
      tempString = lex.getText("userDefinedComponent4"); //$NON-NLS-1$
    }
    panel.add(new JLabel(tempString, SwingConstants.RIGHT), con);

    if (component instanceof FlatFeePerUnit)
    {
      con.gridy = y++;
      con.gridx = 0;
      con.weightx = 0.0;
      con.fill = GridBagConstraints.NONE;
      con.gridwidth = 1;
      con.anchor = GridBagConstraints.WEST;
      panel.add(new JLabel(lex.getText("applicableData")), con); //$NON-NLS-1$
  
      con.gridx = 1;
      con.weightx = 1.0;
      con.fill = GridBagConstraints.HORIZONTAL;
      con.gridwidth = 1;
      String applyTemp = ""; //$NON-NLS-1$
      // Applicable-data codes map as follows: 0 consumption, 1 demand, 2 reactive energy, 3
      // reactive power, 4 apparent energy, 5 apparent power. This is the same mapping the click
      // handler uses to pick units. Other codes give an empty label.
      if (component.getApplicableData() == 0)
      {
        applyTemp = lex.getText("Consumption"); //$NON-NLS-1$
      }
      else if (component.getApplicableData() == 1)
      {
        applyTemp = lex.getText("Demand");  //$NON-NLS-1$
      }
      else if (component.getApplicableData() == 2)
      {
        applyTemp = lex.getText("ReactiveEnergy"); //$NON-NLS-1$
      }
      else if (component.getApplicableData() == 4)
      {
        applyTemp = lex.getText("ApparentEnergy"); //$NON-NLS-1$
      }
      else if (component.getApplicableData() == 3)
      {
        applyTemp = lex.getText("ReactivePower"); //$NON-NLS-1$
      }
      else if (component.getApplicableData() == 5)
      {
        applyTemp = lex.getText("ApparentPower"); //$NON-NLS-1$
      }
      panel.add(new JLabel(applyTemp, SwingConstants.RIGHT), con);
    }

    if (component instanceof Ratchet)
    {
      con.gridy = y++;
      con.gridx = 0;
      con.weightx = 0.0;
      con.fill = GridBagConstraints.NONE;
      con.gridwidth = 1;
      con.anchor = GridBagConstraints.WEST;
      panel.add(new JLabel(lex.getText("minContractPeakLevel")), con); //$NON-NLS-1$

      con.gridx = 1;
      con.weightx = 1.0;
      con.fill = GridBagConstraints.HORIZONTAL;
      con.gridwidth = 1;
      // Raw String.valueOf formatting; a level of 50 shows as "50.0" followed by the units.
      panel.add(new JLabel(String.valueOf(((Ratchet)component).getMinimumContractPeakLevel()) + units, SwingConstants.RIGHT), con);
    }

    if (component instanceof FixedFee)
    {
      con.gridy = y++;
      con.gridx = 0;
      con.weightx = 0.0;
      con.fill = GridBagConstraints.NONE;
      con.gridwidth = 1;
      con.anchor = GridBagConstraints.WEST;
      String originalFee = lex.getText("fee"); //$NON-NLS-1$
      // Scheduled fee components also get a newFee row further down, so their base fee is labelled
      // originalFee to keep the two apart.
      if ((component instanceof ScheduledFeePerUnit) || (component instanceof ScheduledDemandCharge))
      {
        originalFee = lex.getText("originalFee");
      }
      panel.add(new JLabel(originalFee), con);

      con.gridx = 1;
      con.weightx = 1.0;
      con.fill = GridBagConstraints.HORIZONTAL;
      con.gridwidth = 1;
      // Configured fees use the extended pattern, unlike the result figures in the row editor,
      // which use the cost pattern.
      DecimalFormat costFormat = new DecimalFormat(lex.getText("extendedCostValueFormat")); //$NON-NLS-1$
      panel.add(new JLabel(currency + costFormat.format(((FixedFee)component).getFee()), SwingConstants.RIGHT), con);
    }

    if (component instanceof ScheduledFeePerUnit)
    {
      con.gridy = y++;
      con.gridx = 0;
      con.weightx = 0.0;
      con.fill = GridBagConstraints.NONE;
      con.gridwidth = 1;
      con.anchor = GridBagConstraints.WEST;
      panel.add(new JLabel(lex.getText("newFee")), con); //$NON-NLS-1$

      con.gridx = 1;
      con.weightx = 1.0;
      con.fill = GridBagConstraints.HORIZONTAL;
      con.gridwidth = 1;
      DecimalFormat costFormat = new DecimalFormat(lex.getText("extendedCostValueFormat")); //$NON-NLS-1$
      panel.add(new JLabel(currency + costFormat.format(((ScheduledFeePerUnit)component).getNewFee()), SwingConstants.RIGHT), con);

      con.gridy = y++;
      con.gridx = 0;
      con.weightx = 0.0;
      con.fill = GridBagConstraints.NONE;
      con.gridwidth = 1;
      con.anchor = GridBagConstraints.WEST;
      panel.add(new JLabel(lex.getText("transitionTime")), con); //$NON-NLS-1$

      con.gridx = 1;
      con.weightx = 1.0;
      con.fill = GridBagConstraints.HORIZONTAL;
      con.gridwidth = 1;
      // Transition time is formatted in CostTimeUtil.DEFAULT_TZ, like the rate-link dates.
      SimpleDateFormat dateFormat = new SimpleDateFormat(lex.getText("rateTimeFormat"), new Locale(lex.language, "")); //$NON-NLS-1$ //$NON-NLS-2$
      dateFormat.setTimeZone((TimeZone)CostTimeUtil.DEFAULT_TZ.tzSupport());
      panel.add(new JLabel(dateFormat.format(new Date(((ScheduledFeePerUnit)component).getTransitionTime())), SwingConstants.RIGHT), con);

      con.gridy = y++;
      con.gridx = 0;
      con.weightx = 0.0;
      con.fill = GridBagConstraints.NONE;
      con.gridwidth = 1;
      con.anchor = GridBagConstraints.WEST;
      panel.add(new JLabel(lex.getText("transitionApproach")), con); //$NON-NLS-1$

      con.gridx = 1;
      con.weightx = 1.0;
      con.fill = GridBagConstraints.HORIZONTAL;
      con.gridwidth = 1;
      String tempStr = lex.getText("proRated"); //$NON-NLS-1$
      // Transition method 1 shows "absolute"; every other value shows "proRated".
      if (((ScheduledFeePerUnit)component).getTransitionMethod() == 1)
      {
        tempStr = lex.getText("absolute"); //$NON-NLS-1$
      }
      panel.add(new JLabel(tempStr, SwingConstants.RIGHT), con);
    }

    // Scheduled demand charges show a new fee and a transition time but no transition approach.
    if (component instanceof ScheduledDemandCharge)
    {
      con.gridy = y++;
      con.gridx = 0;
      con.weightx = 0.0;
      con.fill = GridBagConstraints.NONE;
      con.gridwidth = 1;
      con.anchor = GridBagConstraints.WEST;
      panel.add(new JLabel(lex.getText("newFee")), con); //$NON-NLS-1$

      con.gridx = 1;
      con.weightx = 1.0;
      con.fill = GridBagConstraints.HORIZONTAL;
      con.gridwidth = 1;
      DecimalFormat costFormat = new DecimalFormat(lex.getText("extendedCostValueFormat")); //$NON-NLS-1$
      panel.add(new JLabel(currency + costFormat.format(((ScheduledDemandCharge)component).getNewFee()), SwingConstants.RIGHT), con);

      con.gridy = y++;
      con.gridx = 0;
      con.weightx = 0.0;
      con.fill = GridBagConstraints.NONE;
      con.gridwidth = 1;
      con.anchor = GridBagConstraints.WEST;
      panel.add(new JLabel(lex.getText("transitionTime")), con); //$NON-NLS-1$

      con.gridx = 1;
      con.weightx = 1.0;
      con.fill = GridBagConstraints.HORIZONTAL;
      con.gridwidth = 1;
      SimpleDateFormat dateFormat = new SimpleDateFormat(lex.getText("rateTimeFormat"), new Locale(lex.language, "")); //$NON-NLS-1$ //$NON-NLS-2$
      dateFormat.setTimeZone((TimeZone)CostTimeUtil.DEFAULT_TZ.tzSupport());
      panel.add(new JLabel(dateFormat.format(new Date(((ScheduledDemandCharge)component).getTransitionTime())), SwingConstants.RIGHT), con);
    }

    if (component instanceof HistoricalRatchet)
    {
      con.gridy = y++;
      con.gridx = 0;
      con.weightx = 0.0;
      con.fill = GridBagConstraints.NONE;
      con.gridwidth = 1;
      con.anchor = GridBagConstraints.WEST;
      panel.add(new JLabel(lex.getText("percentage")), con); //$NON-NLS-1$

      con.gridx = 1;
      con.weightx = 1.0;
      con.fill = GridBagConstraints.HORIZONTAL;
      con.gridwidth = 1;
      panel.add(new JLabel(String.valueOf(((HistoricalRatchet)component).getPercentage()), SwingConstants.RIGHT), con);

      con.gridy = y++;
      con.gridx = 0;
      con.weightx = 0.0;
      con.fill = GridBagConstraints.NONE;
      con.gridwidth = 1;
      con.anchor = GridBagConstraints.WEST;
      panel.add(new JLabel(lex.getText("ratchetValid")), con); //$NON-NLS-1$

      con.gridx = 1;
      con.weightx = 1.0;
      con.fill = GridBagConstraints.HORIZONTAL;
      con.gridwidth = 1;
      String unit = "unknown"; //$NON-NLS-1$
      // Same unit words as the billing cycle, with "unknown" for any unlisted time unit.
      switch(((HistoricalRatchet)component).getPeriodsARatchetIsValid().getTimeUnits())
      {
        case CostTimeUtil.CYCLE_TIME:
          unit = lex.getText("numBillingCycles"); //$NON-NLS-1$
          break;
        case CostTimeUtil.MINUTE:
          unit = lex.getText("numMinutes"); //$NON-NLS-1$
          break;
        case CostTimeUtil.HOUR:
          unit = lex.getText("numHours"); //$NON-NLS-1$
          break;
        case CostTimeUtil.DAY:
          unit = lex.getText("numDays"); //$NON-NLS-1$
          break;
        case CostTimeUtil.WEEK:
          unit = lex.getText("numWeeks"); //$NON-NLS-1$
          break;
        case CostTimeUtil.MONTH:
          unit = lex.getText("numMonths"); //$NON-NLS-1$
          break;
        case CostTimeUtil.YEAR:
          unit = lex.getText("numYears"); //$NON-NLS-1$
          break;
      }
      panel.add(new JLabel(String.valueOf(((HistoricalRatchet)component).getPeriodsARatchetIsValid().getNumber() + " " + unit), SwingConstants.RIGHT), con); //$NON-NLS-1$
    }

    if (component instanceof FlatFeePerUnit)
    {
      con.gridy = y++;
      con.gridx = 0;
      con.weightx = 0.0;
      con.fill = GridBagConstraints.NONE;
      con.gridwidth = 1;
      // NORTHWEST keeps these labels at the top of their cells when a value cell grows taller.
      con.anchor = GridBagConstraints.NORTHWEST;
      panel.add(new JLabel(lex.getText("minApplicableData")), con); //$NON-NLS-1$

      con.gridx = 1;
      con.weightx = 1.0;
      con.fill = GridBagConstraints.HORIZONTAL;
      con.gridwidth = 1;
      panel.add(new JLabel(String.valueOf(((FlatFeePerUnit)component).getMinDataValue()) + units, SwingConstants.RIGHT), con);

      con.gridy = y++;
      con.gridx = 0;
      con.weightx = 0.0;
      con.fill = GridBagConstraints.NONE;
      con.gridwidth = 1;
      con.anchor = GridBagConstraints.NORTHWEST;
      panel.add(new JLabel(lex.getText("maxApplicableData")), con); //$NON-NLS-1$

      con.gridx = 1;
      con.weightx = 1.0;
      con.fill = GridBagConstraints.HORIZONTAL;
      con.gridwidth = 1;
      double max = ((FlatFeePerUnit)component).getMaxDataValue();
      String maxdata = String.valueOf(max);
      // Double.MAX_VALUE is the open-ended marker. It is shown as the noUpperLimit text followed
      // by the units, instead of the long exponent form String.valueOf would give.
      if (max == Double.MAX_VALUE)
      {
        maxdata = lex.getText("noUpperLimit"); //$NON-NLS-1$
      }
      panel.add(new JLabel(maxdata + units, SwingConstants.RIGHT), con);

      con.gridy = y++;
      con.gridx = 0;
      con.weightx = 0.0;
      con.fill = GridBagConstraints.NONE;
      con.gridwidth = 1;
      con.anchor = GridBagConstraints.NORTHWEST;
      panel.add(new JLabel(lex.getText("dataRangeApproach")), con); //$NON-NLS-1$

      con.gridx = 1;
      con.weightx = 1.0;
      con.fill = GridBagConstraints.HORIZONTAL;
      con.gridwidth = 1;
      String unit = "unknown"; //$NON-NLS-1$
      // An unlisted approach constant leaves the literal "unknown".
      switch(((FlatFeePerUnit)component).getDataRangeApproach())
      {
        case FlatFeePerUnit.CUMULATIVE_RANGE_APPROACH:
          unit = lex.getText("cumulativeRangeApproach"); //$NON-NLS-1$
          break;
        case FlatFeePerUnit.OVERALL_RANGE_APPROACH:
          unit = lex.getText("overallRangeApproach"); //$NON-NLS-1$
          break;
        case FlatFeePerUnit.INDIVIDUAL_RANGE_APPROACH:
          unit = lex.getText("individualRangeApproach"); //$NON-NLS-1$
          break;
      }
      panel.add(new JLabel(unit, SwingConstants.RIGHT), con);

      con.gridy = y++;
      con.gridx = 0;
      con.weightx = 0.0;
      con.fill = GridBagConstraints.NONE;
      con.gridwidth = 1;
      con.anchor = GridBagConstraints.NORTHWEST;
      panel.add(new JLabel(lex.getText("unitsInFee")), con); //$NON-NLS-1$

      con.gridx = 1;
      con.weightx = 1.0;
      con.fill = GridBagConstraints.HORIZONTAL;
      con.gridwidth = 1;
      panel.add(new JLabel(String.valueOf(((FlatFeePerUnit)component).getUnitsInFee()) + units, SwingConstants.RIGHT), con);
    }

    if (component instanceof CombinationPercentageFee)
    {
      con.gridy = y++;
      con.gridx = 0;
      con.weightx = 0.0;
      con.fill = GridBagConstraints.NONE;
      con.gridwidth = 1;
      con.anchor = GridBagConstraints.WEST;
      panel.add(new JLabel(lex.getText("percentage")), con); //$NON-NLS-1$

      con.gridx = 1;
      con.weightx = 1.0;
      con.fill = GridBagConstraints.HORIZONTAL;
      con.gridwidth = 1;
      panel.add(new JLabel(String.valueOf(((CombinationPercentageFee)component).getPercentage()), SwingConstants.RIGHT), con);

      con.gridy = y++;
      con.gridx = 0;
      con.weightx = 0.0;
      con.fill = GridBagConstraints.NONE;
      con.gridwidth = 1;
      con.anchor = GridBagConstraints.WEST;
      panel.add(new JLabel(lex.getText("includedComponents")), con); //$NON-NLS-1$

      con.gridx = 1;
      con.weightx = 1.0;
      con.fill = GridBagConstraints.HORIZONTAL;
      con.gridwidth = 1;
      // A disabled check list with every index selected shows all registered component ids as
      // checked and unclickable. Three ids give selected indices 0, 1 and 2. Null ids leave the
      // list empty.
      CheckList checkList = new CheckList();
      checkList.setEnabled(false);
      String[] items = ((CombinationPercentageFee)component).getRegisteredComponentIds();
      if (items != null)
      {
        int[] selIndices = new int[items.length];
        for (int i = 0; i < items.length; i++)
        {
          selIndices[i] = i;
        }
        checkList.setListData(items);
        checkList.setSelectedIndices(selIndices);
      }
      panel.add(checkList, con);
    }

    if (component instanceof ChoiceComponent)
    {
      con.gridy = y++;
      con.gridx = 0;
      con.weightx = 0.0;
      con.fill = GridBagConstraints.NONE;
      con.gridwidth = 1;
      con.anchor = GridBagConstraints.WEST;
      panel.add(new JLabel(lex.getText("choice")), con); //$NON-NLS-1$

      con.gridx = 1;
      con.weightx = 1.0;
      con.fill = GridBagConstraints.HORIZONTAL;
      con.gridwidth = 1;
      String unit = "unknown"; //$NON-NLS-1$
      // Maps the choice mode constant to its lexicon text, or "unknown" for any other value.
      switch(((ChoiceComponent)component).getChoice())
      {
        case ChoiceComponent.USE_HIGHEST:
          unit = lex.getText("useHighest"); //$NON-NLS-1$
          break;
        case ChoiceComponent.USE_LOWEST:
          unit = lex.getText("useLowest"); //$NON-NLS-1$
          break;
        case ChoiceComponent.USE_SUM:
          unit = lex.getText("useSum"); //$NON-NLS-1$
          break;
        case ChoiceComponent.USE_DIFFERENCE:
          unit = lex.getText("useDifference"); //$NON-NLS-1$
          break;
      }
      panel.add(new JLabel(unit, SwingConstants.RIGHT), con);

      con.gridy = y++;
      con.gridx = 0;
      con.weightx = 0.0;
      con.fill = GridBagConstraints.NONE;
      con.gridwidth = 1;
      con.anchor = GridBagConstraints.WEST;
      panel.add(new JLabel(lex.getText("choiceBasedOn")), con); //$NON-NLS-1$

      con.gridx = 1;
      con.weightx = 1.0;
      con.fill = GridBagConstraints.HORIZONTAL;
      con.gridwidth = 1;
      unit = "unknown"; //$NON-NLS-1$
      // Comparison 0 shows calculatedCost and 1 shows calculatedUnits, reusing the same keys as
      // the row editor labels.
      switch(((ChoiceComponent)component).getComparison())
      {
        case 0:
          unit = lex.getText("calculatedCost"); //$NON-NLS-1$
          break;
        case 1:
          unit = lex.getText("calculatedUnits"); //$NON-NLS-1$
          break;
      }
      panel.add(new JLabel(unit, SwingConstants.RIGHT), con);
    }

    con.gridy = y++;
    con.gridx = 0;
    con.weightx = 0.0;
    con.fill = GridBagConstraints.NONE;
    con.gridwidth = 1;
    // Weight 100 on this final empty label takes all spare height, so the rows stay packed at the
    // top.
    con.weighty = 100.0;
    con.anchor = GridBagConstraints.WEST;
    panel.add(new JLabel(""), con); //$NON-NLS-1$
  }

  /**
   * Builds the rate schedule detail panel for reconciliation
   */
  private JComponent buildRateSchedulesPanel()
  {
    // Passes this panel as the schedule panel's parent, so that panel calls back into the hook
    // methods below. It starts empty by loading null.
    rateScheduleDetails = new RateScheduleDetailPanel(parentPanel.getResourceManager(), this, lex);

    // Load null data
    rateScheduleDetails.setRateScheduleEditorValue(null);
    return rateScheduleDetails;
  }

  /**
   * Creates a choice component hierarchy based upon the selected rate component
   */
  private void buildChoiceRowEditor(RateComponent selectedComponent, String rateName)
  {
    // Rebuilds the choice navigator as indented, clickable labels running from the outermost
    // choice down to the children of the current choice. A null or non-choice component clears the
    // panel and removes its border, so the navigator takes no visible space.
    choiceComponentPanel.removeAll();
    if ((selectedComponent == null) || !((selectedComponent instanceof ChoiceComponent) || (selectedComponent instanceof ChoiceComponentChild)))
    {
      choiceComponentPanel.setBorder(BorderFactory.createEmptyBorder());
      choiceComponentPanel.revalidate();
      choiceComponentPanel.repaint();
      return;
    }

    choiceComponentPanel.setBorder(BorderFactory.createTitledBorder(lex.getText("choiceDetails"))); //$NON-NLS-1$
    JPanel panel = new JPanel(new GridBagLayout(), false);
    // The prefix grows by four spaces per level, indenting deeper labels.
    String prefix = ""; //$NON-NLS-1$
    GridBagConstraints con = new GridBagConstraints();
    int y = 0; // Define row position of component
    con.insets = new Insets(3, 3, 3, 3);

    // retrieve the choice component parent
    RateComponent parentComponent = null;

    // If the selected component is a choice component child then get the parent
    // component.
    if (selectedComponent instanceof ChoiceComponentChild)
    {
      // The parent is cast to ChoiceComponent below, so a child is expected to belong to a choice
      // component.
      parentComponent = ((ChoiceComponentChild)selectedComponent).getParentRateComponent(); // at this point this should be a choice component

      // If the parent component has a nested choice component then we need to
      // get that one instead since we want to display the full nested choice
      // component tree.
      if (((ChoiceComponent)parentComponent).getNestedChoice() != null)
      {
        // With a nested choice, parentComponent becomes that nested choice, which is then treated
        // as a child. Its parent, or that parent's own nested choice, is drawn above it, giving
        // the order: grandparent, parent, then the current choice.
        parentComponent = ((ChoiceComponent)parentComponent).getNestedChoice();
        RateComponent grandParentComponent = ((ChoiceComponentChild)parentComponent).getParentRateComponent();
        if (((ChoiceComponent)grandParentComponent).getNestedChoice() != null)
        {
          grandParentComponent = ((ChoiceComponent)grandParentComponent).getNestedChoice();
        }

        con.gridx = 0;
        con.gridy = y++;
        con.weightx = 100.0;
        con.weighty = 0.0;
        con.gridwidth = 1;
        con.fill = GridBagConstraints.BOTH;
        con.anchor = GridBagConstraints.WEST;
        JLabel label = new JLabel(prefix + grandParentComponent.getName());
        label.addMouseListener(new ChoiceMouseAdapter(this, grandParentComponent, rateName));
        label.setBorder(BorderFactory.createRaisedBevelBorder());
        panel.add(label, con);
        prefix += "    "; //$NON-NLS-1$
      }

      // Add the parent choice component
      con.gridx = 0;
      con.gridy = y++;
      con.weightx = 100.0;
      con.weighty = 0.0;
      con.gridwidth = 1;
      con.fill = GridBagConstraints.BOTH;
      con.anchor = GridBagConstraints.WEST;
      JLabel label = new JLabel(prefix + parentComponent.getName());
      label.addMouseListener(new ChoiceMouseAdapter(this, parentComponent, rateName));
      label.setBorder(BorderFactory.createRaisedBevelBorder());
      panel.add(label, con);
      prefix += "    "; //$NON-NLS-1$
    }

    // Setup the editor ChoiceComponent object
    ChoiceComponent currentComponent = null;
    // Picks whose children to list, testing in order: the selected choice itself, the choice
    // wrapped by a selected child, the parent choice, or the choice wrapped by the parent. In the
    // first two cases the choice label is drawn as selected. In the last two, the matching sibling
    // gets the selection border instead.
    boolean drawSelectedComponent = true;
    if (selectedComponent instanceof ChoiceComponent)
    {
      currentComponent = (ChoiceComponent)selectedComponent;
      drawSelectedComponent = true;
    }
    else if (((ChoiceComponentChild)selectedComponent).getRateComponent() instanceof ChoiceComponent)
    {
      currentComponent = (ChoiceComponent)((ChoiceComponentChild)selectedComponent).getRateComponent();
      drawSelectedComponent = true;
    }
    else if (parentComponent instanceof ChoiceComponent)
    {
      currentComponent = (ChoiceComponent)parentComponent;
      drawSelectedComponent = false;
    }
    else if ((parentComponent instanceof ChoiceComponentChild) && (((ChoiceComponentChild)parentComponent).getRateComponent() instanceof ChoiceComponent))
    {
      currentComponent = (ChoiceComponent)((ChoiceComponentChild)parentComponent).getRateComponent();
      drawSelectedComponent = false;
    }

    if (currentComponent != null)
    {
      if (drawSelectedComponent)
      {
        con.gridx = 0;
        con.gridy = y++;
        con.weightx = 100.0;
        con.weighty = 0.0;
        con.gridwidth = 1;
        con.fill = GridBagConstraints.BOTH;
        con.anchor = GridBagConstraints.WEST;
        JLabel label = new JLabel(prefix + currentComponent.getName());
        label.addMouseListener(new ChoiceMouseAdapter(this, currentComponent, rateName));
        // The red lowered bevel marks the selection, and the label is recorded so hover handling
        // skips it.
        label.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.red, Color.red));
        lastSelectedLabel = label;
        panel.add(label, con);
        prefix += "    "; //$NON-NLS-1$
      }
      // Children are listed one level deeper than the current choice; a null array lists none.
      ChoiceComponentChild[] childComponents = currentComponent.getRateComponents();
      if (childComponents != null)
      {
        for (int i = 0; i < childComponents.length; i++)
        {
          con.gridx = 0;
          con.gridy = y++;
          con.weightx = 100.0;
          con.weighty = 0.0;
          con.gridwidth = 1;
          con.fill = GridBagConstraints.BOTH;
          con.anchor = GridBagConstraints.WEST;
          JLabel label = new JLabel(prefix + childComponents[i].getName());
          label.addMouseListener(new ChoiceMouseAdapter(this, childComponents[i], rateName));
          label.setBorder(BorderFactory.createRaisedBevelBorder());
          if (!drawSelectedComponent)
          {
            // Siblings are matched by name. With duplicate names every match is marked and the
            // last one becomes lastSelectedLabel.
            if (childComponents[i].getName().equals(selectedComponent.getName()))
            {
              label.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.red, Color.red));
              lastSelectedLabel = label;
            }
          }
          panel.add(label, con);
        }
      }
    }
    // Refreshed explicitly because the contents were replaced on a container that may be visible.
    choiceComponentPanel.add(panel, "North");
    choiceComponentPanel.revalidate();
    choiceComponentPanel.repaint();
  }

////////////////////////////////////////////////////////////////
// Hook Overrides
////////////////////////////////////////////////////////////////

  public void handleRateComponentChange(boolean force)
  {
    // No-op, because the schedule view is not editable from this panel.
    return;
  }

  /**
   * Gives the schedule panel the row's component as stored, without unwrapping a choice child. It
   * reads currentReconciliationRow directly, so it needs a row to be set;
   * setContributionChartEditorValue clears that row.
   */
  public RateComponent getSelectedRateComponentBase()
  {
    return currentReconciliationRow.getRateComponent();
  }

  public boolean rateSchedulesEditable()
  {
    // Returning false keeps the embedded schedule panel read-only.
    return (false);
  }

////////////////////////////////////////////////////////////////
// Event Handlers
////////////////////////////////////////////////////////////////

  /**
   * A mouse adaptor handles mouse over events for the Choice component hierarchy
   */
  private static class ChoiceMouseAdapter
  extends MouseAdapter
  {
    /**
     * The component the label stands for and the rate name its row name is built from; both are
     * fixed at construction.
     */
    private RateComponent rateComponent;
    private String rateName;
    private final ReconciliationComponentDetailPanel detailPanel;

    public ChoiceMouseAdapter(ReconciliationComponentDetailPanel detailPanel, RateComponent rateComponent, String rateName)
    {
      this.detailPanel = detailPanel;
      this.rateComponent = rateComponent;
      this.rateName = rateName;
    }

    /**
     * Presses on the selected label are ignored. Otherwise the row name is built as rateName plus
     * the component name, matching how component rows are named, so
     * setReconciliationRowEditorValue can recover rateName from the prefix length.
     */
    public void mousePressed(MouseEvent me)
    {
      JLabel label = (JLabel)me.getComponent();
      if (label == detailPanel.lastSelectedLabel)
      {
        return;
      }
      ReconciliationRow selectedRow = null;
      String name = rateName + rateComponent.getName();
      if (rateComponent instanceof ChoiceComponentChild)
      {
        // Children are not rows of the report, so a row is built on the spot with a cost of 0.0.
        // With rateName "Tariff" and child "Peak" the name is "TariffPeak" with prefix length 6.
        int nameLength = rateName.length();
        Rate currentRate = null;
        try
        {
          // A rate lookup failure is printed and leaves every unit null, so the row still opens,
          // with null currency and units.
          currentRate = EasCostClient.retrieveRate(detailPanel.parentPanel.getSession(), rateName);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        BUnit currentCurrency = null;
        BUnit currentConsUnits = null;
        BUnit currentDemandUnits = null;
        BUnit currentReactiveEnergyUnits = null;
        BUnit currentApparentEnergyUnits = null;
        BUnit currentReactivePowerUnits = null;
        BUnit currentApparentPowerUnits = null;
        if (currentRate != null)
        {
          currentCurrency = currentRate.getCurrency();
          currentConsUnits = currentRate.getConsumptionUnits();
          currentDemandUnits = currentRate.getDemandUnits();
          currentReactiveEnergyUnits = currentRate.getReactiveEnergyUnits();
          currentApparentEnergyUnits = currentRate.getApparentEnergyUnits();
          currentReactivePowerUnits = currentRate.getReactivePowerUnits();
          currentApparentPowerUnits = currentRate.getApparentPowerUnits();
        }
        BUnit currentUnits = null;
        // Same code mapping as the applicable-data labels; an unmatched code leaves currentUnits
        // null.
        switch (rateComponent.getApplicableData())
        {
          case 0:
            currentUnits = currentConsUnits;
            break;
          case 1:
            currentUnits = currentDemandUnits;
            break;
          case 2:
            currentUnits = currentReactiveEnergyUnits;
            break;
          case 3:
            currentUnits = currentReactivePowerUnits;
            break;
          case 4:
            currentUnits = currentApparentEnergyUnits;
            break;
          case 5:
            currentUnits = currentApparentPowerUnits;
            break;
        }
        selectedRow = new ReconciliationRow(name, nameLength, (RateComponent)rateComponent.newCopy(), 0.0, false, currentCurrency, currentUnits);
      }
      else
      {
        // Other components are looked up by exact name in the parent's selected report. With no
        // report, no rows or no match, selectedRow stays null and the panel falls back to the hide
        // card.
        ReconciliationReport report = detailPanel.parentPanel.getSelectedReconciliation();
        if (report != null)
        {
          ReconciliationRow[] rows = report.getReconciliationRows();
          if (rows != null)
          {
            for (int i = 0; i < rows.length; i++)
            {
              if (rows[i].getName().equals(name))
              {
                selectedRow = rows[i];
                break;
              }
            }
          }
        }
      }
      // This also rebuilds the navigator, which replaces lastSelectedLabel with the clicked
      // component's label.
      detailPanel.setReconciliationRowEditorValue(selectedRow);
    }

    public void mouseEntered(MouseEvent me)
    {
      JLabel label = (JLabel)me.getComponent();
      if (label == detailPanel.lastSelectedLabel)
      {
        return;
      }
      // Hover sinks the label; mouseExited raises it again. Both skip the selected label so its
      // red border stays.
      label.setBorder(BorderFactory.createLoweredBevelBorder());
    }

    public void mouseExited(MouseEvent me)
    {
      JLabel label = (JLabel)me.getComponent();
      if (label == detailPanel.lastSelectedLabel)
      {
        return;
      }
      label.setBorder(BorderFactory.createRaisedBevelBorder());
    }
  }

////////////////////////////////////////////////////////////////
// Set Methods
////////////////////////////////////////////////////////////////

  /**
   * Set detail panel for the given reconciliation row
   */
  public void setReconciliationRowEditorValue(ReconciliationRow component)
  {
    // Record selection and change view if necessary
    currentReconciliationRow = component;
    // A null row shows the hide card. A row shows the detail card and rebuilds the navigator, then
    // the editor. The schedule details are updated in both cases and receive null when there is no
    // row.
    if (currentReconciliationRow == null)
    {
      layout.show(this, "hide");
    }
    else
    {
      layout.show(this, "show");

      String fullName;
      // Component rows are named rate name then component name, and getNamePrefixLength gives the
      // rate name's length, so the substring recovers the rate name. For example, "TariffPeak"
      // with length 6 gives "Tariff". Rate rows use the whole name.
      if (component.getShowCostColumns())
      {
        fullName = component.getName().substring(0, component.getNamePrefixLength());
      }
      else
      {
        fullName = component.getName();
      }
      buildChoiceRowEditor(component.getRateComponent(), fullName);
      buildRowEditor(component);
    }

    // Pass the selected rate component to the rate schedule details,
    // unwrapping a choice component child to its rate component.
    RateComponent rateComponent = null;
    if (currentReconciliationRow != null)
    {
      rateComponent = currentReconciliationRow.getRateComponent();
      // The schedule panel gets the wrapped component, not the choice child wrapper.
      if (rateComponent instanceof ChoiceComponentChild)
      {
        rateComponent = ((ChoiceComponentChild)rateComponent).getRateComponent();
      }
    }
    rateScheduleDetails.setRateComponentEditorValue(rateComponent);
  }

  /**
   * Set contribution chart from parent component
   */
  public void setContributionChartEditorValue(ReconciliationReport report, int type)
  {
    // Record selection and change view if necessary
    currentReconciliationRow = null;
    // Clears the current row, since the chart card is about a whole report. A null report shows
    // the hide card; otherwise the chart card is shown and built.
    if (report == null)
    {
      layout.show(this, "hide");
    }
    else
    {
      layout.show(this, "chart");
      buildChart(report, type);
    }
  }

  /**
   * Build Chart for contribution data
   */
  private void buildChart(ReconciliationReport report, int type)
  {
    // Title per contribution type; an unlisted type keeps whatever title the chart already had.
    switch(type)
    {
      case CALCULATED_COST:
        chart.setTitle(lex.getText("calculatedCost") + " " + lex.getText("contributors")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        break;
      case ACTUAL_COST:
        chart.setTitle(lex.getText("actualCost") + " " + lex.getText("contributors")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        break;
      case DELTA_COST:
        chart.setTitle(lex.getText("deltaCost") + " " + lex.getText("contributors")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        break;
    }
    BillReconciliationSeries series = new BillReconciliationSeries(lex, report, type);
    // Only a non-empty series is installed. An empty one leaves the chart and table showing the
    // previous data, while the table's sorting is still reset.
    if (series.getValueCount() > 0)
    {
      model.setSeries(series, new DefaultPieConfig(series, Color.black), null, null);
      chart.setModel(model);
      table.setSeries(series);
    }
    // Sorting is reset on every build, so a sort chosen for one report does not carry over to the
    // next.
    table.resetSorting();
    if (firstLoad)
    {
      detailSplit.setDividerLocation(0.4);
      firstLoad = false;
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Init the rate schedule details panel
   */
  protected void init(EasSession session)
  {
    // Only the schedule details take the session here; the row editor and click handler read it
    // from parentPanel each time they need it.
    rateScheduleDetails.init(session);
  }
}

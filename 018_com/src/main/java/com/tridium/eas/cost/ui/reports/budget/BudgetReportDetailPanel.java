/*
 * Shows a budget-versus-actual cost table for billing cycles and prints the same table as paged
 * output. setBudgetData stores the rows in currentData, rebuilds the on-screen grid through
 * layoutBudgetReport, and selects the first row so its details appear in the right half of a split
 * pane; clicking a cycle label later selects that row instead. The printing half recomputes every
 * row and reads the totals back from the on-screen total fields, so setBudgetData must have run
 * before print for the printed totals to match. Fonts and font metrics for printing are created
 * lazily on first use and cached in fields.
 */
package com.tridium.eas.cost.ui.reports.budget;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.cost.ui.CostTextField;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.widgets.EasScrollPane;
import com.tridium.eas.ui.widgets.EasTextField;
import com.tridium.eas.ui.widgets.NumberTextField;
import com.tridium.ui.theme.Theme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

/**
 * The left side of the split pane holds the summary grid plus a totals row, and the right side
 * holds the component detail view. Implementing Printable lets a print job ask for each page index
 * in turn through print.
 */
public class BudgetReportDetailPanel extends JPanel implements Printable
{
	// Fonts and font metrics used for printing - table cells, table header, title and subtitle
	private Font cellFont = null , headerFont = null , titleFont = null , subtitleFont = null; 
	/**
	 * Metrics are cached alongside the fonts above and filled on first use by the matching getter;
	 * they come from the default toolkit, not from the Graphics passed to print.
	 */
	private FontMetrics cellFontMetrics , headerFontMetrics , titleFontMetrics , subtitleFontMetrics;

   /**
    * Set only by init; null until then.
    */
   private EasSession session = null;
   private ResourceManager resourceManager = null;
   private BudgetReportApplication parentApplication = null;
   /**
    * Right-hand detail view; every selection path (setBudgetData, setShowDetails, mouse presses)
    * pushes the chosen row into it.
    */
   private BudgetReportComponentDetails componentDetails = null;

	protected Lexicon lex;

	/**
	 * The totals fields sit below the scrolling grid and are filled by layoutBudgetReport; print
	 * reads their text back for the printed totals row, so their formatting is also what gets
	 * printed.
	 */
	private NumberTextField totalBudgetCostTextField;
	private NumberTextField totalActualCostTextField;
	private NumberTextField totalDifferenceTextField;
	private EasTextField totalDeltaPercentageTextField;
	
	private JSplitPane upperPane = null;
	/**
	 * Grid of cycle rows; emptied and refilled on each layoutBudgetReport call.
	 */
	private JPanel reportPanel = null;
	
	/**
	 * Label currently showing the red lowered border; shared with BudgetMouseAdapter, which
	 * compares against it to skip hover effects and repeated presses.
	 */
	private JLabel lastSelectedLabel = null;
	/**
	 * Data row behind lastSelectedLabel, kept so setShowDetails can redraw the detail view without
	 * a new press; null when there are no rows.
	 */
	private BudgetReportData lastSelectedRow = null;
	
	/**
	 * Stays true until the first non-null data array arrives, so the divider is reset from
	 * preferred sizes only once and later moves of the divider by the user are kept.
	 */
	private boolean firstLoad = true;
	
	/**
	 * The pattern multiplies by 100 and keeps one decimal place: 0.15 formats as 15.0%, -0.25 as
	 * -25.0%.
	 */
	private static final DecimalFormat percentFormat = new DecimalFormat("#0.0%");

	/**
	 * Page counter for print: reset to 0 at the start of each call and advanced whenever layout
	 * crosses the page bottom, so afterwards it holds the index of the last page laid out, or -1
	 * when there was nothing to print.
	 */
	private int currentPage = 0;
	/**
	 * Last array passed to setBudgetData, read by print and calculatePreferredColumnWidth; it may
	 * be null or hold null entries, and both readers skip null entries.
	 */
	private BudgetReportData[] currentData = null;
	
   /**
    * Builds the whole widget tree once; the session is attached later through init. Order matters
    * here: the detail view must exist before the closing setBudgetData(null), which calls into
    * componentDetails.
    */
   protected BudgetReportDetailPanel(ResourceManager rm, BudgetReportApplication bra, Lexicon l)
   {
		lex = l;

 		resourceManager = rm;
		parentApplication = bra;

		this.setLayout(new BorderLayout());

		// The false argument turns off double buffering for this panel, as for the other inner
		// panels built below.
		JPanel p = new JPanel(new BorderLayout(), false);
		this.add(p, BorderLayout.CENTER);

		upperPane = new JSplitPane();
		upperPane.setDividerSize(4);

		// Budget report panel
		JPanel allReportPanel = new JPanel(new GridBagLayout(), false);
		
		// One constraints object is reused for every add; GridBagLayout copies the constraints
		// when a component is added, so each add must set every field it depends on beforehand.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(3, 3, 3, 3);
		// The report grid fills this wrapper in both directions, so the scroller sees the grid at
		// its full size.
		gbc.gridx = 0; gbc.gridy = 1; gbc.weightx = 1.0; gbc.weighty = 100.0; gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.BOTH; gbc.anchor = GridBagConstraints.NORTHEAST;
		allReportPanel.add(buildBudgetReportPanel(), gbc);
		
		EasScrollPane tableScroller = new EasScrollPane(allReportPanel);
		tableScroller.getViewport().setBackground(Color.white);
		
		JPanel summaryPanel = new JPanel(new BorderLayout(), false);
		summaryPanel.setBorder(BorderFactory.createTitledBorder(lex.getText("summary")));
		summaryPanel.add(tableScroller, BorderLayout.CENTER);
		
		// The totals row uses the same column order as the grid above (label, budget, actual,
		// difference, percent), but it is a separate GridBagLayout, so its column widths are
		// computed independently of the grid's.
		JPanel totalsPanel = new JPanel(new GridBagLayout(), false);

		// Weight 100 on the label column gives it all spare width and pushes the four value fields
		// to the right at their preferred widths.
		gbc.gridx = 0; gbc.gridy = 1; gbc.weightx = 100.0; gbc.weighty = 0.0; gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.BOTH; gbc.anchor = GridBagConstraints.WEST;
		totalsPanel.add(new JLabel(lex.getText("totals"), JLabel.CENTER), gbc);

		gbc.gridx = 1; gbc.gridy = 1; gbc.weightx = 0.0;
		gbc.fill = GridBagConstraints.NONE; gbc.gridwidth = 1; gbc.weighty = 0.0;
		gbc.anchor = GridBagConstraints.CENTER;
		// Read-only cost field nine columns wide; the same DecimalFormat is shared by all three
		// cost totals.
		totalBudgetCostTextField = new CostTextField(9, false);
		totalBudgetCostTextField.setHorizontalAlignment(SwingConstants.RIGHT);
		// The pattern comes from the lexicon entry costValueFormat; layoutBudgetReport and print
		// build the same pattern again, so shown and printed numbers match.
		DecimalFormat df = new DecimalFormat(lex.getText("costValueFormat"));
		totalBudgetCostTextField.setFormatter(df);
		totalBudgetCostTextField.setMaximumFractionDigits(2);
		totalBudgetCostTextField.setUseLabelAppearanceWhenDisabled(true);
		totalBudgetCostTextField.setEditable(false);
		totalsPanel.add(totalBudgetCostTextField, gbc);

		gbc.gridx = 2; gbc.gridy = 1; gbc.weightx = 0.0;
		gbc.fill = GridBagConstraints.NONE; gbc.gridwidth = 1; gbc.weighty = 0.0;
		gbc.anchor = GridBagConstraints.CENTER;
		totalActualCostTextField = new CostTextField(9, false);
		totalActualCostTextField.setHorizontalAlignment(SwingConstants.RIGHT);
		totalActualCostTextField.setFormatter(df);
		totalActualCostTextField.setMaximumFractionDigits(2);
		totalActualCostTextField.setUseLabelAppearanceWhenDisabled(true);
		totalActualCostTextField.setEditable(false);
		totalsPanel.add(totalActualCostTextField, gbc);

		gbc.gridx = 3; gbc.gridy = 1; gbc.weightx = 0.0;
		gbc.fill = GridBagConstraints.NONE; gbc.gridwidth = 1; gbc.weighty = 0.0;
		gbc.anchor = GridBagConstraints.CENTER;
		totalDifferenceTextField = new CostTextField(9, false);
		totalDifferenceTextField.setHorizontalAlignment(SwingConstants.RIGHT);
		totalDifferenceTextField.setFormatter(df);
		totalDifferenceTextField.setMaximumFractionDigits(2);
		totalDifferenceTextField.setUseLabelAppearanceWhenDisabled(true);
		totalDifferenceTextField.setEditable(false);
		totalsPanel.add(totalDifferenceTextField, gbc);

		gbc.gridx = 4; gbc.gridy = 1; gbc.weightx = 0.0;
		gbc.fill = GridBagConstraints.NONE; gbc.gridwidth = 1; gbc.weighty = 0.0;
		gbc.anchor = GridBagConstraints.CENTER;
		// The percent total is a plain text field because computeDeltaPercentage already returns a
		// formatted string, including the empty-string case.
		totalDeltaPercentageTextField = new EasTextField(9);
		totalDeltaPercentageTextField.setHorizontalAlignment(SwingConstants.RIGHT);
		totalDeltaPercentageTextField.setUseLabelAppearanceWhenDisabled(true);
		totalDeltaPercentageTextField.setEditable(false);
		totalsPanel.add(totalDeltaPercentageTextField, gbc);

		summaryPanel.add(totalsPanel, BorderLayout.SOUTH);
		
		upperPane.setLeftComponent(summaryPanel);
		
		// Cycle detail panel
		upperPane.setRightComponent(buildCycleDetailPanel());

		p.add(upperPane, BorderLayout.CENTER);
		// Lays out the header row and zeroed totals with no data rows; firstLoad stays true
		// because the array is null, and the detail view is cleared.
		setBudgetData(null);
   }


   /**
    * Only creates the empty grid and keeps it in reportPanel; layoutBudgetReport fills it later.
    */
   private JComponent buildBudgetReportPanel()
   {
		reportPanel = new JPanel(new GridBagLayout(), false);

   	return reportPanel;
   }
   
   
   /**
    * Creates the detail view with the shared lexicon and keeps it in componentDetails for later
    * selection updates.
    */
   private JComponent buildCycleDetailPanel()
   {
   	componentDetails = new BudgetReportComponentDetails(lex);
   	
   	return componentDetails;
	}
   
     	
   /**
    * Returns the relative change of actual over budget as a formatted percentage. With budget 200
    * and actual 230 the ratio is (230 - 200) / 200 = 0.15, shown as 15.0%. A zero budget with a
    * nonzero actual has no defined ratio, so the empty string comes back; zero budget and zero
    * actual leave deltaCost at 0.0 and give 0.0%.
    */
   private static String computeDeltaPercentage(double budgetCost, double actualCost)
   {
		double deltaCost = 0.0;
		
		if (budgetCost == 0.0)
		{
			if (actualCost != 0.0)
			{
				return "";
			}
		}
		else
		{
			deltaCost = (actualCost - budgetCost) / budgetCost;
		}
   	
   	return percentFormat.format(deltaCost);
	}
	
		
	/**
	 * Rebuilds the on-screen grid from bcrd and refreshes the four totals fields, returning the
	 * first non-null row's label and data so the caller can preselect it, or null when there is
	 * none. Rows follow array order, and null entries are skipped without leaving a gap. For a
	 * partial report with projection switched on in the parent application, the projected cost
	 * replaces the actual cost, the row's actual, difference and percent cells turn yellow, and
	 * the row is flagged to show its projection in the detail view.
	 */
	private LabelRowPair layoutBudgetReport(BudgetReportData[] bcrd)
	{
		LabelRowPair rtn = null;
		
		// Removing everything first lets this run repeatedly without stacking old rows on top of
		// new ones.
		reportPanel.removeAll();

		// Running sums across rows; projected rows add their projected cost, so the totals mix
		// actual and projected values the same way the rows do.
		double dBudgetCost = 0.0;
		double dActualCost = 0.0;
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(3, 3, 3, 3);

		// gridY post-increments for each new row, so the header is row 0, the separator row 1, and
		// data rows start at row 2.
		int gridY = 0;
		gbc.gridx = 0; gbc.gridy = gridY++; gbc.weightx = 100.0; gbc.weighty = 0.0; gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.BOTH; gbc.anchor = GridBagConstraints.WEST;
		reportPanel.add(new JLabel(lex.getText("billingCycle"), JLabel.CENTER), gbc);
		gbc.gridx = 1; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.BOTH; gbc.gridwidth = 1; gbc.weighty = 0.0;
		gbc.anchor = GridBagConstraints.CENTER;
		reportPanel.add(new JLabel(lex.getText("budgetCost"), JLabel.CENTER), gbc);
		gbc.gridx = 2; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.BOTH; gbc.gridwidth = 1; gbc.weighty = 0.0;
		gbc.anchor = GridBagConstraints.CENTER;
		reportPanel.add(new JLabel(lex.getText("actualCost"), JLabel.CENTER), gbc);
		gbc.gridx = 3; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.BOTH; gbc.gridwidth = 1; gbc.weighty = 0.0;
		gbc.anchor = GridBagConstraints.CENTER;
		reportPanel.add(new JLabel(lex.getText("deltaCost"), JLabel.CENTER), gbc);
		gbc.gridx = 4; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.BOTH; gbc.gridwidth = 1; gbc.weighty = 0.0;
		gbc.anchor = GridBagConstraints.CENTER;
		// The header text joins two lexicon entries with a space; calculatePreferredColumnWidth
		// and print build the identical string, so measured and drawn headers agree.
		reportPanel.add(new JLabel(lex.getText("%") + " " + lex.getText("deltaCost"), JLabel.CENTER), gbc);
		// The separator spans all five columns.
		gbc.gridx = 0; gbc.gridy = gridY++; gbc.weightx = 0.0; gbc.weighty = 0.0; gbc.gridwidth = 5;
		gbc.fill = GridBagConstraints.BOTH; gbc.anchor = GridBagConstraints.NORTHEAST;
		reportPanel.add(new JSeparator(JSeparator.HORIZONTAL), gbc);
		
		// Set when any row shows a projection; it drives the yellow note row and the yellow
		// totals.
		boolean partialReports = false;
				
		if (bcrd != null && bcrd.length > 0)
		{
			for (int lcv=0;lcv < bcrd.length;lcv++)
			{
				if (bcrd[lcv] == null) continue;
				
				// Weight 100 on the cycle column, as in the header row, gives it the spare width.
				gbc.gridx = 0; gbc.gridy = gridY++; gbc.weightx = 100.0; gbc.weighty = 0.0; gbc.gridwidth = 1;
				gbc.fill = GridBagConstraints.BOTH; gbc.anchor = GridBagConstraints.CENTER;
				JLabel l = new JLabel(bcrd[lcv].getBillingCycle(lex), JLabel.CENTER);
				// Each label gets its own adapter holding its row, so a press can show that row
				// without searching the array.
				l.addMouseListener(new BudgetMouseAdapter(this, bcrd[lcv]));
				l.setBorder(BorderFactory.createRaisedBevelBorder());
				reportPanel.add(l, gbc);
				
				// Only the first non-null row becomes the return value.
				if (rtn == null)
				{
					rtn = new LabelRowPair(l, bcrd[lcv]);
				}
	
				gbc.gridx = 1; gbc.weightx = 0.0;
				gbc.fill = GridBagConstraints.NONE; gbc.gridwidth = 1; gbc.weighty = 0.0;
				gbc.anchor = GridBagConstraints.CENTER;
				NumberTextField ntf = new CostTextField(9, false);
				ntf.setHorizontalAlignment(SwingConstants.RIGHT);
				// A new DecimalFormat per row, built from the same pattern as the totals.
				DecimalFormat df = new DecimalFormat(lex.getText("costValueFormat"));
				ntf.setFormatter(df);
				ntf.setMaximumFractionDigits(2);
				ntf.setUseLabelAppearanceWhenDisabled(true);
				double budgetCost = bcrd[lcv].getTotalBudgetCost();
				ntf.setText(budgetCost);
				ntf.setEditable(false);
				reportPanel.add(ntf, gbc);
				dBudgetCost += budgetCost;

				gbc.gridx = 2; gbc.weightx = 0.0;
				gbc.fill = GridBagConstraints.NONE; gbc.gridwidth = 1; gbc.weighty = 0.0;
				gbc.anchor = GridBagConstraints.CENTER;
				NumberTextField ntf2 = new CostTextField(9, false);
				ntf2.setHorizontalAlignment(SwingConstants.RIGHT);
				ntf2.setFormatter(df);
				ntf2.setMaximumFractionDigits(2);
				ntf2.setUseLabelAppearanceWhenDisabled(true);
				double actualCost = 0.0;
				boolean projected = false;
				
				// Projection needs both the application's switch and a partial report; otherwise
				// the stored actual total is used, even for a partial report.
				if (parentApplication.projectCosts() && bcrd[lcv].isPartialReport())
				{
					actualCost = bcrd[lcv].computeProjectedCosts().getProjectedCost();
					ntf2.setBackground(Color.yellow);
					projected = true;
					partialReports = true;
					// Marks the data row so setBudgetData, the mouse adapter and setShowDetails
					// pass showProjection true to the detail view for it.
					bcrd[lcv].setShowProjection(true);					
				}
				else
				{
					actualCost = bcrd[lcv].getTotalActualCost();
				}

				ntf2.setText(actualCost);
				ntf2.setEditable(false);
				reportPanel.add(ntf2, gbc);
				dActualCost += actualCost;

				gbc.gridx = 3; gbc.weightx = 0.0;
				gbc.fill = GridBagConstraints.NONE; gbc.gridwidth = 1; gbc.weighty = 0.0;
				gbc.anchor = GridBagConstraints.CENTER;
				NumberTextField ntf2a = new CostTextField(9, false);
				ntf2a.setHorizontalAlignment(SwingConstants.RIGHT);
				ntf2a.setFormatter(df);
				ntf2a.setMaximumFractionDigits(2);
				ntf2a.setUseLabelAppearanceWhenDisabled(true);
				if (projected) ntf2a.setBackground(Color.yellow);
				// Difference is actual minus budget, so overspending shows as positive: budget 200
				// and actual 230 show 30.
				ntf2a.setText(actualCost - budgetCost);
				ntf2a.setEditable(false);
				reportPanel.add(ntf2a, gbc);
				
				gbc.gridx = 4; gbc.weightx = 0.0;
				gbc.fill = GridBagConstraints.NONE; gbc.gridwidth = 1; gbc.weighty = 0.0;
				gbc.anchor = GridBagConstraints.CENTER;
				EasTextField ntf2b = new EasTextField(9);
				ntf2b.setHorizontalAlignment(SwingConstants.RIGHT);
				ntf2b.setUseLabelAppearanceWhenDisabled(true);
				if (projected) ntf2b.setBackground(Color.yellow);
				ntf2b.setText(computeDeltaPercentage(budgetCost, actualCost));
				ntf2b.setEditable(false);
				reportPanel.add(ntf2b, gbc);
			}
			
			// The yellow note row spans all five columns below the last data row.
			if (partialReports)
			{
				gbc.gridx = 0; gbc.gridy = gridY++; gbc.weightx = 100.0; gbc.weighty = 0.0; gbc.gridwidth = 5;
				gbc.fill = GridBagConstraints.BOTH; gbc.anchor = GridBagConstraints.WEST;
				JLabel labelInstructions = new JLabel(lex.getText("yellowCostsProjected"), JLabel.LEFT);
				labelInstructions.setBackground(Color.yellow);
				labelInstructions.setOpaque(true);
				reportPanel.add(labelInstructions, gbc);
			}
		}

		// The totals turn yellow if any row was projected.
		if (partialReports)
		{
			totalActualCostTextField.setBackground(Color.yellow);
			totalDifferenceTextField.setBackground(Color.yellow);
			totalDeltaPercentageTextField.setBackground(Color.yellow);
		}
		else
		{
			// Without projection the three fields take the budget field's background, which is
			// never colored here, so an earlier yellow is undone.
			Color c = totalBudgetCostTextField.getBackground();
			totalActualCostTextField.setBackground(c);
			totalDifferenceTextField.setBackground(c);
			totalDeltaPercentageTextField.setBackground(c);			
		}
		
		totalBudgetCostTextField.setText(dBudgetCost);
		totalActualCostTextField.setText(dActualCost);
		totalDifferenceTextField.setText(dActualCost - dBudgetCost);
		
		// The percent total uses the sums, not an average of row percentages: budgets 100 and 300
		// with actuals 110 and 270 give (380 - 400) / 400 = -5.0%.
		totalDeltaPercentageTextField.setText(computeDeltaPercentage(dBudgetCost, dActualCost));
		
		// An empty label with weight 100 in y takes all spare height, so the rows stay packed at
		// the top.
		gbc.gridx = 0; gbc.gridy = gridY++; gbc.weightx = 0.0; gbc.weighty = 100.0; gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE; gbc.anchor = GridBagConstraints.WEST;
		reportPanel.add(new JLabel(""), gbc);
		// revalidate and repaint are needed because components were swapped after the panel may
		// already be showing.
		reportPanel.revalidate();
		reportPanel.repaint();

		return rtn;		
	}
	
	
	/**
	 * Public entry for new data: stores the array for printing, rebuilds the grid and selects the
	 * first row. When there are no non-null rows the detail view is cleared and lastSelectedRow
	 * becomes null, which setShowDetails then passes on.
	 */
	public void setBudgetData(BudgetReportData[] bcrd)
	{
		currentData = bcrd;
		
		LabelRowPair rp = layoutBudgetReport(bcrd);
		
		if (firstLoad)
		{
			// Set the main splitpane divider location
			if (bcrd != null)
			{
				// A negative location tells JSplitPane to reset the divider from the components'
				// preferred sizes, now that the grid has real content.
				upperPane.setDividerLocation(-1);
				
				firstLoad = false;
			}
		}
		

		if (rp != null)
		{
			// The selected row is marked by a red lowered bevel; BudgetMouseAdapter uses the same
			// border and restores the raised one when the selection moves.
			rp.getLabel().setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.red, Color.red));
			lastSelectedLabel = rp.getLabel();
			BudgetReportData brd = rp.getRow();
			boolean showProjection = false;
			if (brd != null) showProjection = brd.getShowProjection();
			// Detail visibility comes from the parent application's current setting.
			componentDetails.setBudgetData(brd, showProjection, parentApplication.doShowDetails());
			lastSelectedRow = rp.getRow();
		}
		else
		{
			componentDetails.setBudgetData(null, false, parentApplication.doShowDetails());
			lastSelectedRow = null;
		}
   }
	
	
	/**
	 * Redraws the detail view for the currently selected row, keeping its projection flag; with no
	 * selection it passes null and false.
	 */
	public void setShowDetails(boolean showDetails)
	{
		boolean showProjection = false;
		if (lastSelectedRow != null) showProjection = lastSelectedRow.getShowProjection();
		componentDetails.setBudgetData(lastSelectedRow, showProjection, !showDetails);		
	}
	
	
   /**
    * Stores the session for getSession and forwards it to the detail view.
    */
   protected void init(EasSession session)
   {
      this.session = session;
      componentDetails.init(session);
   }

   
   /**
    * Asks the parent application to initialize, passing true.
    */
   protected void initApplication()
   {
   	parentApplication.initApplication(true);
   }
   
   
   protected EasSession getSession()
   {
      return(session);
   }
   
   
   protected ResourceManager getResourceManager()
   {
   	return(resourceManager);
	}


	public BudgetReportApplication getParentApplication()
	{
		return parentApplication;
	}
	
	
	private void selectItLater(Component c)
	{
		if (c instanceof JTextField)
		{
			final JTextField ftf = (JTextField) c;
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
	 * Pairs a cycle label with its data so setBudgetData can select the first row after a layout.
	 */
	private static class LabelRowPair
	{
		private JLabel label;
		private BudgetReportData row;
		
		public LabelRowPair(JLabel l, BudgetReportData r)
		{
			label = l;
			row = r;
		}
		
		public JLabel getLabel()
		{
			return label;
		}
		
		public BudgetReportData getRow()
		{
			return row;
		}
	}


	/**
	 * Mouse handling for one cycle label: hover swaps between raised and lowered bevels, and a
	 * press selects the row. All three handlers cast the event source to JLabel, which holds
	 * because layoutBudgetReport attaches the adapter only to labels. The adapter writes the
	 * panel's lastSelectedLabel and lastSelectedRow directly, so selection state stays shared with
	 * setBudgetData.
	 */
	private static class BudgetMouseAdapter extends MouseAdapter
	{
		private BudgetReportData referenceRow;
		
		private final BudgetReportDetailPanel detailPanel;
		
		public BudgetMouseAdapter(BudgetReportDetailPanel bdp, BudgetReportData r)
		{
			detailPanel = bdp;
			referenceRow = r;
		}
 
	   /**
	    * Presses on the already selected label return early, so repeated presses don't reload the
	    * detail view.
	    */
	   public void mousePressed(MouseEvent e)
	   {
			JLabel selectedLabel = (JLabel) e.getComponent();
			
			// Already selected
			if (selectedLabel == detailPanel.lastSelectedLabel) return;
		
			// Clear last selection
			if (detailPanel.lastSelectedLabel != null)
			{
				// The previous selection goes back to the normal raised bevel before the new one
				// is marked.
				detailPanel.lastSelectedLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			}
			
			// Select this component
			selectedLabel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.red, Color.red));
			
			detailPanel.lastSelectedLabel = selectedLabel;
			
			boolean showProjection = false;
			if (referenceRow != null) showProjection = referenceRow.getShowProjection();

			// Detail visibility comes from the parent application's setting at the time of the
			// press.
			detailPanel.componentDetails.setBudgetData(referenceRow, showProjection, detailPanel.parentApplication.doShowDetails());
			
			detailPanel.lastSelectedRow = referenceRow;
	   }
	
	   /**
	    * Hover shows a plain lowered bevel; the selected label is skipped so its red border stays.
	    */
	   public void mouseEntered(MouseEvent e)
	   {
			JLabel selectedLabel = (JLabel) e.getComponent();
			
			// Already selected
			if (selectedLabel == detailPanel.lastSelectedLabel) return;
			
			selectedLabel.setBorder(BorderFactory.createLoweredBevelBorder());
	   }
	
	   /**
	    * Leaving restores the raised bevel, again skipping the selected label.
	    */
	   public void mouseExited(MouseEvent e)
	   {
			JLabel selectedLabel = (JLabel) e.getComponent();
			
			// Already selected
			if (selectedLabel == detailPanel.lastSelectedLabel) return;
			
			selectedLabel.setBorder(BorderFactory.createRaisedBevelBorder());
	   }
	}




	///////////////////////////////////////////////////////////////////////////////////////////
	// Generates the font objects used for printing
	///////////////////////////////////////////////////////////////////////////////////////////

	private Font getCellFont()
	{ 
		// Built once from the theme's widget text font family at 10 points with light weight; the
		// other print fonts derive from it, so the theme family carries through the whole
		// printout.
		if (cellFont == null)
		{
			HashMap map = new HashMap();
		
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
			// Bold cell font at the same size; used for the column headers and the Totals label.
			headerFont = getCellFont().deriveFont(Font.BOLD);
		}
		
		return headerFont;
	}


	private Font getTitleFont()
	{ 
		if (titleFont == null)
		{
			// Bold at 14 points, used only for the title.
			titleFont = getCellFont().deriveFont(Font.BOLD, 14.0f);
		}
		
		return titleFont;
	}


	private Font getSubtitleFont()
	{ 
		if (subtitleFont == null)
		{
			// Cell font at 12 points, used for the meter, bill period and consecutive cycle lines.
			subtitleFont = getCellFont().deriveFont(12.0f);
		}
		
		return subtitleFont;
	}


	///////////////////////////////////////////////////////////////////////////////////////////
	// Generates the font metrics objects used for printing
	///////////////////////////////////////////////////////////////////////////////////////////
	private FontMetrics getCellFontMetrics()
	{ 
		// Every width and height that print and calculatePreferredColumnWidth use comes from these
		// cached metrics objects.
		if (cellFontMetrics == null)
		{ 
			Toolkit tk = Toolkit.getDefaultToolkit(); 
			Font anyFont = getCellFont();
			cellFontMetrics = tk.getFontMetrics(anyFont);
		}
		
		return cellFontMetrics;
	}


	private FontMetrics getHeaderFontMetrics()
	{ 
		if (headerFontMetrics == null)
		{ 
			Toolkit tk = Toolkit.getDefaultToolkit(); 
			Font anyFont = getHeaderFont();
			headerFontMetrics = tk.getFontMetrics(anyFont);
		}
		
		return headerFontMetrics;
	}


	private FontMetrics getTitleFontMetrics()
	{ 
		if (titleFontMetrics == null)
		{ 
			Toolkit tk = Toolkit.getDefaultToolkit(); 
			Font anyFont = getTitleFont();
			titleFontMetrics = tk.getFontMetrics(anyFont);
		}
		
		return titleFontMetrics;
	}


	private FontMetrics getSubtitleFontMetrics()
	{ 
		if (subtitleFontMetrics == null)
		{ 
			Toolkit tk = Toolkit.getDefaultToolkit(); 
			Font anyFont = getSubtitleFont();
			subtitleFontMetrics = tk.getFontMetrics(anyFont);
		}
		
		return subtitleFontMetrics;
	}
	
	
	/**
	 * Returns the width of one printed column in font-metric units: the larger of the header width
	 * and the widest cell, plus 7 for padding. Index 0 is the cycle column and 1 to 4 are budget,
	 * actual, difference and percent; any other index measures an empty header and empty cells.
	 * Cells are formatted as print formats them, including projected costs. Example: header 60
	 * wide and widest cell 72 wide give 72 + 7 = 79.
	 */
	private double calculatePreferredColumnWidth(int modelIndex)
	{
		int headerWidth = 0;
		int maxCellWidth = 0;
		int cellWidth = 0;
		
		String cellValue = "";
		DecimalFormat df = new DecimalFormat(lex.getText("costValueFormat"));

		// Compute the header value
		
		String headerText = "";
		
		switch (modelIndex)
		{
			case 0:
				headerText = lex.getText("billingCycle");
				break;
			case 1:
				headerText = lex.getText("budgetCost");
				break;
			case 2:
				headerText = lex.getText("actualCost");
				break;
			case 3:
				headerText = lex.getText("deltaCost");
				break;
			case 4:
				headerText = lex.getText("%") + " " + lex.getText("deltaCost");
				break;
		}
		
		// Headers are measured with the bold metrics and cells with the plain ones, matching the
		// fonts print draws with.
		headerWidth = getHeaderFontMetrics().stringWidth(headerText);

		// Iterate over all values in the column, find largest one

		if (currentData != null && currentData.length > 0)
		{
			for (int i = 0; i < currentData.length; i++)
			{
				if (currentData[i] == null) continue;
				
				String billingCycle = currentData[i].getBillingCycle(lex);
				
				double dBudgetCost = currentData[i].getTotalBudgetCost();
				
				double dActualCost = 0.0;
								
				// Same projection test as layoutBudgetReport and print, so the width covers the
				// projected value when one is shown.
				if (parentApplication.projectCosts() && currentData[i].isPartialReport())
				{
					dActualCost = currentData[i].computeProjectedCosts().getProjectedCost();
				}
				else
				{
					dActualCost = currentData[i].getTotalActualCost();
				}
				
				double dDeltaCost = dActualCost - dBudgetCost;
				
				String strDeltaPercentage = computeDeltaPercentage(dBudgetCost, dActualCost);

				switch (modelIndex)
				{
					case 0:
						cellValue = billingCycle;
						break;
					case 1:
						cellValue = df.format(dBudgetCost);
						break;
					case 2:
						cellValue = df.format(dActualCost);
						break;
					case 3:
						cellValue = df.format(dDeltaCost);
						break;
					case 4:
						cellValue = strDeltaPercentage;
						break;
				}

				cellWidth = getCellFontMetrics().stringWidth(cellValue);
				maxCellWidth = Math.max(maxCellWidth, cellWidth);
			}
		}
		
		// Compute the total value
		
		String totalText = "";

		// Column 0 measures the Totals label with the header font, as print draws it; the other
		// columns read the totals fields' current text, which reflects the last layoutBudgetReport
		// run.
		if (modelIndex == 0)
		{
			cellWidth = getHeaderFontMetrics().stringWidth(lex.getText("totals")); 
			maxCellWidth = Math.max(maxCellWidth, cellWidth);
		}
		else
		{
			switch (modelIndex)
			{
				case 1:
					totalText = totalBudgetCostTextField.getText();
					break;
				case 2:
					totalText = totalActualCostTextField.getText();
					break;
				case 3:
					totalText = totalDifferenceTextField.getText();
					break;
				case 4:
					totalText = totalDeltaPercentageTextField.getText();
					break;
			}

			cellWidth = getCellFontMetrics().stringWidth(totalText);	
			maxCellWidth = Math.max(maxCellWidth, cellWidth);
		}

		return Math.max(headerWidth, maxCellWidth) + 7;
	}


	/**
	 * Splits source on newline characters into a list of lines. StringTokenizer drops empty runs
	 * between consecutive newlines, so 'a\n\nb' gives two lines. A string with no tokens, such as
	 * the empty string or one made only of newlines, is kept whole as a single entry, so callers
	 * always get at least one line.
	 */
	private ArrayList filterLines(String source)
	{
		ArrayList lines = new ArrayList();
		
		// If the string has no tokens keep it as one line, otherwise divide it on each "\n"
		
		StringTokenizer st = new StringTokenizer(source, "\n");
		
		if (!st.hasMoreTokens())
		{
			lines.add(source);
		}
		else
		{
			while (st.hasMoreTokens())
			{
				lines.add(st.nextToken());
			}
		}
		
		return lines;
	}


	/**
	 * Wraps inputStr into lines whose width under fm fits maxWidth and returns them in order. Each
	 * newline-separated piece is kept whole if it fits; otherwise its whitespace-separated words
	 * are packed greedily, a word that would overflow starts a new line, and a word too wide on
	 * its own is cut into pieces character by character. Words inside a wrapped piece are rejoined
	 * with single spaces, so runs of whitespace collapse.
	 */
	private ArrayList getCellLines(String inputStr, FontMetrics fm, double maxWidth)
	{
		ArrayList lines = new ArrayList();
		ArrayList filteredText = filterLines(inputStr);

		Iterator i = filteredText.iterator();
		
		StringBuffer line;
		
		while (i.hasNext())
		{
			// Take the big, original string and divide to lines that fit the specified boundary
			
			inputStr = (String) i.next();

			if (fm.stringWidth(inputStr) <= maxWidth)
			{
				// Whole line will fit in the column space
				lines.add(inputStr);
			}
			else
			{
				line = new StringBuffer();

				StringTokenizer st = new StringTokenizer(inputStr);
				String tempItem;
	
				while (st.hasMoreTokens())
				{
					tempItem = st.nextToken();
					
					// testStr is the current line plus the next word, with a separating space only
					// when the line is not empty.
					String testStr = line.toString() + ((line.length() == 0)? "" : " ") + tempItem;
					
					if (fm.stringWidth(testStr) > maxWidth)
					{
						// An empty line means the word alone is too wide, so wrapping at spaces
						// cannot help.
						if (line.length() == 0)
						{
							// If a single item overflows column width, break it to pieces
							// The item has no space itself, so we need to force the break - char on char
							line = new StringBuffer(tempItem);
							
							// Each pass moves characters from the front of the word into a new
							// piece until that piece's width goes past maxWidth, emits the piece,
							// and repeats while the rest is still too wide; the remaining tail
							// stays in line and later words join it.
							while (fm.stringWidth(line.toString()) > maxWidth)
							{
								// The line is too wide and we have to force the break
								
								StringBuffer thisLine = new StringBuffer();
								
								while (fm.stringWidth(thisLine.toString()) <= maxWidth)
								{
									thisLine.append(line.charAt(0));
									line.deleteCharAt(0);
								}
								
								lines.add(thisLine.toString());
							}
						}
						else
						{
							// Adding the item would overflow - 'flush' the line buffer first
							lines.add(line.toString());
							// The overflowing word starts the next line.
							line = new StringBuffer(tempItem);
						}
					}
					else
					{
						// Fits in
						if (line.length() > 0) line.append(" ");
						line.append(tempItem);
					}
				}
				
				// Flushes the last partial line of this piece.
				if (line.length() > 0) lines.add(line.toString());
			}
		}
		
		return lines;
	}


	/**
	 * Returns currentPage + 1 from the most recent print call: the number of pages that layout
	 * produced, 0 after a call that found no data, and 1 before any print call.
	 */
	public int getEstimateNumPages()
	{
		return currentPage + 1;
	}


	/**
	 * Implements Printable by laying out the entire report on every call and drawing only what
	 * falls on pageIndex. Layout runs top to bottom: centered title, one line per meter, bill
	 * period, consecutive cycle count, a blank gap, the column headers, one row per data entry,
	 * the totals row, and a footer when any row was projected. Whenever a line's baseline would
	 * pass the imageable height, currentPage advances and the vertical position restarts at 0. A
	 * pageIndex beyond the last page reached returns NO_SUCH_PAGE, which ends the print job.
	 */
	public int print(Graphics gc, PageFormat pf, int pageIndex)
	{
		currentPage = 0;
		
		// With no rows nothing is printed at all, and currentPage -1 makes getEstimateNumPages
		// report 0.
		if (currentData == null || currentData.length < 1)
		{
			currentPage = -1;
			return Printable.NO_SUCH_PAGE;
		}
		
		Graphics2D g2d;
		g2d = (Graphics2D) gc;

		// Moves the origin to the printable area's top-left corner, so every coordinate below is
		// relative to the margins.
		g2d.translate(pf.getImageableX(), pf.getImageableY());
		
		int colX, colY;
		int lineY;
		// buffer is the padding around text and cells in font-metric units; lineGap adds one more
		// unit to each row's height.
		int buffer = 3;
		int lineGap = 1;
		String callback;

		// Print a heading
		colY = 0;
		
		int textColW = (int)pf.getImageableWidth();

		g2d.setColor(Color.black);
		g2d.setFont(getTitleFont());
		
		callback = lex.getText("budgetReport");

		// The title is wrapped to the full printable width and each line centered; there is no
		// page check here, so title lines fall on page 0.
		ArrayList horizontalSections = getCellLines(callback, getTitleFontMetrics(), textColW);
		
		for (int i = 0; i < horizontalSections.size(); i++)
		{
			String currentSection = (String) horizontalSections.get(i);

			int msgWidth = getTitleFontMetrics().stringWidth(currentSection);
			// Centering uses integer halves: width 468 and text 101 give 234 - 50 = 184.
			colX = (textColW / 2) - (msgWidth / 2);
			
			// The baseline is placed so the text's descent ends at colY + buffer + height.
			lineY = colY + buffer + getTitleFontMetrics().getHeight() - getTitleFontMetrics().getDescent();

			if (currentPage == pageIndex)
			{
				g2d.drawString(currentSection, colX, lineY);
			}

			colY = colY + buffer + getTitleFontMetrics().getHeight();
		}

		// Print out the meters
		g2d.setColor(Color.black);
		g2d.setFont(getSubtitleFont());
		
		// Each meter string gets its own subtitle line, wrapped and centered like the title; a
		// null array prints none.
		String[] meters = parentApplication.getMeterStrings();
		
		if (meters != null)
		{
			for (int j = 0; j < meters.length; j++)
			{
				String strTemp = lex.getText("meter") +  ":  " + meters[j];
				horizontalSections = getCellLines(strTemp, getSubtitleFontMetrics(), textColW);
				
				for (int i = 0; i < horizontalSections.size(); i++)
				{
					String currentSection = (String) horizontalSections.get(i);

					int msgWidth = getSubtitleFontMetrics().stringWidth(currentSection);
					colX = (textColW / 2) - (msgWidth / 2);
					
					lineY = colY + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent();
					
					// A line that would end below the printable area moves to the top of the next
					// page instead.
					if (lineY > pf.getImageableHeight())
					{
						currentPage++;
						colY = 0;
						lineY = colY + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent();	
					}
					
					if (currentPage == pageIndex)
					{
						g2d.drawString(currentSection, colX, lineY);
					}
					
					colY = colY + buffer + getSubtitleFontMetrics().getHeight();
				}
			}
		}

		// Print out the bill period		
		g2d.setColor(Color.black);
		g2d.setFont(getSubtitleFont());
		
		// Bill period and consecutive cycle count follow the same wrap, center and page-break
		// steps as the meter lines.
		callback = lex.getText("billPeriod") +  ":  " + parentApplication.getBillPeriodString();

		horizontalSections = getCellLines(callback, getSubtitleFontMetrics(), textColW);
		
		for (int i = 0; i < horizontalSections.size(); i++)
		{
			String currentSection = (String) horizontalSections.get(i);

			int msgWidth = getSubtitleFontMetrics().stringWidth(currentSection);
			colX = (textColW / 2) - (msgWidth / 2);
			
			lineY = colY + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent();
			
			if (lineY > pf.getImageableHeight())
			{
				currentPage++;
				colY = 0;
				lineY = colY + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent();	
			}
			
			if (currentPage == pageIndex)
			{
				g2d.drawString(currentSection, colX, lineY);
			}
			
			colY = colY + buffer + getSubtitleFontMetrics().getHeight();
		}


		// Print out the consecutive cycles		
		g2d.setColor(Color.black);
		g2d.setFont(getSubtitleFont());
		
		callback = lex.getText("consecutiveBillingCycles") + ":  " + parentApplication.getNumConsecutiveCyclesString();

		horizontalSections = getCellLines(callback, getSubtitleFontMetrics(), textColW);
		
		for (int i = 0; i < horizontalSections.size(); i++)
		{
			String currentSection = (String) horizontalSections.get(i);

			int msgWidth = getSubtitleFontMetrics().stringWidth(currentSection);
			colX = (textColW / 2) - (msgWidth / 2);
			
			lineY = colY + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent();
			
			if (lineY > pf.getImageableHeight())
			{
				currentPage++;
				colY = 0;
				lineY = colY + getSubtitleFontMetrics().getHeight() - getSubtitleFontMetrics().getDescent();	
			}
			
			if (currentPage == pageIndex)
			{
				g2d.drawString(currentSection, colX, lineY);
			}
			
			colY = colY + buffer + getSubtitleFontMetrics().getHeight();
		}
		
		// Extra blank line between the heading block and the table.
		colY += (buffer + getSubtitleFontMetrics().getHeight());
		
		// Print the table header
		int headerTableY = colY;
		double currentHeaderX = 0.0;

		g2d.setFont(getHeaderFont());
		
		// Gray used for headers, the Totals label and projected values; the footer text under
		// grayCostsProjected accompanies this color.
		Color headerTextColor = new Color(0x99,0x99,0x99);
		g2d.setColor(headerTextColor);

		// Column widths from calculatePreferredColumnWidth are reused for the data rows and the
		// totals row, so all cells in a column line up; the table starts at the left margin.
		double cycleColW = calculatePreferredColumnWidth(0);

		// Headers are wrapped against the full printable width, so a header narrower than the page
		// stays on one line and is centered in its column.
		horizontalSections = getCellLines(lex.getText("billingCycle"), getHeaderFontMetrics(), textColW);
		
		for (int u = 0; u < horizontalSections.size(); u++)
		{
			callback = (String) horizontalSections.get(u);
			
			int msgWidth = getHeaderFontMetrics().stringWidth(callback);
			
			// Centers the header line in its column: column start plus half the column width minus
			// half the text width.
			colX = (int)(currentHeaderX + cycleColW / 2.0 - msgWidth / 2);

			int currentCellY = headerTableY + buffer + (u + 1) * getHeaderFontMetrics().getHeight() -
					getHeaderFontMetrics().getDescent();
			
			if (currentCellY > pf.getImageableHeight())
			{
				currentPage++;
				headerTableY = 0;
				currentCellY = headerTableY + buffer + (u + 1) * getHeaderFontMetrics().getHeight() -
					getHeaderFontMetrics().getDescent();
			}
				
			if (currentPage == pageIndex)
			{
				g2d.drawString(callback, colX, currentCellY);
			}
		}

		// Each column starts where the previous one ended.
		currentHeaderX = currentHeaderX + cycleColW;
		
		horizontalSections = getCellLines(lex.getText("budgetCost"), getHeaderFontMetrics(), textColW);
		double budgetColW = calculatePreferredColumnWidth(1);

		for (int u = 0; u < horizontalSections.size(); u++)
		{
			callback = (String) horizontalSections.get(u);
			
			int msgWidth = getHeaderFontMetrics().stringWidth(callback);
			
			colX = (int)(currentHeaderX + budgetColW / 2.0 - msgWidth / 2);

			int currentCellY = headerTableY + buffer + (u + 1) * getHeaderFontMetrics().getHeight() -
					getHeaderFontMetrics().getDescent();
			
			if (currentCellY > pf.getImageableHeight())
			{
				currentPage++;
				headerTableY = 0;
				currentCellY = headerTableY + buffer + (u + 1) * getHeaderFontMetrics().getHeight() -
					getHeaderFontMetrics().getDescent();
			}
				
			if (currentPage == pageIndex)
			{
				g2d.drawString(callback, colX, currentCellY);
			}
		}

		currentHeaderX = currentHeaderX + budgetColW;
		
		horizontalSections = getCellLines(lex.getText("actualCost"), getHeaderFontMetrics(), textColW);
		double actualColW = calculatePreferredColumnWidth(2);

		for (int u = 0; u < horizontalSections.size(); u++)
		{
			callback = (String) horizontalSections.get(u);
			
			int msgWidth = getHeaderFontMetrics().stringWidth(callback);
			
			colX = (int)(currentHeaderX + actualColW / 2.0 - msgWidth / 2);

			int currentCellY = headerTableY + buffer + (u + 1) * getHeaderFontMetrics().getHeight() -
					getHeaderFontMetrics().getDescent();
			
			if (currentCellY > pf.getImageableHeight())
			{
				currentPage++;
				headerTableY = 0;
				currentCellY = headerTableY + buffer + (u + 1) * getHeaderFontMetrics().getHeight() -
					getHeaderFontMetrics().getDescent();
			}
				
			if (currentPage == pageIndex)
			{
				g2d.drawString(callback, colX, currentCellY);
			}
		}

		currentHeaderX = currentHeaderX + actualColW;
		
		horizontalSections = getCellLines(lex.getText("deltaCost"), getHeaderFontMetrics(), textColW);
		double deltaColW = calculatePreferredColumnWidth(3);

		for (int u = 0; u < horizontalSections.size(); u++)
		{
			callback = (String) horizontalSections.get(u);
			
			int msgWidth = getHeaderFontMetrics().stringWidth(callback);
			
			colX = (int)(currentHeaderX + deltaColW / 2.0 - msgWidth / 2);

			int currentCellY = headerTableY + buffer + (u + 1) * getHeaderFontMetrics().getHeight() -
					getHeaderFontMetrics().getDescent();
			
			if (currentCellY > pf.getImageableHeight())
			{
				currentPage++;
				headerTableY = 0;
				currentCellY = headerTableY + buffer + (u + 1) * getHeaderFontMetrics().getHeight() -
					getHeaderFontMetrics().getDescent();
			}
				
			if (currentPage == pageIndex)
			{
				g2d.drawString(callback, colX, currentCellY);
			}
		}

		currentHeaderX = currentHeaderX + deltaColW;
		
		horizontalSections = getCellLines(lex.getText("%") + " " + lex.getText("deltaCost"),
				getHeaderFontMetrics(), textColW);

		double percentColW = calculatePreferredColumnWidth(4);

		for (int u = 0; u < horizontalSections.size(); u++)
		{
			callback = (String) horizontalSections.get(u);
			
			int msgWidth = getHeaderFontMetrics().stringWidth(callback);
			
			colX = (int)(currentHeaderX + percentColW / 2.0 - msgWidth / 2);

			int currentCellY = headerTableY + buffer + (u + 1) * getHeaderFontMetrics().getHeight() -
					getHeaderFontMetrics().getDescent();
			
			if (currentCellY > pf.getImageableHeight())
			{
				currentPage++;
				headerTableY = 0;
				currentCellY = headerTableY + buffer + (u + 1) * getHeaderFontMetrics().getHeight() -
					getHeaderFontMetrics().getDescent();
			}
				
			if (currentPage == pageIndex)
			{
				g2d.drawString(callback, colX, currentCellY);
			}
		}

		// Data rows start one header-line height plus buffer below headerTableY.
		int rowY = headerTableY + buffer + getHeaderFontMetrics().getHeight();
	
		g2d.setFont(getCellFont());
		
		DecimalFormat df = new DecimalFormat(lex.getText("costValueFormat"));

		// Set when any printed row uses a projected cost; it controls the gray totals and the
		// footer.
		boolean partialReports = false;
		
		// Print the table rows
		for (int j = 0; j < currentData.length; j++)
		{
			// Color resets to black at the top of each row, since a projected row leaves gray set
			// for its remaining cells.
			g2d.setColor(Color.black);
			
			if (currentData[j] == null) continue;
			
			String billingCycle = currentData[j].getBillingCycle(lex);
			
			double dBudgetCost = currentData[j].getTotalBudgetCost();
			
			double dActualCost = 0.0;
			
			boolean projectedRow = false;
			
			// Same projection test and cost choice as layoutBudgetReport, so print and screen
			// agree; projected rows print gray rather than yellow.
			if (parentApplication.projectCosts() && currentData[j].isPartialReport())
			{
				dActualCost = currentData[j].computeProjectedCosts().getProjectedCost();
				projectedRow = true;
				partialReports = true;
			}
			else
			{
				dActualCost = currentData[j].getTotalActualCost();
			}
			
			double dDeltaCost = dActualCost - dBudgetCost;
			
			String deltaPercentage = computeDeltaPercentage(dBudgetCost, dActualCost);
			
			// Compute the greatest Y height for this row
			
			int maxHeight = 0;
			
			// The wrap width is the column width minus padding on both sides and lineGap: a column
			// 79 wide wraps text at 79 - 3 - 3 - 1 = 72.
			int currentTextWidth = (int)(cycleColW - buffer - buffer - lineGap);
			
			double currentCellX = 0.0;
			
			horizontalSections = getCellLines(billingCycle, getCellFontMetrics(), currentTextWidth);
										
			for (int t = 0; t < horizontalSections.size(); t++)
			{
				callback = (String) horizontalSections.get(t);

				// Cycle text is left-aligned after buffer padding; the numeric columns below are
				// right-aligned.
				colX = (int)(currentCellX + buffer);

				// Line t's baseline sits (t + 1) line heights plus buffer below the row top, minus
				// the descent.
				colY = rowY + buffer + (t + 1) * getCellFontMetrics().getHeight() -
					getCellFontMetrics().getDescent();
				
				// Overflow moves the rest of this row to the next page by resetting rowY to 0,
				// which the later columns of the same row then use too.
				if (colY > pf.getImageableHeight())
				{
					currentPage++;
					rowY = 0;
					colY = rowY + buffer + (t + 1) * getCellFontMetrics().getHeight() -
						getCellFontMetrics().getDescent();
				}

				if (currentPage == pageIndex)
				{
					g2d.drawString(callback, colX, colY);
				}
			}

			// The row's height is its tallest column: lines times line height plus two buffers and
			// lineGap, so one line at height 12 gives 12 + 3 + 3 + 1 = 19.
			maxHeight = Math.max(getCellFontMetrics().getHeight() * horizontalSections.size() + buffer + buffer + lineGap, maxHeight);
			
			currentCellX = currentCellX + cycleColW;

			callback = df.format(dBudgetCost);
			
			horizontalSections = getCellLines(callback, getCellFontMetrics(), (int)(budgetColW - buffer - buffer - lineGap));
			
			for (int t = 0; t < horizontalSections.size(); t++)
			{
				String whichLine = (String) horizontalSections.get(t);

				// Right-aligns the line so it ends buffer units before the column's right edge.
				colX = (int)(currentCellX + budgetColW - buffer - getCellFontMetrics().stringWidth(whichLine));

				colY = rowY + buffer + (t + 1) * getCellFontMetrics().getHeight() -
					getCellFontMetrics().getDescent();

				if (colY > pf.getImageableHeight())
				{
					currentPage++;
					rowY = 0;
					colY = rowY + buffer + (t + 1) * getCellFontMetrics().getHeight() -
						getCellFontMetrics().getDescent();
				}

				if (currentPage == pageIndex)
				{
					g2d.drawString(whichLine, colX, colY);
				}
			}

			maxHeight = Math.max(getCellFontMetrics().getHeight() * horizontalSections.size() + buffer + buffer + lineGap, maxHeight);
			
			currentCellX = currentCellX + budgetColW;
			currentTextWidth = (int)(actualColW - buffer - buffer - lineGap);
			
			// Gray from here to the end of the row marks the projected actual, difference and
			// percent cells.
			if (projectedRow)
			{
				g2d.setColor(headerTextColor);
			}
			else
			{
				g2d.setColor(Color.black);
			}
			
			// For a projected row this is the projected cost, formatted with the same pattern as
			// the budget.
			callback = df.format(dActualCost);
			
			horizontalSections = getCellLines(callback, getCellFontMetrics(), currentTextWidth);
			
			for (int t = 0; t < horizontalSections.size(); t++)
			{
				String whichLine = (String) horizontalSections.get(t);

				colX = (int)(currentCellX + actualColW - buffer - getCellFontMetrics().stringWidth(whichLine));

				colY = rowY + buffer + (t + 1) * getCellFontMetrics().getHeight() -
					getCellFontMetrics().getDescent();

				if (colY > pf.getImageableHeight())
				{
					currentPage++;
					rowY = 0;
					colY = rowY + buffer + (t + 1) * getCellFontMetrics().getHeight() -
						getCellFontMetrics().getDescent();
				}

				if (currentPage == pageIndex)
				{
					g2d.drawString(whichLine, colX, colY);
				}
			}
			
			maxHeight = Math.max(getCellFontMetrics().getHeight() * horizontalSections.size() + buffer + buffer + lineGap, maxHeight);

			currentCellX = currentCellX + actualColW;
			
			callback = df.format(dDeltaCost);
			
			horizontalSections = getCellLines(callback, getCellFontMetrics(), (int)(deltaColW - buffer - buffer - lineGap));
			
			for (int t = 0; t < horizontalSections.size(); t++)
			{
				String whichLine = (String) horizontalSections.get(t);

				colX = (int)(currentCellX + deltaColW - buffer - getCellFontMetrics().stringWidth(whichLine));

				colY = rowY + buffer + (t + 1) * getCellFontMetrics().getHeight() -
					getCellFontMetrics().getDescent();

				if (colY > pf.getImageableHeight())
				{
					currentPage++;
					rowY = 0;
					colY = rowY + buffer + (t + 1) * getCellFontMetrics().getHeight() -
						getCellFontMetrics().getDescent();
				}

				if (currentPage == pageIndex)
				{
					g2d.drawString(whichLine, colX, colY);
				}
			}
			
			maxHeight = Math.max(getCellFontMetrics().getHeight() * horizontalSections.size() + buffer + buffer + lineGap, maxHeight);

			currentCellX = currentCellX + deltaColW;

			callback = deltaPercentage;
			
			horizontalSections = getCellLines(callback, getCellFontMetrics(), (int)(percentColW - buffer - buffer - lineGap));
			
			for (int t = 0; t < horizontalSections.size(); t++)
			{
				String whichLine = (String) horizontalSections.get(t);

				colX = (int)(currentCellX + percentColW - buffer - getCellFontMetrics().stringWidth(whichLine));

				colY = rowY + buffer + (t + 1) * getCellFontMetrics().getHeight() -
					getCellFontMetrics().getDescent();

				if (colY > pf.getImageableHeight())
				{
					currentPage++;
					rowY = 0;
					colY = rowY + buffer + (t + 1) * getCellFontMetrics().getHeight() -
						getCellFontMetrics().getDescent();
				}

				if (currentPage == pageIndex)
				{
					g2d.drawString(whichLine, colX, colY);
				}
			}
			
			// Moves to the next row by the tallest column, folding in the percent column's own
			// height.
			rowY = rowY + Math.max(getCellFontMetrics().getHeight() * horizontalSections.size() +
					buffer + buffer + lineGap, maxHeight);
		}

		// The 'Totals' (bottom last) row

		g2d.setColor(headerTextColor);
		// Totals row: the label in the gray header font, the values in the cell font from the
		// on-screen totals fields.
		g2d.setFont(getHeaderFont());
		
		// Compute the greatest Y height for this row
		
		int maxHeight = 0;
		
		int currentTextWidth = (int)(cycleColW - buffer - buffer - lineGap);
		
		double currentCellX = 0.0;

		callback = lex.getText("totals");

		horizontalSections = getCellLines(callback, getHeaderFontMetrics(), currentTextWidth);
										
		for (int t = 0; t < horizontalSections.size(); t++)
		{
			callback = (String) horizontalSections.get(t);
			
			colX = (int)(currentCellX + buffer);
			colY = rowY + buffer + (t + 1) * getHeaderFontMetrics().getHeight() -
				getHeaderFontMetrics().getDescent();

			if (colY > pf.getImageableHeight())
			{
				currentPage++;
				rowY = 0;
				colY = rowY + buffer + (t + 1) * getHeaderFontMetrics().getHeight() -
					getHeaderFontMetrics().getDescent();
			}

			if (currentPage == pageIndex)
			{
				g2d.drawString(callback, colX, colY);
			}
		}

		maxHeight = Math.max(getHeaderFontMetrics().getHeight() * horizontalSections.size() + buffer + buffer + lineGap, maxHeight);

		g2d.setColor(Color.black);
		g2d.setFont(getCellFont());
		
		currentCellX = currentCellX + cycleColW;
			
		// Printed totals are the exact text of the on-screen fields, so they carry the same
		// formatting and projected sums.
		callback = totalBudgetCostTextField.getText();

		horizontalSections = getCellLines(callback, getCellFontMetrics(), (int)(budgetColW - buffer - buffer - lineGap));
			
		for (int t = 0; t < horizontalSections.size(); t++)
		{
			String whichLine = (String) horizontalSections.get(t);
			
			colX = (int)(currentCellX + budgetColW - buffer - getCellFontMetrics().stringWidth(whichLine));
			
			colY = rowY + buffer + (t + 1) * getCellFontMetrics().getHeight() -
				getCellFontMetrics().getDescent();

			if (colY > pf.getImageableHeight())
			{
				currentPage++;
				rowY = 0;
				colY = rowY + buffer + (t + 1) * getCellFontMetrics().getHeight() -
					getCellFontMetrics().getDescent();
			}
				
			if (currentPage == pageIndex)
			{
				g2d.drawString(whichLine, colX, colY);
			}
		}

		maxHeight = Math.max(getCellFontMetrics().getHeight() * horizontalSections.size() + buffer + buffer + lineGap, maxHeight);
		
		// When any row was projected, the actual, difference and percent totals print gray like
		// the projected rows.
		if (partialReports) g2d.setColor(headerTextColor);

		currentCellX = currentCellX + budgetColW;
			
		callback = totalActualCostTextField.getText();

		horizontalSections = getCellLines(callback, getCellFontMetrics(), (int)(actualColW - buffer - buffer - lineGap));
			
		for (int t = 0; t < horizontalSections.size(); t++)
		{
			String whichLine = (String) horizontalSections.get(t);
			
			colX = (int)(currentCellX + actualColW - buffer - getCellFontMetrics().stringWidth(whichLine));
			colY = rowY + buffer + (t + 1) * getCellFontMetrics().getHeight() -
				getCellFontMetrics().getDescent();
				
			if (colY > pf.getImageableHeight())
			{
				currentPage++;
				rowY = 0;
				colY = rowY + buffer + (t + 1) * getCellFontMetrics().getHeight() -
					getCellFontMetrics().getDescent();
			}
				
			if (currentPage == pageIndex)
			{
				g2d.drawString(whichLine, colX, colY);
			}
		}

		maxHeight = Math.max(getCellFontMetrics().getHeight() * horizontalSections.size() + buffer + buffer + lineGap, maxHeight);

		currentCellX = currentCellX + actualColW;
			
		callback = totalDifferenceTextField.getText();

		horizontalSections = getCellLines(callback, getCellFontMetrics(), (int)(deltaColW - buffer - buffer - lineGap));
		
		for (int t = 0; t < horizontalSections.size(); t++)
		{
			String whichLine = (String) horizontalSections.get(t);
		
			colX = (int)(currentCellX + deltaColW - buffer - getCellFontMetrics().stringWidth(whichLine));
			colY = rowY + buffer + (t + 1) * getCellFontMetrics().getHeight() -
				getCellFontMetrics().getDescent();

			if (colY > pf.getImageableHeight())
			{
				currentPage++;
				rowY = 0;
				colY = rowY + buffer + (t + 1) * getCellFontMetrics().getHeight() -
					getCellFontMetrics().getDescent();
			}
				
			if (currentPage == pageIndex)
			{
				g2d.drawString(whichLine, colX, colY);
			}
		}

		maxHeight = Math.max(getCellFontMetrics().getHeight() * horizontalSections.size() + buffer + buffer + lineGap, maxHeight);
			
		currentCellX = currentCellX + deltaColW;
			
		callback = totalDeltaPercentageTextField.getText();

		horizontalSections = getCellLines(callback, getCellFontMetrics(), (int)(percentColW - buffer - buffer - lineGap));
		
		for (int t = 0; t < horizontalSections.size(); t++)
		{
			String whichLine = (String) horizontalSections.get(t);
		
			colX = (int)(currentCellX + percentColW - buffer - getCellFontMetrics().stringWidth(whichLine));
			
			colY = rowY + buffer + (t + 1) * getCellFontMetrics().getHeight() -
				getCellFontMetrics().getDescent();
		
			if (colY > pf.getImageableHeight())
			{
				currentPage++;
				rowY = 0;
				colY = rowY + buffer + (t + 1) * getCellFontMetrics().getHeight() -
					getCellFontMetrics().getDescent();
			}
				
			if (currentPage == pageIndex)
			{
				g2d.drawString(whichLine, colX, colY);
			}
		}

		// colY becomes the bottom of the totals row, from which the footer is placed.
		colY = rowY + Math.max(getCellFontMetrics().getHeight() * horizontalSections.size() + buffer + buffer + lineGap, maxHeight);

		// Print a footer
		int currentFooterY;

		// The footer note appears only when some row was projected; it is wrapped to the page
		// width and centered.
		if (partialReports)
		{
			// Leaves one blank line between the totals row and the footer.
			currentFooterY = colY + buffer + getCellFontMetrics().getHeight();

			callback = lex.getText("grayCostsProjected");
		
			horizontalSections = getCellLines(callback, getCellFontMetrics(), textColW);
		
			for (int i = 0; i < horizontalSections.size(); i++)
			{
				String currentSection = (String) horizontalSections.get(i);

				int msgWidth = getCellFontMetrics().stringWidth(currentSection);
				colX = (textColW / 2) - (msgWidth / 2);
				
				int currentFooterY2 = currentFooterY + getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();	

				// A footer line that would end below the page moves to the top of the next page.
				if (currentFooterY2 > pf.getImageableHeight())
				{
					currentPage++;
					currentFooterY = 0;
					currentFooterY2 = currentFooterY + getCellFontMetrics().getHeight() - getCellFontMetrics().getDescent();	
				}

				if (currentPage == pageIndex)
				{
					g2d.drawString(currentSection, colX, currentFooterY2);
				}

				currentFooterY = currentFooterY + buffer + getCellFontMetrics().getHeight();
			}
		}

		// A pageIndex past the last page laid out means the report has ended; nothing was drawn
		// for it.
		if (currentPage < pageIndex)
		{
			return Printable.NO_SUCH_PAGE;
		}

		return Printable.PAGE_EXISTS;
	}
}

/*
 * Provides a Swing panel for editing the twelve monthly budget costs of a meter, plus controls
 * that fill those costs from a historical year. setBudgetEditorValue passes in a Budget array.
 * layoutBudgetCosts copies each month's cost and billing-cycle caption into the fields, and
 * saveBudget writes the edited numbers back into the same Budget objects. The historical button
 * starts a background thread. Depending on the combo box choice, that thread either fetches a
 * reconciliation report for each month of the chosen year or loads that year's stored budgets,
 * then posts the twelve totals to the event thread. The initializingBillValues flag is raised
 * around every programmatic fill so that document listeners report only user edits to the
 * enclosing EnterBudgetPanel. The weather-normalization and data-cleansing controls are read back
 * as parameters for report retrieval.
 */
package com.tridium.eas.cost.ui.reports.budget;

import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Meter;
import com.tridium.eas.cost.report.Budget;
import com.tridium.eas.cost.report.ReconciliationReport;
import com.tridium.eas.cost.ui.CostTextField;
import com.tridium.eas.cost.ui.EasCostClient;
import com.tridium.eas.ui.widgets.EasComboBox;
import com.tridium.eas.ui.widgets.EasScrollPane;
import com.tridium.eas.ui.widgets.EasTextField;
import com.tridium.eas.ui.widgets.NumberTextField;
import com.tridium.eas.ui.widgets.TemperatureEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Acts as the ActionListener for the two option checkboxes and as the FocusListener for the
 * historical year field and the data-cleansing editors. The twelve budget fields use their own
 * adapter and listener classes instead.
 */
public class BudgetDetailPanel extends JPanel implements ActionListener, FocusListener
{
	/**
	 * Owner panel: it supplies the selected meter, the session, application defaults and
	 * loadBudget, and it receives handleBillChange notifications.
	 */
	private EnterBudgetPanel parentPanel = null;
	protected Lexicon lex;
	/**
	 * Array most recently passed to layoutBudgetCosts, possibly null. saveBudget changes its
	 * elements in place and getSelectedBudget returns it.
	 */
	private Budget[] currentBudgets = null;  // Jan - Dec
	/**
	 * initializingBillValues mutes BudgetListener during programmatic fills. changeOccurred marks
	 * a user edit that has not been reformatted yet; it is one flag shared by all twelve budget
	 * fields. findingHistoricalValues is set while a FindHistoricalThread runs, so
	 * applyHistoricalValues starts no second thread.
	 */
	private boolean changeOccurred = false, initializingBillValues = false,
	findingHistoricalValues = false;

	/**
	 * One field per month, January to December, matched by position to indexes 0 to 11 of the
	 * Budget array in layoutBudgetCosts, saveBudget and loadHistoricalValues. buildBudgetPanel
	 * creates each one as a CostTextField.
	 */
	private NumberTextField janBudgetTextField, febBudgetTextField, marBudgetTextField, aprBudgetTextField,
		mayBudgetTextField, junBudgetTextField, julBudgetTextField, augBudgetTextField,
		sepBudgetTextField, octBudgetTextField, novBudgetTextField, decBudgetTextField;

	/**
	 * Month captions. They are built with the current year and replaced by the billing-cycle text
	 * of each non-null Budget.
	 */
	private JLabel janLabel, febLabel, marLabel, aprLabel,
		mayLabel, junLabel, julLabel, augLabel,
		sepLabel, octLabel, novLabel, decLabel;

	private JButton applyHistoricalButton = null;
	private EasTextField historicalBillYearTextField = null;
	private EasComboBox historicalCostsComboBox = null;

	private JCheckBox normWeatherCheckBox = null;
	private TemperatureEditor normTempEditor = null;

	private JCheckBox dataCleansingCheckBox = null;
	private NumberTextField dataCleanseWindowEditor = null;
	private NumberTextField dataCleansePercentageEditor = null;


    protected BudgetDetailPanel(EnterBudgetPanel parentPanel, Lexicon lex)
	{
		this.lex = lex;
		this.parentPanel = parentPanel;

		// Raised before the twelve budget fields are created. buildBudgetPanel calls setText(0.0)
		// on each field after BudgetListener is already attached, and the flag stops those writes
		// from marking a change or notifying the parent panel.
		initializingBillValues = true;


		setLayout(new BorderLayout());

		JPanel main = new JPanel(new BorderLayout(), false);
		this.add(main, BorderLayout.CENTER);

		JPanel sideBySide = new JPanel(new BorderLayout(), false);

		// Medium panel
		JPanel medium = new JPanel(new GridBagLayout(), false);
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3,3,3,3);


		/////////////////////////////////////////////////////
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1;
		c.weighty = 100;
		c.gridwidth = 2;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTHEAST;
        // The budget grid sits in row 1 with a large weighty, so it takes all spare height inside
        // the scroll pane.
        medium.add(buildBudgetPanel(), c);

		EasScrollPane budgetScrollPane = new EasScrollPane(medium);
		budgetScrollPane.getViewport().setBackground(Color.white);

		JPanel budgetPanel =  new JPanel(new BorderLayout(), false);
		budgetPanel.setBorder(BorderFactory.createTitledBorder(lex.getText("budget")));
		budgetPanel.add(budgetScrollPane, BorderLayout.CENTER);

		// Panel holding the controls for finding the historical data.
		JPanel histPanel = new JPanel(new BorderLayout(), false);
		JPanel histButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER), false);
		applyHistoricalButton = new JButton(lex.getText("useHistoricalBudget"));
		// Loading runs off the event thread through applyHistoricalValues. A click while a load is
		// still running is ignored.
		applyHistoricalButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				applyHistoricalValues();
			}
		});
		histButtonPanel.add(applyHistoricalButton);
		histPanel.add(histButtonPanel, BorderLayout.NORTH);

		JPanel histAttrsPanel = new JPanel(new GridBagLayout(), false);

		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0;
        c.weighty = 0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        histAttrsPanel.add(new JLabel(lex.getText("historical") + " " + lex.getText("year")), c);

		/////////////////////////////////////////////////////
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 0;  // Tell the width of the panel to use the preferred width
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.WEST;
		// Focus on the year field selects its whole text through this panel's focusGained, so
		// typing replaces the year.
		historicalBillYearTextField = new EasTextField(4, 5);
		historicalBillYearTextField.setUseLabelAppearanceWhenDisabled(true);
		historicalBillYearTextField.addFocusListener(this);
        // Defaults the historical year to the year before the current one. loadHistoricalValues
        // appends this text, as typed, to each three-letter month prefix to form the billing
        // cycles it queries.
        int year = EasLocalTime.getCurrentTime().getYear();
		historicalBillYearTextField.setText(String.valueOf(year - 1));
        histAttrsPanel.add(historicalBillYearTextField, c);

		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 0;  // Tell the width of the panel to use the preferred width
        c.weighty = 0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        histAttrsPanel.add(new JLabel(lex.getText("useHistorical")), c);

		/////////////////////////////////////////////////////
		c.gridx = 1;
		c.gridy = 2;
		c.weightx = 0;  // Tell the width of the panel to use the preferred width
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.WEST;
		// Item order matters: loadHistoricalValues treats index 0 as actual cost, 1 as stored
		// budget cost and 2 as calculated cost.
		historicalCostsComboBox = new EasComboBox(new String[] {lex.getText("actualCost"),
			lex.getText("budgetCost"), lex.getText("calculatedCost")});
		historicalCostsComboBox.setSelectedIndex(0);
        histAttrsPanel.add(historicalCostsComboBox.getPanel(), c);

		/////////////////////////////////////////////////////
		c.gridx = 2;
		c.gridy = 2;
		c.weightx = 100;
		c.weighty = 0;  // Tell the height of the panel to use the preferred height
		c.gridwidth = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
        // This empty label in column 2 has weightx 100 and takes the spare width, so the label and
        // editor columns stay at their preferred size on the left.
        histAttrsPanel.add(new JLabel(""), c);

        // Weather
		JPanel weatherPanel = new JPanel(false);
		weatherPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 3));
		weatherPanel.add(new JLabel(lex.getText("normalization")));
		// normWeatherCheckbox
		normWeatherCheckBox = new JCheckBox(lex.getText("degreeDay"));
		// Checkbox events go to actionPerformed, which switches the temperature editor's
		// editability to match the checkbox.
		normWeatherCheckBox.addActionListener(this);
		weatherPanel.add(normWeatherCheckBox);

        // normTempEditor
		normTempEditor = new TemperatureEditor(65, BUnit.getUnit("fahrenheit"), lex);
		weatherPanel.add(normTempEditor);

		/////////////////////////////////////////////////////
		c.gridx = 0;
		c.gridy = 3;
		c.weightx = 100;
		c.weighty = 0;  // Tell the height of the panel to use the preferred height
		c.gridwidth = 3;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
        histAttrsPanel.add(weatherPanel, c);

		// Data Cleansing:

		JPanel cleansePanel = new JPanel(false);
		cleansePanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 3));

		dataCleansingCheckBox = new JCheckBox(lex.getText("dataCleanse"));
		// The initial cleansing state, both editors' values and their editability all come from
		// the application-level defaults.
		dataCleansingCheckBox.setSelected(parentPanel.getEasApplication().getDataCleanse());
		dataCleansingCheckBox.addActionListener(this);
		cleansePanel.add(dataCleansingCheckBox);
       
		// Data cleanse window editor
		dataCleanseWindowEditor = new NumberTextField(3, true);
		dataCleanseWindowEditor.setAllowNegative(false);
		dataCleanseWindowEditor.setUseLabelAppearanceWhenDisabled(true);
		dataCleanseWindowEditor.addFocusListener(this);
		dataCleanseWindowEditor.setText(parentPanel.getEasApplication().getDataCleanseWindow());
		dataCleanseWindowEditor.setEditable(parentPanel.getEasApplication().getDataCleanse());
		JPanel cleanseWindowPanel = new JPanel(false);
		cleanseWindowPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 3, 0));
		cleanseWindowPanel.add(dataCleanseWindowEditor);
		cleanseWindowPanel.add(new JLabel(lex.getText("dataCleanseWindow")));
		cleansePanel.add(cleanseWindowPanel);

		// Data cleanse percentage editor
		dataCleansePercentageEditor = new NumberTextField(5, false);
		dataCleansePercentageEditor.setAllowNegative(false);
		dataCleansePercentageEditor.setUseLabelAppearanceWhenDisabled(true);
		dataCleansePercentageEditor.addFocusListener(this);
		dataCleansePercentageEditor.setText(parentPanel.getEasApplication().getDataCleansePercentage());
		dataCleansePercentageEditor.setEditable(parentPanel.getEasApplication().getDataCleanse());
		JPanel cleansePercentagePanel = new JPanel(false);
		cleansePercentagePanel.setLayout(new FlowLayout(FlowLayout.CENTER, 3, 0));
        cleansePercentagePanel.add(dataCleansePercentageEditor);
        cleansePercentagePanel.add(new JLabel(lex.getText("dataCleansePercentage")));
        cleansePanel.add(cleansePercentagePanel);


        c.gridx = 0;
		c.gridy = 4;
		c.weightx = 100;
		c.weighty = 0;
		c.gridwidth = 3;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
        histAttrsPanel.add(cleansePanel, c);

        // The historical controls sit under the button inside histPanel, which itself sits under
        // the scrolling budget grid.
        histPanel.add(histAttrsPanel, BorderLayout.SOUTH);
        budgetPanel.add(histPanel, BorderLayout.SOUTH);
		// The budget column goes on the west side at its preferred width, and the meter detail
		// component fills the center.
		sideBySide.add(budgetPanel, BorderLayout.WEST);

		JComponent meterPanel = buildMeterDetailPanel();
		sideBySide.add(meterPanel, BorderLayout.CENTER);
        main.add(sideBySide, BorderLayout.CENTER);

        ////////////////////////////////
        setBudgetEditorValue(null);
        initializingBillValues = false;

    }


    /*****************************************************
     *   	buildBudgetPanel
     *****************************************************/
    private JComponent buildBudgetPanel()
    {
        // Two-column grid. Row 0 holds the column header over the field column and row 1 a
        // separator across both columns. Rows 2 to 13 each hold a month caption and its field, and
        // row 14 holds an empty filler with weighty 100 that pushes the rows to the top. gridY++
        // is a post-increment, so each block uses the current row and then advances it.
        JPanel budgetPanel = new JPanel(new GridBagLayout(), false);

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3,3,3,3);
		int gridY = 0;

		// Cost label
		c.gridx = 1;
		c.gridy = gridY++;
		c.weightx = 0;  // Tell the width of the panel to use the preferred width
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.CENTER;
        budgetPanel.add(new JLabel(lex.getText("budgetCost"),SwingConstants.CENTER), c);

		// Add a separator line
		c.gridx = 0;
		c.gridy = gridY++;
		c.weightx = 0;  // Tell the width of the panel to use the preferred width
		c.weighty = 0;  // Tell the height of the panel to use the preferred height
		c.gridwidth = 2;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTHEAST;
        budgetPanel.add(new JSeparator(SwingConstants.HORIZONTAL), c);

		/////
		EasLocalTime time = EasLocalTime.getCurrentTime();
		// Each month caption starts as the short month name plus the current year;
		// layoutBudgetCosts overwrites it when a Budget for that month is present.
		String yearDesc = " " + String.valueOf(time.getYear());
		
		c.gridx = 0;
		c.gridy = gridY++;
		c.weightx = 100;
		c.weighty = 0;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
        janLabel = new JLabel(lex.getText("january.short") + yearDesc,SwingConstants.CENTER);
        budgetPanel.add(janLabel, c);

		c.gridx = 1;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.CENTER;
		// Nine columns wide. The setup that follows is repeated identically for the other eleven
		// months, so a change to one field's configuration belongs in all twelve.
		janBudgetTextField = new CostTextField(9, false);
		janBudgetTextField.setHorizontalAlignment(JTextField.RIGHT);
        
        // set the formatter for the "pretty" input on these text boxes
		DecimalFormat formatter = new DecimalFormat(lex.getText("costValueFormat"));
		janBudgetTextField.setFormatter(formatter);
		janBudgetTextField.setMaximumFractionDigits(2);
		janBudgetTextField.setUseLabelAppearanceWhenDisabled(true);
		// Each field gets its own BudgetListener, but all of them write the panel-wide
		// changeOccurred flag and call handleBillChange.
		janBudgetTextField.getDocument().addDocumentListener(new BudgetListener());
		janBudgetTextField.addKeyListener(new BudgetKeyAdapter(this, janBudgetTextField));
		janBudgetTextField.addFocusListener(new BudgetFocusAdapter(this, janBudgetTextField));
		janBudgetTextField.setText(0.0);
        budgetPanel.add(janBudgetTextField, c);

		////////////////////////////////////
		c.gridx = 0;
		c.gridy = gridY++;
		c.weightx = 100;
		c.weighty = 0;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
        febLabel = new JLabel(lex.getText("february.short") + yearDesc, SwingConstants.CENTER);
        budgetPanel.add(febLabel, c);

		c.gridx = 1;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.CENTER;
		febBudgetTextField = new CostTextField(9, false);
		febBudgetTextField.setHorizontalAlignment(JTextField.RIGHT);
		febBudgetTextField.setFormatter(formatter);
		febBudgetTextField.setMaximumFractionDigits(2);
		febBudgetTextField.setUseLabelAppearanceWhenDisabled(true);
		febBudgetTextField.getDocument().addDocumentListener(new BudgetListener());
		febBudgetTextField.addKeyListener(new BudgetKeyAdapter(this, febBudgetTextField));
		febBudgetTextField.addFocusListener(new BudgetFocusAdapter(this, febBudgetTextField));
		febBudgetTextField.setText(0.0);
        budgetPanel.add(febBudgetTextField, c);

		////////////////////////////////////
		c.gridx = 0;
		c.gridy = gridY++;
		c.weightx = 100;
		c.weighty = 0;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
        marLabel = new JLabel(lex.getText("march.short") + yearDesc, SwingConstants.CENTER);
        budgetPanel.add(marLabel, c);

		c.gridx = 1;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.CENTER;
		marBudgetTextField = new CostTextField(9, false);
		marBudgetTextField.setHorizontalAlignment(JTextField.RIGHT);
		marBudgetTextField.setFormatter(formatter);
		marBudgetTextField.setMaximumFractionDigits(2);
		marBudgetTextField.setUseLabelAppearanceWhenDisabled(true);
		marBudgetTextField.getDocument().addDocumentListener(new BudgetListener());
		marBudgetTextField.addKeyListener(new BudgetKeyAdapter(this, marBudgetTextField));
		marBudgetTextField.addFocusListener(new BudgetFocusAdapter(this, marBudgetTextField));
		marBudgetTextField.setText(0.0);
        budgetPanel.add(marBudgetTextField, c);

		////////////////////////////////////
		c.gridx = 0;
		c.gridy = gridY++;
		c.weightx = 100;
		c.weighty = 0;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
        aprLabel = new JLabel(lex.getText("april.short") + yearDesc, SwingConstants.CENTER);
        budgetPanel.add(aprLabel, c);

		c.gridx = 1;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.CENTER;
		aprBudgetTextField = new CostTextField(9, false);
		aprBudgetTextField.setHorizontalAlignment(JTextField.RIGHT);
		aprBudgetTextField.setFormatter(formatter);
		aprBudgetTextField.setMaximumFractionDigits(2);
		aprBudgetTextField.setUseLabelAppearanceWhenDisabled(true);
		aprBudgetTextField.getDocument().addDocumentListener(new BudgetListener());
		aprBudgetTextField.addKeyListener(new BudgetKeyAdapter(this, aprBudgetTextField));
		aprBudgetTextField.addFocusListener(new BudgetFocusAdapter(this, aprBudgetTextField));
		aprBudgetTextField.setText(0.0);
        budgetPanel.add(aprBudgetTextField, c);

		////////////////////////////////////
		c.gridx = 0;
		c.gridy = gridY++;
		c.weightx = 100;
		c.weighty = 0;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
		mayLabel = new JLabel(lex.getText("may.short") + yearDesc, SwingConstants.CENTER);
        budgetPanel.add(mayLabel, c);

		c.gridx = 1;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.CENTER;
		mayBudgetTextField = new CostTextField(9, false);
		mayBudgetTextField.setHorizontalAlignment(JTextField.RIGHT);
		mayBudgetTextField.setFormatter(formatter);
		mayBudgetTextField.setMaximumFractionDigits(2);
		mayBudgetTextField.setUseLabelAppearanceWhenDisabled(true);
		mayBudgetTextField.getDocument().addDocumentListener(new BudgetListener());
		mayBudgetTextField.addKeyListener(new BudgetKeyAdapter(this, mayBudgetTextField));
		mayBudgetTextField.addFocusListener(new BudgetFocusAdapter(this, mayBudgetTextField));
		mayBudgetTextField.setText(0.0);
        budgetPanel.add(mayBudgetTextField, c);

		////////////////////////////////////
		c.gridx = 0;
		c.gridy = gridY++;
		c.weightx = 100;
		c.weighty = 0;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
        junLabel = new JLabel(lex.getText("june.short") + yearDesc, SwingConstants.CENTER);
        budgetPanel.add(junLabel, c);

		c.gridx = 1;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.CENTER;
		junBudgetTextField = new CostTextField(9, false);
		junBudgetTextField.setHorizontalAlignment(JTextField.RIGHT);
		junBudgetTextField.setFormatter(formatter);
		junBudgetTextField.setMaximumFractionDigits(2);
		junBudgetTextField.setUseLabelAppearanceWhenDisabled(true);
		junBudgetTextField.getDocument().addDocumentListener(new BudgetListener());
		junBudgetTextField.addKeyListener(new BudgetKeyAdapter(this, junBudgetTextField));
		junBudgetTextField.addFocusListener(new BudgetFocusAdapter(this, junBudgetTextField));
		junBudgetTextField.setText(0.0);
        budgetPanel.add(junBudgetTextField, c);

		////////////////////////////////////
		c.gridx = 0;
		c.gridy = gridY++;
		c.weightx = 100;
		c.weighty = 0;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
        julLabel = new JLabel(lex.getText("july.short") + yearDesc, SwingConstants.CENTER);
        budgetPanel.add(julLabel, c);

		c.gridx = 1;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.CENTER;
		julBudgetTextField = new CostTextField(9, false);
		julBudgetTextField.setHorizontalAlignment(JTextField.RIGHT);
		julBudgetTextField.setFormatter(formatter);
		julBudgetTextField.setMaximumFractionDigits(2);
		julBudgetTextField.setUseLabelAppearanceWhenDisabled(true);
		julBudgetTextField.getDocument().addDocumentListener(new BudgetListener());
		julBudgetTextField.addKeyListener(new BudgetKeyAdapter(this, julBudgetTextField));
		julBudgetTextField.addFocusListener(new BudgetFocusAdapter(this, julBudgetTextField));
		julBudgetTextField.setText(0.0);
        budgetPanel.add(julBudgetTextField, c);

		////////////////////////////////////
		c.gridx = 0;
		c.gridy = gridY++;
		c.weightx = 100;
		c.weighty = 0;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
        augLabel = new JLabel(lex.getText("august.short") + yearDesc, SwingConstants.CENTER);
        budgetPanel.add(augLabel, c);

		c.gridx = 1;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.CENTER;
		augBudgetTextField = new CostTextField(9, false);
		augBudgetTextField.setHorizontalAlignment(JTextField.RIGHT);
		augBudgetTextField.setFormatter(formatter);
		augBudgetTextField.setMaximumFractionDigits(2);
		augBudgetTextField.setUseLabelAppearanceWhenDisabled(true);
		augBudgetTextField.getDocument().addDocumentListener(new BudgetListener());
		augBudgetTextField.addKeyListener(new BudgetKeyAdapter(this, augBudgetTextField));
		augBudgetTextField.addFocusListener(new BudgetFocusAdapter(this, augBudgetTextField));
		augBudgetTextField.setText(0.0);
        budgetPanel.add(augBudgetTextField, c);

		////////////////////////////////////
		c.gridx = 0;
		c.gridy = gridY++;
		c.weightx = 100;
		c.weighty = 0;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
        sepLabel = new JLabel(lex.getText("september.short") + yearDesc, SwingConstants.CENTER);
        budgetPanel.add(sepLabel, c);

		c.gridx = 1;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.CENTER;
		sepBudgetTextField = new CostTextField(9, false);
		sepBudgetTextField.setHorizontalAlignment(JTextField.RIGHT);
		sepBudgetTextField.setFormatter(formatter);
		sepBudgetTextField.setMaximumFractionDigits(2);
		sepBudgetTextField.setUseLabelAppearanceWhenDisabled(true);
		sepBudgetTextField.getDocument().addDocumentListener(new BudgetListener());
		sepBudgetTextField.addKeyListener(new BudgetKeyAdapter(this, sepBudgetTextField));
		sepBudgetTextField.addFocusListener(new BudgetFocusAdapter(this, sepBudgetTextField));
		sepBudgetTextField.setText(0.0);
        budgetPanel.add(sepBudgetTextField, c);

		////////////////////////////////////
		c.gridx = 0;
		c.gridy = gridY++;
		c.weightx = 100;
		c.weighty = 0;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
        octLabel = new JLabel(lex.getText("october.short") + yearDesc, SwingConstants.CENTER);
        budgetPanel.add(octLabel, c);

		c.gridx = 1;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.CENTER;
		octBudgetTextField = new CostTextField(9, false);
		octBudgetTextField.setHorizontalAlignment(JTextField.RIGHT);
		octBudgetTextField.setFormatter(formatter);
		octBudgetTextField.setMaximumFractionDigits(2);
		octBudgetTextField.setUseLabelAppearanceWhenDisabled(true);
		octBudgetTextField.getDocument().addDocumentListener(new BudgetListener());
		octBudgetTextField.addKeyListener(new BudgetKeyAdapter(this, octBudgetTextField));
		octBudgetTextField.addFocusListener(new BudgetFocusAdapter(this, octBudgetTextField));
		octBudgetTextField.setText(0.0);
        budgetPanel.add(octBudgetTextField, c);

		////////////////////////////////////
		c.gridx = 0;
		c.gridy = gridY++;
		c.weightx = 100;
		c.weighty = 0;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
        novLabel = new JLabel(lex.getText("november.short") + yearDesc, SwingConstants.CENTER);
        budgetPanel.add(novLabel, c);

		c.gridx = 1;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.CENTER;
		novBudgetTextField = new CostTextField(9, false);
		novBudgetTextField.setHorizontalAlignment(JTextField.RIGHT);
		novBudgetTextField.setFormatter(formatter);
		novBudgetTextField.setMaximumFractionDigits(2);
		novBudgetTextField.setUseLabelAppearanceWhenDisabled(true);
		novBudgetTextField.getDocument().addDocumentListener(new BudgetListener());
		novBudgetTextField.addKeyListener(new BudgetKeyAdapter(this, novBudgetTextField));
		novBudgetTextField.addFocusListener(new BudgetFocusAdapter(this, novBudgetTextField));
		novBudgetTextField.setText(0.0);
        budgetPanel.add(novBudgetTextField, c);

		////////////////////////////////////
		c.gridx = 0;
		c.gridy = gridY++;
		c.weightx = 100;
		c.weighty = 0;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
        decLabel = new JLabel(lex.getText("december.short") + yearDesc, SwingConstants.CENTER);
        budgetPanel.add(decLabel, c);

		c.gridx = 1;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.CENTER;
		decBudgetTextField = new CostTextField(9, false);
		decBudgetTextField.setHorizontalAlignment(JTextField.RIGHT);
		decBudgetTextField.setFormatter(formatter);
		decBudgetTextField.setMaximumFractionDigits(2);
		decBudgetTextField.setUseLabelAppearanceWhenDisabled(true);
		decBudgetTextField.getDocument().addDocumentListener(new BudgetListener());
		decBudgetTextField.addKeyListener(new BudgetKeyAdapter(this, decBudgetTextField));
		decBudgetTextField.addFocusListener(new BudgetFocusAdapter(this, decBudgetTextField));
		decBudgetTextField.setText(0.0);
        budgetPanel.add(decBudgetTextField, c);

        // empty space to gobble up extra space
		c.gridy = gridY++;
		c.gridx = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1;
        c.weighty = 100;
        c.anchor = GridBagConstraints.WEST;
        budgetPanel.add(new JLabel(""), c);

    	// Tab order runs January through December and wraps from December back to January, so
    	// focus cycles within the twelve fields.
    	janBudgetTextField.setNextFocusableComponent(febBudgetTextField);
    	febBudgetTextField.setNextFocusableComponent(marBudgetTextField);
    	marBudgetTextField.setNextFocusableComponent(aprBudgetTextField);
    	aprBudgetTextField.setNextFocusableComponent(mayBudgetTextField);
    	mayBudgetTextField.setNextFocusableComponent(junBudgetTextField);
    	junBudgetTextField.setNextFocusableComponent(julBudgetTextField);
    	julBudgetTextField.setNextFocusableComponent(augBudgetTextField);
    	augBudgetTextField.setNextFocusableComponent(sepBudgetTextField);
    	sepBudgetTextField.setNextFocusableComponent(octBudgetTextField);
    	octBudgetTextField.setNextFocusableComponent(novBudgetTextField);
    	novBudgetTextField.setNextFocusableComponent(decBudgetTextField);
    	decBudgetTextField.setNextFocusableComponent(janBudgetTextField);

        return budgetPanel;

	}


    /*****************************************************
     *   	buildMeterDetailPanel
     *****************************************************/
    private JComponent buildMeterDetailPanel()
    {
    	return new JLabel("");
    }


	private static String toBillPeriodString(String billingCycle, Lexicon lex)
	{
		// Splits a billing cycle into a three-letter month prefix and the year text that follows
		// it. The prefix is looked up as a lexicon key, and the rest is appended after a space. A
		// cycle made of "Mar" and year text T becomes the lexicon text for "Mar", a space, then T.
		// A string shorter than three characters makes substring throw.
		String month = billingCycle.substring(0, 3);
		String year = billingCycle.substring(3);
		return(lex.getText(month) + " " + year);
	}


	private void layoutBudgetCosts(Budget[] newBudgets)
	{
		// Stored before any check, so even a null or wrong-length array becomes the one that
		// saveBudget and getSelectedBudget see.
		currentBudgets = newBudgets;

		// A non-null array makes the budget fields and historical controls editable. The
		// temperature editor and the cleansing editors also need their checkbox selected.
		boolean enabled = (newBudgets != null);

		janBudgetTextField.setEditable(enabled);
		febBudgetTextField.setEditable(enabled);
		marBudgetTextField.setEditable(enabled);
		aprBudgetTextField.setEditable(enabled);
		mayBudgetTextField.setEditable(enabled);
		junBudgetTextField.setEditable(enabled);
		julBudgetTextField.setEditable(enabled);
		augBudgetTextField.setEditable(enabled);
		sepBudgetTextField.setEditable(enabled);
		octBudgetTextField.setEditable(enabled);
		novBudgetTextField.setEditable(enabled);
		decBudgetTextField.setEditable(enabled);

		// The historical controls follow the same enabled state, so history cannot be applied
		// while no budget is loaded.
		historicalBillYearTextField.setEditable(enabled);
		applyHistoricalButton.setEnabled(enabled);
		historicalCostsComboBox.setEnabled(enabled);

		normWeatherCheckBox.setEnabled(enabled);
		normTempEditor.setEditable(enabled && normWeatherCheckBox.isSelected());

		// Data cleansing fields
		dataCleansingCheckBox.setEnabled(enabled);
		dataCleanseWindowEditor.setEditable(enabled && dataCleansingCheckBox.isSelected());
		dataCleansePercentageEditor.setEditable(enabled && dataCleansingCheckBox.isSelected());


		// With no array, all twelve fields show zero and the captions keep their previous text.
		// The caller's initializingBillValues guard keeps these writes from reaching the parent.
		if (!enabled)
		{
			// When there's no budget to edit, leave the UI disabled.
			janBudgetTextField.setText(0.0);
			febBudgetTextField.setText(0.0);
			marBudgetTextField.setText(0.0);
			aprBudgetTextField.setText(0.0);
			mayBudgetTextField.setText(0.0);
			junBudgetTextField.setText(0.0);
			julBudgetTextField.setText(0.0);
			augBudgetTextField.setText(0.0);
			sepBudgetTextField.setText(0.0);
			octBudgetTextField.setText(0.0);
			novBudgetTextField.setText(0.0);
			decBudgetTextField.setText(0.0);

			return;
		}

		// Any count other than twelve prints an error and returns after the editability above has
		// been applied, leaving field values and captions unchanged.
		if (newBudgets.length != 12)
		{
			System.out.println("ERROR: Wrong number of reported budget costs.  " +
					newBudgets.length + " != 12.");
			return;
		}

		// A null entry skips its month, so that month's caption and value stay as they were.
		// Otherwise the caption becomes the localized billing period and the field shows the
		// stored budget cost. The same pattern repeats for the other eleven months.
		Budget jan = newBudgets[0];
		if (jan != null)
		{
			janLabel.setText(toBillPeriodString(jan.getBillingCycle(), lex));
			janBudgetTextField.setText(jan.getBudgetCost());
		}
		
		Budget feb = newBudgets[1];
		if (feb != null)
		{
			febLabel.setText(toBillPeriodString(feb.getBillingCycle(), lex));
			febBudgetTextField.setText(feb.getBudgetCost());
		}
		
		Budget march = newBudgets[2];
		if (march != null)
		{
			marLabel.setText(toBillPeriodString(march.getBillingCycle(), lex));
			marBudgetTextField.setText(march.getBudgetCost());
		}

		Budget april = newBudgets[3];
		if (april != null)
		{
			aprLabel.setText(toBillPeriodString(april.getBillingCycle(), lex));
			aprBudgetTextField.setText(april.getBudgetCost());
		}

		Budget may = newBudgets[4];
		if (may != null)
		{
			mayLabel.setText(toBillPeriodString(may.getBillingCycle(), lex));
			mayBudgetTextField.setText(may.getBudgetCost());
		}

		Budget june = newBudgets[5];
		if (june != null)
		{
			junLabel.setText(toBillPeriodString(june.getBillingCycle(), lex));
			junBudgetTextField.setText(june.getBudgetCost());
		}

		Budget july = newBudgets[6];
		if (july != null)
		{
			julLabel.setText(toBillPeriodString(july.getBillingCycle(), lex));
			julBudgetTextField.setText(july.getBudgetCost());
		}

		Budget august = newBudgets[7];
		if (august != null)
		{
			augLabel.setText(toBillPeriodString(august.getBillingCycle(), lex));
			augBudgetTextField.setText(august.getBudgetCost());
		}

		Budget sept = newBudgets[8];
		if (sept != null)
		{
			sepLabel.setText(toBillPeriodString(sept.getBillingCycle(), lex));
			sepBudgetTextField.setText(sept.getBudgetCost());
		}

		Budget oct = newBudgets[9];
		if (oct != null)
		{
			octLabel.setText(toBillPeriodString(oct.getBillingCycle(), lex));
			octBudgetTextField.setText(oct.getBudgetCost());
		}

		Budget nov = newBudgets[10];
		if (nov != null)
		{
			novLabel.setText(toBillPeriodString(nov.getBillingCycle(), lex));
			novBudgetTextField.setText(nov.getBudgetCost());
		}

		Budget dec = newBudgets[11];
		if (dec != null)
		{
			decLabel.setText(toBillPeriodString(dec.getBillingCycle(), lex));
			decBudgetTextField.setText(dec.getBudgetCost());
		}
	}


    /**
     * Set the values of the UI components.
     */
    public void setBudgetEditorValue(Budget[] newBudget)
    {
    	// Raising the flag around layoutBudgetCosts keeps the field writes from setting
    	// changeOccurred or calling parentPanel.handleBillChange. The flag is lowered afterwards
    	// even if it was already raised beforehand, as it is in the constructor.
    	initializingBillValues = true;

    	layoutBudgetCosts(newBudget);

        initializingBillValues = false;
    }


	/**
	 * Writes the edited monthly costs back into the current budgets
	 * and returns them.
	 */
	public Budget[] saveBudget()
	{
		// Returns the same array and Budget objects held in currentBudgets after overwriting their
		// costs, not copies. Returns null when no budget is loaded or the array does not have
		// twelve entries.
		Budget budgets[] = currentBudgets;
		if (budgets == null)
			return null;

		if (budgets.length != 12)
		{
			System.out.println("ERROR: Wrong number of current budget costs.  " +
					budgets.length + " != 12.");
			return null;
		}

		Budget bud;
		
		// Each non-null month receives its field's parsed double value; null entries are skipped
		// and keep their old cost.
		bud = budgets[0];
		if (bud != null)
			bud.setBudgetCost(janBudgetTextField.getDoubleValue());
		
		bud = budgets[1];
		if (bud != null)
			bud.setBudgetCost((febBudgetTextField.getDoubleValue()));
		
		bud = budgets[2];
		if (bud != null)
			bud.setBudgetCost((marBudgetTextField.getDoubleValue()));
		
		bud = budgets[3];
		if (bud != null)
			bud.setBudgetCost((aprBudgetTextField.getDoubleValue()));
		
		bud = budgets[4];
		if (bud != null)
			bud.setBudgetCost((mayBudgetTextField.getDoubleValue()));
		
		bud = budgets[5];
		if (bud != null)
			bud.setBudgetCost((junBudgetTextField.getDoubleValue()));
		
		bud = budgets[6];
		if (bud != null)
			bud.setBudgetCost((julBudgetTextField.getDoubleValue()));
		
		bud = budgets[7];
		if (bud != null)
			bud.setBudgetCost((augBudgetTextField.getDoubleValue()));
		
		bud = budgets[8];
		if (bud != null)
			bud.setBudgetCost((sepBudgetTextField.getDoubleValue()));
		
		bud = budgets[9];
		if (bud != null)
			bud.setBudgetCost((octBudgetTextField.getDoubleValue()));
		
		bud = budgets[10];
		if (bud != null)
			bud.setBudgetCost((novBudgetTextField.getDoubleValue()));

		bud = budgets[11];
		if (bud != null)
			bud.setBudgetCost(decBudgetTextField.getDoubleValue());
		
		return budgets;
	}


	/*
	 * Return the last budget that was selected
	 */
	public Budget[] getSelectedBudget()
	{
		// May be null. After saveBudget the elements carry the edited costs, because they are the
		// same objects.
		return currentBudgets;
	}

	/**
	 * Background thread for historical loading. It holds the panel so it can mark the load as
	 * running and show a wait cursor around loadHistoricalValues.
	 */
	private static class FindHistoricalThread extends Thread
	{
		private final BudgetDetailPanel budgetPanel;

		public FindHistoricalThread(BudgetDetailPanel budgetPanel)
		{
			super("FindHistorical");
			this.budgetPanel = budgetPanel;
		}

		public void run()
		{
			// Set here and cleared after loadHistoricalValues returns, including its early returns
			// on a missing meter, a meter lookup error or a cancelled progress monitor, so the
			// button works again afterwards.
			budgetPanel.findingHistoricalValues = true;
			budgetPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// This runs on the "FindHistorical" thread, not the Swing event thread.
			// loadHistoricalValues reads the Swing fields and drives the ProgressMonitor from
			// here, and posts the budget field updates to the event thread.
			budgetPanel.loadHistoricalValues();

			budgetPanel.setCursor(Cursor.getDefaultCursor());
			budgetPanel.findingHistoricalValues = false;
		}
	}

	private void applyHistoricalValues()
	{
		// Ignores the request while a previous thread still has findingHistoricalValues set.
		if (!findingHistoricalValues)
		{
			Thread thread = new FindHistoricalThread(this);
			thread.start();
		}
	}

	private void loadHistoricalValues()
	{
		// Without a selected meter nothing is loaded and the fields keep their contents.
		Meter meter = parentPanel.getSelectedMeter();
		if (meter == null)
			return;

		int index = -1;
		String selectedEnergyCharge = "";

		// Meter-specific info about the bills
		int meterId = 0;
		String meterName = "";


		try
		{
			// Meter info
			meterId = meter.getId();
			// Builds the progress-note prefix as site name, colon, space, meter name, space; the
			// site part is left out when the meter has no site. Any exception while reading the
			// meter aborts the load before any query runs.
			meterName = ((meter.getSite() != null) ? (meter.getSite().getName() + ": ") : "") + meter.getName() + " ";
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return;
		}


		double jan = 0.0, feb = 0.0, mar = 0.0, apr = 0.0, may = 0.0, jun = 0.0, 
			jul = 0.0, aug = 0.0, sept = 0.0, oct = 0.0, nov = 0.0, dec = 0.0;

		// The year text is read once and appended to every month prefix, so all twelve queries use
		// the same year. cycle starts at January and is reassigned for each later month in both
		// branches.
		String yearText = historicalBillYearTextField.getText();
		String cycle = "Jan" + yearText;

		///////////////////////////////////////////
		// now look for jan, feb, mar, etc values for the historical year
		if (historicalCostsComboBox.getSelectedIndex() != 1)  // actual or calculated
		{
			// Index 0 or 2 goes through reconciliation reports with a progress monitor and
			// per-month cancel checks. Index 1 loads stored budgets in the else branch.
			int progress = 0;

			// The monitor's range is reset to 1 through 13, and each month advances progress by
			// one, so January reaches 1 and December 12. setMillisToDecideToPopup(500) makes it
			// wait half a second before deciding whether to show itself.
			ProgressMonitor progressMonitor = new ProgressMonitor(this.parentPanel,
				lex.getText("costComputationProgress"), 
				"", 1, 100);
			
			progressMonitor.setMillisToDecideToPopup(500);
			progressMonitor.setMinimum(1);
			progressMonitor.setMaximum(13);

			// For meter id 7 in January, billingCycleKey and utilityKey are "meter7", and
			// fullBillingCycleKey is "meter7_Jan" followed by the year text.
			String billingCycleKey = "meter" + meterId;
			String fullBillingCycleKey = billingCycleKey + "_" + cycle;
			String utilityKey = "meter" + meterId;

			progressMonitor.setNote(meterName + toBillPeriodString(cycle, lex));
			++progress;
			progressMonitor.setProgress(progress);

	  		// A null report, caused by missing data or by an exception caught in loadMeterReport,
	  		// leaves this month at 0.0. Index 0 takes the total actual cost and index 2 the total
	  		// calculated cost; each later month follows the same pattern.
	  		ReconciliationReport jan2000Report = loadMeterReport(this.parentPanel.getSession(), billingCycleKey, fullBillingCycleKey, cycle, utilityKey);
	  		if (jan2000Report != null)
	  		{
	  			if (historicalCostsComboBox.getSelectedIndex() == 0)
	  			{
	  				jan = jan2000Report.getTotalActualCost(false, 1.0);
	  			}
	  			else if (historicalCostsComboBox.getSelectedIndex() == 2)
	  			{
	  				jan = jan2000Report.getTotalCalculatedCost();
	  			}
	  		}
	  		
	  		// Cancelling discards everything gathered so far: the method returns before posting
	  		// any values, so the fields keep their contents. This check follows each month from
	  		// January to November; after December the monitor is simply closed.
	  		if (progressMonitor.isCanceled())
	  		{
	  			progressMonitor.close();
	  			return;
	  		}

			// Each later month repeats January's steps with only the month prefix changed;
			// billingCycleKey and utilityKey stay the same.
			cycle = "Feb" + yearText;
	  		fullBillingCycleKey = billingCycleKey + "_" + cycle;
			progressMonitor.setNote(meterName + toBillPeriodString(cycle, lex));
			++progress;
			progressMonitor.setProgress(progress);

	  		ReconciliationReport feb2000Report = loadMeterReport(this.parentPanel.getSession(), billingCycleKey, fullBillingCycleKey, cycle, utilityKey);
	  		if (feb2000Report != null)
	  		{
	  			if (historicalCostsComboBox.getSelectedIndex() == 0)
	  			{
	  				feb = feb2000Report.getTotalActualCost(false, 1.0);
	  			}
	  			else if (historicalCostsComboBox.getSelectedIndex() == 2)
	  			{
	  				feb = feb2000Report.getTotalCalculatedCost();
	  			}
	  		}

	  		if (progressMonitor.isCanceled())
	  		{
	  			progressMonitor.close();
	  			return;
	  		}

			cycle = "Mar" + yearText;
	  		fullBillingCycleKey = billingCycleKey + "_" + cycle;
			progressMonitor.setNote(meterName + toBillPeriodString(cycle, lex));
			++progress;
			progressMonitor.setProgress(progress);

	  		ReconciliationReport mar2000Report = loadMeterReport(this.parentPanel.getSession(), billingCycleKey, fullBillingCycleKey, cycle, utilityKey);
	  		if (mar2000Report != null)
	  		{
	  			if (historicalCostsComboBox.getSelectedIndex() == 0)
	  			{
	  				mar = mar2000Report.getTotalActualCost(false, 1.0);
	  			}
	  			else if (historicalCostsComboBox.getSelectedIndex() == 2)
	  			{
	  				mar = mar2000Report.getTotalCalculatedCost();
	  			}
	  		}
	  		
	  		if (progressMonitor.isCanceled())
	  		{
	  			progressMonitor.close();
	  			return;
	  		}

			cycle = "Apr" + yearText;
	  		fullBillingCycleKey = billingCycleKey + "_" + cycle;
			progressMonitor.setNote(meterName + toBillPeriodString(cycle, lex));
			++progress;
			progressMonitor.setProgress(progress);

	  		ReconciliationReport apr2000Report = loadMeterReport(this.parentPanel.getSession(), billingCycleKey, fullBillingCycleKey, cycle, utilityKey);
	  		if (apr2000Report != null)
	  		{
	  			if (historicalCostsComboBox.getSelectedIndex() == 0)
	  			{
	  				apr = apr2000Report.getTotalActualCost(false, 1.0);
	  			}
	  			else if (historicalCostsComboBox.getSelectedIndex() == 2)
	  			{
	  				apr = apr2000Report.getTotalCalculatedCost();
	  			}
	  		}
	  		
	  		if (progressMonitor.isCanceled())
	  		{
	  			progressMonitor.close();
	  			return;
	  		}

			cycle = "May" + yearText;
	  		fullBillingCycleKey = billingCycleKey + "_" + cycle;
			progressMonitor.setNote(meterName + toBillPeriodString(cycle, lex));
			++progress;
			progressMonitor.setProgress(progress);

	  		ReconciliationReport may2000Report = loadMeterReport(this.parentPanel.getSession(), billingCycleKey, fullBillingCycleKey, cycle, utilityKey);
	  		if (may2000Report != null)
	  		{
	  			if (historicalCostsComboBox.getSelectedIndex() == 0)
	  			{
	  				may = may2000Report.getTotalActualCost(false, 1.0);
	  			}
	  			else if (historicalCostsComboBox.getSelectedIndex() == 2)
	  			{
	  				may = may2000Report.getTotalCalculatedCost();
	  			}
	  		}
	  		
	  		if (progressMonitor.isCanceled())
	  		{
	  			progressMonitor.close();
	  			return;
	  		}

			cycle = "Jun" + yearText;
	  		fullBillingCycleKey = billingCycleKey + "_" + cycle;
			progressMonitor.setNote(meterName + toBillPeriodString(cycle, lex));
			++progress;
			progressMonitor.setProgress(progress);

	  		ReconciliationReport jun2000Report = loadMeterReport(this.parentPanel.getSession(), billingCycleKey, fullBillingCycleKey, cycle, utilityKey);
	  		if (jun2000Report != null)
	  		{
	  			if (historicalCostsComboBox.getSelectedIndex() == 0)
	  			{
	  				jun = jun2000Report.getTotalActualCost(false, 1.0);
	  			}
	  			else if (historicalCostsComboBox.getSelectedIndex() == 2)
	  			{
	  				jun = jun2000Report.getTotalCalculatedCost();
	  			}
	  		}
	  		
	  		if (progressMonitor.isCanceled())
	  		{
	  			progressMonitor.close();
	  			return;
	  		}

			cycle = "Jul" + yearText;
	  		fullBillingCycleKey = billingCycleKey + "_" + cycle;
			progressMonitor.setNote(meterName + toBillPeriodString(cycle, lex));
			++progress;
			progressMonitor.setProgress(progress);

	  		ReconciliationReport jul2000Report = loadMeterReport(this.parentPanel.getSession(), billingCycleKey, fullBillingCycleKey, cycle, utilityKey);
	  		if (jul2000Report != null)
	  		{
	  			if (historicalCostsComboBox.getSelectedIndex() == 0)
	  			{
	  				jul = jul2000Report.getTotalActualCost(false, 1.0);
	  			}
	  			else if (historicalCostsComboBox.getSelectedIndex() == 2)
	  			{
	  				jul = jul2000Report.getTotalCalculatedCost();
	  			}
	  		}
	  		
	  		if (progressMonitor.isCanceled())
	  		{
	  			progressMonitor.close();
	  			return;
	  		}

			cycle = "Aug" + yearText;
	  		fullBillingCycleKey = billingCycleKey + "_" + cycle;
			progressMonitor.setNote(meterName + toBillPeriodString(cycle, lex));
			++progress;
			progressMonitor.setProgress(progress);

	  		ReconciliationReport aug2000Report = loadMeterReport(this.parentPanel.getSession(), billingCycleKey, fullBillingCycleKey, cycle, utilityKey);
	  		if (aug2000Report != null)
	  		{
	  			if (historicalCostsComboBox.getSelectedIndex() == 0)
	  			{
	  				aug = aug2000Report.getTotalActualCost(false, 1.0);
	  			}
	  			else if (historicalCostsComboBox.getSelectedIndex() == 2)
	  			{
	  				aug = aug2000Report.getTotalCalculatedCost();
	  			}
	  		}
	  		
	  		if (progressMonitor.isCanceled())
	  		{
	  			progressMonitor.close();
	  			return;
	  		}

			cycle = "Sep" + yearText;
	  		fullBillingCycleKey = billingCycleKey + "_" + cycle;
			progressMonitor.setNote(meterName + toBillPeriodString(cycle, lex));
			++progress;
			progressMonitor.setProgress(progress);

	  		ReconciliationReport sept2000Report = loadMeterReport(this.parentPanel.getSession(), billingCycleKey, fullBillingCycleKey, cycle, utilityKey);
	  		if (sept2000Report != null)
	  		{
	  			if (historicalCostsComboBox.getSelectedIndex() == 0)
	  			{
	  				sept = sept2000Report.getTotalActualCost(false, 1.0);
	  			}
	  			else if (historicalCostsComboBox.getSelectedIndex() == 2)
	  			{
	  				sept = sept2000Report.getTotalCalculatedCost();
	  			}
	  		}
	  		
	  		if (progressMonitor.isCanceled())
	  		{
	  			progressMonitor.close();
	  			return;
	  		}

			cycle = "Oct" + yearText;
	  		fullBillingCycleKey = billingCycleKey + "_" + cycle;
			progressMonitor.setNote(meterName + toBillPeriodString(cycle, lex));
			++progress;
			progressMonitor.setProgress(progress);

	  		ReconciliationReport oct2000Report = loadMeterReport(this.parentPanel.getSession(), billingCycleKey, fullBillingCycleKey, cycle, utilityKey);
	  		if (oct2000Report != null)
	  		{
	  			if (historicalCostsComboBox.getSelectedIndex() == 0)
	  			{
	  				oct = oct2000Report.getTotalActualCost(false, 1.0);
	  			}
	  			else if (historicalCostsComboBox.getSelectedIndex() == 2)
	  			{
	  				oct = oct2000Report.getTotalCalculatedCost();
	  			}
	  		}
	  		
	  		if (progressMonitor.isCanceled())
	  		{
	  			progressMonitor.close();
	  			return;
	  		}

			cycle = "Nov" + yearText;
	  		fullBillingCycleKey = billingCycleKey + "_" + cycle;
			progressMonitor.setNote(meterName + toBillPeriodString(cycle, lex));
			++progress;
			progressMonitor.setProgress(progress);

	  		ReconciliationReport nov2000Report = loadMeterReport(this.parentPanel.getSession(), billingCycleKey, fullBillingCycleKey, cycle, utilityKey);
	  		if (nov2000Report != null)
	  		{
	  			if (historicalCostsComboBox.getSelectedIndex() == 0)
	  			{
	  				nov = nov2000Report.getTotalActualCost(false, 1.0);
	  			}
	  			else if (historicalCostsComboBox.getSelectedIndex() == 2)
	  			{
	  				nov = nov2000Report.getTotalCalculatedCost();
	  			}
	  		}
	  		
	  		if (progressMonitor.isCanceled())
	  		{
	  			progressMonitor.close();
	  			return;
	  		}

			cycle = "Dec" + yearText;
	  		fullBillingCycleKey = billingCycleKey + "_" + cycle;
			progressMonitor.setNote(meterName + toBillPeriodString(cycle, lex));
			++progress;
			progressMonitor.setProgress(progress);

	  		ReconciliationReport dec2000Report = loadMeterReport(this.parentPanel.getSession(), billingCycleKey, fullBillingCycleKey, cycle, utilityKey);
	  		if (dec2000Report != null)
	  		{
	  			if (historicalCostsComboBox.getSelectedIndex() == 0)
	  			{
	  				dec = dec2000Report.getTotalActualCost(false, 1.0);
	  			}
	  			else if (historicalCostsComboBox.getSelectedIndex() == 2)
	  			{
	  				dec = dec2000Report.getTotalCalculatedCost();
	  			}
	  		}
	  		
	  		// Closing after December dismisses the monitor whether or not it was ever shown.
	  		progressMonitor.close();
		}
		else  // budget costs:
		{
	  		// Stored budgets are read through parentPanel.loadBudget for each month of the
	  		// historical year, with no progress monitor and no cancel check. A missing budget
	  		// leaves that month at 0.0.
	  		Budget historicalBudget = this.parentPanel.loadBudget(false, cycle);
	  		if (historicalBudget != null)
	  		{
	  			jan = historicalBudget.getBudgetCost();
	  		}

			cycle = "Feb" + yearText;
	  		historicalBudget = this.parentPanel.loadBudget(false, cycle);
	  		if (historicalBudget != null)
	  		{
	  			feb = historicalBudget.getBudgetCost();
	  		}

			cycle = "Mar" + yearText;
	  		historicalBudget = this.parentPanel.loadBudget(false, cycle);
	  		if (historicalBudget != null)
	  		{
	  			mar = historicalBudget.getBudgetCost();
	  		}

			cycle = "Apr" + yearText;
	  		historicalBudget = this.parentPanel.loadBudget(false, cycle);
	  		if (historicalBudget != null)
	  		{
	  			apr = historicalBudget.getBudgetCost();
	  		}

			cycle = "May" + yearText;
	  		historicalBudget = this.parentPanel.loadBudget(false, cycle);
	  		if (historicalBudget != null)
	  		{
	  			may = historicalBudget.getBudgetCost();
	  		}

			cycle = "Jun" + yearText;
	  		historicalBudget = this.parentPanel.loadBudget(false, cycle);
	  		if (historicalBudget != null)
	  		{
	  			jun = historicalBudget.getBudgetCost();
	  		}

			cycle = "Jul" + yearText;
	  		historicalBudget = this.parentPanel.loadBudget(false, cycle);
	  		if (historicalBudget != null)
	  		{
	  			jul = historicalBudget.getBudgetCost();
	  		}

			cycle = "Aug" + yearText;
	  		historicalBudget = this.parentPanel.loadBudget(false, cycle);
	  		if (historicalBudget != null)
	  		{
	  			aug = historicalBudget.getBudgetCost();
	  		}

			cycle = "Sep" + yearText;
	  		historicalBudget = this.parentPanel.loadBudget(false, cycle);
	  		if (historicalBudget != null)
	  		{
	  			sept = historicalBudget.getBudgetCost();
	  		}

			cycle = "Oct" + yearText;
	  		historicalBudget = this.parentPanel.loadBudget(false, cycle);
	  		if (historicalBudget != null)
	  		{
	  			oct = historicalBudget.getBudgetCost();
	  		}

			cycle = "Nov" + yearText;
	  		historicalBudget = this.parentPanel.loadBudget(false, cycle);
	  		if (historicalBudget != null)
	  		{
	  			nov = historicalBudget.getBudgetCost();
	  		}

			cycle = "Dec" + yearText;
	  		historicalBudget = this.parentPanel.loadBudget(false, cycle);
	  		if (historicalBudget != null)
	  		{
	  			dec = historicalBudget.getBudgetCost();
	  		}
		}

		// The month totals are copied into a final array so the event-thread Runnable can read
		// them.
		final double[] values = {jan, feb, mar, apr, may, jun, jul, aug, sept, oct, nov, dec};
		// The field updates are queued to the Swing event thread, because this method runs on
		// FindHistoricalThread.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Muting the listener during the twelve writes and then calling handleBillChange
				// once tells the parent about one change instead of one per field. changeOccurred
				// is not set here, so the focus and key adapters do not reformat these values.
				initializingBillValues = true;

				// Populate the UI using the results of the above queries:

				janBudgetTextField.setText(values[0]);
				febBudgetTextField.setText(values[1]);
				marBudgetTextField.setText(values[2]);
				aprBudgetTextField.setText(values[3]);
				mayBudgetTextField.setText(values[4]);
				junBudgetTextField.setText(values[5]);
				julBudgetTextField.setText(values[6]);
				augBudgetTextField.setText(values[7]);
				sepBudgetTextField.setText(values[8]);
				octBudgetTextField.setText(values[9]);
				novBudgetTextField.setText(values[10]);
				decBudgetTextField.setText(values[11]);

				initializingBillValues = false;

				handleBillChange();
			}
		});
	}


	private ReconciliationReport loadMeterReport(EasSession session, String cycleKey, String fullCycleKey, String cycle, String utilityKey)
	{
		ReconciliationReport report = null;
		try
		{
			// First asks for the report under the cycle-specific key, passing the panel's current
			// normalization and data-cleansing settings. The other literal arguments are the same
			// in both calls.
			report = EasCostClient.retrieveReconciliationReport(session, cycleKey, fullCycleKey, cycle, true, true, utilityKey,
				false, getNormWeather(), getNormalTemperatureUnit(),
				getNormalTemperature(), getDataCleanse(), getDataCleanseWindow(),
				getDataCleansePercentage(), false, null);

			// Only a null result triggers the retry, which passes cycleKey in both key positions.
			// An exception in the first call skips the retry and the method returns null.
			if (report == null)
			{
				// Fall back to the key without the billing cycle suffix:
				report = EasCostClient.retrieveReconciliationReport(session, cycleKey, cycleKey, cycle, true, true, utilityKey,
					false, getNormWeather(), getNormalTemperatureUnit(),
					getNormalTemperature(), getDataCleanse(), getDataCleanseWindow(),
					getDataCleansePercentage(), false, null);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return(report);
	}


	/**
	 * Increments the historical year field.
	 */
	public void incrementYear()
	{
		// Parses the historical year text and writes back the next number, so "99" becomes "100".
		// Text that is not an integer throws NumberFormatException, which is printed and leaves
		// the field unchanged.
		try
		{
			String year = historicalBillYearTextField.getText();
			int myYear = Integer.parseInt(year);
			historicalBillYearTextField.setText((myYear + 1) + "");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	public void handleBillChange()
	{
		// Suppresses notifications while the panel fills fields itself; otherwise every user edit
		// to a budget field reaches parentPanel.handleBillChange.
		if (initializingBillValues)
			return;

		parentPanel.handleBillChange();
	}


    public EnterBudgetPanel getParentPanel()
    {
        return this.parentPanel;
    }


	/********************************************************
	* actionPerformed
	**********************************************************/
	public void actionPerformed(ActionEvent e)
	{
		// Toggling a checkbox only changes which related editors accept input. Nothing reloads and
		// the parent is not notified.
		Object o = e.getSource();
		if (o == dataCleansingCheckBox)
		{
			boolean isSelected = dataCleansingCheckBox.isSelected();
			dataCleanseWindowEditor.setEditable(isSelected);
			dataCleansePercentageEditor.setEditable(isSelected);
		}
		else if (o == normWeatherCheckBox)
		{
			boolean isSelected = normWeatherCheckBox.isSelected();
			normTempEditor.setEditable(isSelected);
		}
	}


	/********************************************************
	* implement FocusListener interface
	**********************************************************/
	public void focusGained(FocusEvent e)
	{
		// Registered on the historical year field and the two cleansing editors. Non-editable
		// fields get no selection.
		Component c = e.getComponent();
		if ((c instanceof JTextField) && ((JTextField) c).isEditable())
		{
			selectItLater(c);
		}
	}

	/**
	 * Nothing happens when focus leaves these fields; the getters read their values when needed.
	 */
	public void focusLost(FocusEvent e)
	{
	}

	/**
	Select the contents of the given text field, after the thread
	is done processing the events, otherwise, it can change, and
	we end up with something random!
	*/
	private static void selectItLater(Component c)
	{
		// Components that are not text fields are ignored.
		if (c instanceof JTextField)
		{
			final JTextField ftf = (JTextField)c;
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					ftf.selectAll();
				}
			});
		}
	}


	/**
	   Get whether to normalize the costs for weather conditions.
	 */
	public boolean getNormWeather()
	{
		// Returns false only while the checkbox has not been created yet, which lasts until the
		// constructor reaches the weather controls.
		if (normWeatherCheckBox != null)
			return(normWeatherCheckBox.isSelected());
		return(false);
	}


	/**
	   Get the temperature for use when normalizing for weather.
	 */
	public double getNormalTemperature()
	{
		// Returns the editor's value only when normalization is selected; otherwise returns 65.0,
		// matching the editor's initial value.
		if (getNormWeather() && (normTempEditor != null))
			return(normTempEditor.getValue());
		return(65.0);
	}


	/**
	   Get the temperature unit for use when normalizing for weather.
	 */
	public BUnit getNormalTemperatureUnit()
	{
		// Uses the same condition as getNormalTemperature, so the value and unit come from the
		// same source: the editor when normalization is selected, Fahrenheit otherwise.
		if (getNormWeather() && (normTempEditor != null))
			return(normTempEditor.getUnit());
		return(BUnit.getUnit("fahrenheit"));
	}


	/**
     *  EAS: Accessor for data cleanse attribute
     */
	public boolean getDataCleanse()
	{
		if (dataCleansingCheckBox != null)
			return(dataCleansingCheckBox.isSelected());
		return(false);
	}


	/**
     *  EAS: Setter for data cleanse attribute
     */
	public void setDataCleanse(boolean dataCleanse)
	{
		// JCheckBox.setSelected fires no ActionEvent, so actionPerformed does not run, and the
		// editors' editability is updated here directly.
		if (dataCleansingCheckBox != null)
		{
			dataCleansingCheckBox.setSelected(dataCleanse);
			dataCleanseWindowEditor.setEditable(dataCleanse);
			dataCleansePercentageEditor.setEditable(dataCleanse);
		}
	}


	/**
     *  EAS: Accessor for data cleanse window attribute
     */
	public int getDataCleanseWindow()
	{
		// Returns 4 while the editor has not been created yet.
		if (dataCleanseWindowEditor != null)
			return(dataCleanseWindowEditor.getIntValue());
		return(4);
	}


	/**
     *  EAS: Setter for data cleanse window attribute
     */
	public void setDataCleanseWindow(int dataCleanseWindow)
	{
		// Writes the number into the editor without changing its editability or the checkbox.
		if (dataCleanseWindowEditor != null)
			dataCleanseWindowEditor.setText(dataCleanseWindow);
	}


	/**
     *  EAS: Accessor for data cleanse percentage attribute
     */
	public double getDataCleansePercentage()
	{
		// The editor's float value is widened to double; 100.0 is returned while the editor has
		// not been created yet.
		if (dataCleansePercentageEditor != null)
			return(dataCleansePercentageEditor.getFloatValue());
		return(100.0);
	}


	/**
     *  EAS: Setter for data cleanse percentage attribute
     */
	public void setDataCleansePercentage(double dataCleansePercentage)
	{
		// Writes the number into the editor without changing its editability or the checkbox.
		if (dataCleansePercentageEditor != null)
			dataCleansePercentageEditor.setText(dataCleansePercentage);
	}


	/**
	 *	Selects a budget field on focus and reformats its value
	 *	when focus leaves after an edit.
	 */
	private static class BudgetFocusAdapter extends FocusAdapter
	{
		/**
		 * The field this adapter is attached to; reformatting acts on this field rather than on
		 * the event source.
		 */
		private NumberTextField budgetTextField;
		private final BudgetDetailPanel budgetPanel;

		public BudgetFocusAdapter(BudgetDetailPanel billDetailPanel, NumberTextField source)
		{
			super();
			this.budgetPanel = billDetailPanel;
			budgetTextField = source;
		}

		public void focusGained(FocusEvent e)
		{
			selectItLater(e.getComponent());
		}

		public void focusLost(FocusEvent e)
		{
			// The panel-wide flag is set by BudgetListener on any budget field edit. When no edit
			// is pending, the text is left as typed.
			if (!budgetPanel.changeOccurred)
				return;

			// Reformat the entered value
			budgetTextField.setText(budgetTextField.getDoubleValue());

			// Cleared only after the rewrite, so document events raised by the rewrite through
			// BudgetListener do not leave the flag set. Any such events also reach
			// handleBillChange, because initializingBillValues is not raised here.
			budgetPanel.changeOccurred = false;
		}
	}


	/**
   		Reformats a budget field's value when Enter is pressed after an edit.
  	*/
	private static class BudgetKeyAdapter extends KeyAdapter
	{
		private NumberTextField budgetTextField;
		private final BudgetDetailPanel budgetPanel;

		public BudgetKeyAdapter(BudgetDetailPanel billDetailPanel, NumberTextField source)
		{
			super();
			this.budgetPanel = billDetailPanel;
			budgetTextField = source;
		}

		public void keyPressed(KeyEvent e)
		{
			// Only Enter triggers reformatting, and only when an edit is pending. The steps match
			// BudgetFocusAdapter.focusLost, so pressing Enter and then leaving the field reformats
			// the value once.
			if (e.getKeyCode() == KeyEvent.VK_ENTER)
			{
				if (!budgetPanel.changeOccurred)
					return;

				// Reformat the entered value
				budgetTextField.setText(budgetTextField.getDoubleValue());

				budgetPanel.changeOccurred = false;
			}
		}
	}


	/**
	Flags edits to the budget fields and reports them to the parent panel.
	*/
	private class BudgetListener implements DocumentListener
	{
		public BudgetListener()
		{
		}

		/**
		 * Inserts and removals are routed through changedUpdate, so typing, deleting and replacing
		 * text all count as edits.
		 */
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
			// This is a non-static inner class, so it reads and writes the enclosing panel's flags
			// directly. Fills done while initializingBillValues is raised are ignored.
			if (initializingBillValues)
				return;
			// Marks a pending reformat for the focus and key adapters, then notifies the parent on
			// every document change.
			changeOccurred = true;
			handleBillChange();
		}
	}
}

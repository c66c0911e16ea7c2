/*
 * Swing editor for the settings of one selected rate component of a rate. It switches between a
 * blank card and a details card, and the details card holds one prebuilt editor per component
 * type, including custom types loaded by reflection. The constructor builds every type's editor
 * once and stores that type's fields in hashtables keyed by the type string, so one shared
 * listener per kind of field can find the field on whichever card is current.
 * setRateComponentEditorValue loads a component into its card while
 * initializingRateComponentValues is raised, so the listeners ignore those programmatic updates.
 * After that, user edits flow from the listeners into the selected component and on to the parent
 * panel through handleRateComponentChange, and the component's schedules are handed to an embedded
 * schedule panel.
 */
package com.tridium.eas.cost.ui;

import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.api.EasSession;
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
import com.tridium.eas.cost.util.CostTimeUtil;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.widgets.CheckList;
import com.tridium.eas.ui.widgets.DateEditor;
import com.tridium.eas.ui.widgets.EasComboBox;
import com.tridium.eas.ui.widgets.EasTextField;
import com.tridium.eas.ui.widgets.EasTimeEditor;
import com.tridium.eas.ui.widgets.NumberTextField;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
  * The details of a rate component
  *
  */

public class RateComponentDetailPanel
	extends JPanel
	implements RateScheduleParentPanel, FocusListener, KeyListener
 	{
	//Panel showing the schedules of the selected rate component
	private RateScheduleDetailPanel rateScheduleDetails = null;

 	//Parent panel that this detail panel exists on
	private RateDetailPanel parentPanel = null;

	//Lexicon for this component
	protected Lexicon lex;

	//Layout used to switch between detailed panel and a blank panel for when no component is selected
	private CardLayout layout = null;

	//Layout user to switch between different rate component types
	private CardLayout rateComponentLayout;

	//Panel that contains the rate component editor panels, one per rate component type
	private JPanel rateComponentPanel;

	//Choice percentage label components
	private Hashtable choicePercentageLabels = new Hashtable(10);

	//Choice percentage cost text field components
	private Hashtable choicePercentageTextFields = new Hashtable(10);

	//Name cost text field components
	private Hashtable nameTextFields = new Hashtable(10);

	//Category combo box components
	private Hashtable categoryComboBoxes = new Hashtable(10);

	//Consistent listener for all categor combo boxes
	private ActionListener categoryListener = null;

	//Fee cost text field components
	private Hashtable feeTextFields = new Hashtable(8);

	//Fee label components
	private Hashtable feeLabels = new Hashtable(8);

	//Minumum contract peak level label components
	private Hashtable minContractPeakLevelLabels = new Hashtable(3);

	//Minumum contract peak level field components
	private Hashtable minContractPeakLevelTextFields = new Hashtable(3);

	//Minumum applicable data label components
	private Hashtable minApplicableDataLabels = new Hashtable(6);

	//Maximum applicable data label components
	private Hashtable maxApplicableDataLabels = new Hashtable(6);

	//Units in fee label components
	private Hashtable perFeeLabels = new Hashtable(6);

	//Historical ratchet percentage
	private NumberTextField ratchetPercentageTextField;

	//Number of periods a historical ratchet is valid
	private NumberTextField ratchetLifeTextField;

	//Time units of the periods a historical ratchet is valid
	private EasComboBox ratchetLifeComboBox;

	//Choice options
	private EasComboBox choiceComboBox;

	//Component comparison
	private EasComboBox comparisonComboBox;

	//component percentage
	private NumberTextField combinationPercentageTextField;

	//Components combined
	private CheckList includedComponentsEditor;

	//All flat fee unit fields
	private Hashtable unitsInFeeTextFields = new Hashtable(6);

	//All flat fee unit fields
	private Hashtable minDataTextFields = new Hashtable(6);

	//All flat fee unit fields
	private Hashtable maxDataTextFields = new Hashtable(6);

	//Scheduled rate components
	private JLabel newFeeLabel;
	/**
	 * Single fields for the built-in scheduled fee-per-unit card. They are not kept in per-type
	 * hashtables because only the non-custom ScheduledFeePerUnit editor creates them, and the
	 * loader and listeners reach them directly.
	 */
	private CostTextField newFeeTextField;
	private DateEditor transitionDateEditor;
	private EasTimeEditor transitionTimeEditor;
	private EasComboBox transitionApproachComboBox;

	/**
	 * Same set of single fields for the built-in scheduled demand charge card. They are filled
	 * only when a non-custom ScheduledDemandCharge is built or loaded.
	 */
	private JLabel demandNewFeeLabel;
	private CostTextField demandNewFeeTextField;
	private DateEditor demandTransitionDateEditor;
	private EasTimeEditor demandTransitionTimeEditor;


	//All flat fee unit fields
	private Hashtable maxDataCheckBoxes = new Hashtable(6);

	//All flat fee unit fields
	private Hashtable dataRangeApproachComboBoxes = new Hashtable(6);

	//Applicable data combo box components
	private Hashtable applicableDataComboBoxes = new Hashtable(6);

	//Constants for manipulating layout options
	private static final String blankCard = "blank";
	/**
	 * These two strings are both the card names inside each advanced wrapper panel and the values
	 * held in lastState, so the toggle listener can pass lastState straight to CardLayout.show.
	 */
	private static final String showAdv = "showAdv";
	private static final String hideAdv = "hideAdv";

	//Type of state that the advanced properties are in
	private String lastState = "hideAdv";

	//Advanced properties layouts and panels keyed by rate component type
	private Hashtable advancedPropsLayouts = new Hashtable(7);
	/**
	 * advancedPropsPanels holds each type's wrapper panel, the one that owns the CardLayout stored
	 * under the same key in advancedPropsLayouts.
	 */
	private Hashtable advancedPropsPanels = new Hashtable(7);
	/**
	 * advancedPanels holds each type's grid of advanced fields. The toggle listener adds it to, or
	 * removes it from, the matching shown-state panel.
	 */
	private Hashtable advancedPanels = new Hashtable(7);
	/**
	 * showAdvancedPropsPanels holds each type's card shown while advanced properties are visible.
	 * It starts with only the hide button, and the advanced grid is added to it only when the user
	 * shows advanced properties.
	 */
	private Hashtable showAdvancedPropsPanels = new Hashtable(7);

	//Flag used to indicate whether the component values are initializing or not to prevent event cycles
	private boolean initializingRateComponentValues;

	//Document listener that handles property changes of rate fields
	private DocumentListener choiceDocumentListener = null;

	//Document listener that handles property changes of rate fields
	private DocumentListener nameDocumentListener = null;

	//Document listener that handles property changes of rate fields
	private DocumentListener feeDocumentListener = null;

	//Document listener that handles property changes of rate fields
	private DocumentListener minContractPeakLevelDocumentListener = null;

	//Document listener that handles property changes of rate fields
	private DocumentListener unitsInFeeDocumentListener = null;

	//Document listener that handles property changes of rate fields
	private DocumentListener minDataDocumentListener = null;

	//Document listener that handles property changes of rate fields
	private DocumentListener maxDataDocumentListener = null;

	//Listener that handles events to change max data fields
	private ActionListener maxDataActionListener = null;

	//Listener that handles the data type for FlatFeePerUnit rate component
	private ActionListener applicableDataListenerConsumption = null;

	//Listener that handles the data type for FlatFeePerUnit rate component
	private ActionListener applicableDataListenerDemand = null;

	//Listener that handles the data range approach for FlatFeePerUnit rate components
	private ActionListener dataRangeApproachListener = null;

	//Current selected component
	private RateComponent currentSelectedRateComponent = null;

	//All custom components keyed by their types
	private Hashtable customComponents = null;

	/**
	  * Constructor
	  *
	  */
	protected RateComponentDetailPanel(RateDetailPanel parent, Lexicon lexicon)
 		{
		// The construction order matters. The two outer cards come first, then one editor card per
		// built-in and custom type, then the schedule panel, and finally the initial null load
		// that selects the "hide" card.
		super();
 		this.lex = lexicon;
		this.parentPanel = parent;
		// The flag is raised while the cards are built, because the builders call setText and
		// setSelected on new fields. Listeners attached before those calls would otherwise write
		// into a selected component that does not exist yet.
		initializingRateComponentValues = true;

		layout = new CardLayout();
		setLayout(layout);

		//The panel that shows when rate components are being shown
		JPanel showPanel = new JPanel(new BorderLayout(), false);
		// The card names "show" and "hide" are the keys setRateComponentEditorValue passes to
		// layout.show. Renaming them here means renaming them there too.
		add("show", showPanel);

		//The panel that appears with a title indicating what is not being shown
		//since no rate component is selected
		JPanel hidePanel = new JPanel(new BorderLayout(), false);
		hidePanel.setBorder(BorderFactory.createTitledBorder(lexicon.getText("rateComponentDetails")));
		// The hide card carries only the titled border, so the area keeps its caption while
		// nothing is selected.
		add("hide", hidePanel);

		//Build the different rate component types
		rateComponentLayout = new CardLayout();
		rateComponentPanel = new JPanel(rateComponentLayout, false);
		// The blank card is shown in the inner layout before any type is loaded. Each later card
		// is keyed by the component's TYPE string, which setRateComponentEditorValue uses to pick
		// the card.
		rateComponentPanel.add(new JPanel(), blankCard);   //blank panel for when no rate component is selected
		// Each built-in editor is built from a throwaway prototype named from the lexicon. The
		// prototype's name becomes the fixed type label, and its default values seed the fields
		// before any real component is loaded.
		rateComponentPanel.add(buildRateComponentEditor(new FixedFee(lexicon.getText("fixedFee"))), FixedFee.TYPE);
		rateComponentPanel.add(buildRateComponentEditor(new FlatFeePerUnit(lexicon.getText("flatFeePerUnit"))), FlatFeePerUnit.TYPE);
		rateComponentPanel.add(buildRateComponentEditor(new ScheduledFeePerUnit(lexicon.getText("scheduledFeePerUnit"))), ScheduledFeePerUnit.TYPE);
		rateComponentPanel.add(buildRateComponentEditor(new DemandCharge(lexicon.getText("demandCharge"))), DemandCharge.TYPE);
		rateComponentPanel.add(buildRateComponentEditor(new ScheduledDemandCharge(lexicon.getText("scheduledDemandCharge"))), ScheduledDemandCharge.TYPE);
		rateComponentPanel.add(buildRateComponentEditor(new Ratchet(lexicon.getText("ratchet"))), Ratchet.TYPE);
		rateComponentPanel.add(buildRateComponentEditor(new HistoricalRatchet(lexicon.getText("historicalRatchet"))), HistoricalRatchet.TYPE);
		rateComponentPanel.add(buildRateComponentEditor(new CombinationPercentageFee(lexicon.getText("combinationPercentageFee"))), CombinationPercentageFee.TYPE);
		rateComponentPanel.add(buildRateComponentEditor(new ChoiceComponent(lexicon.getText("choiceComponent"))), ChoiceComponent.TYPE);

		//Load all custom rate components as well
		Hashtable customComponentTypeToClassNames = EasCostClient.loadCustomRateComponents(this.getClass());
		customComponents = new Hashtable(customComponentTypeToClassNames.size());
		Enumeration customTypes = customComponentTypeToClassNames.keys();
		// The try sits inside the loop, so a class that fails to load, instantiate or cast is
		// printed and skipped, and the remaining custom types still get their cards. A skipped
		// type has no card and no entry in customComponents.
		while (customTypes.hasMoreElements())
			try
           {
           String nextType = (String)customTypes.nextElement();
           String nextClassName = (String)customComponentTypeToClassNames.get(nextType);
           // Class.newInstance needs an accessible no-argument constructor. A class that is not a
           // RateComponent fails the cast and is skipped by the catch below.
           RateComponent nextComponent = (RateComponent)Class.forName(nextClassName).newInstance();
           nextComponent.setName(lexicon.getText(nextType));
      		rateComponentPanel.add(buildRateComponentEditor(nextComponent), nextComponent.getType());
         	// The prototype is stored under its own getType value, not the map key.
         	// setRateComponentEditorValue later looks it up by the loaded component's type to call
         	// loadComponentEditor.
         	customComponents.put(nextComponent.getType(), nextComponent);
           }
         catch (Exception e)
         	{
         	e.printStackTrace();
         	}

		// The blank card starts visible. The actual type card is chosen only when a component is
		// loaded.
		rateComponentLayout.show(rateComponentPanel, blankCard);
		showPanel.add(rateComponentPanel, BorderLayout.NORTH);

		//Build the rate schedule editor pane that shows our rate component schedules
		showPanel.add(buildRateSchedulesPanel(), BorderLayout.CENTER);

		//Initialize the blank values for now
		setRateComponentEditorValue(null);
		initializingRateComponentValues = false;
   	}


	/**
	  * Build the rate component editor panel for the specified component.
	  *
	  */
	protected JComponent buildRateComponentEditor(RateComponent rateComponent)
		{
		//Create the panel that will embed the grid and advanced properties panel
		JPanel allPanel = new JPanel(new BorderLayout(), false);
		// Each type card is a titled panel. Its main grid of common and type-specific fields sits
		// at the top, and the advanced section, when the type has one, goes in the centre.
		allPanel.setBorder(BorderFactory.createTitledBorder(lex.getText("rateComponentDetails")));

		JPanel rateComponentPanel = new JPanel(new GridBagLayout(), false);

		GridBagConstraints c = new GridBagConstraints();
		// y counts grid rows. Each block that adds a row takes y++ so that optional blocks stack
		// without gaps, whichever of them apply to the type.
		int y = 0;

		//Choice percentage label and text field, only visible for choice component children
		c.gridy = y++;
		c.weighty = 0;
		// The GridBagConstraints object is reused for every cell, so these insets and any value
		// not reset later carry over to all following cells on this card.
		c.insets = new Insets(3, 3, 0, 0);

		c.gridx = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		JLabel choicePercentageLabel = new JLabel(lex.getText("choicePercentage"));
		rateComponentPanel.add(choicePercentageLabel, c);
		choicePercentageLabels.put(rateComponent.getType(), choicePercentageLabel);
		// The choice percentage row exists on every card but stays hidden.
		// setRateComponentEditorValue makes it visible only when a choice component child is
		// loaded.
		choicePercentageLabel.setVisible(false);

		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = 1;
		NumberTextField choicePercentageTextField = new CostTextField(10, false);
		choicePercentageTextField.setMaximumFractionDigits(5);
		choicePercentageTextField.setAllowNegative(false);
		choicePercentageTextField.setUseLabelAppearanceWhenDisabled(true);
		// The listener is created once on the first card and shared by all cards. It finds the
		// right field by looking up the wrapped component's type of the current selection, so it
		// assumes the selection is a ChoiceComponentChild, the only case where this field is
		// visible.
		if (choiceDocumentListener == null)
			choiceDocumentListener = new DocumentListener()
	      	{
		        public void insertUpdate(DocumentEvent evt)
		        	{
		          changedUpdate(evt);
		          }

		        public void removeUpdate(DocumentEvent evt)
		        	{
		          changedUpdate(evt);
		          }

		        public void changedUpdate(DocumentEvent evt)
		        	{
		        	// Every model-writing listener in this class returns at once while the flag is
		        	// set. Programmatic loads and reformatting therefore never write back into the
		        	// component or notify the parent.
		        	if (initializingRateComponentValues)
		        		return;

		        	// A partial entry that fails to parse leaves the previous percentage in the
		        	// model, but the parent is still notified. The model catches up once the text
		        	// parses.
		        	try
			       		{
		        		((ChoiceComponentChild)getSelectedRateComponent()).
		        			setPercentage(((NumberTextField)choicePercentageTextFields.get(((ChoiceComponentChild)getSelectedRateComponent()).getRateComponent().getType())).getDoubleValue());
		        		}
		        	catch (NumberFormatException nfe)
		        		{
		        		//Ignore for now during text field manipulation, only apply for complete value
		        		}

	        		handleRateComponentChange(false);
		          }
		      };
		// The focus listener makes this field select all its text on focus and reformat its value
		// on focus loss, because it is a CostTextField.
		choicePercentageTextField.getDocument().addDocumentListener(choiceDocumentListener);
		choicePercentageTextField.addFocusListener(this);
		rateComponentPanel.add(choicePercentageTextField, c);
		choicePercentageTextFields.put(rateComponent.getType(), choicePercentageTextField);
		choicePercentageTextField.setVisible(false);

		//Rate component type label and text field
		c.gridy = y++;
		c.gridx = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1;
		rateComponentPanel.add(new JLabel(lex.getText("type")), c);
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = 2;
		c.weightx = 1;
		c.anchor = GridBagConstraints.WEST;
		// The type label is fixed text taken from the prototype's name. Loading a component never
		// changes it, since each type has its own card.
		rateComponentPanel.add(new JLabel(rateComponent.getName()), c);

		//Rate component name label and text field
		c.gridy = y++;
		c.gridx = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.WEST;
		rateComponentPanel.add(new JLabel(lex.getText("name")), c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = 1;
		EasTextField nameTextField = new EasTextField(30, 50);
		nameTextField.setUseLabelAppearanceWhenDisabled(true);
		// The name listener is shared by all cards. It reads the field of the base component's
		// type but renames getSelectedRateComponent, which is the child wrapper itself when a
		// choice child is selected.
		if (nameDocumentListener == null)
			nameDocumentListener = new DocumentListener()
	      	{
		        public void insertUpdate(DocumentEvent evt)
		        	{
		          changedUpdate(evt);
		          }

		        public void removeUpdate(DocumentEvent evt)
		        	{
		          changedUpdate(evt);
		          }

		        public void changedUpdate(DocumentEvent evt)
		        	{
		        	if (initializingRateComponentValues)
		        		return;

		        	// The old name is copied before the rename, so the parent can still find
		        	// combination fees that were registered under the previous name.
		        	String oldName = new String(getSelectedRateComponentBase().getName());
		        	String newName = ((EasTextField)nameTextFields.get(getSelectedRateComponentBase().getType())).getText();
		        	// An empty name is ignored. The model keeps its old name while the field shows
		        	// empty text, and no change is reported.
		        	if ((newName == null) || (newName.length() < 1))
		        		return;

		        	//Don't allow the same component name twice within the rate
		        	RateComponent[] rateComponentsToCheck = null;
		        	// Names only need to be unique among siblings. For a choice child that means
		        	// the other children of the same choice component; otherwise it means the
		        	// components of the parent rate.
		        	if (getSelectedRateComponent() instanceof ChoiceComponentChild)
		        		rateComponentsToCheck = ((ChoiceComponent)((ChoiceComponentChild)getSelectedRateComponent()).getParentRateComponent()).getRateComponents();
		        	else
		        		rateComponentsToCheck = getSelectedRateComponent().getParentRate().getRateComponents();

		        	// A duplicate is silently ignored. If siblings "A" and "B" exist and the user
		        	// types "A" into B's field, B keeps its name "B" until the text differs from
		        	// every other sibling.
		        	if (componentNameAlreadyExists(rateComponentsToCheck, newName))
		        		return;

			    	//Set the new name of the component
			    	getSelectedRateComponent().setName(newName);
        			// The true argument tells the parent the name changed, unlike every other edit
        			// in this class, which passes false.
        			handleRateComponentChange(true);

		        	// Only top-level components can be registered in combination fees by name, so
		        	// choice children skip the rename propagation.
		        	if (!(getSelectedRateComponent() instanceof ChoiceComponentChild))
		        		parentPanel.updateCombinationPercentageFees(newName, oldName);
		        	}
		      };
		nameTextField.getDocument().addDocumentListener(nameDocumentListener);
		nameTextField.addFocusListener(this);
		rateComponentPanel.add(nameTextField, c);
		nameTextFields.put(rateComponent.getType(), nameTextField);

		//Rate component category label and combo box
		c.gridy = y++;
		c.gridx = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.WEST;
		rateComponentPanel.add(new JLabel(lex.getText("categoryLabel")), c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1;
		// The combo index is stored directly as the component's category. The seven entries must
		// stay in this order for existing category values to map to the same labels.
		EasComboBox categoryComboBox = new EasComboBox(new String[]
			{
			lex.getText("Consumption"),
			lex.getText("Demand"),
			lex.getText("Other"),
			lex.getText("userDefinedComponent1"),
			lex.getText("userDefinedComponent2"),
			lex.getText("userDefinedComponent3"),
			lex.getText("userDefinedComponent4")});
		if (categoryListener == null)
			categoryListener = new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
		        	if (initializingRateComponentValues)
		        		return;

		        	// The category is read from the base type's combo but written to the selected
		        	// object, which is the child wrapper for a choice child.
		        	getSelectedRateComponent().setCategory(((EasComboBox)categoryComboBoxes.get(getSelectedRateComponentBase().getType())).getSelectedIndex());
					handleRateComponentChange(false);
					}
				};
		categoryComboBox.addActionListener(categoryListener);
		rateComponentPanel.add(categoryComboBox, c);
		categoryComboBoxes.put(rateComponent.getType(), categoryComboBox);


		//Flat fee label and cost text field
		if (rateComponent instanceof FixedFee)
			{
			c.gridy = y++;
			c.gridx = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.WEST;
			String feeString = lex.getText("fee");
			// Scheduled types label this value as the original fee, because they also carry a new
			// fee that takes over at the transition time.
			if ((rateComponent instanceof ScheduledFeePerUnit) || (rateComponent instanceof ScheduledDemandCharge))
				feeString = lex.getText("originalFee");
			JLabel feeLabel = new JLabel(feeString);
			rateComponentPanel.add(feeLabel, c);
			feeLabels.put(rateComponent.getType(), feeLabel);

			c.gridx = 1;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = 1;
			// The display format comes from the lexicon, so the shown precision can be localized
			// without code changes. Up to ten fraction digits are still accepted on input.
			DecimalFormat feeFormat = new DecimalFormat(lex.getText("extendedCostValueFormat"));
			CostTextField feeTextField = new CostTextField(10, false);
			feeTextField.setFormatter(feeFormat);
			feeTextField.setMaximumFractionDigits(10);
			feeTextField.setUseLabelAppearanceWhenDisabled(true);
			// One fee listener serves every card that has a fee field. It casts the base component
			// to FixedFee and reads the field of that component's type.
			if (feeDocumentListener == null)
				feeDocumentListener = new DocumentListener()
		      	{
			        public void insertUpdate(DocumentEvent evt)
			        	{
			          changedUpdate(evt);
			          }

			        public void removeUpdate(DocumentEvent evt)
			        	{
			          changedUpdate(evt);
			          }

			        public void changedUpdate(DocumentEvent evt)
			        	{
			        	if (initializingRateComponentValues)
			        		return;

			        	try
				       		{
				       		((FixedFee)getSelectedRateComponentBase()).
				       			setFee(((NumberTextField)feeTextFields.get(getSelectedRateComponentBase().getType())).getDoubleValue());
				       		}
				       	catch (NumberFormatException nfe)
				       		{
				       		//Ignore for now during text field manipulation, only apply for complete value
				       		}

		        		handleRateComponentChange(false);
			          }
			      };
			feeTextField.getDocument().addDocumentListener(feeDocumentListener);
			feeTextField.addFocusListener(this);
			// The key listener lets Enter reformat the value in place through keyPressed, the same
			// way losing focus does.
			feeTextField.addKeyListener(this);
			// This seeds the field with the prototype's fee while the flag is still raised from
			// the constructor, so no change is reported.
			feeTextField.setText(((FixedFee)rateComponent).getFee());
			rateComponentPanel.add(feeTextField, c);
			feeTextFields.put(rateComponent.getType(), feeTextField);
			}

		//Scheduled fee label and cost text field, and transition settings
		if ((rateComponent instanceof ScheduledFeePerUnit) && !(rateComponent instanceof CustomRateComponent))
			{
			c.gridy = y++;
			c.gridx = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.WEST;
			newFeeLabel = new JLabel(lex.getText("newFee"));
			rateComponentPanel.add(newFeeLabel, c);

			c.gridx = 1;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = 1;
			DecimalFormat feeFormat = new DecimalFormat(lex.getText("extendedCostValueFormat"));
			newFeeTextField = new CostTextField(10, false);
			newFeeTextField.setFormatter(feeFormat);
			newFeeTextField.setMaximumFractionDigits(10);
			newFeeTextField.setUseLabelAppearanceWhenDisabled(true);
			// This listener is attached directly rather than shared, because the field it reads is
			// the single newFeeTextField.
			newFeeTextField.getDocument().addDocumentListener(new DocumentListener()
		      	{
			        public void insertUpdate(DocumentEvent evt)
			        	{
			          changedUpdate(evt);
			          }

			        public void removeUpdate(DocumentEvent evt)
			        	{
			          changedUpdate(evt);
			          }

			        public void changedUpdate(DocumentEvent evt)
			        	{
			        	if (initializingRateComponentValues)
			        		return;

			        	try
				       		{
				       		((ScheduledFeePerUnit)getSelectedRateComponentBase()).setNewFee(newFeeTextField.getDoubleValue());
				       		}
				       	catch (NumberFormatException nfe)
				       		{
				       		//Ignore for now during text field manipulation, only apply for complete value
				       		}

		        		handleRateComponentChange(false);
			          }
			      });
			newFeeTextField.addFocusListener(this);
			newFeeTextField.addKeyListener(this);
			// The seeded value comes from the prototype, and the real component's value replaces
			// it on load.
			newFeeTextField.setText(((ScheduledFeePerUnit)rateComponent).getNewFee());
			rateComponentPanel.add(newFeeTextField, c);

			//Transition date
			c.gridy = y++;
			c.gridx = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.WEST;
			rateComponentPanel.add(new JLabel(lex.getText("transitionTime")), c);

			c.gridx = 1;
			c.weightx = 1;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			// The date and time editors sit in a nested grid, so together they take a single cell
			// of the outer grid.
			JPanel dateAndTimePanel = new JPanel(new GridBagLayout(), false);
			rateComponentPanel.add(dateAndTimePanel, c);

			//Transition date, with the time beside it
			c.gridy = 1;
			c.gridx = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			transitionDateEditor = new DateEditor(lex);
			// The date editor shows the transition instant as a local time in
			// CostTimeUtil.DEFAULT_TZ, the same zone used when the edits are combined back into a
			// timestamp.
			transitionDateEditor.setValue(new EasLocalTime(((ScheduledFeePerUnit)rateComponent).getTransitionTime(), CostTimeUtil.DEFAULT_TZ));
			transitionDateEditor.setAllowFuture(true);
			transitionDateEditor.addActionListener(new ActionListener()
	      	{
					public void actionPerformed(ActionEvent event)
						{
		        	if (initializingRateComponentValues)
		        		return;

		        	//Combine the edited date and time
		        	Calendar transitionTime = Calendar.getInstance((TimeZone)CostTimeUtil.DEFAULT_TZ.tzSupport());
		        	// The day comes from the date editor and the clock fields from the time
		        	// editor, both in DEFAULT_TZ. For example, if the time editor reads 14, 30, 0
		        	// and 0, the calendar keeps the chosen day and becomes 14:30:00.000 of it, and
		        	// that instant in milliseconds is stored as the transition time.
		        	transitionTime.setTime(new Date(transitionDateEditor.getValue().getTimestamp(CostTimeUtil.DEFAULT_TZ)));
		        	transitionTime.set(Calendar.HOUR_OF_DAY, transitionTimeEditor.getHour());
		        	transitionTime.set(Calendar.MINUTE, transitionTimeEditor.getMinute());
		        	transitionTime.set(Calendar.SECOND, transitionTimeEditor.getSecond());
		        	transitionTime.set(Calendar.MILLISECOND, transitionTimeEditor.getMillisecond());

		        	//Set the new date and time stamp locally
        			((ScheduledFeePerUnit)getSelectedRateComponentBase()).setTransitionTime(transitionTime.getTime().getTime());

					handleRateComponentChange(false);
					}
	      });
			dateAndTimePanel.add(transitionDateEditor, c);

			//Transition time beside the date
			c.gridx = 1;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.WEST;
			// The time editor starts at zero for every field. setRateComponentEditorValue sets the
			// real hour, minute, second and millisecond on load.
			transitionTimeEditor = new EasTimeEditor(true, 0, 0, 0, 0,
				new ImageIcon(parentPanel.getResourceManager().getIconImage(312)),
				new ImageIcon(parentPanel.getResourceManager().getIconImage(313)));
			transitionTimeEditor.addActionListener(new ActionListener()
		      	{
					public void actionPerformed(ActionEvent event)
						{
		        	// The same combination is repeated here because either editor can change the
		        	// transition. Each listener rebuilds the full instant from both editors'
		        	// current values.
		        	if (initializingRateComponentValues)
		        		return;

		        	//Combine the edited date and time
		        	Calendar transitionTime = Calendar.getInstance((TimeZone)CostTimeUtil.DEFAULT_TZ.tzSupport());
		        	transitionTime.setTime(new Date(transitionDateEditor.getValue().getTimestamp(CostTimeUtil.DEFAULT_TZ)));
		        	transitionTime.set(Calendar.HOUR_OF_DAY, transitionTimeEditor.getHour());
		        	transitionTime.set(Calendar.MINUTE, transitionTimeEditor.getMinute());
		        	transitionTime.set(Calendar.SECOND, transitionTimeEditor.getSecond());
		        	transitionTime.set(Calendar.MILLISECOND, transitionTimeEditor.getMillisecond());

		        	//Set the new date and time stamp locally
        			((ScheduledFeePerUnit)getSelectedRateComponentBase()).setTransitionTime(transitionTime.getTime().getTime());

					handleRateComponentChange(false);
					}
		      });
			dateAndTimePanel.add(transitionTimeEditor, c);

			//Transition method
			c.gridy = y++;
			c.gridx = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.WEST;
			rateComponentPanel.add(new JLabel(lex.getText("transitionApproach")), c);

			c.gridx = 1;
			c.weightx = 1;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
	      // The selected index is stored as the transition method, so the order proRated then
	      // absolute must stay aligned with the model's method values.
	      transitionApproachComboBox = new EasComboBox(new String[]
	      	{
	      	lex.getText("proRated"),
	         lex.getText("absolute")});
			transitionApproachComboBox.addActionListener(new ActionListener()
	      	{
					public void actionPerformed(ActionEvent event)
						{
		        	if (initializingRateComponentValues)
		        		return;

		        	((ScheduledFeePerUnit)getSelectedRateComponentBase()).setTransitionMethod(transitionApproachComboBox.getSelectedIndex());
					handleRateComponentChange(false);
					}
	      });
			rateComponentPanel.add(transitionApproachComboBox.getPanel(), c);
			}

		//Scheduled demand charge label and cost text field, and transition settings
		if ((rateComponent instanceof ScheduledDemandCharge) && !(rateComponent instanceof CustomRateComponent))
			{
			c.gridy = y++;
			c.gridx = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.WEST;
			demandNewFeeLabel = new JLabel(lex.getText("newFee"));
			rateComponentPanel.add(demandNewFeeLabel, c);

			c.gridx = 1;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = 1;
			DecimalFormat demandFeeFormat = new DecimalFormat(lex.getText("extendedCostValueFormat"));
			demandNewFeeTextField = new CostTextField(10, false);
			demandNewFeeTextField.setFormatter(demandFeeFormat);
			demandNewFeeTextField.setMaximumFractionDigits(10);
			demandNewFeeTextField.setUseLabelAppearanceWhenDisabled(true);
			// Writes the new demand fee into the base component. A partial entry keeps the
			// previous value, but the parent is still notified.
			demandNewFeeTextField.getDocument().addDocumentListener(new DocumentListener()
		      	{
			        public void insertUpdate(DocumentEvent evt)
			        	{
			          changedUpdate(evt);
			          }

			        public void removeUpdate(DocumentEvent evt)
			        	{
			          changedUpdate(evt);
			          }

			        public void changedUpdate(DocumentEvent evt)
			        	{
			        	if (initializingRateComponentValues)
			        		return;

			        	try
				       		{
				       		((ScheduledDemandCharge)getSelectedRateComponentBase()).setNewFee(demandNewFeeTextField.getDoubleValue());
				       		}
				       	catch (NumberFormatException nfe)
				       		{
				       		//Ignore for now during text field manipulation, only apply for complete value
				       		}

		        		handleRateComponentChange(false);
			          }
			      });
			demandNewFeeTextField.addFocusListener(this);
			demandNewFeeTextField.addKeyListener(this);
			demandNewFeeTextField.setText(((ScheduledDemandCharge)rateComponent).getNewFee());
			rateComponentPanel.add(demandNewFeeTextField, c);

			//Transition date
			c.gridy = y++;
			c.gridx = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.WEST;
			rateComponentPanel.add(new JLabel(lex.getText("transitionTime")), c);

			c.gridx = 1;
			c.weightx = 1;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			JPanel dateAndTimePanel = new JPanel(new GridBagLayout(), false);
			rateComponentPanel.add(dateAndTimePanel, c);

			//Transition date, with the time beside it
			c.gridy = 1;
			c.gridx = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			demandTransitionDateEditor = new DateEditor(lex);
			// The initial date comes from the prototype's transition time. The time editor below
			// starts at zero until a component is loaded.
			demandTransitionDateEditor.setValue(new EasLocalTime(((ScheduledDemandCharge)rateComponent).getTransitionTime(), CostTimeUtil.DEFAULT_TZ));
			demandTransitionDateEditor.setAllowFuture(true);
			demandTransitionDateEditor.addActionListener(new ActionListener()
	      	{
					public void actionPerformed(ActionEvent event)
						{
		        	if (initializingRateComponentValues)
		        		return;

		        	//Combine the edited date and time
		        	Calendar transitionTime = Calendar.getInstance((TimeZone)CostTimeUtil.DEFAULT_TZ.tzSupport());
		        	// The date comes from the demand date editor and the clock fields from the
		        	// demand time editor, both in DEFAULT_TZ. The resulting milliseconds are
		        	// stored as this component's transition time.
		        	transitionTime.setTime(new Date(demandTransitionDateEditor.getValue().getTimestamp(CostTimeUtil.DEFAULT_TZ)));
		        	transitionTime.set(Calendar.HOUR_OF_DAY, demandTransitionTimeEditor.getHour());
		        	transitionTime.set(Calendar.MINUTE, demandTransitionTimeEditor.getMinute());
		        	transitionTime.set(Calendar.SECOND, demandTransitionTimeEditor.getSecond());
		        	transitionTime.set(Calendar.MILLISECOND, demandTransitionTimeEditor.getMillisecond());

		        	//Set the new date and time stamp locally
        			((ScheduledDemandCharge)getSelectedRateComponentBase()).setTransitionTime(transitionTime.getTime().getTime());

					handleRateComponentChange(false);
					}
	      });
			dateAndTimePanel.add(demandTransitionDateEditor, c);

			//Transition time beside the date
			c.gridx = 1;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.WEST;
			demandTransitionTimeEditor = new EasTimeEditor(true, 0, 0, 0, 0,
				new ImageIcon(parentPanel.getResourceManager().getIconImage(312)),
				new ImageIcon(parentPanel.getResourceManager().getIconImage(313)));
			demandTransitionTimeEditor.addActionListener(new ActionListener()
		      	{
					public void actionPerformed(ActionEvent event)
						{
		        	if (initializingRateComponentValues)
		        		return;

		        	//Combine the edited date and time
		        	Calendar transitionTime = Calendar.getInstance((TimeZone)CostTimeUtil.DEFAULT_TZ.tzSupport());
		        	// Same combination as the date listener, so a change from either editor stores
		        	// the full instant.
		        	transitionTime.setTime(new Date(demandTransitionDateEditor.getValue().getTimestamp(CostTimeUtil.DEFAULT_TZ)));
		        	transitionTime.set(Calendar.HOUR_OF_DAY, demandTransitionTimeEditor.getHour());
		        	transitionTime.set(Calendar.MINUTE, demandTransitionTimeEditor.getMinute());
		        	transitionTime.set(Calendar.SECOND, demandTransitionTimeEditor.getSecond());
		        	transitionTime.set(Calendar.MILLISECOND, demandTransitionTimeEditor.getMillisecond());

		        	//Set the new date and time stamp locally
        			((ScheduledDemandCharge)getSelectedRateComponentBase()).setTransitionTime(transitionTime.getTime().getTime());

					handleRateComponentChange(false);
					}
		      });
			dateAndTimePanel.add(demandTransitionTimeEditor, c);
			}

		//Ratchet minimum contract peak level text field
		if (rateComponent instanceof Ratchet)
			{
			// The minimum contract peak level row is added for Ratchet and its subtypes. Its label
			// gets a unit suffix on load and when the applicable data changes, for power types
			// only.
			c.gridy = y++;
			c.gridx = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.WEST;
			JLabel minContractPeakLevelLabel = new JLabel(lex.getText("minContractPeakLevel"));
			rateComponentPanel.add(minContractPeakLevelLabel, c);
			minContractPeakLevelLabels.put(rateComponent.getType(), minContractPeakLevelLabel);

			c.gridx = 1;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = 1;
			NumberTextField minContractPeakLevelTextField = new CostTextField(10, false);
			minContractPeakLevelTextField.setMaximumFractionDigits(5);
			minContractPeakLevelTextField.setAllowNegative(false);
			minContractPeakLevelTextField.setUseLabelAppearanceWhenDisabled(true);
			// One listener is shared by all ratchet cards. It reads the field registered under the
			// base component's type and ignores partial entries that do not parse.
			if (minContractPeakLevelDocumentListener == null)
				minContractPeakLevelDocumentListener = new DocumentListener()
		      	{
			        public void insertUpdate(DocumentEvent evt)
			        	{
			          changedUpdate(evt);
			          }

			        public void removeUpdate(DocumentEvent evt)
			        	{
			          changedUpdate(evt);
			          }

			        public void changedUpdate(DocumentEvent evt)
			        	{
			        	if (initializingRateComponentValues)
			        		return;

			        	try
				       		{
				       		((Ratchet)getSelectedRateComponentBase()).
				       			setMinimumContractPeakLevel(((NumberTextField)minContractPeakLevelTextFields.get(getSelectedRateComponentBase().getType())).getDoubleValue());
				       		}
				       	catch (NumberFormatException nfe)
				       		{
				       		//Ignore for now during text field manipulation, only apply for complete value
				       		}

		        		handleRateComponentChange(false);
			          }
			      };
			minContractPeakLevelTextField.getDocument().addDocumentListener(minContractPeakLevelDocumentListener);
			minContractPeakLevelTextField.addFocusListener(this);
			minContractPeakLevelTextField.addKeyListener(this);
			minContractPeakLevelTextField.setText(((Ratchet)rateComponent).getMinimumContractPeakLevel());
			rateComponentPanel.add(minContractPeakLevelTextField, c);
			minContractPeakLevelTextFields.put(rateComponent.getType(), minContractPeakLevelTextField);
			}

		//Historical ratchet percentage, periods a ratchet is valid
		if ((rateComponent instanceof HistoricalRatchet) && !(rateComponent instanceof CustomRateComponent))
			{
			// These are single fields again, so only the built-in HistoricalRatchet card creates
			// them. The block also lays out a third column for the life units combo.
			c.gridy = y++;
			c.gridx = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.WEST;
			rateComponentPanel.add(new JLabel(lex.getText("percentage")), c);

			c.gridx = 1;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = 1;
			// The percentage accepts up to five fraction digits and no negatives, and it is
			// reformatted on focus loss because it is a CostTextField.
			ratchetPercentageTextField = new CostTextField(10, false);
			ratchetPercentageTextField.setMaximumFractionDigits(5);
			ratchetPercentageTextField.setAllowNegative(false);
			ratchetPercentageTextField.setUseLabelAppearanceWhenDisabled(true);
			ratchetPercentageTextField.getDocument().addDocumentListener(new DocumentListener()
		      	{
			        public void insertUpdate(DocumentEvent evt)
			        	{
			          changedUpdate(evt);
			          }

			        public void removeUpdate(DocumentEvent evt)
			        	{
			          changedUpdate(evt);
			          }

			        public void changedUpdate(DocumentEvent evt)
			        	{
			        	if (initializingRateComponentValues)
			        		return;

			        	try
				       		{
				       		((HistoricalRatchet)getSelectedRateComponentBase()).setPercentage(ratchetPercentageTextField.getDoubleValue());
				       		}
				       	catch (NumberFormatException nfe)
				       		{
				       		//Ignore for now during text field manipulation, only apply for complete value
				       		}

		        		handleRateComponentChange(false);
			          }
			      });
			ratchetPercentageTextField.addFocusListener(this);
			ratchetPercentageTextField.setText(((HistoricalRatchet)rateComponent).getPercentage());
			rateComponentPanel.add(ratchetPercentageTextField, c);

			c.gridy = y++;
			c.gridx = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.WEST;
			rateComponentPanel.add(new JLabel(lex.getText("ratchetValid")), c);

			c.gridx = 1;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = 1;
			// The ratchet life is a plain NumberTextField read through getIntValue. It is not a
			// CostTextField, so focusLost and Enter do not reformat it.
			ratchetLifeTextField = new NumberTextField(3, true);
			ratchetLifeTextField.setAllowNegative(false);
			ratchetLifeTextField.setUseLabelAppearanceWhenDisabled(true);
			ratchetLifeTextField.getDocument().addDocumentListener(new DocumentListener()
		      	{
			        public void insertUpdate(DocumentEvent evt)
			        	{
			          changedUpdate(evt);
			          }

			        public void removeUpdate(DocumentEvent evt)
			        	{
			          changedUpdate(evt);
			          }

			        public void changedUpdate(DocumentEvent evt)
			        	{
			        	// Writes the number of periods into the component's periods object. The
			        	// time unit is set separately from the combo below, so number and unit
			        	// together give the ratchet's lifetime.
			        	if (initializingRateComponentValues)
			        		return;

       				((HistoricalRatchet)getSelectedRateComponentBase()).
       					getPeriodsARatchetIsValid().setNumber(ratchetLifeTextField.getIntValue());

		        	handleRateComponentChange(false);
			          }
			      });
			ratchetLifeTextField.addFocusListener(this);
			ratchetLifeTextField.setText(((HistoricalRatchet)rateComponent).getPeriodsARatchetIsValid().getNumber());
			rateComponentPanel.add(ratchetLifeTextField, c);

			c.gridx = 2;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.WEST;
			// The selected index is stored as the periods' time units. The seven entries, from
			// billing cycles to years, must keep this order to match stored values.
			ratchetLifeComboBox = new EasComboBox(new String[]
				{lex.getText("numBillingCycles"), lex.getText("numMinutes"), lex.getText("numHours"),
					lex.getText("numDays"), lex.getText("numWeeks"), lex.getText("numMonths"), lex.getText("numYears")});
			ratchetLifeComboBox.addActionListener(new ActionListener()
		      	{
					public void actionPerformed(ActionEvent event)
						{
			        	if (initializingRateComponentValues)
			        		return;

			        	((HistoricalRatchet)getSelectedRateComponentBase()).
			        		getPeriodsARatchetIsValid().setTimeUnits(ratchetLifeComboBox.getSelectedIndex());
						handleRateComponentChange(false);
						}
		      });
			rateComponentPanel.add(ratchetLifeComboBox.getPanel(), c);

			//Glue in only extra columns who don't have fields in them
			c.gridx = 3;
			c.gridwidth = 1;
			// The large horizontal weight in column 3 takes up any spare width, so the fields in
			// columns 1 and 2 keep their widths instead of stretching with the panel.
			c.weightx = 100;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.WEST;
			rateComponentPanel.add(Box.createHorizontalGlue(), c);
			}
		else if (!(rateComponent instanceof CustomRateComponent))
			{
			//Glue in only extra columns who don't have fields in them
			c.gridx = 2;
			// Cards without a third field column put the glue in column 2 instead. Custom cards
			// skip it, since their own editor is placed below this grid.
			c.gridwidth = 1;
			c.weightx = 100;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.WEST;
			rateComponentPanel.add(Box.createHorizontalGlue(), c);
			}

		//Combination component percentage label and cost text field
		if ((rateComponent instanceof CombinationPercentageFee) && !(rateComponent instanceof CustomRateComponent))
			{
			// The combination percentage row and the included-components list are built only on
			// the built-in CombinationPercentageFee card.
			c.gridy = y++;
			c.gridx = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.WEST;
			rateComponentPanel.add(new JLabel(lex.getText("percentage")), c);

			c.gridx = 1;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = 1;
			combinationPercentageTextField = new CostTextField(10, false);
			combinationPercentageTextField.setMaximumFractionDigits(5);
			combinationPercentageTextField.setAllowNegative(false);
			combinationPercentageTextField.setUseLabelAppearanceWhenDisabled(true);
			combinationPercentageTextField.getDocument().addDocumentListener(new DocumentListener()
		      	{
			        public void insertUpdate(DocumentEvent evt)
			        	{
			          changedUpdate(evt);
			          }

			        public void removeUpdate(DocumentEvent evt)
			        	{
			          changedUpdate(evt);
			          }

			        public void changedUpdate(DocumentEvent evt)
			        	{
			        	if (initializingRateComponentValues)
			        		return;

			        	try
				       		{
				       		((CombinationPercentageFee)getSelectedRateComponentBase()).setPercentage(combinationPercentageTextField.getDoubleValue());
				       		}
				       	catch (NumberFormatException nfe)
				       		{
				       		//Ignore for now during text field manipulation, only apply for complete value
				       		}

		        		handleRateComponentChange(false);
			          }
			      });
			combinationPercentageTextField.addFocusListener(this);
			combinationPercentageTextField.setText(((CombinationPercentageFee)rateComponent).getPercentage());
			rateComponentPanel.add(combinationPercentageTextField, c);

			//List of the components that can be included in the combination
			c.gridy = y++;
			c.gridx = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.WEST;
			rateComponentPanel.add(new JLabel(lex.getText("includedComponents")), c);

			c.gridx = 1;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = 1;
			// The check list holds the names of the other components in the rate. Its list data is
			// replaced on every load, so it starts empty here.
			includedComponentsEditor = new CheckList();
			includedComponentsEditor.addListSelectionListener(new ListSelectionListener()
				{
				public void valueChanged(ListSelectionEvent event)
					{
		        	if (initializingRateComponentValues)
		        		return;

					// The checked names become the registered component ids. For example, with
					// "Energy" and "Demand" checked the component is given both names, and with
					// nothing checked it is given an empty array.
					Object[] selected = includedComponentsEditor.getSelectedValues();
					int selectedCount = 0;
					if (selected != null)
						selectedCount = selected.length;
					String[] registeredInCombination = new String[selectedCount];
					for (int i = 0; i < selectedCount; i++)
						registeredInCombination[i] = (String)selected[i];

					((CombinationPercentageFee)getSelectedRateComponentBase()).setRegisteredComponentIds(registeredInCombination);
					handleRateComponentChange(false);
					}
				});
			rateComponentPanel.add(includedComponentsEditor, c);
			}

		//Choice component choice combo box
		if ((rateComponent instanceof ChoiceComponent) && !(rateComponent instanceof CustomRateComponent))
			{
			// The choice and comparison combos exist only on the built-in ChoiceComponent card.
			// Each stores its selected index directly on the component.
			c.gridy = y++;
			c.gridx = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.WEST;
			rateComponentPanel.add(new JLabel(lex.getText("choice")), c);

			c.gridx = 1;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = 1;
			// Index order matters: 0 highest, 1 lowest, 2 sum, 3 difference are passed straight to
			// setChoice.
			choiceComboBox = new EasComboBox(new String[]
				{
				lex.getText("useHighest"),
				lex.getText("useLowest"),
				lex.getText("useSum"),
				lex.getText("useDifference")});
			choiceComboBox.addActionListener(new ActionListener()
		      	{
					public void actionPerformed(ActionEvent event)
						{
			        	if (initializingRateComponentValues)
			        		return;

			        	((ChoiceComponent)getSelectedRateComponentBase()).setChoice(choiceComboBox.getSelectedIndex());
						handleRateComponentChange(false);
						}
		      });
			rateComponentPanel.add(choiceComboBox.getPanel(), c);

			//Choice component comparison combo box
			c.gridy = y++;
			c.gridx = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.WEST;
			rateComponentPanel.add(new JLabel(lex.getText("choiceBasedOn")), c);

			c.gridx = 1;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = 1;
			comparisonComboBox = new EasComboBox(new String[]
				{lex.getText("calculatedCost"),
				lex.getText("calculatedUnits")});
			// The comparison index selects calculated cost (0) or calculated units (1) as the
			// basis of the choice.
			comparisonComboBox.addActionListener(new ActionListener()
		      	{
					public void actionPerformed(ActionEvent event)
						{
			        	if (initializingRateComponentValues)
			        		return;

			        	((ChoiceComponent)getSelectedRateComponentBase()).setComparison(comparisonComboBox.getSelectedIndex());
						handleRateComponentChange(false);
						}
		      });
			rateComponentPanel.add(comparisonComboBox.getPanel(), c);
			}

		//Have custom components add their fields at this point as normal components have
		if (rateComponent instanceof CustomRateComponent)
			{
			//Custom panel which contains everything
			JPanel customPanel = new JPanel(new BorderLayout(), false);
			// A custom card keeps the common grid on top and the custom editor beneath it. The
			// custom editor receives this panel, so it can report changes through the public
			// methods.
			customPanel.add(rateComponentPanel, BorderLayout.NORTH);
			customPanel.add(((CustomRateComponent)rateComponent).buildComponentEditor(this, lex), BorderLayout.SOUTH);
			allPanel.add(customPanel, BorderLayout.NORTH);
			}
		else
			allPanel.add(rateComponentPanel, BorderLayout.NORTH);

		//Fixed fees, choice components, percentage combos and custom components without advanced property support need no advanced props
		if (rateComponent.getType().equals(FixedFee.TYPE) || rateComponent.getType().equals(ChoiceComponent.TYPE) ||
			rateComponent.getType().equals(CombinationPercentageFee.TYPE) ||
			((rateComponent instanceof CustomRateComponent) && !((CustomRateComponent)rateComponent).supportsAdvancedProperties()))
			return allPanel;

		//Advanced props panels
		allPanel.add(buildAdvRateComponentEditor(rateComponent), BorderLayout.CENTER);

		// Types are excluded by exact TYPE match, so a subtype with its own TYPE, such as a
		// scheduled fee type built on FixedFee, still reaches this point and gets an advanced
		// section.
		return allPanel;
   	}


	/**
	  * Build the rate component advanced properties editor panel for the specified component.
	  *
	  */
	protected JComponent buildAdvRateComponentEditor(RateComponent rateComponent)
		{
		//Create the panel which is the container for the double set of panels used to show/hide the advanced props
		CardLayout advLayout = new CardLayout();
		// Each advanced section is a two-card wrapper, registered under the component type so the
		// shared toggle listener can switch every type's section at once.
		advancedPropsLayouts.put(rateComponent.getType(), advLayout);
		JPanel rateComponentPanelWrapper = new JPanel(advLayout, false);
		advancedPropsPanels.put(rateComponent.getType(), rateComponentPanelWrapper);

		//Panel to show when advanced properties are shown
		JPanel shownPropsPanel = new JPanel(new BorderLayout(), false);
		showAdvancedPropsPanels.put(rateComponent.getType(), shownPropsPanel);

		//Panel to show when advanced properties are not shown
		JPanel hiddenPropsPanel = new JPanel(new BorderLayout(), false);

		//The advanced props panel that ends up visible/invisible within shownPropsPanel as needed
		JPanel rateComponentPanel = new JPanel(new GridBagLayout(), false);
		// The advanced grid is registered here but not added to any panel yet. The toggle listener
		// adds it to the shown card on the first show.
		advancedPanels.put(rateComponent.getType(), rateComponentPanel);

		GridBagConstraints c = new GridBagConstraints();
		int y = 0;

		//Spacer
		c.gridy = y++;
		c.weighty = 0;
		// These insets carry over to every cell of the advanced grid, because the constraints
		// object is reused.
		c.insets = new Insets(3, 3, 0, 0);

		c.gridx = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.NORTHWEST;
		JButton hideButton = new JButton(lex.getText("hideAdvanced"));
		// Each button gets its own listener instance, but all of them flip the single shared
		// lastState. Pressing any type's button shows or hides the advanced section on every card.
		hideButton.addActionListener(new AdvancedButtonActionListener());
		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.add(hideButton, BorderLayout.WEST);
		shownPropsPanel.add(buttonPanel, BorderLayout.NORTH);

		JButton showButton = new JButton(lex.getText("showAdvanced"));
		showButton.addActionListener(new AdvancedButtonActionListener());
		JPanel buttonPanel2 = new JPanel(new BorderLayout());
		buttonPanel2.add(showButton, BorderLayout.WEST);
		hiddenPropsPanel.add(buttonPanel2, BorderLayout.NORTH);

		// Demand-style components offer demand, reactive power and apparent power. Their combo
		// indices map to the odd applicable-data codes.
		if ((rateComponent instanceof DemandCharge) || (rateComponent instanceof Ratchet) || (rateComponent instanceof HistoricalRatchet))
			{
			c.gridy = y++;
			c.gridx = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.NORTHWEST;
			rateComponentPanel.add(new JLabel(lex.getText("applicableData")), c);

			c.gridx = 1;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = 2;
			EasComboBox applicableDataComboBox = new EasComboBox(new String[]
				{
				lex.getText("Demand"),
				lex.getText("ReactivePower"),
				lex.getText("ApparentPower")});
			if (applicableDataListenerDemand == null)
				applicableDataListenerDemand = new ActionListener()
			      {
					public void actionPerformed(ActionEvent event)
						{
		        		if (initializingRateComponentValues)
		        			return;

						// Combo index i becomes code 2i+1. Picking "ReactivePower" (index 1)
						// stores 3, which updateUnitLabels turns into the reactive power units.
						int selectedIndex = ((EasComboBox)applicableDataComboBoxes.get(getSelectedRateComponentBase().getType())).getSelectedIndex()*2 + 1;

						//Update the demand labels to indicate the appropriate units
						getSelectedRateComponentBase().setApplicableData(selectedIndex);
						updateUnitLabels(selectedIndex, getSelectedRateComponentBase());

						handleRateComponentChange(false);
						}
				  };
			// One demand listener is shared by all demand-style cards. It reads the combo
			// registered under the current base component's type.
			applicableDataComboBox.addActionListener(applicableDataListenerDemand);
			rateComponentPanel.add(applicableDataComboBox.getPanel(), c);
			applicableDataComboBoxes.put(rateComponent.getType(), applicableDataComboBox);
			}
		else if (rateComponent instanceof FlatFeePerUnit)
			{
			// Flat fee components offer consumption, reactive energy and apparent energy. Their
			// combo indices map to the even applicable-data codes.
			c.gridy = y++;
			c.gridx = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.NORTHWEST;
			rateComponentPanel.add(new JLabel(lex.getText("applicableData")), c);

			c.gridx = 1;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = 2;
			EasComboBox applicableDataComboBox = new EasComboBox(new String[]
				{
				lex.getText("Consumption"),
				lex.getText("ReactiveEnergy"),
				lex.getText("ApparentEnergy")});
			if (applicableDataListenerConsumption == null)
				applicableDataListenerConsumption = new ActionListener()
			      {
					public void actionPerformed(ActionEvent event)
						{
		        		if (initializingRateComponentValues)
		        			return;

						// Combo index i becomes code 2i. Picking "ApparentEnergy" (index 2) stores
						// 4, and the labels get the apparent energy units.
						int selectedIndex = ((EasComboBox)applicableDataComboBoxes.get(getSelectedRateComponentBase().getType())).getSelectedIndex()*2;

						//Update the labels to indicate the appropriate units
						getSelectedRateComponentBase().setApplicableData(selectedIndex);
						updateUnitLabels(selectedIndex, getSelectedRateComponentBase());

						handleRateComponentChange(false);
						}
				  };
			applicableDataComboBox.addActionListener(applicableDataListenerConsumption);
			rateComponentPanel.add(applicableDataComboBox.getPanel(), c);
			applicableDataComboBoxes.put(rateComponent.getType(), applicableDataComboBox);
			}

		//Flat fee minimum units label and units text field
		if (rateComponent instanceof FlatFeePerUnit)
			{
			// The minimum applicable data row and the rows below exist only for flat fee types.
			// Their labels get unit suffixes from the applicable-data code.
			c.gridy = y++;
			c.gridx = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.NORTHWEST;
			JLabel minApplicableDataLabel = new JLabel(lex.getText("minApplicableData"));
			rateComponentPanel.add(minApplicableDataLabel, c);
			minApplicableDataLabels.put(rateComponent.getType(), minApplicableDataLabel);

			c.gridx = 1;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = 2;
			NumberTextField minField = new CostTextField(10, false);
			minField.setMaximumFractionDigits(5);
			minField.setAllowNegative(false);
			minField.setUseLabelAppearanceWhenDisabled(true);
			// One listener serves all flat fee cards. It writes the parsed minimum into the base
			// component of the current selection.
			if (minDataDocumentListener == null)
				minDataDocumentListener = new DocumentListener()
			      	{
				        public void insertUpdate(DocumentEvent evt)
				        	{
				          changedUpdate(evt);
				          }

				        public void removeUpdate(DocumentEvent evt)
				        	{
				          changedUpdate(evt);
				          }

				        public void changedUpdate(DocumentEvent evt)
				        	{
				        	if (initializingRateComponentValues)
				        		return;

				        	((FlatFeePerUnit)getSelectedRateComponentBase()).
				       			setMinDataValue(((NumberTextField)minDataTextFields.get(getSelectedRateComponentBase().getType())).getDoubleValue());

		     				handleRateComponentChange(false);
				          }
				      };
			minField.getDocument().addDocumentListener(minDataDocumentListener);
			minField.addFocusListener(this);
			minField.addKeyListener(this);
			minField.setText(((FlatFeePerUnit)rateComponent).getMinDataValue());
			rateComponentPanel.add(minField, c);
			minDataTextFields.put(rateComponent.getType(), minField);

			//Flat fee maximum units label and units text field
			c.gridy = y++;
			c.gridx = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.NORTHWEST;
			JLabel maxApplicableDataLabel = new JLabel(lex.getText("maxApplicableData"));
			rateComponentPanel.add(maxApplicableDataLabel, c);
			maxApplicableDataLabels.put(rateComponent.getType(), maxApplicableDataLabel);

			c.gridx = 1;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			// When checked, the checkbox means no upper limit. The maximum is then stored as
			// Double.MAX_VALUE and the max field is hidden.
			JCheckBox maxCheckBox = new JCheckBox(lex.getText("noUpperLimit"));
			if (maxDataActionListener == null)
				maxDataActionListener = new ActionListener()
			      {
					public void actionPerformed(ActionEvent event)
						{
		        		if (initializingRateComponentValues)
		        			return;

		        		// The max field is looked up by the base type, so the same listener
		        		// toggles whichever flat fee card is showing.
		        		NumberTextField maxField = (NumberTextField)maxDataTextFields.get(getSelectedRateComponentBase().getType());

						//If no max, then max is Double.MAX_VALUE
						if (((JCheckBox)maxDataCheckBoxes.get(getSelectedRateComponentBase().getType())).isSelected())
							{
							((FlatFeePerUnit)getSelectedRateComponentBase()).setMaxDataValue(Double.MAX_VALUE);
							// When unchecked, the value typed in the max field becomes the maximum
							// again. When checked, the field is hidden and made read-only.
							maxField.setEditable(false);
							maxField.setVisible(false);
							}
						else
							{
							maxField.setEditable(true);
							maxField.setVisible(true);
							((FlatFeePerUnit)getSelectedRateComponentBase()).setMaxDataValue(maxField.getDoubleValue());
							}

			    		// The qualified reference reaches the field holding all type cards, which
			    		// the local rateComponentPanel variable in the builders shadows.
			    		// Revalidating it lays the row out again after the field is hidden or
			    		// shown.
			    		RateComponentDetailPanel.this.rateComponentPanel.revalidate();
			    		RateComponentDetailPanel.this.rateComponentPanel.repaint();
		        		handleRateComponentChange(false);
						}
				  };
			maxCheckBox.addActionListener(maxDataActionListener);
			// Double.MAX_VALUE is the marker for no upper limit. The checkbox state and the
			// field's visibility are both derived from it, here and on every load.
			boolean noUpperLimit = (((FlatFeePerUnit)rateComponent).getMaxDataValue() == Double.MAX_VALUE);
			maxCheckBox.setSelected(noUpperLimit);
			rateComponentPanel.add(maxCheckBox, c);
			maxDataCheckBoxes.put(rateComponent.getType(), maxCheckBox);

			c.gridx = 2;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = 1;
			NumberTextField maxField = new CostTextField(10, false);
			maxField.setMaximumFractionDigits(5);
			maxField.setAllowNegative(false);
			maxField.setUseLabelAppearanceWhenDisabled(true);
			if (maxDataDocumentListener == null)
				maxDataDocumentListener = new DocumentListener()
			      	{
				        public void insertUpdate(DocumentEvent evt)
				        	{
				          changedUpdate(evt);
				          }

				        public void removeUpdate(DocumentEvent evt)
				        	{
				          changedUpdate(evt);
				          }

				        public void changedUpdate(DocumentEvent evt)
				        	{
				        	if (initializingRateComponentValues)
				        		return;

				       	((FlatFeePerUnit)getSelectedRateComponentBase()).
				       			setMaxDataValue(((NumberTextField)maxDataTextFields.get(getSelectedRateComponentBase().getType())).getDoubleValue());

		        		handleRateComponentChange(false);
				          }
				      };
			maxField.getDocument().addDocumentListener(maxDataDocumentListener);
			maxField.addFocusListener(this);
			maxField.addKeyListener(this);
			maxField.setText(((FlatFeePerUnit)rateComponent).getMaxDataValue());
			maxField.setEditable(!noUpperLimit);
			maxField.setVisible(!noUpperLimit);
			rateComponentPanel.add(maxField, c);
			maxDataTextFields.put(rateComponent.getType(), maxField);

			//Add label and a combo box indicating the data range approach
			c.gridy = y++;
			c.gridx = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.NORTHWEST;
			rateComponentPanel.add(new JLabel(lex.getText("dataRangeApproach")), c);

			c.gridx = 1;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 2;
			// The data range approach index is stored directly. The order cumulative, overall,
			// individual must match the model's values.
			EasComboBox dataRangeApproachComboBox = new EasComboBox(new String[]
				{
				lex.getText("cumulativeRangeApproach"),
				lex.getText("overallRangeApproach"),
				lex.getText("individualRangeApproach")});
			if (dataRangeApproachListener == null)
				dataRangeApproachListener = new ActionListener()
			      {
					public void actionPerformed(ActionEvent event)
						{
		        		if (initializingRateComponentValues)
		        			return;

						int dataToSet = ((EasComboBox)dataRangeApproachComboBoxes.get(getSelectedRateComponentBase().getType())).getSelectedIndex();
						((FlatFeePerUnit)getSelectedRateComponentBase()).setDataRangeApproach(dataToSet);

						handleRateComponentChange(false);
						}
				  };
			dataRangeApproachComboBox.addActionListener(dataRangeApproachListener);
			rateComponentPanel.add(dataRangeApproachComboBox.getPanel(), c);
			dataRangeApproachComboBoxes.put(rateComponent.getType(), dataRangeApproachComboBox);

			//Flat fee units in fee label and text field
			c.gridy = y++;
			c.gridx = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.NORTHWEST;
			JLabel unitsInFeeLabel = new JLabel(lex.getText("unitsInFee"));
			rateComponentPanel.add(unitsInFeeLabel, c);
			perFeeLabels.put(rateComponent.getType(), unitsInFeeLabel);

			c.gridx = 1;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = 2;
			// Units in fee is an integer field read through getIntValue, and is not reformatted on
			// focus loss.
			NumberTextField unitsInFeeTextField = new NumberTextField(10, true);
			unitsInFeeTextField.setAllowNegative(false);
			unitsInFeeTextField.setUseLabelAppearanceWhenDisabled(true);
			if (unitsInFeeDocumentListener == null)
				unitsInFeeDocumentListener = new DocumentListener()
			      	{
				        public void insertUpdate(DocumentEvent evt)
				        	{
				          changedUpdate(evt);
				          }

				        public void removeUpdate(DocumentEvent evt)
				        	{
				          changedUpdate(evt);
				          }

				        public void changedUpdate(DocumentEvent evt)
				        	{
				        	if (initializingRateComponentValues)
				        		return;

				        	((FlatFeePerUnit)getSelectedRateComponentBase()).
				        		setUnitsInFee(((NumberTextField)unitsInFeeTextFields.get(getSelectedRateComponentBase().getType())).getIntValue());

		        		handleRateComponentChange(false);
				          }
				      };
			unitsInFeeTextField.getDocument().addDocumentListener(unitsInFeeDocumentListener);
			unitsInFeeTextField.addFocusListener(this);
			unitsInFeeTextField.setText(((FlatFeePerUnit)rateComponent).getUnitsInFee());
			rateComponentPanel.add(unitsInFeeTextField, c);
			unitsInFeeTextFields.put(rateComponent.getType(), unitsInFeeTextField);

			//Spacer
			c.gridy = y++;
			// The spacer only advances the row. The glue below lands on this empty row, and the
			// filler label takes the next row.
			c.gridx = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.NORTHWEST;

			}

		//Glue in only extra column who don't have fields in them
		c.gridx = 3;
		// Column 3 glue absorbs extra width on the advanced grid, the same way it does on the main
		// grid.
		c.gridwidth = 1;
		c.weightx = 100;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		rateComponentPanel.add(Box.createHorizontalGlue(), c);

		//Add a glue spacer so horizontal items are kept too
		c.gridy = y++;
		// The bottom label with a large vertical weight takes any spare height, so the advanced
		// rows stay packed at the top.
		c.gridx = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1;
		c.weighty = 100;
		c.anchor = GridBagConstraints.WEST;
		rateComponentPanel.add(new JLabel(""), c);

		//Toggle the layouts
		rateComponentPanelWrapper.add(hideAdv, hiddenPropsPanel);
		rateComponentPanelWrapper.add(showAdv, shownPropsPanel);
		// Every section starts on the hidden card and lastState is reset to hidden. Since all
		// sections are built in the constructor, they all begin in the same state the toggle
		// listener assumes.
		advLayout.show(rateComponentPanelWrapper, hideAdv);
		lastState = hideAdv;

		return rateComponentPanelWrapper;
   	}


	/**
	  * Build the rate schedules editor panel.
	  *
	  */
	protected JComponent buildRateSchedulesPanel()
		{
		// The schedule panel receives this panel as its parent, so it can ask through
		// rateSchedulesEditable whether schedules may be edited. It starts empty until a component
		// is loaded.
		rateScheduleDetails = new RateScheduleDetailPanel(parentPanel.getResourceManager(), this, lex);
		rateScheduleDetails.setRateScheduleEditorValue(null);
		return rateScheduleDetails;
		}


	/**
	  * Show the "hide" or "show" card depending on whether the component is null or not, and load its values
	  *
	  */
	public void setRateComponentEditorValue(RateComponent rateComponent)
		{
		// The raw selection is kept, including a choice child wrapper. Listeners use
		// getSelectedRateComponent or getSelectedRateComponentBase depending on whether they edit
		// the wrapper or the wrapped component.
		currentSelectedRateComponent = rateComponent;
		if (rateComponent == null)
			layout.show(this, "hide");
		else
			{
			layout.show(this, "show");
			// The flag stays raised for the whole load, so the setText and setSelectedIndex calls
			// below do not write back into the component they are reading from.
			initializingRateComponentValues = true;

			//Show the appropriate detail panel per the rate component type
			if (rateComponent instanceof ChoiceComponentChild)
				{
				// A choice child is shown on its wrapped component's card with the percentage row
				// made visible. The local variable is then replaced by the wrapped component, so
				// every field below, and the schedule panel, sees the base component.
				rateComponentLayout.show(rateComponentPanel, ((ChoiceComponentChild)rateComponent).getRateComponent().getType());
				((JLabel)choicePercentageLabels.get(((ChoiceComponentChild)rateComponent).getRateComponent().getType())).setVisible(true);
				((NumberTextField)choicePercentageTextFields.get(((ChoiceComponentChild)rateComponent).getRateComponent().getType())).setVisible(true);
				((NumberTextField)choicePercentageTextFields.get(((ChoiceComponentChild)rateComponent).getRateComponent().getType())).
					setText(((ChoiceComponentChild)rateComponent).getPercentage());

				//Tell the sub panels below about the child object, as if it were a non choice component child
				rateComponent = ((ChoiceComponentChild)rateComponent).getRateComponent();
				}
			else
				{
				// Non-child components hide the percentage row again, because a previously loaded
				// child may have left it visible on this card.
				rateComponentLayout.show(rateComponentPanel, rateComponent.getType());
				((JLabel)choicePercentageLabels.get(rateComponent.getType())).setVisible(false);
				((NumberTextField)choicePercentageTextFields.get(rateComponent.getType())).setVisible(false);
				}

			//All rate components have a name
			((EasTextField)nameTextFields.get(rateComponent.getType())).setText(rateComponent.getName());

			//All rate components are associated with a cost subscriber category type
			((EasComboBox)categoryComboBoxes.get(rateComponent.getType())).setSelectedIndex(rateComponent.getCategory());

			// The fee label gets the parent's currency appended, for example "Fee (USD)" when the
			// lexicon text is "Fee" and the currency is USD.
			if (rateComponent instanceof FixedFee)
				{
				String feeString = lex.getText("fee");
				if ((rateComponent instanceof ScheduledFeePerUnit) || (rateComponent instanceof ScheduledDemandCharge))
					feeString = lex.getText("originalFee");

				((JLabel)feeLabels.get(rateComponent.getType())).setText(feeString + " (" + parentPanel.getCurrency() + ")");
				((NumberTextField)feeTextFields.get(rateComponent.getType())).setText(((FixedFee)rateComponent).getFee());
				}
			// The applicable-data code picks the unit suffix and the combo index. Even codes 0, 2,
			// 4 map back to indices 0, 1, 2 by halving; for example code 4 selects index 2.
			if (rateComponent instanceof FlatFeePerUnit)
				{
				//Set the labels and combo box indicating the specifics about the useable data
				switch (rateComponent.getApplicableData())
					{
					case 0:
						((JLabel)minApplicableDataLabels.get(rateComponent.getType())).
							setText(lex.getText("minApplicableData") + " (" + parentPanel.getConsumptionUnits() + ")");
						((JLabel)maxApplicableDataLabels.get(rateComponent.getType())).
							setText(lex.getText("maxApplicableData") + " (" + parentPanel.getConsumptionUnits() + ")");
						((JLabel)perFeeLabels.get(rateComponent.getType())).
							setText(lex.getText("unitsInFee") + " (" + parentPanel.getConsumptionUnits() + " " + lex.getText("perFee")+ ")");
						((EasComboBox)applicableDataComboBoxes.get(rateComponent.getType())).setSelectedIndex(0);
						break;

					case 1:
						((JLabel)minApplicableDataLabels.get(rateComponent.getType())).
							setText(lex.getText("minApplicableData") + " (" + parentPanel.getDemandUnits() + ")");
						((JLabel)maxApplicableDataLabels.get(rateComponent.getType())).
							setText(lex.getText("maxApplicableData") + " (" + parentPanel.getDemandUnits() + ")");
						((JLabel)perFeeLabels.get(rateComponent.getType())).
							setText(lex.getText("unitsInFee") + " (" + parentPanel.getDemandUnits() + " " + lex.getText("perFee")+ ")");
						((EasComboBox)applicableDataComboBoxes.get(rateComponent.getType())).setSelectedIndex(0);
						break;

					case 2:
						((JLabel)minApplicableDataLabels.get(rateComponent.getType())).
							setText(lex.getText("minApplicableData") + " (" + parentPanel.getReactiveEnergyUnits() + ")");
						((JLabel)maxApplicableDataLabels.get(rateComponent.getType())).
							setText(lex.getText("maxApplicableData") + " (" + parentPanel.getReactiveEnergyUnits() + ")");
						((JLabel)perFeeLabels.get(rateComponent.getType())).
							setText(lex.getText("unitsInFee") + " (" + parentPanel.getReactiveEnergyUnits() + " " + lex.getText("perFee")+ ")");
                  ((EasComboBox)applicableDataComboBoxes.get(rateComponent.getType())).setSelectedIndex(1);
						break;

					case 3:
						((JLabel)minApplicableDataLabels.get(rateComponent.getType())).
							setText(lex.getText("minApplicableData") + " (" + parentPanel.getReactivePowerUnits() + ")");
						((JLabel)maxApplicableDataLabels.get(rateComponent.getType())).
							setText(lex.getText("maxApplicableData") + " (" + parentPanel.getReactivePowerUnits() + ")");
						((JLabel)perFeeLabels.get(rateComponent.getType())).
							setText(lex.getText("unitsInFee") + " (" + parentPanel.getReactivePowerUnits() + " " + lex.getText("perFee")+ ")");
                  ((EasComboBox)applicableDataComboBoxes.get(rateComponent.getType())).setSelectedIndex(1);
						break;

					case 4:
						((JLabel)minApplicableDataLabels.get(rateComponent.getType())).
							setText(lex.getText("minApplicableData") + " (" + parentPanel.getApparentEnergyUnits() + ")");
						((JLabel)maxApplicableDataLabels.get(rateComponent.getType())).
							setText(lex.getText("maxApplicableData") + " (" + parentPanel.getApparentEnergyUnits() + ")");
						((JLabel)perFeeLabels.get(rateComponent.getType())).
							setText(lex.getText("unitsInFee") + " (" + parentPanel.getApparentEnergyUnits() + " " + lex.getText("perFee")+ ")");
                  ((EasComboBox)applicableDataComboBoxes.get(rateComponent.getType())).setSelectedIndex(2);
						break;

					case 5:
						((JLabel)minApplicableDataLabels.get(rateComponent.getType())).
							setText(lex.getText("minApplicableData") + " (" + parentPanel.getApparentPowerUnits() + ")");
						((JLabel)maxApplicableDataLabels.get(rateComponent.getType())).
							setText(lex.getText("maxApplicableData") + " (" + parentPanel.getApparentPowerUnits() + ")");
						((JLabel)perFeeLabels.get(rateComponent.getType())).
							setText(lex.getText("unitsInFee") + " (" + parentPanel.getApparentPowerUnits() + " " + lex.getText("perFee")+ ")");
                  ((EasComboBox)applicableDataComboBoxes.get(rateComponent.getType())).setSelectedIndex(2);
						break;

					default:
						((JLabel)minApplicableDataLabels.get(rateComponent.getType())).
							setText(lex.getText("minApplicableData"));
						((JLabel)maxApplicableDataLabels.get(rateComponent.getType())).
							setText(lex.getText("maxApplicableData"));
						((JLabel)perFeeLabels.get(rateComponent.getType())).
							setText(lex.getText("unitsInFee"));
						((EasComboBox)applicableDataComboBoxes.get(rateComponent.getType())).setSelectedIndex(0);
						break;
					}

				//What to do with residual data that falls outside the max units
				((EasComboBox)dataRangeApproachComboBoxes.get(rateComponent.getType())).
					setSelectedIndex(((FlatFeePerUnit)rateComponent).getDataRangeApproach());

				((NumberTextField)minDataTextFields.get(rateComponent.getType())).
					setText(((FlatFeePerUnit)rateComponent).getMinDataValue());
				// If the stored maximum equals Double.MAX_VALUE, the checkbox is checked and the
				// max field is hidden and read-only; otherwise the value is shown for editing.
				double maxDataValue = ((FlatFeePerUnit)rateComponent).getMaxDataValue();
				boolean noUpperLimit = (maxDataValue == Double.MAX_VALUE);
				((JCheckBox)maxDataCheckBoxes.get(rateComponent.getType())).setSelected(noUpperLimit);
				NumberTextField maxTextField = (NumberTextField)maxDataTextFields.get(rateComponent.getType());
				maxTextField.setText(maxDataValue);
				maxTextField.setEditable(!noUpperLimit);
				maxTextField.setVisible(!noUpperLimit);

				((NumberTextField)unitsInFeeTextFields.get(rateComponent.getType())).
					setText(((FlatFeePerUnit)rateComponent).getUnitsInFee());
				}

			//Let custom components load their editors according to the component being loaded
			if ((rateComponent instanceof CustomRateComponent) && (customComponents != null))
				((CustomRateComponent)customComponents.get(rateComponent.getType())).loadComponentEditor((CustomRateComponent)rateComponent);

			// The prototype for this custom type loads its editor from the real component. A type
			// without a prototype would have no card to show in the first place.
			if ((rateComponent instanceof ScheduledFeePerUnit) && !(rateComponent instanceof CustomRateComponent))
				{
				newFeeLabel.setText(lex.getText("newFee") + " (" + parentPanel.getCurrency() + ")");

				newFeeTextField.setText(((ScheduledFeePerUnit)rateComponent).getNewFee());
				transitionDateEditor.setValue(new EasLocalTime(((ScheduledFeePerUnit)rateComponent).getTransitionTime(), CostTimeUtil.DEFAULT_TZ));
				// The stored milliseconds are split in DEFAULT_TZ into hour, minute, second and
				// millisecond for the time editor, matching how the listeners combine them back.
				Calendar transitionTime = Calendar.getInstance((TimeZone)CostTimeUtil.DEFAULT_TZ.tzSupport());
		      	transitionTime.setTime(new Date(((ScheduledFeePerUnit)rateComponent).getTransitionTime()));
		      	transitionTimeEditor.setValues(transitionTime.get(Calendar.HOUR_OF_DAY), transitionTime.get(Calendar.MINUTE),
		      		transitionTime.get(Calendar.SECOND), transitionTime.get(Calendar.MILLISECOND));
				transitionApproachComboBox.setSelectedIndex(((ScheduledFeePerUnit)rateComponent).getTransitionMethod());
				}

			if ((rateComponent instanceof ScheduledDemandCharge) && !(rateComponent instanceof CustomRateComponent))
				{
				demandNewFeeLabel.setText(lex.getText("newFee") + " (" + parentPanel.getCurrency() + ")");

				demandNewFeeTextField.setText(((ScheduledDemandCharge)rateComponent).getNewFee());
				demandTransitionDateEditor.setValue(new EasLocalTime(((ScheduledDemandCharge)rateComponent).getTransitionTime(), CostTimeUtil.DEFAULT_TZ));
				Calendar transitionTime = Calendar.getInstance((TimeZone)CostTimeUtil.DEFAULT_TZ.tzSupport());
		      	transitionTime.setTime(new Date(((ScheduledDemandCharge)rateComponent).getTransitionTime()));
		      	demandTransitionTimeEditor.setValues(transitionTime.get(Calendar.HOUR_OF_DAY), transitionTime.get(Calendar.MINUTE),
		      		transitionTime.get(Calendar.SECOND), transitionTime.get(Calendar.MILLISECOND));
				}

			// Only power-type codes carry a unit on the ratchet label: 1 demand, 3 reactive power,
			// 5 apparent power. Any other code shows the plain label.
			if (rateComponent instanceof Ratchet)
				{
				//Set the label indicating the units in the minimum contract peak level box
				switch (rateComponent.getApplicableData())
					{
					case 1:
						((JLabel)minContractPeakLevelLabels.get(rateComponent.getType())).
							setText(lex.getText("minContractPeakLevel") + " (" + parentPanel.getDemandUnits() + ")");
						break;

					case 3:
						((JLabel)minContractPeakLevelLabels.get(rateComponent.getType())).
							setText(lex.getText("minContractPeakLevel") + " (" + parentPanel.getReactivePowerUnits() + ")");
						break;

					case 5:
						((JLabel)minContractPeakLevelLabels.get(rateComponent.getType())).
							setText(lex.getText("minContractPeakLevel") + " (" + parentPanel.getApparentPowerUnits() + ")");
						break;

					default:
						((JLabel)minContractPeakLevelLabels.get(rateComponent.getType())).
							setText(lex.getText("minContractPeakLevel"));
						break;
					}

				((NumberTextField)minContractPeakLevelTextFields.get(rateComponent.getType())).
					setText(((Ratchet)rateComponent).getMinimumContractPeakLevel());
				}

			if ((rateComponent instanceof HistoricalRatchet) && !(rateComponent instanceof CustomRateComponent))
				{
				ratchetPercentageTextField.setText(((HistoricalRatchet)rateComponent).getPercentage());
				ratchetLifeTextField.setText(((HistoricalRatchet)rateComponent).getPeriodsARatchetIsValid().getNumber());
				ratchetLifeComboBox.setSelectedIndex(((HistoricalRatchet)rateComponent).getPeriodsARatchetIsValid().getTimeUnits());
				}

			if ((rateComponent instanceof CombinationPercentageFee) && !(rateComponent instanceof CustomRateComponent))
				{
				combinationPercentageTextField.setText(((CombinationPercentageFee)rateComponent).getPercentage());

				//Set the list of included components
				RateComponent[] components = rateComponent.getParentRate().getRateComponents();
				// The list includes every other component of the parent rate. For components [A,
				// this, C] with only C registered, the names become [A, C] and the selected
				// indices [1].
				int totalComponentCount = 0;
				if (components != null)
					totalComponentCount = components.length;

				int includableComponentCount = 0;
				String allComponentNames[] = new String[totalComponentCount];
				int selectedCount = 0;
				int selectedIndicesAbsolute[] = new int[totalComponentCount];
				// Components are compared by reference, so the component itself is left out even
				// if a sibling has the same name. Only the matched positions of the shortened list
				// are recorded.
				for (int i = 0; i < totalComponentCount; i++)
           		if (rateComponent != components[i]) //Only include other rate components which are not this component
            		{
              		allComponentNames[includableComponentCount] = components[i].getName();
						if (((CombinationPercentageFee)rateComponent).isRegistered(allComponentNames[includableComponentCount]))
      					selectedIndicesAbsolute[selectedCount++] = includableComponentCount;
						includableComponentCount++;
						}

				// The arrays are trimmed to the counts actually used, because they were sized for
				// the whole rate before skipping this component and the unregistered ones.
				String selectableComponentNames[] = new String[includableComponentCount];
				System.arraycopy(allComponentNames, 0, selectableComponentNames, 0, includableComponentCount);
				int selectedIndices[] = new int[selectedCount];
				System.arraycopy(selectedIndicesAbsolute, 0, selectedIndices, 0, selectedCount);
				includedComponentsEditor.setListData(selectableComponentNames);
				includedComponentsEditor.setSelectedIndices(selectedIndices);
				}

			if ((rateComponent instanceof ChoiceComponent) && !(rateComponent instanceof CustomRateComponent))
				{
				choiceComboBox.setSelectedIndex(((ChoiceComponent)rateComponent).getChoice());
				comparisonComboBox.setSelectedIndex(((ChoiceComponent)rateComponent).getComparison());
				}


			// The flag is lowered only after every field is loaded. If any load step throws, it
			// stays raised and later user edits are ignored.
			initializingRateComponentValues = false;
			}

		// The schedule panel gets the base component, or null, so a choice child's schedules are
		// those of its wrapped component.
		rateScheduleDetails.setRateComponentEditorValue(rateComponent);
		}


	/**
	  * Something modified this rate component, notify listeners as to its updated values
	  *
	  */
	public void handleRateComponentChange(boolean nameChanged)
		{
		// Every edit in this panel funnels here. The flag says whether a name changed, which only
		// the name listener reports as true.
		parentPanel.handleRateChange(nameChanged);
		}


	/**
	  * Get the currently selected component
	  *
	  */
	private RateComponent getSelectedRateComponent()
		{
		return currentSelectedRateComponent;
		}


	/**
	  * Get the base component which is not the choice component child instance
	  *
	  */
	public RateComponent getSelectedRateComponentBase()
		{
		// For a choice child this returns the wrapped component, which owns the type-specific
		// settings. For anything else it returns the selection as is.
		if (currentSelectedRateComponent instanceof ChoiceComponentChild)
			return ((ChoiceComponentChild)currentSelectedRateComponent).getRateComponent();
		else
			return currentSelectedRateComponent;
		}


	/**
	  * Rate schedules are always editable from this panel
	  *
	  */
	public boolean rateSchedulesEditable()
		{
 		// Called by the schedule panel through RateScheduleParentPanel. In this panel schedules
 		// can always be edited.
 		return true;
		}


	/**
	  * Return true if a rate component with the same name already exists
	  *
	  */
	private boolean componentNameAlreadyExists(RateComponent[] ratecomponents, String name)
		{
		// A null sibling array counts as no conflict, so the rename goes ahead.
		if (ratecomponents == null)
			return false;

		// A name clashes only with another object. Matching the selected component itself is
		// allowed, so retyping a component's own name is not rejected. For a choice child, the
		// children in the parent's array may be wrapped components rather than the wrapper, in
		// which case the reference check does not exclude them.
		for (int i = 0; i < ratecomponents.length; i++)
			if (ratecomponents[i].getName().equals(name) && (ratecomponents[i] != getSelectedRateComponent()))
				return true;
		return false;
		}


	/**
	 * Initializes
 	*/
	protected void init(EasSession session)
		{
		// Delegates session setup to the schedule panel, which the constructor has already
		// created.
		rateScheduleDetails.init(session);
		}


	/**
	 * Listener for when the focus moves over to and from text fields
  	*/
	public void focusGained(FocusEvent event)
		{
		// Editable text fields select all their text on focus, so typing replaces the old value.
		// Read-only ones keep their selection.
		Component selected = event.getComponent();
		if ((selected instanceof JTextField) && ((JTextField)selected).isEditable())
			selectItLater(selected);
		}


	public void focusLost(FocusEvent event)
		{
		// On focus loss a CostTextField is rewritten from its parsed value to normalize its
		// display. The flag suppresses the document listeners during the rewrite, so this does not
		// count as an edit.
		Component selected = event.getComponent();
		if (selected instanceof CostTextField)
			{
			initializingRateComponentValues = true;
			try
				{
				((CostTextField)selected).setText(((CostTextField)selected).getDoubleValue());
				}
			finally
				{
				// The finally block lowers the flag even if parsing or setText throws. Otherwise
				// every later edit would be ignored.
				initializingRateComponentValues = false;
				}
   		}
 		}


 	/**
  	* Selects Text in ftf thread later
  	*/
	private void selectItLater(Component selected)
		{
 		if (selected instanceof JTextField)
  			{
     		final JTextField ftf = (JTextField)selected;
       	// Selection is deferred to the event queue, so it runs after the focus change has been
       	// fully handled.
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
	  * Take interest in key strokes
  	  */
	public void keyPressed(KeyEvent event)
		{
		// Pressing Enter in a CostTextField normalizes its text the same way losing focus does,
		// without firing a change.
		if (event.getKeyCode() == KeyEvent.VK_ENTER)
			{
			//Force the data items that come in to the associated get value results
			Component source = event.getComponent();
			if (source instanceof CostTextField)
				{
				initializingRateComponentValues = true;
				try
					{
	  				((CostTextField)source).setText(((CostTextField)source).getDoubleValue());
					}
				finally
					{
					// The finally block ensures the flag is lowered even if the rewrite fails, so
					// later edits still reach the model.
					initializingRateComponentValues = false;
					}
	 			}
			}
		}


	/**
	 * keyReleased and keyTyped are unused and are required only by KeyListener.
	 */
	public void keyReleased(KeyEvent event) {}


	public void keyTyped(KeyEvent event) {}


	/**
	  * Sets up and renames the unit labels for the component given the applicable data type
	  *
	  */
	private void updateUnitLabels(int unitType, RateComponent rateComponent)
		{
	  	// The code follows the applicable-data numbering used elsewhere: even codes are
	  	// energy-like and odd codes are power-like. An unknown code leaves unitString null and
	  	// drops the unit suffixes.
	  	String unitString = null;
	  	boolean hasUnits = true;
	  	switch (unitType)
		  	{
		   	case 0:
		   		unitString = parentPanel.getConsumptionUnits();
		      	break;

		   	case 1:
		   		unitString = parentPanel.getDemandUnits();
		      	break;

		   	case 2:
		   		unitString = parentPanel.getReactiveEnergyUnits();
		     		break;

		   	case 3:
		   		unitString = parentPanel.getReactivePowerUnits();
					break;

		   	case 4:
		   		unitString = parentPanel.getApparentEnergyUnits();
		      	break;

		   	case 5:
		   		unitString = parentPanel.getApparentPowerUnits();
		 			break;

		  	default:
		  		hasUnits = false;
		  		break;
			}
		// The min, max and units-in-fee labels are rewritten under the component's type, for
		// example "Units in fee (kWh per fee)" when the consumption units are kWh.
		if (hasUnits)
			{
			((JLabel)minApplicableDataLabels.get(rateComponent.getType())).
				setText(lex.getText("minApplicableData") + " (" + unitString + ")");
			((JLabel)maxApplicableDataLabels.get(rateComponent.getType())).
				setText(lex.getText("maxApplicableData") + " (" + unitString + ")");
			((JLabel)perFeeLabels.get(rateComponent.getType())).
				setText(lex.getText("unitsInFee") + " (" + unitString + " " + lex.getText("perFee")+ ")");
			}
		else
			{
			((JLabel)minApplicableDataLabels.get(rateComponent.getType())).setText(lex.getText("minApplicableData"));
			((JLabel)maxApplicableDataLabels.get(rateComponent.getType())).setText(lex.getText("maxApplicableData"));
			((JLabel)perFeeLabels.get(rateComponent.getType())).setText(lex.getText("unitsInFee"));
			}

		//Update the ratchet if applicable as well, only power types carry units
		if (rateComponent instanceof Ratchet)
			{
			// Ratchet labels show units only for power codes 1, 3 and 5, which is the same rule
			// used when a ratchet is loaded.
			if ((unitType == 1) || (unitType == 3) || (unitType == 5))
				((JLabel)minContractPeakLevelLabels.get(rateComponent.getType())).
					setText(lex.getText("minContractPeakLevel") + " (" + unitString + ")");
			else
				((JLabel)minContractPeakLevelLabels.get(rateComponent.getType())).
					setText(lex.getText("minContractPeakLevel"));
			}
		// Revalidation lays the panel out again, because label widths may change with the new unit
		// text.
		revalidate();
		}


	/**
	 * Exposes the loading flag, so code handed this panel, such as custom component editors, can
	 * tell a programmatic load from a user edit.
	 */
	public boolean getInitializingComponents()
		{
		return initializingRateComponentValues;
		}


	/**
	 * Resource lookups are delegated to the parent panel, which the schedule panel and custom
	 * editors can reach through this panel.
	 */
	public ResourceManager getResourceManager()
		{
		return parentPanel.getResourceManager();
		}


	/**
	 * Listener used to toggle advanced properties on advanced pane
	 */
	private class AdvancedButtonActionListener implements ActionListener
		{
		/**
		 * The listener holds no state of its own and acts on the enclosing panel's shared
		 * lastState and hashtables.
		 */
		public AdvancedButtonActionListener()
			{
			}

		/**
		 * One press flips the shared state for all types. A user who shows advanced properties on
		 * one type sees them on every type's card afterwards.
		 */
		public void actionPerformed(ActionEvent e)
			{
			//Toggle the state
			if (lastState.equals(hideAdv))
				lastState = showAdv;
			else
				lastState = hideAdv;

			//Apply the new state to every advanced properties panel
			Enumeration advPropLayouts = advancedPropsLayouts.keys();
			// Each key names a type built with an advanced section. Types that skip it, such as
			// FixedFee, are not in the table.
			while (advPropLayouts.hasMoreElements())
				{
				// Hiding removes the advanced grid from the shown card, and showing adds it back
				// in the centre. This is how the grid gets its first parent, because building left
				// it detached.
				String nextAdvKey = (String)advPropLayouts.nextElement();

				//Show the appropriate card, depending on the last state
				((CardLayout)advancedPropsLayouts.get(nextAdvKey)).show((JPanel)advancedPropsPanels.get(nextAdvKey), lastState);

				//Remove the details panel completely if hiding advanced properties, otherwise add it back
				if (lastState.equals(hideAdv))
					((JPanel)showAdvancedPropsPanels.get(nextAdvKey)).remove(
						(JPanel)advancedPanels.get(nextAdvKey));
				else
					((JPanel)showAdvancedPropsPanels.get(nextAdvKey)).add(
						(JPanel)advancedPanels.get(nextAdvKey), BorderLayout.CENTER);
				}

			//Show the new advanced properties
			parentPanel.revalidate();
			}
		}
	}

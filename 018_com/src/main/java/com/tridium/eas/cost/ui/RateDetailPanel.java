/*
 * Lets the user view and edit one rate. The upper area is a split pane: on the left, a form of
 * rate properties and a list of the rate's components with move buttons and a right-click menu; on
 * the right, an editor for the selected component. Apply and discard buttons sit below.
 * setRateEditorValue loads a rate into the widgets with the shared initializingRateValues flag
 * raised, so programmatic updates are not taken as edits. Afterwards each widget listener writes
 * straight into the current Rate and calls handleRateChange, which locks rate selection in the
 * owning application and enables both buttons. Apply saves through the application and discard
 * asks it to reload, while component copy and paste share CreateARateApplication's static
 * clipboard.
 */
package com.tridium.eas.cost.ui;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.cost.rate.Rate;
import com.tridium.eas.cost.rate.components.ChoiceComponent;
import com.tridium.eas.cost.rate.components.ChoiceComponentChild;
import com.tridium.eas.cost.rate.components.CombinationPercentageFee;
import com.tridium.eas.cost.rate.components.RateComponent;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.widgets.EasButton;
import com.tridium.eas.ui.widgets.EasPopupMenu;
import com.tridium.eas.ui.widgets.EasScrollPane;
import com.tridium.eas.ui.widgets.EasTextField;
import com.tridium.eas.ui.widgets.ListPopupHandler;
import com.tridium.eas.ui.widgets.UnitComboBox;
import com.tridium.eas.ui.widgets.UnitTreeComboBox;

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
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.baja.units.BDimension;
import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;
import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 *  RateDetailPanel is owned by the CreateARateApplication and displayed when a rate is
 *  being viewed or edited.  It is a control containing three panels.  The first
 *  top large panel contains the Rate properties and the RateComponent list.  The second
 *  top smaller panel contains the editor for the selected rate component.  The third
 *  bottom panel contains an apply and discard changes button.
 */
public class RateDetailPanel extends JPanel implements RateListParentPanel, FocusListener {

	protected RateDetailPanel(ResourceManager resourceManager, CreateARateApplication parentApplication, Lexicon lex)
	{
		this.lex = lex;

		this.resourceManager = resourceManager;

		this.parentApplication = parentApplication;

		// Raised for the whole build so that listeners fired while defaults are set, such as the
		// default unit selections in the property form, return early instead of marking the rate
		// as changed.
		initializingRateValues = true;

		// Two cards: "show" holds the full editor and "hide" an empty titled panel;
		// setRateEditorValue and init switch between them by name.
		layout = new CardLayout();

		this.setLayout( layout );

		JPanel showingPanel = new JPanel( new BorderLayout(), false );

		this.add ( "show", showingPanel );

		// Shown whenever no rate is loaded, so the editor widgets are never reachable without a
		// current rate.
		JPanel hidingPanel = new JPanel( new BorderLayout(), false );

		hidingPanel.setBorder( BorderFactory.createTitledBorder( lex.getText( "rateDetails" ) ) );

		this.add ( "hide", hidingPanel );

		upperPane = new JSplitPane();

		// Thin four-pixel divider between the property/list column and the component editor.
		upperPane.setDividerSize( 4 );

		// Construct the first top larger panel with Rate properties and RateComponent list

		JPanel upperPanelNorth = new JPanel( new GridBagLayout(), false );

		GridBagConstraints gbc = new GridBagConstraints();

		// The fixed-properties block takes row 0 with weighty 0, so it keeps its preferred height;
		// the component list below gets weighty 100 and absorbs all extra vertical space.
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.gridwidth = 2;
		gbc.insets = new Insets( 3, 0, 0, 0 );
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHEAST;

		upperPanelNorth.add( buildRateFixedPropertiesPanel(), gbc );

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weightx = 1;
		gbc.weighty = 100;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTHEAST;

		upperPanelNorth.add( buildRateDynamicComponentsPanel(), gbc );

		upperPanelScrollPane = new EasScrollPane( upperPanelNorth );

		// White viewport so any area not covered by the form matches the background of the list
		// area.
		upperPanelScrollPane.getViewport().setBackground( Color.white );

		upperPane.setLeftComponent( upperPanelScrollPane );

		// Construct the second top smaller panel with RateComponent specific panel

		upperPane.setRightComponent( buildRateComponentEditorPanel() );

		// The whole split pane is wrapped in a scroll pane, so a small window scrolls instead of
		// squeezing the form.
		showingPanel.add( new JScrollPane( upperPane ), BorderLayout.CENTER );

		// Construct the third bottom panel with the apply and discard changes buttons

		JPanel bottomPanel = new JPanel( new FlowLayout( FlowLayout.CENTER ), false );

		applyButton = new JButton( lex.getText( "applyChanges" ) );

		applyButton.setEnabled( false );

		applyButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ae )
			{
				// Both buttons are disabled only when the save succeeded; if the new name fails
				// validation they stay enabled so the user can correct the name and apply again.
				boolean ok = applyChanges();

				if ( ok )
				{
					discardChangesButton.setEnabled( false );

					applyButton.setEnabled( false );
				}
			}
		} );

		bottomPanel.add( applyButton );

		discardChangesButton = new JButton( lex.getText( "discardChanges" ) );

		discardChangesButton.setEnabled( false );

		discardChangesButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ae )
			{
				// Buttons are disabled before the reload so the panel already reads as having no
				// unsaved changes while the application reloads the rate.
				applyButton.setEnabled( false );

				discardChangesButton.setEnabled( false );

				discardChanges();
			}
		} );

		bottomPanel.add( discardChangesButton );

		showingPanel.add( bottomPanel, BorderLayout.SOUTH );

		// Starts on the empty "hide" card. setRateEditorValue lowers the initializing flag on
		// return, so the assignment after it only restates that state.
		setRateEditorValue( null );

		initializingRateValues = false;
	}

	/**
	 * Lays out label/editor pairs in a two-column grid, one row per property, with rowIndex
	 * advanced for each row. Every editor gets a listener that ignores events while
	 * initializingRateValues is set and otherwise writes its value into the current rate and
	 * reports the change through handleRateChange(false).
	 */
	protected JComponent buildRateFixedPropertiesPanel()
	{
		JPanel panel = new JPanel(new GridBagLayout(), false);

		panel.setBorder( BorderFactory.createTitledBorder( lex.getText( "rateDetails" ) ) );

		int rowIndex = 0;

		GridBagConstraints gbc = new GridBagConstraints();

		// The same constraints object is reused for every cell; each add hands GridBagLayout a
		// snapshot, so each row must reset gridx, weightx, fill, gridwidth and anchor itself
		// rather than inherit them from the previous cell.
		gbc.gridy = rowIndex++;

		gbc.weighty = 0.0;

		gbc.insets = new java.awt.Insets( 3, 3, 0, 0 );

		// Rate name label

		gbc.gridx = 0;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;

		panel.add( new JLabel( lex.getText( "name" ) ), gbc );

		// Rate name text field

		gbc.gridx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.WEST;

		nameTextField = new EasTextField( 12, 50 );

		nameTextField.setUseLabelAppearanceWhenDisabled( true );

		nameTextField.getDocument().addDocumentListener( new DocumentListener()
		{
			public void insertUpdate( DocumentEvent de )
			{
				changedUpdate( de );
			}

			public void removeUpdate( DocumentEvent de )
			{
				changedUpdate( de );
			}

			// Unlike the other fields, the name is not written into the rate here; it is kept in
			// newRateName with renameRate set, so applyChanges can check it for legality and
			// uniqueness before renaming.
			public void changedUpdate( DocumentEvent de )
			{
				if ( initializingRateValues )
				{
					return;
				}

				renameRate = true;

				newRateName = nameTextField.getText();

				handleRateChange( false );
			}
		} );

		nameTextField.addFocusListener( this );

		panel.add( nameTextField, gbc );

		// Energy provider label

		gbc.gridy = rowIndex++;
		gbc.gridx = 0;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.WEST;

		panel.add( new JLabel( lex.getText( "energyProvider" ) ), gbc );

		// Energy provider text field

		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;

		providerTextField = new EasTextField(15, 50);

		providerTextField.setUseLabelAppearanceWhenDisabled(true);

		providerTextField.getDocument().addDocumentListener( new DocumentListener()
		{
			public void insertUpdate( DocumentEvent de )
			{
				changedUpdate( de );
			}

			public void removeUpdate( DocumentEvent de )
			{
				changedUpdate( de );
			}

			public void changedUpdate( DocumentEvent de )
			{
				if ( initializingRateValues )
				{
					return;
				}

				// Writes into whatever rate is current. A rate is loaded whenever the form card is
				// visible, because a null value switches to the hide card.
				getSelectedRate().setEnergyProvider( providerTextField.getText() );

				handleRateChange( false );
			}
		} );

		providerTextField.addFocusListener( this );

		panel.add( providerTextField, gbc );

		// Provider phone label

		gbc.gridy = rowIndex++;
		gbc.gridx = 0;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.WEST;

		panel.add( new JLabel( lex.getText( "providerPhone" ) ), gbc );

		// Provider phone text field

		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;

		phoneTextField = new EasTextField( 15, 50 );
		phoneTextField.setUseLabelAppearanceWhenDisabled( true );

		phoneTextField.getDocument().addDocumentListener( new DocumentListener()
		{
			public void insertUpdate( DocumentEvent de )
			{
				changedUpdate( de );
			}

			public void removeUpdate( DocumentEvent de )
			{
				changedUpdate( de );
			}

			public void changedUpdate( DocumentEvent de )
			{
				if ( initializingRateValues )
				{
					return;
				}

				getSelectedRate().setPhoneNumber( phoneTextField.getText() );

				handleRateChange( false );
			}
		} );

		phoneTextField.addFocusListener( this );

		panel.add( phoneTextField, gbc );

		// Provider website label

		gbc.gridy = rowIndex++;
		gbc.gridx = 0;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.WEST;

		panel.add( new JLabel( lex.getText( "providerWebsite" ) ), gbc );

		// Provider website text field

		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;

		websiteTextField = new EasTextField( 15, 250 );

		websiteTextField.setUseLabelAppearanceWhenDisabled( true );

		websiteTextField.getDocument().addDocumentListener( new DocumentListener()
		{
			public void insertUpdate( DocumentEvent de )
			{
				changedUpdate( de );
			}

			public void removeUpdate( DocumentEvent de )
			{
				changedUpdate( de );
			}

			public void changedUpdate( DocumentEvent de )
			{
				if ( initializingRateValues )
				{
					return;
				}

				getSelectedRate().setWebsite( websiteTextField.getText() );

				handleRateChange( false );
			}
		} );

		websiteTextField.addFocusListener( this );

		panel.add( websiteTextField, gbc );

		// Location label

		gbc.gridy = rowIndex++;
		gbc.gridx = 0;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.WEST;

		panel.add( new JLabel( lex.getText( "location" ) ), gbc );

		// Location text field

		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;

		locationTextField = new EasTextField( 15, 50 );

		locationTextField.setUseLabelAppearanceWhenDisabled( true );

		locationTextField.getDocument().addDocumentListener( new DocumentListener()
		{
			public void insertUpdate( DocumentEvent de )
			{
				changedUpdate( de );
			}

			public void removeUpdate( DocumentEvent de )
			{
				changedUpdate( de );
			}

			public void changedUpdate( DocumentEvent de )
			{
				if ( initializingRateValues )
				{
					return;
				}

				getSelectedRate().setLocation( locationTextField.getText() );

				handleRateChange( false );
			}
		} );

		locationTextField.addFocusListener( this );

		panel.add( locationTextField, gbc );

		// Currency units label

		gbc.gridy = rowIndex++;
		gbc.gridx = 0;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;

		panel.add( new JLabel( lex.getText( "currency" ) ), gbc );

		// Currency units combo box

		gbc.gridx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.WEST;

		// First, try to get a Quantity based on the dollar

		BUnit wanted = null;

		// Any lookup failure is swallowed and treated like a missing unit, so the fallback below
		// always runs in that case.
		try
		{
			wanted = BUnit.getUnit( "dollar" );
		}
		catch ( Exception e )
		{
		}

		if ( wanted == null )
		{
			// Builds a currency unit here with the given dimension, so the editor still has a unit
			// to offer when the unit database does not know "dollar".
			wanted = BUnit.make( "dollar", "$", BDimension.make( 0, 0, 0, 0, 0, 0, 0, 1 ) );
		}

		// If the unit database groups the wanted unit into a quantity, the combo lists every unit
		// of that quantity; otherwise it falls back to a one-element list holding just the wanted
		// unit.
		UnitDatabase.Quantity quantity = UnitDatabase.getDefault().getQuantity( wanted );

		if ( quantity != null )
		{
			currencyUnitsEditor = new UnitComboBox( quantity, lex );
		}
		else
		{
			BUnit[] units = new BUnit[1];

			units[0] = wanted;

			currencyUnitsEditor = new UnitComboBox( units, lex );
		}

		currencyUnitsEditor.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ae )
			{
				if ( initializingRateValues )
				{
					return;
				}

				getSelectedRate().setCurrency( currencyUnitsEditor.getSelectedUnit() );

				handleRateChange( false );
			}
		} );

		panel.add( currencyUnitsEditor, gbc );

		// Consumption units label

		gbc.gridy = rowIndex++;
		gbc.gridx = 0;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.WEST;

		panel.add( new JLabel( lex.getText( "consumptionUnits" ) ), gbc );

		// Consumption units combo box

		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;

		consumptionUnitsEditor = new UnitTreeComboBox( getResourceManager(), false, lex );

		// Sets the default before any rate is loaded; the action event this raises is ignored
		// because the constructor still has the initializing flag raised.
		consumptionUnitsEditor.setSelectedItem( BUnit.getUnit( "kilowatt hour" ) );

		consumptionUnitsEditor.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if ( initializingRateValues )
				{
					return;
				}

				getSelectedRate().setConsumptionUnits( consumptionUnitsEditor.getSelectedUnit() );

				handleRateChange( false );
			}
		} );

		panel.add( consumptionUnitsEditor, gbc );

		// Demand units label

		gbc.gridy = rowIndex++;
		gbc.gridx = 0;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.WEST;

		panel.add( new JLabel( lex.getText( "demandUnits" ) ), gbc );

		// Demand units combo box

		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;

		demandUnitsEditor = new UnitTreeComboBox( getResourceManager(), false, lex );

		demandUnitsEditor.setSelectedItem( BUnit.getUnit( "kilowatt" ) );

		demandUnitsEditor.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if ( initializingRateValues )
				{
					return;
				}

				getSelectedRate().setDemandUnits( demandUnitsEditor.getSelectedUnit() );

				handleRateChange( false );
			}
		} );

		panel.add( demandUnitsEditor, gbc );

		// More/Less Units button

		gbc.gridy = rowIndex++;

		gbc.gridx = 0;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.WEST;

		moreUnitsButton = new JButton( lex.getText( "moreUnits" ) );

		moreUnitsButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ae )
			{
				// Flips the state and the button caption between "more" and "less", then shows or
				// hides all four extra unit rows and their labels together.
				showUnits = !showUnits;

				if ( showUnits )
				{
					moreUnitsButton.setText( lex.getText( "lessUnits" ) );
				}
				else
				{
					moreUnitsButton.setText( lex.getText( "moreUnits" ) );
				}

				reactiveEnergyLabel.setVisible( showUnits );

				reactiveEnergyUnitsEditor.setVisible( showUnits );

				apparentEnergyLabel.setVisible( showUnits );

				apparentEnergyUnitsEditor.setVisible( showUnits );

				reactivePowerLabel.setVisible( showUnits );

				reactivePowerUnitsEditor.setVisible( showUnits );

				apparentPowerLabel.setVisible( showUnits );

				apparentPowerUnitsEditor.setVisible( showUnits );

				// Need to tell the frame that the content of this window has changed and its size needs to be readjusted correspondingly

				parentApplication.revalidate();
			}
		} );

		panel.add( moreUnitsButton, gbc );

		// Reactive energy units label (visibility is false by default)

		gbc.gridy = rowIndex++;
		gbc.gridx = 0;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.WEST;

		// Starts hidden because showUnits is false until the more/less button is pressed.
		reactiveEnergyLabel = new JLabel( lex.getText( "reactiveEnergyUnits" ) );

		reactiveEnergyLabel.setVisible( showUnits );

		panel.add( reactiveEnergyLabel, gbc );

		// Reactive energy units combo box (visibility is false by default)

		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;

		// Offers every unit in the quantity that contains the named unit; the same pattern is used
		// for the other three extra unit editors.
		reactiveEnergyUnitsEditor = new UnitComboBox( UnitDatabase.getDefault().getQuantity(
			BUnit.getUnit( "kilovolt ampere reactive hour" ) ), lex );

		reactiveEnergyUnitsEditor.setVisible( showUnits );

		reactiveEnergyUnitsEditor.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ae )
			{
				if ( initializingRateValues )
				{
					return;
				}

				getSelectedRate().setReactiveEnergyUnits( reactiveEnergyUnitsEditor.getSelectedUnit() );

				handleRateChange( false );
			}
		} );

		panel.add( reactiveEnergyUnitsEditor, gbc );

		// Apparent energy units label (visibility is false by default)

		gbc.gridy = rowIndex++;
		gbc.gridx = 0;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.WEST;

		apparentEnergyLabel = new JLabel( lex.getText( "apparentEnergyUnits" ) );

		apparentEnergyLabel.setVisible( showUnits );

		panel.add( apparentEnergyLabel, gbc );

		// Apparent energy units combo box (visibility is false by default)

		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;

		apparentEnergyUnitsEditor = new UnitComboBox( UnitDatabase.getDefault().getQuantity(
			BUnit.getUnit( "kilovolt ampere hour" ) ), lex);

		apparentEnergyUnitsEditor.setVisible( showUnits );

		apparentEnergyUnitsEditor.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ae )
			{
				if ( initializingRateValues )
				{
					return;
				}

				getSelectedRate().setApparentEnergyUnits( apparentEnergyUnitsEditor.getSelectedUnit() );

				handleRateChange( false );
			}
		} );

		panel.add( apparentEnergyUnitsEditor, gbc );

		// Reactive power units label (visibility is false by default)

		gbc.gridy = rowIndex++;
		gbc.gridx = 0;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.WEST;

		reactivePowerLabel = new JLabel( lex.getText( "reactivePowerUnits" ) );

		reactivePowerLabel.setVisible( showUnits );

		panel.add( reactivePowerLabel, gbc );

		// Reactive power units combo box (visibility is false by default)

		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;

		reactivePowerUnitsEditor = new UnitComboBox( UnitDatabase.getDefault().getQuantity(
			BUnit.getUnit( "kilovolt ampere reactive" ) ), lex );

		reactivePowerUnitsEditor.setVisible( showUnits );

		reactivePowerUnitsEditor.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if ( initializingRateValues )
				{
					return;
				}

				getSelectedRate().setReactivePowerUnits( reactivePowerUnitsEditor.getSelectedUnit() );

				handleRateChange( false );
			}
		} );

		panel.add( reactivePowerUnitsEditor, gbc );

		// Apparent power units label (visibility is false by default)

		gbc.gridy = rowIndex++;
		gbc.gridx = 0;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.WEST;

		apparentPowerLabel = new JLabel( lex.getText( "apparentPowerUnits" ) );

		apparentPowerLabel.setVisible( showUnits );

		panel.add( apparentPowerLabel, gbc );

		// Apparent power units combo box (visibility is false by default)

		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;

		apparentPowerUnitsEditor = new UnitComboBox( UnitDatabase.getDefault().getQuantity(
			BUnit.getUnit( "kilovolt ampere" ) ), lex);

		apparentPowerUnitsEditor.setVisible( showUnits );

		apparentPowerUnitsEditor.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ae )
			{
				if ( initializingRateValues )
				{
					return;
				}

				getSelectedRate().setApparentPowerUnits( apparentPowerUnitsEditor.getSelectedUnit() );

				handleRateChange( false );
			}
		} );

		panel.add( apparentPowerUnitsEditor, gbc );

		// Now set up all the tab traversal and focus listener

		RateDetailPanelFieldFocusListener fieldFocusListener = new RateDetailPanelFieldFocusListener( this );

		// Tab order runs down the form in display order and wraps from the last unit editor back
		// to the name field.
		nameTextField.setNextFocusableComponent( providerTextField );

		providerTextField.setNextFocusableComponent( phoneTextField );

		phoneTextField.setNextFocusableComponent( websiteTextField );

		websiteTextField.setNextFocusableComponent( locationTextField );

		locationTextField.setNextFocusableComponent( currencyUnitsEditor );

		currencyUnitsEditor.setNextFocusableComponent( consumptionUnitsEditor );

		consumptionUnitsEditor.setNextFocusableComponent( demandUnitsEditor );

		demandUnitsEditor.setNextFocusableComponent( reactiveEnergyUnitsEditor );

		reactiveEnergyUnitsEditor.setNextFocusableComponent( apparentEnergyUnitsEditor );

		apparentEnergyUnitsEditor.setNextFocusableComponent( reactivePowerUnitsEditor );

		reactivePowerUnitsEditor.setNextFocusableComponent( apparentPowerUnitsEditor );

		apparentPowerUnitsEditor.setNextFocusableComponent( nameTextField );

		// A second focus listener on each field; the text fields already carry this panel as a
		// listener, which selects their text on focus.
		nameTextField.addFocusListener( fieldFocusListener );

		providerTextField.addFocusListener( fieldFocusListener );

		phoneTextField.addFocusListener( fieldFocusListener );

		websiteTextField.addFocusListener( fieldFocusListener );

		locationTextField.addFocusListener( fieldFocusListener );

		currencyUnitsEditor.addFocusListener( fieldFocusListener );

		consumptionUnitsEditor.addFocusListener( fieldFocusListener );

		demandUnitsEditor.addFocusListener( fieldFocusListener );

		reactiveEnergyUnitsEditor.addFocusListener( fieldFocusListener );

		apparentEnergyUnitsEditor.addFocusListener( fieldFocusListener );

		reactivePowerUnitsEditor.addFocusListener( fieldFocusListener );

		apparentPowerUnitsEditor.addFocusListener( fieldFocusListener );

		return panel;
	}

	/**
	 * The component list allows one selection at a time. Its right-click handler works only while
	 * the list is enabled, creates the popup on first use and reuses it afterwards. It tells the
	 * popup whether the click landed on an item, meaning the index is 0 or more.
	 */
	protected JComponent buildRateDynamicComponentsPanel()
	{
		rateComponents = new RateComponentList( getResourceManager() );

		rateComponents.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

		rateComponents.setPopupHandler( new ListPopupHandler() {

			public void openPopup( Object source, int indexSelected, int xPosition, int yPosition )
			{
				if ( rateComponents.isEnabled() )
				{
					if ( rateComponentPopup == null )
					{
						rateComponentPopup = new RateComponentPopup( RateDetailPanel.this, lex );
					}

					rateComponentPopup.show( rateComponents, indexSelected >= 0, xPosition, yPosition );
				}
			}
		} );

		rateComponents.addKeyListener( new RateDetailPanelRateComponentKeyListener( this ) );

		JPanel listPanel = new JPanel( new BorderLayout(), false );

		listPanel.setBorder( BorderFactory.createTitledBorder( lex.getText( "rateComponents" ) ) );

		listPanel.add( new JScrollPane( rateComponents ), BorderLayout.CENTER );

		JPanel buttonBarPanel = new JPanel( new FlowLayout( FlowLayout.CENTER ), false );

		// The up and down buttons only call moveComponentUp and moveComponentDown, which work on
		// the list's current selection.
		upButton = new EasButton( parentApplication, 314, lex.getText( "moveUp" ) );

		upButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ae )
			{
				moveComponentUp();
			}
		} );

		buttonBarPanel.add( upButton );

		downButton = new EasButton( parentApplication, 315, lex.getText( "moveDown" ) );

		downButton.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ae )
			{
				moveComponentDown();
			}
		} );

		buttonBarPanel.add( downButton );

		listPanel.add( buttonBarPanel, BorderLayout.SOUTH );

		return listPanel;
	}

	/**
	 * Must run after buildRateDynamicComponentsPanel, because it hands the new editor to the
	 * rateComponents list created there; the constructor keeps that order.
	 */
	protected JComponent buildRateComponentEditorPanel()
	{
		rateComponentDetails = new RateComponentDetailPanel( this, lex );

		rateComponents.setRateComponentEditor( rateComponentDetails );

		return rateComponentDetails;
	}

	/**
	 * Loads a rate into every widget with the initializing flag raised, so setText and setSelected
	 * calls fire listeners that return at once and do not mark the rate dirty. A null rate only
	 * switches to the empty card and leaves the widgets as they were. Deletion also calls this to
	 * rebuild the component list.
	 */
	public void setRateEditorValue(Rate value)
	{
		initializingRateValues = true;

		currentSelectedRate = value;

		if ( value == null )
		{
			layout.show( this, "hide" );
		}
		else
		{
			layout.show( this, "show" );

			nameTextField.setText( value.getName() );

			providerTextField.setText( value.getEnergyProvider() );

			phoneTextField.setText( value.getPhoneNumber() );

			websiteTextField.setText( value.getWebsite() );

			locationTextField.setText( value.getLocation() );

			currencyUnitsEditor.setSelectedUnit( value.getCurrency() );

			consumptionUnitsEditor.setSelectedItem( value.getConsumptionUnits() );

			demandUnitsEditor.setSelectedItem( value.getDemandUnits() );

			reactiveEnergyUnitsEditor.setSelectedUnit( value.getReactiveEnergyUnits() );

			apparentEnergyUnitsEditor.setSelectedUnit( value.getApparentEnergyUnits() );

			reactivePowerUnitsEditor.setSelectedUnit( value.getReactivePowerUnits() );

			apparentPowerUnitsEditor.setSelectedUnit( value.getApparentPowerUnits() );

			rateComponents.setRate( value );

			rateComponents.refreshData();
		}

		initializingRateValues = false;
	}

	private Rate getSelectedRate()
	{
		return currentSelectedRate;
	}

	/**
	 * Marks the rate dirty: rate selection in the application is locked and apply/discard are
	 * enabled until one of them is used. Calls made during loading are ignored. Passing true also
	 * repaints the list, for edits that change how a component is shown.
	 */
	public void handleRateChange( boolean refresh )
	{
		if ( initializingRateValues )
		{
			return;
		}

		parentApplication.setRateSelectionEnabled( false );

		discardChangesButton.setEnabled( true );

		applyButton.setEnabled( true );

		if ( refresh )
		{
			rateComponents.repaint();
		}
	}

	/**
	 * The apply button's enabled state doubles as the dirty flag; before the buttons exist the
	 * answer is false.
	 */
	public boolean unsavedChangesExist()
	{
		if ( applyButton == null )
		{
			return false;
		}
		else
		{
			return applyButton.isEnabled();
		}
	}

	/**
	 * Clears only the button state; it does not release the rate-selection lock or a pending
	 * rename.
	 */
	public void doRefresh()
	{
		discardChangesButton.setEnabled( false );

		applyButton.setEnabled( false );
	}

	/**
	 * Property edits are already in the Rate object, so saving or renaming persists them. With a
	 * pending rename, an illegal name is rejected first, then a name already used by another rate.
	 * Either error shows a dialog and returns false, leaving renameRate, the lock and the buttons
	 * unchanged. On success rate selection is unlocked and true is returned.
	 */
	public boolean applyChanges()
	{
		Rate energyRate = getSelectedRate();

		if ( renameRate )
		{
			if ( parentApplication.rateNameIllegal( newRateName ) )
			{
				JOptionPane.showMessageDialog( parentApplication, newRateName + " " + lex.getText( "illegalRateName" ),
					lex.getText( "rateNameError" ), JOptionPane.ERROR_MESSAGE );

				return false;
			}
			else if ( parentApplication.rateNameAlreadyExists( energyRate, newRateName ) )
			{
				JOptionPane.showMessageDialog( parentApplication, newRateName + " " + lex.getText( "rateAlreadyExists" ),
					lex.getText( "rateNameError" ), JOptionPane.ERROR_MESSAGE );

				return false;
			}

			parentApplication.renameRateAndSave( energyRate, newRateName );

			// Reset rename rate variable

			renameRate = false;
		}
		else
		{
			parentApplication.saveRate( energyRate );
		}

		parentApplication.setRateSelectionEnabled( true );

		return true;
	}

	/**
	 * Drops any pending rename and unlocks selection, then asks the application to reload the
	 * rate.
	 */
	private void discardChanges()
	{
		renameRate = false;

		parentApplication.setRateSelectionEnabled( true );

		parentApplication.reloadRate();
	}

	/**
	 * Does nothing without a loaded rate, a list or a selected entry, or if the user does not
	 * answer yes. A child of a choice component is removed from its parent, and anything else from
	 * the rate. The editor is then reloaded, and the rate is marked dirty only after that, since
	 * the reload lowers the initializing flag.
	 */
	final void deleteRateComponent()
	{
		Rate energyRate = getSelectedRate();

		if ( ( energyRate == null ) || ( rateComponents == null ) )
		{
			return;
		}

		RateComponent selectedRateComponent = (RateComponent) rateComponents.getSelectedValue();

		if ( selectedRateComponent == null )
		{
			return;
		}

		int status = JOptionPane.showConfirmDialog( this, lex.getText( "deleteWarning" ) + "\n\""
			+ selectedRateComponent.getName() + "\"?", lex.getText( "confirmDelete" ), JOptionPane.YES_NO_OPTION );

		if ( status != JOptionPane.YES_OPTION )
		{
			return;
		}

		if ( selectedRateComponent instanceof ChoiceComponentChild )
		{
			ChoiceComponent parent = (ChoiceComponent) ( (ChoiceComponentChild)selectedRateComponent ).getParentRateComponent();

			parent.removeRateComponent( selectedRateComponent );
		}
		else
		{
			energyRate.removeRateComponent( selectedRateComponent );
		}

		// Rebuild the editor so the list reflects the removal

		setRateEditorValue( energyRate );

		handleRateChange( false );
	}

	/**
	 * Adds a copy of the selection through the application. A choice child's wrapped component is
	 * copied and added back under the same parent, while a top-level component is copied and added
	 * to the rate.
	 */
	private void duplicateRateComponent()
	{
		RateComponent selectedRateComponent = (RateComponent) rateComponents.getSelectedValue();

		if ( selectedRateComponent == null )
		{
			return;
		}

		if ( selectedRateComponent instanceof ChoiceComponentChild )
		{
			// Grab the parent as well as its child and duplicate the child accordingly

			ChoiceComponentChild child = (ChoiceComponentChild)selectedRateComponent;

			ChoiceComponent parent = (ChoiceComponent)child.getParentRateComponent();

			RateComponent realCopy = child.getRateComponent();

			parentApplication.addChoiceComponentChild( parent, (RateComponent)realCopy.newCopy() );
		}
		else
		{
			parentApplication.addRateComponent( (RateComponent)selectedRateComponent.newCopy() );
		}
	}

	/**
	 * A choice child is unwrapped first, so the clipboard always holds the wrapped component's
	 * copy rather than the child wrapper.
	 */
	final void copyRateComponent()
	{
		RateComponent selectedRateComponent = (RateComponent)rateComponents.getSelectedValue();

		if ( selectedRateComponent == null )
		{
			return;
		}

		if ( selectedRateComponent instanceof ChoiceComponentChild )
		{
			selectedRateComponent = ( (ChoiceComponentChild)selectedRateComponent ).getRateComponent();
		}

		CreateARateApplication.clipboard = (RateComponent)selectedRateComponent.newCopy();
	}

	/**
	 * Decides where the clipboard component goes. If the selection is a choice component, or a
	 * choice child wrapping one, it is added as a child of that choice. Otherwise, including with
	 * no selection, it is added at the rate's top level. For example, selecting a child that wraps
	 * an ordinary component pastes at the top level.
	 */
	final void pasteRateComponent()
	{
		RateComponent selectedRateComponent = (RateComponent)CreateARateApplication.clipboard;

		if ( selectedRateComponent != null )
		{
			RateComponent choice = (RateComponent)rateComponents.getSelectedValue();

			if ( choice instanceof ChoiceComponentChild )
			{
				RateComponent tmp = ( (ChoiceComponentChild)choice ).getRateComponent();

				if ( tmp instanceof ChoiceComponent )
				{
					choice = tmp;
				}
			}

			if ( ( choice == null ) || !( choice instanceof ChoiceComponent ) )
			{
				parentApplication.addRateComponent( selectedRateComponent );
			}
			else
			{
				parentApplication.addChoiceComponentChild( (ChoiceComponent)choice, selectedRateComponent );
			}
		}
	}

	/**
	 * Builds a new array with the selection swapped with its predecessor; entries are matched by
	 * name, not identity. For a choice child the parent's array is replaced directly and the
	 * rate's own array goes to the application unchanged. The first entry cannot move up, so
	 * nothing happens for it.
	 */
	private void moveComponentUp()
	{
		final RateComponent selectedRateComponent = (RateComponent)rateComponents.getSelectedValue();

		if ( selectedRateComponent == null )
		{
			return;
		}

		final Rate energyRate = getSelectedRate();

		if ( energyRate == null )
		{
			return;
		}

		ChoiceComponentChild[] resortedChoices = null;

		RateComponent[] resortedRateComponents = null;

		if ( selectedRateComponent instanceof ChoiceComponentChild )
		{
			ChoiceComponent parentRateComponent = (ChoiceComponent)( (ChoiceComponentChild)selectedRateComponent ).getParentRateComponent();

			if ( parentRateComponent == null )
			{
				return;
			}

			ChoiceComponentChild[] currentRateComponents = parentRateComponent.getRateComponents();

			if ( currentRateComponents == null )
			{
				return;
			}

			resortedChoices = new ChoiceComponentChild[ currentRateComponents.length ];

			// Find the selected rate component in the original list and build up the new list

			for ( int i = 0; i < currentRateComponents.length; i++ )
			{
				// The entry at i-1 was already copied on the previous pass and is overwritten
				// here. For [A, B, C] with C selected this gives [A, C, B].
				if ( currentRateComponents[ i ].getName().equals( selectedRateComponent.getName() ) )
				{
					if ( i <= 0 )
					{
						return;
					}

					// Add the selected rate component in the i-1 position and the existing i-1 rate component in the next one

					resortedChoices[ i-1 ] = (ChoiceComponentChild)selectedRateComponent;

					resortedChoices[ i ] = currentRateComponents[ i-1 ];
				}
				else
				{
					resortedChoices[ i ] = currentRateComponents[ i ];
				}
			}

			// Set the new array of resorted choices into the Choice Component Child's parent.

			parentRateComponent.setRateComponents( resortedChoices );

			// The rate's own component array is passed on unchanged

			resortedRateComponents = energyRate.getRateComponents();
		}
		else
		{
			// If not a Choice Component Child (no parent), then simple

			RateComponent[] currentRateComponents = energyRate.getRateComponents();

			if ( currentRateComponents == null )
			{
				return;
			}

			resortedRateComponents = new RateComponent[ currentRateComponents.length ];

			// Find the selected rate component in the original list and build up the new list

			for ( int i = 0; i < currentRateComponents.length; i++ )
			{
				if ( currentRateComponents[ i ].getName().equals( selectedRateComponent.getName() ) )
				{
					if (i <= 0)
					{
						return;
					}

					// Add the selected rate component in the i-1 position and the existing i-1 rate component in the next one

					resortedRateComponents[ i-1 ] = selectedRateComponent;

					resortedRateComponents[ i ] = currentRateComponents[ i-1 ];
				}
				else
				{
					resortedRateComponents[ i ] = currentRateComponents[ i ];
				}
			}
		}

		// The application receives the selection and the rate-level order and takes care of
		// applying and showing it.
		parentApplication.componentsReordered( selectedRateComponent, resortedRateComponents );
	}

	/**
	 * Mirror of moveComponentUp, swapping the selection with its successor. The last entry cannot
	 * move down, so nothing happens for it, and entries are matched by name.
	 */
	private void moveComponentDown()
	{
		final RateComponent selectedRateComponent = (RateComponent)rateComponents.getSelectedValue();

		if ( selectedRateComponent == null )
		{
			return;
		}

		final Rate energyRate = getSelectedRate();

		if ( energyRate == null )
		{
			return;
		}

		ChoiceComponentChild[] resortedChoices = null;

		RateComponent[] resortedRateComponents = null;

		if ( selectedRateComponent instanceof ChoiceComponentChild )
		{
			ChoiceComponent parentRateComponent = (ChoiceComponent)( (ChoiceComponentChild)selectedRateComponent ).getParentRateComponent();

			if ( parentRateComponent == null )
			{
				return;
			}

			ChoiceComponentChild[] currentRateComponents = parentRateComponent.getRateComponents();

			if ( currentRateComponents == null )
			{
				return;
			}

			resortedChoices = new ChoiceComponentChild[ currentRateComponents.length ];

			// Find the selected rate component in the original list and build up the new list

			for ( int i = 0; i < currentRateComponents.length; i++ )
			{
				if ( currentRateComponents[ i ].getName().equals( selectedRateComponent.getName() ) )
				{
					if ( i >= (currentRateComponents.length - 1) )
					{
						return;
					}

					// Add the selected rate component in the i+1 position and the existing i+1 rate component in position i

					resortedChoices[ i+1 ] = (ChoiceComponentChild)selectedRateComponent;

					resortedChoices[ i ] = currentRateComponents[ i+1 ];

					// Skips the successor, already placed at i, so the copy branch does not
					// overwrite the moved entry. For [A, B, C] with A selected the result is [B,
					// A, C].
					i++;
				}
				else
				{
					resortedChoices[ i ] = currentRateComponents[ i ];
				}
			}

			// Set the new array of resorted choices into the Choice Component Child's parent.

			parentRateComponent.setRateComponents( resortedChoices );

			// The rate's own component array is passed on unchanged

			resortedRateComponents = energyRate.getRateComponents();
		}
		else
		{
			// If not a Choice Component Child (no parent), then simple

			RateComponent[] currentRateComponents = energyRate.getRateComponents();

			if ( currentRateComponents == null )
			{
				return;
			}

			resortedRateComponents = new RateComponent[ currentRateComponents.length ];

			// Find the selected rate component in the original list and build up the new list

			for ( int i = 0; i < currentRateComponents.length; i++ )
			{
				if ( currentRateComponents[ i ].getName().equals( selectedRateComponent.getName() ) )
				{
					if ( i >= (currentRateComponents.length - 1) )
					{
						return;
					}

					// Add the selected rate component in the i+1 position and the existing i+1 rate component in position i

					resortedRateComponents[ i+1 ] = selectedRateComponent;

					resortedRateComponents[ i ] = currentRateComponents[ i+1 ];

					i++;
				}
				else
				{
					resortedRateComponents[ i ] = currentRateComponents[ i ];
				}
			}
		}

		parentApplication.componentsReordered( selectedRateComponent, resortedRateComponents );
	}

	/**
	 * Walks only the top-level entries of the rate's component array and passes the two strings to
	 * every combination percentage fee, with value first and name second; components nested under
	 * choices are not visited.
	 */
	public void updateCombinationPercentageFees( String name, String value )
	{
		Rate energyRate = getSelectedRate();

		if ( energyRate == null )
		{
			return;
		}

		RateComponent[] components = energyRate.getRateComponents();

		if ( components == null )
		{
			return;
		}

		for ( int i = 0; i < components.length; i++ )
		{
			if ( components[i] instanceof CombinationPercentageFee )
			{
				CombinationPercentageFee tmp = (CombinationPercentageFee)components[i];

				tmp.replaceRateComponentId( value, name );
			}
		}
	}

	public void setSelectedRateComponent( RateComponent selectedRateComponent )
	{
		if ( rateComponents != null )
		{
			// Selects the component in the list and scrolls it into view.
			rateComponents.setSelectedValue( selectedRateComponent, true );
		}
	}

	public void adjustSplitPane()
	{
		// A location of -1 lets the split pane's UI place the divider itself, based on the
		// components' sizes.
		upperPane.setDividerLocation( -1 );
	}

	/**
	 * Must run before a rate is shown, because it passes the session to the list and the component
	 * editor and then enables the list, which the popup handler checks.
	 */
	protected void init( EasSession session )
	{
		this.session = session;

		layout.show( this, "hide" );

		rateComponents.init( session );

		rateComponents.setEnabled( true );

		rateComponentDetails.init( session );
	}

	protected void initApplication()
	{
		parentApplication.initApplication( true );
	}

	protected EasSession getSession()
	{
		return session;
	}

	protected ResourceManager getResourceManager()
	{
		return resourceManager;
	}

	/**
	 * Each unit getter returns an empty string if called before its editor is built.
	 */
	public String getCurrency()
	{
		if ( currencyUnitsEditor == null )
		{
			return "";
		}

		return currencyUnitsEditor.getSelectedItemString();
	}

	public String getConsumptionUnits()
	{
		if ( consumptionUnitsEditor == null)
		{
			return "";
		}

		// Consumption and demand come from tree combos and are read as the selected unit's string;
		// the other getters use the combo's own item text.
		return consumptionUnitsEditor.getSelectedUnit().toString();
	}

	public String getDemandUnits()
	{
		if ( demandUnitsEditor == null)
		{
			return "";
		}

		return demandUnitsEditor.getSelectedUnit().toString();
	}

	public String getReactiveEnergyUnits()
	{
		if ( reactiveEnergyUnitsEditor == null)
		{
			return "";
		}

		return reactiveEnergyUnitsEditor.getSelectedItemString();
	}

	public String getApparentEnergyUnits()
	{
		if ( apparentEnergyUnitsEditor == null)
		{
			return "";
		}

		return apparentEnergyUnitsEditor.getSelectedItemString();
	}

	public String getReactivePowerUnits()
	{
		if ( reactivePowerUnitsEditor == null)
		{
			return "";
		}

		return reactivePowerUnitsEditor.getSelectedItemString();
	}

	public String getApparentPowerUnits()
	{
		if ( apparentPowerUnitsEditor == null)
		{
			return "";
		}

		return apparentPowerUnitsEditor.getSelectedItemString();
	}


	/**
	 * Only editable text fields get their text selected, so a field shown as a label is left
	 * alone.
	 */
	public void focusGained( FocusEvent e )
	{
		Component c = e.getComponent();

		if ( ( c instanceof JTextField ) && ( ( (JTextField)c ).isEditable() ) )
		{
			selectItLater( c );
		}
	}

	public void focusLost( FocusEvent e )
	{
	}

	/**
	 * Selection is deferred with invokeLater so it runs after the focus event has been handled,
	 * where a caret move from the same click could otherwise clear it.
	 */
	private void selectItLater( Component c )
	{
		if ( c instanceof JTextField )
		{
			final JTextField ftf = (JTextField)c;

			SwingUtilities.invokeLater( new Runnable()
			{
				public void run()
				{
					ftf.selectAll();
				}
			} );
		}
	}

	/**
	 * Right-click menu for the component list. All four items are built once, and each show call
	 * inserts or removes items so the menu holds duplicate, copy, paste and delete in that order,
	 * each only when it applies. The showing flags record which items are present and are used to
	 * work out insert positions.
	 */
	private static class RateComponentPopup extends EasPopupMenu
	{
		private EasPopupMenuItem deleteItem;

		private boolean deleteItemShowing;

		private EasPopupMenuItem copyItem;

		private boolean copyItemShowing;

		private EasPopupMenuItem pasteItem;

		private boolean pasteItemShowing;

		private EasPopupMenuItem duplicateItem;

		private boolean duplicateItemShowing;

		private Lexicon lex;

		private final RateDetailPanel owner;

		public RateComponentPopup( RateDetailPanel ownerRatePanel, Lexicon lex)
		{
			this.owner = ownerRatePanel;

			deleteItem = null;

			deleteItemShowing = false;

			copyItem = null;

			copyItemShowing = false;

			pasteItem = null;

			pasteItemShowing = false;

			duplicateItem = null;

			duplicateItemShowing = false;

			this.lex = lex;

			// The second argument is the command number handed back to processCommand: 0
			// duplicate, 1 copy, 2 paste, 3 delete.
			duplicateItem = new EasPopupMenuItem( lex.getText( "duplicate" ), 0, null );

			copyItem = new EasPopupMenuItem( lex.getText( "copy" ), 1, null );

			pasteItem = new EasPopupMenuItem( lex.getText( "Paste" ), 2, null );

			deleteItem = new EasPopupMenuItem( lex.getText( "deleteRateComponent" ), 3, null );
		}

		protected void processCommand(int command, Object argument)
		{
			switch( command )
			{
				case 0:

					owner.duplicateRateComponent();
			   		break;

				case 1:

					owner.copyRateComponent();
			   		break;

				case 2:

					owner.pasteRateComponent();
			   		break;

				case 3:

					owner.deleteRateComponent();
					break;

				default:

					// Only the four numbers given to the items are expected; any other command is
					// rejected.
					throw new IllegalArgumentException();
			}
		}

		public void show( Component comp, boolean indexSelected, int x, int y )
		{
			boolean wasIndexSelected = indexSelected;

			// Check the application clipboard

			Object clip = CreateARateApplication.clipboard;

			boolean contentExists = false;

			// Paste is offered only when the shared clipboard holds a rate component, whether or
			// not a list item was clicked.
			if ( ( clip != null ) && ( clip instanceof RateComponent) )
			{
				contentExists = true;
			}

			if ( wasIndexSelected && !duplicateItemShowing )
			{
				duplicateItem.addActionListener( this );

				this.insert( duplicateItem, 0 );

	            this.revalidate();

				duplicateItemShowing = true;
			}
			else if ( duplicateItemShowing && !wasIndexSelected )
			{
				this.remove( duplicateItem );

	            this.revalidate();

				duplicateItemShowing = false;
			}

			if ( wasIndexSelected && !copyItemShowing )
			{
				copyItem.addActionListener( this );

				if ( duplicateItemShowing )
				{
					this.insert( copyItem, 1 );
				}
				else
				{
					this.insert( copyItem, 0 );
				}

	            this.revalidate();

				copyItemShowing = true;
			}
			else if ( copyItemShowing && !wasIndexSelected )
			{
				this.remove( copyItem );

	            this.revalidate();

				copyItemShowing = false;
			}

			if ( contentExists && !pasteItemShowing )
			{
				pasteItem.addActionListener( this );

				// The paste position equals the number of items already in front of it. For
				// example, with nothing selected but the clipboard filled, duplicate and copy are
				// absent and paste goes to position 0.
				if ( copyItemShowing && duplicateItemShowing )
				{
					this.insert( pasteItem, 2 );
				}
				else if ( !duplicateItemShowing && !copyItemShowing )
				{
					this.insert( pasteItem, 0 );
				}
				else
				{
					this.insert( pasteItem, 1 );
				}

	            this.revalidate();

				pasteItemShowing = true;
			}
			else if ( pasteItemShowing && !contentExists )
			{
				this.remove( pasteItem );

	            this.revalidate();

				pasteItemShowing = false;
			}

			if ( wasIndexSelected && !deleteItemShowing )
			{
				// Delete always goes last, so it is appended rather than inserted at a computed
				// position.
				this.add( deleteItem );

	            this.revalidate();

				deleteItemShowing = true;
			}
			else if ( deleteItemShowing && !wasIndexSelected )
			{
				this.remove( deleteItem );

	            this.revalidate();

				deleteItemShowing = false;
			}

			// With no item under the click and an empty clipboard the menu has no items and is not
			// shown.
			if ( deleteItemShowing || copyItemShowing || pasteItemShowing || duplicateItemShowing )
			{
				super.show( comp, x, y );
			}
		}
	}

	/**
	 * Set by init; null until then.
	 */
	private EasSession session;

	private ResourceManager resourceManager;

	/**
	 * Receives saves, renames, component additions and reorder notices, and is told when rate
	 * selection must be locked or unlocked.
	 */
	private CreateARateApplication parentApplication;

	// Lexicon Variable

	protected Lexicon lex;

	// Rate properties

	private EasTextField nameTextField;

	private EasTextField providerTextField;

	private EasTextField phoneTextField;

	private EasTextField websiteTextField;

	private EasTextField locationTextField;

	private UnitComboBox currencyUnitsEditor;

	private UnitTreeComboBox consumptionUnitsEditor;

	private UnitTreeComboBox demandUnitsEditor;

	private UnitComboBox reactiveEnergyUnitsEditor;

	private UnitComboBox apparentEnergyUnitsEditor;

	private UnitComboBox reactivePowerUnitsEditor;

	private UnitComboBox apparentPowerUnitsEditor;

	private JLabel reactiveEnergyLabel;

	private JLabel apparentEnergyLabel;

	private JLabel reactivePowerLabel;

	private JLabel apparentPowerLabel;

	// Scroll pane around the upper panel

	EasScrollPane upperPanelScrollPane;

	// CardLayout for showing and hiding this panel

	private CardLayout layout;

	// Apply changes button

	private JButton applyButton;

	// Discard changes button

	private JButton discardChangesButton;

	// Up/Down movers

	private JButton upButton;

	private JButton downButton;

	// RateComponent list

	private RateComponentList rateComponents;

	// RateComponent details

	private RateComponentDetailPanel rateComponentDetails;

	/**
	 * True while widgets are being filled by code; every widget listener and handleRateChange
	 * check it and ignore events while it is set.
	 */
	private boolean initializingRateValues;

	/**
	 * Set by any edit of the name field and cleared after a successful rename in
	 * applyChanges or by a discard.
	 */
	private boolean renameRate = false;

	/**
	 * Pending name from the name field; the rate keeps its old name until applyChanges renames it
	 * through the application.
	 */
	private String newRateName;

	/**
	 * Null while no rate is loaded, which is also when the hide card is showing.
	 */
	private Rate currentSelectedRate = null;

	/**
	 * Built on the first right-click over an enabled list and reused after that.
	 */
	private RateComponentPopup rateComponentPopup = null;

	private JSplitPane upperPane;

	private JButton moreUnitsButton;

	/**
	 * False at start, so the four extra unit rows are hidden until the more/less button is
	 * pressed.
	 */
	private boolean showUnits = false;
}

/*
 * Gathers one or more new properties for a group or site through a modal dialog, handed out one at
 * a time by the iterator that getNewProperties returns. Each hasNext call shows the dialog with a
 * freshly built unit combo box and blocks until a button or key hides it. The save actions copy
 * the name, quantity and unit into pending fields, and getProperty turns those into a Property and
 * clears the name. The done flag, set by Save & Done or Cancel, ends the iteration on the
 * following hasNext. The save buttons stay enabled only while dataIsValid holds.
 */
package com.tridium.eas.ui.dbconfig;

import com.tridium.eas.api.Property;
import com.tridium.eas.api.Site;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.widgets.EasDialog;
import com.tridium.eas.ui.widgets.EasTextField;
import com.tridium.eas.ui.widgets.UnitTreeComboBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;

import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;
import javax.baja.util.Lexicon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NewPropertyDialog extends EasDialog implements ActionListener,
                                                            DocumentListener
{
    /**
     * Supplies the group the new properties belong to and the existing names used by the
     * uniqueness check.
     */
    private GroupPropertiesTableModel propsModel = null;
    /**
     * Holds the unit combo box, which is added on each show and removed on each hide.
     */
    private JPanel unitComboBoxPanel = null;

    /**
     * The quantity and unit from the last save are not cleared by getProperty, so the next showing
     * preselects the same unit, or the same quantity when no unit was chosen.
     */
    private UnitDatabase.Quantity propType = null;
    private BUnit propUnit = null;
    /**
     * The name captured at the last save; null means nothing is pending, which makes getProperty
     * return null.
     */
    private String propName = null;

    private JTextField nameTextField = null;
    private UnitTreeComboBox unitComboBox = null;
    private JButton okButton = null;
    private JButton continueButton = null;
    private JButton cancelButton = null;

    // true if the dialog being used to gather several properties for a group is
    // done gathering properties (OK or Cancel was pressed, not 'Save & Continue')
    //
    private boolean done = false;

    private ResourceManager rm = null;
    private Lexicon lex;

    /**
     * Private, so instances come only from getNewProperties. Lays out a name row and a unit row in
     * a grid; the unit row holds an empty panel that setVisible fills.
     */
    private NewPropertyDialog( GroupPropertiesTableModel propsModel,
                               ResourceManager rm,
                               Frame             owner,
                               Component         relativeTo,
                               Lexicon           lex )
    {
        super( owner, relativeTo );
        this.lex = lex;
        // Closing from the window frame is ignored, so the dialog is left only through
        // actionPerformed, which keeps done and the captured fields consistent.
        setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );
        setModal( true );

        this.rm = rm;
        this.propsModel = propsModel;

        // A Site gets the site title; any other group gets the group title.
        if ( propsModel.getGroup() instanceof Site )
            setTitle( lex.getText("newSiteProperty") );
        else
            setTitle( lex.getText("newGroupProperty") );

        JComponent mainPanel = (JComponent)getContentPane();
        mainPanel.setLayout( new BorderLayout() );

        // create the name row
        JPanel namePanel = new JPanel( new GridBagLayout(), false );
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets( 5, 5, 0, 0 );
        constraints.anchor = GridBagConstraints.WEST;

        constraints.gridx = 0;
        constraints.weightx = 0.0;
        constraints.gridy = 0;
        constraints.weighty = 0.0;
        constraints.fill = GridBagConstraints.NONE;
        namePanel.add( new JLabel( lex.getText("name") ), constraints );

        constraints.gridx = 1;
        constraints.weightx = 1.0;
        constraints.gridy = 0;
        constraints.weighty = 0.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        nameTextField = new EasTextField( 20, 32 );
        namePanel.add( nameTextField, constraints );

        unitComboBoxPanel = new JPanel( new BorderLayout(), true );

        constraints.gridx = 0;
        constraints.weightx = 0.0;
        constraints.gridy = 1;
        constraints.weighty = 0.0;
        constraints.fill = GridBagConstraints.NONE;
        namePanel.add( new JLabel( lex.getText("unit") ), constraints );

        constraints.gridx = 1;
        constraints.weightx = 1.0;
        constraints.gridy = 1;
        constraints.weighty = 0.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        namePanel.add( unitComboBoxPanel, constraints );

        mainPanel.add( namePanel, BorderLayout.CENTER );

        // create the bottom (button) panel
        JPanel buttonPanel = new JPanel( new FlowLayout(FlowLayout.CENTER), false );

        okButton = new JButton( lex.getText("saveDone") );
        okButton.setActionCommand( "ok" );
        // Both save buttons start disabled because the name starts empty; edits to the name and
        // unit selections re-enable them through dataIsValid.
        okButton.setEnabled( false );
        buttonPanel.add( okButton );

        continueButton = new JButton( lex.getText("saveContinue") );
        continueButton.setActionCommand( "continue" );
        continueButton.setEnabled( false );
        buttonPanel.add( continueButton );

        cancelButton = new JButton( lex.getText("cancel") );
        cancelButton.setActionCommand( "cancel" );
        buttonPanel.add( cancelButton );

        // Bound on both the content pane and the text field so Enter and Escape work whichever one
        // holds focus.
        registerKeyboardActions( mainPanel );
        registerKeyboardActions( nameTextField );

        // wrap up the listener assignments
        okButton.addActionListener( this );
        continueButton.addActionListener( this );
        cancelButton.addActionListener( this );
        nameTextField.getDocument().addDocumentListener( this );

        mainPanel.add( buttonPanel, BorderLayout.SOUTH );

    }

    /**
     * Enter sends the "ok" command and Escape sends "cancel" to actionPerformed, which dispatches
     * on the command as well as on the source.
     */
    private void registerKeyboardActions( JComponent component )
    {
        // register enter key to mimic OK button
        KeyStroke enterKey = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 );
        component.registerKeyboardAction( this, "ok", enterKey,
                                          JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );

        // register escape key to mimic Cancel button
        KeyStroke escapeKey = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        component.registerKeyboardAction( this, "cancel",
                                          escapeKey, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
    }

    //
    //  Implements DocumentListener
    //
    public void changedUpdate(DocumentEvent e)
    {
        // Every edit of the name re-runs validation, so the save buttons follow the current text.
        okButton.setEnabled( dataIsValid() );
        continueButton.setEnabled( dataIsValid() );
    }

    //
    // implements DocumentListener
    //
    public void insertUpdate(DocumentEvent e)
    {
        okButton.setEnabled( dataIsValid() );
        continueButton.setEnabled( dataIsValid() );
    }

    //
    // implements DocumentListener
    //
    public void removeUpdate(DocumentEvent e)
    {
        // Deleting characters can empty the name or turn it into an existing name, so the buttons
        // may need disabling here.
        okButton.setEnabled( dataIsValid() );
        continueButton.setEnabled( dataIsValid() );
    }

    //
    // get the data from the fields in the dialog
    //
    private void captureFieldData()
    {
        // Must run before setVisible(false), which discards unitComboBox.
        propName = nameTextField.getText();
        propType = unitComboBox.getSelectedMeasure();
        propUnit = unitComboBox.getSelectedUnit();
    }

    //
    // implements ActionListener
    //
    public void actionPerformed( ActionEvent e )
    {
        // Enter arrives from a registered keystroke with the "ok" command rather than from
        // okButton, so it saves only while okButton is enabled. Otherwise it matches no branch and
        // does nothing.
        if ( e.getSource() == okButton
             || ( e.getActionCommand().equals( "ok" )
                  && okButton.isEnabled() ) )
        {
            done = true;
            captureFieldData();
            setVisible( false );
        }
        else if ( e.getSource() == continueButton )
        {
            // Leaving done false makes the next hasNext show the dialog again after this property
            // is returned.
            done = false;
            captureFieldData();
            setVisible( false );
        }
        else if ( e.getSource() == cancelButton
                  || e.getActionCommand().equals( "cancel" ) )
        {
            // Cancel captures nothing, so propName stays null, getProperty returns null and the
            // iteration ends.
            done = true;
            setVisible( false );
        }
        else if ( e.getSource() == unitComboBox )
        {
            // Choosing a unit can change the result of dataIsValid, so the buttons are rechecked.
            okButton.setEnabled( dataIsValid() );
            continueButton.setEnabled( dataIsValid() );
        }
    }

    /**
     * @see javax.swing.JDialog#setVisible(boolean)
     */
    public void setVisible( boolean visible )
    {
        // A new combo box is built on every show and dropped on every hide, so a selection carries
        // over only through propUnit and propType.
        if ( visible == true )
        {
            unitComboBox = new UnitTreeComboBox( rm, true, lex );

            // Example: if the last save picked a quantity but no unit, that quantity is
            // preselected; on the first showing both are null and BUnit.NULL is selected.
            if ( propUnit == null )
            {
                if ( propType != null )
                    unitComboBox.setSelectedItem( propType );
                else
                    unitComboBox.setSelectedItem( BUnit.NULL );
            }
            else unitComboBox.setSelectedItem( propUnit );

            unitComboBox.addActionListener( this );
            unitComboBox.setActionCommand( "unitSelected" );
            unitComboBoxPanel.add( unitComboBox, BorderLayout.CENTER );
        }
        else
        {
            unitComboBoxPanel.removeAll();
            unitComboBox = null;
        }

        // For a modal dialog, super.setVisible(true) blocks until actionPerformed calls
        // setVisible(false).
        setModal( true );
        super.setVisible( visible );
    }

    /**
     * Returns null when nothing was saved since the last call. The value starts as the empty
     * string, and the quantity and unit are stored by name, or null when absent.
     */
    private Property getProperty()
    {
        if ( propName == null ) return null;

        Property prop = new Property( propsModel.getGroup(),
                                      propName,
                                      "", // sets the value to the empty string
                                      propType == null ? null : propType.getName(),
                                      propUnit == null ? null : propUnit.getUnitName() );

        // clear values for next call
        propName = null;

        // Empties the field and refocuses it for the next entry in a Save & Continue run.
        nameTextField.setText( "" );
        nameTextField.requestFocus();

        return prop;
    }

    /**
     * validate the property name field as being non-empty and unique
     */
    private boolean dataIsValid()
    {
        // Rejects a name that is blank or only whitespace, a missing unit selection, or a name the
        // model already has. The duplicate check uses the untrimmed text.
        String propName = nameTextField.getText();

        if ( propName == null || propName.trim().length() == 0 )
        {
            return false;
        }
        else if ( unitComboBox.getSelectedItem() == null )
        {
            return false;
        }
        else if ( propsModel.hasProperty( propName ) )
        {
            return false;
        }

        return true;
    }

    /**
     * Returns null for a null model. Nothing is shown until the caller's first hasNext. The parent
     * supplies the owner frame and is also the component the dialog is placed relative to.
     */
    public static Iterator getNewProperties( GroupPropertiesTableModel propsModel,
                                             ResourceManager           rm,
                                             Component                 parent,
                                             Lexicon                   lex )
    {
        if ( propsModel == null ) return null;

        return new PropertiesIterator( new NewPropertyDialog( propsModel, rm,
                                                              getParentFrame( parent ),
                                                              parent,
                                                              lex ) );
    }

    /**
     * Iterator for gathering one or more properties for a group.
     */
    private static class PropertiesIterator implements Iterator
    {
        private NewPropertyDialog dlg = null;
        private Property prop = null;

        public PropertiesIterator( NewPropertyDialog dlg )
        {
            this.dlg = dlg;
        }

        /**
         * Not idempotent: every call that is not finished shows the dialog and consumes one entry,
         * so each hasNext must be followed by one next. Example: Save & Continue, Save & Continue,
         * then Save & Done yields three properties, and the fourth call returns false without
         * showing the dialog.
         */
        public boolean hasNext()
        {
            if ( dlg != null && dlg.done ) return false;

            // show the dialog again.  This method will return when something
            // is entered in the dialog
            dlg.setVisible( true );

            prop = dlg.getProperty();

            return prop != null;
        }

        /**
         * Returns the property fetched by the last hasNext and does not advance.
         */
        public Object next()
        {
            return prop;
        }

        public void remove()
        {}
    }

}

/*
 * Shows a site's name, a three-line address and its floor area with its unit in labels, above a
 * disabled table of the site's properties. The constructor lays out caption and value labels in a
 * grid and creates a table model built with seven address and floor-area property keys. setSite
 * then fills the labels from the site's properties and passes the site to that model.
 */
package com.tridium.eas.ui.dbconfig;

import com.tridium.eas.api.Group;
import com.tridium.eas.api.Property;
import com.tridium.eas.ui.EasUiUtil;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.widgets.EasTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel for displaying summary data about a site.
 */
public class SiteSummaryPanel extends JPanel
{
    private JLabel nameLabel = null;
    private JLabel floorAreaValueLabel = null;

    /**
     * The first two lines hold the two street fields; the third joins city, province, country code
     * and postal code.
     */
    private JLabel address1Label = null;
    private JLabel address2Label = null;
    private JLabel address3Label = null;

    private GroupPropertiesTableModel propertiesTableModel = null;
    private EasTable propertiesTable = null;
    
    private Lexicon lex;

    public SiteSummaryPanel( ResourceManager rm, Lexicon lex )
    {
        this.lex = lex;
        setLayout( new BoxLayout( this , BoxLayout.Y_AXIS ) );

        // summary info panel
        JPanel summaryPanel = new JPanel( new GridBagLayout(), false );
        GridBagConstraints constraints = new GridBagConstraints();

        // Every cell gets 5-pixel left, right and bottom insets and no top inset.
        constraints.insets = new Insets( 0, 5, 5, 5 );

        constraints.gridy = 0;
        constraints.weighty = 0.0;

        constraints.gridx = 0;
        constraints.weightx = 0.0;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.WEST;
        summaryPanel.add( new JLabel( lex.getText("name") ), constraints );
        constraints.gridx = 1;
        // Captions have weightx 0.0 and values 5.0, so all spare width goes to the value column.
        constraints.weightx = 5.0;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
        nameLabel = EasUiUtil.createDataLabel();
        summaryPanel.add( nameLabel, constraints );

        constraints.gridy = 1;
        constraints.gridx = 0;
        constraints.weightx = 0.0;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.WEST;
        summaryPanel.add( new JLabel( lex.getText("address") ), constraints );
        
        constraints.gridx = 1;
        constraints.weightx = 5.0;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
        address1Label = EasUiUtil.createDataLabel();
        summaryPanel.add( address1Label, constraints );

        // Rows 2 and 3 leave column 0 empty so the extra address lines line up under the first
        // one.
        constraints.gridy = 2;
        constraints.gridx = 1;
        constraints.weightx = 5.0;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
        address2Label = EasUiUtil.createDataLabel();
        summaryPanel.add( address2Label, constraints );

        constraints.gridy = 3;
        constraints.gridx = 1;
        constraints.weightx = 5.0;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
        address3Label = EasUiUtil.createDataLabel();
        summaryPanel.add( address3Label, constraints );

        constraints.gridy = 4;
        constraints.gridx = 0;
        constraints.weightx = 0.0;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.WEST;
        summaryPanel.add( new JLabel( lex.getText("floorArea") ), constraints );

        constraints.gridx = 1;
        constraints.weightx = 5.0;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        floorAreaValueLabel = EasUiUtil.createDataLabel();
        summaryPanel.add( floorAreaValueLabel, constraints );

        add( summaryPanel );

        // add a table model for viewing properties
        //
        propertiesTableModel = new GroupPropertiesTableModel(
            new String[]{ "addr1", "addr2", "city", "stateprov", "countrycd",
                          "postalcd", "floorarea" }, lex );
        propertiesTable = new GroupPropertiesTable( rm, propertiesTableModel, lex );
        // A disabled Swing table does not respond to user input.
        propertiesTable.setEnabled( false );

        add( propertiesTable.getScrollPane() );
    }

    /**
     * newSite must hold the floorarea, addr1, addr2, city, stateprov, countrycd and postalcd
     * properties, because each lookup is dereferenced directly.
     */
    public void setSite( Group newSite )
    {
        Property floorArea = newSite.getProperty( "floorarea" );
            
        // The floor area's unit is stored as a name and resolved to a BUnit here for display.
        BUnit unit = BUnit.getUnit( floorArea.getUnit() );

        nameLabel.setText( newSite.getName() );
        // Shows the value, a space, and then the unit's string form.
        floorAreaValueLabel.setText( floorArea.getValue() + " " + unit.toString() );
        address1Label.setText( newSite.getProperty( "addr1" ).getValue() );
        address2Label.setText( newSite.getProperty( "addr2" ).getValue() );

        // Example: city Springfield, province IL, blank country code and postal code 62701 give
        // "Springfield, IL 62701". Each blank part is skipped together with its separator.
        StringBuffer address3 =
            new StringBuffer( newSite.getProperty( "city" ).getValue() );

        String province = newSite.getProperty( "stateprov" ).getValue();
        if ( province != null && province.trim().length() > 0)
        {
            address3.append( ", " );
            address3.append( province );
        }

        String countryCode = newSite.getProperty( "countrycd" ).getValue();
        if ( countryCode != null && countryCode.trim().length() > 0)
        {
            address3.append( " " );
            address3.append( countryCode );
        }

        String postalCode = newSite.getProperty( "postalcd" ).getValue();
        if ( postalCode != null && postalCode.trim().length() > 0)
        {
            address3.append( " " );
            address3.append( postalCode );
        }
        
        address3Label.setText( address3.toString() );

        // Passes the site to the table model, which supplies the table's contents.
        propertiesTableModel.setGroup( newSite );
    }
}

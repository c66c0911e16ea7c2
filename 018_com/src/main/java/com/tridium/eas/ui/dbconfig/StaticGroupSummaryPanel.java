/*
 * Shows a static group's name in a label above a disabled table of its properties. The constructor
 * builds a one-row grid for the name and a table model with the same seven address and floor-area
 * keys the site summary uses; setGroup fills the label and passes the group to the model.
 */
package com.tridium.eas.ui.dbconfig;

import com.tridium.eas.api.Group;
import com.tridium.eas.ui.EasUiUtil;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.widgets.EasTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.baja.util.Lexicon;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel for displaying summary data about a static group.
 */
public class StaticGroupSummaryPanel extends JPanel
{
    private JLabel nameLabel = null;

    private GroupPropertiesTableModel propertiesTableModel = null;
    private EasTable propertiesTable = null;
    
    private Lexicon lex;
    
    public StaticGroupSummaryPanel( ResourceManager rm, Lexicon lex )
    {
        this.lex = lex;
        setLayout( new BoxLayout( this , BoxLayout.Y_AXIS ) );

        // summary info panel
        JPanel summaryPanel = new JPanel( new GridBagLayout(), false );
        GridBagConstraints constraints = new GridBagConstraints();

        constraints.insets = new Insets( 0, 5, 5, 5 );

        constraints.gridy = 0;
        constraints.weighty = 0.0;

        constraints.gridx = 0;
        constraints.weightx = 0.0;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.NONE;
        // The caption is anchored EAST, against the value column, while the value is anchored
        // WEST.
        constraints.anchor = GridBagConstraints.EAST;
        summaryPanel.add( new JLabel( lex.getText("name") ), constraints );
        constraints.gridx = 1;
        constraints.weightx = 5.0;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
        nameLabel = EasUiUtil.createDataLabel();
        summaryPanel.add( nameLabel, constraints );

        add( summaryPanel );

        // add a table model for viewing properties
        //
        propertiesTableModel = new GroupPropertiesTableModel(
            new String[]{ "addr1", "addr2", "city", "stateprov", "countrycd",
                          "postalcd", "floorarea" }, lex );
        propertiesTable = new GroupPropertiesTable( rm, propertiesTableModel, lex );
        // Disabling the table stops it responding to user input.
        propertiesTable.setEnabled( false );

        add( propertiesTable.getScrollPane() );
    }

    /**
     * Only the name is read here; everything else comes through the table model.
     */
    public void setGroup( Group newGroup )
    {
        nameLabel.setText( newGroup.getName() );
        propertiesTableModel.setGroup( newGroup );
    }
}

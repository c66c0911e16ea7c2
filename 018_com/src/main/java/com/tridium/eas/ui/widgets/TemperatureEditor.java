/*
 * Builds a compact temperature input from a number field followed by a combo box of units. The
 * units offered are those of the same quantity as Fahrenheit, and Fahrenheit is selected at first.
 * Sizing and placement are computed by hand in getPreferredSize and doLayout, which put the two
 * children side by side with a one-pixel gap. setUnit rejects units of any other quantity, and
 * setEditable toggles both children together.
 */
package com.tridium.eas.ui.widgets;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;
import javax.baja.util.Lexicon;
import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * TemperatureEditor is a widget for editing temperature values
 * using a NumberTextField and a UnitComboBox.
 */
public class TemperatureEditor
    extends JComponent
{
    private NumberTextField degreeField;
    private UnitComboBox unitChoice;
    private boolean editable = true;

    public TemperatureEditor()
    {
        degreeField = new NumberTextField( 3 );

        // Fahrenheit is the starting selection, and its quantity decides which units the combo box
        // lists.
        BUnit unit = BUnit.getUnit( "fahrenheit" );
        unitChoice = new UnitComboBox(
            UnitDatabase.getDefault().getQuantity( unit ) );
        unitChoice.setSelectedUnit( unit );

        //Since we need to control input to the degree field,
        //we take care of sizing and positioning the children
        //ourself (see doLayout and getPreferredSize).

        setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );

        add( degreeField );
        add( unitChoice );
    }

    /**
     * Matches the no-argument constructor except that the lexicon is passed to the unit combo box.
     */
    public TemperatureEditor( Lexicon lexicon )
    {
        degreeField = new NumberTextField( 3 );

        BUnit unit = BUnit.getUnit( "fahrenheit" );
        unitChoice = new UnitComboBox(
            UnitDatabase.getDefault().getQuantity( unit ), lexicon );
        unitChoice.setSelectedUnit( unit );

        //Since we need to control input to the degree field,
        //we take care of sizing and positioning the children
        //ourself (see doLayout and getPreferredSize).

        setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );

        add( degreeField );
        add( unitChoice );
    }

    public TemperatureEditor( int value, BUnit unit )
    {
        this();

        // The int value widens to the double taken by setValue; setUnit throws if the unit is not
        // a temperature.
        setValue( value );
        setUnit( unit );
    }

    public TemperatureEditor( int value, BUnit unit, Lexicon lexicon )
    {
        this( lexicon );

        setValue( value );
        setUnit( unit );
    }

    public void setValue( double value )
    {
        degreeField.setText( value );
    }

    public double getValue()
    {
        return degreeField.getDoubleValue();
    }

    public void setUnit( BUnit unit )
    {
        //only units of the same quantity as fahrenheit
        //(temperature) are accepted.

        BUnit f = BUnit.getUnit( "fahrenheit" );

        // Units are matched by quantity name, so any unit in the same quantity as Fahrenheit
        // passes, and any other unit raises IllegalArgumentException.
        if( !UnitDatabase.getDefault().getQuantity( unit ).getName().equals(
            UnitDatabase.getDefault().getQuantity( f ).getName() ) )
        {
            throw new IllegalArgumentException(
                "Unit must be a temperature." );
        }
        unitChoice.setSelectedUnit( unit );
    }

    public BUnit getUnit()
    {
        return unitChoice.getSelectedUnit();
    }

    public void setEditable( boolean editable )
    {
        // Returns early when the state is unchanged, so neither child is touched again.
        if( editable == this.editable )
        {
            return;
        }

        this.editable = editable;
        degreeField.setEditable( this.editable );
        // The unit box is disabled instead of being made read-only, which also stops the user from
        // changing the selection.
        unitChoice.setEnabled( this.editable );
    }

    public Dimension getPreferredSize()
    {
        int width = 0;
        int height = 0;

        Dimension degSize = degreeField.getPreferredSize();
        Dimension unitSize = unitChoice.getPreferredSize();

        // The width is the sum of both preferred widths plus a one-pixel gap, and the height is
        // the larger of the two. For example, 40 and 60 wide, 20 and 24 high, gives 101 by 24.
        width = degSize.width + unitSize.width + 1;
        height = Math.max( degSize.height, unitSize.height );

        return new Dimension( width, height );
    }

    public void doLayout()
    {
        int width = 0;
        int height = 0;

        Dimension degSize = degreeField.getPreferredSize();
        Dimension unitSize = unitChoice.getPreferredSize();

        height = Math.max( degSize.height, unitSize.height );

        // Both children are stretched to the shared height, and the combo box starts one pixel
        // after the field, matching the gap added in getPreferredSize.
        degreeField.setBounds( 0, 0, degSize.width, height );
        unitChoice.setBounds( degSize.width + 1, 0, unitSize.width, height );
    }


    /**
     * Shows the editor alone in a frame with default settings.
     */
    public static void main( String[] args )
    {
        TemperatureEditor tempe = new TemperatureEditor();

        JFrame frame = new JFrame();

        JComponent contentPane = (JComponent) frame.getContentPane();
        contentPane.setLayout( new BorderLayout() );
        contentPane.add( tempe, BorderLayout.CENTER );

        frame.setBounds( 200, 200, 200, 150 );
        frame.setVisible( true );
    }

}

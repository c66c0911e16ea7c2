package com.tridium.eas.ui.chart;

import java.awt.Color;

/**
 * The DefaultPieConfig is a PieConfig implementation used by default
 * when a charts value colors are set.
 *
 */
public class DefaultPieConfig implements PieConfig
{
    /////////////////////////////////////////////////////////////////
    // PieConfig Implementation
    /////////////////////////////////////////////////////////////////

    public int getChartType() { return 4; }

    /**
     * Get the color of a data point.
     * @param index The index of a data point.
     * @return the color of the value.
     */
    public Color getValueColor( int index )     { return valueColors.getValueColor( index ); }

    /**
     * Get the color of the border around a pie chart.
     * @return the border color.
     */
    public Color getBorderColor()               { return borderColor; }

    /**
     * Set the color of the border around a pie chart.
     * @param borderColor the border color.
     */
    public void setBorderColor( Color borderColor ) { this.borderColor = borderColor; }

    /////////////////////////////////////////////////////////////////
    // Constructors
    /////////////////////////////////////////////////////////////////

    public DefaultPieConfig()
    {
        // Same defaults as DefaultBarConfig: the default palette and a black border.
        this( new DefaultValueColors(), DEFAULT_BORDER_COLOR );
    }

    public DefaultPieConfig( ValueColors vc, Color borderColor )
    {
        // A null ValueColors is replaced by the default palette, so getValueColor never has a null
        // delegate.
        if (vc == null)
            this.valueColors = new DefaultValueColors();
        else
            this.valueColors = vc;

        this.borderColor = borderColor;
    }

    /////////////////////////////////////////////////////////////////
    // Attributes
    /////////////////////////////////////////////////////////////////

    private ValueColors valueColors;
    private Color borderColor;

    /////////////////////////////////////////////////////////////////
    // Class Variables
    /////////////////////////////////////////////////////////////////

    private static final Color DEFAULT_BORDER_COLOR = Color.black;
}

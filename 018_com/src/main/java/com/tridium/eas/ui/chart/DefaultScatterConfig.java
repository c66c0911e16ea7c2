package com.tridium.eas.ui.chart;

import java.awt.Color;

/**
 * The DefaultScatterConfig is a ScatterConfig implementation used
 * as the default when a charts value colors are set.
 *
 */
public class DefaultScatterConfig implements ScatterConfig
{

    public int getChartType() { return 5; }

    /**
     * Get the color of a data point.
     * @param index The index of a data point.
     * @return the color of the value.
     */
    public Color getValueColor( int index )
    {
        // Uses the palette when one was given; the Color constructor leaves it null, so every
        // index gets that one color.
        if( valueColors != null )
            return valueColors.getValueColor( index );
        else
            return valueColor;
    }

    /////////////////////////////////////////////////////////////////
    // Constructors
    /////////////////////////////////////////////////////////////////

    public DefaultScatterConfig()
    {
        valueColors = new DefaultValueColors();
    }

    public DefaultScatterConfig( ValueColors vc )
    {
        if( vc == null )
            this.valueColors = new DefaultValueColors();
        else
            this.valueColors = vc;
    }

    /**
     * The color is stored as given; if it is null, getValueColor returns null for every index.
     */
    public DefaultScatterConfig( Color c )
    {
        valueColor = c;
    }

    /////////////////////////////////////////////////////////////////
    // Attributes
    /////////////////////////////////////////////////////////////////

    private ValueColors valueColors;
    private Color valueColor;
}

package com.tridium.eas.ui.chart;

import java.awt.Color;

/**
 * The DefaultBarConfig is a BarConfig implementation used by default
 * when a charts value colors are set.
 *
 */
public class DefaultBarConfig implements BarConfig
{
    /**
     * Falls back to the default palette and a black border, so getValueColor never dereferences a
     * null ValueColors.
     */
    public DefaultBarConfig()
    {
        this( new DefaultValueColors(), DEFAULT_BORDER_COLOR );
    }

    public DefaultBarConfig( ValueColors vc )
    {
        this( vc, DEFAULT_BORDER_COLOR );
    }

    public DefaultBarConfig( ValueColors vc, Color borderColor )
    {
        // A null ValueColors is replaced by the default palette; the border color is stored as
        // given and may be null.
        if (vc == null)
        {
            this.valueColors = new DefaultValueColors();
        }
        else
        {
            this.valueColors = vc;
        }
        this.borderColor = borderColor;
    }

    /////////////////////////////////////////////////////////////////
    // BarConfig Implementation
    /////////////////////////////////////////////////////////////////

    public int getChartType() { return 2; }

    /**
     * Get the color of a data point.
     * @param index The index of a data point.
     * @return the color of the value.
     */
    public Color getValueColor(int index) { return valueColors.getValueColor(index); }

    /**
     * Get the color of the border surrounding a bar.
     * @return the line color.
     */
    public Color getBorderColor() { return borderColor; }

    /**
     * Set the color of the border surrounding a bar.
     * @param borderColor the color of the border.
     */
    public void setBorderColor( Color borderColor ) { this.borderColor = borderColor; }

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

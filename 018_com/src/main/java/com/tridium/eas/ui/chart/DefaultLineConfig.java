package com.tridium.eas.ui.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

/**
 * The DefaultLineConfig is a LineConfig implementation
 * used by default when a charts value colors are set.
 *
 */
public class DefaultLineConfig implements LineConfig
{
    /**
     * The cast picks the ValueColors constructor over the Color one, which a bare null would make
     * ambiguous.
     */
    public DefaultLineConfig()                              { this( DEFAULT_LINE_WIDTH, false, (ValueColors)null ); }
    public DefaultLineConfig( ValueColors valueColors )     { this( DEFAULT_LINE_WIDTH, false, valueColors ); }
    public DefaultLineConfig( boolean discrete, ValueColors valueColors ) { this( DEFAULT_LINE_WIDTH, discrete, valueColors ); }

    public DefaultLineConfig( int lineWidth, boolean discrete, ValueColors vc )
    {
        this.lineWidth = lineWidth;
        this.discrete = discrete;

        // Only this constructor path sets valueColors; when it is set, it takes precedence over
        // valueColor.
        if( vc == null )
            this.valueColors = new DefaultValueColors();
        else
            this.valueColors = vc;
    }

    /**
     * Fixes one color for every point and leaves valueColors null, so getValueColor(int) returns
     * valueColor for any index.
     */
    public DefaultLineConfig( int lineWidth, boolean discrete, Color color )
    {
        this.lineWidth = lineWidth;
        this.discrete  = discrete;

        if( color == null )
            this.valueColor = DEFAULT_VALUE_COLOR;
        else
            this.valueColor = color;
    }

    /////////////////////////////////////////////////////////////////
    // LineConfig implementation
    /////////////////////////////////////////////////////////////////

    public int getChartType() { return 1; }

    /**
     * Get the width of a line.
     * @return the line width in pixels.
     */
    public int getLineWidth() { return lineWidth; }

    /**
     * Set the width of a line.
     * @param lineWidth the line width in pixels.
     */
    public void setLineWidth( int lineWidth )
    {
        this.lineWidth = lineWidth;
        // Drops the cached stroke so the next getStroke builds one at the new width.
        this.stroke = null;
    }

    /**
     * Get the stroke used to paint a line.
     * @return the stroke
     */
    public Stroke getStroke()
    {
        // Builds and caches a BasicStroke lazily; a stroke passed to setStroke is returned as is
        // until setLineWidth clears it.
        if( this.stroke == null )
            return this.stroke = new BasicStroke( getLineWidth() );

        return this.stroke;
    }

    /**
     * Set the stroke used to paint a line.
     * @param stroke the stroke
     */
    public void setStroke( Stroke stroke )
    {
        this.stroke = stroke;
    }

    /**
     * Get whether the line chart series is discrete.
     * @return whether the chart is discrete.
     */
    public boolean isDiscrete() { return discrete; }

    /**
     * Set whether the line chart series is discrete.
     * @param discrete whether the series is discrete.
     */
    public void setDiscrete( boolean discrete )
    {
       this.discrete = discrete;
    }

    /**
     * Get the color of a data point.
     * @param index The index of a data point.
     * @return the color of the value.
     */
    public Color getValueColor( int index )
    {
        // The per-index palette wins when present; otherwise the single color applies to every
        // index.
        if( valueColors != null )
            return valueColors.getValueColor( index );
        else
            return valueColor;
    }

    /**
     * Get the color of a data point.
     * @return the color of a data point
     */
    public final Color getValueColor() { return valueColor; }

    /**
     * Set the color of a data point.
     * @param color the color of a data point
     */
    public final void setValueColor( Color color )
    { valueColor = color;  }

    /////////////////////////////////////////////////////////////////
    // Attributes
    /////////////////////////////////////////////////////////////////

    private int lineWidth;
    private Stroke stroke;
    /**
     * Stays false unless a constructor or setDiscrete sets it.
     */
    private boolean discrete=false;
    private ValueColors valueColors;
    private Color valueColor;

    /////////////////////////////////////////////////////////////////
    // Class Variables
    /////////////////////////////////////////////////////////////////

    public static final int DEFAULT_LINE_WIDTH = 2;
    public static final Color DEFAULT_VALUE_COLOR = Color.blue;
}

package com.tridium.eas.ui.chart;

import java.awt.Color;

/**
 * The DefaultSpectrumConfig is SpectrumConfig implementation used by
 * default when a charts value colors are set.
 *
 */
public class DefaultSpectrumConfig implements SpectrumConfig
{
    //  ValueColors interface implementation
    
    public int getChartType() { return 6; }

    /**
     * Always returns null: spectrum colors come from the high, middle and low colors by value, not
     * by point index.
     */
    public Color getValueColor(int index) { return null; }

    /**
     * Get the color of the high end of the spectrum.
     * @return the color corresponding to highValue.
     */
    public Color getHighColor() { return highColor; }

    /**
     * Set the color of the high end of the spectrum.
     * @param highColor the high color.
     */
    public void setHighColor( Color highColor ) { this.highColor = highColor; }

    /**
     * Get the value of the high end of the spectrum.
     * @return the value corresponding to highColor.
     */
    public float getHighValue() { return highValue; }

    /**
     * Set the value of the high end of the spectrum.
     * @param highValue the value corresponding to highColor.
     */
    public void setHighValue( float highValue ) { this.highValue = highValue; }

    /**
     * Get the color of the center of the spectrum.
     * @return the color corresponding to the center
     * between highValue and lowValue.
     */
    public Color getMiddleColor() { return midColor; }

    /**
     * Set the color of the center of the spectrum.
     * @param midColor the color corresponding to the
     * center between highValue and lowValue.
     */
    public void setMiddleColor( Color midColor ) { this.midColor = midColor; }

    /**
     * Get the color of the low end of the spectrum.
     * @return the color corresponding to lowValue.
     */
    public Color getLowColor() { return lowColor; }

    /**
     * Set the color of the low end of the spectrum.
     * @param lowColor the low color.
     */
    public void setLowColor( Color lowColor ) { this.lowColor = lowColor; }

    /**
     * Get the value of the low end of the spectrum.
     * @return the value corresponding to lowColor.
     */
    public float getLowValue() { return lowValue; }

    /**
    	 * Set the value of the low end of the spectrum.
    	 * @param lowValue the value corresponding to lowColor.
    	 */
    public void setLowValue( float lowValue ) { this.lowValue = lowValue; }

    /////////////////////////////////////////////////////////////////
    // Constructors
    /////////////////////////////////////////////////////////////////

    public DefaultSpectrumConfig( )
    {
        // Defaults map 0 to blue, the midpoint 500 to white and 1000 to red.
        this( DEFAULT_HIGH_COLOR,
              DEFAULT_HIGH_VALUE,
              DEFAULT_MIDDLE_COLOR,
              DEFAULT_LOW_COLOR,
              DEFAULT_LOW_VALUE
        );
    }

    /**
     * No check that lv is below hv; the values are stored as given.
     */
    public DefaultSpectrumConfig( Color hc, float hv, Color mc, Color lc, float lv )
    {
        highColor = hc;
        highValue = hv;
        midColor = mc;
        lowColor = lc;
        lowValue = lv;
    }

    /////////////////////////////////////////////////////////////////
    // Attributes
    /////////////////////////////////////////////////////////////////

    private Color highColor;
    private float highValue;
    private Color midColor;
    private Color lowColor;
    private float lowValue;

    /////////////////////////////////////////////////////////////////
    // Class Variables
    /////////////////////////////////////////////////////////////////

    public static final Color DEFAULT_HIGH_COLOR = Color.red;
    public static final Color DEFAULT_MIDDLE_COLOR = Color.white;
    public static final Color DEFAULT_LOW_COLOR  = Color.blue;

    /**
     * Stored as a float, so it equals 1000.0F.
     */
    public static final float DEFAULT_HIGH_VALUE = 1000;
    public static final float DEFAULT_LOW_VALUE = 0.0F;
}

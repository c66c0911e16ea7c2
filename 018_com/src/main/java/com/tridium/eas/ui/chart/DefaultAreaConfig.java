/*
 * Adds a single line colour to the line configuration it extends, for area charts. The fill comes
 * from the parent, either as per-value ValueColors or as one Color. The no-argument form uses line
 * width 1, no points, no fill colours and a null line colour.
 */
package com.tridium.eas.ui.chart;

import java.awt.Color;

/**
 * Default implementation of <code>AreaConfig</code>.
 */
public class DefaultAreaConfig extends DefaultLineConfig implements AreaConfig
{
    public DefaultAreaConfig()
    {
        this(DEFAULT_LINE_WIDTH, false, (ValueColors)null, null);
    }

    public DefaultAreaConfig(boolean showPoints, ValueColors defaultFillColors)
    {
        this(DEFAULT_LINE_WIDTH, showPoints, defaultFillColors, null);
    }

    public DefaultAreaConfig(int lineWidth,
        boolean showPoints,
        ValueColors defaultFillColors,
        Color defaultLineColor)
    {
        super(lineWidth, showPoints, defaultFillColors);
        this.lineColor = defaultLineColor;
    }

    public DefaultAreaConfig(int lineWidth,
        boolean showPoints,
        Color defaultFillColor,
        Color defaultLineColor)
    {
        super(lineWidth, showPoints, defaultFillColor);
        this.lineColor = defaultLineColor;
    }

    /**
     * The chart type that ChartModel.getChartType reports for a series that uses this
     * configuration.
     */
    public int getChartType()
    {
        return 3;
    }

    /**
     * The point index is ignored, so every point shares the default line colour, which can be
     * null.
     */
    public Color getLineColor(int pointIndex)
    {
        return getDefaultLineColor();
    }

    public Color getDefaultLineColor()
    {
        return lineColor;
    }

    public void setDefaultLineColor(Color c)
    {
        lineColor = c;
    }

    public final static int DEFAULT_LINE_WIDTH = 1;
    public final static Color DEFAULT_LINE_COLOR = Color.black;

    private Color lineColor;

}

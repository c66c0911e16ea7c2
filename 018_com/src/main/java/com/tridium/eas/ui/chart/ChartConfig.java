/*
 * Supplies a chart type code and a color for each value index.
 */
package com.tridium.eas.ui.chart;

import java.awt.Color;

public interface ChartConfig
{
    public int getChartType();
    public Color getValueColor(int index);
    
}

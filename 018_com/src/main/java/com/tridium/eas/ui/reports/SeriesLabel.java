/*
 * Supplies the name and colour that label one report series.
 */
package com.tridium.eas.ui.reports;

import java.awt.Color;

public interface SeriesLabel
{
    public String getName();    
    public Color getColor();
}

/*
 * Maps a data point index to a ChartColors palette color, using the overflow color past the
 * palette's end.
 */
package com.tridium.eas.ui.chart;

import java.awt.Color;

public class DefaultValueColors implements ValueColors
{
    public Color getValueColor( int index )
    {
        // With 8 palette colors, indexes 0 to 7 get their own color, and index 8 gets the overflow
        // color.
        if( index > ChartColors.getColorCount() - 1 )
            return ChartColors.getOverflowColor();
        else
            return ChartColors.getColor( index );
    }
}

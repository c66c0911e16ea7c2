/*
 * A list cell renderer that shows Integer values as color swatches from the ChartColors palette,
 * using the integer as the palette index; any other value keeps the default label text.
 */
package com.tridium.eas.ui.chart;

import com.tridium.eas.ui.widgets.ColorIcon;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;

public class ChartColorCellRenderer extends DefaultListCellRenderer
{
    private Icon[] icons;
    
    
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        JLabel l = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        
        // If we haven't yet created the icons ...
        
        if (icons == null)
        {
            // The icons are built on the first render, one for each palette color at the same
            // index, and reused after that.
            int colorCount = ChartColors.getColorCount();
            icons = new Icon[colorCount];
            
            for (int i = 0; i < colorCount; ++i)
            {
                icons[i] = new ColorIcon(ChartColors.getColor(i));                
            }
        }
        
        // If this is an integer, display the icon instead of a textual 
        // representation ...
        
        if (value instanceof Integer)
        {
            l.setText(null);
            // The integer must be a palette index from 0 to the palette size minus one; the
            // overflow color has no icon.
            int i = ((Integer)value).intValue();
            l.setIcon(icons[i]);
        }
        
        return l;
    }
}

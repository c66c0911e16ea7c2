/*
 * Holds a fixed palette of series colors and a dark gray overflow color for use once the palette
 * runs out. Callers can fetch a color by index, look up the index of a color by equality, or take
 * an enumeration that hands out the palette in order and then the overflow color forever.
 */
package com.tridium.eas.ui.chart;

import java.awt.Color;
import java.util.Enumeration;

public class ChartColors
{
    private static Color[] colors = {
        Color.blue,
        Color.red,
        Color.green,
        Color.cyan,
        Color.magenta,
        Color.orange,
        new Color(0x008080),
        new Color(0xff8080),
        new Color(0xaf5005),
        new Color(0x14a514),
        new Color(0xc3c3ff),
        new Color(0x8c0a91),
        new Color(0xfac8aa),
        new Color(0xbee6a0),
        new Color(0xdccd73),
    	};
            
    private static final Color overflow = Color.darkGray;
    
        
    /**
     * Compares by identity with the shared Color.darkGray instance, so a different Color object
     * with the same value returns false.
     */
    public static boolean isOverflow(Color c)
    {
        return c == overflow;
    }
    
    
    public static Color getOverflowColor()
    {
        return overflow;
    }
    
    
    /**
     * Each call returns a new enumeration that starts at the first palette color; because
     * hasMoreElements always returns true, the caller has to decide when to stop.
     */
    public static Enumeration getColors()
    {
        return new ColorEnumerator();
    }
    
    
    public static int getColorCount()
    {
        return colors.length;
    }
    
    
    public static Color getColor(int index)
    {
        return colors[index];
    }
    
    
    /**
     * Uses Color.equals, so any color with the same value matches; returns -1 when no palette
     * entry is equal.
     */
    public static int getIndex(Color c)
    {
        int l = colors.length;
        
        for (int i = 0; i < l; ++i)
        {
            if (colors[i].equals(c) == true)
            {
                return i;
            }
        }
        
        return -1;
    }


    private static class ColorEnumerator implements Enumeration
    {
        int index = 0;
        
        public boolean hasMoreElements()
        {
            // Once the configured colors are used up, the overflow color 
            // is returned indefinitely ...
            
            return true;
        }
        
        
        public Object nextElement()
        {
            Color c = null;
            
            // The palette holds 15 colors, so the 16th and every later call return the overflow
            // color.
            if (index < colors.length)
            {
                c = colors[index++];
            }
            else
            {
                c = overflow;
            }
            
            return c;
        }
    }
}

/*
 * Formats numbers for display with a precision chosen by magnitude, sharing four lazily created
 * DecimalFormat instances across callers. Any exception yields "format error" instead of
 * propagating, e.g. a null Number.
 */
package com.tridium.eas.ui;

import java.text.DecimalFormat;

public class DecimalFormatter
{
    public static String format(float f)
    {
        try
        {
            return (DecimalFormatter.getFormat(f).format(f));
        }
        catch(Exception e)
        {
            return("format error");
        }
    }
    public static String format(double d)
    {
        try
        {
            return (DecimalFormatter.getFormat(d).format(d));
        }
        catch(Exception e)
        {
            return("format error");
        }
    }
    public static String format(Number n)
    {
        try
        {
            return (DecimalFormatter.getFormat(n).format(n.doubleValue()));
        }
        catch(Exception e)
        {
            return("format error");
        }
    }
    /**
     * Integer values always get the grouped whole-number pattern; other Number types are chosen by
     * their double value.
     */
    public static synchronized DecimalFormat getFormat(Number n)
    {
        if(n instanceof Integer)
        {
            if(format1 == null)
            {
                format1 = new DecimalFormat("0.00000");
                format2 = new DecimalFormat("0.00");
                format3 = new DecimalFormat("0.0");
                format4 = new DecimalFormat("#,##0");

            }
            return format4;
        }
        return getFormat(n.doubleValue());
    }
    public static synchronized DecimalFormat getFormat(float f)
    {
        return getFormat((double)f);
    }
    /**
     * Chosen by absolute value, so sign is ignored: 0.5 gives "0.50000", exactly 1.0 gives "1.00",
     * 42.37 gives "42.4", while 0, values of 100 or more and NaN (all comparisons false) use
     * "#,##0", e.g. 1234.6 gives "1,235" with comma grouping.
     */
    public static synchronized DecimalFormat getFormat(double d)
    {
        if(format1 == null)
        {
            format1 = new DecimalFormat("0.00000");
            format2 = new DecimalFormat("0.00");
            format3 = new DecimalFormat("0.0");
            format4 = new DecimalFormat("#,##0");
        }
        double ad = Math.abs(d);

        if( (ad > 0)&&(ad < 1.0))
            return(format1);
        else if( (ad > 0)&&(ad < 10.0))
            return(format2);
        else if( (ad > 0)&&(ad < 100.0))
            return(format3);
        else
            return(format4);
    }



    // (ad < 1.0 = 5 decimal places. ad < 10 = 2 decimal places)
    // (ad < 100 = 1 decimal place. otherwise zero)
    private static DecimalFormat format1, format2,format3,format4, format5 ;

}

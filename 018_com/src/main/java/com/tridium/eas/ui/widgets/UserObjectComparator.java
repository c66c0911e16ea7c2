/*
 * Orders mixed user objects for sorting. Nulls sort first. Objects of different classes are
 * ordered by a fixed rank looked up by exact class, and objects of the same class by name,
 * case-insensitively first with a case-sensitive tie-break. Dynamic groups whose names parse as
 * numbers are ordered numerically, and data points with equal names fall back to their site names.
 * An EasException from a name lookup is printed and the pair is treated as equal, while an
 * unsupported type raises IllegalArgumentException.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.DynGroup;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasPartition;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.Meter;
import com.tridium.eas.api.Property;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Comparator;

/**
 *
 * Sorts user objects.  It first sorts by class in the following order:
 * dyn group, static group, site, meter, data point, property.  Objects of the
 * same class are then compared by name, case-insensitively first.
 *
 */

public class UserObjectComparator
        implements Comparator
{
    // need decimal formatter to compare dyn group names
    private DecimalFormat df = null;

    /**
     * DecimalFormat() uses the default locale's pattern, so grouping and decimal separators in
     * dynamic group names follow that locale.
     */
    public UserObjectComparator()
    {
        df = new DecimalFormat();
    }

    public int compare(Object obj1, Object obj2)
    {
        try
        {
            // The null checks come first because getClass below needs a non-null object. Null
            // compares less than any object.
            if (obj1 == null && obj2 == null)
                return 0;
            else if (obj1 == null)
                return -1;
            else if (obj2 == null)
                return 1;
            else if (obj1.getClass() != obj2.getClass())
            {
                // Distinct supported classes always get distinct ranks, so this gives a strict
                // order: a dynamic group (0) sorts before a meter (3).
                if (getRankForUserObjectClass(obj1) > getRankForUserObjectClass(obj2))
                    return 1;
                else
                    return -1;
            }
            // look for the case of a dyn group whose name is a number
            // these are sorted differently than the run of the mill group
            else if (obj1 instanceof DynGroup)
            {
                try
                {
                    // parse reads a leading number and may stop before the end of the text, so
                    // "12b" parses as 12. Text without a leading number throws ParseException and
                    // falls to the text comparison. For example, "9" and "10" give 9 < 10, so "9"
                    // sorts first, although as text "10" would come first.
                    double d1 = df.parse(((DynGroup) obj1).getName()).doubleValue();
                    double d2 = df.parse(((DynGroup) obj2).getName()).doubleValue();

                    if (d1 > d2)
                        return 1;
                    else if (d1 < d2)
                        return -1;
                    else
                    {
                        // Equal numbers, for example from "2a" and "2b", fall back to the name
                        // comparison.
                        int n = ((Group) obj1).getName().toUpperCase().compareTo(((Group) obj2).getName().toUpperCase());
                        if (n != 0)
                            return n;
                        else
                            return ((Group) obj1).getName().compareTo(((Group) obj2).getName());
                    }
                }
                catch (ParseException ex)
                {
                    //not a number - carry on
                    int n = ((Group) obj1).getName().toUpperCase().compareTo(((Group) obj2).getName().toUpperCase());
                    if (n == 0)
                        return ((Group) obj1).getName().compareTo(((Group) obj2).getName());
                    else
                        return n;
                }
            }
            else if (obj1 instanceof Group)
            {
                //sort by upper case then
                int n = ((Group) obj1).getName().toUpperCase().compareTo(((Group) obj2).getName().toUpperCase());
                // The case-insensitive order comes first and the case-sensitive one breaks ties.
                // "apple" and "Apple" match in upper case, then "Apple" sorts first because 'A' is
                // below 'a'.
                if (n == 0)
                    return ((Group) obj1).getName().compareTo(((Group) obj2).getName());
                else
                    return n;
            }
            else if (obj1 instanceof Meter)
            {
                //sort by upper case
                int n = ((Meter) obj1).getName().toUpperCase().compareTo(((Meter) obj2).getName().toUpperCase());
                if (n == 0)
                    return ((Meter) obj1).getName().compareTo(((Meter) obj2).getName());
                else
                    return n;
            }
            else if (obj1 instanceof DataPoint)
            {
                DataPoint dp1 = (DataPoint) obj1;
                DataPoint dp2 = (DataPoint) obj2;
                //first compare data point names
                int n = dp1.getName().toUpperCase().compareTo(dp2.getName().toUpperCase());

                // Data points with the same name are then ordered by their site names, using the
                // same two-step rule.
                if (n == 0)
                {
                    n = dp1.getName().compareTo(dp2.getName());
                    if (n == 0)
                    {
                        //next compare site names
                        n = dp1.getSite().getName().toUpperCase().compareTo(dp2.getSite().getName().toUpperCase());
                        if (n == 0)
                            return dp1.getSite().getName().compareTo(dp2.getSite().getName());
                        else
                            return n;
                    }
                    else
                        return n;
                }
                else
                    return n;
            }
            else if (obj1 instanceof Property)
            {
                //sort by upper case
                int n = ((Property) obj1).getName().toUpperCase().compareTo(((Property) obj2).getName().toUpperCase());
                if (n == 0)
                    return ((Property) obj1).getName().compareTo(((Property) obj2).getName());
                else
                    return n;
            }
            else if (obj1 instanceof String)
            {
                //sort by upper case
                int n = ((String) obj1).toUpperCase().compareTo(((String) obj2).toUpperCase());
                if (n == 0)
                    return ((String) obj1).compareTo((String) obj2);
                else
                    return n;
            }
            else if (obj1 instanceof EasPartition)
            {
                //sort by upper case
                int n = ((EasPartition) obj1).getName().toUpperCase().compareTo(((EasPartition) obj2).getName().toUpperCase());
                if (n == 0)
                    return ((EasPartition) obj1).getName().compareTo(((EasPartition) obj2).getName());
                else
                    return n;
            }
            else
            {
                // Reached only for a same-class pair of an unsupported type.
                throw new IllegalArgumentException("unknown user object type:" + obj1.getClass().getName());
            }
        }
        catch (EasException ex)
        {
            // The failure is not passed on and the pair is reported equal, so a sort carries on.
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * get the rank for the user object class
     *
     * 0 - dyn group
     * 1 - static group
     * 2 - site
     * 3 - meter
     * 4 - data point
     * 5 - property
     *
     * @param object the user object to rank
     * @return rank
     */

    private int getRankForUserObjectClass(Object object)
    {
        Class uc = null;

        // dyn group
        uc = object.getClass();
        // Each Class is looked up by name on first use and stored in its static field, and later
        // calls reuse it.
        if (uc == (dynGroupClass == null ? (dynGroupClass = classForName("com.tridium.eas.api.DynGroup")) : dynGroupClass))
            return 0;

        //static group
        uc = object.getClass();
        if (uc == (staticGroupClass == null ? (staticGroupClass = classForName("com.tridium.eas.api.StaticGroup")) : staticGroupClass))
            return 1;

        //site
        uc = object.getClass();
        if (uc == (siteClass == null ? (siteClass = classForName("com.tridium.eas.api.Site")) : siteClass))
            return 2;

        //meter
        uc = object.getClass();
        if (uc == (meterClass == null ? (meterClass = classForName("com.tridium.eas.api.Meter")) : meterClass))
            return 3;

        //data point
        uc = object.getClass();
        if (uc == (dataPointClass == null ? (dataPointClass = classForName("com.tridium.eas.api.DataPoint")) : dataPointClass))
            return 4;

        //property
        uc = object.getClass();
        if (uc == (propertyClass == null ? (propertyClass = classForName("com.tridium.eas.api.Property")) : propertyClass))
            return 5;

        //unknown
        throw new IllegalArgumentException("user object must be static group, dyn group, site, meter, or data point");

    }

    /**
     * Surrogate for <code>Class.forName(String)</code>
     */
    static Class classForName(String className)
    {
        try
        {
            // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so
            // callers need no try block.
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // cache some class objects for comparisons
    static Class dynGroupClass;
    static Class staticGroupClass;
    static Class siteClass;
    static Class meterClass;
    static Class dataPointClass;
    static Class propertyClass;
}

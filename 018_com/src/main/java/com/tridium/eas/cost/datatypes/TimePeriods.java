/*
 * Describes a length of time as a count of units, where the unit is an integer code. toString
 * prints the codes as 0 time cycles, 1 minutes, 2 hours, 3 days, 4 weeks, 5 months and 6 years.
 * The count and code travel as XML children named number and timeUnits. They can also be parsed
 * from text such as "3 hours" by decodeFromString.
 */
package com.tridium.eas.cost.datatypes;

import com.tridium.eas.cost.util.CopySupport;
import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

public class TimePeriods implements CopySupport, XmlSupport
{
    /**
     * Defaults give one unit of code 0, time cycles.
     */
    private int number = 1;
    private int timeUnits = 0;

    public static String TYPE = "TimePeriods";
    /**
     * Stays null unless setName is called; neither constructor, newCopy nor the XML methods set
     * it.
     */
    private String name = null;

    /**
     * The number of time units
     */
    public int getNumber()
    {
        return number;
    }

    public void setNumber(int number)
    {
        this.number = number;
    }

    public int getTimeUnits()
    {
        return timeUnits;
    }

    public void setTimeUnits(int calendarEnum)
    {
        this.timeUnits = calendarEnum;
    }

    /**
     * Constructor
     *
     * @param number       The number of units
     * @param calendarEnum An enumeration describing the time unit.
     */
    public TimePeriods(int number, int calendarEnum)
    {
        setNumber(number);
        setTimeUnits(calendarEnum);
    }

    public TimePeriods()
    {
    }

    public Object newCopy()
    {
        // The copy carries number and time units only.
        return new TimePeriods(getNumber(), getTimeUnits());
    }

    public String toString()
    {
        String units = "unknown units";
        // Codes outside 0 to 6 keep the text "unknown units"; for example, number 2 with code 9
        // prints "2 unknown units".
        switch (getTimeUnits())
        {
            case 0:
                units = "time cycles";
                break;
            case 1:
                units = "minutes";
                break;
            case 2:
                units = "hours";
                break;
            case 3:
                units = "days";
                break;
            case 4:
                units = "weeks";
                break;
            case 5:
                units = "months";
                break;
            case 6:
                units = "years";
                break;
        }

        if (getNumber() == 1)
            units = units.substring(0, units.length());

        // For number 3 and code 2 this returns "3 hours".
        return "" + getNumber() + " " + units;
    }

    public String toDebugString()
    {
        return toString();
    }

    public String getType()
    {
        return TYPE;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     XmlSupport interface
    */

    public void addChildObject(XmlSupport value)
    {
        if (value == null)
        {
            return;
        }
        // Only number and timeUnits are read. Integer.parseInt throws NumberFormatException for
        // non-numeric text, and it is not caught here.
        if (value instanceof XmlSimple)
        {
            String xmlName = ((XmlSimple) value).getName();
            String xmlValue = ((XmlSimple) value).getValue();
            if (xmlName.equals("number"))
            {
                setNumber(Integer.parseInt(xmlValue));
            }
            else if (xmlName.equals("timeUnits"))
            {
                setTimeUnits(Integer.parseInt(xmlValue));
            }
        }
    }

    public XmlSupport[] getChildObjects()
    {
        XmlSupport[] kids = new XmlSupport[2];
        kids[0] = new XmlSimple("number", String.valueOf(getNumber()));
        kids[1] = new XmlSimple("timeUnits", String.valueOf(getTimeUnits()));
        return kids;
    }

    public String encodeToString()
    {
        return null;
    }

    public void decodeFromString(String xml)
    {

        if (xml == null)
        {
            return;
        }


        try
        {
            // The count is the text before the first space and the unit word is everything after
            // it, so "3 hours" gives number 3 and code 2. With no space, indexOf returns -1,
            // substring throws, and nothing is set.
            int space = xml.indexOf(" ");
            String numberStr = xml.substring(0, space);
            String unitsStr = xml.substring(space + 1, xml.length());

            setNumber(Integer.parseInt(numberStr));


            // Any unit word not matched below, including "months", leaves code 5.
            int units = 5;

            if (unitsStr.equals("minutes"))
            {
                units = 1;
            }
            else if (unitsStr.equals("hours"))
            {
                units = 2;
            }
            else if (unitsStr.equals("days"))
            {
                units = 3;
            }
            else if (unitsStr.equals("weeks"))
            {
                units = 4;
            }
            else if (unitsStr.equals("timeCycles"))
            {
                units = 0;
            }
            else if (unitsStr.equals("years"))
            {
                units = 6;
            }

            setTimeUnits(units);
        }
        catch (Exception e)
        {
        }
    }
}

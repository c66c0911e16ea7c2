/*
 * Holds a named span of time as two long values, start and end, both -1 until set. A period can be
 * built directly or copied with newCopy. It can also be rebuilt from XML children named startTime
 * and endTime, or parsed from colon-separated text by decodeFromString.
 */
package com.tridium.eas.cost.datatypes;

import com.tridium.eas.cost.util.CopySupport;
import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

import java.util.StringTokenizer;

public class RateBillingPeriod implements CopySupport, XmlSupport
{
    /**
     * "-" stands for an empty name; setName stores it when given "".
     */
    private String name = "-";
    /**
     * -1 marks a start or end that has not been set; the no-argument constructor keeps both at -1.
     */
    private long startTime = -1;
    private long endTime = -1;

    public static String TYPE = "RateBillingPeriod";

    public RateBillingPeriod(String name, long start, long end)
    {
        setName(name);
        setStartTime(start);
        setEndTime(end);
    }

    public RateBillingPeriod()
    {
    }

    public Object newCopy()
    {
        // Builds a new period from a new String of the name and the same start and end.
        return new RateBillingPeriod(new String(getName()), getStartTime(), getEndTime());
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        // An empty name is stored as "-"; other names are stored unchanged.
        if (name.equals(""))
        {
            this.name = "-";
        }
        else
        {
            this.name = name;
        }

    }

    public long getStartTime()
    {
        return this.startTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public long getEndTime()
    {
        return this.endTime;
    }

    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }

    public String toString()
    {
        return getName() + ": start=" + getStartTime() + ", end=" + getEndTime();
    }

    public String toDebugString()
    {
        return toString();
    }

    public String getType()
    {
        return TYPE;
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
        // Only startTime and endTime are read, so other names and non-simple children are ignored
        // and the name never comes from XML. Long.parseLong throws NumberFormatException on
        // non-numeric text, and nothing here catches it.
        if (value instanceof XmlSimple)
        {
            String xmlName = ((XmlSimple) value).getName();
            String xmlValue = ((XmlSimple) value).getValue();
            if (xmlName.equals("startTime"))
            {
                setStartTime(Long.parseLong(xmlValue));
            }
            else if (xmlName.equals("endTime"))
            {
                setEndTime(Long.parseLong(xmlValue));
            }
        }
    }


    public XmlSupport[] getChildObjects()
    {
        XmlSupport[] kids = new XmlSupport[2];
        kids[0] = new XmlSimple("startTime", String.valueOf(getStartTime()));
        kids[1] = new XmlSimple("endTime", String.valueOf(getEndTime()));
        return kids;
    }

    public String encodeToString()
    {
        return null;
    }

    /**
     * Expects "start:end" in milliseconds; for example "1000:2000" sets start 1000 and end 2000. A
     * missing or non-numeric token ends parsing inside the try, and any start already set is kept.
     */
    public void decodeFromString(String xml)
    {

        if (xml == null)
        {
            return;
        }


        try
        {
            StringTokenizer tokenizer = new StringTokenizer(xml, ":");
            setStartTime(Long.parseLong(tokenizer.nextToken()));
            setEndTime(Long.parseLong(tokenizer.nextToken()));
        }
        catch (Exception e)
        {
        }
    }
}

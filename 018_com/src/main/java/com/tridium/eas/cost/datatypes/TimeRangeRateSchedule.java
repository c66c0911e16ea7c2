/*
 * Describes a rate schedule in effect from a stored start time up to, but not including, a stored
 * end time, both in milliseconds. isEffective converts the stored times from
 * CostTimeUtil.DEFAULT_TZ into the requested zone before comparing. The inherited
 * isScheduleEffective then inverts the answer when exclusive is set. Start, end and exclusive are
 * copied by copyParameters, written and read as XML children, and parsed from colon-separated
 * text.
 */
package com.tridium.eas.cost.datatypes;

import com.tridium.eas.cost.util.CostTimeUtil;
import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

import java.util.StringTokenizer;

public class TimeRangeRateSchedule extends RateSchedule
{
    /**
     * Both times default to the moment of construction, so a new schedule covers an empty range
     * and isEffective returns false until the times are changed.
     */
    private long startTime = System.currentTimeMillis();
    private long endTime = System.currentTimeMillis();


    public static String TYPE = "TimeRangeRateSchedule";


    public TimeRangeRateSchedule()
    {
        super();
    }

    public TimeRangeRateSchedule(String name)
    {
        super(name);
    }

    /**
     * Leaves name as "-" and exclusive false.
     */
    public TimeRangeRateSchedule(long startTime, long endTime)
    {
        setStartTime(startTime);
        setEndTime(endTime);
    }


    /**
     * The target must be a TimeRangeRateSchedule, or the casts throw ClassCastException. Start and
     * end are copied first; then RateSchedule.copyParameters copies name and exclusive.
     */
    protected RateSchedule copyParameters(RateSchedule v)
    {
        ((TimeRangeRateSchedule) v).setStartTime(getStartTime());
        ((TimeRangeRateSchedule) v).setEndTime(getEndTime());
        return super.copyParameters(v);
    }


    public Object newCopy()
    {
        return copyParameters(new TimeRangeRateSchedule());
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
        return "Time Range: " + getStartTime() + " - " + getEndTime();
    }

    protected boolean isEffective(long time, javax.baja.timezone.BTimeZone tz, long startTime, long endTime)
    {
        // The stored times are passed through CostTimeUtil.convertTime from DEFAULT_TZ to tz
        // before they are compared with time.
        long start = CostTimeUtil.convertTime(getStartTime(), CostTimeUtil.DEFAULT_TZ, tz);
        long end = CostTimeUtil.convertTime(getEndTime(), CostTimeUtil.DEFAULT_TZ, tz);
        // Half-open range: with start 1000 and end 2000, time 1000 is effective and time 2000 is
        // not.
        return (start <= time && end > time);
    }

    public String toDebugString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toDebugString());
        String tab = "\n          ";
        buffer.append(tab + "startTime: " + getStartTime());
        buffer.append(tab + "endTime: " + getEndTime());
        return buffer.toString();
    }

    public String getType()
    {
        return TYPE;
    }

    public void addChildObject(XmlSupport value)
    {
        if (value == null)
        {
            return;
        }
        if (value instanceof XmlSimple)
        {
            String xmlName = ((XmlSimple) value).getName();
            String xmlValue = ((XmlSimple) value).getValue();
            // exclusive is read here because RateSchedule.addChildObject does nothing with any
            // child. A non-numeric startTime or endTime makes Long.parseLong throw
            // NumberFormatException, which is not caught here.
            if (xmlName.equals("exclusive"))
            {
                setExclusive((Boolean.valueOf(xmlValue)).booleanValue());
            }
            else
                if (xmlName.equals("startTime"))
                {
                    setStartTime(Long.parseLong(xmlValue));
                }
                else
                    if (xmlName.equals("endTime"))
                    {
                        setEndTime(Long.parseLong(xmlValue));
                    }
                    else
                    {
                        super.addChildObject(value);
                    }
        }
        else
        {
            super.addChildObject(value);
        }
    }

    /**
     * Writes exclusive, startTime and endTime under the names addChildObject reads, so reading
     * these three children back restores them; the name is not written.
     */
    public XmlSupport[] getChildObjects()
    {
        XmlSupport[] kids = new XmlSupport[3];
        kids[0] = new XmlSimple("exclusive", String.valueOf(getExclusive()));
        kids[1] = new XmlSimple("startTime", String.valueOf(getStartTime()));
        kids[2] = new XmlSimple("endTime", String.valueOf(getEndTime()));
        return kids;
    }

    public String encodeToString()
    {
        return null;
    }

    /**
     * Expects "exclusive:start:end"; for example "true:1000:2000" sets exclusive true, start 1000
     * and end 2000. A missing or non-numeric token ends parsing inside the try, and values already
     * set are kept.
     */
    public void decodeFromString(String str)
    {

        if (str == null)
        {
            return;
        }


        try
        {
            StringTokenizer tokenizer = new StringTokenizer(str, ":");

            setExclusive((Boolean.valueOf(tokenizer.nextToken())).booleanValue());
            setStartTime(Long.parseLong(tokenizer.nextToken()));
            setEndTime(Long.parseLong(tokenizer.nextToken()));
        }
        catch (Exception e)
        {
        }
    }
}

/*
 * Base for rate schedules, holding a name and an exclusive flag. Its final isScheduleEffective
 * asks the subclass's isEffective and inverts the answer when exclusive is set. Subclasses extend
 * copyParameters with their own fields and chain back to it.
 */
package com.tridium.eas.cost.datatypes;

import com.tridium.eas.cost.util.CopySupport;
import com.tridium.eas.xml.XmlSupport;

public abstract class RateSchedule implements CopySupport, XmlSupport
{
    private String name = "-";
    private boolean exclusive = false;

    public RateSchedule()
    {
    }

    public RateSchedule(String name)
    {
        setName(name);
    }


    /**
     * Copies name and exclusive into v and returns v, so a subclass's newCopy can pass a fresh
     * instance through the chain and return the result.
     */
    protected RateSchedule copyParameters(RateSchedule v)
    {
        v.setName(new String(getName()));
        v.setExclusive(getExclusive());
        return v;
    }


    public String getName()
    {
        return name;
    }


    public void setName(String name)
    {
        if (name.equals(""))
        {
            this.name = "-";
        }
        else
        {
            this.name = name;
        }
    }


    public boolean getExclusive()
    {
        return this.exclusive;
    }


    public void setExclusive(boolean b)
    {
        exclusive = b;
    }

    /**
     * For example, an exclusive schedule whose isEffective returns true for an instant is reported
     * as not effective at that instant, and the reverse also holds.
     */
    public final boolean isScheduleEffective(long time, javax.baja.timezone.BTimeZone tz, long startTime, long endTime)
    {
        boolean b = isEffective(time, tz, startTime, endTime);
        if (getExclusive())
        {
            return !b;
        }
        else
            return b;
    }

    protected abstract boolean isEffective(long time, javax.baja.timezone.BTimeZone tz, long startTime, long endTime);


    public String toString()
    {
        return getName();
    }


    public String toDebugString()
    {
        StringBuffer buffer = new StringBuffer();
        String tab = "\n          ";
        buffer.append(tab + "type: " + getType());
        buffer.append(tab + "name: " + getName());
        buffer.append(tab + "exclusive: " + getExclusive());
        return buffer.toString();
    }


    /**
     XmlSupport interface
    */

    public void addChildObject(XmlSupport value)
    {

    }

    public XmlSupport[] getChildObjects()
    {
        return null;
    }
}

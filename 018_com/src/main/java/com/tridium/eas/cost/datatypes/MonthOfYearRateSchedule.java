/*
 * Describes a rate schedule that is in effect only during chosen calendar months, with one flag
 * per month. isEffective finds the month of the given instant in the given zone and returns that
 * month's flag, and the inherited isScheduleEffective inverts the answer when the schedule is
 * exclusive. The same flags, together with exclusive, move through three paths: XML simple
 * children, the colon-separated text read by decodeFromString, and copyParameters when newCopy
 * builds a duplicate. Name and exclusive live in RateSchedule; this class adds only the twelve
 * month flags.
 */
package com.tridium.eas.cost.datatypes;

import com.tridium.eas.xml.XmlSimple;
import com.tridium.eas.xml.XmlSupport;

import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class MonthOfYearRateSchedule extends RateSchedule
{
    /**
     * Every flag starts true, so a schedule built without the twelve-argument constructor covers
     * the whole year until a month is switched off.
     */
    private boolean january = true;
    private boolean february = true;
    private boolean march = true;
    private boolean april = true;
    private boolean may = true;
    private boolean june = true;
    private boolean july = true;
    private boolean august = true;
    private boolean september = true;
    private boolean october = true;
    private boolean november = true;
    private boolean december = true;


    /**
     * Returned by getType, and printed as the type line by the inherited toDebugString.
     */
    public static String TYPE = "MonthOfYearRateSchedule";


    public MonthOfYearRateSchedule()
    {
        super();
    }

    /**
     * Sets only the name through RateSchedule; all twelve months stay enabled and exclusive stays
     * false.
     */
    public MonthOfYearRateSchedule(String name)
    {
        super(name);
    }

    /**
     * Leaves name as "-" and exclusive false, since the implicit no-argument super constructor
     * sets neither.
     */
    public MonthOfYearRateSchedule(boolean january,
                                   boolean february,
                                   boolean march,
                                   boolean april,
                                   boolean may,
                                   boolean june,
                                   boolean july,
                                   boolean august,
                                   boolean september,
                                   boolean october,
                                   boolean november,
                                   boolean december)
    {
        setJanuary(january);
        setFebruary(february);
        setMarch(march);
        setApril(april);
        setMay(may);
        setJune(june);
        setJuly(july);
        setAugust(august);
        setSeptember(september);
        setOctober(october);
        setNovember(november);
        setDecember(december);
    }

    /**
     * The target must be a MonthOfYearRateSchedule, or the casts throw ClassCastException. The
     * twelve month flags are copied first; then RateSchedule.copyParameters copies name and
     * exclusive and returns the same target object.
     */
    protected RateSchedule copyParameters(RateSchedule v)
    {
        ((MonthOfYearRateSchedule) v).setJanuary(getJanuary());
        ((MonthOfYearRateSchedule) v).setFebruary(getFebruary());
        ((MonthOfYearRateSchedule) v).setMarch(getMarch());
        ((MonthOfYearRateSchedule) v).setApril(getApril());
        ((MonthOfYearRateSchedule) v).setMay(getMay());
        ((MonthOfYearRateSchedule) v).setJune(getJune());
        ((MonthOfYearRateSchedule) v).setJuly(getJuly());
        ((MonthOfYearRateSchedule) v).setAugust(getAugust());
        ((MonthOfYearRateSchedule) v).setSeptember(getSeptember());
        ((MonthOfYearRateSchedule) v).setOctober(getOctober());
        ((MonthOfYearRateSchedule) v).setNovember(getNovember());
        ((MonthOfYearRateSchedule) v).setDecember(getDecember());
        return super.copyParameters(v);
    }

    public Object newCopy()
    {
        // A fresh instance with default flags is filled by copyParameters, so the copy matches
        // this schedule in every month, the name and the exclusive flag.
        return copyParameters(new MonthOfYearRateSchedule());
    }


    public boolean getJanuary()
    {
        return january;
    }


    public void setJanuary(boolean january)
    {
        this.january = january;
    }


    public boolean getFebruary()
    {
        return february;
    }


    public void setFebruary(boolean february)
    {
        this.february = february;
    }


    public boolean getMarch()
    {
        return march;
    }


    public void setMarch(boolean march)
    {
        this.march = march;
    }


    public boolean getApril()
    {
        return april;
    }


    public void setApril(boolean april)
    {
        this.april = april;
    }


    public boolean getMay()
    {
        return may;
    }


    public void setMay(boolean may)
    {
        this.may = may;
    }


    public boolean getJune()
    {
        return june;
    }


    public void setJune(boolean june)
    {
        this.june = june;
    }


    public boolean getJuly()
    {
        return july;
    }


    public void setJuly(boolean july)
    {
        this.july = july;
    }


    public boolean getAugust()
    {
        return august;
    }


    public void setAugust(boolean august)
    {
        this.august = august;
    }


    public boolean getSeptember()
    {
        return september;
    }


    public void setSeptember(boolean september)
    {
        this.september = september;
    }


    public boolean getOctober()
    {
        return october;
    }


    public void setOctober(boolean october)
    {
        this.october = october;
    }


    public boolean getNovember()
    {
        return november;
    }


    public void setNovember(boolean november)
    {
        this.november = november;
    }


    public boolean getDecember()
    {
        return december;
    }


    public void setDecember(boolean december)
    {
        this.december = december;
    }


    /**
     * Multi-line listing of the twelve flags only; unlike toDebugString it shows neither name,
     * type nor exclusive.
     */
    public String toString()
    {
        return "Month of Year Schedule:\n" +
                "  January, " + getJanuary() + "\n" +
                "  February, " + getFebruary() + "\n" +
                "  March, " + getMarch() + "\n" +
                "  April, " + getApril() + "\n" +
                "  May, " + getMay() + "\n" +
                "  June, " + getJune() + "\n" +
                "  July, " + getJuly() + "\n" +
                "  August, " + getAugust() + "\n" +
                "  September, " + getSeptember() + "\n" +
                "  October, " + getOctober() + "\n" +
                "  November, " + getNovember() + "\n" +
                "  December, " + getDecember();
    }

    /**
     * Only the month of time, read in zone tz, decides the result here; exclusive is applied
     * afterwards by isScheduleEffective.
     */
    protected boolean isEffective(long time, javax.baja.timezone.BTimeZone tz, long startTime, long endTime)
    {
        // The calendar uses the zone obtained by casting tz.tzSupport() to java.util.TimeZone. An
        // instant close to midnight at a month boundary therefore falls in whichever month that
        // zone's local date shows.
        Calendar cal = Calendar.getInstance((TimeZone) tz.tzSupport());
        cal.setTime(new Date(time));
        // Calendar.MONTH is zero-based: an instant on 15 March in zone tz gives 2, which selects
        // getMarch().
        switch (cal.get(Calendar.MONTH))
        {
            case 0:
                return getJanuary();
            case 1:
                return getFebruary();
            case 2:
                return getMarch();
            case 3:
                return getApril();
            case 4:
                return getMay();
            case 5:
                return getJune();
            case 6:
                return getJuly();
            case 7:
                return getAugust();
            case 8:
                return getSeptember();
            case 9:
                return getOctober();
            case 10:
                return getNovember();
            case 11:
                return getDecember();
            default:
                // Any month value outside 0 to 11 prints a message to standard output and counts
                // the schedule as effective.
                System.out.println("Shouldn't ever get here in MonthOfYearRateSchedule!");
                return true;
        }
    }

    public String toDebugString()
    {
        // Starts with RateSchedule's type, name and exclusive lines, then appends one indented
        // line per month.
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toDebugString());
        String tab = "\n          ";
        buffer.append(tab + "Jan: " + getJanuary());
        buffer.append(tab + "Feb: " + getFebruary());
        buffer.append(tab + "Mar: " + getMarch());
        buffer.append(tab + "Apr: " + getApril());
        buffer.append(tab + "May: " + getMay());
        buffer.append(tab + "Jun: " + getJune());
        buffer.append(tab + "Jul: " + getJuly());
        buffer.append(tab + "Aug: " + getAugust());
        buffer.append(tab + "Sep: " + getSeptember());
        buffer.append(tab + "Oct: " + getOctober());
        buffer.append(tab + "Nov: " + getNovember());
        buffer.append(tab + "Dec: " + getDecember());
        return buffer.toString();
    }

    public String getType()
    {
        return TYPE;
    }

    /**
     * Reads one XML child per call, and each recognised name sets one field. Children may
     * therefore arrive in any order, and a missing child leaves its field unchanged.
     */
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
            // exclusive is handled here because RateSchedule.addChildObject does nothing with any
            // child.
            if (xmlName.equals("exclusive"))
            {
                setExclusive((Boolean.valueOf(xmlValue)).booleanValue());
            }
            else
            if (xmlName.equals("january"))
            {
                // Boolean.valueOf gives true only for "true" in any letter case; any other text,
                // such as "yes" or "1", sets the month to false.
                setJanuary((Boolean.valueOf(xmlValue)).booleanValue());
            }
            else
            if (xmlName.equals("february"))
            {
               setFebruary((Boolean.valueOf(xmlValue)).booleanValue());
            }
            else
            if (xmlName.equals("march"))
            {
                setMarch((Boolean.valueOf(xmlValue)).booleanValue());
            }
            else
            if (xmlName.equals("april"))
            {
                setApril((Boolean.valueOf(xmlValue)).booleanValue());
            }
            else
            if (xmlName.equals("may"))
            {
                setMay((Boolean.valueOf(xmlValue)).booleanValue());
            }
            else
            if (xmlName.equals("june"))
            {
                setJune((Boolean.valueOf(xmlValue)).booleanValue());
            }
            else
            if (xmlName.equals("july"))
            {
                setJuly((Boolean.valueOf(xmlValue)).booleanValue());
            }
            else
            if (xmlName.equals("august"))
            {
                setAugust((Boolean.valueOf(xmlValue)).booleanValue());
            }
            else
            if (xmlName.equals("september"))
            {
                setSeptember((Boolean.valueOf(xmlValue)).booleanValue());
            }
            else
            if (xmlName.equals("october"))
            {
                setOctober((Boolean.valueOf(xmlValue)).booleanValue());
            }
            else
            if (xmlName.equals("november"))
            {
                setNovember((Boolean.valueOf(xmlValue)).booleanValue());
            }
            else
            if (xmlName.equals("december"))
            {
                setDecember((Boolean.valueOf(xmlValue)).booleanValue());
            }
            else
            {
                // Unrecognised simple children, including one named "name", go to
                // RateSchedule.addChildObject, whose body is empty.
                super.addChildObject(value);
            }
        }
        else
        {
            super.addChildObject(value);
        }
    }

    /**
     * Writes exclusive followed by the twelve months, thirteen children in all, under the names
     * that addChildObject matches. Reading these children back restores those thirteen values; the
     * name is not written.
     */
    public XmlSupport[] getChildObjects()
    {
        XmlSupport[] kids = new XmlSupport[13];
        kids[0] = new XmlSimple("exclusive", String.valueOf(getExclusive()));
        kids[1] = new XmlSimple("january", String.valueOf(getJanuary()));
        kids[2] = new XmlSimple("february", String.valueOf(getFebruary()));
        kids[3] = new XmlSimple("march", String.valueOf(getMarch()));
        kids[4] = new XmlSimple("april", String.valueOf(getApril()));
        kids[5] = new XmlSimple("may", String.valueOf(getMay()));
        kids[6] = new XmlSimple("june", String.valueOf(getJune()));
        kids[7] = new XmlSimple("july", String.valueOf(getJuly()));
        kids[8] = new XmlSimple("august", String.valueOf(getAugust()));
        kids[9] = new XmlSimple("september", String.valueOf(getSeptember()));
        kids[10] = new XmlSimple("october", String.valueOf(getOctober()));
        kids[11] = new XmlSimple("november", String.valueOf(getNovember()));
        kids[12] = new XmlSimple("december", String.valueOf(getDecember()));
        return kids;
    }

    public String encodeToString()
    {
        return null;
    }

    /**
     * Expects thirteen colon-separated booleans in the order exclusive, then January to December.
     * For example, a string beginning "true:false:true" sets exclusive true, January false and
     * February true.
     */
    public void decodeFromString(String str)
    {
        if (str == null)
        {
            return;
        }

        try
        {
            // StringTokenizer treats consecutive colons as one delimiter and skips empty fields,
            // so "true::false" yields two tokens and every later value shifts one position
            // earlier.
            StringTokenizer tokenizer = new StringTokenizer(str, ":");

            // If the string holds fewer than thirteen tokens, nextToken throws
            // NoSuchElementException and the empty catch ends decoding. Fields set before that
            // point keep their new values.
            setExclusive((Boolean.valueOf(tokenizer.nextToken())).booleanValue());
            setJanuary((Boolean.valueOf(tokenizer.nextToken())).booleanValue());
            setFebruary((Boolean.valueOf(tokenizer.nextToken())).booleanValue());
            setMarch((Boolean.valueOf(tokenizer.nextToken())).booleanValue());
            setApril((Boolean.valueOf(tokenizer.nextToken())).booleanValue());
            setMay((Boolean.valueOf(tokenizer.nextToken())).booleanValue());
            setJune((Boolean.valueOf(tokenizer.nextToken())).booleanValue());
            setJuly((Boolean.valueOf(tokenizer.nextToken())).booleanValue());
            setAugust((Boolean.valueOf(tokenizer.nextToken())).booleanValue());
            setSeptember((Boolean.valueOf(tokenizer.nextToken())).booleanValue());
            setOctober((Boolean.valueOf(tokenizer.nextToken())).booleanValue());
            setNovember((Boolean.valueOf(tokenizer.nextToken())).booleanValue());
            setDecember((Boolean.valueOf(tokenizer.nextToken())).booleanValue());
        }
        catch (Exception e)
        {
        }
    }
}

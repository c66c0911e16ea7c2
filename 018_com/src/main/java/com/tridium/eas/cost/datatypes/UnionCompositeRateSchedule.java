/*
 * Combines the child schedules from getRateSchedules by union: the composite is effective at an
 * instant when any child reports itself effective. Each child is evaluated at the same instant,
 * zone and range.
 */
package com.tridium.eas.cost.datatypes;

public class UnionCompositeRateSchedule extends CompositeRateSchedule
{

    public static String TYPE = "UnionCompositeRateSchedule";

    public UnionCompositeRateSchedule()
    {
        super();
    }


    public UnionCompositeRateSchedule(String name)
    {
        super(name);
    }


    public Object newCopy()
    {
        return copyParameters(new UnionCompositeRateSchedule());
    }


    /**
     * Effective if any child schedule is effective; with no child schedules it is always effective.
     */
    protected boolean isEffective(long time, javax.baja.timezone.BTimeZone tz, long startTime, long endTime)
    {
        RateSchedule[] scheduleList = getRateSchedules();

        if (scheduleList != null && scheduleList.length > 0)
        {
            for (int i = 0; i < scheduleList.length; i++)
            {
                // Each child is asked through isScheduleEffective, so a child's own exclusive flag
                // inverts its answer before it counts. The loop stops at the first effective
                // child.
                if (scheduleList[i].isScheduleEffective(time, tz, startTime, endTime))
                    return true;
            }

            return false;
        }
        else
            return true;
    }

    public String getType()
    {
        return TYPE;
    }
}

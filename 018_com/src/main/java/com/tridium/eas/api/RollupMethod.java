package com.tridium.eas.api;

public class RollupMethod
{
    // ************************************************************************
// Static Definitions
// ************************************************************************

    public static final int MINMAX_MEAN_ID = 0;
    public static final int SUM_ID         = 1;
    public static final int MAX_ID         = 2;
    public static final int MIN_ID         = 3;
    public static final int AVG_ID         = 4;
    public static final int STDDEV_ID      = 5;
    public static final int INTEGRAL_ID    = 6;
    public static final int COUNT_ID       = 7;
    public static final int BINARY_ID      = 8;

    public static RollupMethod MINMAX_MEAN = new RollupMethod(MINMAX_MEAN_ID);
    public static RollupMethod SUM         = new RollupMethod(SUM_ID);
    public static RollupMethod MAX         = new RollupMethod(MAX_ID);
    public static RollupMethod MIN         = new RollupMethod(MIN_ID);
    public static RollupMethod AVG         = new RollupMethod(AVG_ID);
    public static RollupMethod STDDEV      = new RollupMethod(STDDEV_ID);
    public static RollupMethod INTEGRAL    = new RollupMethod(INTEGRAL_ID);
    public static RollupMethod COUNT       = new RollupMethod(COUNT_ID);
    public static RollupMethod BINARY      = new RollupMethod(BINARY_ID);

    /**
     * The array order must match the ID constants, because getById and getByRcSubType look methods
     * up by array position. Reordering or inserting an entry silently maps IDs to the wrong
     * method.
     */
    private static RollupMethod[] allMethods = new RollupMethod[]{ MINMAX_MEAN,
                                                                   SUM,
                                                                   MAX,
                                                                   MIN,
                                                                   AVG,
                                                                   STDDEV,
                                                                   INTEGRAL,
                                                                   COUNT,
                                                                   BINARY };



    // ************************************************************************
// Constructors
// ************************************************************************
    private int methoId;

    public RollupMethod(int id)
    {
        methoId = id;
    }



    // ************************************************************************
// Misc Methods
// ************************************************************************
    public boolean equals(int id)
    {
        return (methoId == id);
    }

    /**
     * An argument that is not a RollupMethod falls back to identity comparison. Two RollupMethods
     * are equal when their IDs match, even if they are different instances.
     */
    public boolean equals(Object o)
    {
        if(o instanceof RollupMethod == false)
            return super.equals(o);

        return (methoId == ((RollupMethod)o).methoId);
    }

    public int getId()
    {
        return methoId;
    }

    /**
     * The static constants are shared instances. Calling setId on one of them changes what that
     * constant means for every caller.
     */
    public void setId(int id)
    {
        methoId = id;
    }

    /**
     * Returns true if this RollupMethod is one for which you can perform additive rollups to larger intervals,
     * false otherwise.  For instance, a SUM method is additive: the SUM of the SUM's for smaller intervals will be
     * the same as if you summed the underlying data for a larger period.  On the other hand, MIN, MAX, etc. are not
     * additive.
     *
     * @return
     */
    public boolean isAdditive()
    {
        // Only SUM is additive; every other method is not.
        switch(getId())
        {
            case SUM_ID:
                return true;
            case AVG_ID:
                return false;
            default:
                return false;
        }
    }

    /**
     * Returns an appropriate default RollupMethod for the specified RcSubtype;
     *
     * @param sub
     * @return
     */
    public static RollupMethod getByRcSubType(RcSubtype sub)
    {
        int index;

        // For CONSUMPTION (i.e. energy) there is a useful sum:
            if(sub.getCode() == RcSubtype.CONSUMPTION.getCode()
            || sub.getCode() == RcSubtype.APPARENT_ENERGY.getCode()
            || sub.getCode() == RcSubtype.REACTIVE_ENERGY.getCode())
            index = 1;
        // For DEMAND (i.e. power), the sum is not useful and the maximum is used instead:
        else if(sub.getCode() == RcSubtype.DEMAND.getCode()
               || sub.getCode() == RcSubtype.APPARENT_POWER.getCode()
               || sub.getCode() == RcSubtype.REACTIVE_POWER.getCode())
            index = 2;
        else
            index = 4;



        // Position 1 is SUM, 2 is MAX and 4 is AVG. The shared static instance is returned, not a
        // new object.
        return allMethods[index];
    }

    /**
     * Returns the RollupMethod associated with the specified ID.
     *
     * @param id
     * @return
     */
    public static RollupMethod getById(int id)
    {
        // There is no range check. An id outside 0..8 throws ArrayIndexOutOfBoundsException.
        return allMethods[id];
    }
}

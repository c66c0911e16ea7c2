package com.tridium.eas.api;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Access protected facility
 *
 */
public class Site
extends Group
implements EasProtected
{


// ************************************************************************
// Meters
// ************************************************************************
    /**
     * Implements EasProtected method
     *
     * @return
     */
    public int getProtectedType()
    {
        return 0;
    }

    /**
     * Implements EasProtected method
     *
     * @return
     */
    public String getProtectedIdentifier()
    {
        return String.valueOf(getId());
    }

// ************************************************************************
// Support methods
// ************************************************************************
    /**
     * Returns all sites in this Site's session
     * @return
     */
    public Group[] getGroups()
    {
        // 'P' is the group type code for sites; createSite uses the same code.
        return getGroups('P', session);
    }

    /**
     * Returns all sites in the specified session
     * @param session
     * @return
     */
    public static Group[] getGroups(EasSession session)
    {
        return getGroups('P', session);
    }

    /**
     * Creates a Site in the specified session and returns it.  Does not support descriptions.  To
     * specify a description, see {@link #createSite(String, String, EasSession)} below.
     *
     * @param name Name of the Site
     * @return
     */
    public static Group createSite(String name, EasSession session) throws EasException
    {
        return create(name, "", 'P', session);
    }

    /**
     * Creates a Site in the specified session and returns it.  The difference between this an {@link #createSite(String, EasSession)}
     * is that this method supports descriptions.
     *
     * @param name Name of the Site
     * @param description Description of the site.  A description of "" (the empty string) or null will result in no description.
     * @return
     */
    public static Group createSite(String name, String description, EasSession session) throws EasException
    {
        return create(name, description, 'P', session);
    }

    /**
     * Returns the Site with the specified ID in the specified session.
     * @param id
     * @param session
     * @return
     */
    public static Site getSite(int id, EasSession session) throws EasException
    {
        if(session == null)
            session = Manager.get();

	    // A null session falls back to Manager.get(). The new Site only serves as a lookup key,
	    // and the session's result is cast to Site.
	    return (Site)session.get(new Site(id, session));
    }

    public int getType()
    {
        return 80;
	}

    public void remove() throws EasException
    {
        // Meters are loaded first so that meters still only in the store are removed too.
        loadMeters(false);

        Enumeration mtrStat = meters.elements();
        while(mtrStat.hasMoreElements())
        {
            MeterStatus mStat = (MeterStatus)mtrStat.nextElement();
            // Each meter is removed and then detached from this site before the group itself is
            // removed.
            mStat.meter.remove();
            remMeter(mStat.meter);
        }

        // Owned data points are not loaded here, so only those already in the map are erased.
        Enumeration dps = ownedDataPoints.elements();
        while(dps.hasMoreElements())
        {
            DpStatus dpStat = (DpStatus)dps.nextElement();
            dpStat.dp.erase();
            remOwnedDataPoint(dpStat.dp);
        }

        super.remove();
    }

// ************************************************************************
// Persistence
// ************************************************************************

    public void save() throws EasException
    {
        super.save();
        // With -1 every flag bit is set, so do_save persists both meters (8) and data points (4).
        do_save(-1, true);
    }

// ************************************************************************
// Meter Methods
// ************************************************************************

    private static class MeterStatus
    extends PStatus
    {
        public MeterStatus(Site site, Meter meter)
        {
            this.site = site;
            this.meter = meter;
        }
        private final Site site;
        public Meter meter;
    }

    private static class DpStatus
    extends PStatus
    {
        public DpStatus(Site site, DataPoint dp)
        {
            this.site = site;
            this.dp = dp;
        }

        private final Site site;
        public DataPoint dp;
    }

    /**
     * Meters and owned data points are keyed by the object itself. The status objects record
     * pending inserts and removals until save. The counts exclude entries flagged as removed.
     */
    private Hashtable meters = new Hashtable();

    private boolean metersLoaded = false;

    private int metersCount = 0;

    private Hashtable ownedDataPoints = new Hashtable();

    private boolean ownedDataPointsLoaded = false;

    private int ownedDataPointCount = 0;

    private PStatus status = new PStatus();

    /**
     * Loads all Meters associated with this Site
     * @param force
     * @throws EasException
     */
    public void loadMeters(boolean force) throws EasException
    {
        // A forced reload clears the map, which discards any pending inserted or removed state not
        // yet saved.
        if(force || metersLoaded == false)
        {
            if(!isInitialized())
                throw new EasException("can't load uninitialized site");

            Vector mtrBuf = session.getMeterExec().getSiteMeters(this);
            metersCount = mtrBuf.size();
            meters.clear();
            for(int i=0; i < metersCount; i++)
            {
                Meter meter = (Meter)mtrBuf.elementAt(i);
                // The force flag is passed on, so a forced reload also reloads each meter.
                meter.load(force);
                meters.put(meter, new MeterStatus(this, meter));
            }

            metersLoaded = true;
        }
    }

    /**
     * Adds the specified Meter to this Site
     * @param meter
     * @throws EasException
     */
    public void addMeter(Meter meter) throws EasException
    {
        // The meter is detached from its previous site first, so it is listed under at most one
        // site.
        Site oldSite = meter.getSite();
        if(oldSite != null && oldSite.getId() != getId())
            oldSite.remMeter(meter);

        loadMeters(false);
        boolean siteChanged = false;
        MeterStatus ms = (MeterStatus)meters.get(meter);

        // A meter not yet listed is marked inserted. Re-adding a removed meter only clears the
        // flag. Adding a meter that is already present changes nothing and does not call setSite.
        if(ms == null)
        {
            ms = new MeterStatus(this, meter);
            ms.setInserted(true);
            meters.put(meter, ms);
            metersCount += 1;
            siteChanged = true;
        }
        else
        {
            if(ms.isRemoved())
            {
                ms.setRemoved(false);
                metersCount += 1;
                siteChanged = true;
            }
        }

        if(siteChanged)
        {
            meter.setSite(this);
        }
    }

    /**
     * Removes the specified meter from this Site's meter list.
     * @param meter
     * @throws EasException
     */
    public void remMeter(Meter meter) throws EasException
    {
        loadMeters(false);
        boolean siteChanged = false;
        MeterStatus ms = (MeterStatus)meters.get(meter);
        if(ms != null)
        {
            // An entry that was inserted and never saved is dropped outright. A persisted entry
            // stays flagged as removed until save writes it out. Removing it again is a no-op.
            if(ms.isInserted())
            {
                meters.remove(meter);
                metersCount -= 1;
                siteChanged = true;
            }
            else if(!ms.isRemoved())
            {
                ms.setRemoved(true);
                metersCount -= 1;
                siteChanged = true;
            }
        }

        if(siteChanged)
        {
            meter.setSite(null);
        }
    }

    /**
     * Returns this Site's Meters
     * @return
     * @throws EasException
     */
    public Meter[] getMeters() throws EasException
    {
        loadMeters(false);
        // The array is sized by metersCount. This relies on the count equalling the number of
        // entries not flagged as removed.
        Meter mtrs[] = new Meter[metersCount];
        int pos = 0;
        Enumeration enumeration =  meters.elements();
        while(enumeration.hasMoreElements())
        {
            MeterStatus ms = (MeterStatus)enumeration.nextElement();
            if(!ms.isRemoved())
                mtrs[pos++] = ms.meter;
        }

        return mtrs;
    }

    /**
     * Returns the number of Meters associated with this Site;
     *
     * @return
     * @throws EasException
     */
    public int getMetersCount() throws EasException
    {
        loadMeters(false);
        return metersCount;
    }

    /**
     * Persists selected parts of this Site.  In addition to persisting its own information,
     * it saves its owned Meters and DataPoints according to the specified save flags.
     *
     * @param flags
     * @param recurse
     * @throws EasException
     */
    public void save(int flags, boolean recurse) throws EasException
    {
        // Bit 1 is always forced on before the group save.
        flags |= 1;
        super.save(flags, recurse);
        do_save(flags, recurse);
    }

    /**
     * Does the saving of owned Meters and DataPoints to the database
     * @param flags
     * @param recurse
     * @throws EasException
     */
    private void do_save(int flags, boolean recurse) throws EasException
    {
        // Persist those Meters that need it
        if((flags & 8) != 0)
        {
            // Removed meters are saved and then dropped from the map. Inserted meters are saved
            // and marked current. Unchanged meters are skipped.
            Enumeration mtrStat = meters.elements();
            while(mtrStat.hasMoreElements())
            {
                MeterStatus mStat = (MeterStatus)mtrStat.nextElement();
                if(mStat.isRemoved())
                {
                    mStat.meter.save();
                    meters.remove(mStat.meter);
                }
                else if(mStat.isInserted())
                {
                    mStat.meter.save();
                    mStat.setCurrent();
                }
            }
        }

        // Persist those DataPoints that need it
        if((flags & 4) != 0)
        {
            // This follows the same rules as meters, under flag bit 4.
            Enumeration dps = ownedDataPoints.elements();
            while(dps.hasMoreElements())
            {
                DpStatus dpStat = (DpStatus)dps.nextElement();
                if(dpStat.isRemoved())
                {
                    dpStat.dp.save();
                    ownedDataPoints.remove(dpStat.dp);
                }
                else if(dpStat.isInserted())
                {
                    dpStat.dp.save();
                    dpStat.setCurrent();
                }
            }
        }
    }


// ************************************************************************
// Constructors
// ************************************************************************

    protected Site(int id, EasSession session)
    {
        super(id, session);
    }

    /*package*/ Site(int id, String name, String description, char type, boolean isInserted, boolean isModified, EasSession session)
    {
        super(id, name, description, type, isInserted, isModified, session);
    }

    /**
     * Adds the specified DataPoint to this Site's list of owned DataPoints
     * @param dp
     * @throws EasException
     */
    public void addOwnedDataPoint(DataPoint dp) throws EasException
    {
        Site oldSite = dp.getSite();
        if(oldSite != null && oldSite.getId() != getId())
            oldSite.remOwnedDataPoint(dp, false);

        loadOwnedDataPoints(false);
        boolean siteChanged = false;
        DpStatus dpStatus = (DpStatus)ownedDataPoints.get(dp);

        if(dpStatus == null)
        {
            dpStatus = new DpStatus(this, dp);
            dpStatus.setInserted(true);
            ownedDataPoints.put(dp, dpStatus);
            ownedDataPointCount += 1;
            siteChanged = true;
        }
        else
        {
            if(dpStatus.isRemoved())
            {
                dpStatus.setRemoved(false);
                ownedDataPointCount += 1;
                siteChanged = true;
            }
        }

        if(siteChanged)
        {
            dp.setSite(this);
        }
    }

    /**
     * Removes and un-initalizes the specified DataPoint from this Site's list of owned DataPoints.
     *
     * @param dp
     * @throws EasException
     */
    public void remOwnedDataPoint(DataPoint dp) throws EasException
    {
        remOwnedDataPoint(dp, true);
    }

    private void remOwnedDataPoint(DataPoint dp, boolean erase) throws EasException
    {
        loadOwnedDataPoints(false);
        boolean siteChanged = false;
        DpStatus dpStatus = (DpStatus)ownedDataPoints.get(dp);
        if(dpStatus != null)
        {
            if(dpStatus.isInserted())
            {
                ownedDataPoints.remove(dp);
                ownedDataPointCount -= 1;
                siteChanged = true;
            }
            else if(!dpStatus.isRemoved())
            {
                dpStatus.setRemoved(true);
                ownedDataPointCount -= 1;
                siteChanged = true;
            }
        }

        if(siteChanged)
        {
            dp.setSite(null);
            // Unlike remMeter, removing an owned data point also erases it.
            if(erase)
                dp.erase();
        }
    }

    /**
     * Creates a DataPoint owned by this Site, using "square foot" as the conversion type
     * and 0 as the normalization value.
     *
     * @param name
     * @param description
     * @param type
     * @param rcType
     * @param rcSubtype
     * @param location
     * @param scheduled
     * @param extendedType
     * @param unitSymbol
     * @return
     * @throws EasException
     */
    public DataPoint createOwnedDataPoint(String name, String description, String type,
                                          int rcType, int rcSubtype, int location,
                                          boolean scheduled, String extendedType, String unitSymbol) throws EasException
    {
        return createOwnedDataPoint(name, description, type, rcType, rcSubtype, location, scheduled, extendedType, unitSymbol, "square foot", 0);
    }

    public DataPoint createOwnedDataPoint(String name, String description, String type,
                                          int rcType, int rcSubtype, int location,
                                          boolean scheduled, String extendedType, String unitSymbol,
                                          String conversType, double norm) throws EasException
    {
        // No meter and no invert date format are passed.
        DataPoint ret = createOwnedDataPoint(name, description, type, rcType, rcSubtype, location, scheduled, extendedType, unitSymbol, null, conversType, norm, null);

        return ret;
    }

    public DataPoint createOwnedDataPoint(String name, String description, String type,
                                          int rcType, int rcSubtype, int location,
                                          boolean scheduled, String extendedType, String unitSymbol,
                                          Meter meter, String conversType, double norm, String invertDateFormat) throws EasException
    {
        DataPoint ret = DataPoint.create(name, description, type, rcType,
                                         rcSubtype, location, scheduled,
                                         extendedType, unitSymbol, this, meter,
                                         conversType, norm, invertDateFormat);
        // The new point is registered as owned, which also sets its site and counts it as a
        // pending insert.
        addOwnedDataPoint(ret);

        return ret;
    }

    /**
     * Returns the DataPoints owned by this Site that have not been removed.
     *
     * @return
     * @throws EasException
     */
    public DataPoint[] getOwnedDataPoints() throws EasException
    {
        loadOwnedDataPoints(false);
        DataPoint dps[] = new DataPoint[ownedDataPointCount];
        int pos = 0;
        Enumeration enumeration =  ownedDataPoints.elements();
        while(enumeration.hasMoreElements())
        {
            DpStatus dpStatus = (DpStatus)enumeration.nextElement();
            if(!dpStatus.isRemoved())
                dps[pos++] = dpStatus.dp;
        }

        return dps;
    }

    /**
     * Loads all DataPoints owned by this Site
     * @param force
     * @throws EasException
     */
    public void loadOwnedDataPoints(boolean force) throws EasException
    {
        if(force || ownedDataPointsLoaded == false)
        {
            if(!isInitialized())
                throw new EasException("can't load uninitialized site");

            // A forced reload clears pending inserted or removed states, just as loadMeters does.
            Vector dpBuf = session.getDataPointExec().getDataPoints(this);
            ownedDataPointCount = dpBuf.size();
            ownedDataPoints.clear();
            for(int i=0; i < ownedDataPointCount; i++)
            {
                DataPoint dp = (DataPoint)dpBuf.elementAt(i);
                dp.load(force);
                ownedDataPoints.put(dp, new DpStatus(this, dp));
            }

            ownedDataPointsLoaded = true;
        }
    }
}

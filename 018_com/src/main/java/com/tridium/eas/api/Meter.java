package com.tridium.eas.api;

import com.tridium.eas.util.Alg;
import com.tridium.eas.util.Comparator;

import java.util.Vector;

import javax.baja.units.BUnit;

/**
 * Meter Instances are identified by (possibly temporary) id, has a name,
 * description, a site reference, and zero or more data points
 */
public class Meter extends EasObject implements EasProtected {
    // Fields
    private Vector datapoints = new Vector(0);
    /**
     * Counts data points not marked removed, and is kept in step with datapoints by add and
     * remove, so getDataPoints can size its array from it.
     */
    private int datapointsCount = 0;
    private boolean datapointsLoaded = false;

    private String name;
    private String descr;
    private int rcType;
    private boolean main;
    private String floorarea_vunit = "square foot";
    private double floorarea_value = 0.0;
    /**
     * Cached result of looking up floorarea_vunit; every path that changes the unit name sets this
     * to null so it is looked up again on next read.
     */
    private BUnit floorarea_unit = BUnit.getUnit("square foot");
    private Site site_ref = null;
    private int site_id = -1;



    /**
     * Gets the Meter object with specified Id.   Tries to find the object
     * first in the cache, then in the data base.
     */
    public static Meter get(long id, EasSession session) {
        // The long id is narrowed with a plain cast; values outside int range wrap silently.
        return get((int) id, session);
    }

    /**
     * Gets the Meter object with specified Id.   Tries to find the object
     * first in the cache, then in the data base.
     */
    public static Meter get(int id, EasSession session) {
        if (session == null) {
            session = Manager.get();
        }
        // The session returns its cached instance for this id if it has one, so the new shell may
        // be thrown away.
        return (Meter)session.get(new Meter(id, session));
    }

    /**
     * Gets the Meter object by it's Id, creating or initializing
     * the object if necessary.
     */
    public static Meter get(int id, String name, String descr,
            int rc_type, boolean is_main, int site, String floorarea_vunit,
            double floorarea_value, boolean fields_set, EasSession session) {
        if (session == null) {
            session = Manager.get();
        }
        Meter t = new Meter(id, name, descr, rc_type, is_main, site, floorarea_vunit, floorarea_value,
                 fields_set, session);
        Meter res = (Meter)session.get(t);
        // The session already held an instance, so the fresh values are copied into it; this keeps
        // one shared object per id while refreshing its data.
        if (fields_set && res != t) {
            res.name = name;
            res.descr = descr;
            res.rcType = rc_type;
            res.main = is_main;
            // Only the id is known here, so the cached Site is cleared and resolved lazily by
            // getSite.
            res.site_ref = null;
            res.site_id = site;
            res.floorarea_vunit = floorarea_vunit;
            res.floorarea_value = floorarea_value;
            res.floorarea_unit = null;
            res.status.setOutofdate(false);
        }
        return res;
    }

    /**
     * Gets the Meter object by it's Id, creating or initializing
     * the object if necessary.
     */
    public static Meter get(int id, String name, String descr,
            int rc_type, boolean is_main, Site site, String floorarea_vunit,
            double floorarea_value, boolean fields_set) {
        Meter t = new Meter(id, name, descr, rc_type, is_main, site, floorarea_vunit, floorarea_value,
                 fields_set);

        // A -1 id means a temporary meter; it is returned without being registered in the session
        // cache.
        if (id == -1) {
            return t;
        }

        Meter res = (Meter)site.getSession().get(t);
        if (fields_set && res != t) {
            res.name = name;
            res.descr = descr;
            res.rcType = rc_type;
            res.main = is_main;
            res.site_ref = site;
            res.site_id = site == null ? -1 : site.getId();
            res.floorarea_vunit = floorarea_vunit;
            res.floorarea_value = floorarea_value;
            res.floorarea_unit = null;
            // Always false here, since this branch runs only when fields_set is true.
            res.status.setOutofdate(!fields_set);
        }
        return res;
    }

    /**
     * Creates a new Meter and adds it to the site; it is written to
     * the database on save.
     * @param site  A site that contains a new Meter.
     * @param name  A name for the new meter.
     * @param descr A description for the new meter.
     * @param rcType A meter type obtained from the meter type handler.
     * @param isMain A boolean value telling whether new meter is main or not.
     * @throws EasException
     */
    public static Meter create(String name, String descr,
            int rcType, boolean isMain, Site site, String floorarea_vunit,
            double floorarea_value) throws EasException {
        EasSession sess = site.getSession();
        // The new id comes from the session; save() later replaces it with the id returned by the
        // database create.
        int new_id = sess.getNewId();
        Meter m = new Meter(new_id, name, descr, rcType, isMain, site, floorarea_vunit, floorarea_value, true);
        // setInserted(true) also clears outofdate, so load() will not try to read this unsaved
        // meter from the database.
        m.status.setInserted(true);
        // The meter is added to the site before it is registered in the session.
        site.addMeter(m);
        return (Meter)sess.get(m);
    }

    /*****************************
    ** licensing methods
    *****************************/

    // a utility method to retrieve the number of open eas meter point informations checked out
    public static final int getAvailableLicensedMeterCount(EasSession session) {
        if (session == null) {
            session = Manager.get();
        }
        return session.getMeterExec().getAvailableLicensedMeterCount();
    }

    /*****************************
     ** eas e2 licensing methods
     *****************************/
    // a utility method to retrieve whether Eas E2 component licensing is checked out
    public static final boolean isEasE2Licensed(EasSession session) {
        if (session == null) {
            session = Manager.get();
        }
        return session.getMeterExec().isEasE2Licensed();
    }

    /*****************************
     ** eas cost licensing methods
     *****************************/
    // a utility method to retrieve whether Eas Cost component licensing is checked out
    public static final boolean isEasCostLicensed(EasSession session) {
        if (session == null) {
            session = Manager.get();
        }
        return session.getMeterExec().isEasCostLicensed();
    }
    
    /*****************************
    ** report licensing methods
    *****************************/
   // a utility method to retrieve whether a report component licensing is checked out
    public static final boolean isReportLicensed(EasSession session, String report){
       if (session == null) {
          session = Manager.get();
       }
       return session.getMeterExec().isReportLicensed(report);
    }

    public static boolean isCustomRateComponentUnlocked(EasSession session,
            String customClassName){
        if (session == null) {
            session = Manager.get();
        }
        return session.getMeterExec().isCustomRateComponentUnlocked(customClassName);
    }

    /**
     * EasProtected method to identify the object type.
     */
    public int getProtectedType() {
        // Type code 1 identifies meters in EasProtected.
        return 1;
    }

    /**
     * EasProtected method to identify the object to users.
     */
    public String getProtectedIdentifier() {
        return String.valueOf(getId());
    }

    public void remove() throws EasException {
        // Fields such as the site id must be current before the meter is detached from its site.
        load(false);
        if (getSite() != null) {
            getSite().remMeter(this);
        }

        loadDataPoints(false);
        for (int i = 0; i < datapoints.size(); i++) {
             // Each data point is detached and erased; the meter itself is only marked removed and
             // is deleted from storage on save with bit 8.
             DataPoint dp = ((Dp)datapoints.elementAt(i)).id;
             dp.setMeter(null);
             dp.erase();
        }
        status.setRemoved(true);
    }

    /**
     * Synchronizes this object with the database; loads data
     * if it has been changed. Can not be applied for new
     * or modfied objects.
     */
    public void load() throws EasException {
        this.load(false);
    }

    /**
     * Synchronizes this object with the database; loads data
     * if it has been changed, or if force==true. Can not be
     * applied to new or modfied objects.
     */
    public void load(boolean force) throws EasException {
        if (isTemporary()) {
            return;
        }

        // A reload happens only when forced or when the object is marked out of date; the first
        // case throws away local changes.
        if (force || status.isOutofdate()) {
            if (!force && status.isModified()) {
                // local changes would conflict with the database data
                throw new EasException("merge not supported");
            }

            Meter res = session.getMeterExec().load(id);
            if (res == null) {
                throw new EasException("object doesn't exist in the database");
            }
            // If the session hands back this same instance, its fields were already set during
            // loading and need no copy.
            if (res != this) {
                name = res.name;
                descr = res.descr;
                rcType = res.rcType;
                main = res.main;
                site_ref = res.site_ref;
                site_id = res.site_id;
                floorarea_vunit=res.floorarea_vunit;
                floorarea_value=res.floorarea_value;
                floorarea_unit=res.floorarea_unit;
            }
            status.setOutofdate(false);
        }
    }

    /**
     * Loads the Meter object from the database
     */
    public EasObject loadFromDb() {
        return session.getMeterExec().load(id);
    }

    public String toString() {
        try {
			// Any load failure is printed and yields null rather than propagating from toString.
			return getName();
		} catch (EasException e) {
			e.printStackTrace();
			return null;
		}
    }

    public RcType getRcTypeObj() throws EasException {
        return RcType.getByCode(getRcType());
    }

    public int getRcType() throws EasException {
        load();
        return rcType;
    }

    public void setRcType(RcType rcType) throws EasException {
        setRcType(rcType.getCode());
    }

    public void setRcType(int rcType) throws EasException {
        load();

        if (this.rcType == rcType) {
            return; // no changes
        }
        this.rcType = rcType;
        status.setModified(true);
    }

    public boolean isMain() throws EasException {
        load();
        return main;
    }

    public void setMain(boolean newIsMain) throws EasException {
        load();

        if (this.main == newIsMain) {
            return; // no changes
        }
        this.main = newIsMain;
        status.setModified(true);
    }

    public String getName() throws EasException {
        load();
        return name;
    }

    public void setName(String name) throws EasException {
        // will cause load if necessary
        load();

        // Throws NullPointerException if the current name is null.
        if (this.name.equals(name)) {
            return; // no changes
        }
        this.name = name;
        status.setModified(true);
    }

    public String getDescr() throws EasException {
        load();
        return descr;
    }

    public void setDescr(String descr) throws EasException {
        load();

        if (this.descr.equals(descr)) {
            return; // no changes
        }
        this.descr = descr;
        status.setModified(true);
    }

    public String getFloorAreaVUnit() throws EasException {
        load();
        return floorarea_vunit;
    }

    public void setFloorAreaVUnit(String unit) throws EasException {
        load();

        // Compares references, not contents; an equal but different string is still treated as a
        // change.
        if (floorarea_vunit == unit) {
            return; // no changes
        }

        floorarea_unit = null;
        floorarea_vunit = unit;
        status.setModified(true);
    }

    public double getFloorAreaValue() throws EasException {
        load();
        return floorarea_value;
    }

    public void setFloorAreaValue(double area) throws EasException {
        load();

        if (floorarea_value == area) {
            return; // no changes
        }

        floorarea_value = area;
        status.setModified(true);
    }


    public BUnit getFloorAreaUnit() throws EasException {
        load();
        if (floorarea_unit == null) {
            floorarea_unit = BUnit.getUnit(getFloorAreaVUnit());
        }

        return floorarea_unit;
    }

    public void setFloorAreaUnit(BUnit unit) throws EasException {
        if (unit == null) {
            // A null unit is stored as the literal text "null".
            setFloorAreaVUnit("null");
        }
        else {
            setFloorAreaVUnit(unit.getUnitName());
        }
        // Set after setFloorAreaVUnit, which clears floorarea_unit, so the given object is kept as
        // the cached unit.
        floorarea_unit = unit;
    }

    public Site getSite() throws EasException {
        load();
        if (site_ref != null) {
            return site_ref;
        }

        // -1 means no site; otherwise the Site is fetched once and cached in site_ref.
        if (site_id != -1) {
            site_ref = (Site)Site.get(site_id, session);
        }
        return site_ref;
    }

    public int getSiteId() throws EasException {
        load();
        // Prefers the live Site's id so a site whose id changed on save is reported correctly.
        return site_ref != null ? site_ref.getId() : site_id;
    }

    public void setSite(Site site) throws EasException {
        load();
        Site old_site = getSite();
        // Compares references, so a different instance for the same site still counts as a change.
        if (old_site == site) { // also catches null == null
            return; // no changes
        }
        if (site == null) { // no site; removing this meter from its old site
            // old_site cannot be null here, since null == null returned above.
            old_site.remMeter(this);
        }
        else { // set Site for meter
            site.addMeter(this);
        }
        setSiteField(site);
        status.setModified(true);
    }

    /* =========================================
     * Relationship management for the data points
     */

    public int getDataPointsCount() throws EasException {
        loadDataPoints(false);
        return datapointsCount;
    }

    /**
     * Loads The List of Dp
     */
    public void loadDataPoints(boolean force) throws EasException {
        if (force || !datapointsLoaded) {
            // An uninitialized meter throws rather than returning an empty list.
            if (isInitialized()) {
                if (getSite() == null) {
                    return;
                }
                // Data points are found by scanning all points owned by the site and matching on
                // meter id, not by a meter query.
                DataPoint[] dps = getSite().getOwnedDataPoints();
                datapointsCount = 0;
                // Reloading drops any pending inserted or removed markers held in the list.
                datapoints.setSize(0);
                for (int i = 0; i < dps.length; i++) {
                    // Matches on id rather than identity, so another instance of this meter still
                    // counts.
                    if (dps[i].getMeter()!=null && dps[i].getMeter().getId() == this.getId()) {                                       
                        datapoints.addElement(new Dp(this, dps[i]));
                        datapointsCount++;
                    }
                }
                datapointsLoaded = true;
            }
            else {
                throw new EasException("can't load uninitialized meter");
            }
        }
    }
    /*
    ** warning:
    ** changes to the Meter as a result of calling the addDataPoint
    ** method are not immediately persisted
    */
    public void addDataPoint(DataPoint dp) throws EasException {
		//get the current parent of the dp
    	Meter oldMeter = dp.getMeter();
		//if that parent exists and is not current (applied) Meter, then remove that dp child from that parent
		if (oldMeter != null && oldMeter.getId() != this.getId()) {
			// The point is detached from its previous meter first, so it belongs to at most one
			// meter at a time.
			oldMeter.remDataPoint(dp);
		}
    	loadDataPoints(false);
    	boolean changed=false;//change flag
        Dp r_dp = (Dp) Alg.find(datapoints, dp, new DpCmp());
        if (r_dp == null) {
            r_dp = new Dp(this, dp);
            r_dp.setInserted(true);
            datapoints.addElement(r_dp);
            datapointsCount++;
            changed=true;
        }
        else if ( r_dp.isRemoved()) { // not possible, but...
            r_dp.setRemoved(false);
            datapointsCount++;
            changed=true;
        }
        if(changed){
        	dp.setMeter(this);
        }
    }
    /*
    ** warning:
    ** changes to the Meter as a result of calling the remDataPoint
    ** method are not immediately persisted
    */
    public void remDataPoint(DataPoint dp) throws EasException {
       loadDataPoints(false);
       boolean changed=false;
       Dp dp_dp = (Dp) Alg.find(datapoints, dp, new DpCmp());
       if (dp_dp != null) {
          // An entry added since the last save is dropped outright, since the database never saw
          // it.
          if (dp_dp.isInserted()) { // optimizing...
             datapoints.removeElement(dp_dp);
             datapointsCount--;
             changed=true;
          }
          else if (!dp_dp.isRemoved()) {
             // A persisted entry is only marked, so save() can flush the removal and then prune
             // it.
             dp_dp.setRemoved(true);
             datapointsCount--;
             changed=true;
          }
       }
       if(changed){
       	dp.setMeter(null);
       }
    }

    public DataPoint[] getDataPoints() throws EasException {
    	loadDataPoints(false);
    	// The array is sized from datapointsCount, which must match the number of entries not
    	// marked removed, or this overflows or leaves null slots.
    	DataPoint[] res = new DataPoint[datapointsCount];
        int n = 0;
        for (int i = 0; i < datapoints.size(); i++) {
            Dp dp = (Dp)datapoints.elementAt(i);
            if (!dp.isRemoved()) {
                res[n++] = dp.id;
            }
        }
        return res;
    }

    /**
     * Gets first datapoint with specified rc subtype.
     */
    public DataPoint getDataPoint(int rcSubType) throws EasException{
        loadDataPoints(false);
        int n = 0;
        for (int i = 0; i < datapoints.size(); i++) {
            Dp dp = (Dp)datapoints.elementAt(i);
            if (!dp.isRemoved() && dp.id.getRcSubType()==rcSubType) {
                return  dp.id;
            }
        }
        return null;
    }

    /**
     * Saves this meter and its data points.
     */
    public void save() throws EasException{
        save(-1, true);
    }

    /**
     * Saves the parts selected by mask: bit 8 saves the meter itself,
     * bit 4 its data points.
     */
    public void save(int mask, boolean saveChildren) throws EasException{
        // mask -1 selects every bit, so save() writes both the meter and its data points.
        if ((mask & 8) != 0) {
            // delete from persistent storage
            if (status.isRemoved()) {
                // The database row is deleted and the object dropped from the session cache before
                // its status is reset.
                session.getMeterExec().erase(id);
                session.remove(this);
                status.setCurrent();
            }
            // flush new objects
            else if (status.isInserted()) {
                // The site is saved first so getSiteId passes an id that exists in the database.
                if (getSite() != null) {
                    getSite().save(1, true);
                }

                id = session.getMeterExec().create(name,
                                                   descr,
                                                   rcType,
                                                   main,
                                                   getSiteId(),
                                                   floorarea_vunit,
                                                   floorarea_value);
                // -1 is what MeterExecCli.create returns when there is no reply or the reply
                // cannot be parsed.
                if (id == -1) {
                    throw new EasException("Can't create new meter in the database");
                }
                // Registers the object under the id the database assigned.
                session.get(this);
                status.setCurrent();
            }
            // modified objects
            else if (status.isModified()) {
                if (getSite() != null) {
                    getSite().save(1, true);
                }

                session.getMeterExec().update(id,
                                              name,
                                              descr,
                                              rcType,
                                              main,
                                              getSiteId(),
                                              floorarea_vunit,
                                              floorarea_value);

                status.setCurrent();
            }
        }

        // Flush Children
        if (((mask & 4) != 0) && !mStatus(datapoints).isCurrent()) {
            boolean was_removed = false;
            for (int i = 0; i < datapoints.size(); i++) {
                Dp dp = (Dp)datapoints.elementAt(i);
                if (dp.isRemoved()) {
                    // Saving a point that was already detached flushes its removal; the entry is
                    // pruned below.
                    dp.id.save(4, true);
                    was_removed = true;
                }
                else if (dp.isInserted()) {
                    dp.id.save(4, true);
                    dp.setCurrent();
                }
            }
            if (was_removed) {
                // Rebuilt rather than removed in place, keeping only entries not marked removed.
                Vector newvet = new Vector(datapointsCount);
                for (int i2 = 0; i2 < datapoints.size(); i2++) {
                    Dp dp = (Dp)datapoints.elementAt(i2);
                    if (!dp.isRemoved()) {
                        newvet.addElement(dp);
                    }
                }
                datapoints = newvet;
            }
        }
    }

    /**
     * Checks whether objects are represent one physical object.
     */
    public boolean equals(Object obj) {
        if (obj instanceof Meter) {
            // Meters are equal when their ids match, so two instances for one database row compare
            // equal.
            return this.id == ((Meter)obj).id;
        }
        else {
            return super.equals(obj);
        }
    }


    /* ===============
     * Private methods
     */

    /**
     * Constructor for a Meter whose fields are loaded on demand
     * @param id id of the object
     * @param session EAS session
     */
    private Meter(int id, EasSession session){
        super(id, session);

        site_ref=null;
        site_id=-1;
        // Only the id is known, so the first field access triggers a database load.
        status.setOutofdate(true);
    }

    /**
     * private (hidden) constructor
     */

    private Meter(int id, String name, String descr,
            int rc_type, boolean is_main, Site site, String funit, double fvalue,
            boolean fields_set) {
        // site.getSession() is called before the null check below, so site must not be null here.
        super(id, site.getSession());
        this.site_ref=site;
        this.site_id= site == null ? -1 : site.getId();
        this.name=name;
        this.descr=descr;
        this.rcType=rc_type;
        this.main=is_main;
        this.floorarea_vunit=funit;
        this.floorarea_value=fvalue;
        this.floorarea_unit=null;

        if (!fields_set) {
            status.setOutofdate(true);
        }
    }

    /**
     * private (hidden) constructor
     * @param id            The meter id
     * @param name          The meter name
     * @param rc_type       The meter type
     * @param is_main       The Main flag
     * @param site          The site id
     * @param fields_set    The flag indicating that all fields are set
     * @param session       The EAS session
     */
    private Meter(int id, String name, String descr,
            int rc_type, boolean is_main, int site, String funit, double fvalue,
            boolean fields_set, EasSession session) {
        super(id, session);
        this.site_ref=null;
        this.site_id= site;
        this.name=name;
        this.descr=descr;
        this.rcType=rc_type;
        this.main=is_main;
        this.floorarea_vunit=funit;
        this.floorarea_value=fvalue;
        this.floorarea_unit=null;
        if (!fields_set) {
            status.setOutofdate(true);
        }
    }

    /**
     * Calculates an OR'ed PStatus from a Vector of PStatus.
     * This is a utility function for save operation support.
     */
    private PStatus mStatus(Vector dps) {
       PStatus st = new PStatus();
       // Runs from the end to the start; an empty vector gives a fully current status.
       int i = dps.size();
       while (--i >= 0) {
          st.or((PStatus)dps.elementAt(i));
       }
       return st;
    }

    /**
     * Sets all fields relative to Site...
     */
    private void setSiteField(Site site) {
        if (site != null) {
            // If the id is unchanged, the existing site_ref is left in place.
            if (site_id != site.getId()) {
                site_ref = site;
                site_id = site.getId();
            }
        }
        else {
            site_ref = null;
            site_id = -1;
        }
    }

    /**
     * Sets all fields relative to Site...
     */
    private void setSiteField(int site) {
        if (site_id != site) {
            site_ref = null;
            site_id = site;
        }
    }

    /*  We use a Vector class to maintain, possibly, a large list of related
     *   objects. Another type of lists (as a Vector, too) is used to determine
     *   the status of the objects which are elements in the list. In other words,
     *   one element in the first list is represented by the second list element
     *   with a certain status. PStatus is a class built to work like a smart
     *   wrapper, which can perform some simple status operations.
     *
     *   This class was built because the list elements might represent the same
     *   element; and to insert it twice would be a problem. So we create a
     *   wrapper for the element and set status info into the wrapper.
     */

    private static class Dp extends PStatus {
        /**
         * Wraps the data point so its pending add or remove status lives in the meter's list, not
         * in the point.
         */
        public Dp(Meter meter, DataPoint dp) {
            this.meter = meter;
            this.id = dp;
        }
        public DataPoint id;
        private final Meter meter;
    }

    private class DpCmp implements Comparator{
        public int compare(Object ob1, Object ob2) {
            // Compares the wrapped point against the raw DataPoint passed to Alg.find.
            return ((Dp)ob1).id.compareTo(ob2);
        }
    }
}

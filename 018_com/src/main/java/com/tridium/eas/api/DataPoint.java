/*
 * Represents one data point record and keeps it in step with the database through an EasSession.
 * Static create and get methods build instances and pass them through the session, which hands
 * back the instance callers should use. Most getters call load(), which fetches the columns from
 * DataPointExec when the status is out of date. Setters mark the status modified, and save writes
 * an insert, update or erase according to the status flags and its cud_type bits, then pushes
 * pending group link changes. The data methods pass the point's name, unit, time zone and
 * restoration method to DataPointExec.
 */
package com.tridium.eas.api;

import com.tridium.eas.BEasService;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;

/**
 * 
 * This class represents real data points as well as averaging instances
 * of them in the returned arrays from the database.
 * 
 **/
public class DataPoint extends EasObject implements EasProtected {
	
	// return codes
	public static final int STATUS_OK = 0;
	public static final int NON_UNIQUE_NAME = -1;
	public static final int NOT_A_VALID_GROUP = -2;
	public static final int BAD_SQL = -3;
	public static final int ERR_MULTIPLE_UPDATES = -4;
	public static final int ERR_UPDATE_COUNT = -5;
	public static final int NOT_FOUND = -6;
	public static final int NO_FUNCTION_DEFINED = -7;
	public static final int ERR_LOG_IMPORT = -8;
	public static final int ERR_CREATE = -9;
	
	/**
	 * getData and getDataSummary pass this as the point's own sampling interval; load does not
	 * copy it and nothing in this class changes it, so it stays at 15 minutes.
	 */
	private TimeInterval samplingInterval = TimeInterval.INTERVAL_15_MINUTES;
	private String name=null; 
	private String stationName = null;
	private String descr=null;
	private int rcType=0;
	private int rcSubType=0;
	private boolean isMain=false;
	private String vtype="misc";
	/**
	 * setVUnit turns a null argument into the string "null", which keeps this field non-null for
	 * the equals check that setter starts with; getUnit makes the same substitution before
	 * BUnit.getUnit.
	 */
	private String vunit="null";
	/**
	 * Cached BUnit derived from vunit. setVType and setVUnit reset it to null, and getUnit
	 * rebuilds it on the next call.
	 */
	private BUnit unit=null;
	private Site site=null;
	/**
	 * A meter is held either as a resolved object here or only as meter_id below, with -1 meaning
	 * no meter; getMeter resolves the id on demand and getMeterId prefers the object's id.
	 */
	private Meter meter_ref=null;
	private int meter_id=-1;
	private int interval=15;
	private int int_unit=3;
	private String floorarea_vunit="square foot";
	private double floorarea_value=0.0;
	/**
	 * The constructors reset this to null, so getFloorAreaUnit derives it from floorarea_vunit
	 * instead of keeping this default.
	 */
	private BUnit floorarea_unit=BUnit.getUnit("square foot");
	private String timeZone=null;
	/**
	 * Cached BTimeZone for timeZone; load and setTimeZoneString clear it whenever the string may
	 * have changed.
	 */
	private BTimeZone tz=null;
	private int flags=1;
	
	//not saved in the database
	private Hashtable groups=new Hashtable();
	private int groupsCount=0;
	/**
	 * Lets loadGroups query the exec once, with later calls served from the table unless a refresh
	 * is asked for.
	 */
	private boolean groupsLoaded=false;
	private UnitDatabase unitDatabase=null;
	
	public static final int E2_POINT=1;
	public static final int NON_E2_POINT=1;
	
	/**
	 * Pairs a Group with PStatus flags, so each link change is remembered until save writes it or
	 * drops it.
	 */
	private static class Gr extends PStatus
	{
		public Group id;
		private final DataPoint dataPoint;
		
		public Gr(DataPoint dataPoint, Group id) {
			super();
			this.dataPoint = dataPoint;
			this.id=id;
		}
	}



	/**
	 * Together with getProtectedIdentifier this identifies the object to EasProtected as type 2
	 * plus its id as text; id 42 gives "42".
	 */
	public int getProtectedType() {
		return 2;
	}

	public String getProtectedIdentifier() {
		return String.valueOf(this.getId());
	}
	
// CONSTRUCTORS ---------------------------------------------------------------------
	
	/**
	* Constructs a DataPoint object from object id, use the contructor to get those 
	* transient data point instances returned from the methods that retrieve data 
	* points from the database sideways to DB objs such as Site, Meter, or Group. 
	* 
	**/
	private DataPoint(int id, EasSession session)
	{
		super(id, session);
		this.site=null;
		this.meter_ref=null;
		meter_id=-1;
		
		// Only the id is known here, so marking the object out of date makes the first getter call
		// load() and fetch the columns; without it every getter would return the field defaults.
		this.status.setOutofdate(true);
	}
	
	/**
	* This is the most verbose of the DataPoint constructors, use this one when you 
	* obtain all of columns of a DataPoint table with a SQL query to avoid wasting 
	* database I/O.
	* 
	**/
	private DataPoint(int id, String name, String stationName, String descr, int flags, int rcType, int rcSubType, 
			          boolean isMain, String vtype, String vunit, Site site, int meter_id, String floorarea_vunit, 
					  double floorarea_value, String timeZone, boolean refresh)
	{
		// The session comes from the site, so this constructor needs a non-null site.
		super(id, site.getSession());
		
		this.name = name;
		this.stationName = stationName;
		this.descr = descr;
		this.flags = flags;
		this.rcType = rcType;
		this.rcSubType = rcSubType;
		this.isMain = isMain;
		this.vtype = vtype;
		this.vunit = vunit;
		this.site = site;
		this.meter_ref=null;
		this.meter_id=meter_id;
		this.floorarea_vunit = floorarea_vunit;
		this.floorarea_value = floorarea_value;
		// Clearing the cached unit makes getFloorAreaUnit derive it from the floorarea_vunit
		// passed in rather than keep the "square foot" default.
		this.floorarea_unit = null;
		this.timeZone = timeZone;
		tz=null;
		
		// With refresh false the passed columns are not taken as current, so the next getter
		// reloads them from the database; with refresh true they are used as they stand.
		if (!refresh) {
			this.status.setOutofdate(true);
		}
	}
	
	/**
	 * This is the most verbose of the DataPoint constructors, use this one when you  
	 * obtain all of the columns of a DataPoint table with a SQL query to avoid wasting 
	 * database I/O.
	 * 
	 **/	
	private DataPoint(int id, String name, String stationName, String descr, int flags, int rcType, int rcSubType,
			boolean isMain, String vtype, String vunit, Site site, Meter meter_ref, String floorarea_vunit,
			double floorarea_value, String timeZone, boolean refresh) {
		super(id, site.getSession());

		this.name = name;
		this.stationName = stationName;
		this.descr = descr;
		this.flags = flags;
		this.rcType = rcType;
		this.rcSubType = rcSubType;
		this.isMain = isMain;
		this.vtype = vtype;
		this.vunit = vunit;
		this.site = site;
		this.meter_ref = meter_ref;
		// Deriving the id from the meter keeps meter_id and meter_ref in agreement; a null meter
		// gives -1.
		this.meter_id = (meter_ref == null ? -1 : meter_ref.getId());
		this.floorarea_vunit = floorarea_vunit;
		this.floorarea_value = floorarea_value;
		this.floorarea_unit = null;
		this.timeZone = timeZone;

		if (!refresh) {
			this.status.setOutofdate(true);
		}
	}
	
// STATIC CONSTRUCTORS ---------------------------------------------------------------------
	public static DataPoint create(String name, String stationName, String descr, int flags, int rcType, int rcSubType, 
			                       boolean isMain, String vtype, String vunit, Site site, Meter meter_ref, String floorarea_vunit,
								   double floorarea_value, String timeZone) throws EasException {
		EasSession session = site.getSession();
		// A new id is reserved before the object exists. Marking the object inserted makes the
		// next save call DataPointExec.create, which replaces this id with the one the database
		// returns.
		int id = session.getNewId();
		DataPoint dp = new DataPoint(id, name, stationName, descr, flags, rcType, rcSubType, isMain, vtype, vunit, 
				                     site, meter_ref, floorarea_vunit, floorarea_value, timeZone, true);
		dp.status.setInserted(true);
		return (DataPoint)session.get(dp);
	}

	public static DataPoint create(String name, String stationName, String descr, int flags, int rcType, int rcSubType, 
								   boolean isMain, String vtype, 
							       String vunit, String timeZone, Site site, Meter meter_ref) throws EasException {
		// This overload supplies the floor area defaults, "square foot" and 0.0.
		return DataPoint.create(name, stationName, descr, flags, rcType, 
				                rcSubType, isMain, vtype, 
								vunit, site, meter_ref, "square foot", 0.0, timeZone);
	}
	
// DataPoint OBJECT METHODS ---------------------------------------------------------------------
	
	public int compareTo(Object obj) {
		// Orders by id alone. Ids 3 and 7 give -1, 7 and 3 give 1, and equal ids give 0. A
		// non-DataPoint argument fails the cast with ClassCastException.
		DataPoint id = (DataPoint) obj;
		
		if (this.id>id.id)
			return 1;
		else if (this.id<id.id)
			return -1;
		else
			return 0;
	}

	public boolean equals(Object obj)
	{
		// Two data points are equal when their ids match, whatever their loaded fields hold; any
		// other type falls back to EasObject's equality.
		if(obj instanceof DataPoint) 
			return (id==((DataPoint)obj).id);
		return super.equals(obj);
	}
	
	public static DataPoint get(long id, EasSession session) {
		// The long id is narrowed with a cast, so values outside the int range wrap.
		return DataPoint.get((int)id, session);
	}

	public static DataPoint get(int id, EasSession session) {
		return DataPoint.get(id, session, true);
	}

	public static DataPoint get(long id, EasSession session, boolean refresh) {
		return DataPoint.get((int)id, session, refresh);
	}

	public static DataPoint get(int id, EasSession session, boolean refresh) {
		// A null session is replaced by Manager.get(). The out-of-date temporary instance is
		// handed to session.get, and its result is returned in its place.
		if(session==null) session=Manager.get();
		
		DataPoint tempdp = new DataPoint(id, session);
		tempdp = (DataPoint) session.get(tempdp);
		return tempdp;
	}

	/**
	 * The result has one slot per input id. Ids of -1 are skipped, cached points fill the front
	 * and exec results follow, so unused slots stay null at the end. With ids {5, -1, 9} and only
	 * 5 cached, slot 0 holds point 5, slot 1 holds what the exec returns for 9, and slot 2 stays
	 * null.
	 */
	public static DataPoint[] get(int[] ids, EasSession session) {

		int length = (ids == null ? 0 : ids.length);
		DataPoint[] result = new DataPoint[length];
		String str = null;
		int k=0;
				
		for(int i = 0; i < length; i++) {
			if (ids[i] == -1) {
				continue;
			}
						
			DataPoint dp = new DataPoint(ids[i], session);
			DataPoint dp2 = (DataPoint) session.cached(dp);
			// A null from session.cached means the session holds no instance for this id.
			if (dp2 == null) {
				// The names of points missing from the session cache are joined into one comma
				// separated string, the list of names the exec looks points up by; cached ones are
				// placed first in the result.
				str = (str == null ? "" : str + ",") + dp.getName();
			} else {
				result[k++] = dp2;
			}
		}
		
		// The exec is queried only when at least one id was missing from the cache.
		if (str != null) {
			DataPointExec dpexec = session.getDataPointExec();
			Vector vdps = dpexec.getDataPoints(str);
			
			int i = 0;
			while(((vdps != null) && (i < vdps.size()))) {
				result[k++] = (DataPoint)vdps.elementAt(i++);
			}
		}
		
		return result;
	}

	public static DataPoint get(int id, String name, String stationName, String descr,
			int flags, int rcType, int rcSubType, boolean isMain, String vtype,
			String vunit, Site site, int int_meterId, String floorarea_vunit, 
			double floorarea_value, String timeZone,boolean flag) {
		
		EasSession session = site.getSession();
		if(session==null) session=Manager.get();
		
		DataPoint tempdp = new DataPoint(id, name, stationName, descr, flags, rcType, rcSubType, isMain, vtype, vunit, site, int_meterId, floorarea_vunit, floorarea_value, timeZone, flag);
		DataPoint dp = (DataPoint) session.get(tempdp);
		// When the session already held a different instance and flag is set, the passed columns
		// overwrite that instance and it is marked current. When the session returned tempdp
		// itself, the constructor has already set the fields.
		if (flag && (dp != tempdp)) {
			dp.name = name;
			dp.stationName = stationName;
			dp.descr = descr;
			dp.flags = flags;
			dp.rcType = rcType;
			dp.rcSubType = rcSubType;
			dp.isMain = isMain;
			dp.vtype = vtype;
			dp.vunit = vunit;
			dp.site = site;
			// setMeterField(int) drops the resolved Meter only when the id changes.
			dp.setMeterField(int_meterId);
			dp.floorarea_vunit = floorarea_vunit;
			dp.floorarea_value = floorarea_value;
			dp.floorarea_unit = null;
			dp.status.setOutofdate(false);
		}
		
		return dp;
	}

	public static DataPoint get(int id, String name, String stationName, String descr, int flags, int rcType, int rcSubType, 
			                    boolean isMain, String vtype, String vunit, Site site, Meter meter, String floorarea_vunit,
			                    double floorarea_value, String timeZone, boolean refresh) {
		
		EasSession session = site.getSession();
		if(session==null) session=Manager.get();
		
		DataPoint tempdp = new DataPoint(id, name, stationName, descr, flags, rcType, rcSubType, isMain, vtype, vunit, site, meter, floorarea_vunit, floorarea_value, timeZone, refresh);
		DataPoint dp = (DataPoint) session.get(tempdp);
		// Same overwrite as the int-meter variant, but the Meter object is stored through
		// setMeterField(Meter).
		if (refresh && (dp != tempdp)) {
			dp.name = name;
			dp.stationName = stationName;
			dp.descr = descr;
			dp.flags = flags;
			dp.rcType = rcType;
			dp.rcSubType = rcSubType;
			dp.isMain = isMain;
			dp.vtype = vtype;
			dp.vunit = vunit;
			dp.site = site;
			dp.setMeterField(meter);
			dp.floorarea_vunit = floorarea_vunit;
			dp.floorarea_value = floorarea_value;
			dp.floorarea_unit = null;
			dp.status.setOutofdate(false);
		}
		
		return dp;
	}
	
// data point weather point and number of data points allowed -----------------
	/**
	* Returns the main outside air temperature data point of this data point's 
	* site (linked points first, then owned points), null if there is none.
	*
	**/
	public DataPoint getTemperatureDP() throws EasException 
	{
		DataPoint dp[] = this.getSite().getLinkedDataPoints();
		// The first entry in array order whose type is outside air temperature and which is marked
		// main is returned; a temperature point that is not main is passed over.
		for (int weatherIndex=0;dp!=null&&weatherIndex<dp.length; weatherIndex++) {
			if ((dp[weatherIndex].getRcType() == RcType.OUTSIDE_AIR_TEMP.getCode())&&(dp[weatherIndex].isMain())) {
				return dp[weatherIndex];
			}
		}
		
		//no linked point. checking site's own points
		dp = this.getSite().getOwnedDataPoints();
		for (int weatherIndex=0;dp!=null&&weatherIndex<dp.length; weatherIndex++) {
			if ((dp[weatherIndex].getRcType() == RcType.OUTSIDE_AIR_TEMP.getCode())&&(dp[weatherIndex].isMain())) {
				return dp[weatherIndex];
			}
		}
		
		return null;
	}
	
	public static final int getAvailableLicensedDataPointCount(EasSession session) {
		if(session==null) session=Manager.get();
		// The count comes from the exec; a null session is replaced by Manager.get() first.
		return session.getDataPointExec().getAvailableLicensedDataPointCount();
	}
	
	
// default data function -------------------------------------------------------------------------	
	
	public void load() throws EasException {
		// Without refresh the database is queried only when the status is out of date.
		load(false);
	}
	
	public void load(boolean refresh) throws EasException {
		// Temporary objects are never loaded.
		if (isTemporary()) return;
				
		if (refresh || this.status.isOutofdate()) {
			// Reloading an out-of-date object that also holds local edits would overwrite them, so
			// that case throws. With refresh true, the columns are reloaded and pending edits are
			// overwritten.
			if (!refresh && this.status.isModified()) {
				throw new EasException("merge not supported");
			}
			
			DataPoint tempdp = this.session.getDataPointExec().load(this.id);
			if (tempdp == null) {
				throw new EasException("object doesn't exist in the database");
			} 
			
			// The exec can hand back this same instance, in which case there is nothing to copy.
			if (tempdp != this) {
				//copy
				this.name = tempdp.name;
				this.stationName = tempdp.stationName;
				this.descr = tempdp.descr;
				this.flags = tempdp.flags;
				this.rcType = tempdp.rcType;
				this.rcSubType = tempdp.rcSubType;
				this.isMain = tempdp.isMain;
				this.vtype = tempdp.vtype;
				this.vunit = tempdp.vunit;
				
				this.site = tempdp.site;
				this.meter_id = tempdp.meter_id;
				this.meter_ref=tempdp.meter_ref;
				
				this.floorarea_vunit = tempdp.floorarea_vunit;
				this.floorarea_value = tempdp.floorarea_value;
				// The cached floor area unit and time zone are cleared so they are rebuilt from
				// the freshly loaded strings.
				this.floorarea_unit = null;
				this.timeZone = tempdp.timeZone;
				tz=null;
			}
			this.status.setOutofdate(false);
		}
	}
	
// groups link data function -------------------------------------------------------------------------	
	
	public Group[] getLinkedGroups() throws EasException {
		this.loadGroups(false);
		
		// groupsCount excludes entries marked removed, and the loop skips those entries, so the
		// array is filled exactly. The order follows Hashtable enumeration and is not defined.
		Group[] result = new Group[this.groupsCount];

		int j=0;
		Gr g = null;
		for (Enumeration e = this.groups.elements() ; e.hasMoreElements() ;) {
			g = (Gr) e.nextElement();
			if(!g.isRemoved()) result[j++] = g.id;
		}
		
		return result;
	}

	public void loadGroups(boolean refresh) {
		if(!refresh && this.groupsLoaded) return;
		
		GroupExec gexec = this.session.getGroupExec();
		// Groups are fetched for the session's user name. size() is called on the result without a
		// null check, so the exec must return a vector, possibly empty.
		Vector vgroups = gexec.getDataPointGroups(id, this.session.getUserName());
		
		groupsCount=vgroups.size();
		// Clearing the table on refresh discards any pending insert or remove marks that save has
		// not yet written.
		groups.clear();
		
		Group groupId=null;
		for(int i = 0; i < groupsCount; i++) {
			groupId = (Group)vgroups.elementAt(i);
			groups.put(groupId, new Gr(this, groupId));
		}
		
		this.groupsLoaded=true;
	}

	public void linkGroup(Group group) throws EasException {
		this.loadGroups(false);
		
		// There are three cases: an unknown group gets a new entry marked inserted, a removed
		// entry is revived, and a live entry is left alone. The group is notified only on a
		// change, so a second call for the same group does nothing.
		boolean flag=false;
		Gr g = (Gr) this.groups.get(group);
		if(g == null) {
			g = new Gr(this, group);
			g.setInserted(true);
			this.groups.put(g.id, g);
			groupsCount++;
			flag=true;
		}
		else if(g.isRemoved()) {
			g.setRemoved(false);
			groupsCount++;
			flag=true;
		}
		if(flag) group.linkDataPoint(this);
	}

	public void unlinkGroup(Group group) {
		loadGroups(false);
		
		boolean flag=false;
		Gr g = (Gr) this.groups.get(group);
		// Only a live entry is marked removed and counted down; an unknown or already removed
		// group changes nothing and the group is not notified.
		if(g != null && !g.isRemoved()) {
			g.setRemoved(true);
			groupsCount--;
			flag=true;
		}
		if(flag) group.unlinkDataPoint(this);
	}
	
// DB data function -------------------------------------------------------------------------	
	public void erase() throws EasException 
	{
		//break all of the dp ref. in groups
		loadGroups(false);
		
		int cnt = 0;
		Gr g = null;
		// The loop stops once groupsCount reaches 0. With two live groups, both are marked removed
		// and the loop ends. If the group calls unlinkGroup on this point, that call finds the
		// entry already removed and does nothing.
		for (Enumeration e = groups.elements() ; (groupsCount > 0) && e.hasMoreElements() ;) {
			g = (Gr) e.nextElement();
			if(!g.isRemoved()) {
				g.setRemoved(true);
				groupsCount--;
			}
			g.id.unlinkDataPoint(this);
		}
		
		//remove the dp from its own site.
		if (this.site != null) {
			this.site.remOwnedDataPoint(this);
		}

		//remove the dp from its meter.
		if (this.getMeter() != null) {
			this.getMeter().remDataPoint(this);
		}
		
		// Only marks the object; the database row is deleted by the next save that has bit 1 or 4
		// set.
		this.status.setRemoved(true);
	}
	
	public void save() throws EasException 
	{
		// -1 has every bit set in two's complement, so both bit 4 and bit 1 test true: the row is
		// written and the group links are pushed.
		this.save(-1, true);
	}

	public void save(int cud_type, boolean updateLinks) throws EasException 
	{
		// Bit 4 or bit 1 writes the data point row itself. Only bit 1 also writes the group links
		// below, so save(4, …) writes the row alone.
		if (((cud_type & 4) != 0) || ((cud_type & 1) != 0)) 
		{
			if (this.status.isRemoved()) {
				this.session.getDataPointExec().erase(
						this.id, this.getName());
				// After the delete, the object is dropped from the session and its flags are
				// cleared.
				this.session.remove(this);
				this.status.setCurrent();
			} else {
				if (this.status.isInserted()) {
					// Site and meter are saved before the row is created, so getSiteId and
					// getMeterId read their ids after their own save.
					if(this.site!=null) this.site.save(1, true);
					if(this.getMeter()!=null) this.getMeter().save(8, true);
					
					this.id = this.session.getDataPointExec().create(
							this.name, this.stationName, this.descr, this.flags,
							this.rcType, this.rcSubType, this.isMain, this.vtype,
							this.vunit, this.getSiteId(), this.getMeterId(),
							this.floorarea_vunit, this.floorarea_value,
							this.timeZone);
					// -1 from the exec signals a failed insert. On success the object is
					// re-registered with the session under the id the database returned.
					if (this.id == -1)
						throw new EasException(
								"Can't create new data point in the database");
					else {
						this.status.setCurrent();
						this.session.get(this);
					}
				} else if (this.status.isModified()) {
					if(this.site!=null) this.site.save(1, true);
					if(this.getMeter()!=null) this.getMeter().save(8, true);

					Manager.get().getDataPointExec().update(
							this.getId(), this.name, this.stationName,
							this.descr, this.flags, this.rcType, this.rcSubType,
							this.isMain, this.vtype, this.vunit,
							this.getSiteId(), this.getMeterId(),
							this.floorarea_vunit, this.floorarea_value,
							this.timeZone);
					this.status.setCurrent();
				}
			}
		}

		// Removed links are deleted in the database and their entries dropped from the table.
		// Inserted links have their group saved with bit 1 before the link row is added. With
		// updateLinks false only the local marks change, and nothing is written for the links.
		if ((cud_type & 1) != 0) {
			Gr g = null;
			for (Enumeration e1 = this.groups.elements(); e1.hasMoreElements();) {
				g = (Gr) e1.nextElement();
				if (g.isRemoved()) {
					if (updateLinks) {
						this.session.getDataPointExec().remGroupLink( this.id, g.id.getId());
						g.id.save(4, false);
					}
					this.groups.remove(g.id);
				} else if (g.isInserted()) {
					if (updateLinks) {
						g.id.save(1, true);
						this.session.getDataPointExec().addGroupLink(
								this.id, g.id.getId());
						g.id.save(4, false);
					}
					// Clearing the inserted mark stops the same link from being added again on the
					// next save.
					g.setCurrent();
				}
			}
		}
	}
	
	// get processed data function
	// -------------------------------------------------------------------------
	/** Get total for the datapoint 
	 * @param start the start time
	 * @param end the end time
	 * */
	public double getTotal(EasLocalTime start, EasLocalTime end)
			throws EasException {
		// The exec finds the series by the point's name and interprets start and end in the
		// point's time zone.
		return Manager.get().getDataPointExec().getTotal(this.getName(),
				start, end, this.getTimeZone());
	}

	/**
	 * get raw data for a datapoint, raw data means no interpolation regardless the actual 
	 * sampling interval
	 * @param start the start time
	 * @param end the end time
	 * */
	public TSDataIrregular getRawData(EasLocalTime start, EasLocalTime end) throws EasException {
		DataSample[] data = null;
		
		TSDataIrregular irregularData = null;
		BUnit unit = this.getUnit();
		BTimeZone timeZone = this.getTimeZone();
		
		DataPointExec dpexec = Manager.get().getDataPointExec();
		
		data =  dpexec.getRawData(this.getName(), start, end, timeZone, unit);
		
		//remove null values in the begining and ending
		int first = 0;
		int last = (data == null ? 0 : data.length);
		if(data!=null && data.length>0){
			if(data[0]==null){
				first=1;
				last--;
			}
			if(last>0 && data[data.length-1]==null){
				last--;
			}
			
			if(last!=data.length){//something is null
				DataSample[] tempdata = new DataSample[last];
				for(int i=0, j=first; i<tempdata.length; i++, j++)
					tempdata[i]=data[j];
				data = tempdata;
			}
		}
		
		// Convert data into irregular time series object
		irregularData = new TSDataIrregular(data, timeZone);
		
		// Set value unit
		try {
			// A failure to set the unit is printed and the series is returned without one.
			irregularData.setValueUnit(this.getUnit());
		} catch (EasException e) {
			e.printStackTrace();
		}
		
		return irregularData;
	}

	/**
	 * Gets the sampled data of this data point. Points measuring "misc" or "temperature"
	 * quantities are averaged, all others are restored by their sub type's restoration method.
	 * @param interpolate    whether unchecked data is interpolated
	 * @param num    number of points to return when interpolating
	 * @param fuzzy   whether actual data must be available near the requested time
	 * @param clientDP the data point requesting the data, so circular references can be detected
	 * 
	 * */
	public TSDataFloat getData(EasLocalTime start, EasLocalTime end, int numIfNoInterpolate, boolean interpolate, int num, double threshold, boolean fuzzy, DataPoint clientDP) throws EasException {
		TSDataFloat result = null;

		if (unitDatabase == null) {
			unitDatabase = UnitDatabase.getDefault();
		}

		String quantity = "";
		// A unit with no quantity in the database leaves quantity empty, so it takes the
		// restoration branch below.
		if (unitDatabase.getQuantity(this.getUnit()) != null) {
			quantity = unitDatabase.getQuantity(this.getUnit()).getName();
		}

		if (quantity.equals("misc") || quantity.equals("temperature")) {
			// just get the average sampling, no need to restore
			result = Manager.get().getDataPointExec().getData(
					this.getName(), start, end,
					BTimeZone.getTimeZone(this.getTimeZoneString()),
					RestorationMethod.AVG, this.getUnit(),
					this.getSamplingInterval(), interpolate, num, threshold, fuzzy, clientDP);

		} else {
			// Get data. (Sampling, Interpolation, Normalization,
			// Restoration)
			result = Manager.get().getDataPointExec().getData(this.getName(),
					start, end, BTimeZone.getTimeZone(this.getTimeZoneString()),
					RestorationMethod.getByRcSubType(this.getRcSubTypeObj()),
					this.getUnit(), this.getSamplingInterval(), interpolate, num, threshold, fuzzy, clientDP);
		}

		return result;
	}

	/**
	 * 
	 * Gets a data summary without floor area or weather normalization.
	 * */
	public TSDataSummary getDataSummary(EasLocalTime start, EasLocalTime end, BUnit unit, int summarizedUnit, int restoredUnit, TimeInterval samplingInterval,
		     boolean isMain, int numIfNoInterpolate, double threshold, boolean fuzzy, DataPoint clientDP) throws EasException {
		// This overload passes doNormal and doWeatherNormalization as false, normalizedTo as null
		// and a threshold of 0.
		return getDataSummary(start, end, unit, summarizedUnit, restoredUnit, samplingInterval, false, false, null, 0, isMain, numIfNoInterpolate, threshold, fuzzy, clientDP);
	}
	
	/**
	 * 
	 * Gets a data summary, normalized by floor area if doNormal is set, and to weather
	 * conditions if doWeatherNormalization is set, using the site's main outside air
	 * temperature data point.
	 * 
	 * @param normalizedTo the unit of chowWeatherdataThreshold, converted to the unit of the temperature data point
	 * @param fuzzy   whether actual data must be available near the requested time
	 * @param clientDP the data point requesting the data, so circular references can be detected
	 * 
	 * */
	public TSDataSummary getDataSummary(EasLocalTime start, EasLocalTime end, BUnit unit, int summarizedUnit, int restoredUnit, TimeInterval samplingInterval,
		     boolean doNormal, boolean doWeatherNormalization, BUnit normalizedTo, double chowWeatherdataThreshold, 
		     boolean isMain, int numIfNoInterpolate, double threshold, boolean fuzzy, DataPoint clientDP) throws EasException {
		
		// With doNormal false the exec receives an area of 1.0; the floor area unit is passed in
		// either case.
		double areaDataVvalue = doNormal ? this.getFloorAreaValue() : 1.0;
		BUnit areaDataVunit = this.getFloorAreaUnit();
		String descrs = null;
		BUnit descrsVunit = null;
		
		if (doWeatherNormalization == true) {
			DataPoint dataPoint = this.getTemperatureDP();
			if (dataPoint == null) {
				throw new EasException("No temperature DP for weather normalization");
			}
			
			descrs = dataPoint.getName();		
			descrsVunit = dataPoint.getUnit();
			// The threshold is converted from normalizedTo to the temperature point's unit through
			// the normal unit, so normalizedTo must be non-null here. When both units are the
			// same, the value comes back unchanged.
			chowWeatherdataThreshold = descrsVunit.fromNormal(normalizedTo.toNormal(chowWeatherdataThreshold));
		}
		
		TSDataSummary summary = null;
		// Manager.get() is used when available, otherwise this point's own session.
		if (Manager.get() != null) {
			summary = Manager.get().getDataPointExec().getDataSummary(this.getName(), start, end,
					this.getTimeZone(), RestorationMethod.getByRcSubType(this.getRcSubTypeObj()),
					summarizedUnit, restoredUnit, this.getUnit(), unit, samplingInterval, 0, 
					areaDataVvalue, areaDataVunit, descrs, descrsVunit, chowWeatherdataThreshold,
					this.getSamplingInterval(), isMain, numIfNoInterpolate, threshold, fuzzy, clientDP);
		} else {
			summary = this.getSession().getDataPointExec().getDataSummary(this.getName(), start, end,
					this.getTimeZone(), RestorationMethod.getByRcSubType(this.getRcSubTypeObj()),
					summarizedUnit, restoredUnit, this.getUnit(), unit, samplingInterval, 0, 
					areaDataVvalue, areaDataVunit, descrs, descrsVunit, chowWeatherdataThreshold,
					this.getSamplingInterval(), isMain, numIfNoInterpolate, threshold, fuzzy, clientDP);
		}
        return summary;
	}

	/**
	 * Gets ranked summaries for the given sites, sampled at 15 minute intervals.
	 * @param thcList used to fetch the appropriate threshold for each DP.
	 * @param clientDPs the data points requesting the data, so circular references can be detected.
	 * 
	 * */
	public static SiteSummary[] getRankedSummaries(Site[] sites, 
			int summarizedUnit, int restoredUnit, boolean doNormal, int numIfNoInterpolate, 
			String dpsWithWeatherdata, int[] structureIDs,
            EasLocalTime start, EasLocalTime end, 
            int baseloadUnit, int onhourUnit, 
            boolean isRanked,
            double chowWeatherdataThreshold, BUnit normalizedTo,
            EasSession session,
            boolean normalizeByFloorarea, int numToForward, double threshold, boolean[] thcList, DataPoint[] clientDPs) throws EasException 
	  {
		// The sites become a comma-separated id list that skips null entries and ids of -1; sites
		// with ids 4, -1 and 9 give "4,9", and a null or empty array gives "". Sampling is fixed
		// at 15 minutes.
		String siteIDs = "";
		if (sites != null) {
			for (int i = 0; i < sites.length; i++) {
				if ((sites[i] != null)&&sites[i].getId() != -1) {
					if (siteIDs.length() != 0) {	
						siteIDs = siteIDs + ",";
					}
					siteIDs = siteIDs + sites[i].getId();
				}
			}
		}
		
		return session.getDataPointExec().getRankedSummaries(
				siteIDs, summarizedUnit, restoredUnit, doNormal, numIfNoInterpolate, dpsWithWeatherdata, structureIDs,
				start, end, 
				baseloadUnit, onhourUnit, 
				isRanked,
				chowWeatherdataThreshold, normalizedTo, 
				TimeInterval.INTERVAL_15_MINUTES, 
				normalizeByFloorarea, numToForward, threshold, thcList, 
				clientDPs);
	  }
	
// get data function -------------------------------------------------------------------------	
	
	public String getName() {
		
		// Unlike getDescr, a load failure here is printed and swallowed, and whatever name
		// currently holds is returned.
		try {
			load();
		} catch (EasException e) {
			e.printStackTrace();
		}
		
		return this.name;
	}

	public String getStationName() {
		
		// Load failures are printed and swallowed here as in getName.
		try {
			load();
		} catch (EasException e) {
			e.printStackTrace();
		}
		
		return this.stationName;
	}

	public String getDescr() throws EasException {
		load();
		return this.descr;
	}

	public int getFlags() throws EasException {
		load();
		return this.flags;
	}

	public String getTimeZoneString() throws EasException {
		load();
		return this.timeZone;
	}
	
	public BTimeZone getTimeZone() throws EasException {
		load();
		if (tz != null) {
			return tz;
		}
			
		// The zone is built once from the string and cached until load or setTimeZoneString clears
		// it.
		tz = BTimeZone.getTimeZone(getTimeZoneString());
		return tz;
	}
	
	public int getRcType() throws EasException {
		load();
		return this.rcType;
	}

	public int getRcSubType() throws EasException {
		load();
		return this.rcSubType;
	}

	public RcType getRcTypeObj() throws EasException {
		return RcType.getByCode(getRcType());
	}

	public RcSubtype getRcSubTypeObj() throws EasException {
		return RcSubtype.getByCode(getRcSubType());
	}	

	public boolean isMain() throws EasException {
		load();
		return this.isMain;
	}

	public void setMain(boolean isMain) throws EasException {
		load();
		if (this.isMain == isMain) { return; }
		this.isMain = isMain;
		this.status.setModified(true);
	}	
	
	public String getVType() throws EasException {
		load();
		return this.vtype;
	}

	public String getVUnit() throws EasException {
		load();
		return this.vunit;
	}

	public BUnit getUnit() throws EasException {
		load();
		
		if (this.unit != null) {
			return this.unit;
		}
		
		// The multistate check runs before the stored unit string is used, so a multistate point
		// gets BEasService.MULTISTATE whatever vunit holds. The first call asks the exec by name,
		// and later calls return the cached unit.
		if(this.getSession().getDataPointExec().isMultistate(this.getName())){
			this.unit = BEasService.MULTISTATE;
			return this.unit;
		}
		
		String sunit = this.getVUnit();
		if (sunit == null) {
			sunit = "null";
		}
		
		this.unit = BUnit.getUnit(sunit);

		return this.unit;
	}
	
	public String getFloorAreaVUnit() throws EasException {
		load();
		return this.floorarea_vunit;
	}

	public double getFloorAreaValue() throws EasException {
		load();
		return this.floorarea_value;
	}

	public BUnit getFloorAreaUnit() throws EasException {
		load();
		
		if (this.floorarea_unit != null) {
			return this.floorarea_unit;
		}
		
		String sunit = this.getFloorAreaVUnit();
		if (sunit == null) {
			sunit = "null";
		}
		
		this.floorarea_unit = BUnit.getUnit(sunit);
		return this.floorarea_unit;
	}

	public Site getSite() throws EasException {
		load();
		return this.site;
	}

	public int getSiteId() throws EasException {
		load();
		// Gives -1 when the point has no site.
		return (this.site == null ? -1 : this.site.getId());
	}

	public Meter getMeter() throws EasException {
		load();
		if (this.meter_ref != null) {
			return this.meter_ref;
		} else if (this.meter_id != -1) {
			// The meter is resolved from its id only when no object is held, and the result is
			// cached for later calls.
			this.meter_ref = Meter.get(this.meter_id, this.session);
		}

		return this.meter_ref;
	}

	public int getMeterId() throws EasException {
		load();
		if (this.meter_ref != null) {
			return this.meter_ref.getId();
		} else {
			return this.meter_id;
		}
	}

	public int getInterval() throws EasException {
		load();
		return this.interval;
	}

	public int getIntervalUnit() throws EasException {
		load();
		return this.int_unit;
	}

	
// set data function -------------------------------------------------------------------------	
	
	public void setName(String name) throws EasException 
	{
		// Each setter loads first. Otherwise a set on an out-of-date object would mark it
		// modified, and the next load would throw "merge not supported". Setting the value it
		// already holds leaves the status untouched.
		load();
		if (this.name.equals(name)) { return; }
		this.name = name;
		this.status.setModified(true);
	}

	public void setStationName(String stationName) throws EasException 
	{
		load();
		if (this.stationName.equals(stationName)) { return; }
		this.stationName = stationName;
		this.status.setModified(true);
	}

	public void setDescr(String descrs) throws EasException 
	{
		load();
		if (this.descr.equals(descrs)) { return; }
		this.descr = descrs;
		this.status.setModified(true);
	}

	public void setFlags(int flags) throws EasException 
	{
		load();
		if (this.flags == flags) { return; }
		this.flags= flags;
		this.status.setModified(true);
	}

	public void setTimeZoneString(String timeZone) throws EasException 
	{
		load();
		// The two checks compare null-safely: both null or equal strings mean no change.
		if (timeZone ==null && this.timeZone == null) { return; }
		if (timeZone !=null && this.timeZone != null && this.timeZone.equals(timeZone)) { return; }
		this.timeZone = timeZone;
		this.tz=null;
		this.status.setModified(true);
	}
	
	public void setVType(String vtype) throws EasException 
	{
		load();
		if (this.vtype.equals(vtype)) { return; }
		// The cached unit is cleared here as well as in setVUnit, so getUnit rebuilds it.
		this.unit = null;
		this.vtype= vtype;
		this.status.setModified(true);
	}

	public void setRcType(RcType rctype) throws EasException 
	{
		this.setRcType(rctype.getCode());
	}
	
	public void setRcType(int rcType) throws EasException 
	{
		load();
		if (this.rcType == rcType) { return; }
		this.rcType = rcType;
		this.status.setModified(true);
	}

	public void setRcSubType(RcSubtype rcSubtype) throws EasException 
	{
		this.setRcSubType(rcSubtype.getCode());
	}
	
	public void setRcSubType(int rcSubType) throws EasException 
	{
		load();
		if (this.rcSubType == rcSubType) { return; }
		this.rcSubType = rcSubType;
		this.status.setModified(true);
	}

	public void setUnit(BUnit unit) throws EasException 
	{

		// A null unit stores vtype "misc" and vunit "null". Otherwise vtype becomes the unit's
		// quantity name, or "" when the database has no quantity for it.
		if (unit == null) {
			setVType("misc");
			setVUnit("null");
		} else {
			if (unitDatabase == null) {
				unitDatabase = UnitDatabase.getDefault();
			}
			Object obj = null;
			String quantity = "";
			if (unitDatabase.getQuantity(unit) != null) {
				quantity = unitDatabase.getQuantity(unit).getName();
			}
			
			setVType(quantity);
			setVUnit(unit.getUnitName());
		}

		// This assignment comes last because setVType and setVUnit each clear the cached unit;
		// done first, it would be wiped.
		this.unit = unit;
	}

	public void setVUnit(String vunit) throws EasException 
	{
		load();
		if (this.vunit.equals(vunit)) { return; }
		this.unit = null;
		
		if (vunit == null) {
			this.vunit = "null";
		} else {
			this.vunit = vunit;
		}
		
		this.status.setModified(true);
	}

	public void setFloorAreaUnit(BUnit unit) throws EasException 
	{

		if (unit == null) {
			setFloorAreaVUnit("null");
		} else {
			setFloorAreaVUnit(unit.getUnitName());
		}

		// Assigned after setFloorAreaVUnit for the same reason: that setter clears the cached
		// floor area unit.
		this.floorarea_unit = unit;
	}

	public void setFloorAreaVUnit(String vunit) throws EasException 
	{
		load();
		if (this.floorarea_vunit.equals(vunit)) { return; }
		this.floorarea_unit = null;
		
		if (vunit == null) {
			this.floorarea_vunit = "null";
		} else {
			this.floorarea_vunit = vunit;
		}
		
		this.status.setModified(true);
	}

	public void setFloorAreaValue(double value) throws EasException 
	{
		load();
		if (this.floorarea_value == value) { return; }
		this.floorarea_value = value;
		this.status.setModified(true);
	}

	public void setSite(Site site) throws EasException 
	{
		load();
		// The early return covers both being null, so this.site is non-null in the null branch
		// below. A null argument detaches the point from its current site, and a non-null one
		// registers it with the new site.
		if (this.site == site) { return; }

		if (site == null) {
			this.site.remOwnedDataPoint(this);
		} else {
			site.addOwnedDataPoint(this);
		}

		this.site = site;
		this.status.setModified(true);
	}

	public void setMeter(Meter meter) throws EasException 
	{
		load();
		// getMeter resolves a stored id, so the comparison is with the Meter object even when only
		// its id was known.
		Meter meter1 = this.getMeter();
		if (meter1 == meter) {
			return;
		}

		if (meter == null) {
			meter1.remDataPoint(this);
		} else {
			meter.addDataPoint(this);
		}

		setMeterField(meter);

		this.status.setModified(true);
	}

	public void setInterval(int interval) throws EasException 
	{
		load();
		if (this.interval == interval) { return; }
		this.interval = interval;
		this.status.setModified(true);
	}

	public void getIntervalUnit(int int_unit) throws EasException 
	{
		load();
		if (this.int_unit == int_unit) { return; }
		this.int_unit = int_unit;
		this.status.setModified(true);
	}

	// misc function
	// -------------------------------------------------------------------------
	private void setMeterField(Meter meter) {
		// The reference is replaced only when the id differs; a different Meter object with the
		// same id leaves the held reference in place.
		if (meter != null) {
			if (this.meter_id != meter.getId()) {
				this.meter_ref = meter;
				this.meter_id = meter.getId();
			}
		} else {
			this.meter_ref = null;
			this.meter_id = -1;
		}
	}

	private void setMeterField(int meter) {
		// A changed id drops the resolved Meter, so getMeter fetches the new one on demand.
		if (this.meter_id != meter) {
			this.meter_ref = null;
			this.meter_id = meter;
		}
	}

	public String toString() {
		// Shows the description, or EasObject's text when loading fails.
		try {
			return getDescr();
		} catch (EasException e) {
			e.printStackTrace();
			return super.toString();
		}		
	}

	/**
	 * Does not call load(), unlike the other getters.
	 */
	public TimeInterval getSamplingInterval() {
		return samplingInterval;
	}

	
}

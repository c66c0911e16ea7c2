package com.tridium.ak255.components;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.BAk255Network;
import com.tridium.ak255.comm.req.BAk255ReadLightingZoneRequest;
import com.tridium.ak255.comm.req.BAk255WriteLightingZoneRequest;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.enums.BScheduleTypeEnum;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.xml.XElem;

/**
 * BAk255LightingZone is a component type to hold the lighting zone
 *  information for a lighting device.
 *
 */
public class BAk255LightingZone
  extends BStatusPollableComponent
{
////////////////////////////////////////////////////////////////
// Property write status
////////////////////////////////////////////////////////////////

  /**
   * The Write Status property.
   */
  public static final Property writeStatus = newProperty(3, "", null);

  /**
   * Get the Write Status property.
   */
  public String getWriteStatus() { return getString(writeStatus); }

  /**
   * Set the Write Status property.
   */
  public void setWriteStatus(String v) { setString(writeStatus, v, null); }

////////////////////////////////////////////////////////////////
// Property zone data view
////////////////////////////////////////////////////////////////

  /**
   * The ZoneName property.
   */
  public static final Property zoneName = newProperty(1, "", null);

  /**
   * Get the ZoneName property.
   */
  public String getZoneName() { return getString(zoneName); }

  /**
   * Set the ZoneName property.
   */
  public void setZoneName(String v) { setString(zoneName, v, null); }


  /**
   * The ZoneId property.
   */
  public static final Property zoneId = newProperty(1, 0, null);

  /**
   * Get the ZoneId property.
   */
  public int getZoneId() { return getInt(zoneId); }

  /**
   * Set the ZoneId property.
   */
  public void setZoneId(int v) { setInt(zoneId, v, null); }

  /**
   * The ZoneType property.
   */
  public static final Property zoneType = newProperty(1, "", null);

  /**
   * Get the ZoneType property.
   */
  public String getZoneType() { return getString(zoneType); }

  /**
   * Set the ZoneType property.
   */
  public void setZoneType(String v) { setString(zoneType, v, null); }

  /**
   * The ZoneActive property.
   */
  public static final Property zoneActive = newProperty(3, new BStatusString() , null);

  /**
   * Get the ZoneActive property.
   */
  public BStatusString getZoneActive() { return (BStatusString)get(zoneActive); }

  /**
   * Set the ZoneActive property.
   */
  public void setZoneActive(BStatusString v) { set(zoneActive, v, null); }


  /**
   * The ZoneStatus property.
   */
  public static final Property zoneStatus = newProperty(3, new BStatusBoolean(),
    BFacets.makeBoolean("On", "Off"));

  /**
   * Get the ZoneStatus property.
   */
  public BStatusBoolean getZoneStatus() { return (BStatusBoolean)get(zoneStatus); }

  /**
   * Set the ZoneStatus property.
   */
  public void setZoneStatus(BStatusBoolean v) { set(zoneStatus, v, null); }

////////////////////////////////////////////////////////////////
// Property zone stats
////////////////////////////////////////////////////////////////
  
  /**
   * The RunTimeToday property.
   */
  public static final Property runTimeToday =
    newProperty(3, new BStatusNumeric(), BFacets.makeInt(BUnit.getUnit("minute")));

  /**
   * Get the RunTimeToday property.
   */
  public BStatusNumeric getRunTimeToday() { return (BStatusNumeric)get(runTimeToday); }

  /**
   * Set the RunTimeToday property.
   */
  public void setRunTimeToday(BStatusNumeric v) { set(runTimeToday, v, null); }


  /**
   * The RunTimeYesterday property.
   */
  public static final Property runTimeYesterday =
    newProperty(3, new BStatusNumeric(), BFacets.makeInt(BUnit.getUnit("minute")));

  /**
   * Get the RunTimeYesterday property.
   */
  public BStatusNumeric getRunTimeYesterday() { return (BStatusNumeric)get(runTimeYesterday); }

  /**
   * Set the RunTimeYesterday property.
   */
  public void setRunTimeYesterday(BStatusNumeric v) { set(runTimeYesterday, v, null); }

  /**
   * The TotalHours property.
   */
  public static final Property totalHours =
    newProperty(1, new BStatusNumeric(), BFacets.makeInt(BUnit.getUnit("hour")));

  /**
   * Get the TotalHours property.
   */
  public BStatusNumeric getTotalHours() { return (BStatusNumeric)get(totalHours); }

  /**
   * Set the TotalHours property.
   */
  public void setTotalHours(BStatusNumeric v) { set(totalHours, v, null); }

  /**
   * The TotalMaint property.
   */
  public static final Property totalMaint =
    newProperty(1, new BStatusNumeric(), BFacets.makeInt(BUnit.getUnit("hour")));

  /**
   * Get the TotalMaint property.
   */
  public BStatusNumeric getTotalMaint() { return (BStatusNumeric)get(totalMaint); }

  /**
   * Set the TotalMaint property.
   */
  public void setTotalMaint(BStatusNumeric v) { set(totalMaint, v, null); }
  
  /**
   * The NumberOfSchedules property.
   */
  public static final Property numberOfSchedules = newProperty(1, 0, null);

  /**
   * Get the NumberOfSchedules property.
   */
  public int getNumberOfSchedules() { return getInt(numberOfSchedules); }

  /**
   * Set the NumberOfSchedules property.
   */
  public void setNumberOfSchedules(int v) { setInt(numberOfSchedules, v, null); }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////
  
/**
   * The AddStandardSchedule action absolute time entries.
   */
  public static final Action addStandardSchedule = newAction(16, new BComponent(), null);

  /**
   * Invoke the AddStandardSchedule action.
   */
  public void addStandardSchedule(BComponent parameter) { invoke(addStandardSchedule, parameter, null); }

  /**
   * The AddRelativeSchedule action.
   */  
  public static final Action addRelativeSchedule = newAction(16, new BComponent(), null);

  /**
   * Invoke the AddRelativeSchedule action.
   */
  public void addRelativeSchedule(BComponent parameter) { invoke(addRelativeSchedule, parameter, null); }

  /**
   * The WriteSchedules action.
   */  
  public static final Action writeSchedules = newAction(20, null);

  /**
   * Invoke the WriteSchedules action.
   */
  public void writeSchedules() { invoke(writeSchedules, null, null); }

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////
  
  
  public Type getType() { return TYPE; }

  /**
   * Class caches filled lazily by resolveClass; the ternary lets the first caller set the cache
   * and later callers reuse it.
   */
  static Class scheduleEntryClass;

  public static final Type TYPE = Sys.loadType(
    BAk255LightingZone.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Zero argument constructor.
   */
  public BAk255LightingZone() 
  {
  }

  /**
   * Constructor with zone id parameter. This is used when
   *  creating a new zone on the fly in code when parsing
   *  the device lighting data.
   */
  public BAk255LightingZone(int zoneId) 
  {
    // Goes through the property setter so the id is stored as the zoneId slot value.
    this.setZoneId(zoneId);
  }  

////////////////////////////////////////////////////////////////
// Misc
////////////////////////////////////////////////////////////////

  
  /**
   * Supply the default schedule entry for the add schedule actions.
   */
  public BValue getActionParameterDefault(Action action)
  {
    // Defaults for this action leave the absolute on/off, weekday and holiday slots without flag
    // bit 1 and give the relative on/off slots bit 1.
    if (action.equals(addStandardSchedule))
    {
      // The default entry is numbered one past the current schedule count, so with 3 schedules the
      // new entry gets index 4.
      BAk255ScheduleEntry sc = new BAk255ScheduleEntry();

      // Set the ID. Note that this value is not 0 based.
      sc.setScheduleIndex(this.getNumberOfSchedules() + 1);

      // Adjust the slot flags for a standard schedule entry.
      sc.setFlags(BAk255ScheduleEntry.offTime, sc.getFlags(BAk255ScheduleEntry.offTime) & ~1);
      sc.setFlags(BAk255ScheduleEntry.onTime, sc.getFlags(BAk255ScheduleEntry.onTime) & ~1);
      sc.setFlags(BAk255ScheduleEntry.relOnTime, sc.getFlags(BAk255ScheduleEntry.relOnTime) | 1);
      sc.setFlags(BAk255ScheduleEntry.relOffTime, sc.getFlags(BAk255ScheduleEntry.relOffTime) | 1);
      sc.setFlags(BAk255ScheduleEntry.weekDays, sc.getFlags(BAk255ScheduleEntry.weekDays) & ~1);
      sc.setFlags(BAk255ScheduleEntry.holidays, sc.getFlags(BAk255ScheduleEntry.holidays) & ~1);

      // Return the Property value.
      return sc;
    }

    // A relative entry clears bit 1 on every time, day and holiday slot, then sets bit 4 on the
    // absolute on/off slots and clears bit 4 on the relative ones.
    if (action.equals(addRelativeSchedule))
    {
      BAk255ScheduleEntry sc = new BAk255ScheduleEntry();

      // Set the ID. Note that this value is not 0 based.
      sc.setScheduleIndex(this.getNumberOfSchedules() + 1);

      // Mark the entry as relative and adjust its slot flags.
      sc.setScheduleType( BScheduleTypeEnum.relative);
      sc.setFlags(BAk255ScheduleEntry.offTime, sc.getFlags(BAk255ScheduleEntry.offTime) & ~1);
      sc.setFlags(BAk255ScheduleEntry.onTime, sc.getFlags(BAk255ScheduleEntry.onTime) & ~1);
      sc.setFlags(BAk255ScheduleEntry.relOnTime, sc.getFlags(BAk255ScheduleEntry.relOnTime) & ~1);
      sc.setFlags(BAk255ScheduleEntry.relOffTime, sc.getFlags(BAk255ScheduleEntry.relOffTime) & ~1);
      sc.setFlags(BAk255ScheduleEntry.weekDays, sc.getFlags(BAk255ScheduleEntry.weekDays) & ~1);
      sc.setFlags(BAk255ScheduleEntry.holidays, sc.getFlags(BAk255ScheduleEntry.holidays) & ~1);
      // Bit 4 is added only after bit 1 was cleared above; each call reads the current flags, so
      // the order of these calls matters.
      sc.setFlags(BAk255ScheduleEntry.offTime, sc.getFlags(BAk255ScheduleEntry.offTime) | 4);
      sc.setFlags(BAk255ScheduleEntry.onTime, sc.getFlags(BAk255ScheduleEntry.onTime) | 4);
      sc.setFlags(BAk255ScheduleEntry.relOnTime, sc.getFlags(BAk255ScheduleEntry.relOnTime) & ~4);

      sc.setFlags(BAk255ScheduleEntry.relOffTime, sc.getFlags(BAk255ScheduleEntry.relOffTime) & ~4);

      // Return the Property value.
      return sc;
    }

    // Call the super implementation.
    return super.getActionParameterDefault(action);
  }

  /**
   * Reorder all of the child schedule images on the device
   */
  public void removed(Property prop, BValue oldValue, Context cx)
  {
    // While the component is stopped or being decoded, no reindexing and no device write happen; a
    // removal during decodeXElem passes Context.decoding and lands here.
    if ((!this.isRunning()) || (cx != null && cx.equals(Context.decoding)))
    {
      super.removed(prop, oldValue, cx);
      return;
    }
    // Only schedule entry removals shift indexes; any other slot is handled by the superclass
    // alone.
    if (!(oldValue instanceof BAk255ScheduleEntry)) 
    {
      super.removed(prop, oldValue, cx);
      return;
    }

    BAk255ScheduleEntry sc = (BAk255ScheduleEntry) oldValue;
    
    // Reset the schedule index in each slot
    BAk255ScheduleEntry sch[] = (BAk255ScheduleEntry[]) getChildren((scheduleEntryClass != null) ? scheduleEntryClass : (scheduleEntryClass = resolveClass("[Lcom.tridium.ak255.components.BAk255ScheduleEntry;", false)));   

    // Indexes are 1-based; every entry above the removed one moves down by one, so removing index
    // 2 of 4 turns 3 and 4 into 2 and 3.
    int ndx = sc.getScheduleIndex();

    for (int x=0; x< sch.length; x++)
    {
      if (sch[x].getScheduleIndex() > ndx)
      {
        // The slot name must follow the new index, because decodeXElem looks entries up by "sch_"
        // plus index.
        sch[x].setScheduleIndex(sch[x].getScheduleIndex()-1);
        // Keep the slot name in step with the new index.
        rename(sch[x].getPropertyInParent(), "sch_" + sch[x].getScheduleIndex());      
      }
    }

    // Issue the writeSchedules action
    this.writeSchedules();
  }

  /**
   * Issue a read request for the Lighting zone data.
   */
  public void doPoll()
  {
    // Create a read request.
    final BAk255ReadLightingZoneRequest rq = new BAk255ReadLightingZoneRequest(this);

    // Make sure the device and its network are available
    BAk255Device dev = this.getDevice();
    // The request is sent only when a device and its network are present; otherwise the poll does
    // nothing.
    if ((dev != null) && dev.getNetwork() != null)
    {
      // Send the read request.
      DdfRequestUtil.communicateSync(dev.getDdfCommunicator(), rq);
    }
  }

  /**
   * Override post to fire off the appropriate message to the device.
   */
  public IFuture post(Action action, BValue arg, Context cx)
  {
    // These actions are queued on the network's async queue so that device I/O runs off the
    // caller's thread; other actions, or a zone without a device or network, fall through to the
    // default post.
    if ((action.equals(addStandardSchedule)) 
      || (action.equals(addRelativeSchedule)) 
      || (action.equals(writeSchedules)) )
    {
      BAk255Device dev = this.getDevice();

      if (dev != null)
      {
        BAk255Network net = (BAk255Network)dev.getNetwork();

        if (net != null)
          return net.postAsync(new Invocation(this, action, arg, cx));
      }
    }

    return super.post(action, arg, cx);
  }

  /**
   * Issue the WriteSchedule request to the AK255Network.
   */
  public void doAddStandardSchedule(BComponent copy)
  {
    // Standard and relative adds share one write path; they differ only in the default entry the
    // action starts from.
    this.doAddSchedule(copy);
  }

  public void doAddRelativeSchedule(BComponent copy)
  {
    this.doAddSchedule(copy);
  }

  /**
   * The entry is first copied and its property flags updated from the copied values. The write
   * request below is then given this copy.
   */
  public void doAddSchedule(BComponent copy)
  {
    // Create a new temporary slot and let the copyFrom method copy in the data.
    BAk255ScheduleEntry sc = new BAk255ScheduleEntry();
    sc.copyFrom(copy);
    sc.updatePropertyFlags();

    BAk255Device dev = this.getDevice();
    // Without a parent device nothing is written.
    if (dev == null) return;

    // Create a write request and pass it to the sync processing method.
    BAk255WriteLightingZoneRequest rq = new BAk255WriteLightingZoneRequest(dev, this, true);    
    // The zone request is written before the single schedule entry request.
    DdfRequestUtil.communicateSync(this.getDevice().getDdfCommunicator(), rq);

    // Write the new schedule entry.
    BAk255WriteLightingZoneRequest rqByte = new BAk255WriteLightingZoneRequest(dev, this, 
      sc, true);
    DdfRequestUtil.communicateSync(this.getDevice().getDdfCommunicator(), rqByte);
  }

  /**
   * Issue the WriteSchedule request to the AK255Network.
   */
  public void doWriteSchedules()
  {
    // Get the device for this lighting zone.
    BAk255Device dev = this.getDevice();
    // Without a parent device nothing is written.
    if (dev == null) return;

    // Create a write request and pass it to the sync processing method.
    BAk255WriteLightingZoneRequest rq = new BAk255WriteLightingZoneRequest(dev, this);    
    DdfRequestUtil.communicateSync(this.getDevice().getDdfCommunicator(), rq);
  }

  /**
   * Get the AK255 device pointer for this zone
   */
  public BAk255Device getDevice()
  {
    // The zone is expected to sit two levels below the device, inside a BAk255LightingZones
    // container. This throws if the zone has no parent, and the cast fails if it sits anywhere
    // else.
    return (BAk255Device) getParent().getParent();
  }

////////////////////////////////////////////////////////////////
// Decode Lighting Zoning data
////////////////////////////////////////////////////////////////
  
  /**
   * Parse zone XElem and decode the data
   */
  public void decodeXElem(XElem x)
  {
    // Gain access to the existing schedule children to identify
    //  when schedules have been deleted from the device.
    BAk255ScheduleEntry[] zs = (BAk255ScheduleEntry[]) getChildren((scheduleEntryClass != null) ? scheduleEntryClass : (scheduleEntryClass = resolveClass("[Lcom.tridium.ak255.components.BAk255ScheduleEntry;", false)));

    // Mark the children as by default being orphaned.
    for (int ii = 0; ii < zs.length; ii++)
      zs[ii].setIsOrphan(true);

    // Set the last update to now.
    this.setLastUpdate(BAbsTime.now());

    // Get all the elements in the response buffer and parse
    //  through them looking for the elements we want.
    XElem[] xs = x.elems();

    // Each entry was marked as an orphan above; any entry not named by a schedule element below is
    // removed at the end.
    XElem ze;

    // Get the run_times element.
    ze = x.elem("run_times");
    if (ze != null)
    {
      String dtStr = "";

      // Set the RunTimeToday
      dtStr  = ParseUtil.getStringElemValue(ze, "today", "00:00");
      // Missing times default to "00:00", which gives zero minutes.
      this.getRunTimeToday().setValue(ParseUtil.parseRelTime(dtStr).getMinutes());

      // Set the RunTimeYesterday
      dtStr  = ParseUtil.getStringElemValue(ze, "yesterday", "00:00");
      this.getRunTimeYesterday().setValue(ParseUtil.parseRelTime(dtStr).getMinutes());

      // Set the TotalHours
      int i = ParseUtil.getIntElemValue(ze, "total_hrs", 0);
      // The count is divided by 60 before it is stored in an hour-unit slot, so 600 becomes 10.0.
      this.getTotalHours().setValue( ((double) i) / 60.0);

      // Set the TotalMaint
      i = ParseUtil.getIntElemValue(ze, "total_maint", 0);
      this.getTotalMaint().setValue( ((double) i) / 60.0);
    }

    // Get the zone element.
    ze = x.elem("zone");
    if (ze != null)
    {
      // Set the ZoneName
      this.setZoneName(ze.get("name", "-"));

      // Set the ZoneStatus signal
      String v = ze.get("status", "Off");
      // Only the exact string "On" counts as on; any other value, or a missing attribute, reads as
      // off.
      this.getZoneStatus().setValue(v.equals("On"));

      // Set the NumberOfSchedules
      ze = ze.elem("schedules");
      if (ze != null)
      {
        // The schedule count comes from the device's count attribute, not from the number of
        // schedule elements.
        this.setNumberOfSchedules(ze.geti("count", 0));

        // Set the ZoneActive status string
        v = ze.get("active", "-");
        this.getZoneActive().setValue(v);

        // Parse the child schedules.
        xs = ze.elems();

        for (int ii = 0; ii < xs.length; ii++)
        {
          if (xs[ii].name().equals("schedule"))
          {
            // Get the schedule index value.
            int index = xs[ii].geti("index", -1);
            // A missing or non-positive index stops parsing the remaining schedules, and the
            // entries not yet reached stay marked as orphans.
            if (index < 1) break;

            // Constrct the property name
            BAk255ScheduleEntry sc = null;
            // Slot names are "sch_" plus the 1-based index; removed() keeps existing names in this
            // form.
            v = "sch_" + index;

            // Attempt to lookup the schedule entry at this index.
            try { sc = (BAk255ScheduleEntry) this.get(v); } catch (Exception ex) {;}

            // If we haven't found it, this is a new schedule that need to be added.
            if (sc == null)
            {
              // The entry is fetched back through get() after add, so the reference used below is
              // the child actually held in the slot.
              sc = new BAk255ScheduleEntry();

              // Properly add the new child to the zone.
              sc = (BAk255ScheduleEntry) this.get(this.add(v, sc));
            }

            // Indicate that the sc is not an orphan
            sc.setIsOrphan(false); 

            // Let the schedule do it's job
            sc.parseLightingSchedule(xs[ii]);
          }
        }
      }
    }

    // Re-get the children so that we don't hit cached out of date data.
    zs = (BAk255ScheduleEntry[]) getChildren((scheduleEntryClass != null) ? scheduleEntryClass : (scheduleEntryClass = resolveClass("[Lcom.tridium.ak255.components.BAk255ScheduleEntry;", false)));
    // Orphans are removed with Context.decoding, so removed() does not reindex the others or write
    // to the device.
    int zc = this.getNumberOfSchedules();

    // Run through the zs array looking for orphaned schedule entries
    for (int ii = 0; ii < zs.length; ii++)
      if (zs[ii].getIsOrphan())
        remove(zs[ii].getName(), Context.decoding);
  }

////////////////////////////////////////////////////////////////
// Class resolution
////////////////////////////////////////////////////////////////

  /**
   * Load a class by name; for an array class name with isArray
   * false, return its component type.
   */
  static Class resolveClass(String clsName, boolean isArray)
  {
    // An array class name is resolved, then its element type is returned unless isArray is true.
    try
    {
      Class cls = Class.forName(clsName);
      if (isArray) 
        return cls;
      else
        return cls.getComponentType();
    }
    catch(ClassNotFoundException cnfe)
    {
      // A missing class is raised as a linkage error rather than a checked exception.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}

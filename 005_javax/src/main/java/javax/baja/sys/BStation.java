package javax.baja.sys;

import com.tridium.sys.station.Station;

/**
 * BStation is the root component of a station's component
 * space, the object stored in its config.bog.
 */
public class BStation
  extends BComponent
{

////////////////////////////////////////////////////////////////
// Property "stationName"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>stationName</code> Property.
   * The name of the station directory; set at boot, not saved.
   */
  public static final Property stationName =
    newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);

  /**
   * Get the <code>stationName</code> Property.
   */
  public final String getStationName() { return getString(stationName); }

  /**
   * The name the station shows: its "displayName" slot (a string, or
   * a format run on the station), else its station name.
   */
  public String getStationDisplayName(Context cx)
  {
    BValue v = get("displayName");
    // A format is checked first and is run against this station with the given context, so the
    // shown name can follow other slots of the station.
    if (v instanceof javax.baja.util.BFormat) return ((javax.baja.util.BFormat)v).format(this, cx);
    if (v instanceof BString) return ((BString)v).getString();
    // Any other value, or none, falls back to stationName, which is transient and readonly and so
    // is the value set at boot, not one saved in config.bog.
    return getStationName();
  }

  /**
   * Set the <code>stationName</code> Property.
   */
  public final void setStationName(String v) { setString(stationName, v, null); }

////////////////////////////////////////////////////////////////
// Property "sysInfo"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>sysInfo</code> Property.
   * Facts about the station that are listed with the system info.
   */
  public static final Property sysInfo =
    newProperty(0, BFacets.NULL, null);

  /**
   * Get the <code>sysInfo</code> Property.
   */
  public final BFacets getSysInfo() { return (BFacets)get(sysInfo); }

  /**
   * Set the <code>sysInfo</code> Property.
   */
  public final void setSysInfo(BFacets v) { set(sysInfo, v, null); }

////////////////////////////////////////////////////////////////
// Action "save"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>save</code> Action.
   * Save the station to its config.bog.
   */
  public static final Action save = newAction(0, null);

  /**
   * Invoke the <code>save</code> Action.
   */
  public void save() { invoke(save, null, null); }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Submit a save job; see Station.saveAsync.
   */
  public void doSave(Context cx)
    throws Exception
  {
    // Only submits the job; this returns once the save is queued, not once config.bog has been
    // written.
    Station.saveAsync(cx);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BStation.class);
}

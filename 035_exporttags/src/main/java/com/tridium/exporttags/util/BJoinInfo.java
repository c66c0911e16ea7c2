/*
 * A struct describing a station join: a display name string plus three ords, for the station file,
 * the supervisor station and the station folder path. Until set, the name is an empty string and
 * each ord is BOrd.NULL. The class and its accessors are not final, so a subclass may override
 * them.
 */
package com.tridium.exporttags.util;

import javax.baja.naming.BOrd;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Station join information.
 */
public class BJoinInfo extends BStruct
{

//////////////////////////////////////////////////////////////////////////
// Properties
//////////////////////////////////////////////////////////////////////////

  public final static Property stationDisplayName = newProperty(0, "", null);
  public String getStationDisplayName() { return getString(stationDisplayName); }
  public void setStationDisplayName(String v) { setString(stationDisplayName, v, null); }

  public final static Property stationFile = newProperty(0, BOrd.NULL, null);
  public BOrd getStationFile() { return (BOrd)get(stationFile); }
  public void setStationFile(BOrd v) { set(stationFile, v, null); }

  /**
   * Each ord property follows the same pattern: the getter casts the stored value back to BOrd,
   * and the setter passes a null context.
   */
  public final static Property supervisorStation = newProperty(0, BOrd.NULL, null);
  public BOrd getSupervisorStation() { return (BOrd)get(supervisorStation); }
  public void setSupervisorStation(BOrd v) { set(supervisorStation, v, null); }

  public final static Property stationFolderPath = newProperty(0, BOrd.NULL, null);
  public BOrd getStationFolderPath() { return (BOrd)get(stationFolderPath); }
  public void setStationFolderPath(BOrd v) { set(stationFolderPath, v, null); }

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJoinInfo.class);
}

/*
 * A struct holding a request to join a station: the station name and the folder path ord. Values
 * default to an empty name and BOrd.NULL, and the two-argument constructor sets both at once.
 */
package com.tridium.exporttags.util;

import javax.baja.naming.BOrd;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Station join request data.
 */
public class BJoinReqInfo extends BStruct
{

  /**
   * Leaves both properties at their defaults.
   */
  public BJoinReqInfo()
  {
  }

  /**
   * Sets both values through the public setters rather than writing the properties directly.
   */
  public BJoinReqInfo(String stationName, BOrd folder)
  {
    setStationName(stationName);
    setStationFolderPath(folder);
  }
  //////////////////////////////////////////////////////////////////////////
// Properties
//////////////////////////////////////////////////////////////////////////

  public final static Property stationName = newProperty(0, "", null);
  public String getStationName() { return getString(stationName); }
  public void setStationName(String v) { setString(stationName, v, null); }

  public final static Property stationFolderPath = newProperty(0, BOrd.NULL, null);
  public BOrd getStationFolderPath() { return (BOrd)get(stationFolderPath); }
  public void setStationFolderPath(BOrd v) { set(stationFolderPath, v, null); }

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJoinReqInfo.class);
}

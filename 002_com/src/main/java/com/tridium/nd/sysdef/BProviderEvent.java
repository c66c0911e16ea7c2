package com.tridium.nd.sysdef;

import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Change event from the SysDef provider: an id of INSERT, UPDATE or DELETE, a station name, and
 * for updates the resolved bits.
 */
public class BProviderEvent extends BStruct
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final int         UNKNOWN      = -1;   
  /**
   * Ids 0 to 2 are the known kinds; any other value prints as Unknown.
   */
  public static final int         INSERT       = 0;   
  public static final int         UPDATE       = 1;   
  public static final int         DELETE       = 2;   

//  Property "id"

  /**
   * Slot for the {@code id} property.
   * @see com.tridium.nd.sysdef.BProviderEvent#getId
   * @see com.tridium.nd.sysdef.BProviderEvent#setId
   */
  public static final Property id = newProperty(0, UNKNOWN, null);

  /**
   * Get the {@code id} property.
   * @see com.tridium.nd.sysdef.BProviderEvent#id
   */
  public int getId() { return getInt(id); }

  /**
   * Set the {@code id} property.
   * @see com.tridium.nd.sysdef.BProviderEvent#id
   */
  public void setId(int v) { setInt(id, v, null); } 

//  Property "stationName"

  /**
   * Slot for the {@code stationName} property.
   * @see com.tridium.nd.sysdef.BProviderEvent#getStationName
   * @see com.tridium.nd.sysdef.BProviderEvent#setStationName
   */
  public static final Property stationName = newProperty(0, "", null);

  /**
   * Get the {@code stationName} property.
   * @see com.tridium.nd.sysdef.BProviderEvent#stationName
   */
  public String getStationName() { return getString(stationName); }

  /**
   * Set the {@code stationName} property.
   * @see com.tridium.nd.sysdef.BProviderEvent#stationName
   */
  public void setStationName(String v) { setString(stationName, v, null); } 

//  Property "bits"

  /**
   * Slot for the {@code bits} property.
   * @see com.tridium.nd.sysdef.BProviderEvent#getBits
   * @see com.tridium.nd.sysdef.BProviderEvent#setBits
   */
  public static final Property bits = newProperty(0, BResolveBits.NONE, null);

  /**
   * Get the {@code bits} property.
   * @see com.tridium.nd.sysdef.BProviderEvent#bits
   */
  public BResolveBits getBits() { return (BResolveBits)get(bits); }

  /**
   * Set the {@code bits} property.
   * @see com.tridium.nd.sysdef.BProviderEvent#bits
   */
  public void setBits(BResolveBits v) { set(bits, v, null); } 

//  Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProviderEvent.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static BProviderEvent makeInsert(String station)
  {
    // Inserts and deletes carry no bits, so they are NONE.
    return new BProviderEvent(INSERT, station);
  }

  public static BProviderEvent makeUpdate(String station, BResolveBits bits)
  {
    return new BProviderEvent(UPDATE, station, bits);
  }

  public static BProviderEvent makeDelete(String station)
  {
    return new BProviderEvent(DELETE, station);
  }

  public String toString(Context cx)
  {
    StringBuffer sb = new StringBuffer();
    switch(getId())
    {
      case INSERT:
      {
        sb.append("Inserted: ").append(getStationName());
        return sb.toString();
      }
      case UPDATE:
      {
        sb.append("Updated: ").append(getStationName());
        // Only updates print their bits, since the other kinds always hold NONE.
        sb.append(". Bits: ").append(getBits().toString(cx));
        return sb.toString();
      }
      case DELETE:
      {
        sb.append("Deleted: ").append(getStationName());
        return sb.toString();
      }
      default:
      {
        sb.append("Unknown: ").append(getStationName());
        return sb.toString();
      }
    }
  }

  /**
   * The no-argument form leaves id UNKNOWN (-1), name empty and bits NONE.
   */
  public BProviderEvent()
  {
  }

  public BProviderEvent(int id, String stationName)
  {
    this(id, stationName, BResolveBits.NONE);
  }

  public BProviderEvent(int id, String stationName, BResolveBits bits)
  {
    setId(id);
    setStationName(stationName);
    setBits(bits);
  }

}

package com.tridium.nrio.components;

import com.tridium.nrio.enums.BNrioDeviceTypeEnum;

import javax.baja.sys.BBlob;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrioLearnDeviceEntry is a module that a discovery found: its logical
 * address (and that of its second half for a dual module, else none), kind,
 * uid and build info, and the device of the station that uses it ("" when
 * none does).
 */
public class BNrioLearnDeviceEntry
  extends BComponent
{
  /**
   * The module's logical address; a dual module's second half is held apart in secAddr.
   */
  public static final Property address = newProperty(0, 0, null);
  public int getAddress() { return getInt(address); }
  public void setAddress(int v) { setInt(address, v, null); }

  public static final Property deviceType = newProperty(0, BNrioDeviceTypeEnum.unknown, null);
  public BNrioDeviceTypeEnum getDeviceType() { return (BNrioDeviceTypeEnum)get(deviceType); }
  public void setDeviceType(BNrioDeviceTypeEnum v) { set(deviceType, v, null); }

  public static final Property uid = newProperty(0, BBlob.DEFAULT, null);
  public BBlob getUid() { return (BBlob)get(uid); }
  public void setUid(BBlob v) { set(uid, v, null); }

  public static final Property buildInfo = newProperty(0, "", null);
  public String getBuildInfo() { return getString(buildInfo); }
  public void setBuildInfo(String v) { setString(buildInfo, v, null); }

  public static final Property usedBy = newProperty(0, "", null);
  public String getUsedBy() { return getString(usedBy); }
  public void setUsedBy(String v) { setString(usedBy, v, null); }

  public static final Property secAddr = newProperty(0, "", null);
  public String getSecAddr() { return getString(secAddr); }
  public void setSecAddr(String v) { setString(secAddr, v, null); }

  /** The secondary address, -1 when there is none. */
  public int getSecAddrInt() { return getSecAddr().length() == 0 ? -1 : Integer.parseInt(getSecAddr()); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioLearnDeviceEntry.class);

  public BNrioLearnDeviceEntry()
  {
  }

  public BNrioLearnDeviceEntry(int address, BNrioDeviceTypeEnum deviceType, byte[] uid, String buildInfo, String usedBy)
  {
    // Passing -1 stores "" for secAddr, so the entry has no second half.
    this(address, deviceType, uid, buildInfo, usedBy, -1);
  }

  public BNrioLearnDeviceEntry(int address, BNrioDeviceTypeEnum deviceType, byte[] uid, String buildInfo, String usedBy, int secAddr)
  {
    setAddress(address);
    setDeviceType(deviceType);
    // The uid is kept as a BBlob made from the given bytes.
    setUid(BBlob.make(uid));
    setBuildInfo(buildInfo);
    setUsedBy(usedBy);
    // Only a positive address is kept, as its decimal text; 0 and negatives store "". So
    // getSecAddrInt gives -1 for them: 0 in gives -1 back out, and 12 gives 12.
    setSecAddr(secAddr > 0 ? String.valueOf(secAddr) : "");
  }
}

package com.tridium.ddfVideoTest;

import com.tridium.ddf.discover.BIDdfDiscoveryLeaf;
import com.tridium.ddfVideo.identify.BDdfVideoDeviceId;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The RTSP address of a test camera (host:port); it is pinged with OPTIONS. */
public class BTestCameraId
  extends BDdfVideoDeviceId
  implements BIDdfDiscoveryLeaf
{
  public static final Property address = newProperty(0, "", null);
  public String getAddress() { return getString(address); }
  public void setAddress(String v) { setString(address, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTestCameraId.class);

  public Type getPingRequestType() { return BTestOptionsRequest.TYPE; }

  /**
   * The only type a discovered id of this kind may be added to the database as.
   */
  public TypeInfo[] getValidDatabaseTypes() { return new TypeInfo[] { BTestCamera.TYPE.getTypeInfo() }; }

  public String getDiscoveryName() { return "Camera"; }
}

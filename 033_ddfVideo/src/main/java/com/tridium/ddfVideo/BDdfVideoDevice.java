/*
 * Serves as an abstract base for video driver devices: it keeps a device identification in the
 * deviceId slot, defaulting to a null video device id, and limits navigation to devices, device
 * extensions and dynamic children. getVideoDeviceId reads the same slot as getDeviceId, so any
 * value stored there must be a BDdfVideoDeviceId or that call throws ClassCastException.
 */
package com.tridium.ddfVideo;

import com.tridium.ddf.BDdfDevice;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddfVideo.identify.BDdfNullVideoDeviceId;
import com.tridium.ddfVideo.identify.BDdfVideoDeviceId;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceExt;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;

/**
 * BDdfVideoDevice is the base class that all Video specific devices should extend.
 *
 */
public abstract class BDdfVideoDevice
  extends BDdfDevice
{

  ////////////////////////////////////////////////////////////////
  // Property
  ////////////////////////////////////////////////////////////////

  public static final Property deviceId = newProperty(0, new BDdfNullVideoDeviceId(), null);


  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  public BDdfVideoDevice()
  {
  }

  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////

  public BDdfIdParams getDeviceId()
  {
    return (BDdfIdParams) get(deviceId);
  }

  public void setDeviceId(BDdfIdParams v)
  {
    set(deviceId, v, null);
  }


  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfVideoDevice.class);


  public BDdfVideoDeviceId getVideoDeviceId()
  {
    return (BDdfVideoDeviceId)getDeviceId();
  }


  /**
   * Returns the device and device extension children as well as any dynamic
   * children.  Other static children are filtered out.
   */
  public BINavNode[] getNavChildren()
  {
    BINavNode[] all = super.getNavChildren();
    Array v = new Array(BINavNode.class);

    for( int i = 0; i < all.length; i++ )
    {
      // Every nav child is cast to BComponent, so a child that is not a component throws
      // ClassCastException.
      BComponent c = (BComponent)all[i];
      // Example: a device extension, a static non-device child and a dynamic folder yield the
      // extension and the folder, in their original order.
      if (c instanceof BDevice || c instanceof BDeviceExt)
        v.add(c);
      else if (c.getPropertyInParent().isDynamic())
        v.add(c);
    }

    // The cast to BINavNode[] relies on the Array having been created with BINavNode.class as its
    // element type.
    return (BINavNode[])v.trim();
  }

}

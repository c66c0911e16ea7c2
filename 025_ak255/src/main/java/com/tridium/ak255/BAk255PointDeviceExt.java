/*
 * Extension that fixes the types this driver's points work with. It reports the AK255 device type,
 * point folder type and proxy extension type, and it reports no discovery folder. Discovery
 * preferences default to a new AK255 preferences object held in a frozen property.
 */
package com.tridium.ak255;

import com.tridium.ak255.discover.BAk255PointDiscoveryPreferences;
import com.tridium.ak255.point.BAk255PointFolder;
import com.tridium.ak255.point.BAk255ProxyExt;
import com.tridium.ddf.BDdfPointDeviceExt;
import com.tridium.ddf.discover.BDdfDiscoveryPreferences;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

public class BAk255PointDeviceExt extends BDdfPointDeviceExt {

  //region Property "discoveryPreferences"

  /**
   * Slot for the <code>discoveryPreferences</code> property.
   * @see com.tridium.ak255.BAk255PointDeviceExt#getDiscoveryPreferences
   * @see com.tridium.ak255.BAk255PointDeviceExt#setDiscoveryPreferences
   */
  public static final Property discoveryPreferences = newProperty(4, new BAk255PointDiscoveryPreferences(), null);

  /**
   * Get the <code>discoveryPreferences</code> property.
   * @see com.tridium.ak255.BAk255PointDeviceExt#discoveryPreferences
   */
  public BDdfDiscoveryPreferences getDiscoveryPreferences() { return (BDdfDiscoveryPreferences)get(discoveryPreferences); }

  /**
   * Set the <code>discoveryPreferences</code> property.
   * @see com.tridium.ak255.BAk255PointDeviceExt#discoveryPreferences
   */
  public void setDiscoveryPreferences(BDdfDiscoveryPreferences v) { set(discoveryPreferences, v, null); }

  //endregion Property "discoveryPreferences"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255PointDeviceExt.class);

  //endregion Type
	
//////////////////////////////////////////////////////////////////////////////
// BDdfPointDeviceExt
//////////////////////////////////////////////////////////////////////////////

  @Override
  public Type getDeviceType()
  {
    // The type of device this extension belongs under.
    return BAk255Device.TYPE;
  }

  @Override
  public BFolder getDiscoveryFolder()
  {
    // No folder is reported for discovered points, so discovery has no folder of its own here.
    return null;
  }
  
  @Override
  public Type getPointFolderType()
  {
    // The folder type used to group this driver's points.
    return BAk255PointFolder.TYPE;
  }

  @Override
  public Type getProxyExtType()
  {
    // The proxy extension type attached to each AK255 point.
    return BAk255ProxyExt.TYPE;
  }
}

/*
 * Configures a LonWorks communication link to run over IP: it adds a read-only deviceName property
 * whose default is "LonIp", and its makeLonLinkLayer hook builds a LonIpLinkLayer from the given
 * LonComm and network, so a network using this config talks through that link layer.
 */
package com.tridium.lonIp.datatypes;

import com.tridium.lonIp.link.LonIpLinkLayer;

import javax.baja.lonworks.BLonNetwork;
import javax.baja.lonworks.LonComm;
import javax.baja.lonworks.datatypes.BLonCommConfig;
import javax.baja.lonworks.io.LonLinkLayer;
import javax.baja.sys.BIcon;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIpLonCommConfig specifies the configuration for 
 * a LonIp connection.
 *
 */
public class BIpLonCommConfig
  extends BLonCommConfig
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.lonIp.datatypes.BIpLonCommConfig(141804641)1.0$ @*/

////////////////////////////////////////////////////////////////
// Property "deviceName"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>deviceName</code> property.
   */
  public static final Property deviceName = newProperty(Flags.READONLY, "LonIp", null);
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
 
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIpLonCommConfig.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Virtuals
////////////////////////////////////////////////////////////////

  public LonLinkLayer makeLonLinkLayer(LonComm lonComm, BLonNetwork network)
  {
    // A new link layer is created on each call; nothing here caches or reuses one.
    return new LonIpLinkLayer(lonComm, network);
  }

  /**
   * The icon is built once when the class loads and shared by every instance, so getIcon does no
   * lookup per call.
   */
  static private final BIcon icon;

  static
  {
    icon = BIcon.std("commConfig.png");
  }

  public BIcon getIcon()
  {
    return icon;
  }


}

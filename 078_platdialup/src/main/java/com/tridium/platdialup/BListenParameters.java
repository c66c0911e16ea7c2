package com.tridium.platdialup;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Parameters for listening for incoming calls. They extend BDialupParameters with a local and a
 * remote IP address. Both addresses default to empty strings, never null, and both slots use a
 * different flags value from the BDialupStatus slots.
 */
public class BListenParameters
  extends BDialupParameters

{

////////////////////////////////////////////////////////////////
// Property "localIpAddr"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the {@code localIpAddr} property.
   * @see com.tridium.platdialup.BListenParameters#getLocalIpAddr
   * @see com.tridium.platdialup.BListenParameters#setLocalIpAddr
   */
  public static final Property localIpAddr = newProperty(2, "", null);
  
  /**
   * Get the {@code localIpAddr} property.
   * @see com.tridium.platdialup.BListenParameters#localIpAddr
   */
  public String getLocalIpAddr() { return getString(localIpAddr); }
  
  /**
   * Set the {@code localIpAddr} property.
   * @see com.tridium.platdialup.BListenParameters#localIpAddr
   */
  public void setLocalIpAddr(String v) { setString(localIpAddr, v, null); }

////////////////////////////////////////////////////////////////
// Property "remoteIpAddr"
////////////////////////////////////////////////////////////////
    
  /**
   * Slot for the {@code remoteIpAddr} property.
   * @see com.tridium.platdialup.BListenParameters#getRemoteIpAddr
   * @see com.tridium.platdialup.BListenParameters#setRemoteIpAddr
   */
  public static final Property remoteIpAddr = newProperty(2, "", null);
  
  /**
   * Get the {@code remoteIpAddr} property.
   * @see com.tridium.platdialup.BListenParameters#remoteIpAddr
   */
  public String getRemoteIpAddr() { return getString(remoteIpAddr); }
  
  /**
   * Set the {@code remoteIpAddr} property.
   * @see com.tridium.platdialup.BListenParameters#remoteIpAddr
   */
  public void setRemoteIpAddr(String v) { setString(remoteIpAddr, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * The Type for this class, set once by the static initializer.
   */
  public static final Type TYPE;
  static { TYPE = Sys.loadType(BListenParameters.class); }

}

/*
 * Holds the settings for an outgoing dialup connection: a phone number and two integer time
 * limits, layered on the enable switch, PPP choice and credentials from BDialupParameters.
 * BCaptiveParameters and BConnectAddress both extend it, so every slot declared here also appears
 * in those two structs.
 */
package com.tridium.platdialup;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BConnectParameters
    extends BDialupParameters
{

////////////////////////////////////////////////////////////////
// Property "phoneNumber"
////////////////////////////////////////////////////////////////
    public static final Property phoneNumber = newProperty(2,"",null);
    public String getPhoneNumber() { return getString(phoneNumber); }
    public void setPhoneNumber(String v) { setString(phoneNumber,v,null); }


////////////////////////////////////////////////////////////////
// Property "minDisconnectTime"
////////////////////////////////////////////////////////////////
    public static final Property minDisconnectTime = newProperty(2,300,null);
    /**
     * Default 300. No range check is made here, so zero or negative values are stored exactly as
     * given.
     */
    public int getMinDisconnectTime() { return getInt(minDisconnectTime); }
    public void setMinDisconnectTime(int v) { setInt(minDisconnectTime,v,null); }


////////////////////////////////////////////////////////////////
// Property "maxConnectTime"
////////////////////////////////////////////////////////////////
    public static final Property maxConnectTime = newProperty(2,600,null);
    /**
     * Default 600, twice the minDisconnectTime default. The setter does not check that it stays
     * above minDisconnectTime.
     */
    public int getMaxConnectTime() { return getInt(maxConnectTime); }
    public void setMaxConnectTime(int v) { setInt(maxConnectTime,v,null); }


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    public final static Type TYPE = Sys.loadType(BConnectParameters.class);
        @Override
  public Type getType() { return TYPE; }
}

/*
 * Extends the connect parameters with one extra string slot, addrName, on top of the phone number,
 * time limits and credentials it inherits from BConnectParameters and BDialupParameters. Its slot
 * is created with flag value 3, while phoneNumber and phoneNumber2 use 2.
 */
package com.tridium.platdialup;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BConnectAddress
    extends BConnectParameters
{

////////////////////////////////////////////////////////////////
// Property "addrName"
////////////////////////////////////////////////////////////////
    public static final Property addrName = newProperty(3,"",null);
    /**
     * Returns the empty string until a caller sets it.
     */
    public String getAddrName() { return getString(addrName); }
    public void setAddrName(String v) { setString(addrName,v,null); }


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    public final static Type TYPE = Sys.loadType(BConnectAddress.class);
        @Override
  public Type getType() { return TYPE; }
}

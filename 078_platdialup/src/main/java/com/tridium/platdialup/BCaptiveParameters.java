/*
 * Adds a second phone number, phoneNumber2, to the inherited connect parameters, so this set
 * carries two numbers along with the timing limits and credentials of its superclasses.
 * BDialupConfiguration holds one instance as its captiveParameters default.
 */
package com.tridium.platdialup;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCaptiveParameters
    extends BConnectParameters
{

////////////////////////////////////////////////////////////////
// Property "phoneNumber2"
////////////////////////////////////////////////////////////////
    public static final Property phoneNumber2 = newProperty(2,"",null);
    /**
     * Returns the empty string until a caller sets it, because that is the property default.
     */
    public String getPhoneNumber2() { return getString(phoneNumber2); }
    public void setPhoneNumber2(String v) { setString(phoneNumber2,v,null); }


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    public final static Type TYPE = Sys.loadType(BCaptiveParameters.class);
        @Override
  public Type getType() { return TYPE; }
}

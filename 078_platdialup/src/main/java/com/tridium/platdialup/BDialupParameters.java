/*
 * Abstract base struct for every dialup parameter set, supplying an enable switch, a PPP choice, a
 * user name and a password. BConnectParameters extends it, and through that class the captive and
 * address sets inherit the same four slots. Because it is abstract, only concrete subclasses can
 * serve as slot defaults.
 */
package com.tridium.platdialup;

import javax.baja.security.BPassword;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDialupParameters
    extends BStruct
{

////////////////////////////////////////////////////////////////
// Property "enabled"
////////////////////////////////////////////////////////////////
    public static final Property enabled = newProperty(2,false,null);
    /**
     * Defaults to false, while usePpp defaults to true.
     */
    public boolean getEnabled() { return getBoolean(enabled); }
    public void setEnabled(boolean v) { setBoolean(enabled,v,null); }


////////////////////////////////////////////////////////////////
// Property "usePpp"
////////////////////////////////////////////////////////////////
    public static final Property usePpp = newProperty(2,true,null);
    public boolean getUsePpp() { return getBoolean(usePpp); }
    public void setUsePpp(boolean v) { setBoolean(usePpp,v,null); }


////////////////////////////////////////////////////////////////
// Property "userName"
////////////////////////////////////////////////////////////////
    public static final Property userName = newProperty(2,"",null);
    /**
     * Returns the empty string until a caller sets it.
     */
    public String getUserName() { return getString(userName); }
    public void setUserName(String v) { setString(userName,v,null); }


////////////////////////////////////////////////////////////////
// Property "password"
////////////////////////////////////////////////////////////////
    public static final Property password = newProperty(2,BPassword.make(""),null);
    /**
     * Kept as a BPassword rather than a String. The default wraps the empty string through
     * BPassword.make("").
     */
    public BPassword getPassword() { return (BPassword)get(password); }
    public void setPassword(BPassword v) { set(password,v,null); }


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    public final static Type TYPE = Sys.loadType(BDialupParameters.class);
        @Override
  public Type getType() { return TYPE; }
}

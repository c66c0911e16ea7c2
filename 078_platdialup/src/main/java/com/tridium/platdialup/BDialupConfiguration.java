/*
 * Struct that gathers the dialup service's top-level state: a running flag, an operating-system
 * tag, the default modem and the captive connect parameters. BDialupPlatformService keeps one
 * under its configuration slot. The Qnx and Win32 subclasses specialise it by platform, and only
 * the Qnx one adds slots. Nested values are created once as property defaults and read back
 * through casts.
 */
package com.tridium.platdialup;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDialupConfiguration
    extends BStruct
{

////////////////////////////////////////////////////////////////
// Property "serviceRunning"
////////////////////////////////////////////////////////////////
    public static final Property serviceRunning = newProperty(3,false,null);
    /**
     * False until set. It uses flag value 3, like os, whereas the modem and parameter slots use 2.
     */
    public boolean getServiceRunning() { return getBoolean(serviceRunning); }
    public void setServiceRunning(boolean v) { setBoolean(serviceRunning,v,null); }


////////////////////////////////////////////////////////////////
// Property "os"
////////////////////////////////////////////////////////////////
    public static final Property os = newProperty(3,"win32",null);
    /**
     * Defaults to "win32" even in the base class, and no subclass overrides it, so a Qnx
     * configuration reports "win32" unless a caller sets it.
     */
    public String getOs() { return getString(os); }
    public void setOs(String v) { setString(os,v,null); }


////////////////////////////////////////////////////////////////
// Property "defaultModem"
////////////////////////////////////////////////////////////////
    public static final Property defaultModem = newProperty(2,new BModem(),null);
    /**
     * The cast relies on the slot still holding a BModem.
     */
    public BModem getDefaultModem() { return (BModem)get(defaultModem); }
    public void setDefaultModem(BModem v) { set(defaultModem,v,null); }


////////////////////////////////////////////////////////////////
// Property "captiveParameters"
////////////////////////////////////////////////////////////////
    public static final Property captiveParameters = newProperty(2,new BCaptiveParameters(),null);
    /**
     * Returns the nested captive set, which adds phoneNumber2 to the connect parameters.
     */
    public BCaptiveParameters getCaptiveParameters() { return (BCaptiveParameters)get(captiveParameters); }
    public void setCaptiveParameters(BCaptiveParameters v) { set(captiveParameters,v,null); }


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    public final static Type TYPE = Sys.loadType(BDialupConfiguration.class);
        @Override
  public Type getType() { return TYPE; }
}

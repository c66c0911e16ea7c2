/*
 * Qnx version of the dialup configuration: it has every inherited slot plus listenParameters,
 * whose default is a new BListenParameters struct. The Win32 version adds nothing, so listen
 * settings exist only here.
 */
package com.tridium.platdialup;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDialupConfigurationQnx
    extends BDialupConfiguration
{

////////////////////////////////////////////////////////////////
// Property "listenParameters"
////////////////////////////////////////////////////////////////
    public static final Property listenParameters = newProperty(2,new BListenParameters(),null);
    /**
     * The cast relies on the slot still holding a BListenParameters.
     */
    public BListenParameters getListenParameters() { return (BListenParameters)get(listenParameters); }
    public void setListenParameters(BListenParameters v) { set(listenParameters,v,null); }


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    public final static Type TYPE = Sys.loadType(BDialupConfigurationQnx.class);
        @Override
  public Type getType() { return TYPE; }
}

/*
 * Win32 version of the dialup configuration. It declares no slots of its own and differs from the
 * base only in its registered Type.
 */
package com.tridium.platdialup;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDialupConfigurationWin32
    extends BDialupConfiguration
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    public final static Type TYPE = Sys.loadType(BDialupConfigurationWin32.class);
        @Override
  public Type getType() { return TYPE; }
}

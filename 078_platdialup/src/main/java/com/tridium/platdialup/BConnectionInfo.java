/*
 * A component, unlike the struct-based parameter classes, that carries two integer identifiers for
 * a connection: connectionId and clientId. Both default to 0 and are created with flag value 3, so
 * a stored 0 cannot be told apart from a value that was never set.
 */
package com.tridium.platdialup;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BConnectionInfo
    extends BComponent
{

////////////////////////////////////////////////////////////////
// Property "connectionId"
////////////////////////////////////////////////////////////////
    public static final Property connectionId = newProperty(3,0,null);
    /**
     * Returns 0 until a caller sets it.
     */
    public int getConnectionId() { return getInt(connectionId); }
    public void setConnectionId(int v) { setInt(connectionId,v,null); }


////////////////////////////////////////////////////////////////
// Property "clientId"
////////////////////////////////////////////////////////////////
    public static final Property clientId = newProperty(3,0,null);
    /**
     * Returns 0 until a caller sets it, the same as connectionId.
     */
    public int getClientId() { return getInt(clientId); }
    public void setClientId(int v) { setInt(clientId,v,null); }


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    public final static Type TYPE = Sys.loadType(BConnectionInfo.class);
        @Override
  public Type getType() { return TYPE; }
}

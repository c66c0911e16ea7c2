/*
 * Declares a point folder type with no slots or behavior beyond its registered Type, which the
 * NRIO-16 point extension names as its folder type.
 */
package com.tridium.nrio.points;

import javax.baja.driver.point.BPointFolder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNrio16PointFolder
    extends BPointFolder
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BNrio16PointFolder.class);

}

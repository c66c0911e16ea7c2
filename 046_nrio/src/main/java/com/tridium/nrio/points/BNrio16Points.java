/*
 * Holds the control points of a BNrio16Module, accepting no other parent, and names
 * BNrio16ProxyExt and BNrio16PointFolder as the proxy and folder types. setDynamicPoints walks the
 * points and tells each enabled, read-only UI proxy that its IO value changed.
 */
package com.tridium.nrio.points;

import com.tridium.nrio.BNrio16Module;
import com.tridium.nrio.messages.NrioMessageConst;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNrio16Points
    extends BNrioPointDeviceExt
    implements NrioMessageConst
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BNrio16Points.class);


////////////////////////////////////////////////////////////////
// Overriden methods
////////////////////////////////////////////////////////////////

    public boolean isParentLegal(BComponent parent)
    {
        // Any parent other than a BNrio16Module is refused.
        return (parent instanceof BNrio16Module);
    }

    public Type getProxyExtType()
    {
        return BNrio16ProxyExt.TYPE;
    }

    public Type getPointFolderType()
    {
        return BNrio16PointFolder.TYPE;
    }


    public void started()
        throws Exception
    {
        super.started();
    }

    // Utility method
    public void setDynamicPoints()
    {
        BControlPoint[] pointArray = getPoints();

        for (int i = 0; i < pointArray.length; i++)
        {
            // Points held in frozen slots are skipped, so only dynamically added points are
            // refreshed.
            if (pointArray[i].getPropertyInParent().isFrozen())
            {
                continue;
            }

            BAbstractProxyExt rawExt = pointArray[i].getProxyExt();
            if (rawExt instanceof BUiProxyExt)
            {
                BUiProxyExt proxyExt = (BUiProxyExt)rawExt;
                // Writable points and disabled proxies get no refresh call.
                if (proxyExt.getEnabled() && !pointArray[i].isWritablePoint())
                {
                    proxyExt.ioValueChanged();
                }
            }
        }
    }
}

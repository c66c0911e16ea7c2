/*
 * Presents the session nav nodes found directly under one daemon session as a list, showing each
 * node's display name and icon. The children are filtered and copied once at construction, so
 * later changes to the session's nav children are not reflected.
 */
package com.tridium.platDaemon.ui;

import com.tridium.platform.BSessionNavNode;
import com.tridium.platform.daemon.BDaemonSession;

import javax.baja.gx.BImage;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.Array;
import javax.baja.ui.list.ListModel;

/**
 * DaemonActivityListModel lists the session nav nodes of a daemon session.
 */
public class DaemonActivityListModel
    extends ListModel
{
    public DaemonActivityListModel(BDaemonSession daemon)
    {
        // Children of other kinds are skipped, so list indexes count only session nav nodes, not
        // positions among all children.
        BINavNode[] children = daemon.getNavChildren();
        for(int i=0;i<children.length;i++)
            if (children[i] instanceof BSessionNavNode)
                items.add(children[i]);
    }

    public int getItemCount()
    {
        return items.size();
    }

    public Object getItem(int index)
    {
        return getNavNode(index).getNavDisplayName(null);
    }

    public BSessionNavNode getNavNode(int index)
    {
        return (BSessionNavNode)items.get(index);
    }

    public BImage getItemIcon(int index)
    {
        return BImage.make(((BINavNode)items.get(index)).getNavIcon());
    }

    Array items = new Array();
}

/*
 * Lists every daemon session that is a direct child of a host under the nav root, labelling each
 * by its remote address and showing its icon. The snapshot is taken once when the model is
 * constructed, and list indexes map to that snapshot.
 */
package com.tridium.platDaemon.ui;

import com.tridium.platform.daemon.BDaemonSession;

import javax.baja.gx.BImage;
import javax.baja.naming.BHost;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavRoot;
import javax.baja.nre.util.Array;
import javax.baja.ui.list.ListModel;

/**
 * DaemonNavListModel lists the daemon sessions of all hosts under the nav root.
 */
public class DaemonNavListModel
    extends ListModel
{
    public DaemonNavListModel()
    {
        items = new Array();
        BINavNode[] rootNodes = BNavRoot.INSTANCE.getNavChildren();
        // Only two levels are searched: root children that are hosts, then each host's direct
        // children. Sessions nested deeper are not found, and hosts are scanned in nav root order.
        for(int i=0; i<rootNodes.length; i++)
        {
            if (rootNodes[i] instanceof BHost)
            {
                BINavNode[] nodes = ((BHost)rootNodes[i]).getNavChildren();
                for(int j=0;j<nodes.length;j++)
                    if (nodes[j] instanceof BDaemonSession)
                        items.add(nodes[j]);
            }
        }
    }

    public int getItemCount()
    {
        return items.size();
    }

    public Object getItem(int index)
    {
        // getItem and getItemIcon both index into the same snapshot, so an index outside 0 to
        // getItemCount()-1 is passed straight to the array.
        return getSession(index).getRemoteAddressString();
    }

    public BDaemonSession getSession(int index)
    {
        return (BDaemonSession)items.get(index);
    }

    public BImage getItemIcon(int index)
    {
        return BImage.make(((BDaemonSession)items.get(index)).getIcon());
    }

    Array items;
}

package com.tridium.history.nav;

import java.util.ArrayList;
import java.util.List;

import javax.baja.history.BHistoryDevice;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFilteredHistoryDevice represents a HistoryDevice within a filtered history space.
 *
 */
public class BFilteredHistoryDevice
  extends BFilteredHistoryNavNode
{

  /**
   * The no-argument constructor leaves the wrapped node and filter null, so every nav call fails
   * until setHistoryNavNode is given a device.
   */
  public BFilteredHistoryDevice() { this(null, null); }

  public BFilteredHistoryDevice(BHistoryDevice hDevice) { this(hDevice, null); }

public BFilteredHistoryDevice(BHistoryDevice hDevice, IFilter iFilter)
{
  super();

  // The device filter and folder filter are never set here; the device itself was already admitted
  // by its parent.
  setHistoryNavNode(hDevice);
  setHistoryFilter(iFilter);
}


  //////////////////////////////////////////////////////////////////
  // BINavNode Overrides
  //////////////////////////////////////////////////////////////////

  public boolean hasNavChildren()
  {

// History Devices by definition have children.
    return true;
  }

/*
 If there are no children then return the empty
 children array. If a history filter is set then
 filter the children otherwise return all of the
 historyNavNode children.
 */
  public BINavNode[] getNavChildren()
  {
    BINavNode[] historyNavNodeChildren;
    BINavNode[] filteredNavNodeChildren;

    // The empty array from the wrapped node is handed back as is, so callers may receive the same
    // array instance.
    historyNavNodeChildren = getHistoryNavNode().getNavChildren();

    if (historyNavNodeChildren.length == 0)
    {
// No children, return the empty array as is.
      filteredNavNodeChildren = historyNavNodeChildren;
    } else
    {
// Filter children prior to return.
      List filteredList = new ArrayList();

// Look at the node children.
      for (int i = 0; i < historyNavNodeChildren.length; i++)
      {

        // A null history filter lets every child through, so all children are returned unwrapped.
        if ((getHistoryFilter() != null) && !getHistoryFilter().accept(historyNavNodeChildren[i]))
        {
// Unlike the other two filtered history nav nodes, we don't
// care about the device filter here, the space is responsible
// for making sure the device is in the filter before
// constructing a filtered navnode
        } else
        {
// Accepted child, added without a wrapper.
          filteredList.add(historyNavNodeChildren[i]);
        }
      }
// Convert the ArrayList to an Array before return.
      filteredNavNodeChildren = new BINavNode[filteredList.size()];
      // Children keep their order from the wrapped device; only rejected ones are dropped.
      filteredNavNodeChildren = (BINavNode[]) filteredList.toArray(filteredNavNodeChildren);
    }

    return filteredNavNodeChildren;
  }

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

/*
 The BFilteredHistoryDevice type.
 */
  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BFilteredHistoryDevice.class);
}

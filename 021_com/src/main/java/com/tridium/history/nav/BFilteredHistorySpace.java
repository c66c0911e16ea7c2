package com.tridium.history.nav;

import com.tridium.history.BHistoryFolder;

import java.util.ArrayList;
import java.util.List;

import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistorySpace;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFilteredHistorySpace represents a HistorySpace within a filtered history space.
 *
 */
public class BFilteredHistorySpace
  extends BFilteredHistoryNavNode
{

  public BFilteredHistorySpace() {}

// I'm the constructor.
  public BFilteredHistorySpace(final BHistorySpace hNode)
  {
    // With no filters the space lists every device and folder.
    this(hNode, null, null, null);
  }

// I'm the constructor.
  public BFilteredHistorySpace(final BHistorySpace hNode, final IFilter deviceFilter, final IFilter historyFilter)
  {
    this(hNode, deviceFilter, historyFilter, null);
  }

// I'm the constructor.
  public BFilteredHistorySpace(
       final BHistorySpace     hNodeSpace,
       final IFilter           deviceFilter,
       final IFilter           historyFilter,
       final IFilter           folderFilter)
  {
    super();
    setHistoryNavNode(hNodeSpace);
    setDeviceFilter(deviceFilter);
    setHistoryFilter(historyFilter);
    setFolderFilter(folderFilter);
  }


//////////////////////////////////////////////////////////////////
// BINavNode Overrides
//////////////////////////////////////////////////////////////////

/*
 The history space always reports children.
*/
  public boolean hasNavChildren() {return true;}

/*
 Returns the named child wrapped as a filtered device or folder,
 or null if it is neither.
*/
  public BINavNode getNavChild(String navName)
  {
    // A filtered device receives only the history filter, not the device filter.
    BINavNode historyFolder = getHistoryNavNode().getNavChild(navName);

    if (historyFolder instanceof BHistoryDevice)
    {
       // Always return filtered device child.
       return new BFilteredHistoryDevice((BHistoryDevice) historyFolder, getHistoryFilter());
    }
    else if (historyFolder instanceof BHistoryFolder)
    {
       // Always return filtered folder child.
       return new BFilteredHistoryFolder(
           (BHistoryFolder) historyFolder,
           getHistoryFilter(),
           getFolderFilter());
    }

    // Anything that is neither a device nor a folder cannot be reached through the filtered space
    // by name, not even a direct history.
    return null;
  }

/*
 Resolves the named child wrapped as a filtered device or folder,
 or null if it is neither.
*/
  public BINavNode resolveNavChild(String navName)
  {
    BINavNode historyFolder = getHistoryNavNode().resolveNavChild(navName);

    if (historyFolder instanceof BHistoryDevice)
    {
       // Always return filtered device child.
       return new BFilteredHistoryDevice((BHistoryDevice) historyFolder, getHistoryFilter());
    }
    else if (historyFolder instanceof BHistoryFolder)
    {
       // Always return filtered folder child.
       return new BFilteredHistoryFolder(
           (BHistoryFolder) historyFolder,
           getHistoryFilter(),
           getFolderFilter());
    }

    // Like getNavChild, this returns null for other node types, so lookups through this space stop
    // there.
    return null;
  }

/*
 Returns the devices and folders of the space, wrapped as
 filtered nodes. Devices and folders are only returned if
 accepted by the device and folder filters, when set.
*/
  public BINavNode[] getNavChildren()
  {
    BINavNode[] histNavNodeChildren;
    BINavNode[] filteredNavNodeChildren;

    // Only devices and folders are kept; any other top-level child is dropped from the listing.
    histNavNodeChildren = getHistoryNavNode().getNavChildren();

    if (histNavNodeChildren.length == 0)
    {
       // No children, return the empty array as is.
       filteredNavNodeChildren = histNavNodeChildren;
    }
    else
    {
       // Filter children prior to return.
       List filteredList = new ArrayList();

       // Look at the node children.
       for (int i = 0; i < histNavNodeChildren.length; i++)
       {
          if (histNavNodeChildren[i] instanceof BHistoryDevice)
          {
             // If I have a deviceFilter loaded filter the child first.
             if ((getDeviceFilter() == null) ||
                 getDeviceFilter().accept(histNavNodeChildren[i]))
             {
                // The device filter gates the device here, and the history filter travels down to
                // filter its histories.
                filteredList.add(new BFilteredHistoryDevice(
                    (BHistoryDevice) histNavNodeChildren[i],
                    getHistoryFilter()));
             }
          }
          else if (histNavNodeChildren[i] instanceof BHistoryFolder)
          {
             // If I have a folderFilter loaded filter the child first.
             if ((getFolderFilter() == null) ||
                 getFolderFilter().accept(histNavNodeChildren[i]))
             {
                // The folder and device filters are passed down and apply again to nested
                // folders and their devices.
                BFilteredHistoryFolder folder = new BFilteredHistoryFolder(
                    (BHistoryFolder) histNavNodeChildren[i],
                    getHistoryFilter(),
                    getFolderFilter());
                folder.setDeviceFilter(getDeviceFilter());
                filteredList.add(folder);
             }
          }
       }

       // Convert the ArrayList to an Array before return.
       filteredNavNodeChildren = new BINavNode[filteredList.size()];
       filteredNavNodeChildren = (BINavNode[]) filteredList.toArray(filteredNavNodeChildren);
     }

     return filteredNavNodeChildren;
  }


//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BFilteredHistorySpace.class);
}

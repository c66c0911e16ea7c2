package com.tridium.history.nav;

import com.tridium.history.BHistoryFolder;

import java.util.ArrayList;
import java.util.List;

import javax.baja.history.BHistoryDevice;
import javax.baja.history.BIHistory;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFilteredHistoryFolder represents a folder within a filtered history space.
 *
 */
public class BFilteredHistoryFolder
  extends BFilteredHistoryNavNode
{

  //////////////////////////////////////////////////////////////////
  // BFilteredNavNode Overrides
  //////////////////////////////////////////////////////////////////

/*
 Folders always report children.
 */
  public boolean hasNavChildren() { return true; }

/*
 Returns the named child of this folder. Devices and folders
 are wrapped in filtered nodes.

 Note:
 This child object is always returned regardless of
 the containing node filters.
 */
  public BINavNode getNavChild(String navName)
  {
    // Only getNavChildren applies the device and folder filters; a child fetched by name is
    // wrapped even when those filters would reject it.
    BINavNode child = getHistoryNavNode().getNavChild(navName);

// Wrap any appropriate child with a filter wrapper.
    if (child instanceof BHistoryDevice)
    {
// Always return filtered device child.
      return new BFilteredHistoryDevice((BHistoryDevice) child, getHistoryFilter());
    }
    else if (child instanceof BHistoryFolder)
    {
// Always return filtered folder child.
      return new BFilteredHistoryFolder(
        (BHistoryFolder) child,
        getHistoryFilter(),
        getFolderFilter());
    }
    else
    {
// Any other child is returned unwrapped.
      return child;
    }
  }

/*
 Resolves the named child of this folder. Devices and folders
 are wrapped in filtered nodes.

 Note:
 This child object is always returned regardless of
 the containing node filters.
 */
  public BINavNode resolveNavChild(String navName)
  {
    // This mirrors getNavChild, so a filtered-out child can still be reached by resolving its name
    // directly.
    BINavNode child = getHistoryNavNode().resolveNavChild(navName);

// Wrap any appropriate child with a filter wrapper.
    if (child instanceof BHistoryDevice)
    {
// Always return filtered device child.
      return new BFilteredHistoryDevice((BHistoryDevice) child, getHistoryFilter());
    }
    else if (child instanceof BHistoryFolder)
    {
// Always return filtered folder child.
      return new BFilteredHistoryFolder(
        (BHistoryFolder) child,
        getHistoryFilter(),
        getFolderFilter());
    }
    else
    {
// Any other child is returned unwrapped.
      return child;
    }
  }

/*
 Returns navChild list of this folder.

 All folder objects are returned as Filtered Folder objects.
 All device objects are returned as Filtered Device objects.

 Filtering is done with the supplied IFilter interfaces.
 */
  public BINavNode[] getNavChildren()
  {
    // Children are checked as devices before folders before histories, so a node matching more
    // than one type is handled by the first match only.
    BINavNode[] children = getHistoryNavNode().getNavChildren();

// Return if no children.
    if(children.length == 0)
    {
      return children;
    }
    else
    {

      List filteredNodes = new ArrayList();

      for(int i = 0; i < children.length; i++)
      {
// Devices accepted by the device filter are wrapped. They carry
// the history filter to filter their histories.
        if(children[i] instanceof BHistoryDevice)
        {
          // The device filter decides whether a device is listed, and the history filter is handed
          // down to filter that device's own children.
          if((getDeviceFilter() == null)
             || getDeviceFilter().accept(children[i]))
          {
            filteredNodes.add(new BFilteredHistoryDevice(
              (BHistoryDevice) children[i],
              getHistoryFilter()));
          }
        }
        else if(children[i] instanceof BHistoryFolder)
        {
// Folders accepted by the folder filter are wrapped.
          if((getFolderFilter() == null)
             || getFolderFilter().accept(children[i]))
          {
            // Nested folders receive the history, folder and device filters, so devices deeper
            // than this folder are device-filtered too.
            BFilteredHistoryFolder folder = new BFilteredHistoryFolder(
              (BHistoryFolder) children[i],
              getHistoryFilter(),
              getFolderFilter());
            folder.setDeviceFilter(getDeviceFilter());
            filteredNodes.add(folder);
          }
        }
        else if(children[i] instanceof BIHistory)
        {
// Apply the history filter since the object is a history.
          if ((getHistoryFilter() == null)
               || getHistoryFilter().accept(children[i]))
          {
            filteredNodes.add(children[i]);
          }
        }
        else
        {
          // Children of any other type pass through with no filter.
          filteredNodes.add(children[i]);
        }
      }

      BINavNode []navNodes = new BINavNode[filteredNodes.size()];
      navNodes = (BINavNode []) filteredNodes.toArray(navNodes);

      return navNodes;
    }
  }

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFilteredHistoryFolder.class);

//////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////

  public BFilteredHistoryFolder() { this(null, null, null); }

  /**
   * A folder built without filters shows all of its children, still wrapped.
   */
  public BFilteredHistoryFolder(final BHistoryFolder hFolder)
  {
    this(hFolder, null, null);
  }

  public BFilteredHistoryFolder(
    final BHistoryFolder hNode,
    final IFilter        hFilter,
    final IFilter        fFilter)
  {
    super();

    setHistoryNavNode(hNode);
    setHistoryFilter(hFilter);
    // The device filter stays null here; getNavChildren hands it down to nested folders.
    setFolderFilter(fFilter);
  }
}

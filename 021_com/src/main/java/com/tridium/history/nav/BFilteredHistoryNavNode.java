package com.tridium.history.nav;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.agent.BIAgent;
import javax.baja.history.BHistorySpace;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFilteredHistoryNavNode represents a BINavNode within a filtered history space.
 *
 * Simple class wrap of history navigation functionality. This
 * class provides history filtering for BINavNode implementations.
 */
public abstract class BFilteredHistoryNavNode
  extends BObject
  implements BINavNode, BIAgent
{

  public BFilteredHistoryNavNode() { }

// I'm the accessor for the property historyNavNode that represents the
// original, unfiltered nav node.
  public BINavNode getHistoryNavNode()
  {
     return historyNavNode;
  }

// I'm the accessor for the property historyNavNode  that represents the
// original, unfiltered nav node
  public void setHistoryNavNode(BINavNode historyNavNode)
  {
     this.historyNavNode = historyNavNode;
  }

// I'm the accessor for the optional property deviceFilter that represents the device
// filter I will apply to getNavChildren()
  public IFilter getDeviceFilter()
  {
     return deviceFilter;
  }

// I'm the accessor for the optional property deviceFilter that represents the device
// filter I will apply to getNavChildren()
  public void setDeviceFilter(IFilter filter)
  {
     deviceFilter = filter;
  }

// I'm the accessor for the optional property historyFilter that represents the history
// filter I will apply to getNavChildren()
  public IFilter getHistoryFilter()
  {
     return historyFilter;
  }

// I'm the accessor for the optional property historyFilter that represents the history
// filter I will apply to getNavChildren()
  public void setHistoryFilter(IFilter filter)
  {
     historyFilter = filter;
  }

// I'm the accessor for the optional property folderFilter that represents the folder
// filter I will apply to getNavChildren()
  public IFilter getFolderFilter()
  {
     return folderFilter;
  }

// I'm the accessor for the optional property folderFilter that represents the folder
// filter I will apply to getNavChildren()
  public void setFolderFilter(IFilter filter)
  {
     folderFilter = filter;
  }


// I'm the helper for dealing with multiple filters
  public static final BFilteredHistoryNavNode make(
    final BObject rootObject,
    final IFilter deviceFilter,
    final IFilter historyFilter,
    final IFilter folderFilter)
  {

    // The result is null when the history space cannot be resolved, so callers must check it.
    BFilteredHistoryNavNode hNode;

// Look for nav filter agent.
// Get list from history site object.
    AgentList hAgents = rootObject.getAgents().filter(AgentFilter.is(BFilteredHistoryNavNode.TYPE));

    // The agent path needs rootObject to be a nav node and to have a BFilteredHistoryNavNode
    // agent; otherwise the whole history space is wrapped instead.
    if (!((rootObject instanceof BINavNode)) || (hAgents.size() == 0))
    {
      // Don't support nav node access.
      // Resolve the history space instead.
      try
      {
        // In this fallback the filter arguments are ignored, because the space is wrapped with no
        // device, history or folder filter.
        BHistorySpace space = (BHistorySpace) BOrd.make("history:").get(rootObject);

        // History space will wrap history devices internally.
        hNode = new BFilteredHistorySpace(space);
      } catch (Exception e)
      {
        System.out.println("Cannot resolve history space.");
        e.printStackTrace();

        // The failure is only printed; no exception reaches the caller.
        hNode = null;
      }
    } else
    {
      // Found Agent, get an instance of it.
      hNode = (BFilteredHistoryNavNode) hAgents.getDefault().getInstance();

      // Wrap the given nav node.
      hNode.setHistoryNavNode((BINavNode) rootObject);

      // Set the optional filters.
      hNode.setDeviceFilter(deviceFilter);
      // The agent instance's filters are overwritten with the given ones, including nulls.
      hNode.setHistoryFilter(historyFilter);
      hNode.setFolderFilter(folderFilter);

    }

// Return created object.
    return hNode;
  }

//////////////////////////////////////////////////////////////////
// BINavNode Overrides
//////////////////////////////////////////////////////////////////

/*
 Wraps the historyNavNode call and returns the historyNavNodes name.

 @return historyNavNode.getNavName().
 */
  public String getNavName()
  {
    // Every accessor below calls historyNavNode directly and throws a NullPointerException if it
    // was never set.
    return historyNavNode.getNavName();
  }

/*
 Wraps the historyNavNode call and returns the historyNavNodes display name.

 @return historyNavNode.getNavDisplayName(Context).
 */
  public String getNavDisplayName(final Context context)
  {
    return historyNavNode.getNavDisplayName(context);
  }

/*
 Wraps the historyNodeNodes call and returns the
 historyNavNodes Node Description.

 @return historyNavNode.getNavDescription(Context).
 */
  public String getNavDescription(final Context context)
  {
    return historyNavNode.getNavDescription(context);
  }

/*
 Wraps the historyNodeNodes call and returns the
 historyNavNodes Node Parent.

 @return historyNavNode.getNavParent().
 */
  public BINavNode getNavParent()
  {
    return historyNavNode.getNavParent();
  }

/*
 Wraps the historyNodeNodes children and returns the
 historyNavNodes children status.

 @return historyNavNode.hasNavChildren().
 */
  public boolean hasNavChildren()
  {
    return historyNavNode.hasNavChildren();
  }

/*
 Wraps the historyNodeNodes call and returns the
 historyNavNodes Node Ord.

 @return historyNavNode.getNavOrd().
 */
  public BOrd getNavOrd()
  {
    return historyNavNode.getNavOrd();
  }

/*
 Wraps the historyNodeNodes call and returns the
 historyNavNodes Node Icon.

 @return historyNavNode.getNavIcon().
 */
  public BIcon getNavIcon()
  {
    return historyNavNode.getNavIcon();
  }

/*
 Returns the child requested by name.

 Note:
 This return uses the originating navnode
  child.
 */
  public BINavNode getNavChild(String navName)
  {
    // The base class wraps nothing, so children come back as the raw nodes of the wrapped tree.
    return historyNavNode.getNavChild(navName);
  }

/*
 Returns the child requested using a resolved ord.

 Note:
 This return uses the originating navnode child.
 */
  public BINavNode resolveNavChild(String navName)
  {
    return historyNavNode.resolveNavChild(navName);
  }

/*
 Gets this node's children.

 Note:
 This return uses the original navnodes children.
 */
  public BINavNode[] getNavChildren()
  {
    return historyNavNode.getNavChildren();
  }

//////////////////////////////////////////////////////////////////
// Object
//////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFilteredHistoryNavNode.class);


// The original nav node
  BINavNode historyNavNode;

// IFilter gates to filter
  IFilter deviceFilter;
  /**
   * All three filters are optional; a null filter means accept all.
   */
  IFilter historyFilter;
  IFilter folderFilter;


}

package com.tridium.history.nav;

import com.tridium.history.BHistoryShortcuts;

import java.util.ArrayList;
import java.util.List;

import javax.baja.history.BIHistory;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFilteredHistoryShortcuts represents a BHistoryShortcuts within a filtered history space.
 *
 */
public class BFilteredHistoryShortcuts 
  extends BFilteredHistoryNavNode 
{

//////////////////////////////////////////////////////////////////
// BINavNode Overrides 
//////////////////////////////////////////////////////////////////

  public boolean hasNavChildren() 
  { 
    // Shortcuts always report children.
    return true;
  }

/*
 If there are no children.
   The empty children array will be returned. Nested
   shortcuts are wrapped, and only histories accepted
   by the history filter, if one is set, are returned.
*/
  public BINavNode[] getNavChildren()
  {
     BINavNode[] histNavNodeChildren;
     BINavNode[] filteredNavNodeChildren;

     // The history filter is passed into nested shortcuts, so histories are filtered at every
     // depth.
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
           // Nested shortcuts are always listed, even when they hold no accepted history.
           if (histNavNodeChildren[i] instanceof BHistoryShortcuts)
           {
              filteredList.add(new BFilteredHistoryShortcuts(
                (BHistoryShortcuts) histNavNodeChildren[i],
                getHistoryFilter()));
           }
           else
           {
              // Test for instance of a history and apply the filter.
              if ((histNavNodeChildren[i] instanceof BIHistory) &&
                  ((getHistoryFilter() == null) ||
                   getHistoryFilter().accept(histNavNodeChildren[i])))
              {
                 // Don't create a filter wrapper.
                 filteredList.add(histNavNodeChildren[i]);
              }
           }
        }

       // Convert the ArrayList to an Array before return.
       filteredNavNodeChildren = new BINavNode[filteredList.size()];
       // The output array is sized from the accepted list, so it may be shorter than the input or
       // empty.
       filteredNavNodeChildren = (BINavNode[]) filteredList.toArray(filteredNavNodeChildren);
     }

     return filteredNavNodeChildren;
  }

/* 
 Returns the folder object named by navName.

 Note:
      This method will return a BFilteredHistoryShortcuts
      representing any navChildren that are of type
      BHistoryShortcuts.
 */
  public BINavNode getNavChild(String navName)
  {
    // A history is returned by name even when the history filter would reject it.
    BINavNode historyFolder = getHistoryNavNode().getNavChild(navName);

    // Wrap any appropriate child with a filter wrapper.
    if (historyFolder instanceof BHistoryShortcuts)
    {
       // Always return filtered folder child.
       return new BFilteredHistoryShortcuts((BHistoryShortcuts) historyFolder, getHistoryFilter());
    }
    else
    {
       // Always return historyFolder child object.
       return historyFolder;
    }
  }

/* 
 Returns the folder object with the specified ord.

 Note:
      This method will return a BFilteredHistoryShortcuts
      representing any navChildren that are of type
      BHistoryShortcuts.
 */
  public BINavNode resolveNavChild(String navName)
  {
    BINavNode historyFolder = getHistoryNavNode().resolveNavChild(navName);

    // Wrap any appropriate child with a filter wrapper.
    if (historyFolder instanceof BHistoryShortcuts)
    {
       // Always return filtered folder child object.
       return new BFilteredHistoryShortcuts((BHistoryShortcuts) historyFolder, getHistoryFilter());
    }
    else
    {
       // Always return historyFolder object.
       return historyFolder;
    }
  }


//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
/*
 The BFilteredHistoryShortcuts type.
*/
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BFilteredHistoryShortcuts.class);

  /**
   * The no-argument form leaves the wrapped node null until it is set.
   */
  public BFilteredHistoryShortcuts() { this(null, null); }
// I'm the constructor.
  public BFilteredHistoryShortcuts(BHistoryShortcuts hShortcuts) 
  {
    this(hShortcuts, null); 
  }

/*
 I'm the constructor.
*/
  public BFilteredHistoryShortcuts(
     final BHistoryShortcuts hNode,
     final IFilter hFilter)
  {
    super();
  
    setHistoryNavNode(hNode);
    setHistoryFilter(hFilter);
  }
}

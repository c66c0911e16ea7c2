package com.tridium.eas.ui.dbconfig;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.Site;
import com.tridium.eas.ui.widgets.DataEditedEvent;
import com.tridium.eas.ui.widgets.EasDataListener;
import com.tridium.eas.ui.widgets.UserObjectComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.AbstractListModel;

/**
 * DataPointListModel manages the retrieval, addition and removal of DataPoints to
 * a javax.swing.JList component.
 *
 */
public class DataPointListModel
    extends AbstractListModel
    implements EasDataListener {

  ArrayList dps = null;
  Comparator comparator = null;
  // Points last known to be owned by each group, so an update removes only that group's points.
  HashMap ownedDps = new HashMap();

  /**
   * Creates a new empty DataPointListModel.
   */
  public DataPointListModel()
  {
    comparator = new UserObjectComparator();
  }

  public void init(EasSession ses) {
	    init(ses, new ArrayList());
  }
  	  
  /**
   * Collects points owned by every group, skipping those in dpsSkip, and tells the list about them
   * in one range event.
   */
  public void init(EasSession ses, Collection dpsSkip) {
    dps = new ArrayList();
    DataPoint[] newDps;

    // The session debug tag is saved and restored around the group queries.
    String oldDebugTag = ses.getServerDebugTag();

   
    try {
      Group[] groups = Site.getGroups(ses);
      for (int i = 0; i < groups.length; i++) {
        // Every group is cast to Site, so a group that is not a Site throws ClassCastException.
        newDps = ((Site) groups[i]).getOwnedDataPoints();
        ownedDps.put(groups[i], createSet(newDps));
  	    for (int x = 0; x < newDps.length; x++) {
  	  	  if (!dpsSkip.contains(newDps[x]))
  	        dps.add(newDps[x]);
  	    }
      }
    }
    catch (EasException e) {
      e.printStackTrace();
    }

    ses.setServerDebugTag(oldDebugTag);

    if (dps.size() > 0)
      fireIntervalAdded(this, 0, dps.size() - 1);
  }

  /**
   * Returns the DataPoint contained at the specified list index.
   * This method should only be used by the JList that displays info from
   * this model.
   */
  public Object getElementAt(int i)
  {
    return getDataPoint(i);
  }

  public void hideDataPoint(DataPoint dp) {
    if (dps.lastIndexOf(dp) >=0)
      hideDataPointAt(dps.lastIndexOf(dp));
  }

  /**
   * Removes the DataPoint contained at the specified list index and notifies the
   * underlying list of the change in data.
   */
  public void removeDataPointAt(int i)
  {
    dps.remove(i);
    fireIntervalRemoved(this, i, i);
  }

  /**
   * Removes the DataPoint contained at the specified list index and notifies the
   * underlying list of the change in data.
   */
  public void hideDataPointAt(int i)  {
    removeDataPointAt(i);
  }

 
  public void showDataPoint(DataPoint dp) {
     addDataPoint(dp);
  }

  /**
   * Inserts the specified DataPoint at its sorted position and notifies the
   * underlying list of the change in data.  Returns the insertion index, or -1
   * if the DataPoint is already in the list.
   */
  public int addDataPoint(DataPoint mtr)
  {
    int insertPos = 0;
    // Duplicates are refused, so each point shows only once.
    if (dps.contains(mtr)) return -1;
    // First, locate the insertion point
    for (Iterator i = dps.iterator(); i.hasNext();) {
      DataPoint listMeter = (DataPoint) i.next();
      if (comparator.compare(mtr, listMeter) < 0) {
        // We need to insert before this item
        break;
      }
      insertPos++;
    }
    dps.add(insertPos,mtr);    
    fireIntervalAdded(this, insertPos, insertPos);

    return insertPos;
  }

  /**
   * Returns an array of the selected PointS in the list.
   */
  public DataPoint[] getDataPoints(int[] selIdx) {
    DataPoint[] selDps = new DataPoint[selIdx.length];
    for (int i = 0; i < selIdx.length; i++) {
      selDps[i] = getDataPoint(selIdx[i]);
    }
    return selDps;
  }

  /**
   * Returns the DataPoints contained at the specified list index.
   */
  public DataPoint getDataPoint(int idx) {
    return (DataPoint) dps.get(idx);
  }

  /**
   * Returns how many Points exist inside this model.
   */
  public int getSize() {
    // Zero before init runs, so the JList can ask for the size safely.
    return dps == null ? 0 : dps.size();
  }

  /**
   * Removes the specified Point from this model.
   */
  private void removeDataPoint(DataPoint dp) {
    int pos = dps.lastIndexOf(dp);
    if (pos >= 0)
      removeDataPointAt(pos);
  }

  private HashSet createSet(DataPoint[] dps) {
    int i;
    HashSet set = new HashSet();
    for (i = 0; i < dps.length; i++) {
      set.add(dps[i]);
    }
    return set;
  }

  private void postGroupUpdate(Site g) {
    // Brings the list in line with the group's current points: points no longer owned are removed
    // and newly owned ones are added in sorted order.
    try {
      DataPoint[] postDps = g.getOwnedDataPoints();
      HashSet postSet = createSet(postDps);
      HashSet newDps = (HashSet) postSet.clone();
      // Points that are owned now but not yet listed.
      newDps.removeAll(dps);

      // copy the group's previously owned points and remove updated points to find old points
      HashSet preSet = (HashSet) ownedDps.get(g);
      ArrayList oldDps = preSet == null ? new ArrayList() : new ArrayList(preSet);
      oldDps.removeAll(postSet);
      ownedDps.put(g, postSet);

      Iterator dpIt = oldDps.iterator();
      while (dpIt.hasNext()) {
        DataPoint p = (DataPoint) dpIt.next();
        removeDataPoint(p);
      }

      dpIt = newDps.iterator();
      while (dpIt.hasNext()) {
        addDataPoint((DataPoint) dpIt.next());
      }
    }
    catch (EasException exc) {
      exc.printStackTrace();
    }
  }

  public void dataChanged(DataEditedEvent ev) {
    Object[] userObj = ev.getEditedData();
    for (int i = 0; i < userObj.length; i++) {
      if (userObj[i] instanceof Site) {
        postGroupUpdate((Site) userObj[i]);
      } else if (userObj[i] instanceof DataPoint) {
        // Only listed points send a change event; the event source is the point, not the model.
        int pos = dps.lastIndexOf(userObj[i]);
        if (pos >= 0)
          fireContentsChanged(userObj[i], pos, pos);
      }
    }
  }

  public void dataInserted(DataEditedEvent ev) {

    Object[] userObj = ev.getEditedData();
    for (int i = 0; i < userObj.length; i++) {
      if (userObj[i] instanceof DataPoint) {
        addDataPoint((DataPoint) userObj[i]);
      } else if (userObj[i] instanceof Site) {
        postGroupUpdate((Site) userObj[i]);
      }
    }
  }

  public void dataToBeRemoved(DataEditedEvent ev) {
    Object[] userObj = ev.getEditedData();

    for (int i = 0; i < userObj.length; i++) {
      try {
        if (userObj[i] instanceof DataPoint) {
          removeDataPoint((DataPoint) userObj[i]);
        } else if (userObj[i] instanceof Site) {
          DataPoint[] dps = ((Site) userObj[i]).getOwnedDataPoints();
          for (int dpIndex = 0; dpIndex < dps.length; dpIndex++) {
            removeDataPoint(dps[dpIndex]);
          }
        }
      }
      catch (EasException exc) {
        exc.printStackTrace();
      }
    }
  }

  // Stubbed for completeness
  public void dataRemoved(DataEditedEvent ev) {

  }

}  // end DataPointListModel

/*
 * Lists one parent group's direct child groups and linked data points in a sorted list. Setting
 * the parent, or any data change or insertion event, rebuilds the whole list from the parent.
 * Removals are handled earlier, when dataToBeRemoved arrives, by dropping only the matching
 * entries; dataRemoved does nothing.
 */
package com.tridium.eas.ui.dbconfig;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.Group;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.widgets.DataEditedEvent;
import com.tridium.eas.ui.widgets.EasDataListener;
import com.tridium.eas.ui.widgets.EasListCellRenderer;
import com.tridium.eas.ui.widgets.SortedListModel;

public class GroupMembersList extends EasList implements EasDataListener {

    public GroupMembersList(ResourceManager resourceManager) {
        // The model must stay a SortedListModel, because refreshData, dataToBeRemoved and contains
        // all cast getModel() to it, and any other model type would throw ClassCastException.
        setModel(new SortedListModel());
        setCellRenderer(new EasListCellRenderer(resourceManager)); 
    }
    
    public void setParent(Group parent) {
        this.parent = parent;
        refreshData();
    }

    /**
     * Clears the model first, so a null parent leaves the list empty. Children are added before
     * data points, but the shown order is left to SortedListModel.
     */
    public void refreshData() {
        SortedListModel dm = (SortedListModel)getModel();
        dm.removeAllElements();

        if (parent != null) {
            Group[] children = parent.getChildren();
            for (int i = 0; i < children.length; i++) {
                dm.addElement(children[i]);
            }
            
            DataPoint[] dataPoints = parent.getLinkedDataPoints();
            for (int i = 0; i < dataPoints.length; i++) {
                dm.addElement(dataPoints[i]);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // EasDataListener interface
    //////////////////////////////////////////////////////////////////////////
    public void dataChanged(DataEditedEvent event) {
        // Every change event triggers a full rebuild, even one that touches no member of this
        // parent.
        refreshData();
    }
    
    public void dataInserted(DataEditedEvent event) {
        refreshData();
    }

    /**
     * Only entries already in the list are removed, and the parent is not reread, so the view
     * drops the items before the model removes them.
     */
    public void dataToBeRemoved(DataEditedEvent event) {
        SortedListModel dm = (SortedListModel)getModel();
        Object[] objs = event.getEditedData();
        for (int i = 0; i < objs.length; i++) {
            if (dm.contains(objs[i])) {
                // remove the elements immediately
                dm.removeElement(objs[i]);
            }
        }
    }
    public void dataRemoved(DataEditedEvent event) {
        // ignore this event, the removal is handled in dataToBeRemoved()
    }

    //////////////////////////////////////////////////////////////////////////
    // Wrappers around the SortedListModel for this component
    //////////////////////////////////////////////////////////////////////////
    public boolean contains(Object obj) {
        return ((SortedListModel)getModel()).contains(obj);
    }

    //////////////////////////////////////////////////////////////////////////
    // Attributes
    //////////////////////////////////////////////////////////////////////////
    private Group parent = null;
}

/*
 * Shows partitions from the server in a multi-select list and keeps a local array, partitions,
 * that mirrors what the list holds. refreshData(true) fetches that array through
 * EasPartitionClient. Save, rename and delete call the server first, patch the array to match and
 * then rebuild the list model from it through refreshData(EasPartition[]). init must supply a
 * session before any server call, since every client call passes getSession(). The selection
 * helpers map values back to model indexes by equals.
 */
package com.tridium.eas.ui.partitioning;

import com.tridium.eas.api.EasPartition;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.ui.dbconfig.EasList;
import com.tridium.eas.ui.widgets.SortedListModel;
import com.tridium.eas.ui.widgets.UserObjectComparator;

import java.awt.Cursor;

import javax.swing.ListModel;

public class PartitionList
    extends EasList {

    /**
     * Null until the first load or save; save, rename and delete edit it and then push it back
     * into the model.
     */
    private EasPartition[] partitions;

    /**
     * Passed to every EasPartitionClient call; it stays null until init runs.
     */
    private EasSession EasSession = null;

    public PartitionList(PartitionConfigPanel pcp) {
        // UserList sets up the same model and renderer; the renderer asks pcp which list gets
        // check marks.
        setModel(new SortedListModel(new UserObjectComparator()));
        setCellRenderer(new PartitioningListCellRenderer(pcp));
    }

    public void init(EasSession EasSession) {
        this.EasSession = EasSession;
    }

    public EasSession getSession() {
        return this.EasSession;
    }

    /**
     * With firstTime true the array is reloaded from the server; otherwise the cached array is
     * pushed into the model again without a server call.
     */
    public void refreshData(boolean firstTime) {
        if (!firstTime) {
            refreshData(partitions);
        }
        else {
            SortedListModel listModel = (SortedListModel) getModel();
            // The model is cleared before the fetch, so if retrieval throws, the list stays empty
            // while the cached array keeps its old value.
            listModel.removeAllElements();

            try {
                partitions = EasPartitionClient.retrievePartitions(getSession());

                if (partitions != null) {
                    for (int i = 0; i < partitions.length; i++) {
                        listModel.addElement(partitions[i]);
                    }
                }
            }
            catch (Exception x) {
                x.printStackTrace();
            }
        }
    }

    /**
     * Replaces the cached array with the argument and rebuilds the model from it; a null argument
     * leaves the list empty.
     */
    public void refreshData(EasPartition[] partitions) {
        this.partitions = partitions;
        SortedListModel listModel = (SortedListModel) getModel();
        listModel.removeAllElements();

        try {
            if (partitions != null) {
                for (int i = 0; i < partitions.length; i++) {
                    listModel.addElement(partitions[i]);
                }
            }
        }
        catch (Exception x) {
            x.printStackTrace();
        }
    }

    public EasPartition[] getPartitions() {
        return this.partitions;
    }

    /**
     * Casts each selected value to EasPartition; any other value type in the model would throw
     * ClassCastException here.
     */
    public EasPartition[] getSelectedPartitions() {
        Object[] objects = getSelectedValues();
        EasPartition[] partitions = null;

        if (objects != null) {
            partitions = new EasPartition[objects.length];
            for (int i = 0; i < partitions.length; i++) {
                partitions[i] = (EasPartition) objects[i];
            }
        }

        return partitions;
    }

    public EasPartition getSelectedPartition() {
        return (EasPartition) getSelectedValue();
    }

    public void savePartition(String partitionName) {
        
        // The wait cursor is set before the null check; finally restores it on every exit,
        // including the early return.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        try {

            if (partitionName == null) {
                return;
            }

            // The server returns the stored partition, and its id decides whether it is already in
            // the cached array.
            EasPartition newPartition = EasPartitionClient.storePartition(getSession(), partitionName);

            if (partitions != null) {
                boolean exists = false;

                for (int i = 0;
                     i < partitions.length;
                     i++) {
                    // The match is by id, so if the server returns a partition already present,
                    // the array stays as it is; the list is still rebuilt below.
                    if (partitions[i].getId() == newPartition.getId()) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    // Grows the array by one and appends: with 3 cached partitions the new array
                    // has 4, with the new one at index 3.
                    EasPartition[] tempPartitions = new EasPartition[partitions.length + 1];

                    for (int i = 0;
                         i < partitions.length;
                         i++) {
                        tempPartitions[i] = partitions[i];
                    }
                    tempPartitions[partitions.length] = newPartition;
                    partitions = tempPartitions;
                }
            }
            else {
                partitions = new EasPartition[1];
                partitions[0] = newPartition;
            }

            refreshData(partitions);
        }
        catch (Exception x) {
            x.printStackTrace();
        }
        finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    public void renamePartition(EasPartition partition, String partitionName) {
        
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        try {

            if (partition == null || partitionName == null) {
                return;
            }

            // The server rename runs only when the partition's id is found in the cached array;
            // with a null array or an unknown id nothing is sent.
            if (partitions != null) {
                int partitionId = partition.getId();

                for (int i = 0;
                     i < partitions.length;
                     i++) {
                    if (partitions[i].getId() == partitionId) {
                        EasPartition newPartition = EasPartitionClient.renamePartition(getSession(), partitionId, partitionName);
                        // The returned object replaces the old slot in place, so callers holding
                        // the array from getPartitions see the change too.
                        partitions[i] = newPartition;
                        refreshData(partitions);
                        break;
                    }
                }
            }
        }
        catch (Exception x) {
            x.printStackTrace();
        }
        finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    public void deletePartition(EasPartition partition) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        try {

            if (partition == null) {
                return;
            }

            // The server delete runs before the local lookup, so it happens even if the partition
            // is not in the cached array.
            EasPartitionClient.deletePartition(getSession(), partition);

            // With no cached partitions the method returns before refreshData, leaving the list as
            // it was.
            if (partitions == null || partitions.length <= 0) {
                return;
            }

            // Holds the array index of the match; -1 means it was not found and the array is kept
            // whole.
            int partitionId = -1;

            for (int i = 0;
                 i < partitions.length;
                 i++) {
                if (partitions[i].getId() == partition.getId()) {
                    partitionId = i;
                    break;
                }
            }

            if (partitionId >= 0) {
                // Copies every entry except the match: with 4 cached entries and a match at index
                // 1, the result holds old indexes 0, 2 and 3.
                EasPartition[] tempPartitions = new EasPartition[partitions.length - 1];
                int x = 0;

                for (int i = 0;
                     i < partitions.length;
                     i++) {
                    if (i != partitionId) {
                        tempPartitions[x] = partitions[i];
                        x++;
                    }
                }

                partitions = tempPartitions;
            }

            refreshData(partitions);
        }
        catch (Exception x) {
            x.printStackTrace();
        }
        finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Enforces a floor of 175 by 550 pixels: a natural size of 120 by 700 becomes 175 by 700.
     */
    public java.awt.Dimension getPreferredSize() {
        java.awt.Dimension dim = super.getPreferredSize();
        int prefWidth = 175;
        int prefHeight = 550;

        if (dim.width > prefWidth) {
            prefWidth = dim.width;
        }

        if (dim.height > prefHeight) {
            prefHeight = dim.height;
        }

        return new java.awt.Dimension(prefWidth, prefHeight);
    }

    public void setSelected(int index, boolean value) {
        if (value) {
            addSelectionInterval(index, index);
        }
        else {
            removeSelectionInterval(index, index);
        }
    }

    /**
     * Clears the selection first, then selects every model index whose element equals any item, so
     * items not in the model are skipped and a null array only clears the selection.
     */
    public void setSelectedValues(Object[] items) {
        clearSelection();
        ListModel list = getModel();
        int listSize = list.getSize();

        if (items != null) {
            for (int i = 0;
                 i < items.length;
                 i++) {
                Object item = items[i];

                for (int j = 0;
                     j < listSize;
                     j++) {
                    if (item.equals(list.getElementAt(j))) {
                        setSelected(j, true);
                    }
                }
            }
        }
    }

    /**
     * Selects the cached partitions found in the model; with a null array this only clears the
     * selection.
     */
    public void selectAll() {
        setSelectedValues(partitions);
    }
}

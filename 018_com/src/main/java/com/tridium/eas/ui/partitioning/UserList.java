/*
 * Lists user names from the server and keeps the loaded names in an array that mirrors the list
 * model. refreshData(true) fetches the names through EasPartitionClient with the session given to
 * init. refreshData(false) or refreshData(String[]) rebuilds the model from a cached or a supplied
 * array. The selection helpers read and set the selection by value, matching names with equals.
 */
package com.tridium.eas.ui.partitioning;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.ui.dbconfig.EasList;
import com.tridium.eas.ui.widgets.SortedListModel;
import com.tridium.eas.ui.widgets.UserObjectComparator;

import javax.swing.ListModel;

public class UserList
    extends EasList {

    /**
     * Null until the first load; refreshData(String[]) replaces it with the caller's array.
     */
    private String[] users;

    private EasSession EasSession = null;

    public UserList(PartitionConfigPanel pcp) {
        setModel(new SortedListModel(new UserObjectComparator()));
        setCellRenderer(new PartitioningListCellRenderer(pcp));
    }

    public void init(EasSession EasSession) {
        this.EasSession = EasSession;
    }

    public EasSession getSession() {
        return this.EasSession;
    }

    public void refreshData(boolean firstTime) {
        if (!firstTime) {
            refreshData(users);
        }
        else {
            SortedListModel listModel = (SortedListModel) getModel();
            // Cleared before the fetch, so a failed retrieval leaves an empty list while the
            // cached names stay unchanged.
            listModel.removeAllElements();
            try {
                users = EasPartitionClient.retrieveUserNames(getSession());

                if (users != null) {
                    for (int i = 0; i < users.length; i++) {
                        listModel.addElement(users[i]);
                    }
                }
            }
            catch (Exception x) {
                x.printStackTrace();
            }
        }
    }

    public void refreshData(String[] users) {
        this.users = users;
        SortedListModel listModel = (SortedListModel) getModel();
        listModel.removeAllElements();

        try {
            if (users != null) {
                for (int i = 0; i < users.length; i++) {
                    listModel.addElement(users[i]);
                }
            }
        }
        catch (Exception x) {
            x.printStackTrace();
        }
    }

    public String getSelectedUser() {
        return (String) getSelectedValue();
    }

    /**
     * Copies the selected values into a String array, in the order getSelectedValues returns them.
     */
    public String[] getSelectedUsers() {
        Object[] objects = getSelectedValues();
        String[] users = null;

        if (objects != null) {
            users = new String[objects.length];
            for (int i = 0; i < users.length; i++) {
                users[i] = (String) objects[i];
            }
        }

        return users;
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
     * Clears the selection, then selects every model index equal to any given item; a null array
     * only clears. Each item scans the whole model, so n items over m rows cost n times m
     * comparisons.
     */
    public void setSelectedValues(Object[] items) {
        clearSelection();
        ListModel list = getModel();
        int listSize = list.getSize();

        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                Object item = items[i];

                for (int j = 0; j < listSize; j++) {
                    if (item.equals(list.getElementAt(j))) {
                        setSelected(j, true);
                    }
                }
            }
        }
    }

    /**
     * Selects the cached names present in the model; before any load the array is null and this
     * only clears the selection.
     */
    public void selectAll() {
        setSelectedValues(users);
    }

    /**
     * Never reports less than 175 wide or 550 tall: a natural size of 300 by 200 becomes 300 by
     * 550.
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
}

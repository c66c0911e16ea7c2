package com.tridium.eas.ui.dbconfig;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.Property;
import com.tridium.eas.ui.EasApplication;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.widgets.DataEditedEvent;
import com.tridium.eas.ui.widgets.EasButton;
import com.tridium.eas.ui.widgets.EasDataListener;
import com.tridium.eas.ui.widgets.EasPopupMenu;
import com.tridium.eas.ui.widgets.ListPopupHandler;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.baja.util.Lexicon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Abstract editor for a single group. Subclasses provide canUpdate, canAdd and saveGroup.
 * addPropertiesToolBarButtons must run before a group is set or a row is selected once the
 * properties panel is built, because those paths use the buttons directly and would hit a null
 * pointer otherwise.
 */
public abstract class GroupDetailPanel extends JPanel implements GroupEditor, EasDataListener {
    /**
     * Constructor to be called by the subclasses.
     * @param resourceManager the <code>ResourceManager</code> that is used for icons, etc.
     */
    protected GroupDetailPanel(ResourceManager resourceManager, EasApplication parentApplication, Lexicon lex) {
        this.lex = lex;
        this.resourceManager = resourceManager;
        easEditorListeners = new ArrayList();
        easDataListeners   = new ArrayList();
        this.parentApplication = parentApplication;
    }
    
    protected JComponent buildGroupPropertiesPanel() {
        return buildGroupPropertiesPanel(new String[0]);
    }
    
    protected JComponent buildGroupPropertiesPanel(String[] extraProperties) {
        // configure the properties table
        propertiesTableModel = new GroupPropertiesTableModel(extraProperties, lex);
        // Table changes mark the group dirty only while allowFireEditStarted is true. It starts
        // false, and data-event refreshes switch it off, so reloads from the model are not counted
        // as user edits.
        propertiesTableModel.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent event) {
                if (isFireEditStartedAllowed())
                    setGroupIsDirty(true);
            }
        });
        
        // build the properties table
        propertiesTable = new GroupPropertiesTable(getResourceManager(), propertiesTableModel, lex);
        
        // configure the properties table to enable or disable the 'delete property' button
        propertiesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                // The delete button follows the selection, but stays disabled without update
                // permission.
                delPropButton.setEnabled(
                    canUpdate() && !((ListSelectionModel)event.getSource()).isSelectionEmpty());
            }
        });

        propertiesTable.setPopupHandler(new ListPopupHandler() {
            public void openPopup(Object source, int row, int x, int y) {
                if (!canUpdate())
                    return;
                
                // Created on first use and reused for every later popup.
                if (propertyPopup == null) {
                    propertyPopup = new PropertyPopup(GroupDetailPanel.this);
                }
                    
                // A negative row means the click hit no row. The popup is then shown without its
                // Delete item.
                if (row >= 0) {
                    propertiesTable.setRowSelectionInterval(row, row);
                    propertyPopup.show(propertiesTable, true, x, y);
                }
                else
                    propertyPopup.show(propertiesTable, false, x, y);
            }
        });
        
        // DEL key handler to remove a property
        propertiesTable.addKeyListener(new KeyAdapter() {
            // Ctrl and other modifiers are not checked; the key code alone triggers deletion.
            public void keyPressed(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_DELETE || 
                    event.getKeyCode() == KeyEvent.VK_BACK_SPACE)
                    deleteProperty();
            } 
        });
        
        return propertiesTable.getScrollPane();
    }
    
    /**
     * Parsing uses the default locale and reads only a leading number. For example, "12abc" gives
     * 12 and "1,234.5" gives 1234.5 in a US locale. Text with no leading number gives 0.0.
     */
    protected double doubleValueOf(String str) {
        try {
            Number number = NumberFormat.getNumberInstance().parse(str);
            return number.doubleValue();
        }
        catch (ParseException e) {
            return 0.0d;
        }
    }
    
    //////////////////////////////////////////////////////////////////////////
    // Security
    //////////////////////////////////////////////////////////////////////////
    // enforce security for the GroupEditor; subclasses may override
    protected void enforceSecurity() {
    }
    
    /**
     * Answers whether the current user has permission to update the group.
     */
    public abstract boolean canUpdate();
    
    /**
     * Answers whether the current user has permission to add a group.
     */
    public abstract boolean canAdd();


    //////////////////////////////////////////////////////////////////////////
    // Attributes
    //////////////////////////////////////////////////////////////////////////

    // whether the group is dirty  (has been changed)
    private boolean groupDirtyFlag       = false;
    
    // sometimes, we want to ignore a data change event.
    // set allowFireEditStarted=false to prevent an event from being fired
    private boolean allowFireEditStarted = false;
    
    // the group being edited
    private Group             group                 = null;
    private EasSession       session               = null;
    private ArrayList         easEditorListeners    = null;
    private GroupPropertiesTableModel  propertiesTableModel  = null;

    private JButton        addPropButton         = null;
    private JButton           delPropButton         = null;
    private GroupPropertiesTable       propertiesTable       = null;

    private ArrayList         easDataListeners      = null;
    private ResourceManager   resourceManager       = null;
    private JToolBar          toolbar               = null;
    private PropertyPopup     propertyPopup         = null;
    private EasApplication    parentApplication     = null;
    protected Lexicon lex;
    
    protected void init(EasSession session) {
        this.session = session;
        // Starts with no group so the table is not loaded before security is applied.
        setGroupEditorValue(null);
        enforceSecurity();        
    }
    
    protected void initApplication() {
        parentApplication.initApplication(true);
    }
    
    protected void setGroupIsDirty(boolean dirty) {
        // editingStarted fires only on the clean-to-dirty transition, so repeated edits notify
        // once. The flag is set even when firing is currently suppressed.
        if (dirty && !groupIsDirty()) {
            // if the group wasn't previously dirty, immediately fire the editingStarted() event
            fireEditingStarted();
        }
        this.groupDirtyFlag = dirty;
    }
    
    protected boolean groupIsDirty() {
        return groupDirtyFlag;
    }
    
    //////////////////////////////////////////////////////////////////////////
    // GroupEditor interface
    //////////////////////////////////////////////////////////////////////////
    public void addEasDataListener(EasDataListener listener) {
        easDataListeners.add(listener);
    }
    
    public void removeEasDataListener(EasDataListener listener) {
        easDataListeners.remove(listener);
    }
    
    public void addEasEditorListener(EasEditorListener listener) {
        easEditorListeners.add(listener);
    }
    
    public void removeEasEditorListener(EasEditorListener listener) {
        easEditorListeners.remove(listener);
    }
    
    public void cancelGroupEditing() { 
        // Does nothing when no group is being edited.
        if (getGroupEditorValue() != null) {
            // Reloads from the store to discard unsaved edits before the editor lets go of the
            // group.
            reloadGroup(getGroupEditorValue());            
            setGroupEditorValue(null);
            fireEditingCancelled();
        }
    }

    protected void reloadGroup(Group g) {
        g.loadProperties(true);
        g.restoreChildren();
        g.restoreParents();
        g.loadLinkedDataPoints(true);
    }
    
    public void startGroupEditing() {
        setGroupIsDirty(true);
    }
    
    public Group getGroupEditorValue() {
        return group;
    }
    
    /**
     * Returns false when the user picks Cancel or closes the three-choice dialog, or when the save
     * fails (the user is told), meaning editing continues. A clean group fires editingStopped; the
     * dirty paths do not fire it here.
     */
    public boolean stopGroupEditing(boolean saveAllowed) {
        if (groupIsDirty()) {
            if (saveAllowed) {
                // With saveAllowed, answering No or closing the dialog still ends editing without
                // reverting.
                if (JOptionPane.showConfirmDialog(
                        null,
                        lex.getText("saveChangesTo") + " '" + getGroupEditorValue().getName() + "'?",
                        lex.getText("saveChanges") + "?",
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    // user clicked YES
                    try { 
                        saveGroup(); 
                    }
                    catch (EasException e) {
                        e.printStackTrace();
                        JOptionPane.showMessageDialog(this, lex.getText("unrecoverableError"), lex.getText("error"),
                            JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }
              
                return true; // stop editing unless the save failed
            }
            else {
                switch(JOptionPane.showConfirmDialog(
                    null,
                    lex.getText("saveChangesTo") + " '" + getGroupEditorValue().getName() + "'?",
                    lex.getText("saveChanges") + "?",
                    JOptionPane.YES_NO_CANCEL_OPTION)) {
                    case JOptionPane.YES_OPTION: 
                        try { 
                            saveGroup(); 
                        }
                        catch (EasException e) {
                            e.printStackTrace();
                            JOptionPane.showMessageDialog(this, lex.getText("unrecoverableError"), lex.getText("error"),
                                JOptionPane.ERROR_MESSAGE);
                            return false;
                        }
                        return true;
                    case JOptionPane.NO_OPTION: 
                        cancelGroupEditing(); 
                        return true;
                    // Covers CANCEL_OPTION and CLOSED_OPTION.
                    default: return false;
                }
            }
        }
        else {
            fireEditingStopped();
        }
        return true;
    }

    protected abstract void saveGroup() throws EasException;

    public void refreshData() {
        // Reloads children and properties from the store. Does nothing when no group is set.
        Group group = getGroupEditorValue();
        if (group != null) {
            group.restoreChildren();
            group.loadProperties(true);
            if (propertiesTableModel != null) {
                propertiesTableModel.setGroup(group);
                propertiesTable.setEnabled(canUpdate());
                addPropButton.setEnabled(canUpdate());
            }
        }
    }
    
    public void setGroupEditorValue(Group group) {
        this.group = group;
        // A null group leaves the table showing whatever it last held. Only the stored reference
        // is cleared.
        if (propertiesTableModel != null) {
            if (group != null) {
                propertiesTableModel.setGroup(group);
                propertiesTable.setEnabled(canUpdate());
                addPropButton.setEnabled(canUpdate());
            }
        }
    }
    
    //////////////////////////////////////////////////////////////////////////
    // Notification methods
    //////////////////////////////////////////////////////////////////////////
    protected void fireEditingStopped() {
        EventObject e = new EventObject(this);
    
        // Listeners are iterated directly, so adding or removing a listener from inside a callback
        // throws ConcurrentModificationException. The same applies to the other fire methods.
        for (Iterator iterator = easEditorListeners.iterator(); iterator.hasNext(); )
            ((EasEditorListener) iterator.next()).editingStopped(e);
    }
    
    protected void fireEditingDeleted() {
        EventObject e = new EventObject(this);
        
        for (Iterator iterator = easEditorListeners.iterator(); iterator.hasNext(); )
            ((EasEditorListener) iterator.next()).editingDeleted(e);
    }
    
    protected void fireEditingCancelled() {
        EventObject e = new EventObject(this);
        
        for (Iterator iterator = easEditorListeners.iterator(); iterator.hasNext(); )
            ((EasEditorListener) iterator.next()).editingCancelled(e);
    }
    
    protected void fireEditingStarted() {
        if (isFireEditStartedAllowed()) {
            EventObject e = new EventObject(this);
            
            for (Iterator iterator = easEditorListeners.iterator(); iterator.hasNext(); )
                ((EasEditorListener) iterator.next()).editingStarted(e);
        }
    }    

    /**
     * Show the new property dialog.
     */        
    public void addProperty() {
        if (!canUpdate())
            return;
        
        // If the dialog returns no properties, nothing is added and the dirty state is left
        // unchanged.
        Iterator properties = NewPropertyDialog.getNewProperties(
            propertiesTableModel, getResourceManager(), propertiesTable.getParent(), lex);
        
        // add each property, setting the group editor to dirty
        while(properties.hasNext()) {
            propertiesTableModel.addProperty((Property) properties.next());
            // Only the first pass can fire editingStarted, because later calls see the group as
            // already dirty.
            setGroupIsDirty(true);
        }
    }
    
    /**
     * Delete the selected property after the user confirms it.
     */    
    public void deleteProperty() {
        if (!canUpdate())
            return;
        
        if (propertiesTable.getSelectionModel().isSelectionEmpty())
            return;
        
        // When several rows are selected, only the lowest selected row is deleted.
        Property property = propertiesTableModel.getPropertyAt(propertiesTable.getSelectionModel().getMinSelectionIndex());
        
        // prompt the user before deleting the property
        if (JOptionPane.showConfirmDialog(this, 
            lex.getText("deletePropertyWarning") + " '" + property.getName() + "'.",
            lex.getText("deletingProperty"), 
            JOptionPane.OK_CANCEL_OPTION, 
            JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {
    
            // Remove the property and clear the selection
            propertiesTableModel.removeRow(propertiesTable.getSelectionModel().getMinSelectionIndex());
            propertiesTable.getSelectionModel().clearSelection();
            
            // use isSelectionEmpty() because we cleared selection and listener won't fire again
            delPropButton.setEnabled(canUpdate() && !propertiesTable.getSelectionModel().isSelectionEmpty());
            
            // set dirty to true
            setGroupIsDirty(true);
        }
    }
    
    protected void setPropertyValue(String name, double value) {
        // Requires a current group. A property that does not exist is silently skipped here.
        Property property = group.getProperty(name);
        try {
            if (property != null)
                property.setValue(value);
        }
        catch (EasException e) {
            e.printStackTrace();
        }
    }
    
    protected void setPropertyValue(String name, String value) {
        Property property = group.getProperty(name);
        try {
            // Unlike the numeric overload, a missing property is created with the category "misc"
            // and the literal string "null" as its last argument.
            if (property == null) {
                property = new Property(group, name, value, "misc", "null");
                group.addProperty(property);
            }
            else {
                property.setValue(value);
            }
        }
        catch (EasException e) {
            e.printStackTrace();
        }
    }

    protected String getPropertyValue(String name) {
        Property property = group.getProperty(name);
        // Returns null both when the property is absent and, presumably, when its value is null.
        if (property == null)
            return null;
        return property.getValue();
    }

    //////////////////////////////////////////////////////////////////////////////////
    // EasDataListener interface
    //////////////////////////////////////////////////////////////////////////////////
    /**
     * Returns the flag intended to be used only while updating this group editor in response to 
     * a data event.  Make sure to reset this flag to its original value after updating.
     */
    protected boolean isFireEditStartedAllowed() {
        return allowFireEditStarted;
    }
    
    protected void setAllowFireEditStarted(boolean allowFireEditStarted) {
        this.allowFireEditStarted = allowFireEditStarted;
    }
    
    protected EasSession getSession() {
        return this.session;
    }

    /**
     * Update the data within the view in response to a data change in the model.
     */
    public void dataChanged(DataEditedEvent event) {
        // save to restore later
        boolean prevAllowed = isFireEditStartedAllowed();
        // Suppressed so the refresh below does not mark the group dirty or fire editingStarted.
        setAllowFireEditStarted(false);
        
        Set myData = getMyData();
        for (int i = 0; i < event.getEditedData().length; i++) {
            if (myData.contains(event.getEditedData()[i])) {
                // One match is enough, because refreshData reloads everything at once.
                refreshData();
                break;
            }
        }
        
        setAllowFireEditStarted(prevAllowed);
    }
    
    /**
     * Update the data within the view in response to an data insertion in the model.
     */
    public void dataInserted(DataEditedEvent event) {
        // handle the data insertion as a data changed event
        dataChanged(event);
    }
    
    /**
     * Update the data within the view in response to an data removal in the model.
     * This is a different event than dataRemoved() because the data must be removed
     * from the view before it actually gets removed from the model.
     */
    public void dataToBeRemoved(DataEditedEvent event) {
        // save to restore later
        boolean prevAllowed = isFireEditStartedAllowed();
        setAllowFireEditStarted(false);
        
        Set myData = getMyData();
        for (int i = 0; i < event.getEditedData().length; i++) {
            // check if this group editor's data was removed
            if ((event.getEditedData()[i] instanceof Group) && event.getEditedData()[i].equals(getGroupEditorValue())) {
                // cancel editing immediately
                cancelGroupEditing();
                break;
            }
            
            // otherwise refresh
            if (myData.contains(event.getEditedData()[i])) {
                refreshData();
                break;
            }
        }

        setAllowFireEditStarted(prevAllowed);
    }
    
    /**
     * Update the data within the view in response to an data removal in the model.
     */
    public void dataRemoved(DataEditedEvent event) {
        // ignore this event, dataToBeRemoved() handles the removal
    }
    
    /**
     * Returns a Set containing all the data listened to by this editor.
     */
    protected Set getMyData() {
        // Holds the group, its direct children and its linked data points. The set is empty when
        // no group is set, so no event will match.
        HashSet set = new HashSet();
        if (getGroupEditorValue() != null) {
            set.add(getGroupEditorValue());
            
            // add children
            Group[] children = getGroupEditorValue().getChildren();
            for (int i = 0; i < children.length; i++) {
                set.add(children[i]);
            }
            
            // add linked data points
            DataPoint[] dataPoints = getGroupEditorValue().getLinkedDataPoints();
            addToSet(set, dataPoints);
        }
        return set;
    }
    
    /**
     * Adds all elements in an array to a set.
     */
    protected void addToSet(Set set, Object[] array) {
        for (int i = 0; i < array.length; i++) {
            set.add(array[i]);
        }
    }
    
    //////////////////////////////////////////////////////////////////////////
    // EasDataListener notification
    //////////////////////////////////////////////////////////////////////////
    /**
     * Pass a dataChanged() event on to all registered data listeners.
     */
    protected void fireDataChanged(DataEditedEvent event) {
        for (Iterator iterator = easDataListeners.iterator(); iterator.hasNext(); ) {
            ((EasDataListener) iterator.next()).dataChanged(event);
        }
    }    
    
    /**
     * Pass a dataInserted() event on to all registered data listeners.
     */
    protected void fireDataInserted(DataEditedEvent event) {
        for (Iterator iterator = easDataListeners.iterator(); iterator.hasNext(); ) {
            ((EasDataListener) iterator.next()).dataInserted(event);
        }
    }    
    
    /**
     * Pass a dataRemoved() event on to all registered data listeners.
     */
    protected void fireDataRemoved(DataEditedEvent event) {
        for (Iterator iterator = easDataListeners.iterator(); iterator.hasNext(); ) {
            ((EasDataListener) iterator.next()).dataRemoved(event);
        }
    }    
    
    //////////////////////////////////////////////////////////////////////////
    // Interface to the ToolBar
    //////////////////////////////////////////////////////////////////////////
    
    /**
     * Builds a non-floatable toolbar starting with a separator.
     */
    protected void buildToolBar() {
        toolbar = new JToolBar();
        toolbar.setFloatable(false);
        
        toolbar.addSeparator();
    }
    
    /**
     * Returns the JToolBar built by the buildToolBar() method.
     */
    public JToolBar getToolBar() {
        return toolbar;
    }
    
    /**
     * This method can be called by the subclasses to add the property
     * management buttons.
     */
    public void addPropertiesToolBarButtons() {
    
        // ADD PROPERTY BUTTON
        addPropButton = new EasButton(
            getResourceManager(),
            new int[] { 13, 29 },
            lex.getText("newProperty"));
        
        // Stays disabled until a group is set and the user has update permission.
        addPropButton.setEnabled(false);
        addPropButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    addProperty();
                }
            }
        );
    
        getToolBar().add(addPropButton);
        
        // DELETE PROPERTY BUTTON
        delPropButton = new EasButton(
            getResourceManager(),
            new int[] { 13, 16 },
            lex.getText("deleteProperty"));
            
        // Enabled only by the properties table selection listener.
        delPropButton.setEnabled(false);
        delPropButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    deleteProperty();
                }
            }
        );
    
        getToolBar().add(delPropButton);
    }
    
    /**
     * Get the resourceManager needed by the UI classes.
     *
     * @see com.tridium.eas.ui.ResourceManager
     */
    protected ResourceManager getResourceManager() {
        return resourceManager;
    }
    
    /**
     * Returns the JTable containing the properties of this group.
     */
    protected JTable getPropertiesTable() {
        return propertiesTable;
    }
    
    /**
     * Implements an EasPopupMenu class to support the operations of this class.
     */
    private static class PropertyPopup extends EasPopupMenu {
        private EasPopupMenuItem deleteItem        = null;
        private boolean           deleteItemShowing= false;
        private final GroupDetailPanel panel;
        
        public PropertyPopup(GroupDetailPanel panel) {
            this.panel = panel;
            
            add(new EasPopupMenuItem(panel.lex.getText("newProperty"), NEW, null));
            // Created here but added to the menu only by show() when a row is targeted.
            deleteItem = new EasPopupMenuItem(panel.lex.getText("deleteProperty"), DELETE, null);
        }
            
       /**
        * Process commands.
        * @param command  The command to be processed
        * @param userObject  The user object related to the command
        */
        protected void processCommand(int command, Object userObject) {
            switch (command) {
                case NEW:
                    panel.addProperty();
                    break;
                case DELETE:
                    panel.deleteProperty();
                    break;
                default:
                    // Only NEW and DELETE are ever registered, so any other command is rejected.
                    throw new IllegalArgumentException();
            }
        }

        public void show(Component invoker, boolean deleteEnabled, int x, int y) { 
            // The item is added or removed only when its state changes, so it never appears twice.
            if (deleteEnabled && !deleteItemShowing) {
                add(deleteItem);
                revalidate();
                deleteItemShowing = true;
            }
            else if (deleteItemShowing && !deleteEnabled) {
                remove(deleteItem);
                revalidate();
                deleteItemShowing = false;
            }
            super.show(invoker, x, y);
        }

        private static final int NEW            = 0;
        private static final int DELETE         = 1;
    }
}

/*
 * Shows a FilterTreeModel in a Swing tree and turns data edit events into refreshData and
 * removeData calls on that model, so the view follows changes to the data. A right button press
 * selects the row under the pointer, and the release hands that node to a FilterTreePopupHandler.
 * A drag gesture starts a text drag of the selected node's text, and the drag source callbacks
 * only print what happened. Selecting by user object finds every node that shows the object,
 * expands the path to each one and selects it. The data event handlers return early when the model
 * is not a FilterTreeModel.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.Meter;
import com.tridium.eas.ui.ResourceManager;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This JTree implements the drag source callbacks and uses the TextTransferable class
 * to set the data on the drag.
 */
public class FilterTree extends JTree implements MouseListener, DragGestureListener, DragSourceListener,
        EasDataListener
{
    /**
     * Stays null until setPopupHandler is called; while it is null, right button releases open
     * nothing.
     */
    private FilterTreePopupHandler popupHandler;
    private DragSource dragSource;

    /**
     * The root is hidden but root handles are shown, so the root's children look like top-level
     * rows that can be expanded. Single selection is only the default, because a caller can
     * replace the selection model (FilterTreeDialog does).
     */
    public FilterTree(ResourceManager rm)
    {
        super();
        setRootVisible(false);
        setShowsRootHandles(true);
        setCellRenderer(new EasTreeCellRenderer(rm));

        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        addMouseListener(this);
    }

    public FilterTreeModel getFilterTreeModel()
    {
        // Returns null for any other model type; the data event handlers check for this, but
        // refreshUserObject and revalidateUserObject call the model directly.
        return (getModel() instanceof FilterTreeModel ? (FilterTreeModel)getModel() : null);
    }

    public void setPopupHandler(FilterTreePopupHandler handler)
    {
        popupHandler = handler;
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    public void mousePressed(MouseEvent e)
    {
        // The popup is triggered by the button 3 mask rather than isPopupTrigger, so it depends on
        // which button is pressed and not on the platform's popup gesture.
        boolean trigger = (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0;
        boolean multiSelect = e.isControlDown();

        TreePath path = getPathForLocation(e.getX(), e.getY());
        // A press on empty space clears the selection, whatever the button.
        if (path == null)
        {
            clearSelection();
            return;
        }
        // right mouse click... select tree path
        if (trigger)
        {
            // Ctrl adds the path to the selection; under the default single selection mode,
            // Swing's selection model replaces the selection instead of adding to it.
            if (multiSelect)
            {
                addSelectionPath(path);
            }
            else
            {
                setSelectionPath(path);
            }
        }
    }

    public void mouseReleased(MouseEvent e)
    {
        if (popupHandler == null)
        {
            return;
        }

        // Only button 3 releases open the popup; left clicks are left to JTree's own handling.
        boolean trigger = (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0;
        if (!trigger)
        {
            return;
        }
        TreePath path = getPathForLocation(e.getX(), e.getY());
        // The node is null when the release is over empty space, so openPopup must accept a null
        // node.
        FilterTreeNode tn = (path == null ? null : (FilterTreeNode)path.getLastPathComponent());
        popupHandler.openPopup(this, tn, e.getX(), e.getY());
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    /**
     * Drag Gesture Handler.
     */
    public void dragGestureRecognized(DragGestureEvent dge)
    {
        // The drag uses the current selection rather than the row under the gesture, and does
        // nothing when no row is selected.
        TreePath path = getSelectionPath();
        if (path == null)
        {
            return;
        }

        FilterTreeNode tn = (FilterTreeNode)path.getLastPathComponent();
        System.out.println("dragGestureRecognized: " + tn.getNodeText());
        // A null cursor lets the drag and drop system pick its default cursor, and passing this
        // registers the tree for the drag source callbacks below.
        dge.startDrag(null, new TextTransferable(tn.getNodeText()), this);
    }

    /**
     * Drag Source listener implementation.
     */
    public void dragDropEnd(DragSourceDropEvent dsde)
    {
        // Only logs: nothing in the tree changes after a drop, so a Move action leaves the dragged
        // node in place.
        System.out.println("dropDropEnd: " + dsde.getDragSourceContext().getComponent());
        System.out.println("  success: " + dsde.getDropSuccess());
        int action = dsde.getDropAction();
        if (action == DnDConstants.ACTION_COPY)
        {
            System.out.println("  action : Copy");
        }
        else if (action == DnDConstants.ACTION_MOVE)
        {
            System.out.println("  action : Move");
        }
        else
        {
            System.out.println("  action: " + action);
        }
    }

    public void dragEnter(DragSourceDragEvent dsde)
    {
        System.out.println("dragEnter: " + dsde.getDragSourceContext().getComponent());
    }

    public void dragExit(DragSourceEvent dse)
    {
        System.out.println("dragExit: " + dse.getDragSourceContext().getComponent());
    }

    public void dragOver(DragSourceDragEvent dsde)
    {
        System.out.println("dragOver: " + dsde.getDragSourceContext().getComponent());
    }

    public void dropActionChanged(DragSourceDragEvent dsde)
    {
        System.out.println("dropActionChanged: " + dsde.getDragSourceContext().getComponent());
    }

    /**
     * Force a tree update on the userobject specified.
     *
     * @param target The userobject of the TreeNode that needs refreshed
     */
    public void refreshUserObject(Object target)
    {
        // Needs a FilterTreeModel to be set.
        getFilterTreeModel().refreshData(target);
    }

    /**
     * Refreshes the containers of the target before the target itself. Loaded container nodes
     * rebuild their children, so a new object appears under its meter, site, linked groups or
     * parent groups. An EasException from any getter is printed, and the refreshes not yet done
     * are skipped.
     */
    public void revalidateUserObject(Object target)
    {
        try
        {
            if (target instanceof DataPoint)
            {
                getFilterTreeModel().refreshData(((DataPoint)target).getLinkedGroups());
                // refreshData(Object) returns at once for a null meter.
                getFilterTreeModel().refreshData(((DataPoint)target).getMeter());

                if (((DataPoint)target).getSite() != null)
                {
                    getFilterTreeModel().refreshData(((DataPoint)target).getSite());
                }
            }
            else if (target instanceof Meter)
            {
                getFilterTreeModel().refreshData(((Meter)target).getSite());
            }
            else if (target instanceof Group)
            {
                getFilterTreeModel().refreshData(((Group)target).getParents());
            }
            // Also refreshes every existing node for the target and offers the target to the root
            // through addChild.
            getFilterTreeModel().refreshData(target);
        }
        catch (EasException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Data has been edited, so refresh the data
     *
     * @param dee The event carrying the objects that have been changed or modified.
     */
    public void dataChanged(DataEditedEvent dee)
    {
        if (getFilterTreeModel() == null)
        {
            return;
        }

        Object[] objs = dee.getEditedData();
        for (int i = 0; i < objs.length; ++i)
        {
            // Refreshes only the nodes for each edited object, not its containers; inserts go
            // through revalidateUserObject instead.
            getFilterTreeModel().refreshData(objs[i]);
        }
    }

    /**
     * If the object is a datapoint, then we need to make sure that this datapoint
     * is refreshed at all instances where it is linked. Added to all the linked groups
     * and also under root EAS node.
     *
     * @param dee The event carrying the objects that have been added or modified.
     */
    public void dataInserted(DataEditedEvent dee)
    {
        if (getFilterTreeModel() == null)
        {
            return;
        }

        Object[] objs = dee.getEditedData();
        for (int i = 0; i < objs.length; ++i)
        {
            // Uses revalidateUserObject so the containers of a new object reload and show it.
            revalidateUserObject(objs[i]);
        }
    }

    public void dataToBeRemoved(DataEditedEvent dee)
    {
    //Not used in this class.
    }

    /**
     * <code>Data</code> has been removed.  All tree nodes containing the data
     * need to be destroyed.
     *
     * @param dee The event carrying the objects that are to be removed from the tree.
     */
    public void dataRemoved(DataEditedEvent dee)
    {
        if (getFilterTreeModel() == null)
        {
            return;
        }

        Object[] objs = dee.getEditedData();
        for (int i = 0; i < objs.length; ++i)
        {
            // Removes every loaded node that shows the object, under each parent where it appears.
            getFilterTreeModel().removeData(objs[i]);
        }
    }

    public Object getSelectedUserObject()
    {
        // Assumes every node is a FilterTreeNode; returns null when nothing is selected.
        FilterTreeNode node = (FilterTreeNode)getLastSelectedPathComponent();
        return (node == null ? null : node.getUserObject());
    }

    public boolean isSelected(Class objClass)
    {
        Object o = getSelectedUserObject();
        // isAssignableFrom also matches subclasses; for example, isSelected(Object.class) is true
        // whenever anything is selected.
        return (o != null && objClass.isAssignableFrom(o.getClass()));
    }

    /**
     * The same user object can sit under several parents, so several selected paths can give one
     * entry; contains uses equals. Entries keep the order of getSelectionPaths.
     */
    public Object[] getSelectedUserObjects()
    {
        TreePath[] paths = getSelectionPaths();
        ArrayList list = new ArrayList();

        if (paths != null)
        {
            for (int i = 0; i < paths.length; ++i)
            {
                FilterTreeNode node = (FilterTreeNode)paths[i].getLastPathComponent();
                if (!list.contains(node.getUserObject()))
                {
                    list.add(node.getUserObject());
                }
            }
        }
        Object[] result = new Object[list.size()];
        list.toArray(result);
        return (result);
    }

    /**
     * Every matching node is expanded to; the first path replaces the selection and the later ones
     * are added. If nothing matches, the previous selection is left as it is.
     */
    public void setSelectedUserObject(Object obj)
    {
        if (obj == null)
        {
            clearSelection();
            return;
        }

        boolean first = true;
        MatchingUserObjectTreeNodeIterator nodeIter =
                new MatchingUserObjectTreeNodeIterator(obj, this);
        while (nodeIter.hasNext())
        {
            TreePath path = nodeIter.nextTreePath();
            expandFullPath(path);
            if (first)
            {
                first = false;
                setSelectionPath(path);
            }
            else
            {
                addSelectionPath(path);
            }
        }
    }

    public void setSelectedUserObjects(Object[] userObjects)
    {
        if (userObjects != null && userObjects.length > 0)
        {
            boolean first = true;
            for (int i = 0; i < userObjects.length; ++i)
            {
                Object obj = userObjects[i];
                if (obj == null)
                {
                    continue;
                }

                MatchingUserObjectTreeNodeIterator nodeIter =
                        new MatchingUserObjectTreeNodeIterator(obj, this);
                while (nodeIter.hasNext())
                {
                    TreePath path = nodeIter.nextTreePath();
                    expandFullPath(path);
                    if (first)
                    {
                        first = false;
                        setSelectionPath(path);
                    }
                    else
                    {
                        addSelectionPath(path);
                    }
                }
            }
            // first is still true only when no path matched any of the objects, so the old
            // selection is cleared rather than kept.
            if (first)
            {
                clearSelection();
            }
        }
        else
        {
            clearSelection();
        }
    }

    /**
     * Expands each prefix from the root down, including the last node itself; for root/Site/Meter
     * it expands [root], then [root, Site], then [root, Site, Meter].
     */
    public void expandFullPath(TreePath tp)
    {
        Object[] nodes = tp.getPath();
        TreePath currPath = null;
        for (int i = 0; i < nodes.length; i++)
        {
            if (i == 0)
            {
                currPath = new TreePath(nodes[i]);
            }
            else
            {
                currPath = currPath.pathByAddingChild(nodes[i]);
            }
            ((FilterTreeNode)nodes[i]).getUserObject();
            setExpandedState(currPath, true);
        }
    }

    /**
     * Each call adds a listener to the new model, which re-expands a node whose structure changed.
     * refreshData fires that event for loaded nodes, so they stay open after a reload.
     */
    public void setModel(TreeModel newModel)
    {
        super.setModel(newModel);
        newModel.addTreeModelListener(new TreeModelListener()
                {
                    public void treeNodesChanged(TreeModelEvent event)
                    {

                    }

                    public void treeNodesInserted(TreeModelEvent event)
                    {


                    }

                    public void treeNodesRemoved(TreeModelEvent event)
                    {

                    }

                    public void treeStructureChanged(TreeModelEvent event)
                    {
                        // getTreePath is the path of the node that was reloaded.
                        expandPath(event.getTreePath());
                    }
                });
    }
}

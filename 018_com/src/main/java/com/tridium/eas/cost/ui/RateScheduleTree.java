/*
 * A filter tree of rate schedules, drawn by RateTreeCellRenderer, that passes each selected
 * schedule to the RateScheduleDetailPanel set with setRateScheduleEditor. Changes appear by
 * reloading nodes from their data and then telling the FilterTreeModel, not by editing the model
 * directly.
 */
package com.tridium.eas.cost.ui;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.cost.datatypes.RateSchedule;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.widgets.FilterTree;
import com.tridium.eas.ui.widgets.FilterTreeModel;
import com.tridium.eas.ui.widgets.FilterTreeNode;

import java.awt.Cursor;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public class RateScheduleTree
    extends FilterTree
    implements TreeSelectionListener 
{
    RateScheduleDetailPanel rateScheduleDetails = null;
    EasSession session = null;

    public RateScheduleTree(ResourceManager resMgr)
    {
        super(resMgr);
        setCellRenderer(new RateTreeCellRenderer(resMgr));
        addTreeSelectionListener(this);
    }

    public void setRateScheduleEditor(RateScheduleDetailPanel rateScheduleDetails)
    {
        this.rateScheduleDetails = rateScheduleDetails;
    }
    
    /**
     * Nothing is detached here. The parent of each selected node reloads its children and the
     * model is told that subtree changed, so a node disappears only if its data is already gone.
     */
    public void removeSelectedNode()
    {
        TreePath[] pathsToRemove = getSelectionPaths();
        for (int i = 0; i < pathsToRemove.length; i++)
        {
            FilterTreeNode removeNode = (FilterTreeNode)pathsToRemove[i].getParentPath().getLastPathComponent();
            removeNode.reload();
            getFilterTreeModel().reload(removeNode);
        }
    }

    /**
     * Stores the session, then reloads from the root; with a model that is not a FilterTreeModel,
     * only the session is stored.
     */
    public void init(EasSession session)
    {
        this.session = session;
        if (getModel() instanceof FilterTreeModel)
        {
            FilterTreeNode root = (FilterTreeNode)getModel().getRoot();
            root.reload();
            
            ((FilterTreeModel)getModel()).reload();
        }
    }
    
    public void refresh()
    {
        if (getModel() instanceof FilterTreeModel)
        {
            FilterTreeNode root = (FilterTreeNode)getModel().getRoot();
            root.reload();

            FilterTreeModel model = ((FilterTreeModel)getModel());
            model.reload();
        }
    }
    
    /**
     * Does nothing until an editor is set. The selected user object is cast to RateSchedule, so
     * selectable nodes must hold schedules.
     */
    public void valueChanged(TreeSelectionEvent event)
    {
        if (rateScheduleDetails == null)
            return;
        
        RateSchedule userObject = (RateSchedule)getSelectedUserObject();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        rateScheduleDetails.setRateScheduleEditorValue(userObject);
        setCursor(Cursor.getDefaultCursor());
    }
}

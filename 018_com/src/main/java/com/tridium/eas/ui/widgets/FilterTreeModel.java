/*
 * A DefaultTreeModel over FilterTreeNode trees that keeps the view in step with edited data.
 * findUserObjectTreePaths collects the path of each node that LoadedTreeNodeIterator gives and
 * whose user object matches the target. refreshData and removeData act on those paths and fire the
 * matching Swing events, and refreshData also offers the object to the root through addChild.
 * reload rebuilds the root's children before the base reload fires its event.
 */
package com.tridium.eas.ui.widgets;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class FilterTreeModel extends DefaultTreeModel
{
    public FilterTreeModel(FilterTreeNode rootNode)
    {
        // true makes the model ask getAllowsChildren, which the base FilterTreeNode always answers
        // true, so no such node is drawn as a leaf.
        super(rootNode, true);
    }

    /**
     * The root's own reload runs first, so the event from super.reload sees the new children; the
     * cast assumes the root is a FilterRootNode.
     */
    public void reload()
    {
        ((FilterRootNode)getRoot()).reload();
        super.reload();
    }

    public FilterRootNode getFilterRootNode()
    {
        return (FilterRootNode)getRoot();
    }

    public TreePath[] findUserObjectTreePaths(Object target)
    {
        ArrayList result = new ArrayList();
        Iterator iter = new MatchingUserObjectTreeNodeIterator(target, new LoadedTreeNodeIterator(this));
        while (iter.hasNext())
        {
            FilterTreeNode node = (FilterTreeNode)iter.next();
            result.add(node.getPath());
        }
        TreePath[] paths = new TreePath[result.size()];
        result.toArray(paths);
        return paths;
    }

    public void removeData(Object target)
    {

        // Each matching node is detached from its parent, and the parent reloads. An event is
        // fired only when removeChild gives an index of 0 or more; the base removeChild returns
        // -1, so nothing is fired for it.
        TreePath[] paths = findUserObjectTreePaths(target);
        for (int i = 0; i < paths.length; ++i)
        {
            FilterTreeNode node = (FilterTreeNode)paths[i].getLastPathComponent();
            FilterTreeNode parent = (FilterTreeNode)node.getParent();

            int nodeIndex = parent.removeChild(node);
            if (nodeIndex >= 0)
            {
                parent.reload();
                fireTreeNodesRemoved(this, parent.getPath().getPath(),
                        new int[]{nodeIndex}, new Object[]{node});
            }
        }
    }

    /**
     * This method will traverse the tree structure and print out
     * representation strings verbosely for debugging purposes.
     */
    public void dump(String prefix)
    {
        FilterRootNode fn = getFilterRootNode();
        dumpNode(fn, prefix);
    }

    /**
     * Depth first, adding "-->" per level: with prefix "" it prints the root, then "-->child",
     * then "-->-->grandchild". children() can load nodes that were not loaded yet.
     */
    public void dumpNode(FilterTreeNode node, String prefix)
    {
        System.out.println(prefix + node.getUserObject());
        Enumeration en = node.children();
        while (en.hasMoreElements())
        {
            FilterTreeNode child = (FilterTreeNode)en.nextElement();
            dumpNode(child, prefix + "-->");
        }
    }

    public void refreshData(Object[] dataList)
    {
        for (int i = 0; i < dataList.length; ++i)
        {
            // Null entries are skipped by the single-object overload.
            refreshData(dataList[i]);
        }
    }

    public void refreshData(Object target)
    {
        if (target == null)
        {
            return;
        }

        TreePath[] paths = findUserObjectTreePaths(target);
        for (int i = 0; i < paths.length; ++i)
        {
            // A node the validator now rejects is removed as in removeData. A loaded node rebuilds
            // its children and fires a structure change, which FilterTree answers by expanding it
            // again. Other nodes only fire nodes-changed, so the renderer recomputes their text
            // and size.
            FilterTreeNode node = (FilterTreeNode)paths[i].getLastPathComponent();
            // validate the object.
            if (!node.getValidator().allowLoadUserObject(target.getClass()) ||
                !node.getValidator().allowShowUserObject(target))
            {
                // This object is no longer valid, since we can't load it. So, remove it
                // from the model entirely.
                FilterTreeNode parent = (FilterTreeNode)node.getParent();
                int nodeIndex = parent.removeChild(node);
                if (nodeIndex >= 0)
                {
                    parent.reload();
                    fireTreeNodesRemoved(this, parent.getPath().getPath(),
                            new int[]{nodeIndex}, new Object[]{node});
                }
            }
            else
            {
                if (node.isLoaded())
                {
                    node.reload();
                    fireTreeStructureChanged(this, node.getPath().getPath(), null, null);
                }
                else
                {
                    // Notify listeners of this change
                    //This forces recompute of size and text ...
                    fireTreeNodesChanged(this, node.getPath().getPath(), null, null);
                }
            }
        }
        // check to see if the data can be added to this root node
        int newIndex = getFilterRootNode().addChild(target);
        // An index of 0 or more means the root accepted the object as a new child, and that child
        // is sent with the insert event.
        if (newIndex >= 0)
        {
            fireTreeNodesInserted(this, getFilterRootNode().getPath().getPath(),
                    new int[]{newIndex}, new Object[]{getFilterRootNode().getChildAt(newIndex)});
        }
    }
}

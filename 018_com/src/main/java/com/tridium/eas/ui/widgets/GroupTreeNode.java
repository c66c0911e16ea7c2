/*
 * Builds the tree node for a Group and loads its children only when they are first asked for. The
 * children array lists nodes for the group's child groups first. It then lists nodes for the
 * group's linked data points, but only when the validator allows DataPoint objects. The array
 * stays null until getChildren or reload fills it, and isLoaded reports whether that has happened.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.eas.api.Group;

import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * GroupTreeNode is a tree node for a Group, showing its child
 * groups and, when allowed, its linked data points.
 *
 */
public class GroupTreeNode
    extends FilterTreeNode
{

    public GroupTreeNode(Group group, FilterTreeNode parent, DbObjectValidator filter)
    {
        super(group, parent, filter);
        this.group = group;
    }

    @Override
    public String getNodeText()
    {
        return group.getName();
    }

    @Override
    protected TreeNode[] getChildren()
    {
        // Children load on first request only, so a collapsed node never queries the group.
        if (children == null)
            loadChildren();
        return children;
    }

    public void reload()
    {
        // Rebuilds the array from the group even if it is already loaded, which picks up changes
        // made since the first load.
        loadChildren();
    }

    public void loadChildren()
    {
        TreeNode[] groupChildren;

        TreeNode[] dpChildren;
        groupChildren = createChildren(group.getChildren());
        // The DataPoint Class is looked up by name once and kept in the static field. Later calls
        // reuse it.
        if(getValidator().allowLoadUserObject(
            com.tridium.eas.ui.widgets.GroupTreeNode.class$com$tridium$eas$api$DataPoint == null ? (GroupTreeNode.class$com$tridium$eas$api$DataPoint = GroupTreeNode.class$("com.tridium.eas.api.DataPoint")) : GroupTreeNode.class$com$tridium$eas$api$DataPoint))
        {
            Group linkedGroups[] = null;
            Vector linkedDps = null;
            try
            {
                // If reading the linked points fails, the stack trace is printed and the node
                // shows only its child groups.
                dpChildren = createChildren(group.getLinkedDataPoints());
            }
            catch(Exception e)
            {
                e.printStackTrace();
                dpChildren = new TreeNode[0];
            }
            
            // Group nodes come first, then point nodes: 2 groups and 3 points give 5 entries, with
            // the points at indexes 2 to 4.
            children = new TreeNode[groupChildren.length + dpChildren.length];
            if(groupChildren.length > 0)
                System.arraycopy(groupChildren, 0, children, 0, groupChildren.length);
            if(dpChildren.length > 0)
                System.arraycopy(dpChildren, 0, children, groupChildren.length, dpChildren.length);
        }
        else
        {
            children = groupChildren;
        }
    }

    public boolean isLoaded()
    {
        return children != null;
    }

    private Group group;
    private TreeNode children[];

    /**
     * Resolves a class by name and turns a missing class into NoClassDefFoundError, so the caller
     * at 250 has no checked exception to catch.
     */
    static Class class$(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class class$com$tridium$eas$api$DataPoint; /* synthetic field */

}

/*
 * Supplies the root of a filtered tree whose top-level nodes stay sorted by
 * RateUserObjectComparator. createChildren builds the whole sorted array from the loaded objects.
 * addChild splices one new node into the existing array and stores the result in the inherited top
 * field. Both go through createRateNode, which gives RateSchedule objects their own node type and
 * passes every other object to the base factory.
 */
package com.tridium.eas.cost.ui;

import com.tridium.eas.cost.datatypes.RateSchedule;
import com.tridium.eas.ui.widgets.DbObjectValidator;
import com.tridium.eas.ui.widgets.Filter;
import com.tridium.eas.ui.widgets.FilterRootNode;
import com.tridium.eas.ui.widgets.FilterTreeNode;
import com.tridium.eas.ui.widgets.TreeNodeComparator;

import java.util.Comparator;
import java.util.TreeSet;

import javax.swing.tree.TreeNode;

public class RateFilterRootNode
    extends FilterRootNode
{
    public RateFilterRootNode(Filter filter, Class[] topLevelTypes)
    {
        super(filter, topLevelTypes);
    }

    /**
     * A null array gives no children, and null entries or ones isChildAllowed rejects are skipped.
     * The TreeSet keeps a single node for objects the comparator calls equal, which matches
     * addChild refusing duplicates.
     */
    protected TreeNode[] createChildren(Object[] children)
    {
        // Sort children.
        TreeSet sortedChildren = new TreeSet(new TreeNodeComparator(new RateUserObjectComparator()));
        int numChildren = children == null ? 0 : children.length;
        for (int i = 0; i < numChildren; i++)
            if (children[i] != null && isChildAllowed(children[i]))
                sortedChildren.add(createRateNode(children[i], this, getValidator()));

        TreeNode[] nodes = new TreeNode[sortedChildren.size()];
        sortedChildren.toArray(nodes);

        return nodes;
    }

    /**
     * Inserts a child where it belongs among the existing children
     * according to the comparator. Returns its index, or -1 if the
     * child is not allowed or already present.
     */
    public int addChild(Object userObject)
    {
        // Runs the validator and filter checks directly instead of isChildAllowed. The insertion
        // below keeps order only if getChildren is already sorted by the same comparator.
        if (userObject != null
            && getValidator().allowLoadUserObject(userObject.getClass())
            && getValidator().allowShowUserObject(userObject)
            && getFilter().isTopLevelObject(userObject))
        {
            TreeNode[] oldChildren = getChildren();
            TreeNode[] newChildren = new TreeNode[oldChildren.length + 1];

            TreeNode newChild = createRateNode(userObject, this, getValidator());

            Comparator comparator = new TreeNodeComparator(new RateUserObjectComparator());
            int insertIndex = -1;
            int offset = 0;
            // Example with children [A, C] and new B: B follows A, so A is copied to 0; B precedes
            // C, so B takes 1, offset becomes 1 and C moves to 2, giving index 1. An equal child
            // returns -1 before top is changed.
            for (int i = 0; i < oldChildren.length; i++)
            {
                int result = comparator.compare(newChild, oldChildren[i]);
                if (result == 0)
                    return -1;
                else if (result < 0 && insertIndex == -1)
                {
                    newChildren[i] = newChild;
                    insertIndex = i;
                    offset = 1;
                }
                newChildren[i + offset] = oldChildren[i];
            }
            // No existing child sorts after the new one, so it goes last; an empty array also
            // lands here and gives index 0.
            if (insertIndex == -1)
            {
                newChildren[oldChildren.length] = newChild;
                insertIndex = oldChildren.length;
            }
            top = newChildren;
            return insertIndex;
        }
        else
            return -1; 
    }



    public static TreeNode createRateNode(Object userObject, FilterTreeNode parent, DbObjectValidator validator)
    {
        TreeNode node = null;
        if (userObject instanceof RateSchedule)
        {
            node = new RateScheduleTreeNode((RateSchedule)userObject, parent, validator);
        }
        else
        {
            node = FilterRootNode.create(userObject, parent, validator);
        }        
        return node;
    }
}

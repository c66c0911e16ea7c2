/*
 * The abstract base for the tree's nodes, holding a user object, its parent, an optional validator
 * and a TreePath fixed when the node is built. Subclasses supply the children array, text, load
 * state and reload, and every TreeNode query goes through getChildren. createChildren filters
 * objects through the validator and builds sorted child nodes with create, which picks a node
 * class by the object's type and hands the same validator down, so a subtree shares one validator.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.DynGroup;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.Meter;
import com.tridium.eas.api.Site;
import com.tridium.eas.api.StaticGroup;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.TreeSet;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class FilterTreeNode implements TreeNode
{
    private FilterTreeNode parent;
    private Object target;
    private DbObjectValidator validator;
    /**
     * Computed once from the parent's path, so a node that is moved keeps its old path.
     */
    private TreePath path;

    /**
     * A shared empty array for subclasses that have no children.
     */
    public static final TreeNode[] NO_CHILDREN = new TreeNode[] { };

    public FilterTreeNode(Object target, FilterTreeNode parent)
    {
        // A null validator accepts every non-null child.
        this(target, parent, null);
    }

    protected FilterTreeNode(Object target, FilterTreeNode parent, DbObjectValidator validator)
    {
        this.target = target;
        this.parent = parent;
        this.validator = validator;

        if (parent == null)
        {
            path = new TreePath(this);
        }
        else
        {
            path = parent.getPath().pathByAddingChild(this);
        }
    }

    public Object getUserObject()
    {
        return (target);
    }

    /**
     * null is never allowed; with a validator, both the class-based load check and the
     * object-based show check must pass.
     */
    public boolean isChildAllowed(Object childObj)
    {
        if (childObj == null)
        {
            return false;
        }

        if (validator == null)
        {
            return true;
        }
        else
        {
            return (validator.allowLoadUserObject(childObj.getClass()) &&
                    validator.allowShowUserObject(childObj));
        }
    }

    public TreeNode getParent()
    {
        return (parent);
    }

    public TreePath getPath()
    {
        return path;
    }

    public abstract String getNodeText();

    protected abstract TreeNode[] getChildren();

    public abstract boolean isLoaded();

    public abstract void reload();

    public String toString()
    {
        return getNodeText();
    }

    public Enumeration children()
    {
        // Every TreeNode query calls getChildren again, so its cost rests on the subclass.
        return new ArrayEnumerator(getChildren());
    }

    public boolean getAllowsChildren()
    {
        return (true);
    }

    public TreeNode getChildAt(int index)
    {
        return (getChildren()[index]);
    }

    public int getChildCount()
    {
        return (getChildren().length);
    }

    public int getIndex(TreeNode node)
    {
        TreeNode[] nodes = getChildren();
        int i, count = nodes.length;

        for (i = 0; i < count; i++)
        {
            // Compares by identity, so a different node with the same user object gives -1.
            if (nodes[i] == node)
            {
                return (i);
            }
        }
        return (-1);
    }

    public boolean isLeaf()
    {
        // No node is a leaf, so each one shows an expand handle even when it turns out to have no
        // children.
        return (false);
    }

    protected DbObjectValidator getValidator()
    {
        return (validator);
    }

    protected TreeNode[] createChildren(Object[] objects)
    {
        // The TreeSet keeps children in comparator order and drops any node the comparator finds
        // equal to one already added.
        TreeSet ts = new TreeSet(new TreeNodeComparator());
        int count = (objects == null ? 0 : objects.length);

        for (int i = 0; i < count; i++)
        {
            if (objects[i] == null || !isChildAllowed(objects[i]))
            {
                continue;
            }
            ts.add(FilterTreeNode.create(objects[i], this, validator));
        }

        TreeNode[] tn = new TreeNode[ts.size()];
        ts.toArray(tn);
        return tn;
    }

    public int addChild(Object objChild)
    {
        // The base refuses every child; -1 means nothing was added, and
        // FilterTreeModel.refreshData fires an insert only for an index of 0 or more.
        return (-1);
    }

    /**
     * @returns the index on the child being removed, otherwise -1.
     */
    public int removeChild(TreeNode child)
    {
        // This method should be overridden.
        return (-1);
    }

    /**
     * The types are tested in this order, and the first match picks the node class; any other type
     * gives null. NullSelectionUserObject builds its own node and gets no validator.
     */
    public static TreeNode create(Object userObj, FilterTreeNode parent, DbObjectValidator validator)
    {
        FilterTreeNode tn = null;
        if (userObj instanceof Site)
        {
            tn = new SiteTreeNode((Site)userObj, parent, validator);
        }
        else if (userObj instanceof Meter)
        {
            tn = new MeterTreeNode((Meter)userObj, parent, validator);
        }
        else if (userObj instanceof DataPoint)
        {
            tn = new DataPointTreeNode((DataPoint)userObj, parent, validator);
        }
        else if (userObj instanceof DynGroup)
        {
            tn = new DynamicGroupTreeNode((DynGroup)userObj, parent, validator);
        }
        else if (userObj instanceof StaticGroup)
        {
            tn = new GroupTreeNode((Group)userObj, parent, validator);
        }
        else if (userObj instanceof NullSelectionUserObject)
        {
            tn = ((NullSelectionUserObject)userObj).createTreeNode(parent);
        }
        return (tn);
    }

    /**
     * Internal class
     */
    static class ArrayEnumerator implements Enumeration
    {
        private int index;
        private int arraySize;
        private Object[] array;

        public ArrayEnumerator(Object[] a)
        {
            array = a;
            // A null array is treated as empty.
            arraySize = (a == null ? 0 : a.length);
            index = 0;
        }

        public boolean hasMoreElements()
        {
            return (index < arraySize);
        }

        public Object nextElement()
        {
            if (index == arraySize)
            {
                // Going past the end throws, as the Enumeration contract requires.
                throw (new NoSuchElementException());
            }
            return (array[index++]);
        }
    }
}

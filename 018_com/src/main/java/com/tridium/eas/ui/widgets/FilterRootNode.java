/*
 * The root of a filtered tree, whose children are built from the Filter's top-level objects when
 * getChildren is first called. addChild and removeChild edit that cached array directly instead of
 * reloading, and return the index they changed or -1 when nothing changed.
 */
package com.tridium.eas.ui.widgets;

import java.util.Comparator;

import javax.swing.tree.TreeNode;

public class FilterRootNode extends FilterTreeNode
{
	public FilterRootNode(Filter filter, Class loadableTypes[])
	{
		this(filter, new DefaultDbObjectValidator(loadableTypes));
	}

	public FilterRootNode(Filter filter)
	{
		this(filter, new DefaultDbObjectValidator());
	}

	public FilterRootNode(Filter filter, DbObjectValidator validator)
	{
		this(filter, null, validator);
	}

	public FilterRootNode(Filter filter, Object userObject, DbObjectValidator validator)
	{
		// With no user object given, the filter itself becomes the root's user object.
		super(userObject == null ? filter : userObject, null, validator);
		top = null;
		this.filter = filter;
	}

	public String getNodeText()
	{
		return filter.getDescription();
	}

	protected TreeNode[] getChildren()
	{
		// Built only once; only reload calls getTopLevel(true) to rebuild the children.
		if (top == null)
			top = createChildren(filter.getTopLevel());
		return top;
	}

	public boolean isLoaded()
	{
		return top != null;
	}

	public void reload()
	{
		top = createChildren(filter.getTopLevel(true));
	}

	public int addChild(Object obj)
	{
		// Objects the validator rejects or the filter does not treat as top level are refused.
		// This method and removeChild read top directly, so getChildren or reload must have run
		// first.
		if (obj == null || !getValidator().allowLoadUserObject(obj.getClass()) || !getValidator().allowShowUserObject(obj) || !getFilter().isTopLevelObject(obj))
			return -1;
		TreeNode nchildren[] = new TreeNode[top.length + 1];
		TreeNode newChild = create(obj, this, getValidator());
		Comparator comp = new TreeNodeComparator();
		int index = -1;
		int offset = 0;
		for (int i = 0; i < top.length; i++)
		{
			// For top [A, C] and a new B: at i=0 A is copied to slot 0, at i=1 B goes to slot 1
			// and C shifts to slot 2, and the method returns 1. If any existing child compares
			// equal, the method returns -1 and top is unchanged.
			int comparison = comp.compare(newChild, top[i]);
			if (comparison == 0)
				return -1;
			// insert the new child before the first larger existing child
			if (comparison < 0 && index == -1)
			{
				nchildren[i] = newChild;
				index = i;
				offset = 1;
			}
			nchildren[i + offset] = top[i];
		}
		// A child larger than every existing one is appended at the end.
		if (index == -1)
		{
		   nchildren[top.length] = newChild;
		   index = top.length;
		}
		top = nchildren;
		return index;
	}

	public Filter getFilter()
	{
		return filter;
	}

	public int removeChild(TreeNode child)
	{
		for (int i = 0; i < top.length; i++)
		{
			// Children are matched by identity, not by equals.
			if (top[i] != child)
				continue;
			TreeNode nchildren[] = new TreeNode[top.length - 1];
			if (i > 0)
				System.arraycopy(top, 0, nchildren, 0, i);
			if (i < top.length - 1)
				System.arraycopy(top, i + 1, nchildren, i, top.length - i - 1);
			top = nchildren;
			return i;
		}

		return -1;
	}

	private Filter filter;
	protected TreeNode top[];
}

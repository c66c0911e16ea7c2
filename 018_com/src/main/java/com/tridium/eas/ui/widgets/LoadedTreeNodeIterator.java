package com.tridium.eas.ui.widgets;

/**
 * Given a FilterTreeModel or a FilterTreeNode, LoadedTreeNodeIterator will iterate through the
 * tree only recursing through nodes that have been loaded.
 */
public class LoadedTreeNodeIterator extends TreeNodeIterator
{
    public LoadedTreeNodeIterator(FilterTreeModel filterTreeModel)
    {
        super(filterTreeModel);
    }

    public LoadedTreeNodeIterator(FilterTreeNode filterTreeNode)
    {
        super(filterTreeNode);
    }

    /**
     * Returns true if there are more nodes that have been loaded.
     */
    public boolean hasNext()
    {
        // Records that the lookahead has been done, so a following next() can use the stored node.
        nextWasChecked = true;

        // -- only allows through those nodes that have currently been loaded
        while (true)
        {
            if (currentChildIterator == null)
            {
                if (childEnum == null)
                {
                    if (nextNode == null)
                    {
                        // no more nodes
                        return false;
                    }
                    // An unloaded node ends the iteration here and its children are never
                    // enumerated.
                    if (nextNode.isLoaded())
                    {
                        childEnum = nextNode.children();
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    if (childEnum.hasMoreElements())
                    {
                        // Each loaded child is walked by a LoadedTreeNodeIterator until it runs
                        // out; an unloaded child is returned itself, without its children.
                        FilterTreeNode child = (FilterTreeNode)childEnum.nextElement();
                        if (!child.isLoaded())
                        {
                            nextNode = child;
                            return true;
                        }
                        currentChildIterator = new LoadedTreeNodeIterator(child);
                        continue;
                    }
                    // After the last child the state is cleared, so later calls keep returning
                    // false.
                    childEnum = null;
                    nextNode = null;
                    return false;
                }
            }
            if (currentChildIterator.hasNext())
            {
                nextNode = (FilterTreeNode)currentChildIterator.next();
                return true;
            }
            // The child walk is exhausted; loop back to take the next child.
            currentChildIterator = null;
        }
    }

}

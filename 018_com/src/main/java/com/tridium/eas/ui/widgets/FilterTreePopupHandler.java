/*
 * The callback FilterTree calls when the right button is released, with the node under the pointer
 * (or null) and the point in the tree's coordinates.
 */
package com.tridium.eas.ui.widgets;

public interface FilterTreePopupHandler
{
    public void openPopup(FilterTree treeCaller, FilterTreeNode fnode, int x, int y);
}

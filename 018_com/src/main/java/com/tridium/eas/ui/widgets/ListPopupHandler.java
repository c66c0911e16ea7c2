package com.tridium.eas.ui.widgets;

/**
 * This interface is to make it easier on popup lists (most notably FilterTree
 * and SortableElementTable) to give popup (right click) information.
 */
public interface ListPopupHandler
{
    /**
     * Implementations receive the clicked object and the click coordinates together with the x
     * position of the selected element.
     */
    public void openPopup(Object clickedOn,
                          int x,
                          int y,
                          int selectedElementPositionX);
}

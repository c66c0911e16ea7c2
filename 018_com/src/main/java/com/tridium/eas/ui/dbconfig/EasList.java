package com.tridium.eas.ui.dbconfig;

import com.tridium.eas.ui.widgets.ListPopupHandler;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * Behaves as a normal JList, except it works better with the EasApplication framework.
 * The right mouse button selects the entry at the specified point; with control held
 * down the entry is added to the current selection, otherwise the selection is
 * replaced by that entry.  Releasing the right mouse button opens the popup handler.
 */
public class EasList extends JList
{
    //////////////////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////////////////

    public EasList()
    {
        super();
        initMouseListener();
    }

    public EasList(ListModel dm)
    {
        super(dm);
        initMouseListener();
    }

    protected void initMouseListener()
    {
        addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                if (isEnabled())
                {
                    // The right button selects on press, so a popup opened on release acts on the
                    // entry that was clicked.
                    boolean isRightMouseButton = (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0;
                    boolean isControlDown      = e.isControlDown();
                    int index                  = locationToIndex(e.getPoint());

                    // locationToIndex returns -1 when the list is empty. In that case no selection
                    // change is made.
                    if (index < 0)
                        return;

                    if (isRightMouseButton)
                    {
                        // With Ctrl held, the entry is added to the existing selection instead of
                        // replacing it.
                        if(isControlDown)
                            addSelectionInterval(index, index);
                        else
                            setSelectedIndex(index);
                    }
                }
            }

            public void mouseReleased(MouseEvent e)
            {
                if (popupHandler == null)
                    return;

                // Only a right-button release opens the popup. The handler may be null until
                // setPopupHandler is called.
                if ((e.getModifiers() & InputEvent.BUTTON3_MASK)==0)
                    return;

                // row is -1 for an empty list and is passed to the handler unchanged.
                int row = locationToIndex(e.getPoint());

                popupHandler.openPopup(EasList.this, row, e.getX(), e.getY());
            }
        });
    }


    //////////////////////////////////////////////////////////////////////////
    // Attributes
    //////////////////////////////////////////////////////////////////////////

    protected ListPopupHandler popupHandler = null;

    /**
     * Set the popup handler that will be called when the rmb has occurred on this list.
     */
    public void setPopupHandler(ListPopupHandler popupHandler)
    {
        this.popupHandler = popupHandler;
    }
}

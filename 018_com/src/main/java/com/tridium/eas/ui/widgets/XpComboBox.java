/*
 * Every constructor turns off lightweight popups, so the drop-down opens in its own heavyweight
 * window. getPreferredSize adds 10 pixels to the width the superclass computes.
 */
package com.tridium.eas.ui.widgets;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * combo-box that uses heavyweight popups and pads its preferred width
 */
public class XpComboBox
        extends JComboBox
{
    public XpComboBox(ComboBoxModel aModel)
    {
        super(aModel);
        setLightWeightPopupEnabled(false);
    }

    public XpComboBox()
    {
        super();
        setLightWeightPopupEnabled(false);
    }

    public XpComboBox(final Vector items)
    {
        super(items);
        setLightWeightPopupEnabled(false);
    }

    public XpComboBox(final Object[] items)
    {
        super(items);
        setLightWeightPopupEnabled(false);
    }

    /**
     * Removes every item without the listener hearing the selection changes this makes.
     */
    public void removeAllItems(ActionListener listener)
    {
        // The listener is detached while the items are removed, so it hears none of the selection
        // changes. It is registered again afterwards, even if it was not registered before.
        removeActionListener(listener);
        removeAllItems();
        addActionListener(listener);
    }

    public Dimension getPreferredSize()
    {
        final Dimension dim = super.getPreferredSize();
        return new Dimension(dim.width + 10, dim.height);
    }
}

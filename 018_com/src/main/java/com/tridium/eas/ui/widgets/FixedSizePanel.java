/*
 * Puts one component in the center of a panel and reports that child's preferred size as measured
 * on the first request. The size is cached, so later changes to the child's preferred size no
 * longer change the panel's.
 */
package com.tridium.eas.ui.widgets;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JPanel;

public class FixedSizePanel extends JPanel
{
    private Component child;
    private Dimension prefSize;

    public FixedSizePanel(Component child)
    {
        super(false);
        this.child = child;
        setLayout(new BorderLayout());
        add(this.child, BorderLayout.CENTER);
    }

    public Dimension getPreferredSize()
    {
        // Measured on the first request, not in the constructor, so the child's state at that
        // moment decides the size.
        if (prefSize == null)
        {
            prefSize = child.getPreferredSize();
        }
        return prefSize;
    }

}

/*
 * Wraps another tree cell renderer. When the panel's objectsForPartitionDirection flag is set, it
 * puts each row into a new panel with the wrapped component in the center. Selected rows also get
 * a red check mark on the left and a white background with black text. When the flag is clear, the
 * wrapped component is returned unchanged.
 */
package com.tridium.eas.ui.partitioning;

import com.tridium.eas.ui.widgets.CheckMarkIcon;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * This is a class that wraps a TreeCellRenderer and adds the ability to display
 * a check mark in front of items to indicate that they are selected.
 *
 */
public class WrapperTreeCellRenderer
    extends DefaultTreeCellRenderer {
    /**
     * Only a selected icon exists; unselected rows get no left-hand placeholder, so their text is
     * not indented the way selected rows are.
     */
    private Icon selectedIcon; //icon to use when an item in the tree is selected.
    private PartitionConfigPanel pcp;    
    private TreeCellRenderer defaultTreeCellRenderer;
    private static Color defaultSelectionColor = Color.white;

    public WrapperTreeCellRenderer(TreeCellRenderer defaultTreeCellRenderer, PartitionConfigPanel pcp) {
        super();
        this.defaultTreeCellRenderer = defaultTreeCellRenderer;
        this.pcp = pcp;
        selectedIcon = new CheckMarkIcon(Color.red, true);
    }

    public java.awt.Component getTreeCellRendererComponent(JTree tree,
                                                           Object value,
                                                           boolean selected,
                                                           boolean expanded,
                                                           boolean leaf,
                                                           int row,
                                                           boolean hasFocus) {
        // The wrapped renderer does the base drawing; for selected rows this method then overrides
        // its component's colors.
        java.awt.Component comp = defaultTreeCellRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        java.awt.Component rc = comp; //return component.
        if (pcp.objectsForPartitionDirection) {
            JPanel selectionPanel = new JPanel(new java.awt.BorderLayout(), false);
            selectionPanel.setBackground(Color.white);
            
            if (selected) {
                JLabel checkMarkLabel = new JLabel();
                checkMarkLabel.setIcon(selectedIcon);
                comp.setBackground(defaultSelectionColor);
                comp.setForeground(Color.black);
                selectionPanel.setBackground(defaultSelectionColor);
                selectionPanel.add(checkMarkLabel, java.awt.BorderLayout.WEST);
                // Requests a new layout and a repaint of the whole tree each time a selected row
                // is rendered, since adding the check mark widens that row.
                tree.revalidate();
                tree.repaint();
            }
            
            selectionPanel.add(comp, java.awt.BorderLayout.CENTER);
            rc = selectionPanel;
        }
        return rc;
    }
}

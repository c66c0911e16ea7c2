package com.tridium.eas.ui.partitioning;

import com.tridium.eas.ui.widgets.CheckMarkIcon;

import java.awt.Color;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * This is a class that wraps a ListCellRenderer and adds the ability to display
 * a check mark in front of items to indicate that they are selected.
 *
 */
public class WrapperCheckListCellRenderer
    extends DefaultListCellRenderer {
    private Icon selectedIcon; //icon to use when an item in the list is selected.
    private Icon deselectedIcon; //icon to use when an item in the list is not selected.
    private PartitionConfigPanel pcp;    
    private ListCellRenderer defaultListCellRenderer;
    private static Color defaultSelectionColor = Color.white;

    public WrapperCheckListCellRenderer(ListCellRenderer defaultListCellRenderer, PartitionConfigPanel pcp) {
        super();
        this.defaultListCellRenderer = defaultListCellRenderer;
        this.pcp = pcp;
        selectedIcon = new CheckMarkIcon(Color.red, true);
        deselectedIcon = new DefaultDeselectedIcon(selectedIcon.getIconWidth(), selectedIcon.getIconHeight());
    }

    public java.awt.Component getListCellRendererComponent(JList list,
                                                           Object value,
                                                           int index,
                                                           boolean isSelected,
                                                           boolean cellHasFocus) {
        // The wrapped renderer's component is altered below, and those changes stay on it for
        // later rows that are not selected.
        java.awt.Component comp = defaultListCellRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        java.awt.Component rc = comp; //return component.
        if (pcp.objectsForPartitionDirection) {
            JPanel selectionPanel = new JPanel(new java.awt.BorderLayout(), false);
            selectionPanel.setBackground(Color.white);
            JLabel checkMarkLabel = new JLabel();
            if (isSelected) {
                checkMarkLabel.setIcon(selectedIcon);
                // A white background in place of the usual highlight makes the check mark the
                // selection sign.
                comp.setBackground(defaultSelectionColor);
                comp.setForeground(Color.black);
                selectionPanel.setBackground(defaultSelectionColor);
            }
            else {
                checkMarkLabel.setIcon(deselectedIcon);
            }
            // Rows without a check still get a blank icon of the same size, so the text stays
            // aligned.
            selectionPanel.add(checkMarkLabel, java.awt.BorderLayout.WEST);
            selectionPanel.add(comp, java.awt.BorderLayout.CENTER);
            rc = selectionPanel;
        }

        return rc;
    }

    /**
     * The blank icon to display in front of a deselected item. 
     */
    public class DefaultDeselectedIcon implements Icon {
        private int width;
        private int height;

        public DefaultDeselectedIcon(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getIconWidth() {
            return width;
        }

        public int getIconHeight() {
            return height;
        }

        public void paintIcon(java.awt.Component c, java.awt.Graphics g, int x, int y) {
            //blank icon, so do nothing
        }
    }
}

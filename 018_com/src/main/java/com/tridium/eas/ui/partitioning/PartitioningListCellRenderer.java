/*
 * Draws each list row either as a user name (a String) or as a partition name (an EasPartition),
 * each with its own icon taken from the panel. The panel's objectsForPartitionDirection flag picks
 * which kind of row gets a check-mark column: user rows when it is true, partition rows when it is
 * false. Rows with a check column are wrapped in a new panel, with a check-mark label on the left
 * and the text label in the center. Other values keep the default rendering.
 */
package com.tridium.eas.ui.partitioning;

import com.tridium.eas.api.EasPartition;
import com.tridium.eas.ui.widgets.CheckMarkIcon;

import java.awt.Color;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * This is a class that renders the list of objects (users/ partitions) to be partitioned.
 *
 */
public class PartitioningListCellRenderer
    extends DefaultListCellRenderer {
    /**
     * Shown before partition names.
     */
    private Icon partitionIcon = null;
    /**
     * Shown before user names.
     */
    private Icon userIcon = null;
    private Icon selectedIcon; //icon to use when an item in the list is selected.
    private Icon deselectedIcon; //icon to use when an item in the list is not selected.
    private PartitionConfigPanel pcp;
    /**
     * Shared by all instances. It is the background of a selected checked row, which stays white
     * with black text instead of the default selection highlight.
     */
    private static Color defaultSelectionColor = Color.white;

    public PartitioningListCellRenderer(PartitionConfigPanel pcp) {
        super();
        this.pcp = pcp;
        partitionIcon = new ImageIcon(pcp.getIconImage(41));
        userIcon = new ImageIcon(pcp.getIconImage(42));
        selectedIcon = new CheckMarkIcon(Color.red, true);
        // Sized like the check mark so that selected and unselected rows keep their text at the
        // same indent.
        deselectedIcon = new DefaultDeselectedIcon(selectedIcon.getIconWidth(), selectedIcon.getIconHeight());
    }

    public java.awt.Component getListCellRendererComponent(JList list,
                                                           Object value,
                                                           int index,
                                                           boolean isSelected,
                                                           boolean cellHasFocus) {
        // The superclass sets the text, colors and focus border for the row; the cast holds
        // because DefaultListCellRenderer returns itself, a JLabel.
        JLabel comp = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        JComponent rc = comp; //return component.
        if (value instanceof String) {
            comp.setText((String) value);
            comp.setIcon(userIcon);
            if (pcp.objectsForPartitionDirection) {
                // A fresh panel is built on every call, so nothing from one row's rendering
                // carries into the next.
                JPanel selectionPanel = new JPanel(new java.awt.BorderLayout(), false);
                selectionPanel.setBackground(Color.white);
                JLabel checkMarkLabel = new JLabel();
                if (isSelected) {
                    checkMarkLabel.setIcon(selectedIcon);
                    comp.setBackground(defaultSelectionColor);
                    comp.setForeground(Color.black);
                    selectionPanel.setBackground(defaultSelectionColor);
                }
                else {
                    checkMarkLabel.setIcon(deselectedIcon);
                }
                selectionPanel.add(checkMarkLabel, java.awt.BorderLayout.WEST);
                selectionPanel.add(comp, java.awt.BorderLayout.CENTER);
                rc = selectionPanel;
            }
        }
        else if (value instanceof EasPartition) {
            // Shows the partition's name rather than its toString.
            comp.setText(((EasPartition) value).getName());
            comp.setIcon(partitionIcon);
            if (!pcp.objectsForPartitionDirection) {
                JPanel selectionPanel = new JPanel(new java.awt.BorderLayout(), false);
                selectionPanel.setBackground(Color.white);
                JLabel checkMarkLabel = new JLabel();
                if (isSelected) {
                    checkMarkLabel.setIcon(selectedIcon);
                    comp.setBackground(defaultSelectionColor);
                    comp.setForeground(Color.black);
                    selectionPanel.setBackground(defaultSelectionColor);
                }
                else {
                    checkMarkLabel.setIcon(deselectedIcon);
                }
                selectionPanel.add(checkMarkLabel, java.awt.BorderLayout.WEST);
                selectionPanel.add(comp, java.awt.BorderLayout.CENTER);
                rc = selectionPanel;
            }
        }
        
        return rc;
    }

    /**
     * The blank icon to display in front of a deselected item.
     */
    public class DefaultDeselectedIcon implements Icon {
        private int width;
        private int height;

        /**
         * Width and height are fixed at construction; the renderer passes in the check mark's
         * size.
         */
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

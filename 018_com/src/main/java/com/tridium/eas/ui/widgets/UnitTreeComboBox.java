/*
 * Fills the inherited tree popup from the default unit database as a two-level tree: a root
 * labelled "Type" or "Unit", one node per quantity, and one leaf per unit under it. Quantities
 * that list no units are kept only when includeNullMeasures is true. A selection can be either a
 * unit leaf or a quantity node, and the getters tell these apart.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.eas.ui.ResourceManager;

import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;
import javax.baja.util.Lexicon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class UnitTreeComboBox extends TreeComboBox
{
    public UnitTreeComboBox(ResourceManager rsrcMgr, boolean includeNullMeasures)
    {
        super(rsrcMgr);

        DefaultMutableTreeNode root;
        if (includeNullMeasures)
            root = new DefaultMutableTreeNode("Type");
        else root = new DefaultMutableTreeNode("Unit");

        UnitDatabase.Quantity[] q = UnitDatabase.getDefault().getQuantities();
        for (int i = 0; i < q.length; i++)
        {
            UnitDatabase.Quantity m = q[i];
            BUnit[] u = m.getUnits();

            DefaultMutableTreeNode node = new DefaultMutableTreeNode(m);
            // A null unit array and an empty one are treated the same: the quantity gets no leaves
            // and is added only in the "Type" variant.
            if (u != null && u.length > 0)
            {
                for (int j = 0; j < u.length; j++)
                    node.add(new DefaultMutableTreeNode(u[j]));
                root.add(node);
            }
            else if (includeNullMeasures)
                root.add(node);
        }

        setTree(new JTree(root));
    }

    public UnitTreeComboBox(ResourceManager rsrcMgr, boolean includeNullMeasures, Lexicon lex)
    {
        super(rsrcMgr, lex);

        DefaultMutableTreeNode root;
        if (includeNullMeasures)
            root = new DefaultMutableTreeNode("Type");
        else root = new DefaultMutableTreeNode("Unit");

        UnitDatabase.Quantity[] q = UnitDatabase.getDefault().getQuantities();
        for (int i = 0; i < q.length; i++)
        {
            UnitDatabase.Quantity m = q[i];
            BUnit[] u = m.getUnits();
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(m);
            if (u != null && u.length > 0)
            {
                for (int j = 0; j < u.length; j++)
                    node.add(new DefaultMutableTreeNode(u[j]));
                root.add(node);
            }
            else if (includeNullMeasures)
                root.add(node);
        }

        JTree tree = new JTree(root);
        // Builds the same tree as the other constructor, but wraps the tree's existing renderer in
        // a TreeComboBoxRenderer together with the lexicon.
        tree.setCellRenderer(new TreeComboBoxRenderer(tree.getCellRenderer(), lex));
        setTree(tree);
    }

    public BUnit getSelectedUnit()
    {
        if (getSelectedItem() instanceof BUnit)
            return (BUnit) getSelectedItem();
        else return null;
    }

    public UnitDatabase.Quantity getSelectedMeasure()
    {
        if (getSelectedItem() instanceof UnitDatabase.Quantity)
            return (UnitDatabase.Quantity) getSelectedItem();
        else if (getSelectedItem() instanceof BUnit)
            return UnitDatabase.getDefault().getQuantity((BUnit) getSelectedItem());
        else return null;
    }

    protected String getLabelText()
    {
        // lex is inherited. Without it the label is the selection's toString; with it, that string
        // is used as a lexicon key. No selection gives an empty label.
        if (lex == null)
            return getSelectedItem()==null?"":getSelectedItem().toString();
        else return getSelectedItem()==null?"":lex.getText(getSelectedItem().toString());
    }
}

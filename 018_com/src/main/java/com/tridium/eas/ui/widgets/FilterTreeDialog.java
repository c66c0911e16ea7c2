/*
 * Shows a dialog with an optional message, a FilterTree over a new FilterTreeModel for the given
 * root, and OK and Cancel buttons, and returns the user object picked. OK stores the tree's
 * selected user object. Cancel and closing the window restore the initial selection, so the caller
 * gets initialSelection back when the user backs out. The static getSelection methods build the
 * dialog, show it and read the stored selection once setVisible(true) returns.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.eas.ui.ResourceManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.baja.util.Lexicon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.TreeSelectionModel;

public class FilterTreeDialog extends EasDialog implements ActionListener
{
    private FilterTree tree;
    private FilterTreeModel model;
    private JButton okButton;
    private JButton cancelButton;
    /**
     * Result returned to the caller; it stays null until OK, Cancel or a window close sets it.
     */
    private Object selection;
    private Object initialSelection;
    private Lexicon lex;

    private FilterTreeDialog(Component parentComp,
            Object initialSelection,
            String title, String message,
            FilterRootNode rootNode,
            TreeSelectionModel smodel,
            ResourceManager rm,
            Lexicon lex)
    {
        super(getParentFrame(parentComp), parentComp);

        this.lex = lex;
        setTitle(title);
        this.initialSelection = initialSelection;

        Container c = getContentPane();
        c.setLayout(new GridBagLayout());
        // seq counts grid rows, so the tree is row 0 without a message and row 1 with one.
        int seq = 0;
        GridBagConstraints con = new GridBagConstraints();
        con.gridwidth = 1;
        con.gridheight = 1;
        con.weightx = 0;
        con.weighty = 0;
        con.fill = GridBagConstraints.NONE;
        con.anchor = GridBagConstraints.NORTHWEST;
        con.insets = new Insets(2, 2, 2, 2);

        // A null, empty or all-blank message adds no label.
        if (message != null && message.trim().length() > 0)
        {
            con.gridy = seq++;
            con.gridx = 0;
            c.add(new JLabel(message), con);
        }

        tree = new FilterTree(rm);
        model = new FilterTreeModel(rootNode);
        // Set through setModel, not a constructor, so FilterTree's override adds its re-expand
        // listener.
        tree.setModel(model);

        // Replaces the tree's single selection model, for example to allow several selected rows;
        // OK still returns just one user object.
        if (smodel != null)
        {
            tree.setSelectionModel(smodel);
        }

        con.gridy = seq++;
        con.gridx = 0;
        con.weightx = 100;
        con.weighty = 100;
        con.fill = GridBagConstraints.BOTH;
        con.anchor = GridBagConstraints.CENTER;
        JScrollPane sp = new JScrollPane(tree);
        // The viewport asks for 250 by 200 pixels, and the weights of 100 give the scroll pane all
        // the extra space when the dialog is resized.
        sp.getViewport().setPreferredSize(new Dimension(250, 200));
        c.add(sp, con);

        JPanel bp = new JPanel(new FlowLayout(FlowLayout.CENTER), false);
        okButton = new JButton(lex.getText("ok"));
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);
        // Disabled when the tree has no visible rows (the root is hidden); the state is set only
        // once, so rows added later don't enable it.
        okButton.setEnabled(tree.getRowCount() > 0);
        bp.add(okButton);

        cancelButton = new JButton(lex.getText("cancel"));
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        bp.add(cancelButton);

        con.gridy = seq++;
        con.gridx = 0;
        con.weightx = 0;
        con.weighty = 0;
        con.fill = GridBagConstraints.NONE;
        con.anchor = GridBagConstraints.CENTER;
        c.add(bp, con);

        if (initialSelection != null)
        {
            // Expands to and selects every node that shows the initial object.
            tree.setSelectedUserObject(initialSelection);
        }

        addWindowListener(new WindowAdapter()
                {
                    public void windowClosing(WindowEvent we)
                    {
                        // Closing the window counts as Cancel.
                        doCancel();
                        super.windowClosing(we);
                    }
                });
    }

    public void actionPerformed(ActionEvent e)
    {
        if (e.getActionCommand().equals("ok"))
        {
            // OK with nothing selected returns null, not the initial selection.
            selection = tree.getSelectedUserObject();
            setVisible(false);
        }
        else if (e.getActionCommand().equals("cancel"))
        {
            doCancel();
        }
    }

    final void doCancel()
    {
        selection = initialSelection;
        setVisible(false);
    }

    protected Object getSelection()
    {
        return selection;
    }

    public static Object getSelection(Component parentComp,
            Object initialSelection,
            String title, String message,
            FilterRootNode rootNode,
            ResourceManager rm,
            Lexicon lex)
    {
        // A null selection model keeps the tree's single selection default.
        return getSelection(parentComp, initialSelection, title, message, rootNode, null, rm, lex);
    }

    public static Object getSelection(Component parentComp,
            Object initialSelection,
            String title, String message,
            FilterRootNode rootNode,
            TreeSelectionModel smodel,
            ResourceManager rm,
            Lexicon lex)
    {
        FilterTreeDialog dlg = new FilterTreeDialog(parentComp,
                initialSelection, title, message, rootNode, smodel, rm, lex);
        dlg.setVisible(true);
        return (dlg.getSelection());
    }

}

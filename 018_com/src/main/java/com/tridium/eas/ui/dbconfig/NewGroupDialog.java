/*
 * Collects one name in a modal dialog and turns it into a Group of the given type character
 * through Group.create. OK and the Enter key take effect only while the trimmed name is non-empty,
 * and the document listener methods keep that state current. Cancel and Escape close the dialog
 * and leave the name null. Because a modal show blocks until hide, getNewGroup reads the result
 * only after the dialog has closed; NameFocusWindowListener puts the caret in the name field on
 * open.
 */
package com.tridium.eas.ui.dbconfig;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Group;
import com.tridium.eas.ui.widgets.EasDialog;
import com.tridium.eas.ui.widgets.EasTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.baja.util.Lexicon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

//
// Modal dialog for specifying the name of a new Group
// (or a new site, for type 'P').  Its private constructor
// is used through getNewGroup, which shows the dialog
// and returns the Group created from the entered name.
//
public class NewGroupDialog extends EasDialog
    implements ActionListener, DocumentListener
{
    private NewGroupDialog(char type, EasSession session, Frame parent, Component relativeTo, Lexicon lex)
    {
        super(parent, relativeTo);
        this.lex = lex;

        // Modal, so the show call in getNewGroup blocks until the dialog is hidden.
        setModal(true);
        this.type = type;
        this.session = session;
        // The type character 'P' selects the site title; any other character gets the group title.
        setTitle(type == 'P' ? lex.getText("newSite") : lex.getText("newGroup"));
        JComponent contentPane = (JComponent)getContentPane();
        contentPane.setLayout(new BorderLayout());

        JPanel buttonPanel = new JPanel(new FlowLayout (FlowLayout.CENTER), false);
        okButton = new JButton(lex.getText("ok"));
        okButton.addActionListener(this);
        okButton.setActionCommand("ok");
        // Disabled until the document listener sees a non-blank name.
        okButton.setEnabled(false);
        buttonPanel.add(okButton);
        cancelButton = new JButton(lex.getText("cancel"));
        cancelButton.addActionListener(this);
        cancelButton.setActionCommand("cancel");
        buttonPanel.add(cancelButton);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);

        JPanel namePanel = new JPanel(new FlowLayout(FlowLayout.LEFT), false);
        namePanel.add(new JLabel(lex.getText("name")));

        nameTextField = new EasTextField(20, 32);
        nameTextField.getDocument().addDocumentListener(this);
        namePanel.add(nameTextField);
        contentPane.add(namePanel, BorderLayout.CENTER);

        // Bound on both the content pane and the text field, so Enter and Escape reach this dialog
        // as "ok" or "cancel" commands while focus is anywhere inside it.
        registerKeyboardActions(contentPane);
        registerKeyboardActions(nameTextField);
        addWindowListener(new NameFocusWindowListener(this));
    }

    private void registerKeyboardActions(JComponent component)
    {
        component.registerKeyboardAction(this, "ok", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        component.registerKeyboardAction(this, "cancel", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Trimming keeps whitespace-only input out: "  " trims to length 0, so OK stays disabled.
     */
    public void changedUpdate(DocumentEvent evt)
    { okButton.setEnabled(nameTextField.getText().trim().length() > 0); }

    public void insertUpdate(DocumentEvent evt)
    { okButton.setEnabled(nameTextField.getText().trim().length() > 0); }

    public void removeUpdate(DocumentEvent evt)
    { okButton.setEnabled(nameTextField.getText().trim().length() > 0); }

    public void actionPerformed(ActionEvent evt)
    {
        // Key bindings arrive with the command rather than the button as source, so the Enter path
        // also checks that OK is enabled and ignores a blank name.
        if (evt.getSource() == okButton || (evt.getActionCommand().equals("ok") && okButton.isEnabled()))
        {
            if (dataIsValid())
            {
                // The untrimmed text is stored, so leading or trailing spaces reach Group.create.
                name = nameTextField.getText();
                this.hide();
            }
        }
        else if (evt.getSource() == cancelButton || evt.getActionCommand().equals("cancel"))
        {
            // name stays null, so getGroup returns null for a cancelled dialog.
            this.hide();
        }
    }

    private boolean dataIsValid()
    { return true; }

    private Group getGroup()
    {
        // Null unless OK was accepted; no Group is created in that case.
        if (name == null) return null;
        return Group.create(name, type, session);
    }

    //
    // Show the modal dialog and return the new Group,
    // or null if none was entered.
    public static Group getNewGroup(char type, EasSession session, Component relativeTo, Lexicon lex)
    {
        NewGroupDialog guts = new NewGroupDialog(type, session, getParentFrame(relativeTo), relativeTo, lex);

        // Returns only after the modal dialog is hidden.
        guts.show();
        return guts.getGroup();
    }

    private JButton okButton = null;
    private JButton cancelButton = null;
    /**
     * Package-visible so NameFocusWindowListener can request focus on it.
     */
    JTextField nameTextField = null;
    private String name = null;
    private char type;
    private EasSession session = null;
    private Lexicon lex;
}

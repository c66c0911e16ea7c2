/*
 * Shows a modal dialog that asks for a new rate's name and turns the accepted name into a Rate.
 * getNewRate builds the dialog, blocks in show() until OK or cancel hides it, then calls getRate,
 * which builds a Rate only if OK stored a name. The document listeners keep OK enabled only while
 * the name has non-blank text.
 */
package com.tridium.eas.cost.ui;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.cost.rate.Rate;
import com.tridium.eas.ui.widgets.EasDialog;
import com.tridium.eas.ui.widgets.EasTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.baja.util.Lexicon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NewRateDialog extends EasDialog implements ActionListener, DocumentListener
{
    private JButton okButton = null;
    private JButton cancelButton = null;
    JTextField nameTextField = null;

    /**
     * Set only when OK is accepted; it stays null after cancel, so getRate then returns null.
     */
    private String name = null;
    private EasSession session = null;
    private Lexicon lex;

    private NewRateDialog(EasSession session, java.awt.Frame parent, Component c, Lexicon lex)
    {
        super(parent, c);

        this.lex = lex;
        setModal(true);
        this.session = session;
        setTitle(lex.getText("newRate"));
        JComponent contentPanel = (JComponent)getContentPane();
        contentPanel.setLayout(new BorderLayout());

        JPanel lowerPanel = new JPanel(new FlowLayout(FlowLayout.CENTER), false);
        okButton = new JButton(lex.getText("ok"));
        okButton.addActionListener(this);
        okButton.setActionCommand("ok");
        // Starts disabled because the name field starts empty; the document listeners turn it on
        // once a non-blank character is typed.
        okButton.setEnabled(false);
        lowerPanel.add(okButton);
        cancelButton = new JButton(lex.getText("cancel"));
        cancelButton.addActionListener(this);
        cancelButton.setActionCommand("cancel");
        lowerPanel.add(cancelButton);

        contentPanel.add(lowerPanel, BorderLayout.SOUTH);

        JPanel nameSelectPanel = new JPanel(new FlowLayout(FlowLayout.LEFT), false);
        nameSelectPanel.add(new JLabel(lex.getText("name")));
        nameTextField = new EasTextField(20, 50);
        nameTextField.getDocument().addDocumentListener(this);
        nameSelectPanel.add(nameTextField);
        contentPanel.add(nameSelectPanel, BorderLayout.CENTER);

        // Enter and Escape work from anywhere in the window because they are registered on both
        // the content pane and the text field with WHEN_IN_FOCUSED_WINDOW.
        registerKeyboardActions(contentPanel);
        registerKeyboardActions(nameTextField);

        addWindowListener(new WindowAdapter()
        {
            public void windowOpened(WindowEvent e)
            {
                nameTextField.requestFocus();
            }
        });

    }

    private void registerKeyboardActions(JComponent c)
    {
        c.registerKeyboardAction(this, "ok", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        c.registerKeyboardAction(this, "cancel", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * All three callbacks apply the same rule: OK is enabled while the trimmed name has at least
     * one character.
     */
    public void changedUpdate(DocumentEvent documentEvent)
    {
        okButton.setEnabled(nameTextField.getText().trim().length() > 0);
    }

    public void insertUpdate(DocumentEvent documentEvent)
    {
        okButton.setEnabled(nameTextField.getText().trim().length() > 0);
    }

    public void removeUpdate(DocumentEvent documentEvent)
    {
        okButton.setEnabled(nameTextField.getText().trim().length() > 0);
    }

    public void actionPerformed(ActionEvent e)
    {
        // The Enter key's "ok" command is honoured only while OK is enabled, so a blank name
        // cannot be submitted from the keyboard.
        if (e.getSource() == okButton || (e.getActionCommand().equals("ok") && okButton.isEnabled()))
        {
            if (dataIsValid())
            {
                // The text is stored as typed, untrimmed, so "  Peak " is accepted and kept with
                // its spaces.
                name = nameTextField.getText();
                hide();
            }
        }
        else if (e.getSource() == cancelButton || e.getActionCommand().equals("cancel"))
        {
            hide();
        }
    }

    private boolean dataIsValid()
    {
        return true;
    }

    /**
     * Builds a new Rate from the stored name on each call, or returns null when no name was
     * accepted.
     */
    private Rate getRate()
    {
        if (name == null)
        {
            return null;
        }
        return new Rate(name);
    }

    public static Rate getNewRate(EasSession session, Component c, Lexicon lex)
    {
        NewRateDialog nrd = new NewRateDialog(session, getParentFrame(c), c, lex);
        nrd.show();

        return nrd.getRate();
    }
}

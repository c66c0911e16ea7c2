/*
 * Modal dialog that asks for a new partition name, optionally prefilled. getNewPartition builds
 * it, and because it is modal, show() blocks until OK or Cancel hides it; the entered name is then
 * returned, or null if OK was never accepted. OK is enabled only while the trimmed text is
 * non-empty, updated by the document listener on every edit, and Enter and Escape are routed to
 * the same action handler as the buttons.
 */
package com.tridium.eas.ui.partitioning;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.ui.widgets.EasDialog;
import com.tridium.eas.ui.widgets.EasTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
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

/**
 * This class defines the dialog used to get a name for a new partition.
 */
public class NewPartitionDialog extends EasDialog
   implements ActionListener, DocumentListener
{
   private JButton okButton            = null;
   private JButton cancelButton        = null;
   JTextField nameTextField      = null;

   /**
    * Stays null unless OK is accepted, which is what getNewPartition returns for a cancelled
    * dialog.
    */
   private String name                 = null;

   private EasSession session = null;

   private Lexicon lex;

   /**
    * Normal constructor.
    * <P>
    * @param frame Parent frame.
    * @param parent Parent component.
    * @param lex Lexicon for this dialog.
    * @param title Title for this dialog.
    */
   private NewPartitionDialog(EasSession session, Frame frame, Component parent, Lexicon lex, String title, String defrName )
   {
      super(frame, parent);
      this.lex = lex;

      // Modal so that show() in getNewPartition blocks until the dialog is hidden.
      setModal(true);

      this.session = session;
      // Set the title.
      setTitle(title);

      // Set up the content pane.
      JComponent contentPane = (JComponent)getContentPane();
      contentPane.setLayout(new BorderLayout());

      // Add the buttons.
      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER), false);
      okButton = new JButton(lex.getText("ok"));
      okButton.addActionListener(this);
      okButton.setActionCommand("ok");
      // Disabled at first; the document listener enables it once the field holds non-blank text.
      okButton.setEnabled(false);
      buttonPanel.add(okButton);
      cancelButton = new JButton(lex.getText("cancel"));
      cancelButton.addActionListener(this);
      cancelButton.setActionCommand("cancel");
      buttonPanel.add(cancelButton);
      contentPane.add(buttonPanel, BorderLayout.SOUTH);

      // Add the input fields.
      JPanel inputPanel = new JPanel(new FlowLayout(FlowLayout.LEFT), false);
      inputPanel.add(new JLabel(lex.getText("name")));
      nameTextField = new EasTextField(20, 50);
      if (defrName != null)
        nameTextField.setText(defrName);
      nameTextField.getDocument().addDocumentListener(this);
      inputPanel.add(nameTextField);
      contentPane.add(inputPanel, BorderLayout.CENTER);

      // Registered on both the content pane and the text field with the ancestor-of-focused
      // condition, so Enter and Escape work while focus is in the field.
      registerKeyboardActions(contentPane);
      registerKeyboardActions(nameTextField);

      // Hook a window opened listener so the name field gets the focus.
      addWindowListener(new WindowAdapter()
      {
         public void windowOpened(WindowEvent e)
         {
            // Focus is requested once the window opens so typing goes straight into the name
            // field.
            nameTextField.requestFocus();
         }
      });
   }


   private void registerKeyboardActions(JComponent c)
   {
      // Enter sends the "ok" command, which actionPerformed accepts only while OK is enabled, so
      // Enter on a blank name does nothing.
      c.registerKeyboardAction(this, "ok", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

      // hook Escape as cancel.
      c.registerKeyboardAction(this, "cancel", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
   }


   public void changedUpdate(DocumentEvent ev)
   {
      // All three document callbacks apply the same rule: a name of only spaces, e.g. "  ", trims
      // to length 0 and leaves OK disabled.
      okButton.setEnabled(nameTextField.getText().trim().length() > 0);
   }


   public void insertUpdate(DocumentEvent ev)
   {
      okButton.setEnabled(nameTextField.getText().trim().length() > 0);
   }


   public void removeUpdate(DocumentEvent ev)
   {
      okButton.setEnabled(nameTextField.getText().trim().length() > 0);
   }


   public void actionPerformed(ActionEvent ev)
   {
      // A click on the button is accepted directly, while the keyboard "ok" command also needs OK
      // to be enabled.
      if ((ev.getSource() == okButton) || (ev.getActionCommand().equals("ok") && okButton.isEnabled()))
      {
         if (dataIsValid())
         {
            // The text is stored untrimmed; trimming only decides whether OK is enabled.
            name = nameTextField.getText();

            // Hiding the modal dialog releases the blocked show() call in getNewPartition.
            hide();
         }
         else
            return;
      }
      else
      if ((ev.getSource() == cancelButton) || ev.getActionCommand().equals("cancel"))
         hide();
   }


   private boolean dataIsValid()
   {
      return true;
   }

   private String getPartitionName()
   {
      return name;
   }

   public static String getNewPartition(EasSession session, Component parent, Lexicon lex)
   {
      return getNewPartition(session, parent, lex, lex.getText("newPartition"), null);
   }

   public static String getNewPartition(EasSession session, Component parent, Lexicon lex, String title, String defrName)
   {
      NewPartitionDialog dialog = new NewPartitionDialog(session, getParentFrame(parent), parent, lex, title, defrName);
      // Blocks here until the dialog is hidden; the result is whatever name the OK path stored.
      dialog.show();
      return dialog.getPartitionName();
   }

}

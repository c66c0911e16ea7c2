/*
 * Modal dialog that lets a user type a new reconciliation note or edit an existing one, returning
 * the result through the static getNote. getNote builds the dialog and shows it, which blocks
 * until OK or Cancel hides it, then turns the captured text into a note. OK stores the text in
 * noteText, while Cancel or closing the window leaves it null, so the original note comes back
 * unchanged. The document listener methods keep the OK button's enabled state in step with the
 * text.
 */
package com.tridium.eas.cost.ui.reports.reconciliation;

import com.tridium.eas.api.EasLocalTime;
import com.tridium.eas.cost.report.ReconciliationNote;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.baja.timezone.BTimeZone;
import javax.baja.util.Lexicon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * NoteEditorDialog provides a modal two-button (ok or cancel) dialog for adding
 * or editing a ReconciliationNote.
 */
public class NoteEditorDialog
extends JDialog
implements ActionListener, DocumentListener
{
   private JButton okButton = null;
   private JButton cancelButton = null;
   JTextArea noteTextArea = null;
   /**
    * Set only when OK is accepted; null means the dialog was cancelled or closed.
    */
   private String noteText = null;
   private String user = null;
   private ReconciliationNote originalNote = null;
   /**
    * Component the dialog is centred on; it must be showing, since show reads its screen location.
    */
   private Component parent;

   private NoteEditorDialog(String user, ReconciliationNote originalNote, Dialog dParent, Component cParent, Lexicon lex)
   {
      // The final true makes the dialog modal, and the title is the lexicon's addNote or editNote
      // text depending on whether a note is given.
      super(dParent, originalNote == null ? lex.getText("addNote") : lex.getText("editNote"), true);
      parent = cParent;
      this.user = user;
      this.originalNote = originalNote;

      JComponent contentPane = (JComponent)getContentPane();
      contentPane.setLayout(new BorderLayout());

      // button panel (at South)
      JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.CENTER), false);

      okButton = new JButton(lex.getText("ok"));
      okButton.addActionListener(this);
      okButton.setActionCommand("ok");
      // OK starts disabled, even for an existing note, until the first change to the text reaches
      // the document listener.
      okButton.setEnabled(false);
      buttonPane.add(okButton);

      cancelButton = new JButton(lex.getText("cancel"));
      cancelButton.addActionListener(this);
      cancelButton.setActionCommand("cancel");
      buttonPane.add(cancelButton);

      contentPane.add(buttonPane, BorderLayout.SOUTH);

      // textarea pane (at Center)
      JPanel textPane = new JPanel(new FlowLayout(FlowLayout.LEFT), false);
      if (originalNote == null)
      {
         noteTextArea = new JTextArea(15, 50);
      }
      else
      {
         noteTextArea = new JTextArea(originalNote.getNote(), 15, 50);
      }
      noteTextArea.setEditable(true);
      // Registered after the initial text is set, so loading an existing note does not by itself
      // enable OK.
      noteTextArea.getDocument().addDocumentListener(this);

      JScrollPane noteScrollPane = new JScrollPane(noteTextArea);
      textPane.add(noteScrollPane);

      contentPane.add(textPane, BorderLayout.CENTER);

      addWindowListener(new WindowAdapter()
                           {
                              public void windowOpened(WindowEvent e)
                              {
                                 // Puts the caret in the text area once the window appears.
                                 noteTextArea.requestFocus();
                              }
                           }
                        );
      pack();
   }

   /**
    * Re-packs and centres the dialog on the parent, keeping it on screen, before the modal show,
    * which blocks until hide is called.
    */
   public void show()
   {
      pack();

      // Center the dialog on the parent component.
      Point parentLocation = parent.getLocationOnScreen();
      Point parentCenter = new Point(parentLocation.x + parent.getSize().width / 2,
                                     parentLocation.y + parent.getSize().height / 2);

      int width = getPreferredSize().width;
      int height = getPreferredSize().height;
      int x = parentCenter.x - width / 2;
      // Example: a parent centred at x 1100 and a dialog 600 pixels wide give x 800; on a
      // 1280-pixel screen 800 plus 600 overflows, so x becomes 680.
      int y = parentCenter.y - height / 2;

      Toolkit tk = Toolkit.getDefaultToolkit();

      //  Make sure we don't place the dialog off the screen
      if (x < 0)
      {
         x = 0;
      }
      else
      {
         if (x + width > tk.getScreenSize().width)
            x = tk.getScreenSize().width - width;
      }

      if (y < 0)
      {
         y = 0;
      }
      else
      {
         if (y + height > tk.getScreenSize().height)
            y = tk.getScreenSize().height - height;
      }
      setLocation(x,y);

      super.show();
   }

   public void changedUpdate(DocumentEvent e)
   {
      // OK is allowed with any non-blank text, or with any text at all when editing an existing
      // note; a new note of only spaces keeps OK disabled.
      okButton.setEnabled(noteTextArea.getText().trim().length() > 0 || originalNote != null);
   }

   public void insertUpdate(DocumentEvent e)
   {
      okButton.setEnabled(noteTextArea.getText().trim().length() > 0 || originalNote != null);
   }

   public void removeUpdate(DocumentEvent e)
   {
      okButton.setEnabled(noteTextArea.getText().trim().length() > 0 || originalNote != null);
   }

   public void actionPerformed(ActionEvent e)
   {
      // Matches by source or by action command, and an ok command counts only while OK is enabled;
      // the text is captured untrimmed before hiding.
      if (e.getSource() == okButton || (e.getActionCommand().equals("ok") && okButton.isEnabled()))
      {
         noteText = noteTextArea.getText();
         hide();
      }
      else if (e.getSource() == cancelButton || e.getActionCommand().equals("cancel"))
      {
         hide();
      }
   }

   //////////////////////////////////////////////////////////////////////////
   // Convenience
   //////////////////////////////////////////////////////////////////////////

   private ReconciliationNote getReconciliationNote()
   {
      // Without OK nothing changes: the original note is returned, or null when there was none.
      if (noteText == null)
         return originalNote;

      BTimeZone timeZone = BTimeZone.getLocal();
      // The timestamp is the current time in the local time zone, and the zone is recorded with
      // it.
      long timeStamp = EasLocalTime.getCurrentTime().getTimestamp(timeZone);

      if (originalNote != null)
      {
         // An existing note is edited in place with the new user, time and text, so the caller's
         // object changes too.
         originalNote.editNote(user, timeStamp, timeZone, noteText);
         return originalNote;
      }
      else
      {
         return new ReconciliationNote(user, timeStamp, timeZone, noteText);
      }
   }


   /**
    * Return the ReconciliationNote typed by the user, or the original note (possibly null) if cancelled
    */
   public static ReconciliationNote getNote(String user, ReconciliationNote originalNote, Dialog parent, Component c1, Lexicon lex)
   {
      // Construct, show and read run in this order on the calling thread; getNote returns only
      // after the modal dialog is hidden.
      NoteEditorDialog neDialog = new NoteEditorDialog(user, originalNote, parent, c1, lex);

      neDialog.show();
      return neDialog.getReconciliationNote();
   }
}

/*
 * Shows a modal dialog that lists the notes of a reconciliation report and lets the user add, edit
 * or remove them before returning. getNotes builds the dialog and blocks in show until the done
 * button hides it. The add, edit and remove handlers change the report in place, set notesChanged,
 * and push the report back into the NotesList so it redraws. Each selection change re-runs the
 * permission check that enables or disables the edit and remove buttons.
 */
package com.tridium.eas.cost.ui.reports.reconciliation;

import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.cost.report.ReconciliationNote;
import com.tridium.eas.cost.report.ReconciliationNotePostInfo;
import com.tridium.eas.cost.report.ReconciliationReport;
import com.tridium.eas.ui.widgets.EasDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.baja.util.Lexicon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class NotesDialog
    extends EasDialog
    implements ListSelectionListener
{
    private JButton editNoteButton = null;
    private JButton removeNoteButton = null;

    private ReconciliationReport reconciliation = null;
    private EasSession session = null;
    private NotesList notesList = null;
    private Lexicon lex;

    /**
     * Set by any add, edit or confirmed removal. getNotes reads it after the dialog closes to
     * choose between returning the notes and throwing.
     */
    private boolean notesChanged = false;

    private NotesDialog(ReconciliationReport rec,
                        String title,
                        EasSession session,
                        Frame frame,
                        Component parentComp,
                        Lexicon lex)
    {
        super(frame, parentComp);
        // Modal, so the show call in getNotes blocks until the done button hides the dialog, and
        // getNotes can read the outcome straight after.
        setModal(true);
        setTitle(title);

        this.lex = lex;
        this.reconciliation = rec;
        this.session = session;
        JComponent contentPane = (JComponent)getContentPane();
        contentPane.setLayout(new BorderLayout());

        // build main button panel

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER), false);

        JButton addNoteButton = new JButton(lex.getText("addNote"));
        // Adding a note needs operator write. This is checked once here; addNote does not check it
        // again.
        addNoteButton.setEnabled(session.hasOperatorWrite());
        addNoteButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    addNote();
                }
            }
        );
        buttonPanel.add(addNoteButton);

        editNoteButton = new JButton(lex.getText("editNote"));
        // Edit and remove start disabled because nothing is selected yet. valueChanged turns them
        // on only for a selected note the user may change.
        editNoteButton.setEnabled(false);
        editNoteButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    editNote();
                }
            }
        );

        buttonPanel.add(editNoteButton);


        removeNoteButton = new JButton(lex.getText("removeNote"));
        removeNoteButton.setEnabled(false);
        removeNoteButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        removeNote();
                    }
                }
        );
        buttonPanel.add(removeNoteButton);

        JButton done = new JButton(lex.getText("saveDone"));
        done.setEnabled(true);
        done.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Hiding the dialog ends the modal show call in getNotes. The report has
                    // already been changed in place, so there is no separate save step.
                    NotesDialog.this.hide();
                }
            }
        );
        buttonPanel.add(done);

        contentPane.add(buttonPanel, BorderLayout.SOUTH);

        notesList = new NotesList(rec, lex);
        // The dialog listens to its own list so that valueChanged keeps the edit and remove
        // buttons in step with the selection.
        notesList.addListSelectionListener(this);

        contentPane.add(new JScrollPane(notesList), BorderLayout.CENTER);
    }

    private void addNote()
    {
        // Passing the current user name with a null note starts a fresh note. A null result means
        // the editor was cancelled, and nothing changes.
        ReconciliationNote note =
                NoteEditorDialog.getNote(session.getUserName(), null, this, this, lex);
        if (note != null)
        {
            notesChanged = true;
            reconciliation.addNote(note);
            // Reloads the list data from the report, then selects and scrolls to the new note,
            // which also fires valueChanged.
            notesList.setReconciliation(reconciliation);
            notesList.setSelectedValue(note, true);
        }
    }

    private void editNote()
    {
        ReconciliationNote note = notesList.getSelectedReconciliationNote();
        // The button is only enabled for a permitted selection, but the check is repeated here
        // against the note selected at click time.
        if (hasNoteEditPermission(note, session))
        {
            // If user chooses to edit a reconciliation note
            note = NoteEditorDialog.getNote(session.getUserName(), note, this, this, lex);
            if (note != null)
            {
                notesChanged = true;
                // The edited note goes through the same addNote, setReconciliation and reselect
                // path as a new note.
                reconciliation.addNote(note);
                notesList.setReconciliation(reconciliation);
                notesList.setSelectedValue(note, true);
            }
        }
    }

    private void removeNote()
    {
        if ((notesList != null) && (reconciliation != null))
        {
            ReconciliationNote note = notesList.getSelectedReconciliationNote();
            if ((note != null) && hasNoteEditPermission(note, session))
            {
                int confirm = JOptionPane.showConfirmDialog(this,
                                    lex.getText("deleteNoteWarning"),
                                    lex.getText("confirmDelete"),
                                    JOptionPane.YES_NO_OPTION);
                // Any answer other than yes, including closing the prompt, leaves the report and
                // notesChanged untouched.
                if (confirm != JOptionPane.YES_OPTION)
                {
                    return;
                }
                notesChanged = true;
                reconciliation.removeNote(note);
                notesList.setReconciliation(reconciliation);
            }
        }
    }

    //------------------------------------------------------------------------
    // ListSelectionListener Interface
    //------------------------------------------------------------------------

    public void valueChanged(ListSelectionEvent e)
    {
        // Both buttons share one flag. It stays false when there is no list or no selection;
        // otherwise hasNoteEditPermission decides it for the selected note.
        boolean enabled = false;
        if (notesList != null)
        {
            ReconciliationNote note = notesList.getSelectedReconciliationNote();
            if (note != null)
            {
                enabled = hasNoteEditPermission(note, session);
            }
        }
        editNoteButton.setEnabled(enabled);
        removeNoteButton.setEnabled(enabled);
    }

    private ReconciliationNote[] getReconciliationNotes()
    {
        if (reconciliation == null)
        {
            // Returns null when the dialog has no report, and getNotes passes that null on to its
            // caller.
            return null;
        }
        return reconciliation.getReconciliationNotes();
    }

    //------------------------------------------------------------------------
    // Static Methods
    //------------------------------------------------------------------------

    public static ReconciliationNote[] getNotes(ReconciliationReport reconciliation, String title, EasSession session, Component parentComp, Lexicon lex)
        throws EasException
    {
        NotesDialog dialog =
            new NotesDialog(reconciliation, title, session, getParentFrame(parentComp), parentComp, lex);
        dialog.show();
        // An unchanged session is reported by throwing rather than by a return value, so callers
        // can tell "no edits" apart from an edited, possibly empty, note list.
        if (!dialog.notesChanged)
        {
            throw new EasException("No note changes");
        }
        return dialog.getReconciliationNotes();
    }

    /**
     * Decides who may change a note. A null note is allowed and a session with no user name is
     * refused. Admin write allows everything; otherwise only the user on the first post info
     * flagged as the original post may change the note. For example, with post infos [edit by B,
     * original by A] only A may edit, and a note with no original-post entry is editable by admins
     * alone.
     */
    private static boolean hasNoteEditPermission(ReconciliationNote note, EasSession session)
    {
        String user = session.getUserName();
        if (note == null)
        {
            return true;
        }
        else if (user == null)
        {
            return false;
        }
        else if (session.hasAdminWrite())
        {
            return true;
        }
        else
        {
            ReconciliationNotePostInfo[] postInfos = note.getPostInfos();
            if (postInfos != null)
            {
                for(int i=0; i<postInfos.length; i++)
                {
                    if ((postInfos[i] != null) && postInfos[i].getOriginalPost())
                    {
                        return user.equals(postInfos[i].getUser());
                    }
                }
            }
        }
        return false;
    }
}

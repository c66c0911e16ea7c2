/*
 * Displays a report's notes as a Swing list, one bordered multi-line text cell per note, and gives
 * NotesDialog the selected note. The report is kept alongside the list data. setReconciliation
 * replaces both, which is how the dialog refreshes the list after changing the report's notes.
 */
package com.tridium.eas.cost.ui.reports.reconciliation;

import com.tridium.eas.cost.report.ReconciliationNote;
import com.tridium.eas.cost.report.ReconciliationReport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;

public class NotesList
    extends JList
{
    private ReconciliationReport reconciliation = null;

    public NotesList(ReconciliationReport rec, Lexicon lex)
    {
        // A null note array from the report is replaced by an empty one, so the list always has an
        // array to show.
        super(((rec.getReconciliationNotes() != null)?rec.getReconciliationNotes():new ReconciliationNote[0]));
        reconciliation = rec;
        setCellRenderer(new NotesListCellRenderer(this, lex));
    }

    public void setReconciliation(ReconciliationReport reconciliation)
    {
        this.reconciliation = reconciliation;
        // Uses the same null-to-empty rule as the constructor. setListData replaces the model,
        // which clears the selection, so callers reselect afterwards.
        setListData((reconciliation.getReconciliationNotes() != null) ? reconciliation.getReconciliationNotes() : new ReconciliationNote[0]);
    }

    public ReconciliationReport getReconciliation()
    {
        return reconciliation;
    }

    public ReconciliationNote getSelectedReconciliationNote()
    {
        // Every element comes from the report's note array, so the cast matches. Returns null when
        // nothing is selected.
        return (ReconciliationNote)getSelectedValue();
    }

    public Dimension getPreferredSize()
    {
        // The size is never smaller than 400 by 600. Each dimension takes the larger of that floor
        // and the list's own preferred size, so a 350x900 list becomes 400x900.
        Dimension size = super.getPreferredSize();
        int width = 400;
        int height = 600;
        if (size.width > width) width = size.width;
        if (size.height > height) height = size.height;
        return new Dimension(width, height);
    }

    private static class NotesListCellRenderer
        extends DefaultListCellRenderer
    {
        private final NotesList notesList;
        private Lexicon lex;

        public NotesListCellRenderer(NotesList notesList, Lexicon lex)
        {
            this.notesList = notesList;
            this.lex = lex;
        }

        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus)
        {
            // The default renderer runs only to get the selection-aware foreground and background
            // colours. These are copied onto a JTextArea so that line breaks in the note text are
            // shown.
            JLabel component =
                (JLabel)super.getListCellRendererComponent(list,
                                                           value,
                                                           index,
                                                           isSelected,
                                                           cellHasFocus);
            // Values that are null or not notes render as an empty text area.
            String noteString = "";
            if (value != null)
            {
                if (value instanceof ReconciliationNote)
                {
                    ReconciliationNote note = (ReconciliationNote)value;
                    noteString = note.toDisplayString(lex);
                }
            }
            JTextArea textArea = new JTextArea(noteString);
            textArea.setForeground(component.getForeground());
            textArea.setBackground(component.getBackground());
            textArea.setBorder(BorderFactory.createLineBorder(Color.black));
            return textArea;
        }
    }
}

/*
 * Adapts one TreeComboBox as a JTable cell editor. Every edited cell gets the same combo with the
 * cell value selected, and the edited value is read back from the combo's selection. Stopping and
 * cancelling both close the popup before notifying the registered CellEditorListeners.
 */
package com.tridium.eas.ui.widgets;

import java.awt.Component;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

public class TreeComboBoxTableEditor implements TableCellEditor
{
  private TreeComboBox treeComboBox = null;
  private Vector cellEditorListeners = null;

  public TreeComboBoxTableEditor(TreeComboBox treeComboBox)
  {
    this.treeComboBox = treeComboBox;
    cellEditorListeners = new Vector();
  }

  /**
   * If the value is not in the tree or sits on a non-leaf node, the previous selection stays, so
   * getCellEditorValue returns whatever was selected before.
   */
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
  {
    treeComboBox.setSelectedItem(value);
    return treeComboBox;
  }

  public void addCellEditorListener(CellEditorListener l)
  { cellEditorListeners.add(l); }

  public Object getCellEditorValue()
  { return treeComboBox.getSelectedItem(); }

  public boolean isCellEditable(EventObject eventObject)
  { return true; }

  public boolean shouldSelectCell(EventObject eventObject)
  { return true; }

  /**
   * Always accepts the edit; there is no validation step.
   */
  public boolean stopCellEditing()
  {
    treeComboBox.setPopupVisible(false);
    fireEditingStopped();
    return true;
  }

  public void cancelCellEditing()
  {
    treeComboBox.setPopupVisible(false);
    fireEditingCanceled();
  }

  public void removeCellEditorListener(CellEditorListener l)
  { cellEditorListeners.remove(l); }

  public void fireEditingStopped()
  {
    ChangeEvent e = new ChangeEvent(this);
    Enumeration enumeration = cellEditorListeners.elements();
    while (enumeration.hasMoreElements())
      ((CellEditorListener) enumeration.nextElement()).editingStopped(e);
  }

  public void fireEditingCanceled()
  {
    ChangeEvent e = new ChangeEvent(this);
    // Iterates over a copy so a listener can remove itself while being notified.
    Iterator it = new Vector(cellEditorListeners).iterator();
    while (it.hasNext())
      ((CellEditorListener) it.next()).editingCanceled(e);
  }
}

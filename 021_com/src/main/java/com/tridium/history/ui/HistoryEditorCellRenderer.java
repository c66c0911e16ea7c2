/*
 * Colours history table cells by whether HistoryEditorTableModel flags the row as an outlier:
 * outlier rows get red text on yellow, or pink text when selected, and other rows use the theme's
 * table colours.
 */
package com.tridium.history.ui;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.ui.table.TableCellRenderer;

public class HistoryEditorCellRenderer extends TableCellRenderer 
{
  public BBrush getForeground(Cell cell)
  {
    try
    {
      // Any exception, such as a model of another class, falls back to the theme colour.
      HistoryEditorTableModel mod = (HistoryEditorTableModel)this.getModel();
      return (mod.isOutlier(cell.row)) ? (BBrush)BColor.red.toBrush() : Theme.table().getTextBrush();
    }
    catch (Exception e)
    {
      return Theme.table().getTextBrush();
    }
  }

  public BBrush getBackground(Cell cell)
  {
    try
    {
      HistoryEditorTableModel mod = (HistoryEditorTableModel)this.getModel();
      return (mod.isOutlier(cell.row)) ? (BBrush)BColor.yellow.toBrush() : null;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public BBrush getSelectionForeground(Cell cell)
  {
    try
    {
      HistoryEditorTableModel mod = (HistoryEditorTableModel)this.getModel();
      return (mod.isOutlier(cell.row)) ? (BBrush)BColor.pink.toBrush() : Theme.table().getSelectionForeground();
    }
    catch (Exception e)
    {
      return Theme.table().getSelectionForeground();
    }
  }

  private BHistoryEditor editor;
}

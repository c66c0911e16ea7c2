package com.tridium.eas.ui.widgets;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.TableColumn;

class EasTableEasTableHeaderSortListener
  extends MouseAdapter
{
  private final EasTable table;
  private final EasTable.EasTableHeader header;

  EasTableEasTableHeaderSortListener(EasTable.EasTableHeader header, EasTable table)
  {
    this.header = header;
    this.table = table;
  }

  public void mousePressed(MouseEvent e)
  {
    // The press time is kept so the release can tell a click from a drag such as a column resize
    // or move.
    header.whenClicked = e.getWhen();
  }

  /**
   * Example: a press at 1000 ms and a release at 1150 ms sorts; a release at 1250 ms does not.
   */
  public void mouseReleased(MouseEvent e)
  {
    // Sorting only applies to row-mapped models and to left releases within 200 ms of the press.
    if ((e.getModifiers() & InputEvent.BUTTON1_MASK) > 0 && table.getModel() instanceof RowMappedTableModel)
      if ((e.getWhen() - header.whenClicked) < 200)
      {
        int index = header.columnAtPoint(e.getPoint());
        // A release outside every column gives -1, and nothing changes.
        if (index < 0)
          return;
        // The sort uses the model column, so a column the user has moved still sorts its own data.
        int modelIndex = table.convertColumnIndexToModel(index);
        RowModel rowModel = table.getRowModel();
        // Direction 1 is used for a new sort column and whenever no SortedRowModel is installed.
        int direction = 1;
        TableColumn column = table.getColumnModel().getColumn(index);
        if (rowModel != null && rowModel instanceof SortedRowModel)
        {
          SortedRowModel sortedRowModel = (SortedRowModel)rowModel;
          // A new sort column gets the renderer of the old sorted column, which is taken off that
          // column; clicking the same column reverses the direction.
          if (sortedRowModel.getSortColumn() != modelIndex)
            table.getColumnModel().getColumn(sortedRowModel.getSortViewColumn()).setHeaderRenderer(column.getHeaderRenderer());
          else
            direction = (-1) * sortedRowModel.getDirection();
        }

        // A fresh SortedRowModel is installed each time, starting at direction 1 when there was no
        // sorted model.
        table.setRowModel(new SortedRowModel(table, modelIndex, direction));
        // The clicked column shows a header for the new direction; the old sorted column was reset
        // above only when the column changed.
        column.setHeaderRenderer(new SortedHeaderRenderer(direction));
      }
  }
}

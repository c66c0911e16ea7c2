package javax.baja.workbench.bql.table;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.naming.SlotPath;
import javax.baja.status.BStatus;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableCellRenderer;

/**
 * BqlTableCellRenderer uses the status column
 * for foreground/background color information.
 *
 */
public class BqlTableCellRenderer
  extends TableCellRenderer
{

////////////////////////////////////////////////////////////////
// TableCellRenderer
////////////////////////////////////////////////////////////////

  /**
   * Get the cell text to display.
   */
  public String getCellText(Cell cell)
  {
    String text = super.getCellText(cell);
    
    // The cell column is a visible index; it is mapped through the dynamic model to the bql column
    // index, since hidden columns shift positions.
    int i = ((DynamicTableModel)getModel()).toRootColumnIndex(cell.column);
    int flags = ((BBqlTable)getTable()).getBqlModel().getBqlColumn(i).getFlags();
    
    // flag 0x4: cell text is slot path escaped
    if ((flags & 4) != 0)
      return SlotPath.unescape(text);
    
    return text;
  }

  /**
   * Get the foreground color to use.
   */
  public BBrush getForeground(Cell cell)
  {
    BqlTableModel model = ((BBqlTable)getTable()).getBqlModel();
    BqlTableColumn.Status statusColumn = model.getStatusColumn();

    // no status column - just return default color
    if (statusColumn == null)
      return super.getForeground(cell);

    // return color from status
    BStatus stat = (BStatus)statusColumn.getValueAt(cell.row);
    // Black and white are fallbacks when the status supplies no color.
    BColor foreground = (BColor)stat.getForegroundColor(BColor.black);
    return foreground.toBrush();
  }
  
  /**
   * Get the background color to use.
   */
  public BBrush getBackground(Cell cell)
  {
    BqlTableModel model = ((BBqlTable)getTable()).getBqlModel();

    BqlTableColumn.Status statusColumn = model.getStatusColumn();
    
    // no status column - just return default color
    if (statusColumn == null)
      return super.getBackground(cell);

    // return color from status
    BStatus stat = (BStatus)statusColumn.getValueAt(cell.row);
    BColor background = (BColor)stat.getBackgroundColor(BColor.white);
    return background.toBrush();
  }


}

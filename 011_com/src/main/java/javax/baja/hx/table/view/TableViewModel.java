package javax.baja.hx.table.view;

import java.util.ArrayList;

import javax.baja.hx.Command;
import javax.baja.hx.HxOp;
import javax.baja.hx.table.TableModel;
import javax.baja.naming.BOrd;

/** 
 * TableViewModel is the base class for CompTableViewModel.
 * Used by BTableView.
 */

public abstract class TableViewModel
  extends TableModel
{

  /////////////////////////////////////////////////////////////////////
  // Implementation
  /////////////////////////////////////////////////////////////////////

  // Get table title
  public String getTableTitle(HxOp op) { return "Table"; }

  // Get row type (plural)
  public String getRowType(HxOp op) { return "objects"; }

  /**
   * Given a group and row, return the actual object for the row.
   */
  public abstract Object getRowObject(int group, int row, HxOp op);

  /**
   * Given a group and row, return the row id.  Row IDs are 
   * used to persist selected rows when we post the page.  By
   * default we just return Integer.toString(row).  If you override
   * to return a more sophsticated key then you should also
   * implement fromRowId().
   */
  public String toRowId(int group, int row, HxOp op)
  {
    // By default the id is just the row index, so it is only valid against rows built in the same
    // order.
    return Integer.toString(row);
  }  
  
  /**
   * Reverse mapping of toRowId.
   */
  public Object fromRowId(String rowId, HxOp op)
  {
    // Passes group 1 and parses the id as an int. A non-numeric id throws NumberFormatException.
    return getRowObject(1, Integer.parseInt(rowId), op);
  }

  /**
   * Given the group, row, and column, return an Ord used
   * to link this cell.  The default implementation returns
   * BOrd.NULL, which means no link is used.
   */
  public BOrd getOrd(int group, int row, int col, HxOp op)
  {
    return BOrd.NULL;
  }

  /**
   * Create the toolbar buttons for this model.  The
   * default implementation return an empty array.  Subclasses
   * should override to add custom operations.
   */
  public Command[] makeCommands(HxOp op)
  {
    // No toolbar buttons unless a subclass adds them.
    return new Command[0];
  }

  /**
   * Selected rows are posted as form keys starting with
   * <code>_r</code> whose values are the row ids created
   * by toRowId().
   */
  public String[] getSelectedRowIds(HxOp op)
  {
    // Any form key with the "_r" prefix counts as a selected row. Its value, not the key, is the
    // row id.
    String[] keys = op.getFormKeys();
    ArrayList<String> acc = new ArrayList<>();
    for(int i=0; i<keys.length; ++i)
      if (keys[i].startsWith("_r"))
        acc.add(op.getFormValue(keys[i]));
    return acc.toArray(new String[acc.size()]);
  }

}

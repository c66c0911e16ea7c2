/*
 * Picks cell colors and text for a component table by looking up each row's component in the
 * table's component model. Cut components get a fixed grey foreground; otherwise a status-bearing
 * component's status foreground or background color replaces the base renderer's brush when one is
 * set. Rows missing from the current model fall back to the base brush, and BObject values are
 * formatted with the table's context.
 */
package javax.baja.workbench.component.table;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.status.BIStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.ui.table.TableCellRenderer;

public class ComponentTableCellRenderer extends TableCellRenderer
{

  public BBrush getForeground(Cell c)
  {
    BBrush fg = super.getForeground(c);
    try
    {
      // this render may be for an out of date model
      BComponentTable table = getComponentTable();
      BComponent comp = table.getComponentModel().getComponentAt(c.row);

      // components pending a move (cut) are drawn greyed out
      if (comp.isPendingMove())
        return cutFg;
      // Checked after the pending-move test, so cut rows stay grey even when their status has a
      // color.
      if (!(comp instanceof BIStatus))
        return fg;
      
      BColor sfg = (BColor)((BIStatus)comp).getStatus().getForegroundColor(null);
      if (sfg == null)
        return fg;
      else
        return sfg.toBrush();
    }
    catch(IndexOutOfBoundsException err)
    {
      return fg;
    }
  }

  public BBrush getBackground(Cell c)
  {
    BBrush bg = super.getBackground(c);
    try
    {
      // this render may be for an out of date model
      BComponentTable table = getComponentTable();
      BComponent comp = table.getComponentModel().getComponentAt(c.row);
      if (!(comp instanceof BIStatus))
        return bg;
      
      BColor sbg = (BColor)(((BIStatus)comp).getStatus().getBackgroundColor(null));
      if (sbg == null)
        return bg;
      else
        return sbg.toBrush();
    }
    catch(IndexOutOfBoundsException err)
    {
      return bg;
    }
  }

  public String getCellText(Cell c)
  {
    if (c.value instanceof BObject)
      return ((BObject)c.value).toString(((BComponentTable)getTable()).context);

    // A null value renders as the text "null".
    return String.valueOf(c.value);
  }

  protected BComponentTable getComponentTable()
  {
    return (BComponentTable)getTable();
  }

  static final BBrush cutFg = BColor.make(100, 100, 100).toBrush();

}

/*
 * Builds selection subjects as ComponentTableSubject over the selected rows of the owning
 * component table and the given column, so callers can read them as components.
 */
package javax.baja.workbench.component.table;

import javax.baja.ui.table.TableSelection;
import javax.baja.ui.table.TableSubject;

public class ComponentTableSelection extends TableSelection
{


////////////////////////////////////////////////////////////////
// TableSelection
////////////////////////////////////////////////////////////////

  public TableSubject getSubject(int col)
  {
    return new ComponentTableSubject((BComponentTable)getTable(), getRows(), col);
  }

}

package javax.baja.ui.table.binding;

import javax.baja.ui.table.TableSelection;

/**
 * The TableSelection of a BBoundTable; the bound table's model does the binding
 * work, so this one behaves as its base.
 */
public class BoundTableSelection
  extends TableSelection
{
}

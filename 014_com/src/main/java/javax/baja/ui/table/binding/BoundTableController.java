package javax.baja.ui.table.binding;

import javax.baja.ui.table.TableController;

/**
 * The TableController of a BBoundTable; the bound table's model does the binding
 * work, so this one behaves as its base.
 */
public class BoundTableController
  extends TableController
{
}

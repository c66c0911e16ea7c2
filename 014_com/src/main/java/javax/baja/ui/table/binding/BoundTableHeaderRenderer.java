package javax.baja.ui.table.binding;

import javax.baja.ui.table.TableHeaderRenderer;

/**
 * The TableHeaderRenderer of a BBoundTable; the bound table's model does the binding
 * work, so this one behaves as its base.
 */
public class BoundTableHeaderRenderer
  extends TableHeaderRenderer
{
}

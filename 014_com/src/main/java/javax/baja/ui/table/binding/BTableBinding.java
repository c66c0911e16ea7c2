package javax.baja.ui.table.binding;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBinding;

/**
 * BTableBinding is a generic Binding which can adapt
 * any property to a column in a BTable.
 */
public class BTableBinding
  extends BBinding
{
  
////////////////////////////////////////////////////////////////
// BComponent Overrides
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BTableBinding.class);
}

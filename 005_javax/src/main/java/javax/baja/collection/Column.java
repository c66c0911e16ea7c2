package javax.baja.collection;

import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

/**
 * Column models a named column within a table.
 */
public interface Column
{

////////////////////////////////////////////////////////////////
// Defs
////////////////////////////////////////////////////////////////

  /** Get the name of this column */
  String getName();

  /** Get the display name of this column for the specified context. */
  String getDisplayName(Context cx);

  /**
   * Get the type declared for
   * values in this column.
   */
  Type getType();  

  /**
   * Get flags on these column cells.
   */
  int getFlags();  

  /**
   * Get meta data about this column.
   */
  BFacets getFacets();

}

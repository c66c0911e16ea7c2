package javax.baja.rdb.point;

import javax.baja.driver.point.BPointFolder;
import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRdbmsPointFolder groups proxy points of a point query (the query is a
 * folder itself): getQuery is the query they read from.
 */
public class BRdbmsPointFolder
  extends BPointFolder
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsPointFolder.class);

  /** The query this folder is or sits in, or null. */
  public BRdbmsPointQuery getQuery()
  {
    // The walk starts at this folder, so a query returns itself. A folder outside any query gives
    // null.
    for (BComplex c = this; c != null; c = c.getParent())
      if (c instanceof BRdbmsPointQuery) return (BRdbmsPointQuery)c;
    return null;
  }
}

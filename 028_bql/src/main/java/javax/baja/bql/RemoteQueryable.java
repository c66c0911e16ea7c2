package javax.baja.bql;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;

/**
 * RemoteQueryable is an object of a client side proxy that runs a BQL ord on the remote host
 * it stands for and returns the result.
 */
public interface RemoteQueryable
{
  /**
   * Run the session relative ord, which ends in a bql query, on the remote host.
   */
  public BObject bqlQuery(BOrd ord);
}

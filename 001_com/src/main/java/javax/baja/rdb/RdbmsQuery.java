/*
 * Base for ORD queries resolved by an RDBMS scheme. Each is a session query rather than a host,
 * and normalize calls the list's shiftToHost at its index. Its text is the scheme, a colon and the
 * subclass body.
 */
package javax.baja.rdb;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;

/**
 * Base class for the queries resolved by a BRdbmsScheme.
 */
public abstract class RdbmsQuery
  implements OrdQuery
{
  public RdbmsQuery(String scheme) { this.scheme = scheme; }

  public boolean isHost() { return false; }

  public boolean isSession() { return true; }
  
  public void normalize(OrdQueryList list,int index)
  {
    list.shiftToHost(index);
  }
  
  public String getScheme() { return scheme; }
      
  /**
   * For scheme "sql" and body "x" this gives "sql:x".
   */
  public String toString() { return scheme + ":" + getBody(); }

  public abstract String getNavName();
  
  /**
   * Create a copy of this query.
   */
  public abstract RdbmsQuery duplicate();

  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  protected String scheme;
}

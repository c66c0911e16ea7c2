/*
 * Abstract ORD scheme that turns a database query on a host into a connected BRdbmsSession.
 * Subclasses supply session pickling, an authentication name and a database factory. resolve
 * builds the session from the host and query, connects it, and returns it wrapped in an OrdTarget.
 */
package javax.baja.rdb;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

public abstract class BRdbmsScheme extends BOrdScheme
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsScheme.class);

  
  protected BRdbmsScheme(String sch)
  {
    super(sch);
  }

  /**
   * Pickle a BISession for this scheme for transmission on the wire.
   */
  public abstract void pickle(BISession session,XElem x);
  
  /**
   * Unpickle an BISession for this scheme.
   */
  public abstract BISession unpickle(XElem x);

  public abstract String getAuthName();
  
  public abstract BRdbms newDatabase(BHost host,RdbmsQuery query);
  
  /**
   * The base must hold a BHost and the query must be an RdbmsQuery, or the casts fail before the
   * try block.
   */
  public OrdTarget resolve(OrdTarget base,OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    BRdbmsSession session =
      BRdbmsSession.make(
        (BHost)base.get(),(RdbmsQuery)query,this);
    try
    {
      // Authentication failures pass through unchanged; any other Throwable, errors included,
      // becomes an UnresolvedException carrying the query text.
      session.connect();
      return new OrdTarget(base,session);
    }
    catch(AuthenticationException e){throw e;}
    catch(Throwable e)
    {
      throw new UnresolvedException(query.toString(),e);
    }
  }
  
}

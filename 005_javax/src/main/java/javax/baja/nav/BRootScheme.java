/*
 * Defines the "root" ord scheme, which resolves every query to BNavRoot.INSTANCE, whatever the
 * query's body or base.
 */
package javax.baja.nav;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRootScheme is the "root" ord scheme, which resolves
 * to BNavRoot.INSTANCE.
 */
public class BRootScheme
  extends BOrdScheme
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  private BRootScheme()
  {
    super("root");
  }
  
////////////////////////////////////////////////////////////////
// BOrdScheme
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * The body is ignored, so every parse returns the same shared RootQuery.
   */
  public OrdQuery parse(String body) { return QUERY; }
  
  static class RootQuery
    implements OrdQuery
  {
    public String getScheme() { return "root"; }
    public String getBody() { return ""; }
    /**
     * Neither a host nor a session query, so a root ord does not depend on any host or session.
     */
    public boolean isHost() { return false; }
    public boolean isSession() { return false; }
    public void normalize(OrdQueryList list, int index) { list.trim(index); } 

    /**
     * Prints as "root:", the same text used to build ORD.
     */
    public String toString() { return "root:"; }
  } 
    
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    BNavRoot root = BNavRoot.INSTANCE;
    // The base is kept as context for the new target, while the query itself is never read.
    return new OrdTarget(base, root);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  /** The root ord */
  public static final BOrd ORD = BOrd.make("root:");

  /** Static instance */
  public static final BRootScheme INSTANCE = new BRootScheme();

  /**
   * The BRootScheme TYPE; loaded after INSTANCE, which the type loader checks.
   */   
  public static final Type TYPE = Sys.loadType(BRootScheme.class);;
  
  /**
   * Declared after INSTANCE, but it is only read when parse runs, which happens after class setup
   * has finished.
   */
  static final RootQuery QUERY = new RootQuery();
}

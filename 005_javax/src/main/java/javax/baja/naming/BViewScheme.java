package javax.baja.naming;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BViewScheme is the Baja ord scheme for resolving view names.
 */
public class BViewScheme
  extends BOrdScheme
{
  private BViewScheme() { super("view"); }

////////////////////////////////////////////////////////////////
// Interface
////////////////////////////////////////////////////////////////

  /**
   * Parse the specified spec into one or more OrdQuery 
   * instances.
   */  
  public OrdQuery parse(String spec)
  {
    // The query only records the view name. Resolve leaves the target unchanged, so the view
    // applies to whatever the earlier queries resolved.
    return new ViewQuery(getId(), spec);
  }

  /**
   * A view query does not change the target, so the
   * base target is returned as is.
   */
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {                                
    return base;
  }

////////////////////////////////////////////////////////////////
// Getters
////////////////////////////////////////////////////////////////

  /**
   * Get the scheme's type.
   */
  public Type getType() { return TYPE; }
  
  /**
   * Static instance.
   */
  public static final BViewScheme INSTANCE = new BViewScheme();

  /**
   * Scheme's type.
   */
  public static final Type TYPE = Sys.loadType(BViewScheme.class);
}

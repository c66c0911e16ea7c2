package javax.baja.naming;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOrdScheme is a singleton instance used to resolve an ord 
 * scheme to an instance of BObject. 
 *
 */
public abstract class BOrdScheme
  extends BSingleton
{
  
//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////  
  
  /**
   * Lookup an ord scheme by its id. 
   */
  public static BOrdScheme lookup(String id) 
  {
    // Looks the id up in the registry and returns its single shared instance; behaviour for an
    // unknown id rests on the registry.
    return (BOrdScheme)Sys.getRegistry().getOrdScheme(id).getInstance();
  }
  
//////////////////////////////////////////////////////////////////////////
// Access
//////////////////////////////////////////////////////////////////////////  
  
  /** 
   * Lowercase identifier for scheme.  
   */
  public final String getId() { return id; }
    
//////////////////////////////////////////////////////////////////////////
// Implementation
//////////////////////////////////////////////////////////////////////////  

  public OrdQuery parse(String body)
  {
    // Schemes that need structured bodies override this; the default keeps the body as an opaque
    // BasicQuery.
    return new BasicQuery(id, body);
  }

  public abstract OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException;
    
  public Type getType() { return TYPE; }
  
//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////  

  protected BOrdScheme(String id)
  {
    // The id is lowercased on construction, so getId is always lowercase whatever case a subclass
    // passes.
    this.id = TextUtil.toLowerCase(id);
  }
  
  static final public Type TYPE = Sys.loadType(BOrdScheme.class);
  
  private String id;
}

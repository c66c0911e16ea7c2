/*
 * Resolves an ord query of scheme h by getting the component space of the base target's object,
 * either the object itself or the space of a base component, and looking up the query body as a
 * handle there. The found object becomes a new target built on the base, and one shared instance
 * is exposed through INSTANCE.
 */
package javax.baja.space;

import javax.baja.naming.BOrdScheme;
import javax.baja.naming.InvalidOrdBaseException;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHandleScheme resolves the query body as a component handle
 * within the component space of the ord base.
 */
public class BHandleScheme
  extends BOrdScheme
{

////////////////////////////////////////////////////////////////
// Construction/Initialization
////////////////////////////////////////////////////////////////

  private BHandleScheme()
  {
    super("h");
  }

////////////////////////////////////////////////////////////////
// BHandleScheme support
////////////////////////////////////////////////////////////////

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
// ----- MANUAL ----- BEGIN
    Object obj = base.get();
    // Stays null when the base is neither a component space nor a component, and the check below
    // turns that into an error.
    BComponentSpace space = null;
    String handle = query.getBody();
    if (obj instanceof BComponentSpace)
      space = (BComponentSpace)obj;
    else if (obj instanceof BComponent)
      space = ((BComponent)obj).asComponent().getComponentSpace();
    
    if (space == null) throw new InvalidOrdBaseException("Not based via ComponentSpace");
    BObject result = space.resolveByHandle(handle);
    // The new target is built from the base, so the result stays chained to where it was resolved.
    return new OrdTarget(base, result);
// ----- MANUAL ----- END
  }

////////////////////////////////////////////////////////////////
// Singleton
////////////////////////////////////////////////////////////////

  public static final BHandleScheme INSTANCE = new BHandleScheme();

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  /**
   * Assigned once by the static initializer below, which loads the type for this class.
   */
  public static final Type TYPE;

  static { TYPE = Sys.loadType(BHandleScheme.class); }    

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}

package javax.baja.naming;

import javax.baja.sys.BComponent;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.BTypeSpec;

/**
 * The ord scheme "service:". This scheme resolves the
 * ord body as a baja type spec, then looks up the
 * corresponding singleton service for the type within the
 * session of the base.
 */
public class BServiceScheme
  extends BOrdScheme
{

////////////////////////////////////////////////////////////////
// Interface
////////////////////////////////////////////////////////////////


  /**
   * Parse the specified spec into one or more OrdQuery 
   * instances.
   */
  public OrdQuery parse(String spec)
  {
    // The body must have at least three characters and a colon after its first character, so "a:b"
    // passes while ":x" or "ab" fails. The type spec itself is only checked in resolve.
    if (spec.length() >= 3 && spec.indexOf(':') > 0)
    {
      return new ServiceQuery(spec);
    }
    else
      throw new SyntaxException("Not a typespec: \"" + spec + '"');
  }

  /**
   * Resolve the query within the session of the base target
   * and return the resolved target of this resolution.
   * Throws UnresolvedException if the service cannot be found.
   */  
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    BComponent resolved = null;
    
    try
    {
      // Module, type and service lookup failures are swallowed by the catches below. They surface
      // as UnresolvedException through the null check, not as their own types.
      Type type = BTypeSpec.make(query.getBody()).getResolvedType();
      BISession session = BOrd.toSession(base.get());
      // InvalidOrdBaseException is not caught here, so a base without a session propagates it to
      // the caller.
      if (session == null) throw new InvalidOrdBaseException(""+base);
      
                           
      if (session instanceof ServiceSession)
      { 
        resolved = ((ServiceSession)session).getService(type);
      }
      else
      {
        // A session that is not a ServiceSession is treated as an invalid base, not as a missing
        // service.
        throw new InvalidOrdBaseException("Session does not support services");
      }
      
    }
    catch(ModuleNotFoundException e) {}
    catch(TypeNotFoundException e) {}
    catch(ServiceNotFoundException e) {}
    
    // A ServiceSession that returns null is reported the same way as a lookup that threw.
    if (resolved == null)
      throw new UnresolvedException("Service not found: " + query.getBody());
   
    return new OrdTarget(base, resolved);
  }
  
  /**
   * Static instance.
   */
  public static final BServiceScheme INSTANCE = new BServiceScheme();

////////////////////////////////////////////////////////////////
// OrdQuery class
////////////////////////////////////////////////////////////////

  static class ServiceQuery
    implements OrdQuery
  {
    
    public boolean isHost() { return false; }

    public boolean isSession() { return false; }
    
    public void normalize(OrdQueryList list, int i)
    {
      // Normalization delegates to shiftToSession, since resolve works against the session of the
      // base.
      list.shiftToSession(i);
    }

    public String getScheme() { return "service"; }

    public String getBody() { return body; }

    public String toString() { return "service:"+body; }

    ServiceQuery(String b) { this.body = b; }
    
    String body;
  }
  
////////////////////////////////////////////////////////////////
// ServiceSession
////////////////////////////////////////////////////////////////

  /**
   * To enable ord scheme service support, implement
   * ServiceSession within your BISession subclass.
   */
  public interface ServiceSession
  {
  
    /**
     * Lookup the component which is the singleton service
     * for the specified type.
     */
    public BComponent getService(Type type);
  }
  
////////////////////////////////////////////////////////////////
// Getters
////////////////////////////////////////////////////////////////

  /**
   * Get the scheme's type.
   */
  public Type getType() { return TYPE; }
   
  /**
   * Scheme's type.
   */  
  public static final Type TYPE = Sys.loadType(BServiceScheme.class);
  
///////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////

  private BServiceScheme()
  {
    // This id matches getScheme of ServiceQuery and the "service:" prefix used in toString.
    super("service");
  }                                         
}

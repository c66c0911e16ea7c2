package javax.baja.agent;

import javax.baja.naming.OrdTarget;
import javax.baja.security.BPermissions;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BDynamicPxView is the base class for views that
 * dynamically generate xml user interface documents.
 * They must override the generateXml() method to create
 * the xml.
 * <p>
 * BDynamicPxView implements getUniqueId() with the target's
 * ORD, so implementations only have to override getUniqueId()
 * if they are only sometimes valid for a given target.
 */
public abstract class BDynamicPxView
  extends BAbstractPxView
{ 

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $javax.baja.agent.BDynamicPxView(2979906276)1.0$ @*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /*@ $javax.baja.agent.BDynamicPxView(2979906276)1.0$ @*/
  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BDynamicPxView.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  /**
   * Generate the xml for the specified target within the context.
   */
  public abstract String generateXml(Object target, Context cx);
  
  /**
   * Simple implementation for getting the uniqueId assuming
   * that the view stays the same for any given target.
   * If the view depends on some other context, then it must
   * make up an appropriate unique id by overriding here.
   */
  public String getUniqueId(OrdTarget target)
  {  
    // The unique id is the target's ORD text, so two targets with the same ORD share one generated
    // view.
    return target.getOrd().toString();
  }
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BDynamicPxView(BIcon icon, BPermissions permissions, BTypeSpec spec)
  {
    // Icon, permissions and type spec are passed unchanged to BAbstractPxView.
    super(icon, permissions, spec);
  }

  /**
   * No-argument constructor that leaves the BAbstractPxView defaults in place.
   */
  public BDynamicPxView()
  {
  }
 
}

package javax.baja.virtual;

import javax.baja.agent.AgentList;
import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.space.BComponentSpace;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVirtualComponent is the base class for a virtualized component.
 */
public class BVirtualComponent
  extends BComponent
{ 

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////  
 
  /**
   * Get the object's type.
   *
   */
  public Type getType() { return TYPE; }
  /**
   * Resolved once in the static initializer below from this class's own array name, so it is never
   * null after class load.
   */
  public static final Type TYPE;
  
  /** return true **/
  public boolean performAutoRemoval() { return true; }

////////////////////////////////////////////////////////////////
// lastActiveTicks
////////////////////////////////////////////////////////////////
  
  /** 
   * Get the lastActiveTicks.   
   * lastActiveTicks defaults to Long.MAX_VALUE.
   *
   */
  public final long getLastActiveTicks() { return lastActiveTicks; }

  /**
   * Set the lastActiveTicks.
   *
   */
  public final void setLastActiveTicks(long v) { lastActiveTicks = v; }

////////////////////////////////////////////////////////////////
// Component paths
////////////////////////////////////////////////////////////////

  /**
   * Return the parent {@link javax.baja.virtual.BVirtualGateway BVirtualGateway}
   * if one exists.
   *
   */
  public final BVirtualGateway getVirtualGateway()
  {
    // A component not yet mounted in a space has no gateway.
    BComponentSpace componentSpace = getComponentSpace();
    if (componentSpace == null)
      return null;
    
    // The gateway is the nav parent of the whole space, not of this component, so every component
    // in one space reports the same gateway.
    BINavNode parent = componentSpace.getNavParent();
    if (parent instanceof BVirtualGateway)
      return (BVirtualGateway)parent;
    else
      return null;
  }
  
////////////////////////////////////////////////////////////////
// BIAppliesCategories
////////////////////////////////////////////////////////////////

  /**
   * Get the categorizable Ord which identifies this component
   * in the Category index.
   *
   */
  public BOrd getCategorizableOrd()
  { 
    // Category entries are keyed by session-relative ords, so the host part of the nav ord is
    // dropped before lookup.
    BOrd navOrd = getNavOrd(); 
    return (navOrd != null) ? navOrd.relativizeToSession() : null;
  }

////////////////////////////////////////////////////////////////
// Container
////////////////////////////////////////////////////////////////

  /**
   * Parent of a virtual component must be a BVirtualComponent.
   *
   */
  public boolean isParentLegal(BComponent parent)
  { 
    // Only virtual components may hold a virtual component, so a virtual tree cannot be grafted
    // under a normal component.
    return parent instanceof BVirtualComponent; 
  }

  /**
   * Children of a virtual component can be BVirtualComponent or BVector.
   *
   */
  public boolean isChildLegal(BComponent child)
  { 
    // BVector is allowed as a child alongside virtual components.
    return child instanceof BVirtualComponent || child instanceof BVector; 
  }

////////////////////////////////////////////////////////////////
// Nav
////////////////////////////////////////////////////////////////

  /**
   * Get the nav Ord of this component, built from its slot path
   * as a virtual path, or null if it cannot be resolved.
   *
   */
  public final BOrd getNavOrd()
  {
    BComponentSpace cs = getComponentSpace();
    if (cs == null) return null;
    
    // if we are the root of our tree, then use the
    // absolute ord, otherwise use nav ord
    BOrd base = (getVirtualGateway() == null)?
        cs.getAbsoluteOrd() : cs.getNavOrd();
    // Either base can be null on an unmounted or unnamed space; the ord is then unresolvable
    // rather than partial.
    if (base == null) return null;
    SlotPath path = getSlotPath();
    if (path == null) return null;
    // Slot names are unescaped into the virtual scheme, so a slot named "a$20b" appears in the ord
    // as "a b".
    return BOrd.make(base, VirtualPath.convertFromSlotPath(path)).normalize();
  }

////////////////////////////////////////////////////////////////
// BIAppliesCategories
////////////////////////////////////////////////////////////////

  /**
   * Return resolved BCategoryMask which should be applied to new Facets 
   * added to this component.
   * 
   * @see #getCategoryMask
   * 
   * @return the appliedCategoryMask mapped for this component's ord,
   * otherwise the gateway's, otherwise the inherited one.
   */
  public BCategoryMask getAppliedCategoryMask()
  {
    // ensure this is ord to a real category
    BOrd ord = getCategorizableOrd();
    if ((ord != null) && (!ord.isNull()) && (isRunning() || (getVirtualGateway() != null)))
    {
      BCategoryService service = null;
      // When running, the local station service is used directly.
      if (isRunning())
        service = BCategoryService.getService();
      else
      {
        // if not running, lease the category service of the gateway
        service = (BCategoryService)BOrd.make(
          getVirtualGateway().getAbsoluteOrd(),
          "service:baja:CategoryService").get();
        // A service reached by ord may be a proxy that is not loaded; leasing pulls its state
        // before the ord map is read.
        service.lease(1);
      }
        
      // The ord map is keyed by session-relative ords.
      BCategoryMask mask = service.getOrdMap().getAppliedCategoryMask(
        ord.relativizeToSession()
      );
      // A null mask means nothing is configured for this exact ord, and lookup falls through to
      // the gateway.
      if (mask != null)
        return mask;
    }

    // if we don't have a mask configured for ourself, then
    // ask the gateway
    BVirtualGateway gateway = getVirtualGateway();
    // Without a gateway, the inherited component behaviour decides.
    if (gateway != null)
    {
      return gateway.getAppliedCategoryMask();
    }

   // If there is no gateway, fallback to super
   return super.getAppliedCategoryMask();
  }    
  
  /**
   * Return the resolved BCategoryMask for this object. Value is obtained
   * by discovering the categoryMask configured for this components ord,
   * in the current BCategoryService.  If there is no category configured 
   * this method will return BCategoryMask.NULL.
   *
   * @return BCategoryMask or BCategoryMask.NULL
   * @see #getAppliedCategoryMask
   */
  @Override
  public BCategoryMask getCategoryMask()
  {
    // Ensure this is ord to a real category
    BOrd ord = getCategorizableOrd();
    if ((ord != null) && (!ord.isNull()))
    {
      BCategoryService service = null;
      // Unlike getAppliedCategoryMask, a stopped component with no gateway falls back to the local
      // service instead of reaching through a null gateway.
      if ((!isRunning())&&(getVirtualGateway()!=null))
      {
        // If not running try the service on virtual gateway
        service = (BCategoryService)BOrd.make(
          getVirtualGateway().getAbsoluteOrd(),
          "service:baja:CategoryService").get();
        service.lease(1);
      }
      else
        service = BCategoryService.getService();

      BCategoryMask mask = service.getOrdMap().getCategoryMask(ord.relativizeToSession());
      if (mask != null)
        return mask;
    }
    // NULL is returned, never null, when no ord or mapping exists.
    return BCategoryMask.NULL;
  }

///////////////////////////////////////////////////////////
// Agents
///////////////////////////////////////////////////////////

  /**
   * Get the agent list for the component, without the
   * Px editor, wire sheet and link sheet.
   *
   */
  public AgentList getAgents(Context cx)
  {
    // Removals by type spec are applied to the list built by the superclass.
    AgentList list = super.getAgents(cx);
    list.remove("pxEditor:PxEditor");
    list.remove("wiresheet:WireSheet");
    list.remove("workbench:LinkSheet");
    return list;
  }

////////////////////////////////////////////////////////////////
// BIcon
////////////////////////////////////////////////////////////////
 
  /**
   * Get the icon representation.
   *
   */
  public BIcon getIcon()
  {
    // A dynamic "icon" slot holding a BIcon overrides the default; any other value there is
    // ignored.
    BValue icon = get("icon");
    if (icon instanceof BIcon) return (BIcon)icon;
    return BVirtualComponent.icon;
  }
  
  /**
   * The standard object icon with a ghost badge marks the component as virtual.
   */
  private static final BIcon icon =
    BIcon.make(BIcon.std("object.png"), BIcon.std("badges/ghost.png"));

////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////  

  /**
   * Spy.
   *
   */
  public void spy(SpyWriter out)
    throws Exception
  {
    out.startProps();
    out.trTitle("VirtualComponent", 2);
    out.prop("performAutoRemoval", performAutoRemoval());
  
    // The default Long.MAX_VALUE means never active, so the time shown beside it is not a real
    // moment.
    out.prop("lastActiveTicks", ""+getLastActiveTicks()+" ("+BAbsTime.make(getLastActiveTicks()).encodeToString()+')');

    out.prop("categorizableOrd", getCategorizableOrd());

    out.endProps();
    super.spy(out);
  }  

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////  
 
  /**
   * Forward dispatch; updates the last active ticks for
   * dispatch ids 11, 12 and 18.
   *
   */
  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    // Ids 11, 12 and 18 count as activity; every id, including these, is still forwarded to the
    // superclass.
    switch(id)
    {
      case 11:
      case 12:
      case 18: 
        updateTicks(); 
        break;
    }
    return super.fw(id, a, b, c, d);    
  }  

  void updateTicks()
  {
    // Ticks come from Clock.ticks(), not wall-clock time, so they compare only with other tick
    // values.
    setLastActiveTicks(Clock.ticks());
  }  

////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////

  static
  {
    // The array class name is loaded and its component type taken, which yields this class itself.
    TYPE = Sys.loadType(BVirtualComponent.bVirtualComponentClass != null ? BVirtualComponent.bVirtualComponentClass : (bVirtualComponentClass = BVirtualComponent.classForName("[Ljavax.baja.virtual.BVirtualComponent;", false)));
  } 

  static java.lang.Class classForName(String className, boolean array)
  {
    try
    {
      Class c = java.lang.Class.forName(className);
      // With array false, the component type of the loaded array class is returned.
      return array ? c : c.getComponentType(); 
    }
    catch(ClassNotFoundException e)
    {
      // A missing class is rethrown as an Error, so type loading fails at class initialization.
      throw new NoClassDefFoundError(e.getMessage());
    }    
  }

  static java.lang.Class bVirtualComponentClass;


///////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////

  long lastActiveTicks;

/////////////////////////////////////////////////////////////////
// initFields
/////////////////////////////////////////////////////////////////     

  private final void initFields()
  {
    // Long.MAX_VALUE marks a component that has never been active until the first tracked dispatch
    // sets real ticks.
    lastActiveTicks = Long.MAX_VALUE;
  }

///////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////

  public BVirtualComponent()
  { 
    initFields();
  }
}

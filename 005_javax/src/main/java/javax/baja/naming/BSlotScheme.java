/*
 * Resolves a slot path query by walking slot names from a root chosen by the kind of base object.
 * A component space or component supplies both the root and the space whose load callbacks may
 * supply slots; a virtual gateway's space is used only for a virtual path query. After stepping up
 * through any backup levels, each name is looked up in turn, descending through property
 * containers and then recording the property chain into plain values. The result names the deepest
 * container, the final value, the first recorded property and the whole property chain.
 */
package javax.baja.naming;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.virtual.BVirtualGateway;
import javax.baja.virtual.VirtualPath;

/**
 * This scheme resolves a path of Slot names.
 */
public class BSlotScheme
  extends BOrdScheme
{
  protected BSlotScheme(String id) { super(id); }

  private BSlotScheme() { super("slot"); }

//////////////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////

  /**
   * Parse the specified spec into one or more OrdQuery 
   * instances.
   */
  public OrdQuery parse(String spec)
  {
    return new SlotPath(getId(), spec);
  }

  /**
   * Resolve the query against the base target and return
   * the resolved target of this resolution.  Throws
   * UnresolvedException if the path cannot be resolved.
   */  
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    BObject component = base.get();

    BIPropertyContainer root = null;

    boolean virtual = query instanceof VirtualPath;

    BComponentSpace space = null;

    // Only a VirtualPath query switches into the gateway's virtual space; any other query treats
    // the gateway through the later branches.
    if (component instanceof BVirtualGateway && virtual)
    {
      space = ((BVirtualGateway)component).getVirtualSpace();
      root  = space.getRootComponent();
    }
    else if (component instanceof BComponentSpace)
    {
      space = (BComponentSpace)component;
      root  = space.getRootComponent();
    }
    else if (component instanceof BComponent)
    {
      BComponent c = (BComponent)component;
      space = c.getComponentSpace();
      // An absolute path restarts from the space's root, whichever component was the base.
      if (((SlotPath) query).isAbsolute())
        c = space.getRootComponent();
      root  = c;
    }
    else if (component instanceof BIPropertyContainer)
    {
      root = (BIPropertyContainer)component;
    }

    if (virtual)
    {
      // An empty virtual body resolves to the virtual space itself rather than to any component.
      if (((SlotPath) query).getBody().equals(""))
      {
        return new OrdTarget(base, space);
      }
    }

    // without a container, resolve against the base value itself
    if (root == null)
    {
      // The root is null only when the base is none of the container kinds, so only a plain BValue
      // may be walked directly; anything else is rejected.
      if (!(component instanceof BValue))
        throw new InvalidOrdBaseException(""+component);
    }
    else
      component = (BObject)root;
    
    BIPropertyContainer container = root;
    Slot working = null;
    int depth = ((SlotPath)query).depth();
    Property[] props = null;
    int nprops = 0;
    int backup = ((SlotPath)query).getBackupDepth();
    int i;
    
    // Each backup step moves to the parent, and only a component has one here. So "../x" from
    // component C with backup depth 1 starts the walk at C's parent, and any step that reaches
    // null fails.
    for(i=0; i<backup; i++)
    {
      container = (container instanceof BComponent) ?
            (BComponent) ((BComponent)container).getParent() :
            null;
      component = (BObject)container;
      if (component == null)
        throw new UnresolvedException("Cannot walk backup depth" + base.get());
    }

    String name;
    for(i=0; i<depth; i++)
    {
      name = ((SlotPath)query).nameAt(i);

      // Virtual names are escaped before lookup, so they match the escaped slot names.
      if (virtual) name = SlotPath.escape(name);

      boolean needLoad = true;
      // The space's load callbacks get the first chance at the slot; the loadSlots lookup below
      // runs only when they return null.
      if (space != null && component.isComponent())
      {
        // let the space's load callbacks resolve the slot first
        working = space.getLoadCallbacks().loadSlot(component.asComponent(), name);

        needLoad = (working == null);
      }

      boolean isPC = component instanceof BIPropertyContainer;

      // if the callbacks did not provide the slot,
      // load the slots of the current object and look it up
      if (needLoad)
      {
        if (isPC)
        {
          BIPropertyContainer ipc = (BIPropertyContainer) component;

          ipc.loadSlots();

          working = ipc.getSlot(name);
        }
        else
        {
          BComplex complex = component.asComplex();
          complex.loadSlots();
          working = complex.getSlot(name);
        }
      }

      if (working == null)
        throw new UnresolvedException(((SlotPath)query).getBody());

      // A slot that is not a property can only be the last name, and then the target carries the
      // container and slot with no value.
      if (!(working instanceof Property))
        if (i != depth-1)
          throw new UnresolvedException(((SlotPath)query).getBody());
        else
          return new OrdTarget(base, container, null, working, null);

      Property p = (Property)working;

      component = isPC ? ((BIPropertyContainer) component).get(p) : component.asComplex().get(p);

      // While no property has been recorded, each container value becomes the new container. For
      // "a/b" with a a container and b a plain value, container is a, props is [b], and the value
      // is b's.
      if (nprops==0 && (component instanceof BIPropertyContainer))
      {
        container = (BIPropertyContainer) component;
        continue;
      }
      if (props==null)
        props = new Property[32];
      props[nprops++] = p;
    }

    // No recorded property means every step landed on a container, or the depth was zero, so the
    // container itself is the target.
    if (nprops == 0)
      return new OrdTarget(base, (BObject)container);

    Property first = props[0];
    // The copy drops the unused tail of the scratch array.
    Property[] nprops2 = new Property[nprops];
    System.arraycopy(props, 0, nprops2, 0, nprops);
    return new OrdTarget(base, container, component, first, nprops2);
  }

  /**
   * Get the scheme's type.
   */
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////

  /**
   * Static instance.
   */
  public static final BSlotScheme INSTANCE = new BSlotScheme();

  /**
   * Scheme's type.
   */
  public static final Type TYPE = Sys.loadType(BSlotScheme.class);
}

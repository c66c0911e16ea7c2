package javax.baja.naming;

import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;

/**
 * OrdTarget is the result of resolving an ord, or a part of
 * one: the object reached, the target it was resolved from
 * (its base), and, for slot paths, the container, slot and
 * property chain leading to it.  The context of the resolve
 * is carried along the chain; an OrdTarget is itself the
 * Context of the resolve, so its user decides permissions.
 */
public class OrdTarget
  implements Context
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Make the starting target of a resolve: the base object
   * and the context to resolve in.
   */
  public static OrdTarget makeRoot(BObject base, Context cx)
  {
    OrdTarget t = new OrdTarget(null, base);
    t.cx = cx;
    // The root has no base, and its ord is NULL until resolve sets the ords of the targets made
    // from it.
    t.ord = BOrd.NULL;
    return t;
  }

  /**
   * Make the starting target of a resolve without a context.
   */
  public static OrdTarget makeRoot(BObject base)
  {
    return makeRoot(base, null);
  }

  /**
   * Copy another target.
   */
  public OrdTarget(OrdTarget copy)
  {
    this.base = copy.base;
    this.object = copy.object;
    this.container = copy.container;
    this.slot = copy.slot;
    this.propertyPath = copy.propertyPath;
    this.cx = copy.cx;
    this.ord = copy.ord;
  }

  /**
   * Make a target which resolved to the object from base.
   */
  public OrdTarget(OrdTarget base, BObject object)
  {
    this.base = base;
    this.object = object;
    if (base != null)
    {
      // A target inherits the context and ord of its base; resolve then overwrites the ord with
      // its own prefix.
      this.cx = base.cx;
      this.ord = base.ord;
    }
  }

  /**
   * Make a target which resolved to a slot of a container.
   * If the slot is a property, value is the value reached
   * through the property path (one or more properties, the
   * first being the slot); otherwise value is null and the
   * target is the slot (action or topic) of the container.
   */
  public OrdTarget(OrdTarget base, BIPropertyContainer container, BObject value,
                   Slot slot, Property[] propertyPath)
  {
    // With no value (an action or topic), the target's object is the container itself.
    this(base, value != null ? value : (BObject)container);
    this.container = container;
    this.slot = slot;
    this.propertyPath = propertyPath;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the object resolved.
   */
  public BObject get() { return object; }

  /**
   * Get the space the resolved object lives in, or null.
   */
  public javax.baja.space.BSpace getSpace()
  {
    // The container is preferred, so a value reached through properties reports the space of the
    // container holding it.
    BObject x = container != null ? (BObject)container : object;
    return x == null ? null : BOrd.toSpace(x);
  }

  /**
   * Get the target this one was resolved from, or null
   * for the starting target.
   */
  public OrdTarget getBase() { return base; }

  /**
   * The target that this one was resolved from (same as getBase), null at the root.
   */
  public OrdTarget getBaseOrdTarget() { return base; }

  /**
   * Get the ord resolved to reach this target.
   */
  public BOrd getOrd() { return ord == null ? BOrd.NULL : ord; }

  /**
   * The queries of the ord resolved to reach this target.
   */
  public OrdQuery[] getOrdQueries() { return getOrd().parse(); }

  /**
   * The ord of this target without its view queries.
   */
  public BOrd getOrdWithoutViewQuery()
  {
    BOrd o = getOrd();
    if (o.isNull()) return o;
    OrdQuery[] q = o.parse();
    java.util.ArrayList keep = new java.util.ArrayList();
    for(int i=0; i<q.length; ++i)
      if (!(q[i] instanceof ViewQuery)) keep.add(q[i]);
    // Nothing was dropped, so the same ord is returned.
    if (keep.size() == q.length) return o;
    return BOrd.make((OrdQuery[])keep.toArray(new OrdQuery[keep.size()]));
  }

  /**
   * Get the last view query of the ord resolved, or null if it
   * names no view.
   */
  public ViewQuery getViewQuery()
  {
    if (ord == null || ord.isNull()) return null;
    OrdQuery[] queries = ord.parse();
    for (int i=queries.length-1; i>=0; --i)
      if (queries[i] instanceof ViewQuery) return (ViewQuery)queries[i];
    return null;
  }

  /**
   * Get the context the ord was resolved in, or null.
   */
  public Context getContext() { return cx; }

  /**
   * Get the component of the target: the object if it is a
   * component, else the nearest component holding it, or
   * null if there is none.
   */
  public BComponent getComponent()
  {
    if (object instanceof BComponent) return (BComponent)object;
    Object x = container != null ? (Object)container : (Object)object;
    while (x instanceof BComplex)
    {
      if (x instanceof BComponent) return (BComponent)x;
      x = ((BComplex)x).getParent();
    }
    return null;
  }

  /**
   * Get the slot of the component this target resolved to:
   * the slot itself for an action or topic, the first
   * property for a property path, or null when the target
   * is the component itself.
   */
  public Slot getSlotInComponent()
  {
    if (slot != null) return slot;
    if (object instanceof BComponent || !(object instanceof BComplex)) return null;
    // a struct value inside a component: find the property in the component
    BComplex x = (BComplex)object;
    // This climbs to the complex held directly by a component, whose property in that component is
    // the slot.
    while (x.getParent() != null && !(x.getParent() instanceof BComponent))
      x = x.getParent();
    // A struct with no component above it has no slot in a component.
    if (x.getParent() == null) return null;
    return x.getPropertyInParent();
  }

  /**
   * Get the complex holding the target's value: the parent of the last
   * property of its path, else the parent of a complex, else null.
   */
  public BComplex getParent()
  {
    Property[] path = getPropertyPathInComponent();
    if (path != null)
    {
      // With a property path, the walk starts at the container, because the value's own parents
      // may not lead back to it.
      Object c = propertyPath != null ? (Object)container : (Object)object;
      while (c instanceof BComplex && !(c instanceof BComponent))
        c = ((BComplex)c).getParent();
      BComplex x = (BComplex)c;
      // The last property is skipped so that x ends at the parent of the value, not the value
      // itself; a missing value along the way gives null.
      for (int i=0; x != null && i<path.length-1; ++i)
        x = (BComplex)x.get(path[i]);
      return x;
    }
    return object instanceof BComplex ? ((BComplex)object).getParent() : null;
  }

  /**
   * Get the property of the target's value in its parent: the last
   * property of its path, else that of a complex, else null.
   */
  public Property getPropertyInParent()
  {
    Property[] path = getPropertyPathInComponent();
    if (path != null) return path[path.length-1];
    return object instanceof BComplex ? ((BComplex)object).getPropertyInParent() : null;
  }

  /**
   * Get the path of properties from the target's component down to
   * the value, outermost first, or null when the target is not a value
   * reached through properties of a component.
   */
  public Property[] getPropertyPathInComponent()
  {
    BObject start = propertyPath != null ? (BObject)container : object;
    if (!(start instanceof BComplex)) return null;
    java.util.ArrayList acc = new java.util.ArrayList();
    BComplex x = (BComplex)start;
    // Climbing prepends each property, so the path is outermost first; a value at component.a.b
    // gives [a, b].
    while (!(x instanceof BComponent))
    {
      // A complex not held under any component has no path in a component.
      if (x.getParent() == null) return null;
      acc.add(0, x.getPropertyInParent());
      x = x.getParent();
    }
    // The explicit path continues from the container's own path inside its component.
    if (propertyPath != null) acc.addAll(java.util.Arrays.asList(propertyPath));
    // The component itself, reached with no properties, has no path.
    if (acc.isEmpty()) return null;
    return (Property[])acc.toArray(new Property[acc.size()]);
  }

  /**
   * Get the property path from the container to the value,
   * or null if the target is not reached through properties.
   */
  public Property[] getPropertyPath()
  {
    return propertyPath == null ? null : propertyPath.clone();
  }

  /**
   * Get the permissions of the context's user on the
   * protected object of this target (the object, or else
   * its component).  With nothing protected, all
   * permissions are granted.
   */
  public boolean canRead()
  {
    return getPermissionsForTarget().hasOperatorRead();
  }

  /**
   * True if the context's user may write the target (operator write).
   */
  public boolean canWrite()
  {
    return getPermissionsForTarget().hasOperatorWrite();
  }

  /**
   * Get the protected object whose permissions guard this
   * target: the object itself, else its component, or null.
   */
  public BIProtected getSecurityTarget()
  {
    if (object instanceof BIProtected) return (BIProtected)object;
    return getComponent();
  }

  /**
   * Get the permissions of the context's user on the target.
   */
  public BPermissions getPermissionsForTarget()
  {
    // Permissions are computed once per target and kept, so later permission changes are not seen
    // through this target.
    if (permissions != null) return permissions;
    BIProtected p = getSecurityTarget();
    if (p == null) return permissions = BPermissions.all;
    // This target is passed as the Context, so the resolving context's user is the one whose
    // permissions are checked.
    return permissions = p.getPermissions(this);
  }

////////////////////////////////////////////////////////////////
// Context
////////////////////////////////////////////////////////////////

  public BUser getUser()
  {
    return cx == null ? null : cx.getUser();
  }

  public BFacets getFacets()
  {
    return cx == null ? BFacets.NULL : cx.getFacets();
  }

  public BObject getFacet(String name)
  {
    return cx == null ? null : cx.getFacet(name);
  }

  public String getLanguage()
  {
    return cx == null ? Sys.getLanguage() : cx.getLanguage();
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public String toString()
  {
    return "OrdTarget[" + getOrd() + " -> " + object + "]";
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private OrdTarget base;
  private BObject object;
  private BIPropertyContainer container;
  private Slot slot;
  private Property[] propertyPath;
  private Context cx;
  private BPermissions permissions;
  BOrd ord;
}

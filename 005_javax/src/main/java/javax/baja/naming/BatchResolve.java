package javax.baja.naming;

import javax.baja.nre.util.Array;
import javax.baja.space.BComponentSpace;
import javax.baja.space.BSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.virtual.BVirtualGateway;
import javax.baja.virtual.VirtualPath;

/**
 * BatchResolve manages an efficient bulk Ord
 * resolution operation.  The idea is to batch up
 * the resolution of many Ords in one pass and then
 * get the BObjects references.
 */
public class BatchResolve
{           

////////////////////////////////////////////////////////////////
// Getters
////////////////////////////////////////////////////////////////

  /**
   * Get Ord size in this BatchResolve.
   */
  public int size() { return ords.length; }

  /**
   * Get an Ord at the specified index.
   */
  public BOrd getOrd(int i)
  {
    return ords[i];
  }

  /**
   * Check if the component at the given index is resolved.
   */
  public boolean isResolved(int i)
  {
    // Before resolve has run, every entry is unresolved.
    return results[i].target != null;
  }

  /**
   * Return the resolution exception triggered for the
   * the specified Ord.
   */
  public Throwable getException(int i)
  {
    return results[i].exception;
  }

  /**
   * Get the resolved OrdTarget for the specified Ord. If unresolved, then
   * throw exception.
   *
   * @exception RuntimeException if resolved with a RuntimeException, or
   *   {@link UnresolvedException UnresolvedException} if the exception
   *   was not a RuntimeException.
   */
  public OrdTarget getTarget(int i)
  {
    Result r = results[i];
    if (r.target != null)
      return r.target;
    // Runtime exceptions are rethrown unchanged. Checked exceptions and errors are wrapped in
    // UnresolvedException carrying the ord text. If resolve never ran, the cause is null.
    if (r.exception instanceof RuntimeException)
      throw (RuntimeException)r.exception;
    throw new UnresolvedException(""+ords[i], r.exception);
  }

  /**
   * Convenience for getTarget(i).get().
   */
  public BObject get(int i)
  {
    return getTarget(i).get();
  }

  /**
   * Get the resolved targets of the entire BatchResolve.
   * Unresolved Ords are passed through the getTarget
   * method and thus are reported as RuntimeExceptions.
   * If no RuntimeExceptions were thrown, then you can safely
   * assume all the OrdTargets resolved.
   */
  public OrdTarget[] getTargets()
  {
    OrdTarget[] r = new OrdTarget[this.results.length];                   
    // The first unresolved ord throws, so a partial array is never returned.
    for(int i=0; i<r.length; i++)
      r[i] = getTarget(i);
    return r;
  }

  /**
   * Get the resolved targets as object BObject instances.
   */
  public BObject[] getTargetObjects()
  {
    OrdTarget[] t = getTargets();
    BObject[] r = new BObject[t.length];
    for(int i=0; i<r.length; i++)
      r[i] = t[i].get();
    return r;
  }

  /**
   * Get the resolved targets as object BComponent instances.
   */
  public BComponent[] getTargetComponents()
  {
    OrdTarget[] t = getTargets();
    BComponent[] r = new BComponent[t.length];
    for(int i=0; i<r.length; i++)
      r[i] = (BComponent)t[i].get();
    return r;
  }

////////////////////////////////////////////////////////////////
// Resolve
////////////////////////////////////////////////////////////////

  /**
   * Equivalent to this.resolve(base, null).
   */
  public BatchResolve resolve(BObject base)
  {
    return resolve(base, null);
  }

  public BatchResolve resolve(BObject base, Context cx)
  {
    // resolve component space paths all at once if possible
    try
    {
      // The bulk pass only preloads; any failure is printed, and every ord is still resolved one
      // by one below.
      resolveComponentSpace(base, cx);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    // resolve each ord still without a target or exception
    for(int i=0; i<ords.length; ++i)
    {
      Result r = results[i];
      // The bulk pass sets neither field, so the first call resolves every ord here. A later call
      // retries only entries that have neither a target nor an exception.
      if (r.target != null || r.exception != null) continue;

      try
      {
        r.target = ords[i].resolve(base, cx);
        r.exception = null;
      }
      catch(Throwable e)
      {
        // Any Throwable, including errors, is stored per ord instead of stopping the batch.
        r.target = null;
        r.exception = e;
      }
    }
    return this;
  }

////////////////////////////////////////////////////////////////
// ComponentSpace Optimization
////////////////////////////////////////////////////////////////

  private final void resolveComponentSpace(BObject base, Context cx)
  {
    // organize by component space
    Array items = null;
    for(int i=0; i<ords.length; ++i)
    {
      BOrd ord = ords[i];
      // This is a cheap text filter. makeComponentSpaceItem checks the actual schemes again, so a
      // false match only costs a parse.
      if (ord.toString().indexOf("slot:") < 0 &&
          ord.toString().indexOf("virtual:") < 0 &&
          ord.toString().indexOf("h:") < 0)
      {
        continue;
      }

      if (items == null) items = new Array(ComponentSpaceItem.class);

      ComponentSpaceItem item = makeComponentSpaceItem(ord, base);
      if (item != null) items.add(item);
    }

    // if no component space items, nothing todo
    if (items == null || items.size() == 0) return;

    // group items by component space
    Array groups = new Array(ComponentSpaceGroup.class);
    for(int i=0; i<items.size(); ++i)
    {
      ComponentSpaceItem item = (ComponentSpaceItem)items.get(i);
      BComponentSpace space = item.space;
      ComponentSpaceGroup g = null;
      for(int j=0; j<groups.size(); ++j)
      {
        ComponentSpaceGroup tmp = (ComponentSpaceGroup)groups.get(j);
        // Groups are matched by space identity, not equals.
        if (tmp.space == space) { g = tmp; break; }
      }
      if (g == null)
      {
        g = new ComponentSpaceGroup(space);
        groups.add(g);
      }
      g.items.add(item);
    }

    // now resolve each group
    for(int i=0; i<groups.size(); ++i)
    {
      resolveComponentSpaceGroup((ComponentSpaceGroup)groups.get(i), base, cx);
    }
  }

  /**
   * Given a single ord, try to construct
   * a ComponentSpaceItem.  We do this by walking
   * down the ord queries to find a "virtual:", "h:"
   * or "slot:" scheme.
   */
  private final ComponentSpaceItem makeComponentSpaceItem(BOrd ord, BObject base)
  {
    ComponentSpaceItem acc = new ComponentSpaceItem(ord);

    // find the first h: or slot: query, or a virtual: query
    OrdQuery[] queries = ord.normalize().parse();
    int h = -1;
    for(int i=0; i<queries.length; ++i)
    {
      OrdQuery query = queries[i];
      String scheme = query.getScheme();
      // A virtual query wins at once and is stored as the slot query. Otherwise the first h or
      // slot query is kept.
      if (scheme.equals("virtual")) { h = i; acc.slot = query; break; }
      if (scheme.equals("h") && h < 0) { h = i; acc.h=query; }
      if (scheme.equals("slot") && h < 0) { h = i; acc.slot=query; }
    }
    if (h < 0) return null;

    // now resolve everything up to the h
    BObject resolved = null;
    try
    {
      // Only the queries before index h are resolved to find the space. A failure leaves resolved
      // null and falls back to the space of the base.
      BOrd part = BOrd.make(queries, 0, h);
      if (!part.isNull())
       resolved = part.get(base);
    }
    catch(Exception e) {} // ignore

    // now try to get component space from that resolution
    BComponentSpace space = null;
    if (resolved instanceof BComponentSpace)
      space = (BComponentSpace)resolved;
    else if (resolved instanceof BVirtualGateway)
      space = ((BVirtualGateway)resolved).getVirtualSpace();
    else
    {
      // otherwise fall back to the space of the base
      BSpace bspace = BOrd.toSpace(base);
      if (bspace instanceof BComponentSpace)
        space = (BComponentSpace)bspace;
    }

    // if we still don't have space, then give up
    if (space == null)
      return null;

    acc.space = space;

    return acc;
  }

  /**
   * Resolve each item in the group with a single
   * ComponentSpace.handlesToSlotPaths request and
   * then a single fw call on the space for all paths.
   */
  private final void resolveComponentSpaceGroup(ComponentSpaceGroup group,
                                                BObject base, Context cx)
  {
    BComponentSpace space = group.space;
    ComponentSpaceItem[] items = (ComponentSpaceItem[])group.items.trim();

    // resolve paths we have
    Array h = new Array(ComponentSpaceItem.class);
    for(int i=0; i<items.length; ++i)
    {
      ComponentSpaceItem item = items[i];

      // if we have "slot:" query, then convert it to an absolute SlotPath
      if (item.slot != null)
        item.path = toSlotPath(item.slot, base);
      else
        h.add(item);
    }

    // any handles need to be resolved to paths
    if (h.size() > 0)
    {
      java.lang.Object[] handles = new java.lang.Object[h.size()];
      for(int i=0; i<h.size(); ++i)
        handles[i] = ((ComponentSpaceItem)h.get(i)).h.getBody();

      // The paths are read back by index, so they must match the handles in count and order.
      SlotPath[] paths = space.handlesToSlotPaths(handles);
      for(int i=0; i<h.size(); ++i)
        ((ComponentSpaceItem)h.get(i)).path = paths[i];
    }

    // filter out any null paths
    Array xpaths = new Array(SlotPath.class);
    // Relative virtual paths, relative slot paths on a non-component base and unresolved handles
    // have null paths and are left out.
    for(int i=0; i<items.length; ++i)
      if (items[i].path != null)
        xpaths.add(items[i].path);

    SlotPath[] ranges = (SlotPath[])xpaths.trim();
    // A single call on the space covers every collected path of this group.
    space.fw(104,
             ranges,
             null, null,
             null);

  }

  SlotPath toSlotPath(OrdQuery query, BObject base)
  {
    SlotPath slot = null;
    boolean isVirtual = query.getScheme().equals("virtual");
    if (isVirtual) slot = new VirtualPath(query.getBody());
    else slot = new SlotPath(query.getBody());
    // An absolute path is used as it is. A relative slot path is merged onto the base component's
    // path. A relative virtual path, or a base that is not a component, gives null.
    if (slot.isAbsolute()) return slot;
    if (base instanceof BComponent && !isVirtual)
      return ((BComponent)base).getSlotPath().merge(slot);
    return null;
  }

////////////////////////////////////////////////////////////////
// ComponentSpaceItem
////////////////////////////////////////////////////////////////

  static class ComponentSpaceItem
  {             
    ComponentSpaceItem(BOrd ord) { this.ord = ord; }
    BOrd ord;
    OrdQuery h;
    OrdQuery slot;
    BComponentSpace space;
    SlotPath path;
  }

////////////////////////////////////////////////////////////////
// ComponentSpaceGroup
////////////////////////////////////////////////////////////////

  static class ComponentSpaceGroup
  {
    ComponentSpaceGroup(BComponentSpace space)
    {
      initItems();
      this.space = space;
    }

    private final void initItems()
    {
      this.items = new Array(ComponentSpaceItem.class);
    }

    BComponentSpace space;
    Array items;
  }

////////////////////////////////////////////////////////////////
// Result
////////////////////////////////////////////////////////////////

  static class Result
  {
    OrdTarget target;
    Throwable exception;
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Construct with the list of ords to resolve.
   */
  public BatchResolve(BOrd[] ords)
  {
    // The clone keeps later changes to the caller's array out of this batch. Results holds one
    // entry per ord.
    this.ords = ords.clone();
    this.results = new Result[ords.length];
    for(int i=0; i<results.length; ++i)
      results[i] = new Result();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  BOrd[] ords;
  Result[] results;
}

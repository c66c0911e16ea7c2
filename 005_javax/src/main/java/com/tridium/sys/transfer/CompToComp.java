package com.tridium.sys.transfer;

import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.util.ObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;

import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sync.SyncBuffer;
import javax.baja.sync.Transaction;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.CopyHints;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.util.BWsAnnotation;

/**
 * Transfer strategy that moves or copies a community of components
 * into a target component.
 *
 */
public class CompToComp
  extends TransferStrategy
{

/////////////////////////////////////////////////////////////////
// Main Line
/////////////////////////////////////////////////////////////////

  /**
   * Transfer the community.
   */
  public TransferResult transfer()
    throws Exception
  {
    // Order matters: handles must be remapped before relink reads handleMap, and insert must
    // precede remove so a failed insert leaves the sources intact.
    init();
    load();
    name();
    annotate();
    remapHandles();
    relink();
    insert();
    remove();
    return makeResult();
  }

  public void init()
  {
    sourceValues   = mark.getValues();
    suggestedNames = mark.getNames();
    sourceCount    = sourceValues.length;
    origin         = (BWsAnnotation)getParameter("origin", (BObject)null);
    sourceParent   = getSourceParent();
    sameParent     = isSameParent();
    sameSpace      = isSameSpace();
    // Exact copies default to true for moves, so a move keeps slot values rather than resetting
    // them to defaults on clone.
    exact          = getParameter("exact", isMove());
    copySource     = getParameter("copySource", true);
    keepAllLinks   = getParameter("keepAllLinks", false);

    if (context == null)
      context = new BasicContext();

    if (isDebugOn()) dump();
  }

  private final BComponent getSourceParent()
  {
    for(int i=0; i<sourceValues.length; ++i)
    {
      BObject obj = sourceValues[i];
      // Non-component values are skipped; if none are components the parent stays null and
      // sameSpace is false.
      if (obj.isComponent())
        return (BComponent)obj.asComponent().getParent();
    }
    return null;
  }

  private final boolean isSameParent()
  {
    for(int i=0; i<sourceValues.length; ++i)
    {
      BObject obj = sourceValues[i];
      if (obj.isComponent() && obj.asComponent().getParent() == target)
        return true;
    }
    return false;
  }

  private final boolean isSameSpace()
  {
    // Without a known source parent or a component target, the space cannot be compared and links
    // are treated as cross-space.
    if (sourceParent == null || !target.isComponent()) return false;
    boolean x = false;
    if (sourceParent.getSpace() == target.asComponent().getSpace()) x = true;
    return x;
  }

  /**
   * Load the values to be inserted using CopyHints.
   */
  protected void load()
    throws Exception
  {
    if (isDebugOn()) debug("load");
    insertValues = new BValue[sourceCount];
    // The values are copied into a fresh array so that later reassignment or mutation of
    // insertValues leaves the mark's own array untouched.
    System.arraycopy(sourceValues, 0, insertValues, 0, sourceCount);

    if (copySource)
    {
      CopyHints hints = new TransferListenerCopyHints();
      // Handles are swizzled so that relink can match the handle strings of the copy against
      // handleMap.
      hints.defaultOnClone = !exact;
      hints.swizzleHandles = true;
      if (isDebugOn()) debug("  newCopy: " + hints);
      insertValues = BValue.newCopy(insertValues, hints);
    }
  }

  /**
   * Determine the names used to insert into target.
   */
  protected void name()
    throws Exception
  {
    if (isDebugOn()) debug("name");
    insertNames = suggestedNames.clone();
    insertDisplayNames = new BFormat[sourceCount];
    // Names already chosen in this pass are tracked so that two sources with the same suggested
    // name get distinct slots.
    HashMap saw = new HashMap();
    BComponent target= this.target.asComponent();
    BComponentSpace cs = target.getComponentSpace();
    TargetNameContainer tc = new  TargetNameContainer(target,saw);
      for(int i=0; i<insertNames.length; ++i)
      {
      // ask the space for a unique slot name
      String n = (String)cs.fw(111,insertNames[i],
                             tc, null, null);
      saw.put(n, n);
      insertNames[i] = n;
      if (sourceValues[i].isComplex())
      {
        BComplex parent = ((BComplex)sourceValues[i]).getParent();
        if (parent != null)
        {
          // Display names come from the source parent's displayNames map, keyed by the source slot
          // name, and are re-keyed to the new name on insert.
          BNameMap map = (BNameMap)parent.get("displayNames");
          if (map!=null)
            insertDisplayNames[i] = map.get(((BComplex)sourceValues[i]).getName());
        }
      }
     }
  }

  public static String getUniqueName(BComponent target,String name)
  {
    HashMap labels = new HashMap();
    ObjectUtil.NameContainer nc =  new TargetNameContainer(target,labels);
    String n = ObjectUtil.generateUniqueSlotName(name,nc);
    return n;
  }
  public static class  TargetNameContainer implements ObjectUtil.NameContainer
    {
      BComponent target;
      HashMap seen;
      public boolean contains(String name)
      {
        // A name counts as taken if the target already has that slot or it was already assigned
        // earlier in the same transfer.
        boolean flag = false;
        if (target.asComponent().getSlot(name) != null ||
            seen.get(name) != null  ) flag = true;
        return flag;
      }
      public TargetNameContainer(BComponent t,HashMap s)
      {
        target = t;
        seen = s;
      }
    }
  /**
   * Position the insert values at the origin, or stagger them
   * when inserting into the same parent.
   */
  protected void annotate()
    throws Exception
  {
    if (isDebugOn()) debug("annotate");

    // move to origin
    if (origin != null)
    {
      moveToOrigin();
    }

    // if no origin, then stagger if same parent
    else if (sameParent)
    {
      for(int i=0; i<sourceCount; ++i)
      {
        BObject insert = insertValues[i];
        // Copies into the same parent are shifted one unit in each axis so they do not sit exactly
        // on their sources.
        stagger(insert, 1);
      }
    }
  }

  protected void moveToOrigin()
  {
    // compute initial origin of sourceValues
    BWsAnnotation initial = computeOrigin(sourceValues, sourceCount);

    // compute delta from initial origin to desired origin
    int pDelta = origin.p - initial.p;
    int qDelta = origin.q - initial.q;

    // translate each insert value
    int nudge = 0;
    for(int i=0; i<insertValues.length; ++i)
    {
      // This cast assumes every insert value is a component when an origin is given.
      BComponent b = (BComponent)insertValues[i];
      Property propIn = b.getProperty("wsAnnotation");
      if (propIn != null)
      {
        BWsAnnotation a = (BWsAnnotation)b.get(propIn);
        b.set(propIn, a.translate(pDelta, qDelta));
      }
      else
      {
        // no existing wsAnnotation, so place it near the origin
        // and nudge each one so they don't overlap
        BWsAnnotation add = BWsAnnotation.make(origin.p+nudge, origin.q+nudge, 8);
        nudge += 4;
        b.add("wsAnnotation", add);
      }
    }
  }

  public static BWsAnnotation computeOrigin(BObject[] v, int count)
  {
    // MAX_VALUE marks "no annotation seen"; values without one are ignored, and if none have one
    // the origin is (0,0).
    int p = Integer.MAX_VALUE;
    int q = Integer.MAX_VALUE;
    for(int i=0; i<count; ++i)
    {
      BComplex x = (BComplex)v[i].asComplex();

      // get annotation
      BWsAnnotation a = (BWsAnnotation)x.get("wsAnnotation");
      if (a == null) continue;

      // track min origin
      p = Math.min(p, a.p);
      q = Math.min(q, a.q);
    }

    // if no annotations were found
    if (p == Integer.MAX_VALUE) p = 0;
    if (q == Integer.MAX_VALUE) q = 0;

    return BWsAnnotation.make(p, q);
  }

  protected void stagger(BObject x, int nudge)
  {
    BComplex c = (BComplex)x;
    Property propIn = c.getProperty("wsAnnotation");
    if (propIn != null)
    {
      BWsAnnotation a = (BWsAnnotation)c.get(propIn);
      c.set(propIn, a.translate(nudge, nudge));
    }
  }

  /**
   * Compute handleMap by assigning new handles for insert values.
   */
  protected void remapHandles()
  {
    if (isDebugOn()) debug("remapHandles");

    // list each component (include children) into this array
    ArrayList v = new ArrayList();
    for(int i=0; i<insertValues.length; ++i)
      if (insertValues[i].isComponent())
        listComponents(v, insertValues[i].asComponent());

    // alloc handles for target space
    int n = v.size();
    Object[] handles = (Object[])getTargetSpace().fw(103,
                                                new Integer(n),
                                                null,
                                                null,
                                                null);

    // remap old handles to new ones
    handleMap = new HashMap();
    for(int i=0; i<n; ++i)
    {
      BComponent x = (BComponent)v.get(i);
      // Components without a handle still receive a new one but have no entry in the map.
      Object oldHandle = x.getHandle();
      Object newHandle = handles[i];

      // we have to be very careful manipulating handles directly
      ((ComponentSlotMap)x.fw(1)).setHandle(newHandle);
      if (oldHandle != null)
      {
        if (isDebugOn()) debug("  " + oldHandle + " -> " + newHandle);
        handleMap.put(oldHandle, newHandle);
      }
    }
  }

  protected void listComponents(ArrayList v, BComponent x)
  {
    v.add(x);
    Cursor c = x.getProperties();
    while(c.nextComponent())
      listComponents(v, c.get().asComponent());
  }

  protected BComponentSpace getTargetSpace()
  {
    return target.asComponent().getComponentSpace();
  }

/**
 * Build the Link relationships.
 */
protected void relink()
  throws Exception
{
  if (isDebugOn()) debug("relink");

  // remap links and handles to new component space
  for(int i=0; i<sourceCount; ++i)
  {
    if (insertValues[i] instanceof BComplex)
    {
      relink((BComplex)insertValues[i]);
      if (listener != null)
        updateStatus("Updating links \"" + toString(sourceValues[i]) + "\"...");
    }
  }
}

private final void relink(BComplex c)
{
  Property[] props = c.getPropertiesArray();
  for(int i=0; i<props.length; ++i)
  {
    Property prop = props[i];

    // we only process slots with this type access
    if (prop.getTypeAccess() != 7) continue;

    // get the value
    BValue val = c.get(prop);

    // handle link or ord
    if (val instanceof BLink)
      relink((BLink)val);
    else if (val instanceof BOrd)
    {
      BOrd x = relink((BOrd)val);
      if (x != null) c.set(prop, x);
    }
    else if (val instanceof BComplex)
    {
      relink((BComplex)val);
    }
  }
}

private final BOrd relink(BOrd ord)
{
  String s = ord.toString();
  // Only handle ords can be remapped; null means the property keeps its current value.
  if (!s.startsWith("h:"))
  {
    if (isDebugOn()) debug("  ord not handle: " + ord);
    return null;
  }

  // grab the handle and check handle map
  String handle = s.substring(2).trim();
  Object newHandle = handleMap.get(handle);
  BOrd newOrd;
  // Handles outside the transferred set are unswizzled so they refer back to the original
  // component.
  if (newHandle == null)
  {
    newOrd = BOrd.make("h:" + ComponentSlotMap.unswizzle(handle));
    if (isDebugOn()) debug("  ord unswizzle: " + ord + " -> " + newOrd);
  }
  else
  {
    newOrd = BOrd.make("h:" + newHandle);
    if (isDebugOn()) debug("  ord remap: " + ord + " -> " + newOrd);
  }
  return newOrd;
}

private final void relink(BLink link)
{
  String s = link.getSourceOrd().toString();
  if (!s.startsWith("h:"))
  {
    if (isDebugOn()) debug("  link not handle: " + s);
    return;
  }

  // grab the handle and check handle map
  String handle = s.substring(2).trim();
  Object newHandle = handleMap.get(handle);
  if (newHandle == null)
  {
    // if same space and exact, keep pointing at the original handle;
    // keepAllLinks is treated as exact for purposes of
    // handling a link when we can't remap the handle
    if (sameSpace && (exact || keepAllLinks))
    {
      BOrd ord = BOrd.make("h:" + ComponentSlotMap.unswizzle(handle));
      if (isDebugOn()) debug("  link unsizzle: " + s + " -> " + ord);
      link.setSourceOrd(ord);
    }
    else
    {
      // otherwise, delete the link
      if (isDebugOn()) debug("  link remove: " + s);
      BComponent p = (BComponent)link.getParent();
      p.remove(link.getPropertyInParent());
      // With the link gone, the target property is reset to a fresh copy of its default so it does
      // not keep a value that was driven by the link.
      Slot target = p.getSlot(link.getTargetSlotName());
      if (target instanceof Property)
      {
        Property propTarget = (Property)target;
        p.set(propTarget, propTarget.getDefaultValue().newCopy());
      }
    }
  }
  else
  {
    // otherwise remap to new handle
    BOrd ord = BOrd.make("h:" + newHandle);
    if (isDebugOn()) debug("  link remap: " + s + " -> " + ord);
    link.setSourceOrd(ord);
  }
}

  /**
   * Insert insertValues into target.
   */
  protected void insert()
    throws Exception
  {
    if (isDebugOn()) debug("insert");

    BComponent target = this.target.asComponent();
    // All inserts run in one transaction, closed by Transaction.end after the loop.
    Context cx = Transaction.start(target, context);
    // hand the listener to the sync buffer
    if (cx instanceof SyncBuffer)
    {
      ((SyncBuffer)cx).fw(listener);
    }
    if (isDebugOn()) debug("  tx: " + cx.getClass().getName());
    for(int i=0; i<insertValues.length; ++i)
    {
      // displayNames is updated before the add, keyed by the final unique name.
      if(insertDisplayNames[i]!=null)
      {
        BNameMap map = (BNameMap)target.get("displayNames");
        if (map==null)
        target.add("displayNames", BNameMap.make(BNameMap.NULL,
                     insertNames[i], insertDisplayNames[i]));
        else
        target.set("displayNames", map.make(map,
                     insertNames[i], insertDisplayNames[i]));
      }
      target.add(insertNames[i], insertValues[i], cx);
      if (listener != null)
        updateStatus("Inserting \"" + toString(sourceValues[i]) + "\"...");
    }
    Transaction.end(target, cx);
  }

  /**
   * Remove the source components.
   */
  protected void remove()
    throws Exception
  {
    // Copies leave the sources in place; only a move removes them.
    if (!isMove()) return;
    if (isDebugOn()) debug("remove");

    for(int i=0; i<sourceValues.length; ++i)
    {
      BComplex old = (BComplex)sourceValues[i];
      BComplex p = old.getParent();
      // Values with no parent have nothing to remove from.
      if (p != null)
        p.asComponent().remove(old.getPropertyInParent(), context);
    }
  }

  /**
   * Make the result for my action.
   */
  protected TransferResult makeResult()
    throws Exception
  {
    return new CompTransferResult(action, sourceParent,suggestedNames,
                                  (BComponent)target, insertNames);
  }

/////////////////////////////////////////////////////////////////
// Debug
/////////////////////////////////////////////////////////////////

  /**
   * Dump extra information for debugging.
   */
  public void dumpExtra()
  {
    debug("  o source[" + sourceCount + "]:");
    for(int i=0; i<sourceCount; ++i)
      debug("      " + suggestedNames[i] + ": " + sourceValues[i].toDebugString());
    debug("  o sourceParent: " + sourceParent);
    debug("  o sameParent:   " + sameParent);
    debug("  o exact:        " + exact);
    debug("  o copySource:   " + copySource);
    debug("  o origin:       " + origin);
    debug("  o exact:        " + exact);
  } 
    class TransferListenerCopyHints extends CopyHints
      implements TransferListener
    {
      public void updateStatus(String desc)
      {
        CompToComp.this.updateStatus(desc);
      }
    } 


/////////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////////

  protected boolean sameSpace;
  protected boolean sameParent;
  protected boolean exact;
  protected boolean copySource;
  protected boolean keepAllLinks;
  protected BComponent sourceParent;         // parent of the components being transferred
  protected BObject[] sourceValues;      // initial source values
  protected String[]  suggestedNames;      // initial source names
  protected int sourceCount;             // count of source
  protected BWsAnnotation origin;            // user specified origin
  protected BFormat[] insertDisplayNames;
  protected String[] insertNames;        // names to insert into target
  protected BValue[] insertValues;        // values to insert into target
  protected HashMap handleMap;              // map old to new handles

}

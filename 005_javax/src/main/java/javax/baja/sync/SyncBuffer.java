package javax.baja.sync;

import com.tridium.sys.transfer.TransferListener;
import com.tridium.sys.transfer.TransferStrategy;

import java.util.HashMap;

import javax.baja.category.BCategoryMask;
import javax.baja.io.ValueDocDecoder;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;

/**
 * SyncBuffer models a stream of changes to apply
 * to a BComponentSpace.
 *
 */
public class SyncBuffer
{
  /**
   * Create an empty sync buffer.
   *
   * @param space      The component space this buffer is for
   * @param optimize If true then the buffer is optimized for
   *                 coalescing changes to be at most one operation
   *                 per property
   */
  public SyncBuffer(BComponentSpace space, boolean optimize)
  {
    init();
    this.space = space;
    this.loads = new OpLinkedList();
    this.ops = new OpLinkedList();
    this.coalesce = optimize;
    // Only an optimizing buffer keeps the per-component property map; every coalescing path
    // depends on it being non-null.
    if (optimize) this.propChanges = new HashMap();
  }

  ///////////////////////////////////////////////////////////////
  // Access
  ///////////////////////////////////////////////////////////////

  /**
   * Get the space this sync buffer is configured for.
   */
  public BComponentSpace getSpace()
  {
    return space;
  }

  /**
   * Return true if this sync buffer is optimized to coalesce
   * changes to only one operation per property.
   */
  public boolean isCoalesced()
  {
    return coalesce;
  }

  ///////////////////////////////////////////////////////////////
  // Encoding Lifecycle
  ///////////////////////////////////////////////////////////////

  /**
   * Encode this sync buffer to the specified encoder.
   */
  public void encode(SyncEncoder out)
    throws Exception
  {
    out.start("sync").attr("ver", "1.0").endAttr().newLine();

    out.startArray("ops");
    SyncOp[] list = list();
    for(int i = 0; i < list.length; ++i)
    {
      try
      {
        list[i].encode(out);
      }
      catch(SyncOp.SyncOpSecurityException e)
      {
        /* security exception while encoding op - skip */
      }
    }
    out.endArray();

    out.end("sync").newLine();
  }

  /**
   * Decode the entire sync buffer from an encoding.
   */
  public void decode(SyncDecoder in)
    throws Exception
  {
    // Decoding appends to the lists, so a buffer that already holds changes would mix old and
    // decoded ops.
    if (loads.head != null || ops.head != null) throw new IllegalStateException("Already contains changes");

    // get the root element
    ValueDocDecoder.IElement elem = in.elem();
    // The decoder may not be positioned on an element yet; one advance is tried, and a document
    // with no root element leaves the buffer empty.
    if (elem == null) { in.next(); elem = in.elem(); }
    if (elem == null) return;
    if (!elem.name().equals("sync"))
      throw in.err("Invalid root element " + elem.name());

    // decode all the elements of the sync buffer
    for (;;)
    {
      int id = in.next();
      // Token 2 marks an element end and token 1 an element start; only the closing "sync" may end
      // the loop.
      if (id == 2) // end of element
      {
        ValueDocDecoder.IElement e = in.elem();
        if (!e.name().equals("sync")) throw in.err("Expected end sync");
        break;
      }
      if (id != 1) throw in.err("Expected element start"); // start of element
      int depth = in.depth();

      // The element name's first character is the op id, e.g. "s" makes a SetOp; an unknown letter
      // throws IllegalArgumentException.
      SyncOp op = SyncOp.make(in.elem().name().charAt(0));
      op.decode(this, space, in);
      add(op);

      // Skipping back to the recorded depth discards any child content the op did not consume, so
      // the next loop step sees the next sibling.
      in.skip(depth);
    }
  }

  ///////////////////////////////////////////////////////////////
  // Commit Lifecycle
  ///////////////////////////////////////////////////////////////

  /**
   * Apply the recorded operations to the space.  This
   * is the same as commit(null).
   */
  public final void commit()
    throws Exception
  {
    commit(null);
  }

  /**
   * Hook to apply context facets before commit().
   * By default this method simply returns the ops.
   */
  protected SyncOp[] startCommit(SyncOp[] ops, Context cx)
  {
    return ops;
  }

  /**
   * Hook called after all operation committed.
   */
  protected void endCommit()
    throws Exception
  {
  }

  /**
   * Hook called if commit fails for any reason.
   */
  protected void abortCommit(Exception e)
  {
  }

  /**
   * Apply the recorded operations to the space.
   */
  public void commit(Context cx)
    throws Exception
  {
    SyncOp[] ops = startCommit(list(), cx);

    try
    {
      // outside of proxy spaces, suppress auto start while committing
      Context engineCx = cx;
      // Proxy spaces get the caller's context as is; elsewhere the niagaraAutoStart=false facet
      // stops components from auto starting while ops are applied.
      if (!space.isProxyComponentSpace())
      {
        engineCx = new BasicContext(cx, noAutoStartFacets);
      }

      for(int i=0; i<ops.length; ++i)
      {
        // Ops already marked committed are skipped, so committing the same buffer twice does not
        // reapply them.
        if (ops[i].committed) continue;
        commitOp(ops[i], engineCx);
      }

      // if we've got pending checks, execute them now
      if (checkForAutoStart)
      {
        checkForAutoStart = false;
        for(int i=0; i<ops.length; ++i)
        {
          try
          {
            SyncOp op = ops[i];
            if (op instanceof AddOp)
              checkAutoStart(((AddOp)op).value);
            if (op instanceof SetOp)
              checkAutoStart(((SetOp)op).value);
          }
          catch(Exception e)
          {
            // A failure to start one component is printed and does not stop the others or the
            // commit.
            e.printStackTrace();
          }
        }
      }

      endCommit();
    }
    catch(Exception e)
    {
      // Subclasses see the failure through abortCommit, and the exception still reaches the
      // caller.
      abortCommit(e);
      throw e;
    }
  }

  /**
   * Commit the specified op.
   */
  protected void commitOp(SyncOp op, Context cx)
    throws Exception
  {
    try
    {
      if (op.committed) return;
      // The op is marked before it runs, so an op that fails is not retried on a later commit.
      op.committed = true;
      if (op.component == null)
      {
        try
        {
          op.component = findByHandle(op.handle, false);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
      // An op whose component cannot be resolved by handle is dropped without error.
      if (op.component != null)
      {
        op.commit(this, space, cx);
      }
    }
    catch(Exception e)
    {
      System.out.println("ERROR: SyncOp.commit: " + op);
      e.printStackTrace();
      // In a proxy space a failing op is only logged and the remaining ops continue; elsewhere the
      // failure ends the commit.
      if (space.isProxyComponentSpace()) return;
      throw e;
    }
  }

  ///////////////////////////////////////////////////////////////
  // SyncBuffer API
  ///////////////////////////////////////////////////////////////

  protected void checkAutoStart(BValue val)
  {
    if (!(val instanceof BComponent)) return;

    BComponent c = (BComponent)val;
    BComponent p = (BComponent)c.getParent();
    // Only components whose parent is already running are started.
    if (p != null && p.isRunning())
    {
      if (listener != null) listener.updateStatus("Starting \"" + TransferStrategy.toString(c) + "\"...");
      c.start();
    }
  }

  protected BComponent findByHandle(Object handle, boolean create)
  {
    return space.findByHandle(handle, create);
  }

  public void set(BComponent c, Property[] path, BValue value, Context cx)
  {
    // When coalescing, only the top property name is recorded and the value is null, so nested
    // paths collapse into one op per top-level property.
    if (coalesce)
    {
      add(new SetOp(c, path[0].getName(), null));
      return;
    }

    String name = null;
    // Nested paths are joined with '/', e.g. properties a, b, c give "a/b/c".
    if (path.length != 1)
    {
      StringBuffer fullName = new StringBuffer(path[0].getName());
      for(int i = 1; i<path.length; ++i)
        fullName.append('/').append(path[i].getName());
      name = fullName.toString();
    }
    else
    {
      name = path[0].getName();
    }

    add(new SetOp(c, name, value));
  }

  public void add(BComponent c, String name, BValue value, int flags, BFacets facets, Context cx)
  {
    add(new AddOp(c, name, value, flags, facets));
  }

  public void remove(BComponent c, Property prop, Context cx)
  {
    add(new RemoveOp(c, prop.getName()));
  }

  public void rename(BComponent c, Property property, String toName, Context cx)
  {
    add(new RenameOp(c, property.getName(), toName));
  }

  public void reorder(BComponent c, Property[] properties, Context cx)
  {
    String[] names = new String[properties.length];
    for(int i=0; i<names.length; ++i) names[i] = properties[i].getName();
    add(new ReorderOp(c, names));
  }

  public void setFlags(BComponent c, Slot slot, int flags, Context cx)
  {
    add(new SetFlagsOp(c, slot.getName(), flags));
  }

  public void setFacets(BComponent c, Slot slot, BFacets facets, Context cx)
  {
    add(new SetFacetsOp(c, slot.getName(), facets));
  }

  public void setCategoryMask(final BComponent c, final BCategoryMask mask, Context cx)
  {
    add(new SetCategoryMaskOp(c, mask));
  }

  ///////////////////////////////////////////////////////////////
  // Access
  ///////////////////////////////////////////////////////////////

  /**
   * Return the current list to apply.
   */
  public synchronized SyncOp[] list()
  {
    // loads followed by ops in a flat array
    SyncOp[] list = new SyncOp[loads.size + ops.size];
    int i = 0;
    // Loads always come before all other ops in the list, whatever order they were added in.
    for (SyncOp x = loads.head; x != null; x = x.next) list[i++] = x;
    for (SyncOp x = ops.head;   x != null; x = x.next) list[i++] = x;
    return list;
  }

  ///////////////////////////////////////////////////////////////
  // Linked List
  ///////////////////////////////////////////////////////////////

  /**
   * Add new operation to linked list.
   */
  public synchronized void add(SyncOp op)
  {
    // An op may belong to only one list at a time; an op already linked elsewhere throws.
    if (op.prev != null || op.next != null) throw new IllegalStateException("Already in linked list " + op);
    if (coalesce && op instanceof SetOp)
      addSet((SetOp)op);
    else if (op instanceof LoadOp)
      loads.append(op);
    else
      ops.append(op);
  }

  /**
   * Fast lookup map to coalesce changes per
   * property into one operation per property.
   */
  private final void addSet(SetOp op)
  {
    BComponent component = op.component;
    String propName = op.name;

    // from component to property map
    HashMap map = (HashMap)propChanges.get(component);
    if (map != null)
    {
      // remove old operation
      SetOp old = (SetOp)map.get(propName);
      // A later set on the same property replaces the earlier one, and the new op goes to the end
      // of the list rather than taking the old position.
      if (old != null) ops.remove(old);
    }
    else
    {
      map = new HashMap(13);
      propChanges.put(component, map);
    }

    // put operation in map and list
    map.put(propName, op);
    ops.append(op);
  }

  static class OpLinkedList
  {
    void append(SyncOp op)
    {
      if (tail == null)
      {
        head = op;
        tail = op;
      }
      else
      {
        tail.next = op;
        op.prev = tail;
        tail = op;
      }
      size++;
    }

    void remove(SyncOp op)
    {
      SyncOp prev = op.prev;
      SyncOp next = op.next;
      if (prev != null)
        prev.next = next;
      else
        head = next;
      if (next != null)
        next.prev = prev;
      else
        tail = prev;
      size--;
    }

    /**
     * The size is left unchanged, since one node takes the place of another.
     */
    void replace(SyncOp op, SyncOp newOp)
    {
      newOp.prev = op.prev;
      newOp.next = op.next;
      if (op.prev != null)
        op.prev.next = newOp;
      else
        head = newOp;
      if (op.next != null)
        op.next.prev = newOp;
      else
        tail = newOp;
    }

    SyncOp head;
    SyncOp tail;
    int size;
  }

  ///////////////////////////////////////////////////////////////
  // Listener
  ///////////////////////////////////////////////////////////////

  /**
   * Set listener for this sync buffer if it is a TransferListener.
   */
  public void fw(Object listener)
  {
    // Objects that are not TransferListener are ignored and leave any earlier listener in place.
    if (listener instanceof TransferListener)
      this.listener = (TransferListener) listener;
  }

  ///////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////

  BComponentSpace space;      // space to apply to
  OpLinkedList loads;         // linked list of LoadOps
  OpLinkedList ops;           // linked list of ops
  boolean coalesce;           // coalesce changes per property
  HashMap propChanges;        // fast property lookup when coalesce true
  TransferListener listener;  // listener
  boolean checkForAutoStart;  // do we have auto start checks to execute in commit

  static BFacets noAutoStartFacets;

  static
  {
    HashMap map = new HashMap();
    map.put("niagaraAutoStart", BBoolean.FALSE);
    noAutoStartFacets = BFacets.make(map);
  }

  private final void init()
  {
    checkForAutoStart = true;
  }
}

package javax.baja.sync;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

/**
 * SyncOp models a single operation to
 * apply to a component in a SyncBuffer.
 *
 */
public abstract class SyncOp
{
  /**
   * Get the operation ID.
   */
  public abstract int getId();

  /**
   * Get the BComponent this operation is for.
   */
  public BComponent getComponent()
  {
    return component;
  }

  /**
   * Commit the entire operation.
   */
  abstract void commit(SyncBuffer buffer, BComponentSpace space, Context cx)
    throws Exception;

  /**
   * Encode this op
   */
  void encode(SyncEncoder out)
    throws Exception
  {
    // Ops without a component are written with the handle "?".
    handle = "?";
    if (component != null)
      handle = "" + component.getHandle();
    // The element name is the one-character op id, which make() reads back when decoding.
    out.start(String.valueOf((char)getId())).attr("h", handle);
    out.encodingSyncOp(this);
  }

  /**
   * Decode this op from an encoding.
   */
  void decode(SyncBuffer buffer, BComponentSpace space, SyncDecoder in)
    throws Exception
  {
    this.handle = in.elem().get("h");
    // Decoding through a buffer lets subclasses that override findByHandle resolve handles;
    // without a buffer the space resolves them directly.
    if (buffer != null)
      this.component = buffer.findByHandle(handle, false);
    else
      this.component = space.findByHandle(handle, false);
  }

  /**
   * Create the op by id.
   */
  public static SyncOp make(int id)
  {
    switch(id)
    {
      case LOAD:           return new LoadOp();
      case SET:            return new SetOp();
      case ADD:            return new AddOp();
      case REMOVE:         return new RemoveOp();
      case RENAME:         return new RenameOp();
      case REORDER:        return new ReorderOp();
      case SET_FLAGS:      return new SetFlagsOp();
      case SET_FACETS:     return new SetFacetsOp();
      case ADD_KNOB:       return new AddKnobOp();
      case REMOVE_KNOB:    return new RemoveKnobOp();
      case FIRE_TOPIC:     return new FireTopicOp();
      case SET_CATEGORY_MASK: return new SetCategoryMaskOp();
    }
    // Any id not listed in the constants is rejected.
    throw new IllegalArgumentException(""+id);
  }

  //////////////////////////////////////////
  // Standard implementations
  //////////////////////////////////////////

  public abstract String toString();

  String componentToString()
  {
    return component != null ? component.toPathString() : "null";
  }

  //////////////////////////////////////////
  // Constants
  //////////////////////////////////////////

  public static final int LOAD       = 'l';
  public static final int SET        = 's';
  public static final int ADD        = 'a';
  public static final int REMOVE     = 'v';
  public static final int RENAME     = 'r';
  public static final int REORDER    = 'o';
  public static final int SET_FLAGS  = 'f';
  public static final int SET_FACETS = 'x';
  public static final int ADD_KNOB    = 'k';
  public static final int REMOVE_KNOB = 'j';
  public static final int FIRE_TOPIC  = 't';
  public static final int SET_CATEGORY_MASK  = 'c';

  //////////////////////////////////////////
  // Fields
  //////////////////////////////////////////

  protected SyncOp(BComponent component)
  {
    init();
    this.component = component;
    if (this.component != null)
      this.handle = "" + this.component.getHandle();
  }

  protected SyncOp()
  {
    init();
  }

  BComponent component;  /* BComponent op is for */
  String handle;        /* encoded handle string */
  SyncOp prev;          /* used by SyncBuffer to implement LinkedList */
  SyncOp next;          /* used by SyncBuffer to implement LinkedList */
  boolean committed;    /* has this op been committed in the current run */
  SyncBuffer buffer;

  private final void init()
  {
    this.committed = false;
  }

  class SyncOpSecurityException extends SecurityException
  {
    SyncOpSecurityException()
    {
      super();
      // The exception keeps the op that raised it.
      this.syncOp = SyncOp.this;
    }

    SyncOpSecurityException(String msg)
    {
      super(msg);
      this.syncOp = SyncOp.this;
    }

    final SyncOp syncOp;
  }
}

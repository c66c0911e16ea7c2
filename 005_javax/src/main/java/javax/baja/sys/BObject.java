package javax.baja.sys;

import javax.baja.agent.AgentList;
import javax.baja.data.BIDataValue;
import javax.baja.spy.SpyWriter;

/**
 * BObject is the root of every Baja class.  It gives each object
 * its Type, the casts between the basic kinds of objects (simple,
 * complex, struct, component), a string form in a context, a
 * comparison of state (equivalent), an icon, the agents registered
 * on its type, a spy page and the framework hook fw().
 */
public abstract class BObject
  implements BInterface
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  protected BObject() {}

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Every subclass returns its own TYPE constant.
   */
  public Type getType() { return TYPE; }

  /**
   * Return this object.
   */
  public final BObject asObject() { return this; }

////////////////////////////////////////////////////////////////
// Kinds
////////////////////////////////////////////////////////////////

  /** Return if this is a BValue. */
  public boolean isValue() { return this instanceof BValue; }

  /** Cast to BValue, or throw ClassCastException. */
  public BValue asValue() { return (BValue)this; }

  /** Return if this is a BSimple. */
  public boolean isSimple() { return this instanceof BSimple; }

  /** Cast to BSimple, or throw ClassCastException. */
  public BSimple asSimple() { return (BSimple)this; }

  /** Return if this is a BComplex. */
  public boolean isComplex() { return this instanceof BComplex; }

  /** Cast to BComplex, or throw ClassCastException. */
  public BComplex asComplex() { return (BComplex)this; }

  /** Return if this is a BStruct. */
  public boolean isStruct() { return this instanceof BStruct; }

  /** Cast to BStruct, or throw ClassCastException. */
  public BStruct asStruct() { return (BStruct)this; }

  /** Return if this is a BComponent. */
  public boolean isComponent() { return this instanceof BComponent; }

  /** Cast to BComponent, or throw ClassCastException. */
  public BComponent asComponent() { return (BComponent)this; }

////////////////////////////////////////////////////////////////
// Identity
////////////////////////////////////////////////////////////////

  /**
   * Return if the given object holds the same state as this one.
   * The default is equals(), which for most objects is identity.
   */
  public boolean equivalent(Object obj)
  {
    // Subclasses whose state differs from their identity override this or equals.
    return equals(obj);
  }

  /**
   * Get the string form of this object in the given context.
   * The default is the type followed by the identity hash.
   */
  public String toString(Context cx)
  {
    // Uses the identity hash, so two objects with equal state print differently here.
    return getType() + "@" + Integer.toHexString(System.identityHashCode(this));
  }

  /**
   * Same as toString(null).
   */
  public String toString()
  {
    // Subclasses override toString(Context) and must accept a null context.
    return toString(null);
  }

  /**
   * Get a string for diagnostics: the Java class, the identity
   * hash and the string form (or the error raised making it).
   */
  public String toDebugString()
  {
    String s;
    // Catches Throwable so a failing toString still yields a diagnostic line; the error text
    // stands in for the string.
    try { s = toString(); } catch (Throwable e) { s = "<" + e + ">"; }
    return getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(this)) + " " + s;
  }

  /**
   * Get this object as a data value: itself if it is one, else
   * a BString of its string form.
   */
  public BIDataValue toDataValue()
  {
    // Non-data objects are wrapped as a BString of their context-free string.
    if (this instanceof BIDataValue) return (BIDataValue)this;
    return BString.make(toString(null));
  }

////////////////////////////////////////////////////////////////
// Presentation
////////////////////////////////////////////////////////////////

  /**
   * Get the display name of this object's type in the context's language.
   */
  public String getTypeDisplayName(Context cx)
  {
    return getType().getDisplayName(cx);
  }

  /**
   * Get the icon used to show this object.
   */
  public BIcon getIcon()
  {
    // The cache is unsynchronized. Concurrent first calls may each call BIcon.std and store their
    // own result. The local copy means the value returned is the one just read or made.
    BIcon x = defaultIcon;
    if (x == null) defaultIcon = x = BIcon.std("object.png");
    return x;
  }

  /**
   * Get the agents registered on this object's type (and its super
   * types), best match first.
   */
  public AgentList getAgents(Context cx)
  {
    // The context is not used here; subclasses may filter by it.
    return getType().getTypeInfo().getAgents();
  }

  /**
   * Same as getAgents(null).
   */
  public final AgentList getAgents()
  {
    return getAgents(null);
  }

////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////

  /**
   * Write this object's diagnostic page.
   */
  public void spy(SpyWriter out)
    throws Exception
  {
    // Subclasses add their own sections to this page.
    out.startProps();
    out.trTitle("BObject", 2);
    out.prop("type", getType());
    out.prop("class", getClass().getName());
    out.prop("toString", toString());
    out.endProps();
  }

////////////////////////////////////////////////////////////////
// Framework
////////////////////////////////////////////////////////////////

  /**
   * Return true if this object stands for "no value" (a NULL
   * constant).  Plain objects are never null.
   */
  public boolean isNull() { return false; }

  /**
   * Framework hook: a numbered request (see com.tridium.sys.schema.Fw)
   * with up to four arguments.  Subclasses answer the ids they know
   * and pass the rest to super; the base answers null.
   */
  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    // Unknown ids reach here and get null.
    return null;
  }

  /**
   * Same as fw(id, null, null, null, null).
   */
  public final Object fw(int id)
  {
    return fw(id, null, null, null, null);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  private static BIcon defaultIcon;

  /**
   * getType in each subclass returns that subclass's own TYPE.
   */
  public static final Type TYPE = Sys.loadType(BObject.class);

}

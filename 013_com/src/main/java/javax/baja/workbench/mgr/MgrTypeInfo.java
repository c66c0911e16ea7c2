package javax.baja.workbench.mgr;

import javax.baja.gx.BImage;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

/**
 * MgrTypeInfo describes a kind of component a manager can create: a
 * type, or a prototype component that new ones are copied from.
 */
public abstract class MgrTypeInfo
{
  /**
   * Info for new instances of a component type.
   */
  public static MgrTypeInfo make(Type type)
  {
    // Null and non-component types are refused here, so the BComponent cast in newInstance holds
    // for every info made this way.
    if (type == null) throw new NullPointerException("type");
    if (!type.is(BComponent.TYPE))
      throw new IllegalArgumentException("Not a component type: " + type);
    return new TypeInfo(type);
  }

  /**
   * Info for new instances copied from the prototype.
   */
  public static MgrTypeInfo make(javax.baja.registry.TypeInfo type)
  {
    // The registry info is resolved to its loaded Type and then checked like make(Type).
    return make(type.getTypeSpec().getResolvedType());
  }

  public static MgrTypeInfo make(BComponent prototype)
  {
    if (prototype == null) throw new NullPointerException("prototype");
    return new PrototypeInfo(prototype);
  }

  public static MgrTypeInfo[] makeArray(Type type)
  {
    return new MgrTypeInfo[] { make(type) };
  }

  public static MgrTypeInfo[] makeArray(javax.baja.registry.TypeInfo[] types)
  {
    MgrTypeInfo[] r = new MgrTypeInfo[types.length];
    for(int i=0; i<r.length; ++i) r[i] = make(types[i]);
    return r;
  }

  public static MgrTypeInfo[] makeArray(Type[] types)
  {
    MgrTypeInfo[] r = new MgrTypeInfo[types.length];
    for(int i=0; i<r.length; ++i) r[i] = make(types[i]);
    return r;
  }

  /**
   * The type of the components this info makes.
   */
  public abstract Type getType();

  public String getDisplayName() { return getDisplayName(null); }

  public String getDisplayName(Context cx)
  {
    return getType().getDisplayName(cx);
  }

  public BImage getIcon()
  {
    // The icon is made once, from an instance of the type, and cached in the field.
    if (icon == null) icon = BImage.make(getType().getInstance().getIcon());
    return icon;
  }

  /**
   * Make a new component.
   */
  public abstract BComponent newInstance()
    throws Exception;

  /**
   * True when the component is of this info's type.
   */
  public boolean isMatchable(BComponent c)
  {
    return c != null && c.getType().is(getType());
  }

  public boolean equals(Object o)
  {
    // Two infos are equal only when they are of the same kind and have the same type.
    // PrototypeInfo replaces this test with prototype identity.
    return o instanceof MgrTypeInfo && o.getClass() == getClass() && ((MgrTypeInfo)o).getType() == getType();
  }

  /**
   * Hashes on the type to match equals; PrototypeInfo overrides both together.
   */
  public int hashCode() { return getType().hashCode(); }

  public String toString() { return getDisplayName(null); }

  BImage icon;

////////////////////////////////////////////////////////////////
// Kinds
////////////////////////////////////////////////////////////////

  static class TypeInfo
    extends MgrTypeInfo
  {
    TypeInfo(Type type) { this.type = type; }

    public Type getType() { return type; }

    public BComponent newInstance()
      throws Exception
    {
      return (BComponent)type.getInstance();
    }

    final Type type;
  }

  static class PrototypeInfo
    extends MgrTypeInfo
  {
    PrototypeInfo(BComponent prototype) { this.prototype = prototype; }

    public Type getType() { return prototype.getType(); }

    public String getDisplayName(Context cx)
    {
      String name = prototype.getName();
      // A prototype that has a name uses its own display name; an unnamed one falls back to the
      // type's display name.
      return name != null ? prototype.getDisplayName(cx) : super.getDisplayName(cx);
    }

    public BComponent newInstance()
    {
      // Every call returns a new copy, so the prototype itself is never handed out to be added.
      return (BComponent)prototype.newCopy();
    }

    public boolean equals(Object o)
    {
      // Compared by identity, so two prototypes of the same type are different infos.
      return o instanceof PrototypeInfo && ((PrototypeInfo)o).prototype == prototype;
    }

    public int hashCode() { return prototype.hashCode(); }

    final BComponent prototype;
  }
}

package javax.baja.sys;

/**
  * BStruct simply implements {@link BComplex} as a non-navigable,
  * meta-data oriented class.  See the <b>struct</b> schema feature for
  * details on defining a new BStruct subclass.
  *
  */
public class BStruct
  extends BComplex
{

  /**
   * BStruct keeps its own TYPE so subclasses are told apart from BComplex.
   */
  public Type getType() { return TYPE; }
  static Class cachedClass;
  /**
   * The same array-class lookup resolves this type as the other B classes do; a missing class
   * becomes NoClassDefFoundError.
   */
  public static final Type TYPE = Sys.loadType(cachedClass == null? cachedClass = classForName("[Ljavax.baja.sys.BStruct;", false) : cachedClass);
  static Class classForName(String name, boolean wantArray) { try { Class c = Class.forName(name); return wantArray? c : c.getComponentType(); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }

}

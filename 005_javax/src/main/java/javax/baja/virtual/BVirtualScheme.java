package javax.baja.virtual;

import javax.baja.naming.BSlotScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVirtualScheme is the "virtual" slot path scheme,
 * and provides a singleton instance which parses
 * ord bodies into VirtualPaths.
 *
 */
public final class BVirtualScheme
  extends BSlotScheme
{ 

  /**
   * The private constructor leaves INSTANCE as the only instance, bound to the "virtual" scheme
   * id.
   */
  private BVirtualScheme() { super("virtual"); }
  
  /**
   * INSTANCE must be declared before TYPE is loaded in the static block, since static initializers
   * run in textual order.
   */
  public static final BVirtualScheme INSTANCE = new BVirtualScheme();
  
  /**
   * Return a new VirtualPath instance for the supplied encoding.
   */
  public final OrdQuery parse(String encoding) { return new VirtualPath(getId(), encoding); }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////
  
  /**
   * Get the object's type.
   *
   */
  public final Type getType() { return TYPE; }
  public static final Type TYPE;
  
////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////

  static
  {
    // The array class name is loaded and its component type taken, which yields this class itself.
    TYPE = Sys.loadType(BVirtualScheme.bVirtualSchemeClass != null ? BVirtualScheme.bVirtualSchemeClass : (bVirtualSchemeClass = BVirtualScheme.classForName("[Ljavax.baja.virtual.BVirtualScheme;", false)));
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

  static java.lang.Class bVirtualSchemeClass;

}

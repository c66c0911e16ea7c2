package javax.baja.sys;

/**
 * BInterface is the common interface for Baja interface types,
 * giving access to the implementing object, its type, its string
 * form and its state comparison.
 */

public interface BInterface
{

///////////////////////////////////////////////////////////////////////////
// String
///////////////////////////////////////////////////////////////////////////

  /**
   * Get a string representation of this object
   * using the specified context.
   */
  public String toString(Context cx);

///////////////////////////////////////////////////////////////////////////
// Any methods
///////////////////////////////////////////////////////////////////////////

  /**
   * All objects in Baja have the notion of equivalent state,
   * that is, do they contain the same state?  This method is
   * meant for comparing object state, not identity.
   * @param object the object to compare for equivalent state.
   * @return true if both the passed in object and this object have
   * identical state.
   */
  public boolean equivalent(Object object);

///////////////////////////////////////////////////////////////////////////
// Conversion
///////////////////////////////////////////////////////////////////////////

  /**
   * Return this object as a {@link BObject}
   */
  public BObject asObject();

/////////////////////////////////////////////////////////////////
// Type
/////////////////////////////////////////////////////////////////

  /**
   * All objects in Baja are typed.
   */
  public Type getType();

  static Type begin$TYPE()
  {
    // The class is resolved through its array form "[L...;" and then reduced to the component
    // type. The result is cached in ClassLiteralHelper, so later calls skip Class.forName.
    return Sys.loadType(ClassLiteralHelper.bInterfaceClass != null ? ClassLiteralHelper.bInterfaceClass : (ClassLiteralHelper.bInterfaceClass = ClassLiteralHelper.classFor("[Ljavax.baja.sys.BInterface;", false)));
  }

  /**
   * The type that represents this class
   */
  public static final Type TYPE = begin$TYPE();
}

package javax.baja.sys;

/**
 * BSingleton is the base class for types which have exactly one
 * instance.  A concrete subclass declares it as a public static
 * final field INSTANCE, before its TYPE field, and the type hands
 * out that instance instead of making new ones.
 */
public abstract class BSingleton
  extends BObject
{
  public Type getType() { return TYPE; }

  /**
   * Created once when the class initializes; Sys.loadType boots the runtime first if it is not yet
   * booted.
   */
  public static final Type TYPE = Sys.loadType(BSingleton.class);
}

package javax.baja.sys;

/**
 * BAction is the value of a dynamic action slot: added to a
 * BComponent as a property, it makes the property act as an Action
 * whose parameter, return type and behaviour this object gives.
 */
public abstract class BAction
  extends BStruct
{

  /**
   * Get the type of the argument, or null if the action takes none.
   */
  public abstract Type getParameterType();

  /**
   * Get the default argument, or null if the action takes none.
   */
  public abstract BValue getParameterDefault();

  /**
   * Get the type of the result, or null if the action returns nothing.
   */
  public abstract Type getReturnType();

  /**
   * Get the facets of the action slot; BFacets.NULL means the
   * facets of the property are used.
   */
  public BFacets getFacets() { return BFacets.NULL; }

  /**
   * Run the action on the given component with the given argument.
   */
  public abstract BValue invoke(BComponent target, BValue arg)
    throws Exception;

  /**
   * A subclass that does not override getType reports the BAction type.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAction.class);

}

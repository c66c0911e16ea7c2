package javax.baja.sys;

/**
 * Action is a Slot which names a command on a BComponent,
 * taking zero or one argument and returning zero or one value.
 */
public interface Action
  extends Slot
{

  /**
   * Get the type of the argument, or null if the action takes none.
   */
  public Type getParameterType();

  /**
   * Get a copy of the default argument, or null if the action
   * takes none.
   */
  public BValue getParameterDefault();

  /**
   * Get the type of the result, or null if the action returns nothing.
   */
  public Type getReturnType();

}

package javax.baja.sys;

/**
 * ModuleIncompatibleException is thrown when a module
 * is incompatible.
 *
 */
public class ModuleIncompatibleException
  extends ModuleException
{

  /**
   * Both constructors leave the cause unset; only the message distinguishes instances.
   */
  public ModuleIncompatibleException(String message)
  {
    super(message);
  }

  public ModuleIncompatibleException()
  {
  }

}

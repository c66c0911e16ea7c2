package javax.baja.sys;

/**
 * ModuleNotFoundException is thrown when a module
 * cannot be found.  The message is the module name.
 *
 */
public class ModuleNotFoundException
  extends ModuleException
{

  /**
   * The message doubles as the module name, so a null name yields null here.
   */
  public String getModuleName()
  { return getMessage(); }

  /**
   * The cause keeps the underlying lookup failure attached.
   */
  public ModuleNotFoundException(String moduleName, Throwable cause)
  {
    super(moduleName, cause);
  }

  public ModuleNotFoundException(String moduleName)
  {
    super(moduleName);
  }

}

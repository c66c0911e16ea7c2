package javax.baja.obix.io;

/**
 * Holder for the cached class of BIObixAgent.
 */
final class BIObixAgent$1
{
  /**
   * Cached class, set on first lookup and then reused instead of loading it again.
   */
  static Class class$javax$baja$obix$io$BIObixAgent;

  /**
   * Load a class by name; unless keepArray is set, an array
   * class name yields its component type.
   */
  static Class classForName(String name, boolean keepArray)
  {
    // Any missing class surfaces as a NoClassDefFoundError, an unchecked error.
    try
    {
      Class cls = Class.forName(name);
      if (!keepArray) cls = cls.getComponentType();
      return cls;
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}

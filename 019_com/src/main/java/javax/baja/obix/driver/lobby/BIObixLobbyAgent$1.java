package javax.baja.obix.driver.lobby;

/**
 * Holder for the cached class of BIObixLobbyAgent.
 */
final class BIObixLobbyAgent$1
{
  /**
   * Cached class, set on first lookup and then reused instead of loading it again.
   */
  static Class class$javax$baja$obix$driver$lobby$BIObixLobbyAgent;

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
      // For a name that is not an array class, getComponentType gives null.
      if (!keepArray) cls = cls.getComponentType();
      return cls;
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}

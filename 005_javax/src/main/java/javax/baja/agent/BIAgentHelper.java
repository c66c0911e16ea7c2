package javax.baja.agent;

/**
 * Caches the class used to load the BIAgent type.
 */
final class BIAgentHelper
{
  static Class typeClass;
  
  /**
   * With isArray false this returns the component type of the named class, so className must name
   * an array class.
   */
  static Class resolveClass(String className, boolean isArray)
  {
    try
    {
      Class cls = Class.forName(className);
      if (!isArray)
        cls = cls.getComponentType();
      return cls;
    }
    catch(ClassNotFoundException e)
    {
      // A missing class is turned into an Error, so callers building static types need no checked
      // exception handling.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}

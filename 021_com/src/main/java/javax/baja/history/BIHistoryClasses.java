/*
 * Resolves the Class behind BIHistory's TYPE by loading the array class name and taking its
 * component type, then keeps it in historyClass so later calls skip the lookup.
 */
package javax.baja.history;

/**
 * Resolves and caches the Class used to load the Type of BIHistory.
 */
final class BIHistoryClasses
{
  static Class resolveClass(String typeName, boolean isIf)
  {
    try
    {
      Class resolvedClass = Class.forName(typeName);
      
      // For an array name such as the one loadHistoryClass passes, this step yields the element
      // class.
      if (isIf == false)
      {
        resolvedClass = resolvedClass.getComponentType();
      }
      
      return resolvedClass;
    }
    catch (ClassNotFoundException e)
    {
      // The checked exception becomes an Error.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static Class loadHistoryClass()
  {
    Class c = historyClass;
    if (c == null)
    {
      c = resolveClass("[Ljavax.baja.history.BIHistory;", false);
      historyClass = c;
    }
    return c;
  }

  static Class historyClass;
}

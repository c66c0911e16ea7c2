/*
 * Package-private holder for a helper that loads a class by name and, unless array is true,
 * returns its component type.
 */
package javax.baja.user;

final class BIDefaultAuthAgentHelper
{
  static Class classForName(String name, boolean array)
  {
    try
    {
      Class cls = Class.forName(name);
      if (!array) cls = cls.getComponentType();
      return cls;
    }
    catch (ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }
  static Class typeClass;
}

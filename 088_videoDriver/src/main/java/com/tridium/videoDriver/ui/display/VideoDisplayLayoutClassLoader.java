package com.tridium.videoDriver.ui.display;

/**
 * Holds the cached class of BIVideoDisplayLayout used to load its type.
 */
final class VideoDisplayLayoutClassLoader
{

  /**
   * With component false the named class must be an array type; its element class is returned.
   */
  static Class classForName(String className, boolean component)
  {
    try
    {
      Class c = Class.forName(className);
      if (!component) c = c.getComponentType();
      return c;
    }
    catch (ClassNotFoundException e)
    {
      String s = e.getMessage();
      // A missing class becomes an Error, which aborts the static type initialiser that called it.
      throw new NoClassDefFoundError(s);
    }
  }

  static Class layoutClass;
}

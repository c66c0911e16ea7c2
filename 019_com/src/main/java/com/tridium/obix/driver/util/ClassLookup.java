package com.tridium.obix.driver.util;

/**
 * Helper that loads and caches the class used to build
 * BIObixPollable.TYPE.
 */
@SuppressWarnings("all")
final class ClassLookup
{

  /**
   * Loads a class by name. With primitive false the name must be an array descriptor such as
   * "[Lpkg.Name;", and the element class is returned.
   */
  static Class loadClass(String s, boolean primitive)
  {
    try
    {
      Class c = Class.forName(s);
      if (primitive) return c;
      return c.getComponentType();
    }
    catch (ClassNotFoundException e)
    {
      // A missing class becomes an Error, so a static initializer using this fails outright.
      String err = e.getMessage();
      throw new NoClassDefFoundError(err);
    }
  }

  static Class typeClass;

}

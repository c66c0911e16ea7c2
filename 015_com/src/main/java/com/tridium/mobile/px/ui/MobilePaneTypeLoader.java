package com.tridium.mobile.px.ui;

/**
 * Loads and caches the class used for the BIMobilePane type.
 */
final class MobilePaneTypeLoader
{
    static Class loadClass(String s, boolean f)
    {
      try
      {
        // A missing class becomes NoClassDefFoundError, which makes the interface's TYPE
        // initialization fail at class load.
        Class c = Class.forName(s);
        if (!f)
          c = c.getComponentType();
        return c;
      }
      catch(ClassNotFoundException e)
      {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

    static Class paneInterfaceClass;
}

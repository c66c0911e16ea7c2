/*
 * Maps a Java class to a small integer code for certain primitive types, String and BObject types,
 * and loads classes for that check.
 */
package com.tridium.sys.schema;

public class Utils
{

  public static int getTypeAccess(Class classObj)
  {
    if (classObj.isPrimitive()) {
      if (classObj == Boolean.TYPE)
        return 0;
      else if (classObj == Integer.TYPE)
        return 2;
      else if (classObj == Long.TYPE)
        return 3;
      else if (classObj == Float.TYPE)
        return 4;
      else if (classObj == Double.TYPE)
        return 5;
    }
    else
    {
      // The String and BObject classes are loaded once, by taking the component type of their
      // array class names, and are then cached in static fields.
      if (stringClass == null)
        stringClass = loadClass("[Ljava.lang.String;", false);
      if (classObj == stringClass)
        return 6;

      if (bObjectClass == null)
        bObjectClass = loadClass("[Ljavax.baja.sys.BObject;", false);
      if (bObjectClass.isAssignableFrom(classObj))
        return 7;
    }

    // Any other class, such as char or a reference type that is not a BObject, gives -1.
    return -1;
  }

  /**
   * Load a class by name.  If keepArray is false then we make
   * sure we load the component type.
   */
  static Class loadClass(String className, boolean keepArray)
  {
    try
    {
      Class klass = Class.forName(className);
      return keepArray ? klass : klass.getComponentType();
    }
    catch(ClassNotFoundException e)
    {
      NoClassDefFoundError err = new NoClassDefFoundError(e.getMessage());
      throw err;
    }
  }

  static Class stringClass;
  static Class bObjectClass;

}

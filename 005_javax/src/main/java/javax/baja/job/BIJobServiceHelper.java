package javax.baja.job;

/**
 * Holds the lazily cached Class for the static TYPE field of BIJobService, since an interface
 * cannot declare its own mutable static cache.
 */
final class BIJobServiceHelper
{

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////
  static Class biJobServiceClass;

  /**
   * Load a class by name; unless array is set, the
   * component type of the named array class is returned.
   */
  static Class loadClass(String className, boolean array)
  {
    // The name is given as an array descriptor, so the array class is looked up and its element
    // type returned unless array is true.
    try
    {
      Class c = Class.forName(className);
      return array ? c : c.getComponentType();
    }
    catch (ClassNotFoundException cnfe)
    {
      // A missing class is rethrown as an Error, so static initialisation of TYPE fails hard
      // rather than leaving a null type.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

}

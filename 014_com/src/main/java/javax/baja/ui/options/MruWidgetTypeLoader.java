/*
 * Resolves classes by name and holds the cached class that BIMruWidget's type loading reuses.
 */
package javax.baja.ui.options;

final class MruWidgetTypeLoader
{
  static Class bimMruWidgetClass;

  static Class classFor(String name, boolean isClass)
  {
    try
    {
      Class c = Class.forName(name);
      // With isClass false the name denotes an array class, so its element class is returned.
      return !isClass ? c.getComponentType() : c;
    }
    catch (ClassNotFoundException x)
    {
      throw new NoClassDefFoundError(x.getMessage());
    }
  }
}

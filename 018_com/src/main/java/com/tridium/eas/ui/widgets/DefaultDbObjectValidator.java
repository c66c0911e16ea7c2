package com.tridium.eas.ui.widgets;

/*****************************************************************************************
 * DefaultDbObjectValidator allows the user to select
 * any type of EAS object.
 *****************************************************************************************/
public class DefaultDbObjectValidator
 implements DbObjectValidator
{
  public DefaultDbObjectValidator()
  {
    // Each entry is resolved by name once and then cached in a static field for later instances.
    this(new Class[]{dataPointClass == null ? (dataPointClass = classForName("com.tridium.eas.api.DataPoint")) : dataPointClass,
                     staticGroupClass == null ? (staticGroupClass = classForName("com.tridium.eas.api.StaticGroup")) : staticGroupClass,
                     dynGroupClass == null ? (dynGroupClass = classForName("com.tridium.eas.api.DynGroup")) : dynGroupClass,
                     siteClass == null ? (siteClass = classForName("com.tridium.eas.api.Site")) : siteClass,
                     meterClass == null ? (meterClass = classForName("com.tridium.eas.api.Meter")) : meterClass,
                     nullSelectionUserObjectClass == null ? (nullSelectionUserObjectClass = classForName("com.tridium.eas.ui.widgets.NullSelectionUserObject")) : nullSelectionUserObjectClass});
  }

  /**
   * The array is kept as given, and a null array fails on the first check.
   */
  public DefaultDbObjectValidator(Class[] classList)
  {
    this.classList = classList;
  }

  /***************************************************************************************
   * For a given db class, return true if an object of that
   * type is allowed to be loaded into the tree.
   ***************************************************************************************/
  public boolean allowLoadUserObject(Class clazz)
  {
    // Subclasses count as allowed, because the test is isAssignableFrom against each listed class.
    // An empty list allows nothing.
    for (int i = 0; i < classList.length; i++)
    {
      if (classList[i].isAssignableFrom(clazz))
      {
        return true;
      }
    }
    return false;
  }

  /***************************************************************************************
   * For a given db object, return true if an object of that
   * type is allowed to be displayed in the tree.
   ***************************************************************************************/
  public boolean allowShowUserObject(Object userObject)
  {
    // A null object is never shown.
    return (userObject != null) && allowLoadUserObject(userObject.getClass());
  }

   private Class[] classList;

   /***************************************************************************************
    * Lazy ojbect class.
    ***************************************************************************************/
   static Class classForName(String x)
   {
     // A missing class surfaces as an Error, so callers do not have to catch a checked exception.
     try { return Class.forName(x); }
     catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
   }
   static Class dataPointClass;
   static Class staticGroupClass;
   static Class dynGroupClass;
   static Class siteClass;
   static Class meterClass;
   static Class nullSelectionUserObjectClass;
}

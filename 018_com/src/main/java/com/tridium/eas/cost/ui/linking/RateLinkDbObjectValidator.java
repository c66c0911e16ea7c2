/*
 * Refuses to load any user object whose class is DataPoint or a subclass of it, and leaves every
 * other class to the inherited check.
 */
package com.tridium.eas.cost.ui.linking;

import com.tridium.eas.ui.widgets.DefaultDbObjectValidator;

public class RateLinkDbObjectValidator extends DefaultDbObjectValidator
{
  public boolean allowLoadUserObject(Class clazz)
  {
    // The DataPoint class is looked up by name on first use and then kept in the shared static
    // field.
    if (dataPointClass == null)
      dataPointClass = loadClass("com.tridium.eas.api.DataPoint");
    
    if (dataPointClass.isAssignableFrom(clazz))
    {
      return false;
    }
    else
    { 
      return super.allowLoadUserObject(clazz);
    }
  }
  
  static Class loadClass(String clazz)
  {
    try
    {
      return Class.forName(clazz);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  static Class dataPointClass = null;  
}

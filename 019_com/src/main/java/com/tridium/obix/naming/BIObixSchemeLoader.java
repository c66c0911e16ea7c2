package com.tridium.obix.naming;

/**
 * Holds the cached class used to load the TYPE of BIObixScheme.
 */
final class BIObixSchemeLoader
{

/**
 * Load the named class; unless <code>array</code> is set,
 * return its component type instead.
 */
static Class classFor(String s, boolean array)
{
  try
  {
    // For a name that is not an array class, getComponentType returns null.
    Class c = Class.forName(s);
    if(!array)
      c = c.getComponentType();
    return c;
  }
  catch(ClassNotFoundException e)
  {
    // A missing class becomes an Error rather than a checked exception.
    throw new NoClassDefFoundError(e.getMessage());
  }
}

  /**
   * Filled by BIObixScheme.initType and reused by later calls.
   */
  static Class cachedClass;
}

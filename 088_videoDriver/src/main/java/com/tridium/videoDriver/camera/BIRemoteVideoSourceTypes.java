/*
 * Caches and loads the class from which the remote video source interface builds its Type.
 */
package com.tridium.videoDriver.camera;

final class BIRemoteVideoSourceTypes
{
  static Class remoteVideoSourceClass;

  static Class loadClass(String className, boolean isType)
  {
    try
    {
      Class cls = Class.forName(className);
      if (isType)
      {
        return cls;
      }
      else
      {
        return cls.getComponentType();
      }
    }
    catch (ClassNotFoundException ex)
    {
      // The checked exception becomes an Error, so a missing class fails type creation without a
      // throws clause.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}

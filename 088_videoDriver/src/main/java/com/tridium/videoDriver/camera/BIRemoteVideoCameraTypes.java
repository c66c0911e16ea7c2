/*
 * Caches and loads the class from which the remote video camera interface builds its Type.
 */
package com.tridium.videoDriver.camera;

final class BIRemoteVideoCameraTypes{

  static Class remoteVideoCameraClass;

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
        // Given an array class name, this returns its element class; a name that is not an array
        // would give null.
        return cls.getComponentType();
      }
    }
    catch (ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}

/*
 * Caches and loads the class used to build the camera device extension interface's Type.
 */
package com.tridium.videoDriver.camera;

final class BIVideoCameraDeviceExtTypes{

  static Class videoCameraDeviceExtClass;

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
      // A missing class becomes an Error, so TYPE cannot be created without it.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}

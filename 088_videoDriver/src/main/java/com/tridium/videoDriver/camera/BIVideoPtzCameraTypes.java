/*
 * Caches and loads the class from which the pan/tilt/zoom camera interface builds its Type.
 */
package com.tridium.videoDriver.camera;

final class BIVideoPtzCameraTypes{

  static Class videoPtzCameraClass;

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
      // A missing class surfaces as an Error rather than a checked exception.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}

/*
 * Resolves a class by name through classFor, returning the class itself or, when flag is false,
 * its component type.
 */
package com.tridium.ddfVideo.comm.req;

final class BIDdfCameraTimeReqHelper {

  static Class cameraTimeReqClass;

  static Class classFor(String s, boolean flag) {
    try {
      Class cls = Class.forName(s);
      return flag ? cls : cls.getComponentType();
    }
    catch(ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

}

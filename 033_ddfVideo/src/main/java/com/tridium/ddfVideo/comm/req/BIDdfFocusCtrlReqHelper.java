/*
 * Resolves a class by name through classFor; a missing class surfaces as NoClassDefFoundError
 * instead of ClassNotFoundException.
 */
package com.tridium.ddfVideo.comm.req;

final class BIDdfFocusCtrlReqHelper {

  static Class focusCtrlReqClass;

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

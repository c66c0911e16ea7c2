package com.tridium.mobile.px.ui;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Generic interface that defines properties & behavior of a Pane widget that the mobile px
 * viewer can render.
 *
 */
public interface BIMobilePane extends BInterface {

/*
   This comment signals to build scripts to generate code from below -- Please do not remove

   BEGIN TYPE */
// END TYPE
  public static final Type TYPE = beginType();

 /**
  * Initializes TYPE field with the returned Type.
  */
  static Type beginType() {
    // The interface Type is loaded once, and the class is cached in MobilePaneTypeLoader for later
    // calls.
    Class c = MobilePaneTypeLoader.paneInterfaceClass;
    if (c == null) {
      // The array class name is resolved, and then false picks its component type, which is the
      // interface class itself.
      c = MobilePaneTypeLoader.loadClass("[Lcom.tridium.mobile.px.ui.BIMobilePane;", false);
      MobilePaneTypeLoader.paneInterfaceClass = c;
    }
    return Sys.loadType(c);
  }
}

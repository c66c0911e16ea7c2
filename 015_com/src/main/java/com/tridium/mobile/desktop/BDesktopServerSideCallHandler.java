/*
 * Answers client calls for the mobile app desktop. getAppDisplayInfo looks at the direct children
 * of the given component. For each app component that is, or contains, a readable operational
 * mobile web app, it adds an entry with the app's display name, icon and slot path ord. A
 * recursive helper makes that check. One shared INSTANCE serves every call, and no state is kept
 * between calls.
 */
package com.tridium.mobile.desktop;

import javax.baja.app.BApp;
import javax.baja.app.BIAppComponent;
import javax.baja.app.BIAppFolder;
import javax.baja.box.BIServerSideCallHandler;
import javax.baja.sys.BComponent;
import javax.baja.sys.BSingleton;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.app.mobile.BIMobileWebApp;

/**
 * This type defines the methods that will be called directly from the client.
 * Each of these methods is prefaced with 'get'.
 *
 */
public final class BDesktopServerSideCallHandler
  extends BSingleton implements BIServerSideCallHandler {

  public static final BDesktopServerSideCallHandler INSTANCE = new BDesktopServerSideCallHandler();

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDesktopServerSideCallHandler.class);


  ///////////////////////////////////////////////////////////////////////////
  //
  /// Public Methods
  //
  ///////////////////////////////////////////////////////////////////////////

  public BValue getAppDisplayInfo(BComponent c, Context cx)
    throws Exception {
    
    BComponent[] child = c.getChildComponents();
    BComponent display = new BComponent();

    for (int i=0; i < child.length;i++) {
      // Children that are not app components are skipped without any recursion. If nothing
      // qualifies, the returned component has no children.
      if (child[i].getType().is(BIAppComponent.TYPE) && hasOperationalMobileWebApps(child[i], cx)) {
        BIAppComponent app = (BIAppComponent)child[i];
        BComponent comp = new BComponent();
        comp.add("appDisplayName", BString.make(app.getAppDisplayName(cx)));
        comp.add("appDisplayIcon", app.getAppDisplayIcon());
        comp.add("appSlotPath", child[i].getSlotPathOrd());

        display.add(null, comp);
      }
    }

    return display;
  }

  private final boolean hasOperationalMobileWebApps(BComponent c, Context cx) {
    // Read access is checked first. An unreadable component is rejected even if it is an
    // operational app, and an unreadable folder hides everything beneath it.
    if (!c.canRead(c.getHandleOrd().resolve(c, cx))) {
      return false;
    }

    // A mobile web app is cast to BApp to read isOperational. One that is not operational falls
    // through to the folder check.
    if (c instanceof BIMobileWebApp && ((BApp)c).isOperational()) {
      return true;
    }

    // The folder search is depth-first and stops at the first match, so one operational app
    // anywhere inside the folder is enough.
    if (c instanceof BIAppFolder) {
      BComponent[] child =  c.getChildComponents();
      for (int i=0; i < child.length; i++) {
        if (hasOperationalMobileWebApps(child[i], cx)) {
          return true;
        }
      }
    } 

    return false;
  }

  /////////////////////////////////////////////////////////////////////////
  // Private Constructor
  /////////////////////////////////////////////////////////////////////////

  private BDesktopServerSideCallHandler()
  {
  }

  ///////////////////////////////////////////////////////////////////////////
  // LoadClass - Auto Generated
  ///////////////////////////////////////////////////////////////////////////

  static Class loadClass(String className, boolean asPrimitive)
  {
    try
    {
      Class cls = Class.forName(className);
      // With asPrimitive false, className must name an array class, and its element type is
      // returned. A missing class is rethrown as NoClassDefFoundError.
      if (asPrimitive == false) cls = cls.getComponentType();
      return cls;
    }
    catch (ClassNotFoundException x)
    {
      throw new NoClassDefFoundError(x.getMessage());
    }
  }

}

  ////////////////////////////////////////////////////////////////
// End BDesktopServerSideCallHandler
////////////////////////////////////////////////////////////////

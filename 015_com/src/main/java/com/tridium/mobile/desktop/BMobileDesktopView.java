/*
 * Renders the mobile desktop page for an app component. The page comes from a fixed Velocity
 * template. initVelocityContext adds a "title" entry with the viewed component's display name,
 * which the template can use. The shared INSTANCE is the only instance this class creates.
 */
package com.tridium.mobile.desktop;

import com.tridium.mobile.BVelocityMobileView;
import com.tridium.mobile.util.MobileUtil;

import javax.baja.app.BIAppComponent;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIWebProfile;
import javax.baja.web.WebOp;
import javax.baja.web.mobile.BIMobileWebView;

import org.apache.velocity.VelocityContext;

/**
 * Mobile desktop view that renders the desktop template, titled with the
 * display name of the app component being viewed.
 *
 */
public final class BMobileDesktopView 
  extends BVelocityMobileView
  implements BIMobileWebView
{
  /////////////////////////////////////////////////////////////////////////
  // Type Information
  /////////////////////////////////////////////////////////////////////////

  public static final BMobileDesktopView INSTANCE = new BMobileDesktopView();
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobileDesktopView.class);

  @Override
  public BOrd getTemplateFileOrd(WebOp op)
  {
    // Every request uses the same template ord, whatever the WebOp.
    return MobileUtil.createFileOrd("mobile/com/tridium/mobile/desktop/rc/desktop.vm", "util/");
  }

  @Override
  protected void initVelocityContext(VelocityContext cx, WebOp op, BIWebProfile profile)
  {
    // The op's target must be an app component, because any other type fails this cast. The op
    // itself is passed as the Context, so the display name is resolved for the current request.
    BIAppComponent view = (BIAppComponent)op.get();
    cx.put( "title", view.getAppDisplayName(op) );
  }

  ///////////////////////////////////////////////////////////////////////////
  // LoadClass - Auto Generated
  ///////////////////////////////////////////////////////////////////////////

  static Class loadClass(String className, boolean asPrimitive)
  {
    try
    {
      Class cls = Class.forName(className);
      // When asPrimitive is false, the class looked up is an array class and its component type is
      // returned instead.
      if (asPrimitive == false) cls = cls.getComponentType();
      return cls;
    }
    catch (ClassNotFoundException x)
    {
      throw new NoClassDefFoundError(x.getMessage());
    }
  }

}  
  ///////////////////////////////////////////////////////////////////////////
// End BMobileDesktopView
///////////////////////////////////////////////////////////////////////////

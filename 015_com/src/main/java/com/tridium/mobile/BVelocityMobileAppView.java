/*
 * Base for mobile views tied to one mobile app: a subclass names the app type, and the view finds
 * the app as a service of that type. Before rendering, the app goes into the Velocity context
 * under "app" and then the subclass hook runs. When view info is built, the app must be
 * operational, and its simple properties are written into a JSON object under "app" before the
 * second hook adds more.
 */
package com.tridium.mobile;

import java.io.IOException;

import javax.baja.app.BApp;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIWebProfile;
import javax.baja.web.WebOp;
import javax.baja.web.app.mobile.MobileWebAppUtil;
import javax.baja.web.mobile.BIMobileWebOperationalView;

import org.apache.velocity.VelocityContext;
import org.json.JSONObject;

/**
 * Base class for Mobile Velocity app views. They are rendered with the BDefaultMobileWebProfile
 * and initialize a standard velocity context based on the associated Mobile app.
 */
public abstract class BVelocityMobileAppView extends BVelocityMobileView implements BIMobileWebOperationalView
{
  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BVelocityMobileAppView.class);

  public final boolean isOperational(Context cx)
  {
    return MobileWebAppUtil.isAppOperational(getMobileAppType(), cx);
  }

  /**
   * The returned type must be one that Sys.getService can find, since both the context setup and
   * view info look the app up that way.
   */
  public abstract Type getMobileAppType();

  protected final void initVelocityContext(VelocityContext cx, WebOp op, BIWebProfile profile)
  {
    // add the app to the context
    BApp app = (BApp)Sys.getService(getMobileAppType());
    cx.put("app", app);

    // init velocity context
    doInitVelocityContext(cx, op, profile);
  }

  /**
   * Empty hook that runs after "app" is in the context, so an override can read it.
   */
  protected void doInitVelocityContext(VelocityContext cx, WebOp op, BIWebProfile profile)
  {
  }

  protected final void initNiagaraViewInfo(JSONObject jsView, WebOp op) throws Exception
  {
    BApp app = (BApp)Sys.getService(getMobileAppType());

    checkOperational(app, op);

    JSONObject jsApp = new JSONObject();
    jsApp.put("appOrd",app.getNavOrd());
    jsApp.put("name", app.getName());
    // Only BSimple values are copied, keyed by property name: numerics as numbers, booleans as
    // booleans, and all others as their encoded string. Component values are skipped. For example,
    // a numeric property named timeout holding 30 becomes a JSON number under key timeout.
    final Property[] propArr = app.getPropertiesArray();
    for(int i=0; i<propArr.length; ++i)
    {
      final BValue ps = app.get(propArr[i]);

      if(ps instanceof BSimple)
      {
        if(ps instanceof BINumeric)
        {
          jsApp.put(propArr[i].getName(), ((BINumeric)ps).getNumeric());
          continue;
        }
        if(ps instanceof BIBoolean)
        {
          jsApp.put(propArr[i].getName(), ((BIBoolean)ps).getBoolean());
          continue;
        }
        try
        {
          jsApp.put(propArr[i].getName(), ((BSimple)ps).encodeToString());
          continue;
        }
        catch(IOException e)
        {
          // A value that fails to encode is left out of the JSON and the view is still built.
          continue;
        }
      }
    }
    jsView.put("app", jsApp);

    doInitNiagaraViewInfo(jsView, op);
  }

  protected void doInitNiagaraViewInfo(JSONObject jsView, WebOp op) throws Exception
  {
  }

  private void checkOperational(BApp app, Context cx)
  {
    // Stops view info from being built for an app that is not operational, and the message gives
    // the app's display name for the request context.
    if (!app.isOperational())
      throw new BajaRuntimeException("App not Operational: " + app.getAppDisplayName(cx));
  }
}

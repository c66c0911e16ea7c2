package com.tridium.mobile;

import javax.baja.bajascript.BBajaScriptWebApp;
import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.app.mobile.BIMobileWebApp;

/**
 * BAbstractNiagaraMobileWebApp provides an implementation of a
 * BajaScriptWebApp that differs from the core class by checking
 * that the <tridium.mobile.<app>> feature is licensed.  If
 * the license is not present, a FeatureNotLicensedException will
 * be thrown.
 *
 */
public abstract class BAbstractNiagaraMobileWebApp
  extends BBajaScriptWebApp
  implements BIMobileWebApp {

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BAbstractNiagaraMobileWebApp.class);

  public Type getType()
  {
    return TYPE;
  }

////////////////////////////////////////////////////////////////
// BFeature Implementation
////////////////////////////////////////////////////////////////

  public final Feature getLicenseFeature()
  {
    // The feature looked up is always "tridium"/"mobile"; an app counts as licensed only when that
    // feature carries an attribute named by getAppLicenseName().
    Feature licenseFeature = Sys.getLicenseManager().getFeature("tridium", "mobile");
    if (licenseFeature.get(getAppLicenseName()) != null)
    {
      return licenseFeature;
    }
    else
    {
      // A missing attribute throws rather than returning null, so callers never get a feature for
      // an app the license does not name.
      throw new FeatureNotLicensedException("Mobile App not licensed: " + getAppLicenseName());
    }
  }

////////////////////////////////////////////////////////////////
//  Abstract Methods
////////////////////////////////////////////////////////////////

/**
 * Overridden by implementations of BAbstractNiagaraMobileWebApp
 * to provide their Mobile App Name (stored in the MobileLicense)
 *
 * @return The name of the App as put in the MobileLicense
 */
protected abstract String getAppLicenseName();
}

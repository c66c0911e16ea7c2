package javax.baja.app;

import javax.baja.license.Feature;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BApp is an app of the station: a service a user opens.  When it
 * starts it checks its licence feature (getLicenseFeature); an app
 * whose feature is not licensed stays in fatal fault, so it is not
 * operational.
 */
public abstract class BApp
  extends BAbstractService
  implements BIAppComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BApp.class);

  /**
   * The licence feature the app needs, or null if it needs none.  It
   * throws if the feature is not licensed.
   */
  public Feature getLicenseFeature()
  {
    return null;
  }

  public void serviceStarted()
    throws Exception
  {
    super.serviceStarted();
    try
    {
      // A null feature means the app needs no licence, so it goes straight to configOk.
      Feature f = getLicenseFeature();
      if (f != null) f.check();
      configOk();
    }
    catch (Exception e)
    {
      // String.valueOf keeps a null message from failing here; the fault cause then reads "null".
      configFatal(String.valueOf(e.getMessage()));
    }
  }
}

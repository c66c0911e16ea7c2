package com.tridium.workbench.kiosk;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.BTypeConfig;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.workbench.kiosk.BKioskProfile;

/**
 * BKioskProfileConfig defines the default profile
 * configuration mix-in.  This allows you to use
 * kiosk profile to select the user interface experience
 * for a particular user.
 *
 */
public final class BKioskProfileConfig
  extends BTypeConfig
  implements BIMixIn

{

  public static final Type TYPE = Sys.loadType(BKioskProfileConfig.class);
  public Type getType() { return TYPE; }

  /**
   * New configs, including the fallback from get, select this type until changed.
   */
  final static BTypeSpec DEFAULT_TYPE_SPEC = BTypeSpec.make("workbench:DefaultKioskProfile");

  public static BKioskProfileConfig get(BUser user)
  {
    BKioskProfileConfig config = null;
    // The null-user check is inside the try, so a null user or a failed lookup is printed and then
    // falls back.
    try
    {
      config = (BKioskProfileConfig)user.getMixIn(TYPE);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    // The result is never null; users without the mix-in get a fresh default config.
    if (config == null) config = new BKioskProfileConfig();
    return config;
  }

  public BKioskProfileConfig()
  {
    setTypeSpec(DEFAULT_TYPE_SPEC);
  }

////////////////////////////////////////////////////////////////
// TypeConfig
////////////////////////////////////////////////////////////////

  public String getDisplayNameInParent(Context cx)
  {
    return Lexicon.make(TYPE.getModule(), cx).getText("kioskProfileConfig");
  }

  public TypeInfo getTargetType()
  {
    // The chosen type spec is expected to name a BKioskProfile type.
    return BKioskProfile.TYPE.getTypeInfo();
  }

  /**
   * Use the type display name as our display name.
   */
  public String toString(Context cx)
  {
    // This shows the selected profile type's display name instead of this config's own name.
    return getTypeSpec().getTypeInfo().getDisplayName(cx);
  }

}

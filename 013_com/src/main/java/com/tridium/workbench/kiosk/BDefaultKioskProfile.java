package com.tridium.workbench.kiosk;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.kiosk.BKioskProfile;

/**
 * BDefaultKioskProfile is the default kiosk profile, which keeps
 * the standard shell behavior of BKioskProfile.
 *
 */
public class BDefaultKioskProfile
  extends BKioskProfile

{

  /**
   * The kiosk type is resolved once.
   */
  public static final Type TYPE = Sys.loadType(BDefaultKioskProfile.class);
  public Type getType() { return TYPE; }

  /**
   * This adds no overrides, so every shell choice falls back to BKioskProfile.
   */
  public BDefaultKioskProfile(BWbShell shell)
  {
    super(shell);
  }

  public BDefaultKioskProfile()
  {
  }

}

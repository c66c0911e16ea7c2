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
   * The kiosk type is resolved once. The cached typeClass avoids repeating the reflective lookup.
   */
  public static final Type TYPE = Sys.loadType(BDefaultKioskProfile.typeClass == null ? ( BDefaultKioskProfile.typeClass = loadClass("com.tridium.workbench.kiosk.BDefaultKioskProfile")) : BDefaultKioskProfile.typeClass);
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

////////////////////////////////////////////////////////////////
// Internal Utils
////////////////////////////////////////////////////////////////

  static Class loadClass(String s)
  {
    // A missing class fails the static initializer with NoClassDefFoundError.
    try { return Class.forName(s); }
    catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }

  static Class typeClass;
}

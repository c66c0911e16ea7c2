/*
 * Abstract base for a display platform service that keeps a displayType string defaulting to
 * "none", registers under its own Type, and sets its platform description from the lexicon once
 * the base service has started. Subclasses implement loadLibraries.
 */
package com.tridium.platDisplay;

import com.tridium.platform.BPlatformService;

import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDisplayPlatformService extends BPlatformService
{

////////////////////////////////////////////////////////////////
// Property displayType
////////////////////////////////////////////////////////////////

  public String getDisplayType() { return getString(displayType); }
  public void setDisplayType(String v) { setString(displayType, v, null); }
  /**
   * Flag value 3 and default "none"; the setter passes a null context.
   */
  public static final Property displayType = newProperty(3, "none", null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDisplayPlatformService.class);

////////////////////////////////////////////////////////////////
// Service
////////////////////////////////////////////////////////////////

  /**
   * Subclasses must override.
   */
  protected abstract boolean loadLibraries();

  public void serviceStarted()
    throws Exception
  {
    super.serviceStarted();
    // Runs after the base start, so the lexicon text is applied on every start.
    setPlatformServiceDescription(getLexicon().getText("DisplayPlatformService.description"));
  }

  public void serviceStopped()
    throws Exception
  {
    super.serviceStopped();
  }

////////////////////////////////////////////////////////////////
// BIcon
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  /**
   * One static icon shared by every instance.
   */
  private static final BIcon icon = BIcon.std("lcd.png");
  
  /**
   * Lists only this abstract TYPE, so a subclass must override this to also be found under its own
   * type.
   */
  public Type[] getServiceTypes() { return new Type[]{TYPE}; }
}

package com.tridium.kitPxDisplayTest;

import com.tridium.platDisplay.BDisplayPlatformService;

import javax.baja.sys.Action;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A display platform service of the tests: its color and screen saver settings are properties
 * that its update actions set; saving them counts the saves.
 */
public class BTestDisplayPlatformService
  extends BDisplayPlatformService
{
  /**
   * The defaults are gamma 1.0, brightness 0 and contrast 100; the test sets gamma and contrast
   * away from them.
   */
  public static final Property gamma = newProperty(0, 1.0f, null);
  public float getGamma() { return getFloat(gamma); }
  public void setGamma(float v) { setFloat(gamma, v, null); }

  public static final Property brightness = newProperty(0, 0, null);
  public int getBrightness() { return getInt(brightness); }
  public void setBrightness(int v) { setInt(brightness, v, null); }

  public static final Property contrast = newProperty(0, 100, null);
  public int getContrast() { return getInt(contrast); }
  public void setContrast(int v) { setInt(contrast, v, null); }

  public static final Property enableScreenSaver = newProperty(0, true, null);
  public boolean getEnableScreenSaver() { return getBoolean(enableScreenSaver); }
  public void setEnableScreenSaver(boolean v) { setBoolean(enableScreenSaver, v, null); }

  public static final Property saveScreenAfter = newProperty(0, BRelTime.makeMinutes(5), null);
  public BRelTime getSaveScreenAfter() { return (BRelTime)get(saveScreenAfter); }
  public void setSaveScreenAfter(BRelTime v) { set(saveScreenAfter, v, null); }

  public static final Action updateGamma = newAction(0, BFloat.make(1.0f), null);
  public void updateGamma(BFloat v) { invoke(updateGamma, v, null); }
  /**
   * Each update action only sets its matching property, so a slider's change shows up in that
   * property.
   */
  public void doUpdateGamma(BFloat v) { setGamma(v.getFloat()); }

  public static final Action updateBrightness = newAction(0, BInteger.make(0), null);
  public void updateBrightness(BInteger v) { invoke(updateBrightness, v, null); }
  public void doUpdateBrightness(BInteger v) { setBrightness(v.getInt()); }

  public static final Action updateContrast = newAction(0, BInteger.make(100), null);
  public void updateContrast(BInteger v) { invoke(updateContrast, v, null); }
  public void doUpdateContrast(BInteger v) { setContrast(v.getInt()); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTestDisplayPlatformService.class);

  /**
   * Answers true without loading anything.
   */
  protected boolean loadLibraries() { return true; }

  /**
   * Counts the save instead of writing platform properties; the test expects 1 after one save.
   */
  public void doSavePlatformServiceProperties() { ++saves; }

  /**
   * Public, so the test can read it by reflection.
   */
  public int saves;
}

package com.tridium.platDisplay;

import com.tridium.platform.BPlatform;
import com.tridium.platform.qnx.QnxNativeUtil;
import com.tridium.sys.Nre;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.baja.agent.AgentList;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Display service that talks to the display through text commands written to the uicmd device and
 * reads its settings back from there.
 */
public class BDisplayPlatformServiceJavelina extends BDisplayPlatformService
{
   public BDisplayPlatformServiceJavelina() {}

  ////////////////////////////////////////////////////////////////
  // Property enableScreenSaver
  ////////////////////////////////////////////////////////////////

  /**
   * Property: Enable the Screen Saver functionality.
   * @see     #getEnableScreenSaver
   * @see     #setEnableScreenSaver
   */
  public static final Property enableScreenSaver = newProperty(2, true, null);

  /**
   * Get the value of the property: Enable
   * the Screen Saver functionality.
   * @see     #enableScreenSaver
   */
  public boolean getEnableScreenSaver() { return getBoolean(enableScreenSaver); }

  /**
   * Set the value of the property: Enable
   * the Screen Saver functionality.
   * @see     #enableScreenSaver
   */
  public void setEnableScreenSaver(boolean v) { setBoolean(enableScreenSaver, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property saveScreenAfter
  ////////////////////////////////////////////////////////////////

  /**
   * Property: Length of time before the screen saver activates.
   * @see     #getSaveScreenAfter
   * @see     #setSaveScreenAfter
   */
  public static final Property saveScreenAfter = newProperty(2, BRelTime.makeMinutes(5), BFacets.make("showSeconds", BBoolean.make(false), "min", BRelTime.makeMinutes(1)));

  /**
   * Get the value of the property: Length of
   * time before the screen saver activates.
   *
   * @see     #saveScreenAfter
   */
  public BRelTime getSaveScreenAfter() { return (BRelTime) get(saveScreenAfter); }

  /**
   * Set the value of the property: Length of
   * time before the screen saver activates.
   *
   * @see     #saveScreenAfter
   */
  public void setSaveScreenAfter(BRelTime v) { set(saveScreenAfter, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property touchscreen
  ////////////////////////////////////////////////////////////////

  /**
   * Property: Use a touchscreen or not.
   * @see     #getTouchscreen
   * @see     #setTouchscreen
   */
  public static final Property touchscreen = newProperty(2, true, BFacets.make("fieldEditor",BString.make("platDisplay:CalibrateTouchscreenFE")));

  /**
   * Get the value of the property: Use the
   * touchscreen or not.
   *
   * @see     #touchscreen
   */
  public boolean getTouchscreen() { return getBoolean(touchscreen); }

  /**
   * Set the value of the property: Use the
   * touchscreen or not.
   *
   * @see     #touchscreen
   */
  public void setTouchscreen(boolean v) { setBoolean(touchscreen, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property cleanScreenDuration
  ////////////////////////////////////////////////////////////////

  /**
   * Property: Duration to lock touchscreen input for
   * cleaning touchscreen.
   * @see     #getCleanScreenDuration
   * @see     #setCleanScreenDuration
   */
  public static final Property cleanScreenDuration = newProperty(0, BRelTime.makeSeconds(30), BFacets.make("showSeconds", BBoolean.make(true), "min", BRelTime.makeSeconds(15)));

  /**
   * Get the value of the property: Duration to lock
   * touchscreen input for cleaning touchscreen.
   *
   * @see     #cleanScreenDuration
   */
  public BRelTime getCleanScreenDuration() { return (BRelTime) get(cleanScreenDuration); }

  /**
   * Set the value of the property: Duration to lock
   * touchscreen input for cleaning touchscreen.
   *
   * @see     #cleanScreenDuration
   */
  public void setCleanScreenDuration(BRelTime v) { set(cleanScreenDuration, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property gamma
  ////////////////////////////////////////////////////////////////

  /**
   * Property: Gamma of the display.
   * @see     #getGamma
   * @see     #setGamma
   */
  public static final Property gamma = newProperty(2, 1.f, BFacets.make("min", BFloat.make(0.5f), "max", BFloat.make(3.5f)));

  /**
   * Get the value of the property: Gamma of
   * the display.
   *
   * @see     #gamma
   */
  public float getGamma() { return getFloat(gamma); }

  /**
   * Set the value of the property: Gamma of
   * the display.
   *
   * @see     #gamma
   */
  public void setGamma(float v) { setFloat(gamma, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property brightness
  ////////////////////////////////////////////////////////////////

  /**
   * Property: Brightness of the display as a -/+ percentage.
   * @see     #getBrightness
   * @see     #setBrightness
   */
  public static final Property brightness = newProperty(2, 0, BFacets.make("min", BInteger.make(-100), "max", BInteger.make(100)));

  /**
   * Get the value of the property: Brightness of
   * the display as a -/+ percentage.
   *
   * @see     #brightness
   */
  public int getBrightness() { return getInt(brightness); }

  /**
   * Set the value of the property: Brightness of
   * the display as a -/+ percentage.
   *
   * @see     #brightness
   */
  public void setBrightness(int v) { setInt(brightness, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property contrast
  ////////////////////////////////////////////////////////////////

  /**
   * Property: Contrast of the display as a percentage.
   * @see     #getContrast
   * @see     #setContrast
   */
  public static final Property contrast = newProperty(2, 100, BFacets.make("min", BInteger.make(0), "max", BInteger.make(200)));

  /**
   * Get the value of the property: Contrast of
   * the display as a percentage.
   *
   * @see     #contrast
   */
  public int getContrast() { return getInt(contrast); }

  /**
   * Set the value of the property: Contrast of
   * the display as a percentage.
   *
   * @see     #contrast
   */
  public void setContrast(int v) { setInt(contrast, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property backlight
  ////////////////////////////////////////////////////////////////

  /**
   * Property: Backlight "dim" level.
   * @see     #getBacklight
   * @see     #setBacklight
   */
  public static final Property backlight = newProperty(2, 0, BFacets.make("min", BInteger.make(0), "max", BInteger.make(3)));

  /**
   * Get the value of the property: Backlight
   * "dim" level.
   *
   * @see     #backlight
   */
  public int getBacklight() { return getInt(backlight); }

  /**
   * Set the value of the property: Backlight
   * "dim" level.
   *
   * @see     #backlight
   */
  public void setBacklight(int v) { setInt(backlight, v, null); }

  ////////////////////////////////////////////////////////////////
  // Action calibrateTouchscreen
  ////////////////////////////////////////////////////////////////

  public void calibrateTouchscreen() { invoke(calibrateTouchscreen, null, null); }
  /**
   * The cleanScreen and calibrateTouchscreen actions keep their flags even on non-Photon displays,
   * since only the listed slots are given the hidden flag.
   */
  public static final Action calibrateTouchscreen = newAction(0, null);

  ////////////////////////////////////////////////////////////////
  // Action cleanScreen
  ////////////////////////////////////////////////////////////////

  public void cleanScreen() { invoke(cleanScreen, null, null); }
  public static final Action cleanScreen = newAction(0, null);

  ////////////////////////////////////////////////////////////////
  // Action screenSaverAlarm
  ////////////////////////////////////////////////////////////////

  public void screenSaverAlarm(BStruct c) { invoke(screenSaverAlarm, c, null); }
  /**
   * Invoked through the link to the alarm service's alarm slot created in
   * loadPlatformServiceProperties.
   */
  public static final Action screenSaverAlarm = newAction(4, new BStruct(), null);

  ////////////////////////////////////////////////////////////////
  // Action updateGamma
  ////////////////////////////////////////////////////////////////

  public void updateGamma(BFloat c) { invoke(updateGamma, c, null); }
  public static final Action updateGamma = newAction(0, BFloat.make(1.0f), null);

  ////////////////////////////////////////////////////////////////
  // Action updateBrightness
  ////////////////////////////////////////////////////////////////

  public void updateBrightness(BInteger c) { invoke(updateBrightness, c, null); }
  public static final Action updateBrightness = newAction(0, BInteger.make(0), null);

  ////////////////////////////////////////////////////////////////
  // Action updateContrast
  ////////////////////////////////////////////////////////////////

  public void updateContrast(BInteger c) { invoke(updateContrast, c, null); }
  public static final Action updateContrast = newAction(0, BInteger.make(100), null);

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDisplayPlatformServiceJavelina.class);

  ////////////////////////////////////////////////////////////////
  // Service
  ////////////////////////////////////////////////////////////////

  public boolean isValidPlatform()
  {
    // Valid only if the display file exists and its first line is present and not "none" (case
    // ignored); any read error leaves it false.
    boolean valid = false;

    BufferedReader in = null;
    try
    {
      File f = new File(DISPLAY);
      if (f.exists())
      {
        in = new BufferedReader(new FileReader(f));
        String type = in.readLine();
        if ((type != null) && !type.equalsIgnoreCase("none"))
          valid = true;
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      // Close failures are ignored so they cannot change the result.
      try { if (in !=null) in.close(); } catch (Exception e) {}
    }
    return valid;  
  }

  protected boolean loadLibraries()
  {
    // Always reports success; this platform needs no libraries loaded here.
    return true;
  }

  public void serviceStarted()
    throws Exception
  {
    super.serviceStarted();

    try
    {
      // Loaded by reflection so this module carries no compile-time dependency on bajaui; any
      // failure is only printed and start continues.
      Class c = Sys.loadClass("bajaui", "com.tridium.ui.UiEnv");
      Method m1 = c.getDeclaredMethod("get", null);
      Object o = m1.invoke(null, null);

      Method m2 = c.getDeclaredMethod("setHasTouchscreen", new Class[] {boolean.class});

      // Marks touchscreen present unconditionally, regardless of the touchscreen property.
      m2.invoke(o, new Object[] {Boolean.TRUE});
    }
    catch(Exception e)
    {
      System.err.println("unable to set hasTouchscreen" + e.getMessage());
    }
  }

  public AgentList getAgents(Context cx)
  {
    AgentList list = super.getAgents(cx);
    // These views are dropped from the agent list, so they are never offered for this service.
    list.remove("kitPxDisplay:ScreenSaverConfigView");
    list.remove("kitPxDisplay:ColorSettingsView");
    return list;
  }

  public void loadPlatformServiceProperties()
  {
    super.loadPlatformServiceProperties();

    BPlatform.log.trace("loading screen saver properties");

    BufferedReader in = null;
    try
    {
      File f = new File(DISPLAY);
      if (f.exists())
      {
        in = new BufferedReader(new FileReader(f));
        // A null first line sets the display type to null, which makes the equalsIgnoreCase call
        // below throw.
        setDisplayType(in.readLine());
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      try { if (in != null) in.close(); } catch (Exception e) {}
    }

    // make sure it's Photon
    if (!getDisplayType().equalsIgnoreCase("photon"))
    {
      // add the hidden flag, keeping the existing flags
      setFlags(enableScreenSaver, getFlags(enableScreenSaver) | 4);
      // OR-ing in 4 sets the hidden bit on each slot and keeps the others, so non-Photon
      // displays hide these settings.
      setFlags(saveScreenAfter, getFlags(saveScreenAfter) | 4);
      setFlags(touchscreen, getFlags(touchscreen) | 4);
      setFlags(gamma, getFlags(gamma) | 4);
      setFlags(brightness, getFlags(brightness) | 4);
      setFlags(contrast, getFlags(contrast) | 4);
      setFlags(backlight, getFlags(backlight) | 4);
      setFlags(updateGamma, getFlags(updateGamma) | 4);
      setFlags(updateBrightness, getFlags(updateBrightness) | 4);
      setFlags(updateContrast, getFlags(updateContrast) | 4);
      // Returns before the alarm link and the uicmd read, so neither happens for non-Photon
      // displays.
      return;
    }

    // link the alarm service to the screenSaverAlarm action

    if (getSlot("screenSaverAlarmLink") == null)
    {
      BPlatform.log.trace("creating alarm service link");

      try
      {
        // Throws ClassCastException if the service is not a BComponent; only
        // ServiceNotFoundException is caught here.
        BComponent c = Nre.serviceManager.getService("alarm:AlarmService");

        Slot slot = c.getSlot("alarm");
        if (slot != null)
        {
          // The slot-existence check above keeps repeated loads from creating a second link.
          if (linkTo("screenSaverAlarmLink", c, slot, screenSaverAlarm) == null)
            BPlatform.log.error("unable to create link from alarm service");
        }
        else
        {
          BPlatform.log.error("unable to find alarm slot on the alarm service");
        }
      }
      catch(ServiceNotFoundException e)
      {
        BPlatform.log.error("unable to find alarm service", e);
      }
    }

    // read initial values from the uicmd device
    FileInputStream  fis = null;

    try {
      File f = new File(UICMD_DEV);

      if (f.exists())
      {
        // The device is read as a properties file; the defaults below apply to missing keys, and
        // any parse failure stops the remaining reads.
        fis = new FileInputStream(f);

        Properties uicmdProps = new Properties();
        uicmdProps.load(fis);

        // Values are set with notDirty so changed() does not echo them back to the device.
        boolean b = Boolean.valueOf(uicmdProps.getProperty("saverEnabled", "true")).booleanValue();
        setBoolean(enableScreenSaver, b, notDirty);

        // Timeout is in seconds; the default of 300 matches the five-minute property default.
        int t = Integer.parseInt(uicmdProps.getProperty("saverTimeout","300"));
        set(saveScreenAfter, BRelTime.makeSeconds(t), notDirty);

        float f1 = Float.parseFloat(uicmdProps.getProperty("gamma", "1.0"));
        setFloat(gamma, f1, notDirty);

        int i0 = Integer.parseInt(uicmdProps.getProperty("brightness", "0"));
        setInt(brightness, i0, notDirty);

        int i1 = Integer.parseInt(uicmdProps.getProperty("contrast", "100"));
        setInt(contrast, i1, notDirty);

        int i2 = Integer.parseInt(uicmdProps.getProperty("backlight", "0"));
        setInt(backlight, i2, notDirty);
      }
    }
    catch(Exception e)
    {
      BPlatform.log.error("unable to read uicmd properties", e);
    }
    finally
    {
      try { if (fis != null) fis.close(); } catch(Exception e) {}
    }
  }

  // equality saves us some dirty checking
  Context notDirty = new BasicContext()
  {
    public final boolean equals(Object thatObj)
    {
      // Identity equality, so only this exact instance matches the notDirty check in changed().
      return (this == thatObj);
    }

    public final String toString()
    {
      return "Javelina:notDirty";
    }
  };

  private PrintStream uicmdOut = null;
  
  public void doStationStarted(BStation station)
  {
    super.doStationStarted(station);
    // Opened once at station start; if it fails, uicmdOut stays null and every command write is
    // skipped.
    try { uicmdOut = new PrintStream(new FileOutputStream(UICMD_DEV)); } catch (Exception e) {}
  }
  
  public void doPoll(Context cx)
  {
    if (!isRunning()) return;
    super.doPoll(cx);
  }

  public void changed(Property property, Context context)
  {
    super.changed(property, context);

    // Skips writes while not running and for values set through notDirty, which came from the
    // device or were already sent by an update action.
    if (!isRunning() || (context == notDirty)) return;

    if (property == gamma)
    {
      if (uicmdOut != null) uicmdOut.println("GAMMA " + getGamma());
    }
    else if (property == brightness)
    {
      if (uicmdOut != null) uicmdOut.println("BRIGHTNESS " + getBrightness());
    }
    else if (property == contrast)
    {
      if (uicmdOut != null) uicmdOut.println("CONTRAST " + getContrast());
    }
    else if (property == backlight)
    {
      if (uicmdOut != null) uicmdOut.println("DIM " + getBacklight());
    }
  }

  public void doSavePlatformServiceProperties()
    throws Exception
  {
    // Nothing is saved while the service is not running.
    if (!isRunning()) return;

    super.doSavePlatformServiceProperties();

    if (uicmdOut != null)
    {
      if (getEnableScreenSaver())
        uicmdOut.println("SAVER ENABLED " + getSaveScreenAfter().getSeconds());
      else
        uicmdOut.println("SAVER DISABLED");
    }
  }

  public void doCalibrateTouchscreen()
  {
    try
    {
      if (uicmdOut != null) uicmdOut.println("CALIB");
    }
    catch(Exception e)
    {
    }
  }

  public void doCleanScreen()
  {
    try
    {
      // Appends the BRelTime's string form, not a bare seconds count.
      if (uicmdOut != null) uicmdOut.println("CLEANSCREEN " + getCleanScreenDuration());
    }
    catch(Exception e)
    {
    }
  }

  public void doScreenSaverAlarm(BStruct c)
  {
    try
    {
      BFrozenEnum sourceState = (BFrozenEnum) c.get("sourceState");
      // Alarms returning to normal, or with no source state, are ignored.
      if ((sourceState == null) || sourceState.getTag().equals("normal")) return; 

      BFrozenEnum ackState = (BFrozenEnum) c.get("ackState");
      if (ackState.getTag().equals("unacked"))
      {
        // Only an unacknowledged alarm ends the pjavsaver process; a missing ackState throws and
        // is swallowed below.
        QnxNativeUtil.slay("pjavsaver", 16);
      }
    }
    catch(Exception e)
    {
    }
  }

  public void doUpdateGamma(BFloat f)
  {
    // notDirty stops changed() from sending a second GAMMA line after the explicit write below.
    setFloat(gamma, f.getFloat(), notDirty);
    if (uicmdOut != null) uicmdOut.println("GAMMA " + getGamma());
  }

  public void doUpdateBrightness(BInteger i)
  {
    setInt(brightness, i.getInt(), notDirty);
    if (uicmdOut != null) uicmdOut.println("BRIGHTNESS " + getBrightness());
  }

  public void doUpdateContrast(BInteger i)
  {
    setInt(contrast, i.getInt(), notDirty);
    if (uicmdOut != null) uicmdOut.println("CONTRAST " + getContrast());
  }

  /**
   * No matching action slot is declared, so this handler is not reached through invoke.
   */
  public void doUpdateBacklight(BInteger i)
  {
    setInt(backlight, i.getInt(), notDirty);
    if (uicmdOut != null) uicmdOut.println("DIM " + getBacklight());
  }

  public Type[] getServiceTypes() { return new Type[]{TYPE, BDisplayPlatformService.TYPE}; }

  // screentool statuses

  private static final String ST_OK_KEY             = "screentool.ok";
  private static final String ST_CALIB_NOT_EXITED_KEY = "screentool.calibNotExited";
  private static final String ST_CALIB_FAILED_KEY     = "screentool.calibFailed";
  private static final String ST_IO_FAILED_KEY        = "screentool.ioFailed";
  private static final String ST_SAVER_FAILED_KEY     = "screentool.saverFailed";

  private static final int ST_OK               = 0;
  private static final int ST_CALIB_NOT_EXITED = 255;
  private static final int ST_CALIB_FAILED     = 254;
  private static final int ST_IO_FAILED        = 253;
  private static final int ST_SAVER_FAILED     = 252;
  private static final int ST_CALIB_LOCKED     = 251;
  private static final int ST_SAVER_LOCKED     = 250;

  private static final String DISPLAY = "/sys/info/display";
  private static final String UICMD_DEV = "/dev/uicmd";

}

package com.tridium.alarm.ui;

import com.tridium.ui.UiEnv;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Information about a specific alarm class
 */

public class BAlarmClassDef extends BComponent
{

  ////////////////////////////////////////////////////////////////
  // Property: defName
  ////////////////////////////////////////////////////////////////

  /**
   * Default name
   */
  public static final Property defName = newProperty(0, "", null);

  /**
   * Get the defName property.
   * Default name
   * @see com.tridium.alarm.ui.BAlarmClassDef#defName
   */
  public String getDefName() { return getString(defName); }

  /**
   * Set the defName property.
   * Default name
   * @see com.tridium.alarm.ui.BAlarmClassDef#defName
   */
  public void setDefName(String v) { setString(defName, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property: alarmIcon
  ////////////////////////////////////////////////////////////////

  /**
   * Icon to display when alarm occurs
   */
  public static final Property alarmIcon = newProperty(0, BOrd.NULL, null);

  /**
   * Get the alarmIcon property.
   * Icon to display when alarm occurs
   * @see com.tridium.alarm.ui.BAlarmClassDef#alarmIcon
   */
  public BOrd getAlarmIcon() { return (BOrd)get(alarmIcon); }

  /**
   * Set the alarmIcon property.
   * Icon to display when alarm occurs
   * @see com.tridium.alarm.ui.BAlarmClassDef#alarmIcon
   */
  public void setAlarmIcon(BOrd v) { set(alarmIcon, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property: alarmUrl
  ////////////////////////////////////////////////////////////////

  /**
   * Url to display in new tab when alarm occurs
   */
  public static final Property alarmUrl = newProperty(0, BOrd.NULL, null);

  /**
   * Get the alarmUrl property.
   * Url to display in new tab when alarm occurs
   * @see com.tridium.alarm.ui.BAlarmClassDef#alarmUrl
   */
  public BOrd getAlarmUrl() { return (BOrd)get(alarmUrl); }

  /**
   * Set the alarmUrl property.
   * Url to display in new tab when alarm occurs
   * @see com.tridium.alarm.ui.BAlarmClassDef#alarmUrl
   */
  public void setAlarmUrl(BOrd v) { set(alarmUrl, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property: alarmSound
  ////////////////////////////////////////////////////////////////

  /**
   * Audio clip to play when alarm occurs
   */
  public static final Property alarmSound = newProperty(0, BOrd.NULL, null);

  /**
   * Get the alarmSound property.
   * Audio clip to play when alarm occurs
   * @see com.tridium.alarm.ui.BAlarmClassDef#alarmSound
   */
  public BOrd getAlarmSound() { return (BOrd)get(alarmSound); }

  /**
   * Set the alarmSound property.
   * Audio clip to play when alarm occurs
   * @see com.tridium.alarm.ui.BAlarmClassDef#alarmSound
   */
  public void setAlarmSound(BOrd v) { set(alarmSound, v, null); }

  //////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * TYPE must be created before DEFAULT, since building an instance relies on the type being
   * loaded.
   */
  public static final Type TYPE = Sys.loadType(BAlarmClassDef.class);

  /**
   * Shared fallback returned by BAlarmClassMapping for unmapped sources. It is a public mutable
   * static, so changing it changes every caller's fallback.
   */
  public static BAlarmClassDef DEFAULT = new BAlarmClassDef();

  ////////////////////////////////////////////////////////////////
  // Constructor  
  ////////////////////////////////////////////////////////////////

  public BAlarmClassDef ()
  {
    // hide the sound slot on micro edition
    if (UiEnv.get().isMicroEdition())
    {
      // Only the HIDDEN bit is added, and the other flags already on the slot are kept.
      int flags = this.getFlags(alarmSound);
      // The slot is hidden, not removed, so any stored sound value is still kept on micro edition.
      this.setFlags(alarmSound, flags | Flags.HIDDEN);
    }
  }
  
}

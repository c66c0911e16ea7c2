package com.tridium.alarm.ui;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Mapping of alarm sources to alarm class icons, urls, etc
 */

public class BAlarmClassMapping extends BComponent
{

  ////////////////////////////////////////////////////////////////
  // Property: alarmClassDefinitions
  ////////////////////////////////////////////////////////////////

  /**
   * Mapping of alarm class name to definition
   */
  public static final Property alarmClassDefinitions = newProperty(Flags.HIDDEN, new BComponent(), null);

  /**
   * Get the alarmClassDefinitions property.
   * Mapping of alarm class name to definition
   * @see com.tridium.alarm.ui.BAlarmClassMapping#alarmClassDefinitions
   */
  public BComponent getAlarmClassDefinitions() { return (BComponent)get(alarmClassDefinitions); }

  /**
   * Set the alarmClassDefinitions property.
   * Mapping of alarm class name to definition
   * @see com.tridium.alarm.ui.BAlarmClassMapping#alarmClassDefinitions
   */
  public void setAlarmClassDefinitions(BComponent v) { set(alarmClassDefinitions, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property: alarmClassDefMapping
  ////////////////////////////////////////////////////////////////

  /**
   * Mapping of source to alarm class name
   */
  public static final Property alarmClassDefMapping = newProperty(Flags.HIDDEN, new BComponent(), null);

  /**
   * Get the alarmClassDefMapping property.
   * Mapping of source to alarm class name
   * @see com.tridium.alarm.ui.BAlarmClassMapping#alarmClassDefMapping
   */
  public BComponent getAlarmClassDefMapping() { return (BComponent)get(alarmClassDefMapping); }

  /**
   * Set the alarmClassDefMapping property.
   * Mapping of source to alarm class name
   * @see com.tridium.alarm.ui.BAlarmClassMapping#alarmClassDefMapping
   */
  public void setAlarmClassDefMapping(BComponent v) { set(alarmClassDefMapping, v, null); }

  //////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmClassMapping.class);
  
////////////////////////////////////////////////////////////////
// API
///////////////////////////////////////////////////////////////

  public BAlarmClassDef getAlarmClassDefFor(String source)
  {
    // Slot names are the sources, and each slot holds the alarm class name as a BString.
    BComponent comp = getAlarmClassDefMapping();
    // The source is escaped to form the slot name.
    BString acname = (BString)comp.get(SlotPath.escape(source));
    BAlarmClassDef result;
    
    // A source with no mapping gets the shared default definition, so the result is not null here.
    if (acname == null)
      result = BAlarmClassDef.DEFAULT;
    else
      result = (BAlarmClassDef)getAlarmClassDefinitions().get(SlotPath.escape(acname.toString()));

    return result;
  }

}

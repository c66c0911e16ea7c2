/*
 * Supplies the choices for a component-name picker field editor: the alarm classes found under the
 * alarm service. The service is walked recursively, so classes sitting directly in it come before
 * those in nested alarm class folders. For example, a service holding classes A and B and folder F
 * with class C yields [A, B, C].
 */
package com.tridium.alarm.ui;

import com.tridium.workbench.fieldeditors.BComponentNamePickerFE;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmClassFolder;
import javax.baja.alarm.BAlarmService;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Alarm field editor
 */
public class BAlarmClassFE
    extends BComponentNamePickerFE 
{

  ///////////////////////////////////////////////////////////////
  // Type
  ///////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmClassFE.class);

///////////////////////////////////////////////////////////////
// Base
///////////////////////////////////////////////////////////////

  /**
   * List the BAlarmClass objects
   * in the alarm service and its alarm class folders.
   */
  public BComponent[] list()
      throws Exception
  {
    BComponent as = loadService(BAlarmService.TYPE);
    return loadFromFolder(as);
  }

  /**
   * Load alarm class objects from folder
   */
  private BComponent[] loadFromFolder(BComponent folder)
  {
    Array al = new Array(BComponent.class);
    // The folder is leased before its children are read, so the child lists come from a loaded
    // component.
    folder.lease();

    BComponent[] acl = (BComponent[])folder.getChildren(BAlarmClass.class);
    for (int i = 0; i < acl.length; i++)
      al.add(acl[i]);

    BAlarmClassFolder[] folders = (BAlarmClassFolder[])folder.getChildren(BAlarmClassFolder.class);
    for (int i = 0; i < folders.length; i++)
    {
      loadFromFolder(folders[i]);
      BComponent[] comp = loadFromFolder(folders[i]);
      for (int j = 0; j < comp.length; j++)
        al.add(comp[j]);
    }
    // trim returns the collected components as an array sized to the number found, which is empty
    // when none exist.
    return (BComponent[])al.trim();
  }
}

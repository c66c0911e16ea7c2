/*
 * Device manager view that keeps the base BACnet device manager's behavior but supplies the ows
 * controller and the ows learn object, and holds the shared lexicon from which the ows controller
 * reads its command labels, titles and failure texts.
 */
package com.tridium.bacnetOws.ui.device;

import com.tridium.bacnet.ui.device.BBacnetDeviceManager;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;

/**
 * BBacnetOwsDeviceManager is the BACnet device manager using the
 * ows device controller and the ows device learn.
 *
 */
public class BBacnetOwsDeviceManager extends BBacnetDeviceManager
{
  /*-
  class BBacnetOwsDeviceManager
  {
    properties
    {

    }
  }
  -*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetOwsDeviceManager.class);

/////////////////////////////////////////////////////////////////////////
// Controller
/////////////////////////////////////////////////////////////////////////

  protected MgrController makeController()
  {
    return new BacnetOwsDeviceController(this);
  }
  
  /**
   * Overrides the base learn so that job completion goes to BacnetOwsDeviceLearn, which formats
   * enrollment summary and event information results and passes any other job type back to the
   * base learn.
   */
  protected MgrLearn makeLearn()
  {
    return new BacnetOwsDeviceLearn(this);
  }

/////////////////////////////////////////////////////////////////////////
// Lexicon
/////////////////////////////////////////////////////////////////////////

  public static final UiLexicon owslex = new UiLexicon(BBacnetOwsDeviceManager.class);
}

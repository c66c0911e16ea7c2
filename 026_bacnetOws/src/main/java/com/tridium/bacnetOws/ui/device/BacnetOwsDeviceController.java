/*
 * Extends the BACnet device controller with two commands that act on one selected device. One asks
 * the user to confirm and then submits an event information config as a device manager job. The
 * other opens a field editor dialog for enrollment summary settings and submits that config. Both
 * command objects are created once in the constructor, appended to the base BACnet command list,
 * and enabled or disabled as the selection changes. Each submitted job is handed to setJob, and
 * BacnetOwsDeviceLearn.jobComplete formats the results of these job types.
 */
package com.tridium.bacnetOws.ui.device;

import com.tridium.bacnet.ui.device.BBacnetDeviceManager;
import com.tridium.bacnet.ui.device.BacnetDeviceController;
import com.tridium.bacnetOws.datatypes.BGetESummConfig;
import com.tridium.bacnetOws.datatypes.BGetEventInfoConfig;

import java.text.MessageFormat;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.sys.BComponent;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrController;

/**
 * BacnetOwsDeviceController adds commands to get the event info and to get the
 * enrollment summary for a single device.
 *
 */
public class BacnetOwsDeviceController
  extends BacnetDeviceController
{

  protected BacnetOwsDeviceController(BBacnetOwsDeviceManager manager)
  {
    super(manager);
    // Each command reads its label key from the ows lexicon through lex(). The same flag value is
    // then applied to both commands.
    this.getEventInformation = new GetEventInformation(manager);
    this.getEnrollmentSummary = new GetEnrollmentSummary(manager);
    this.getEventInformation.setFlags(7);
    this.getEnrollmentSummary.setFlags(7);
  }
  
  ////////////////////////////////////////////////////////////////
  // Commands
  ////////////////////////////////////////////////////////////////

  protected MgrController.IMgrCommand[] makeBacnetCommands()
  {
    // Adds the two ows commands after whatever the base controller returns, so they appear
    // alongside the other BACnet commands.
    return append( super.makeBacnetCommands(),
                   new MgrController.IMgrCommand[] {
                     getEventInformation,
                     getEnrollmentSummary
                   } );
  }

  ////////////////////////////////////////////////////////////////
  // State
  ////////////////////////////////////////////////////////////////

  protected void setBacnetCommandsEnable(boolean b)
  {
    super.setBacnetCommandsEnable(b);
    // When the base enables BACnet commands, the ows commands are enabled only if exactly one
    // non-folder component is selected, because both handlers read comps[0] as the target device.
    // A selection of two devices, or of none, leaves them disabled.
    if (b)
    {
      // Enroll summary and event information commands require exactly one device selected
      BComponent[] c = getSelectedComponentsWithoutFolders();
      boolean enable = (c.length == 1);
      getEventInformation.setEnabled(enable);
      getEnrollmentSummary.setEnabled(enable);
    }
    else
    {
      getEventInformation.setEnabled(false);
      getEnrollmentSummary.setEnabled(false);
    }
  }

  ////////////////////////////////////////////////////////////////
  // getEventInformation
  ////////////////////////////////////////////////////////////////

  /**
   * getEventInformation command.
   */
  public CommandArtifact doGetEventInformation() 
    throws Exception { 
    try
    {
      // Asks the user to confirm before anything is sent. A reply value of 2 ends the command
      // without submitting a job.
      int answer = BDialog.confirm(getManager(), 
                                   lex().get("getEventInfo.label"),
                                   lex().get("getEventInfo.confirm"), 
                                   3);
      if (answer == 2) return null;

      BAbstractManager m = getManager();
      BComponent[] comps = getSelectedComponentsWithoutFolders();
      // Relies on the single-selection rule in setBacnetCommandsEnable. If the selected component
      // is not a BBacnetDevice, the cast throws and the catch below shows the failure message
      // instead.
      BBacnetDevice device = (BBacnetDevice)comps[0];
      BBacnetNetwork network = ((BBacnetDeviceManager)m).getNetwork();

      // and go!!!
      BGetEventInfoConfig config = new BGetEventInfoConfig();
      // The target is identified by the device's object id here, while the enrollment summary path
      // sets the device address instead.
      config.setObjectId(device.getObjectId());
      setJob(network.submitDeviceManagerJob(config));
    }
    catch(Exception e)
    {
      e.printStackTrace();
      // The caught exception itself fills the {0} slot of the localized failure text.
      String msg = MessageFormat.format(lex().get("getEventInfo.fail"), new Object[] {e});
      BDialog.message(getManager(), lex().get("getEventInfo.title"), msg);
    }
    // Both handlers return null on success, on cancel and on failure, so no CommandArtifact is
    // ever produced.
    return null; 
  } 

  class GetEventInformation extends MgrController.MgrCommand
  {
    GetEventInformation(BWidget manager)
    {
      // The key getEventInfo picks this command's texts from the ows lexicon. doInvoke only
      // forwards to the enclosing controller's handler.
      super(manager, lex(), "getEventInfo");
    }

    public CommandArtifact doInvoke() 
      throws Exception { return owner.doGetEventInformation(); }

    final BacnetOwsDeviceController owner = BacnetOwsDeviceController.this;
  }

  ////////////////////////////////////////////////////////////////
  // getEnrollmentSummary
  ////////////////////////////////////////////////////////////////

  /**
   * getEnrollmentSummary command.
   */
  public CommandArtifact doGetEnrollmentSummary() 
    throws Exception { 
    try
    {
      // Shows a fresh BGetESummConfig for editing. A null result ends the command without
      // submitting a job.
      BGetESummConfig config = (BGetESummConfig)BWbFieldEditor.dialog( getManager(),
                                 lex().get("getESumm.title"), new BGetESummConfig());
      if ( config == null )
        return null;

      BAbstractManager m = getManager();
      BComponent[] comps = getSelectedComponentsWithoutFolders();
      BBacnetDevice device = (BBacnetDevice)comps[0];
      BBacnetNetwork network = ((BBacnetDeviceManager)m).getNetwork();

      // and go!!!
      config.setDeviceAddress((BBacnetAddress)device.getAddress().newCopy());
      // The edited config, now carrying the address returned by newCopy() on the device address,
      // is submitted through the network as a device manager job.
      setJob(network.submitDeviceManagerJob(config));
    }
    catch(Exception e)
    {
      e.printStackTrace();
      // Unlike the event information path, this message does not include the exception text.
      BDialog.message(getManager(), lex().get("getESumm.title"), lex().get("getESumm.fail"));
    }
    return null; 
  } 

  class GetEnrollmentSummary extends MgrController.MgrCommand
  {
    GetEnrollmentSummary(BWidget manager)
    {
      super(manager, lex(), "getESumm");
    }

    public CommandArtifact doInvoke() 
      throws Exception { return owner.doGetEnrollmentSummary(); }

    final BacnetOwsDeviceController owner = BacnetOwsDeviceController.this;
  }


  ////////////////////////////////////////////////////////////////
  // Lexicon
  ////////////////////////////////////////////////////////////////

  private final UiLexicon lex() { return BBacnetOwsDeviceManager.owslex; }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  public final MgrController.MgrCommand getEventInformation;
  public final MgrController.MgrCommand getEnrollmentSummary;
}

package com.tridium.videoDriver.ui.alarm;

import com.tridium.videoDriver.alarm.BIVideoAlarmRecorder;
import com.tridium.videoDriver.alarm.BVideoAlarmExtParameters;
import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.camera.control.BIVideoMoveToPresetControl;
import com.tridium.videoDriver.display.BIVideoDisplayDeviceExt;
import com.tridium.videoDriver.dvr.BIVideoDvr;
import com.tridium.workbench.fieldeditors.BBooleanFE;
import com.tridium.workbench.fieldeditors.BStringFE;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BVideoAlarmExtParametersFE is the field editor for video alarm extension
 * parameters: the camera, start recording, goto preset, camera preset and
 * send alarm to display settings.
 *
 * @see com.tridium.videoDriver.alarm.BVideoAlarmExtParameters
 *
 */

public class BVideoAlarmExtParametersFE extends BWbFieldEditor
{
  /**
   * These actions are fired through links from the child field editors so the UI is rebuilt after
   * their edits.
   */
  public static final Action cameraChosen = newAction(0, null);

  public static final Action gotoPresetBooleanChanged = newAction(0, null);

  public static final Action startRecordingChanged = newAction(0, null);

  /////////////////////////////////////////////////////////////////
  // Type information
  /////////////////////////////////////////////////////////////////

  public void cameraChosen()
  {
    invoke(cameraChosen, null, null);
  }

  public void gotoPresetBooleanChanged()
  {
    invoke(gotoPresetBooleanChanged, null, null);
  }

  public void startRecordingChanged()
  {
    invoke(startRecordingChanged, null, null);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoAlarmExtParametersFE.class);

  /**
   * Update the UI that permits choosing the camera preset position.
   *
   * If startRecording is false and the selected object is an alarm recorder,
   * the recording and preset fields are left as they are.
   *
   * @param cameraOrd if null, hide the preset and send alarm to display fields
   *        since no camera is selected.
   */
  protected void updateUi(BOrd cameraOrd,
                          boolean startRecording,
                          boolean gotoPreset,
                          BValue cameraPreset)
  {
    // If the property should be readonly, or this FE IS readonly, update to match
    checkReadOnly();

    // Both stay null unless the ord resolves; every failure path below hides the optional fields.
    BObject camera = null;
    BComponent station = null;

    if (cameraOrd != null)
    {
      // Get the station object that we're currently connected to
      try { station = (BComponent)shell.getActiveOrdTarget().get(); }
      catch (Exception e) { station = null; }

      if (station != null)
      {
        // Resolve the selected camera against the station
        try { camera = cameraOrd.get(station); }
        catch (Exception e) { camera = null; }

        if (camera != null)
        {
          ((BComponent)camera).lease();
          // The recording and preset fields are refreshed if start recording is on or the target
          // is not an alarm recorder. An alarm recorder with recording off leaves them as they
          // are.
          boolean isCamera = camera instanceof BIVideoAlarmRecorder;

          // Update the recording and preset fields unless an alarm recorder
          // is selected with start recording turned off.
          if (startRecording || !isCamera)
            {
              // Show the startRecordingFE value field and label
              startRecordingFE.loadValue(BBoolean.make(startRecording));
              // Start recording is shown only for alarm recorders; other targets get the value
              // loaded but hidden.
              startRecordingFE.setVisible(isCamera);
              startRecordingLbl.setVisible(isCamera);

              // Show the gotoPresetFE value field. Only show if a recorder
              // was selected that implements BIVideoMoveToPresetControl.
              if (camera instanceof BIVideoMoveToPresetControl)
                {
                  gotoPresetFE.loadValue(BBoolean.make(gotoPreset));
                  gotoPresetFE.setVisible(true);
                  gotoPresetLbl.setVisible(true);

                  // If gotoPresetFE is true, then show and load up the choosePresetFE value field
                  if (gotoPreset)
                    {
                      // Get the action
                      BIVideoMoveToPresetControl tInterface = (BIVideoMoveToPresetControl)camera;
                      // The preset editor is built from the default argument of the camera's
                      // move-to-preset action, so its type follows the camera.
                      Action tAction = tInterface.getMoveToPresetAction();

                      // Ask BIVideoMoveToPresetControl for it....
                      BValue tArgument = ((BComponent)camera).getActionParameterDefault(tAction);

                      // Make sure we're dealing with an FE that can handle
                      // this parameter type.
                      choosePresetFE = BWbFieldEditor.makeFor(tArgument);

                      // If a legit loadUp value is available (for this switch to
                      // an FE that can handle it), load it in, otherwise display
                      // the default value of the recorder.
                      if (cameraPreset != null &&
                          tArgument.getType() == cameraPreset.getType())
                        {
                          // A stored preset is reused only when its type matches the action
                          // argument. Otherwise the action default is shown.
                          choosePresetFE.loadValue(cameraPreset, getCurrentContext());
                        }
                      else
                        {
                          choosePresetFE.loadValue(tArgument, getCurrentContext());
                        }

                      // Show the new FE and label
                      choosePresetFE.setVisible(true);
                      choosePresetLbl.setVisible(true);

                      // Finally add this puppy and reset our listener
                      BGridPane gridPane = (BGridPane)getContent();
                      // The new editor replaces the old slot. The two blank labels are removed and
                      // re-added after it so they stay last in the two-column grid.
                      gridPane.remove(choosePresetProp);
                      gridPane.remove("fluff1");
                      gridPane.remove("fluff2");
                      choosePresetProp = gridPane.add(PRESET_PROP_NAME, choosePresetFE);
                      // The new editor must be linked again or its edits would not mark this
                      // editor modified.
                      linkTo(choosePresetFE, setModified, setModified);
                      gridPane.add("fluff1", new BLabel(""));
                      gridPane.add("fluff2", new BLabel(""));

                    }
                  else
                    {
                      choosePresetFE.setVisible(false);
                      choosePresetLbl.setVisible(false);
                    }
                }
              else
                {
                  // The selected object has no preset control, so hide the preset fields.
                  hidePresetFields();
                }
            }

          // The display option is shown only for a camera whose DVR reports at least one display.
          // A camera with no DVR hides it. A non-camera target leaves it unchanged.
          if (camera instanceof BIVideoCamera)
            {
              BIVideoDvr dvr = ((BIVideoCamera)camera).getDvr();

              if (dvr != null)
                {
                  BIVideoDisplayDeviceExt displays = dvr.getDisplayExt();
                  boolean showDisplayField = displays.getAllDisplays().length != 0;

                  sendAlarmToDisplayLbl.setVisible(showDisplayField);
                  sendAlarmToDisplayFE.setVisible(showDisplayField);
                }
              else
                hideSendAlarmToDisplayField();
            }
        }
      else
      {
        // The ord did not resolve against the station.
        hidePresetFields();
        hideSendAlarmToDisplayField();
      }
    }
    else
    {
      // We can't find the station object we're trying to connect to. Something bad happened.
      Thread.dumpStack();

      // The active ord target could not be resolved to a station component.
      hidePresetFields();
      hideSendAlarmToDisplayField();
    }
  }
  else // No camera ord was given
  {
    hidePresetFields();
    hideSendAlarmToDisplayField();
  }
}

/**
 * Put stuff visually away when we don't really want the end user to deal
 * with the possibility of setting up the preset position of a camera.
 */
protected void hidePresetFields()
{
  gotoPresetFE.setVisible(false);
  gotoPresetLbl.setVisible(false);
  choosePresetFE.setVisible(false);
  choosePresetLbl.setVisible(false);
}

/**
 * Put away the visual aid to display an alarm on a specific monitor.
 * The visual aid is hidden when there aren't any displays available to
 * show an alarm. This method can be used to hide the visual aid if the
 * selected camera doesn't have a known dvr.
 */
protected void hideSendAlarmToDisplayField()
{
  sendAlarmToDisplayFE.setVisible(false);
  sendAlarmToDisplayLbl.setVisible(false);
}

/**
 * How to act when the Start Recording boolean is changed.
 * If you're changing the start recording boolean you probably want
 * the preset recorder stuff to show up.
 */
public void doStartRecordingChanged()
{
  // Both changes rebuild the UI from the same current editor values.
  doGotoPresetBooleanChanged();
}

/**
 * How to act when the camera field editor is saved.
 *
 * Essentially, just make the correct fields visible
 * once a camera is selected.
 */
public void doCameraChosen()
{
  // Defaults stand in for any editor whose value cannot be read, so updateUi always receives
  // booleans.
  BBoolean startRecording = BBoolean.FALSE;
  BBoolean gotoPreset = BBoolean.FALSE;
  BOrd cameraOrd = null;
  BValue cameraPreset = null;

  try { cameraOrd = (BOrd)alarmRecorderChooser.saveValue(getCurrentContext()); }
  catch (Exception e) { cameraOrd = null; }

  try { startRecording = (BBoolean)startRecordingFE.saveValue(); }
  catch (Exception e) { startRecording = BBoolean.FALSE; }

  try { gotoPreset = (BBoolean)gotoPresetFE.saveValue(); }
  catch (Exception e) { gotoPreset = BBoolean.FALSE; }
  // A null saved value is treated as false to avoid a null dereference below.
  if(gotoPreset == null)
    gotoPreset = BBoolean.FALSE;

  try { cameraPreset = (BValue)choosePresetFE.saveValue(); }
  catch (Exception e) { cameraPreset = null; }

  updateUi(cameraOrd, startRecording.getBoolean(), gotoPreset.getBoolean(), cameraPreset);
}

/**
 * How to act when the Goto Preset boolean is changed.
 *
 * Essentially, just make the correct fields visible
 * once a recorder is selected.
 */
public void doGotoPresetBooleanChanged()
{
  BBoolean startRecording = BBoolean.FALSE;
  BBoolean gotoPreset = BBoolean.FALSE;
  BOrd cameraOrd;
  BValue cameraPreset;

  try { cameraOrd = (BOrd)alarmRecorderChooser.saveValue(getCurrentContext()); }
  catch (Exception e) { cameraOrd = null; }

  try { startRecording = (BBoolean)startRecordingFE.saveValue(); }
  catch (Exception e) { startRecording = BBoolean.FALSE; }

  try { gotoPreset = (BBoolean)gotoPresetFE.saveValue(); }
  catch (Exception e) { gotoPreset = BBoolean.FALSE; }

  try { cameraPreset = (BValue)choosePresetFE.saveValue(); }
  catch (Exception e) { cameraPreset = null; }

  updateUi(cameraOrd, startRecording.getBoolean(), gotoPreset.getBoolean(), cameraPreset);
}

/**
 * Stores the workbench shell and loads the current value, if any.
 */
public void started()
{
  // The shell must be set before loading, because doLoadValue only refreshes the UI when a shell
  // is present.
  shell = getWbShell();
  BObject currentValue = getCurrentValue();
  if (currentValue != null) doLoadValue(currentValue, getCurrentContext());
}

//////////////////////////////////////////////////////////////////////////
// Subscriptions
//////////////////////////////////////////////////////////////////////////

protected void subscribeToComponent(BVideoAlarmExtParameters component)
{
  // Resubscribes only when the edited component changes. The parent is also subscribed so readonly
  // changes on it are seen.
  if (this.alarmExtParams == null ||
      this.alarmExtParams != component)
    {
      if (this.alarmExtParamsSubscriber != null)
        alarmExtParamsSubscriber.unsubscribeAll();

      alarmExtParamsSubscriber = new AlarmExtParamsSubscriber();
      alarmExtParamsSubscriber.subscribe(new BComponent[] { component, (BComponent)component.getParent() }, 0, null);

      this.alarmExtParams = component;
    }
}

//////////////////////////////////////////////////////////////////////////
// FieldEditor Implementation
//////////////////////////////////////////////////////////////////////////

protected void doLoadValue(BObject value, Context cx)
{
  BVideoAlarmExtParameters ext = (BVideoAlarmExtParameters)value;

  //Subscribe to the ext if we're not already. Subscribe to the live object
  //because that is what a user would change in a field editor like this.
  subscribeToComponent(ext);

  // Set the camera ord field
  alarmRecorderChooser.loadValue(ext.getVideoCamera(), getCurrentContext());

  // Set the StartRecordingFE field to the value from our extension object
  BBoolean startRec = BBoolean.make(ext.getStartRecording().getValue());
  startRecordingFE.loadValue(startRec, getCurrentContext());

  // Set the sendAlarmToDisplayFE field to the value from our extension object
  BBoolean sendAlarmToDisplay = BBoolean.make(ext.getSendAlarmToDisplay());
  sendAlarmToDisplayFE.loadValue(sendAlarmToDisplay, getCurrentContext());

  // Set the visibility of the gotoPresetFE and the choosePresetFE fields.
  // BUT! if we setVisible(true), then set the value(s) as loaded from the
  // alarm extension object.
  if (shell != null)
  {
    // Skipped before started() sets the shell, because updateUi resolves the camera through the
    // shell.
    updateUi(ext.getVideoCamera(), ext.getStartRecording().getValue(),
      ext.getGotoPreset(), ext.getCameraPreset());
  }
}

public void checkReadOnly()
{
  // Readonly only when the edited parameters are known and their slot in the parent is flagged
  // readonly.
  if (alarmExtParams == null
      || !Flags.isReadonly(alarmExtParams.getParent(), alarmExtParams.getPropertyInParent()))
    setReadonly(false);
  else
    setReadonly(true);
}

/**
 * Called to store the internal settings into the object.
 * This is called when an enclosing Property view is saved
 * or when the WbFieldEditor.saveValue() method is called.
 *
 * @param value     The temporary object which was passed in from
 *                  doLoadValue()
 *
 * @param cx        A Context instance which provides backwards mapping
 *                  information used during load value for objects which need
 *                  this mapping in order to resolve correctly against their
 *                  parent container. This is most noteworthy with Ords.
 *
 * @return The BObject to store in the database.
 */
protected BObject doSaveValue(BObject value, Context cx) throws CannotSaveException, Exception
{
  // Events are dropped during the save so writing the properties does not trigger updateUi on each
  // change.
  if (alarmExtParamsSubscriber != null)
    alarmExtParamsSubscriber.unsubscribeAll();

  BVideoAlarmExtParameters ext = (BVideoAlarmExtParameters)value;

  // Set the extension object's startRecording property
  BBoolean isRecorder = (BBoolean)startRecordingFE.saveValue(cx);
  ext.getStartRecording().setValue(isRecorder.getBoolean());

  // Set the extension object's videoCamera property.
  ext.setVideoCamera((BOrd)alarmRecorderChooser.saveValue(cx));

  // Set the alarm object's gotoPresetFE property.
  BBoolean gotoPreset = (BBoolean)gotoPresetFE.saveValue(cx);
  ext.setGotoPreset(gotoPreset.getBoolean());

  // If gotoPresetFE is true, save our choosePresetFE value to the extension object
  if (ext.getGotoPreset())
    {
      // If the preset cannot be read, goto preset is turned off so it is never saved on without a
      // preset.
      try { ext.setCameraPreset((BValue)choosePresetFE.saveValue(cx)); }
      catch (Exception e) { ext.setGotoPreset(false); }
    }

  // Set the alarm object's sendAlarmToDisplayFE property (or just unset it altogether
  // if the user never had the property sheet to be able to set it).
  if (sendAlarmToDisplayFE.isVisible())
    {
      BBoolean sendAlarmToDisplay = (BBoolean)sendAlarmToDisplayFE.saveValue(cx);
      ext.setSendAlarmToDisplay(sendAlarmToDisplay.getBoolean());
    }
  else
    {
      // A hidden display field, meaning no displays or no DVR, always saves as false.
      ext.setSendAlarmToDisplay(false);
    }

  return ext;
}

protected void doSetReadonly(boolean readonly)
{
  alarmRecorderChooser.setReadonly(readonly);
  // These null checks protect calls made before the constructor has created the editors.
  if (startRecordingFE != null) startRecordingFE.setReadonly(readonly);
  if (gotoPresetFE != null) gotoPresetFE.setReadonly(readonly);
  if (choosePresetFE != null) choosePresetFE.setReadonly(readonly);
}

//////////////////////////////////////////////////////////////////////////
// Initialization
//////////////////////////////////////////////////////////////////////////

private final void resetShell()
{
  shell = null;
}

//////////////////////////////////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////////////////////////////////

public BVideoAlarmExtParametersFE()
{
  super();

  // The shell stays null until started(), which keeps early loads from resolving the camera.
  resetShell();

  BGridPane gp = new BGridPane(2);
  gp.add("cameraOrdLbl", new BLabel(LEX.getText("CameraOrd")));
  gp.add("cameraOrd", alarmRecorderChooser = new BVideoCameraChooserFE());
  linkTo(alarmRecorderChooser, setModified, setModified);
  // Camera edits both mark this editor modified and rebuild the dependent fields.
  linkTo(alarmRecorderChooser, setModified, cameraChosen);
  linkTo(alarmRecorderChooser, actionPerformed, actionPerformed);

  gp.add("startRecordingLbl", startRecordingLbl = new BLabel(LEX.getText("StartRecording")));
  gp.add("startRecording", startRecordingFE = new BBooleanFE());
  startRecordingFE.loadValue(BBoolean.FALSE);
  linkTo(startRecordingFE, setModified, setModified);
  linkTo(startRecordingFE, setModified, startRecordingChanged);

  gp.add("gotoPresetLbl", gotoPresetLbl = new BLabel(LEX.getText("GoToPreset")));
  gp.add("gotoPreset", gotoPresetFE = new BBooleanFE());
  gotoPresetFE.loadValue(BBoolean.FALSE);
  gotoPresetFE.setVisible(false);
  gotoPresetLbl.setVisible(false);
  linkTo(gotoPresetFE, setModified, setModified);
  linkTo(gotoPresetFE, setModified, gotoPresetBooleanChanged);

  gp.add("sendAlarmToDisplayLbl", sendAlarmToDisplayLbl = new BLabel(LEX.getText("SendAlarmToDisplay")));
  gp.add("sendAlarmToDisplay", sendAlarmToDisplayFE = new BBooleanFE());
  linkTo(sendAlarmToDisplayFE, setModified, setModified);

  gp.add("presetLbl", choosePresetLbl = new BLabel(LEX.getText("CameraPreset")));
  // The preset slot is remembered so updateUi can swap in an editor that matches the camera's
  // preset type.
  choosePresetProp = gp.add(PRESET_PROP_NAME, choosePresetFE = new BStringFE());
  choosePresetFE.setVisible(false);
  choosePresetLbl.setVisible(false);
  // Blank filler labels close the two-column grid after the preset row.
  gp.add("fluff1", new BLabel(""));
  gp.add("fluff2", new BLabel(""));

  setContent(gp);
}

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

protected BWbShell shell;
protected BVideoAlarmExtParameters alarmExtParams;
protected BVideoCameraChooserFE alarmRecorderChooser;
protected AlarmExtParamsSubscriber alarmExtParamsSubscriber;

protected BBooleanFE startRecordingFE;
protected BBooleanFE sendAlarmToDisplayFE;
protected BLabel startRecordingLbl;

protected BBooleanFE gotoPresetFE;
protected BLabel gotoPresetLbl;
protected BLabel sendAlarmToDisplayLbl;

protected BWbFieldEditor choosePresetFE;
protected BLabel choosePresetLbl;
protected Property choosePresetProp;

//////////////////////////////////////////////////////////////////////////
// Subscriber
//
// Listens for changes on the edited alarm extension parameters and
// updates the UI, and rechecks the readonly state on events from
// their parent.
//////////////////////////////////////////////////////////////////////////

public class AlarmExtParamsSubscriber extends Subscriber
{
  public AlarmExtParamsSubscriber()
  {
    super();
  }

  public void event(BComponentEvent event)
  {
    // Events from the edited parameters refresh the UI. Event id 6 from their parent rechecks the
    // readonly state.
    if (event.getSourceComponent() instanceof BVideoAlarmExtParameters)
      {
        BVideoAlarmExtParameters ext = (BVideoAlarmExtParameters)event.getSourceComponent();

        // We are subscribed directly to the component being edited,
        // so no need to check which slot fired before calling updateUi()
        if (shell != null)
          updateUi(ext.getVideoCamera(), ext.getStartRecording().getValue(),
                   ext.getGotoPreset(), ext.getCameraPreset());
      }
    else
      if (event.getSourceComponent() == alarmExtParams.getParent() &&
          event.getId() == 6)
        {
          checkReadOnly();
        }
  }
}

//////////////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////////////

public static final String PRESET_PROP_NAME = "preset";
public static final String PRESET_LBL_PROP_NAME = "presetLbl";
public static final Lexicon LEX = UiLexicon.make(BVideoAlarmExtParametersFE.class);
}

/*
 * Holds the video settings of one alarm source extension and mirrors them into that extension's
 * metadata facets. On start it points itself at the nearest ancestor camera that can record
 * alarms, subscribes to the parent extension and merges its settings. After that, each property
 * change while running, and each metadata or status change on the parent, runs mergeMetaData
 * again. mergeMetaData resolves the camera, substitutes a remote video ord for a remote camera,
 * and writes the camera ord, handle ord, recording flag, preset and display flag only where they
 * differ. Clearing the camera ord, or removing this component, strips the camera keys from the
 * metadata.
 */
package com.tridium.videoDriver.alarm;

import com.tridium.videoDriver.camera.BIRemoteVideoCamera;
import com.tridium.videoDriver.camera.control.BIVideoMoveToPresetControl;

import javax.baja.agent.AgentList;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Video parameters of an alarm source extension, merged into the extension's metadata.
 */
public class BVideoAlarmExtParameters
    extends BComponent
{

  ////////////////////////////////////////////////////////////////////////////////
  ///Properties
  ////////////////////////////////////////////////////////////////////////////////

  public BOrd getVideoCamera() { return (BOrd)get(videoCamera); }
  public void setVideoCamera(BOrd value) { set(videoCamera, value, null); }
  /**
   * A null or blank ord means no camera, which makes mergeMetaData strip the camera keys instead
   * of merging.
   */
  public static final Property videoCamera = newProperty(0, BOrd.NULL, null);

  public BStatusBoolean getStartRecording() { return (BStatusBoolean)get(startRecording); }
  public void setStartRecording(BStatusBoolean value) { set(startRecording, value, null); }
  /**
   * Defaults to true; only its boolean value is copied into the startRecording metadata key.
   */
  public static final Property startRecording = newProperty(8, new BStatusBoolean(true), null);

  public boolean getGotoPreset() { return getBoolean(gotoPreset); }
  public void setGotoPreset(boolean value) { setBoolean(gotoPreset, value, null); }
  public static final Property gotoPreset = newProperty(0, false, null);

  public BValue getCameraPreset() { return get(cameraPreset); }
  public void setCameraPreset(BValue value) { set(cameraPreset, value, null); }
  /**
   * Starts as an empty string; changed replaces it with the default parameter of the camera's
   * move-to-preset action whenever videoCamera changes.
   */
  public static final Property cameraPreset = newProperty(0, BString.make(""), null);

  public boolean getWasThisAlarmExtParametersJustAdded () { return getBoolean(wasThisAlarmExtParametersJustAdded); }
  public void setWasThisAlarmExtParametersJustAdded(boolean value) { setBoolean(wasThisAlarmExtParametersJustAdded, value, null); }
  public static final Property wasThisAlarmExtParametersJustAdded = newProperty(69, false, null);
  
  public boolean getSendAlarmToDisplay() { return getBoolean(sendAlarmToDisplay); }
  public void setSendAlarmToDisplay(boolean value) { setBoolean(sendAlarmToDisplay, value, null); }
  /**
   * Copied into the sendAlarmToDisplay metadata key on every merge.
   */
  public static final Property sendAlarmToDisplay = newProperty(0, false, null);

  ////////////////////////////////////////////////////////////////////////////////
  //Lifecycle
  ////////////////////////////////////////////////////////////////////////////////

  public void started()
  {
    // The subscriber's constructor subscribes to the parent extension at once, so metadata and
    // status changes on the parent reach mergeMetaData from here on.
    alarmExtSubscriber = new AlarmExtSubscriber();
    
    // Runs before the merge so the merge already sees the ord of any ancestor recorder.
    autoConfigureCamera();
    mergeMetaData();
  }

  ////////////////////////////////////////////////////////////////////////////////
  //User configuration
  ////////////////////////////////////////////////////////////////////////////////

  protected BIVideoAlarmRecorder getParentCamera()
  {
    BComplex nextParent = getParent();

    // Walks upward from the direct parent and stops at the first ancestor that implements
    // BIVideoAlarmRecorder; if none is found the loop ends at null, and null is returned.
    while(nextParent != null && !(nextParent instanceof BIVideoAlarmRecorder))
      nextParent = nextParent.getParent();

    return (BIVideoAlarmRecorder) nextParent;
  }

  protected void autoConfigureCamera()
  {
    BIVideoAlarmRecorder cameraParent = getParentCamera();
    // With no recorder ancestor, any ord the user has configured is left untouched.
    if(cameraParent != null)
    {
      if(cameraParent instanceof BComponent)
      {
        //prime the BVideoAlarmExtParameters to the parent camera
        setVideoCamera(BOrd.make("station:|" + ((BComponent) cameraParent).getSlotPathOrd().toString()));
      }
      else
      {
        throw new IllegalStateException("Nav ancestor is a BIVideoAlarmRecorder but is not a BComponent.");
      }
    }
  }

  /**
   * Returns early until the component is running and while it is being decoded, so loading from
   * storage neither resets presets nor rewrites metadata.
   */
  public void changed(Property property, Context cx)
  {
    // Don't do anything if not running, or while decoding
    if (!isRunning() || cx == Context.decoding) return;

    //if the camera has changed update the camera preset
    //to the default parameter of the camera's move to preset action
    if(property.equals(videoCamera))
    {
      // Resolution failures are swallowed, so an unreachable ord leaves cameraPreset as it is
      // while the merge below still runs. setCameraPreset calls changed again for cameraPreset,
      // which skips this block and only merges.
      try
      {
        //Resolve the camera that we are setting the preset for.
        BOrd moveToPresetCameraOrd = getVideoCamera();
        BObject obj = moveToPresetCameraOrd.get(this);
        if (obj instanceof BComponent)
        {
          BComponent comp = (BComponent)obj;
          if(obj instanceof BIVideoMoveToPresetControl)
          {
            final BIVideoMoveToPresetControl moveTo = (BIVideoMoveToPresetControl)comp;
            setCameraPreset(comp.getActionParameterDefault(moveTo.getMoveToPresetAction()));
          }
        }
      }
      catch (Exception e)
      {
        //ignore
      }
    }
    // Runs for every property, so any edit refreshes the metadata.
    mergeMetaData();
  }

  public boolean isParentLegal(BComponent component)
  {
    // Only a BAlarmSourceExt is accepted as the parent, which is what the cast in getAlarmExt
    // relies on.
    return component instanceof BAlarmSourceExt;
  }

  public boolean isNavChild()
  {
    // Returns true only when the parent's facets for the slot holding this component set forceNav;
    // a missing slot or parent gives false.
    final Property prop = getPropertyInParent();
    if(prop == null) return false;
    final BComplex complexParent = getParent();
    if(complexParent == null) return false;
    final BFacets slotFacets = complexParent.getSlotFacets(prop);
    final boolean b = slotFacets.getb("forceNav", false);
    return b;
  }

  ////////////////////////////////////////////////////////////////////////////////
  //Metadata
  ////////////////////////////////////////////////////////////////////////////////

  public BAlarmSourceExt getAlarmExt()
  {
    // The first parent found is cached and returned from then on.
    if(alarmSourceExt == null)
      alarmSourceExt = (BAlarmSourceExt)getParent();
    return alarmSourceExt;
  }

  protected void cleanupMetaData()
  {
    // Removes cameraOrd, cameraHandleOrd, cameraPreset and startRecording, but leaves
    // sendAlarmToDisplay in place. The metadata is written back only if at least one key was
    // present, because each write fires the subscriber's metadata handler.
    boolean modified = false;
    BFacets origMetaData = getAlarmExt().getMetaData();
    BFacets newMetaData = origMetaData;
    //cameraOrd
    BObject temp = newMetaData.get("cameraOrd");
    if(temp != null)
    {
      newMetaData = BFacets.makeRemove(newMetaData, "cameraOrd");
      modified = true;
    }
    //cameraHandleOrd
    temp = newMetaData.get("cameraHandleOrd");
    if(temp != null)
    {
      newMetaData = BFacets.makeRemove(newMetaData, "cameraHandleOrd");
      modified = true;
    }
    //cameraPreset
    temp = newMetaData.get("cameraPreset");
    if(temp != null)
    {
      newMetaData = BFacets.makeRemove(newMetaData, "cameraPreset");
      modified = true;
    }
    //startRecording
    temp = newMetaData.get("startRecording");
    if(temp != null)
    {
      newMetaData = BFacets.makeRemove(newMetaData, "startRecording");
      modified = true;
    }

    if(modified)
      getAlarmExt().setMetaData(newMetaData);
  }

  protected String getAbsoluteOrdSting(BComponent component)
  {
    // Strips a leading "local:|" of seven characters; for example "local:|station:|slot:/A"
    // becomes "station:|slot:/A", and any other ord is returned whole.
    final String ord = component.getAbsoluteOrd().toString();
    if (ord.startsWith("local:|"))
      return ord.substring(7);
    else
      return ord;
  }

  protected BOrd checkForRemoteCameraOrd(BOrd ord, BComponent component, boolean forCameraHandle)
  {
    // Returns the remote video ord for a BIRemoteVideoCamera and null for anything else; the ord
    // and forCameraHandle arguments do not affect the result.
    if (component instanceof BIRemoteVideoCamera)
    {
      final BOrd remoteVideoCameraOrd = ((BIRemoteVideoCamera)component).getRemoteVideoOrd();
      return remoteVideoCameraOrd;
    }
    return null;
  }

  protected void mergeMetaData()
  {
    // metaData keeps the original reference so the identity check at the end can tell whether any
    // merge step produced a new facets object.
    BFacets metaData = getAlarmExt().getMetaData();
    BOrd videoDeviceOrd = getVideoCamera();
    boolean recording = getStartRecording().getValue();
    boolean gotoPreset = getGotoPreset();
    boolean alarmToDisplay = getSendAlarmToDisplay();
    BValue presetValue = getCameraPreset();
    //only merge the values into the metadata when a camera ord is configured
    if ((videoDeviceOrd == null) || videoDeviceOrd.isNull() || (videoDeviceOrd.toString().trim().length() <= 0)) { cleanupMetaData(); return; }

    //resolve the camera
    BObject object = null;
    // A failed resolution leaves object null; the camera ord is still saved, but no handle ord is
    // merged.
    try
    {
      object = videoDeviceOrd.get(this);
    }
    catch (Exception e)
    {
      //ignore
    }

    if (object instanceof BComponent)
    {
      // If the camera is a BIRemoteVideoCamera, store its remote video ord instead.
      final BOrd modifiedCameraOrd = checkForRemoteCameraOrd(videoDeviceOrd, (BComponent)object, false);
      if (modifiedCameraOrd != null) videoDeviceOrd = modifiedCameraOrd;
    }

    //save the camera ord to the metadata
    BFacets newMetaData = mergeCameraOrd(metaData, videoDeviceOrd);

    if (object instanceof BComponent)
    {
      //Need to make sure we get the right handle for the camera.
      BOrd device = object.asComponent().getHandleOrd();

      // If the camera is a BIRemoteVideoCamera, store its remote video ord as the handle instead.
      if (Sys.atSteadyState())
      {
        // The handle is swapped for the remote video ord only at steady state; before that the
        // camera's own handle ord is stored.
        final BOrd modifiedCameraHandleOrd = checkForRemoteCameraOrd(videoDeviceOrd, (BComponent)object, true);
        if (modifiedCameraHandleOrd != null) device = modifiedCameraHandleOrd;
      }

      //save the device ord to the metadata.
      newMetaData = mergeCameraHandleOrd(newMetaData, device);
    }

    // Each helper takes the output of the one before and returns its input unchanged when nothing
    // differs.
    newMetaData = mergeStartRecording(newMetaData, recording);
    newMetaData = mergeCameraPreset(newMetaData, recording, presetValue, gotoPreset, videoDeviceOrd);
    newMetaData = mergeSendAlarmToDisplay(newMetaData, alarmToDisplay);

    // The reference comparison skips the write when no key changed; a write fires the subscriber,
    // which merges again.
    if (newMetaData != metaData)
    {
      //commit the meta changes to the alarm object.
      getAlarmExt().setMetaData(newMetaData);
    }
  }

  /**
   * Removes cameraPreset when there is no camera, preset moves are off or recording is off.
   * Otherwise it writes the preset's data value only if the key is missing or different; for
   * example, with both flags true and no key present, a preset of "3" is added under cameraPreset.
   */
  protected static BFacets mergeCameraPreset(BFacets metaData, boolean value, BValue presetValue, boolean gotoPreset, BOrd videoDeviceOrd)
  {
    BObject metaValue = metaData.get("cameraPreset");
    if ((videoDeviceOrd.equals(BOrd.NULL)) || !gotoPreset || !value)
    {
      if(metaData.get("cameraPreset") != null)
      {
        metaData = BFacets.makeRemove(metaData, "cameraPreset");
      }
    }
    else if((metaValue == null && presetValue != null) ||
            (metaValue != null && !metaValue.equals(presetValue.toDataValue())))
    {
      metaData = BFacets.make(metaData, BFacets.make("cameraPreset",
                                                     presetValue.toDataValue()));

    }
    return metaData;
  }

  /**
   * Writes startRecording when the key is missing, is not a BBoolean or holds the opposite value;
   * otherwise the same facets object comes back.
   */
  protected static BFacets mergeStartRecording(BFacets metaData, boolean value)
  {
    BObject metaValue= metaData.get("startRecording");
    if(metaValue == null)
      metaData = BFacets.make(metaData, "startRecording", BBoolean.make(value));
    else
    {
      if(metaValue instanceof BBoolean)
      {
        if(((BBoolean) metaValue).getBoolean() != value)
          metaData = BFacets.make(metaData, "startRecording", BBoolean.make(value));
      }
      else
        metaData = BFacets.make(metaData, "startRecording", BBoolean.make(value));
    }
    return metaData;
  }
  
  /**
   * Applies the same rule as mergeStartRecording to the sendAlarmToDisplay key.
   */
  protected static BFacets mergeSendAlarmToDisplay(BFacets metaData, boolean value)
  {
    BObject metaValue= metaData.get("sendAlarmToDisplay");
    if(metaValue == null)
      metaData = BFacets.make(metaData, "sendAlarmToDisplay", BBoolean.make(value));
    else
    {
      if(metaValue instanceof BBoolean)
      {
        if(((BBoolean) metaValue).getBoolean() != value)
          metaData = BFacets.make(metaData, "sendAlarmToDisplay", BBoolean.make(value));
      }
      else
        metaData = BFacets.make(metaData, "sendAlarmToDisplay", BBoolean.make(value));
    }
    return metaData;
  }
    
  
  /**
   * Stores the handle as a string. With no key and a null ord the facets are unchanged; with a key
   * and a null ord the key is removed; equal strings leave them unchanged; any other case
   * overwrites the key.
   */
  protected static BFacets mergeCameraHandleOrd(BFacets facets, BOrd deviceOrd)
  {
    final String curDeviceOrd = facets.gets("cameraHandleOrd", null);

    if(curDeviceOrd == null)
    {
      if(deviceOrd.equals(BOrd.NULL))
        return facets;
      else
        return BFacets.make(facets, BFacets.make("cameraHandleOrd", deviceOrd.toString()));

    }
    else if(deviceOrd.equals(BOrd.NULL))
    {
      return BFacets.makeRemove(facets, "cameraHandleOrd");
    }
    else
    {
      if(deviceOrd.toString().equals(curDeviceOrd))
        return facets;
      else
        return BFacets.make(facets, BFacets.make("cameraHandleOrd", deviceOrd.toString()));
    }
  }

  /**
   * Follows the same rules as mergeCameraHandleOrd, but stores the ord's data value while
   * comparing against its string form.
   */
  protected static BFacets mergeCameraOrd(BFacets facets, BOrd cameraOrd)
  {
    final String curCameraOrd = facets.gets("cameraOrd", null);

    if(curCameraOrd == null)
    {
      if (cameraOrd.equals(BOrd.NULL))
        return facets;
      else
        return BFacets.make(facets, BFacets.make("cameraOrd", cameraOrd.toDataValue()));

    }
    else if(cameraOrd.equals(BOrd.NULL))
    {
      return BFacets.makeRemove(facets, "cameraOrd");
    }
    else
    {
      if(cameraOrd.toString().equals(curCameraOrd))
        return facets;
      else
        return BFacets.make(facets, BFacets.make("cameraOrd", cameraOrd.toDataValue()));
    }
  }
  
  ////////////////////////////////////////////////////////////////////////////////
  //Agents
  ////////////////////////////////////////////////////////////////////////////////

  public AgentList getAgents(Context cx)
  {
    final AgentList agents = super.getAgents(cx);
    // Adds the workbench nav menu agent to the inherited agent list.
    agents.add("workbench:NavMenuAgent");
    return agents;
  }

  ////////////////////////////////////////////////////////////////////////////////
  //Attribute members
  ////////////////////////////////////////////////////////////////////////////////

  class AlarmExtSubscriber extends Subscriber
  {
    /**
     * Subscribing at construction means creating this subscriber in started begins listening at
     * once.
     */
    AlarmExtSubscriber() { subscribe(getAlarmExt()); }
    
    public void event(BComponentEvent event)
    {
      if(event.getId() == 0) // property changed
      {
        //only rescan object that has metadata changed, and
        //make sure its the parent.
        if(event.getSourceComponent() == getAlarmExt() &&
           (event.getSlot().equals(BAlarmSourceExt.metaData) || event.getSlot().equals(BAlarmSourceExt.status)))
          mergeMetaData();
      }
      else if(event.getId() == 2) // property removed
      {
        // When this component itself is removed, it stops listening and strips the camera keys, so
        // the extension no longer carries camera settings.
        if(event.getValue() == BVideoAlarmExtParameters.this)
        {
          unsubscribeAll();
          cleanupMetaData();
        }
      }
    }
  }

  /**
   * Created in started; it holds the subscription to the parent extension.
   */
  protected AlarmExtSubscriber alarmExtSubscriber;
  /**
   * Cache filled lazily by getAlarmExt.
   */
  protected BAlarmSourceExt alarmSourceExt;

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BVideoAlarmExtParameters.class);
  public Type getType() { return TYPE; }

  /**
   * @return the icon for this component.
   */
  public BIcon getIcon()
  {
    return icon;
  }

  private static final BIcon icon = BIcon.make("module://videoDriver/icons/alarmExtParmeters.png");
}

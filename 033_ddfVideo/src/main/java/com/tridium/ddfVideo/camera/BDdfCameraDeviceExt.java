package com.tridium.ddfVideo.camera;

import com.tridium.ddf.BDdfDevice;
import com.tridium.ddf.BDdfPointDeviceExt;
import com.tridium.ddf.comm.BIDdfCommunicator;
import com.tridium.ddf.discover.BDdfDiscoveryPreferences;
import com.tridium.ddf.discover.BIDdfDiscoveryHost;
import com.tridium.ddf.discover.auto.BDdfAutoDiscoveryJob;
import com.tridium.ddf.discover.auto.BDdfAutoDiscoveryPreferences;
import com.tridium.videoDriver.BIVideoDeviceSystem;
import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.camera.BIVideoCameraDeviceExt;

import java.util.ArrayList;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceExt;
import javax.baja.driver.BIDeviceFolder;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 * Device extension that holds the cameras (and camera folders) of a video
 * device system, merges the system's status into its cameras and hosts
 * camera discovery.
 */
public class BDdfCameraDeviceExt extends BDeviceExt
              implements BIVideoCameraDeviceExt,
                         BIDeviceFolder,
                         BIDdfDiscoveryHost
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.ddfVideo.camera.BDdfCameraDeviceExt.marker$ @*/
////////////////////////////////////////////////////////////////
// Property "discoveryPreferences"
////////////////////////////////////////////////////////////////
  
  /**
   * The discoveryPreferences property sets the preferences used
   * to control device discovery.
   */
  public final static Property discoveryPreferences = newProperty(0, new BDdfAutoDiscoveryPreferences(),null);
  
  /**
   * Get the discoveryPreferences property.
   * The discoveryPreferences property sets the preferences used
   * to control device discovery.
   */
  public BDdfDiscoveryPreferences getDiscoveryPreferences() { return (BDdfDiscoveryPreferences)get(discoveryPreferences); }
  
  /**
   * Set the discoveryPreferences property.
   * The discoveryPreferences property sets the preferences used
   * to control device discovery.
   */
  public void setDiscoveryPreferences(BDdfDiscoveryPreferences v) { set(discoveryPreferences,v,null); }
  
////////////////////////////////////////////////////////////////
// Action "submitDiscoveryJob"
////////////////////////////////////////////////////////////////
  
  /**
   * The submitDiscoveryJob action can be used to start
   * a new camera discovery.
   */
  public final static Action submitDiscoveryJob = newAction(4,new BDdfAutoDiscoveryPreferences(),null);
  
  /**
   * Invoke the submitDiscoveryJob action.
   * The submitDiscoveryJob action can be used to start
   * a new camera discovery.
   */
  public BOrd submitDiscoveryJob(BDdfAutoDiscoveryPreferences preferences) { return (BOrd)invoke(submitDiscoveryJob,preferences,null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ////////////////////////////////////////////////////////////////
  // VideoCameraDeviceExt Overrides
  ////////////////////////////////////////////////////////////////
  
  /**
   * Returns the parent device as a {@link com.tridium.videoDriver.BIVideoDeviceSystem}
   * and caches it.
   */
  public BIVideoDeviceSystem getVideoSystem() { return videoDeviceSystem != null ? videoDeviceSystem : (videoDeviceSystem = (BIVideoDeviceSystem)getDevice()); } protected BIVideoDeviceSystem videoDeviceSystem;

  /**
   * Subclasses may return another folder type; BDdfCameraFolder asks this extension for its folder
   * type.
   */
  protected Type getCameraFolderType() { return BDdfCameraFolder.TYPE; }
  
  
  /**
   * Resolved through getVideoSystem, so this needs the parent device to be a BIVideoDeviceSystem.
   */
  protected Type getCameraType() { return getVideoSystem().getVideoCameraType(); }


  /**
   * Note that a camera may be part of a camera folder, which will always
   * be somewhere in the slot hierarchy under this extension (as a
   * consequence, this method might do some expensive searching).
   */
  public BIVideoCamera[] getAllCameras() {
    // Always returns an array, never null; it is empty when no cameras are found.
    final ArrayList tempList = new ArrayList();
    getAllCameras(this, getCameraType(), tempList);
    return tempList.size() > 0 ? (BIVideoCamera[])tempList.toArray(new BIVideoCamera[tempList.size()]) : new BIVideoCamera[0];
  }
  
  /**
   * Depth first search. A component of the camera type is collected and not searched further, so
   * cameras nested inside a camera are not returned. Every other child component is searched.
   */
  private final void getAllCameras(BComponent c, Type cameraType, ArrayList tempList) {
    SlotCursor cursor = c.loadSlots().getProperties();
    while (cursor.nextComponent()) {
      BComponent subC = cursor.get().asComponent();
      if (subC.getType().is(cameraType))
        tempList.add(subC);
      else
        getAllCameras(subC, cameraType, tempList); // search deeper for the camera
    }
  }

  /**
   * Merges the status of the video system device into the status of
   * the given camera. If the video system is down, disabled or in fault,
   * the camera will be too.
   *
   * @param device the camera whose status is updated
   */

  protected void mergeDvrStatusToCamera(BDevice device) {

    // The cast below is needed because the status checks call device methods. If the system is not
    // a BDevice, videoSystemDevice stays null.
    BIVideoDeviceSystem videoSystem = getVideoSystem();
    BDevice videoSystemDevice = null;
    if (videoSystem instanceof BDevice)
      videoSystemDevice = (BDevice) videoSystem;

    // merge our status with the system status and set everything that matters into buffer

    int origBits = device.getStatus().getBits();
    // Bits are changed on a copy, so the camera's status is written only when something changed.
    int bufferBits = device.getStatus().getBits();

    //Disabled, Down, Fault set bits

    if(device.getEnabled() && !videoSystemDevice.isDisabled())
      bufferBits = bufferBits & ~BStatus.DISABLED;
    else
      bufferBits = bufferBits | BStatus.DISABLED;

    // A camera is down if its own health or the system is down.
    if(!device.getHealth().getDown() && !videoSystemDevice.isDown())
      bufferBits = bufferBits & ~BStatus.DOWN;
    else
      bufferBits = bufferBits | BStatus.DOWN;

    // Fault is the union of camera and system faults.
    if(device.isFatalFault() || device.isFault() ||videoSystemDevice.isFault() || videoSystemDevice.isFatalFault()){
      bufferBits = bufferBits | BStatus.FAULT;
      String camFaultCause = device.getFaultCause();
      String devFaultCause = videoSystemDevice.getFaultCause();
      // A fault cause the camera already has is kept. The system's cause is copied only when the
      // camera has none.
      if(camFaultCause.trim().length() == 0 && devFaultCause.trim().length() > 0){
        device.setFaultCause(devFaultCause);
      }
    }
    else{
      bufferBits = bufferBits & ~BStatus.FAULT;
      // The fault cause is cleared on every pass without a fault, even when the status bits stay
      // the same.
      device.setFaultCause("");
    }

    // set our status based on the total computed above
    if (origBits == bufferBits)
      return;    // nothing to do
    BStatus status = BStatus.make(bufferBits);
    device.setStatus(status);
  }

  /**
   * Iterate over all cameras and update their status.
   *
   * @overrides
   */
  public void updateStatus() {
    // Searches the whole subtree on each call, which can be costly when there are many nested
    // folders.
    BIVideoCamera[] cams = getAllCameras();

    for (int i = 0; i < cams.length; i++){
      if ( cams[i] instanceof BDevice)
      {
        ((BDevice)cams[i]).updateStatus();
        mergeDvrStatusToCamera( (BDevice)cams[i] );
      }
    }
  }

  ////////////////////////////////////////////////////////////////
  // BIDeviceFolder Overrides
  ////////////////////////////////////////////////////////////////
  
  public Type getDeviceType(){ return getCameraType(); }
  public final Type getDeviceFolderType(){ return getCameraFolderType(); }
  
  public BFolder getDiscoveryFolder() { return null; }

  /**
   * Both flags come from the parent device, not from this extension.
   */
  public boolean isDisabled() { return getDevice().isDisabled(); }
  public boolean isFault() { return getDevice().isFault(); }


  // convenience methods per BIDdfCommunicating
  public BIDdfCommunicator getDdfCommunicator() { return ((BDdfDevice)getDevice()).getDdfCommunicator(); }

  /**
   * The stored preferences and the job's preferences are separate copies, so the job cannot change
   * the stored property and neither can the caller's object.
   */
  public BOrd doSubmitDiscoveryJob(BDdfAutoDiscoveryPreferences prefs) {
    // keep a copy of the preferences used for this discovery
    setDiscoveryPreferences((BDdfAutoDiscoveryPreferences)prefs.newCopy());

    BDdfAutoDiscoveryJob autodiscJob = new BDdfAutoDiscoveryJob(this);
    autodiscJob.setDiscoveryPreferences((BDdfAutoDiscoveryPreferences)prefs.newCopy());
    return autodiscJob.submit(BDdfPointDeviceExt.DEV_DEVICE_EXT_DISCOVER_ACTION);
  }
  
  
  /**
   * Get the icon for this object: the camera extension icon.
   */
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.make("module://videoDriver/icons/cameraExt.png");
  
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.ddfVideo.camera.BDdfCameraDeviceExt.definition$ @*/
  public static final Type TYPE = Sys.loadType(com.tridium.ddfVideo.camera.BDdfCameraDeviceExt.class);
  
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
    
  
}

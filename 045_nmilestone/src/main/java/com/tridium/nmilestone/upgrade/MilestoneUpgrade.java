/*
 * Converts components of the old milestone module into nmilestone types during an upgrade.
 * upgradableClasses lists the old type specs handled. upgrade returns null for types from other
 * modules, sends the network, camera, DVR and image-server credential types to dedicated builders,
 * and for every other type asks getInstance for the nmilestone type of the same name. The builders
 * create new nmilestone objects and copy selected values found by slot path in the old component
 * through getString, getInt and getValue. upgradeDvr calls upgrade again to convert its nested
 * central credentials.
 */
package com.tridium.nmilestone.upgrade;

import com.tridium.driver.upgrade.Upgrade;
import com.tridium.nmilestone.BMilestoneCamera;
import com.tridium.nmilestone.BMilestoneCameraDeviceId;
import com.tridium.nmilestone.BMilestoneDvr;
import com.tridium.nmilestone.BMilestoneNetwork;
import com.tridium.nmilestone.util.BMilestoneImageServerUserNameAndPassword;
import com.tridium.nvideo.upgrade.NVideoUpgrade;

import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Type;

/**
 * Upgrader that converts types of the old milestone module into their nmilestone counterparts
 *
 */
public class MilestoneUpgrade
  extends Upgrade
{
  /**
   * Entries use the old module:TypeName form; any entry without a dedicated builder is resolved by
   * the same type name in nmilestone.
   */
  public String[] upgradableClasses() 
  { 
    return new String[] 
    { 
        "milestone:MilestoneCamera",
        "milestone:MilestoneDeviceExt",
        "milestone:MilestoneCameraDeviceExt",
        "milestone:MilestoneCameraDiscoveryLeaf",
        "milestone:MilestoneCameraDiscoveryPreferences", 
        "milestone:DeviceFolder", 
        "milestone:MilestoneDvr",
        "milestone:MilestoneNetwork",
        "milestone:MilestoneVideoSourcePreferences",
        "milestone:MilestoneStopRecordingModeEnum",
        "milestone:MilestoneEventCameraExt",
        "milestone:MilestoneEventDiscoveryLeaf",
        "milestone:MilestoneEventDiscoveryList",
        "milestone:MilestoneEventDiscoveryPreferences",
        "milestone:MilestoneEventFolder",
        "milestone:MilestoneEventPointId",
        "milestone:MilestoneEventProxyExt",
        "milestone:MilestoneEventTypeEnum",
        "milestone:MilestoneCameraInfoFE",
        "milestone:MilestoneEventPointIdFE",
        "milestone:MilestoneImageServerUserNameAndPassword",
        "milestone:MilestoneVideoCameraInfo",
    };
  }

  public BValue upgrade(BValue value, BValue modifiers)
  {
    Type type  = value.getType();

    // short circuit if somehow an unwanted type has been sent here
    if (!type.getModule().getModuleName().equals("milestone")) 
    {
      return null;
    }

    // Dispatch uses the bare type name, so milestone:MilestoneDvr goes to upgradeDvr; the cast
    // treats these four as complex values whose children can be read by path.
    if (type.getTypeName().equals("MilestoneNetwork"))
    {
      return upgradeNetwork((BComplex)value);
    }
    else if (type.getTypeName().equals("MilestoneCamera"))
    {
      return upgradeCamera((BComplex)value);
    }
    else if (type.getTypeName().equals("MilestoneDvr"))
    {
      return upgradeDvr((BComplex)value);
    }
    else if (type.getTypeName().equals("MilestoneImageServerUserNameAndPassword"))
    {
      return upgradeCred((BComplex)value);
    }
  
    // Any other milestone type, for example MilestoneEventTypeEnum, is looked up by name only, and
    // nothing from the old value is passed along.
    return getInstance("nmilestone", type.getTypeName());
  }

  /**
   * Upgrade code for a BMilestoneNetwork 
   *
   * @param oldMilestoneNetwork The old milestone network to convert to the
   * new type.
   *
   * @return the new BMilestoneNetwork
   */
  private BValue upgradeNetwork(BComplex oldMilestoneNetwork)
  {
    // Returns a new default network; no slot of the old network is read.
    BMilestoneNetwork milestoneNetwork = new BMilestoneNetwork();
    return milestoneNetwork;
  }
  
  private BValue upgradeCamera(BComplex oldCamera)
  {
    BMilestoneCamera camera = new BMilestoneCamera();
    
    // Both the description and the camera GUID come from the old deviceId child and go into the
    // new camera's video device id, which is cast to BMilestoneCameraDeviceId so the GUID can be
    // set.
    String mileStoneCameraId = getString(oldCamera, new String[]{"deviceId", "description"});
    camera.getVideoDeviceId().setDescription(mileStoneCameraId);
    String mileStoneGuid = getString(oldCamera, new String[]{"deviceId", "cameraId"});
    ((BMilestoneCameraDeviceId)camera.getVideoDeviceId()).setCameraId(mileStoneGuid);
    // The old pingParameters component is converted to camera info by the shared video upgrade and
    // stored as the camera's PTZ support.
    camera.setPtzSupport(NVideoUpgrade.upgradeCameraInfo((BComplex)getValue(oldCamera, new String[]{"pingParameters"}), null));

    return camera;
  }
  
  private BValue upgradeDvr(BComplex oldDvr)
  {
    BMilestoneDvr dvr = new BMilestoneDvr();

    // Address and ports are read from the old communicator child.
    dvr.setMilestoneEngineIpAddress(getString(oldDvr, new String[]{"communicator", "milestoneEngineIpAddress"}));
    dvr.setMilestoneImageServerPort(getInt(oldDvr, new String[]{"communicator", "milestoneImageServerPort"}));
    dvr.setMilestoneImageServerPort(getInt(oldDvr, new String[]{"communicator", "milestoneCentralPort"}));
    dvr.setMilestoneImageServerPort(getInt(oldDvr, new String[]{"communicator", "uploadEventsPort"}));
    
    // The HTTP credentials are rebuilt as a plain username and password pair; the password is
    // carried over as its BPassword value rather than as text.
    String user = getString(oldDvr, new String[]{"communicator", "httpCommunicator", "credentials", "username"});
    BPassword pswd = (BPassword)getValue(oldDvr, new String[]{"communicator", "httpCommunicator", "credentials", "password"});
    BUsernameAndPassword cred = new BUsernameAndPassword();
    cred.setUsername(user);
    cred.setPassword(pswd);
    
    dvr.setCredentials(cred);
    // The nested credentials go back through upgrade, which routes the old
    // MilestoneImageServerUserNameAndPassword type to upgradeCred, and the result is cast to the
    // new credential type.
    dvr.setMilestoneCentralCredentials((BMilestoneImageServerUserNameAndPassword)upgrade(getValue(oldDvr, new String[]{"communicator", "tcpCommunicator", "milestoneCentralCredentials"}),null));

    return dvr;
  }
  
  private BValue upgradeCred(BComplex oldCred)
  {
    BMilestoneImageServerUserNameAndPassword cred = new BMilestoneImageServerUserNameAndPassword();
    // Username and password are read by slot name and copied into a new nmilestone credential.
    String user = getString(oldCred, new String[]{"username"});
    BPassword pswd = (BPassword)getValue(oldCred, new String[]{"password"});
    
    cred.setUsername(user);
    cred.setPassword(pswd);

    return cred;
  }
}

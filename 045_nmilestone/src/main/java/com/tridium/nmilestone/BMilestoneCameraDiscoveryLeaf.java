/*
 * Represents one discovered camera in a discovery table, keeping its description and camera id in
 * a single device-id property. Its display name is the escaped description. An existing camera
 * component matches when its camera id equals the leaf's, ignoring case, and updating copies the
 * description and camera id onto that camera's device id. Only camera components are offered as
 * database targets.
 */
package com.tridium.nmilestone;

import com.tridium.ndriver.discover.BINDiscoveryIcon;
import com.tridium.ndriver.discover.BNDiscoveryLeaf;
import com.tridium.ndriver.util.SfUtil;

import javax.baja.gx.BImage;
import javax.baja.naming.SlotPath;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMilestoneCameraDiscoveryLeaf
   extends BNDiscoveryLeaf
   implements BINDiscoveryIcon
{

  public BMilestoneCameraDeviceId getId() { return (BMilestoneCameraDeviceId)get(id); }
  public void setId(BMilestoneCameraDeviceId v) { set(id, v, null); }

  public Type getType() { return TYPE; }
  public TypeInfo[] getValidDatabaseTypes() { return VALID_DB_TYPES; }

  public String getDiscoveryName()
  {
    // Escaped so that descriptions with characters not allowed in slot names can still serve as
    // names.
    return SlotPath.escape(getId().getDescription());
  }

  public BImage getDiscoveryIcon()
  {
    return BImage.make(DISCOVERY_CAMERA_ICON);
  }

  public boolean isExisting(BComponent target)
  {
    // The instanceof test short-circuits, so the casts run only for camera targets; any other
    // component returns false.
    return target instanceof BMilestoneCamera &&
           ((BMilestoneCameraDeviceId)((BMilestoneCamera)target).getVideoDeviceId()).getCameraId().equalsIgnoreCase(getId().getCameraId());
  }

  public void updateTarget(BComponent target)
  {
    BMilestoneCamera cam = (BMilestoneCamera)target;
    BMilestoneCameraDeviceId videoDeviceId = (BMilestoneCameraDeviceId)cam.getVideoDeviceId();
    // Changes the target's existing device id in place instead of setting a new one.
    videoDeviceId.setDescription( getId().getDescription());
    videoDeviceId.setCameraId( getId().getCameraId());
  }


  /**
   * Carries integer facets with a range of 0 to 99.
   */
  public static final Property id = newProperty(0, new BMilestoneCameraDeviceId(), SfUtil.incl(BFacets.makeInt(0, 99)));


  public static final Type TYPE = Sys.loadType(BMilestoneCameraDiscoveryLeaf.class);


  public final static BIcon DISCOVERY_CAMERA_ICON = BIcon.make("module://videoDriver/icons/camera.png");

  public final static TypeInfo[] VALID_DB_TYPES = new TypeInfo[] {
      BMilestoneCamera.TYPE.getTypeInfo()
  };

}

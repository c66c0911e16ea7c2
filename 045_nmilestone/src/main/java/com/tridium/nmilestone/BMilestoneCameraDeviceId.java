package com.tridium.nmilestone;

import com.tridium.ndriver.util.SfUtil;
import com.tridium.nvideo.datatypes.BVideoDeviceId;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Device identifier of a Milestone camera.
 */
public class BMilestoneCameraDeviceId
    extends BVideoDeviceId {
  //   Properties
  /**
   * Slot for the {@code cameraId} property.
   */
  public static final Property cameraId = newProperty(1, "", SfUtil.incl("ed"));

  public static final Type TYPE = Sys.loadType(BMilestoneCameraDeviceId.class);

  /**
   * Get the {@code cameraId} property.
   *
   * @see #cameraId
   */
  public String getCameraId() {
    // Empty until set. BMilestoneCamera.getCameraId reads this value through its videoDeviceId.
    return getString(cameraId);
  }

  /**
   * Set the {@code cameraId} property.
   *
   * @see #cameraId
   */
  public void setCameraId(String v) {
    setString(cameraId, v, null);
  }

  public Type getType() {
    return TYPE;
  }

}

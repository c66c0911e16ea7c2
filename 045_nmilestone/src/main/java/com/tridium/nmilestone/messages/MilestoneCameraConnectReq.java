package com.tridium.nmilestone.messages;

import java.io.OutputStream;

import com.tridium.nmilestone.BMilestoneCamera;
import com.tridium.nmilestone.util.MilestoneReqUtil;

/**
 * Request connecting the image server session to one camera, so that the requests that follow
 * on the session (PTZ, presets, alarms) are for that camera.
 */
public class MilestoneCameraConnectReq
  extends MilestoneReq
{
  /**
   * The camera is kept only for getMilestoneCamera. The other fields go into the connect XML.
   */
  public MilestoneCameraConnectReq(String username, String password, String cameraId, boolean alwaysJpeg, BMilestoneCamera camera)
  {
    this.username = username;
    this.password = password;
    this.cameraId = cameraId;
    this.alwaysJpeg = alwaysJpeg;
    this.camera = camera;
  }

  /**
   * This is the same tag as MilestoneCameraConnectRsp uses.
   */
  public Object getTag()
  {
    return "CameraConnect";
  }

  public boolean toOutputStream(OutputStream out)
    throws Exception
  {
    // The XML is built from the credentials, camera id and JPEG flag, and written as UTF-8 bytes.
    out.write(MilestoneReqUtil.getCameraConnectXml(username, password, cameraId, alwaysJpeg).getBytes("UTF-8"));
    return false;
  }

  public BMilestoneCamera getMilestoneCamera() { return camera; }

  private final String username;
  private final String password;
  private final String cameraId;
  private final boolean alwaysJpeg;
  private final BMilestoneCamera camera;
}

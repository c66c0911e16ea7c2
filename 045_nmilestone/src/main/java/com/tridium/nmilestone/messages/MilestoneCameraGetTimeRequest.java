package com.tridium.nmilestone.messages;

/**
 * Request of a camera's time: the live video handshake whose first reply carries the camera's
 * status time.
 */
public class MilestoneCameraGetTimeRequest
  extends MilestoneVideoStreamReq
{
  /** Keeps the status time the camera replied with. */
  public void setCameraTime(String cameraTime) { this.cameraTime = cameraTime; }

  /**
   * Null until setCameraTime is called.
   */
  private String cameraTime;
}

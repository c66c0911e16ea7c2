package com.tridium.nmilestone.messages;

import java.io.OutputStream;

import com.tridium.nmilestone.BMilestoneCamera;

/**
 * Request starting or stopping the recording of a camera on the server.
 */
public class MilestoneCameraInitiateRecordingReq
  extends MilestoneReq
{
  public MilestoneCameraInitiateRecordingReq(BMilestoneCamera camera)
  {
    this.camera = camera;
  }

  /**
   * Defaults to false, so without this call the request written is a stoprecording.
   */
  public void setStartRecording(boolean startRecording)
  {
    this.startRecording = startRecording;
  }

  public Object getTag()
  {
    return "Recording";
  }

  public boolean toOutputStream(OutputStream out)
    throws Exception
  {
    // A request id is fetched on every write. The camera id is escaped because it sits inside XML
    // text.
    out.write((
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
      "<methodcall><requestid>" + BMilestoneCamera.getNextVideoRequestId() + "</requestid>" +
      "<methodname>" + (startRecording ? "startrecording" : "stoprecording") + "</methodname>" +
      "<cameraid>" + escapeXml(camera.getMilestoneDatabaseId()) + "</cameraid></methodcall>\r\n\r\n").getBytes("UTF-8"));
    return false;
  }

  private final BMilestoneCamera camera;
  private boolean startRecording;
}

package com.tridium.nmilestone.messages;

import java.io.InputStream;

import com.tridium.nmilestone.BMilestoneCamera;
import com.tridium.nmilestone.util.MilestoneHttpUtil;
import com.tridium.nmilestone.util.MilestoneReqUtil;

/**
 * The image server's reply to a camera connect request: read, it tells the camera whether its
 * PTZ connection is established (a denial is thrown).
 */
public class MilestoneCameraConnectRsp
  extends MilestoneRsp
{
  /** The stream of the received reply. */
  public InputStream in;

  public MilestoneCameraConnectRsp(InputStream in)
  {
    this.in = in;
  }

  public Object getTag()
  {
    return "CameraConnect";
  }

  public void setMilestoneCamera(BMilestoneCamera camera)
  {
    this.camera = camera;
  }

  /**
   * The camera's PTZ flag is set in the finally block. A reply that fails to parse, or is a
   * denial, therefore leaves it false. With no camera set, nothing is recorded.
   */
  public void fromInputStream(InputStream in)
    throws Exception
  {
    boolean connected = false;
    try
    {
      connected = MilestoneHttpUtil.receiveMilestoneConnectReply(MilestoneReqUtil.getMilestoneMethodResponseElem(in));
    }
    finally
    {
      // connected is still false here if reading threw.
      if (camera != null) camera.setMilestonePtzConnectionEstablished(connected);
    }
  }

  private BMilestoneCamera camera;
}

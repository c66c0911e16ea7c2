package com.tridium.nmilestone.messages;

import com.tridium.nmilestone.BMilestoneCamera;
import com.tridium.videoDriver.enums.BVideoPanTiltEnum;

import java.io.OutputStream;
import java.io.PrintWriter;

public class MilestonePanTiltReq
  extends MilestoneReq
{
  //////////////////////////////////////////////////////////////
  // Member variables
  //////////////////////////////////////////////////////////////

  /** The pan tilt action to perform */
  BVideoPanTiltEnum panTiltAction;

  //////////////////////////////////////////////////////////////
  // Constructors
  //////////////////////////////////////////////////////////////

  /**
   * Default constructor.
   *   
   * @param panTiltAction the pan tilt action to perform.
   */
  public MilestonePanTiltReq(BVideoPanTiltEnum panTiltAction)
  {
    this.panTiltAction = panTiltAction;
  }

  //////////////////////////////////////////////////////////////
  // Getters
  //////////////////////////////////////////////////////////////

  public BVideoPanTiltEnum getPanTiltAction()
  {
    return panTiltAction;
  }

  //////////////////////////////////////////////////////////////
  // Public methods
  //////////////////////////////////////////////////////////////

  /**
   * @return the tag <code>"PanTilt"</code>.
   */
  public Object getTag()
  {
    return "PanTilt";
  }

  public boolean toOutputStream(OutputStream out)
  {
    PrintWriter pw = new PrintWriter(out);
    pw.write(
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
      "<methodcall><requestid>" + BMilestoneCamera.getNextVideoRequestId() +
      "</requestid><methodname>ptz</methodname>" +
      "<ptzcommand>" + getMilestonePtzCommand() + "</ptzcommand></methodcall>\r\n\r\n");
    pw.flush();
    return false;
  }

  //////////////////////////////////////////////////////////////
  // Private methods
  //////////////////////////////////////////////////////////////

  /**
   * Maps <code>BVideoPanTiltEnum</code> to a Milestone PTZ command.
   * The mapings are:
   *
   * PAN TILT DIRECTION                  MILESTONE PTZ COMMAND
   * -----------------------------------------------------------
   * panLeftTiltDownFast                 downleft
   * panLeftTiltDownMedium
   * panLeftTiltDownSlow
   * panLeftTiltUpFast                   upleft
   * panLeftTiltUpMedium
   * panLeftTiltUpSlow
   * panRightTiltDownFast                downright
   * panRightTiltDownMedium
   * panRightTiltDownSlow
   * panRightTiltUpFast                  upright
   * panRightTiltUpMedium
   * panRightTiltUpSlow
   * tiltDownFast                        down
   * tiltDownMedium
   * tiltDownSlow
   * tiltUpFast                          up
   * tiltUpMedium
   * tiltUpSlow
   * panLeftFast                         left
   * panLeftMedium
   * panLeftSlow
   * panRightFast                        right
   * panRightMedium
   * panRightSlow
   *
   * @return Milestone PTZ Command.
   */
  private String getMilestonePtzCommand()
  {
    // Each direction maps to one command whatever its speed, so Fast, Medium and Slow all send the
    // same word.
    BVideoPanTiltEnum panTiltEnum = getPanTiltAction();

    // For down and left tilt down left
    if (panTiltEnum == BVideoPanTiltEnum.panLeftTiltDownFast ||
        panTiltEnum == BVideoPanTiltEnum.panLeftTiltDownMedium ||
        panTiltEnum == BVideoPanTiltEnum.panLeftTiltDownSlow)
    {
      return "downleft";
    }

    // For tilt down
    if (panTiltEnum == BVideoPanTiltEnum.tiltDownFast ||
        panTiltEnum == BVideoPanTiltEnum.tiltDownMedium ||
        panTiltEnum == BVideoPanTiltEnum.tiltDownSlow)
    {
      return "down";
    }

    // For down and right tilt down right
    if (panTiltEnum == BVideoPanTiltEnum.panRightTiltDownFast ||
        panTiltEnum == BVideoPanTiltEnum.panRightTiltDownMedium ||
        panTiltEnum == BVideoPanTiltEnum.panRightTiltDownSlow)
    {
      return "downright";
    }

    // For pan left
    if (panTiltEnum == BVideoPanTiltEnum.panLeftFast ||
        panTiltEnum == BVideoPanTiltEnum.panLeftMedium ||
        panTiltEnum == BVideoPanTiltEnum.panLeftSlow)
    {
      return "left";
    }

    // For pan right
    if (panTiltEnum == BVideoPanTiltEnum.panRightFast ||
        panTiltEnum == BVideoPanTiltEnum.panRightMedium ||
        panTiltEnum == BVideoPanTiltEnum.panRightSlow)
    {
      return "right";
    }

    // For up and left tilt up left
    if (panTiltEnum == BVideoPanTiltEnum.panLeftTiltUpFast ||
        panTiltEnum == BVideoPanTiltEnum.panLeftTiltUpMedium ||
        panTiltEnum == BVideoPanTiltEnum.panLeftTiltUpSlow)
    {
      return "upleft";
    }

    // For tilt up
    if (panTiltEnum == BVideoPanTiltEnum.tiltUpFast ||
        panTiltEnum == BVideoPanTiltEnum.tiltUpMedium ||
        panTiltEnum == BVideoPanTiltEnum.tiltUpSlow)
    {
      return "up";
    }

    // For up and right tilt up right
    if (panTiltEnum == BVideoPanTiltEnum.panRightTiltUpFast ||
        panTiltEnum == BVideoPanTiltEnum.panRightTiltUpMedium ||
        panTiltEnum == BVideoPanTiltEnum.panRightTiltUpSlow)
    {
      return "upright";
    }

    // Values outside the listed directions, such as any non-movement value, throw an exception
    // here instead of sending a command.
    throw new IllegalStateException("Unsupported panTiltEnum: " + panTiltEnum);
  }
}

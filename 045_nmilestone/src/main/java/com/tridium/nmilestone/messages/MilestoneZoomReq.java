/*
 * Sends one pan-tilt-zoom method call that zooms in, zooms out or returns the camera to home,
 * using a fresh request id from the camera counter. The zoom speed is not sent: the fast, medium
 * and slow variants all produce the same command.
 */
package com.tridium.nmilestone.messages;

import com.tridium.nmilestone.BMilestoneCamera;
import com.tridium.videoDriver.enums.BVideoZoomEnum;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Request for zooming a Milestone server.
 *
 */
public class MilestoneZoomReq
  extends MilestoneReq
{

  /**
   * The action is stored as given; an unsupported value is only reported when the request is
   * written.
   */
  public MilestoneZoomReq(BVideoZoomEnum zoomAction)
  {
    // e.g. BVideoZoomEnum.zoomInFast;
    this.zoomAction = zoomAction;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Messages API
  ///////////////////////////////////////////////////////////////////////////

  public Object getTag()
  {
    return "Zoom";
  }

  ///////////////////////////////////////////////////////////////////////////
  // OutputStream Messages
  ///////////////////////////////////////////////////////////////////////////

  /**
   * @see com.tridium.nmilestone.messages.MilestoneReq#toOutputStream
   */
  public boolean toOutputStream(OutputStream out)
  {
    PrintWriter pw = new PrintWriter(out);
    // The message ends with a double CRLF, the same terminator the other requests use.
    pw.write(new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodcall>")
             .append("<requestid>").append(BMilestoneCamera.getNextVideoRequestId()).append("</requestid>")
             .append("<methodname>ptz</methodname>")
             .append("<ptzcommand>").append(getMilestonePtzCommand()).append("</ptzcommand>")
             .append("</methodcall>\r\n\r\n")
             .toString());
    pw.flush();
    // The command is flushed before returning, and the result is always false.
    return false;
  }

  /**
   * Any value other than the six zoom variants and reset throws IllegalStateException, and so does
   * null, since every comparison fails.
   */
  private String getMilestonePtzCommand()
  {
    if ((zoomAction == BVideoZoomEnum.zoomInFast) ||
        (zoomAction == BVideoZoomEnum.zoomInMedium) ||
        (zoomAction == BVideoZoomEnum.zoomInSlow))
    {
      return "zoomin";
    }
    else if ((zoomAction == BVideoZoomEnum.zoomOutFast) ||
             (zoomAction == BVideoZoomEnum.zoomOutMedium) ||
             (zoomAction == BVideoZoomEnum.zoomOutSlow))
    {
      return "zoomout";
    }
    else if (zoomAction == BVideoZoomEnum.reset)
    {
      return "home";
    }
    else
    {
      throw new IllegalStateException("Unsupported zoomEnum: "+zoomAction);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Member Variables
  ////////////////////////////////////////////////////////////////

  protected BMilestoneCamera milestoneCamera;
  /**
   * Package-private, so other classes in this package can read or change the action before the
   * request is written.
   */
  BVideoZoomEnum zoomAction;

}

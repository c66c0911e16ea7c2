/*
 * Builds the Milestone request that moves a camera to a preset. toOutputStream writes a single XML
 * methodcall with a new request id and the methodname preset. It names the target preset only by
 * its name.
 */
package com.tridium.nmilestone.messages;

import com.tridium.nmilestone.BMilestoneCamera;
import com.tridium.util.EscUtil;

import java.io.OutputStream;
import java.io.PrintWriter;

import javax.baja.sys.BDynamicEnum;

public class MilestoneMoveToPresetReq
  extends MilestoneReq
{
  //////////////////////////////////////////////////////////////
  // Member variables
  //////////////////////////////////////////////////////////////
  
  /** The preset position to move the camera to. */
  BDynamicEnum presetPosition;

  //////////////////////////////////////////////////////////////
  // Constructors
  //////////////////////////////////////////////////////////////
  
  /**
   * Constructor that expects the preset position.
   *
   * @param presetPosition camera preset position.
   */
  public MilestoneMoveToPresetReq(BDynamicEnum presetPosition)
  {
    this.presetPosition = presetPosition;
  }

  //////////////////////////////////////////////////////////////
  // Public methods
  //////////////////////////////////////////////////////////////

  /**
   * @return the tag <code>"MovePreset"</code>.
   */
  public Object getTag()
  {
    return "MovePreset";
  }

  public boolean toOutputStream(OutputStream out)
  {
    // The preset name is the unescaped form of the enum tag. escapeXml then escapes it again on
    // output so that characters such as & or < cannot break the XML.
    String presetName = EscUtil.slot.unescape(presetPosition.getTag());

    PrintWriter pw = new PrintWriter(out);

    pw.write(
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
      "<methodcall><requestid>" + BMilestoneCamera.getNextVideoRequestId() + 
      "</requestid><methodname>preset</methodname>" +
      "<presetname>" + escapeXml(presetName) + "</presetname></methodcall>\r\n\r\n");

    // The writer is flushed but not closed, which pushes the text to out while leaving out open
    // for the caller.
    pw.flush();

    return false;
  }
}

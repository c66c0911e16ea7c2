/*
 * Builds the Milestone setpreset request for a camera preset. toOutputStream writes a single XML
 * methodcall with a new request id that carries both a preset number and a preset name.
 */
package com.tridium.nmilestone.messages;

import com.tridium.nmilestone.BMilestoneCamera;
import com.tridium.util.EscUtil;

import java.io.OutputStream;
import java.io.PrintWriter;

import javax.baja.sys.BDynamicEnum;

public class MilestoneStorePresetReq
  extends MilestoneReq
{
  //////////////////////////////////////////////////////////////
  // Member variables
  //////////////////////////////////////////////////////////////
  
  /** The camera preset position. */
  BDynamicEnum presetPosition;

  //////////////////////////////////////////////////////////////
  // Constructors
  //////////////////////////////////////////////////////////////

  /**
   * Default constructor.
   *  
   * @param presetPosition the camera store position.
   */
  public MilestoneStorePresetReq(BDynamicEnum presetPosition)
  {
    this.presetPosition = presetPosition;
  }

  //////////////////////////////////////////////////////////////
  // Public methods
  //////////////////////////////////////////////////////////////

  /**
   * @return the tag <code>"StorePreset"</code>.
   */
  public Object getTag()
  {
    return "StorePreset";
  }

  public boolean toOutputStream(OutputStream out)
  {
    String presetName = EscUtil.slot.unescape(presetPosition.getTag());
    // The number sent is the enum ordinal, so a preset with ordinal 3 is written as
    // <presetnumber>3</presetnumber>. The name comes from the unescaped tag and is XML-escaped
    // when written.
    int presetNumber = presetPosition.getOrdinal();

    PrintWriter pw = new PrintWriter(out);
    pw.write(
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
      "<methodcall><requestid>" + BMilestoneCamera.getNextVideoRequestId() + 
      "</requestid><methodname>setpreset</methodname>" +
      "<presetnumber>" + presetNumber + "</presetnumber>" +
      "<presetname>" + escapeXml(presetName) + "</presetname></methodcall>\r\n\r\n");

    // Flushing without closing sends the buffered text and leaves out open for the caller.
    pw.flush();

    return false;
  }
}

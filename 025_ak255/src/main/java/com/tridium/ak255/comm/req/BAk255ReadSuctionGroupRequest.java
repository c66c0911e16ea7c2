/*
 * Builds the AK255 command that reads one suction group, picked by rack id and suction id, and
 * parses the reply into a response bound to that group. The group given to the constructor is the
 * only state, and both toByteArray and processReceive read it, so the no-arg constructor alone
 * leaves nothing to build from. Reply bytes are cleaned in place before parsing.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.comm.rsp.BAk255ReadSuctionGroupResponse;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.components.BAk255SuctionGroup;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BAk255ReadSuctionGroupRequest allows for posession of information relating
 *  to a suction group element and its AK255 response
 */
public class BAk255ReadSuctionGroupRequest extends BAk255ReadRequest
{
////////////////////////////////////////////////////////////////
// BAk255ReadSuctionGroupRequest
////////////////////////////////////////////////////////////////

  /**
   * Method toByteArray
   * adds the rack id and suction id of the suction group to the
   * request string
   */
  public byte[] toByteArray()
  {
    // The text added here opens with the command name and a closing quote. It depends on the base
    // request ending inside an open quoted value.
    StringBuffer baseRqst = RequestHelper.getBaseRequest((BAk255DeviceId)suctionGroup.getDevice().getDeviceId());
    baseRqst.append(getCmdAction());
    // For rack 1 and suction 4 the element ends as read_suction_group" compress="0" rack_id="1"
    // suction_id="4"/>. It carries no circuit id, unlike the circuit read.
    baseRqst.append(new StringBuffer(" rack_id=\"").append(
      suctionGroup.getRackId()).append('"').toString());
    baseRqst.append(new StringBuffer(" suction_id=\"").append(
      suctionGroup.getSuctionId()).append('"').toString());
    baseRqst.append("/>");

    // getBytes encodes with the platform default charset.
    return (baseRqst.toString()).getBytes();
  }

  /**
   * Method processReceive
   */
  public BIDdfResponse processReceive(IDdfDataFrame frame)
    throws DdfResponseException
  {
    byte[] tmpBuf = frame.getFrameBytes();

    // replace the non-ASCII bytes 0xB0 and 0xC2 with '-'
    ParseUtil.replaceBytes(tmpBuf, (byte)-80, (byte)45);
    // The replacement runs before the array is wrapped, so the parser reads the substituted bytes
    // and never the originals.
    ParseUtil.replaceBytes(tmpBuf, (byte)-62, (byte)45);

    ByteArrayInputStream inStream = new ByteArrayInputStream(tmpBuf);
    // The response gets the same group this request was built for, so its parsed values land on
    // that element.
    return new BAk255ReadSuctionGroupResponse(inStream, suctionGroup);
  }

  public String getCmdAction()
  {
    return CMD_ACTION;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  BAk255SuctionGroup suctionGroup;

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  private static String CMD_ACTION = "read_suction_group\" compress=\"0\"";

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BAk255ReadSuctionGroupRequest()
  {
  }

  public BAk255ReadSuctionGroupRequest(BAk255SuctionGroup suctionGroup)
  {
    this.suctionGroup = suctionGroup;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255ReadSuctionGroupRequest.class);

}

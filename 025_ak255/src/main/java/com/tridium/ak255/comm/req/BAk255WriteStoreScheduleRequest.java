/*
 * Builds one AK255 XML command that writes a single store schedule entry, its open and close hour
 * and minute, and turns the device's reply into a response object. The constructor captures the
 * day id and both times. toByteArray appends them after the shared prefix from RequestHelper, and
 * processReceive hands the raw frame bytes to BAk255WriteStoreScheduleResponse.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.comm.rsp.BAk255WriteStoreScheduleResponse;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ak255.identify.BAk255ReadParams;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.identify.BDdfIdParams;

import java.io.ByteArrayInputStream;

import javax.baja.sys.BTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255WriteStoreScheduleRequest
 * <p><code>type="write_store_schedule"</code>.
 *
 * Example:
 * <pre>
 * post
 *
 * http://ip_address/html/xml.cgi?<cmd action="write_store_schedule" auth="auth_key" acct="account_id" id="sched_id">
 * <open><hour>int</hour><minute>int</minute></open>
 * <close><hour>int</hour><minute>int</minute></close>
 * </cmd>
 *
 * </pre>
 *
 *
 */
public class BAk255WriteStoreScheduleRequest
  extends BAk255WriteRequest
{

  /**
   * Sent as the id attribute of the command; a request made with the no-argument constructor keeps
   * 0 and the two BTime.DEFAULT values.
   */
  int dayId = 0;
  BTime openTime = BTime.DEFAULT;
  BTime closeTime = BTime.DEFAULT;

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255WriteStoreScheduleRequest.class);

  //endregion Type

  public BAk255WriteStoreScheduleRequest()
  {
  }

  public BAk255WriteStoreScheduleRequest(BAk255Device device, int dayId, BTime openTime, BTime closeTime)
  {
    super(device);
    this.dayId = dayId;
    this.openTime = openTime;
    this.closeTime = closeTime;

  }

  public void setReadParameters(BDdfIdParams params)
  {
    BAk255ReadParams p = (BAk255ReadParams) params;
  }

  public byte[] toByteArray()
  {
    StringBuffer req = RequestHelper.getBaseRequest((BAk255DeviceId) device.getDeviceId());
    req.append(getCmdAction());
    // auth and acct come from the superclass; dayId 3 gives id="3">, where the final > ends the
    // opening cmd tag.
    req.append(new StringBuffer(" auth=\"").append(auth).append("\" acct=\"")
            .append(acct).append("\" id=\"").append(dayId).append("\">").toString());
    req.append("\r\n  <open>");
    // Hour and minute are appended as plain ints with no zero padding, so an open time of 07:05 is
    // sent as <hour>7</hour> and <minute>5</minute>.
    req.append(new StringBuffer("\r\n    <hour>").append(openTime.getHour()).append("</hour>").toString());
    req.append(new StringBuffer("\r\n    <minute>").append(openTime.getMinute()).append("</minute>").toString());
    req.append("\r\n  </open>");

    req.append("\r\n  <close>");
    req.append(new StringBuffer("\r\n    <hour>").append(closeTime.getHour()).append("</hour>").toString());
    req.append(new StringBuffer("\r\n    <minute>").append(closeTime.getMinute()).append("</minute>").toString());
    req.append("\r\n  </close>");

    req.append("\r\n</cmd>");
    // getBytes() encodes the text with the platform default charset.
    return req.toString().getBytes();
  }

  public BIDdfResponse processReceive(IDdfDataFrame frame)
          throws DdfResponseException
  {
    BIDdfResponse resp = null;
    ByteArrayInputStream is = new ByteArrayInputStream(frame.getFrameBytes());
    // Any DdfResponseException from parsing the reply propagates to the caller, since nothing here
    // catches it.
    resp = new BAk255WriteStoreScheduleResponse(is);
    return resp;
  }

  /**
   * The trailing quote closes the action attribute value that RequestHelper opened, giving
   * action="write_store_schedule".
   */
  static private String CMD_ACTION = "write_store_schedule\"";
  public String getCmdAction()
  {
    return CMD_ACTION;
  }
  public String getActionAttribute()
  {
    return "relay";
  }

}

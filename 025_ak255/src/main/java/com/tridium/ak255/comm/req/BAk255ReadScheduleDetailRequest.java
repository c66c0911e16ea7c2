package com.tridium.ak255.comm.req;

import com.tridium.ak255.comm.rsp.BAk255ReadScheduleDetailResponse;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.components.BAk255Schedule;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255ReadScheduleDetailRequest is used to read all the
 * entries for a schedule
 *
 */
public class BAk255ReadScheduleDetailRequest
  extends BAk255ReadRequest
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * The schedule is set only by the one-argument constructor; a request built with the no-argument
   * constructor throws NullPointerException in toByteArray and has no schedule to pass to its
   * response.
   */
  public static final Type TYPE = Sys.loadType(BAk255ReadScheduleDetailRequest.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static String CMD_ACTION;
  private BAk255Schedule schedule;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BAk255ReadScheduleDetailRequest()
  {
  }

  public BAk255ReadScheduleDetailRequest(BAk255Schedule schedule)
  {
    this.schedule = schedule;
  }

////////////////////////////////////////////////////////////////
// Abstracts 
////////////////////////////////////////////////////////////////

  /**
   * Returns the byte array to transmit.
   * @return The byte array to transmit.
   */
  public byte[] toByteArray()
  {
    // The device id is taken from the schedule's own device, not from getDeviceId, so the request
    // goes to the device that owns the schedule.
    BAk255DeviceId devId = (BAk255DeviceId)schedule.getDevice().getDeviceId();
    StringBuffer request = RequestHelper.getBaseRequest(devId);

    request.append(getCmdAction());
    // The schedule id is written as an id attribute, giving for example id="3" for schedule 3; it
    // is not escaped, so it must not contain a quote.
    request.append(new StringBuffer(" id=\"").append(schedule.getScheduleId()).append('"').toString());
    // The command is closed with "/>" as a self-closing element, since this request has no child
    // elements.
    request.append("/>");

    // getBytes() uses the platform default charset, so non-ASCII text in the request depends on
    // the host's encoding.
    return(request.toString().getBytes());
  }

  /**
   * Returns a BIDdfResponse object appropriate for this request type.
   * @param frame The data frame
   * @return The BIDdfResponse object.
   */
  public BIDdfResponse processReceive(IDdfDataFrame frame)
    throws DdfResponseException
  {
    byte[] frameBytes = frame.getFrameBytes();
    // replace degree-sign bytes with '-' before parsing
    ParseUtil.replaceBytes(frameBytes, (byte)0xB0, (byte)0x2D);
    // The UTF-8 lead byte 0xC2 is cleared together with 0xB0 so that no partial multi-byte
    // sequence is left for the parser.
    ParseUtil.replaceBytes(frameBytes, (byte)0xC2, (byte)0x2D);

    ByteArrayInputStream inputStream = new ByteArrayInputStream(frameBytes);
    // The schedule is passed on so the response can apply the entries it parses to that same
    // schedule.
    BIDdfResponse response = new BAk255ReadScheduleDetailResponse(inputStream, schedule);
               
    return(response);
  }

////////////////////////////////////////////////////////////////
// Other
////////////////////////////////////////////////////////////////

  public String getCmdAction()
  {
    return(CMD_ACTION);
  }


//static initializer
  static {
    // The leading quote closes the action value from the base request, giving schedule_detail"
    // compress="0" before the id attribute.
    CMD_ACTION = new StringBuffer("schedule_detail\" compress=\"0\"").toString();
  }
}

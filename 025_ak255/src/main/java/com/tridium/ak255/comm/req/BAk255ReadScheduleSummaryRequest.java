package com.tridium.ak255.comm.req;

import com.tridium.ak255.comm.rsp.BAk255ReadScheduleSummaryResponse;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.components.BAk255Schedules;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255ReadScheduleSummaryRequest is used to determine which
 * scheduleIds are supported by the device.
 *
 */
public class BAk255ReadScheduleSummaryRequest
  extends BAk255ReadRequest
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * This request reads the list of schedule ids before any single schedule can be read with a
   * detail request.
   */
  public static final Type TYPE = Sys.loadType(BAk255ReadScheduleSummaryRequest.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static String CMD_ACTION;
  /**
   * The field is a BAk255Schedules container despite its name; only the one-argument constructor
   * sets it, and toByteArray fails if it is unset.
   */
  private BAk255Schedules schedule;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BAk255ReadScheduleSummaryRequest()
  {
  }

  public BAk255ReadScheduleSummaryRequest(BAk255Schedules schedule)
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
    // The target device comes from the schedules container, not from getDeviceId.
    BAk255DeviceId devId = (BAk255DeviceId)schedule.getDevice().getDeviceId();
    StringBuffer request = RequestHelper.getBaseRequest(devId);

    request.append(getCmdAction());
    // There is no id attribute: the summary covers every schedule on the device.
    request.append("/>");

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
    // The degree-sign bytes 0xB0 and 0xC2 are both replaced with '-' in place before the stream is
    // built.
    ParseUtil.replaceBytes(frameBytes, (byte)0xC2, (byte)0x2D);

    ByteArrayInputStream inputStream = new ByteArrayInputStream(frameBytes);
    // The container is handed to the response so the parsed ids can be applied to it.
    BIDdfResponse response = new BAk255ReadScheduleSummaryResponse(inputStream, schedule);
               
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
    // The quote after schedule_summary closes the action value opened by the base request.
    CMD_ACTION = new StringBuffer("schedule_summary\" compress=\"0\"").toString();
  }
}

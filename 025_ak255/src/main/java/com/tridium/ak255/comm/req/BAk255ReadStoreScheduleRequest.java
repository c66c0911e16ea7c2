package com.tridium.ak255.comm.req;

import com.tridium.ak255.comm.rsp.BAk255ReadStoreScheduleResponse;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.components.BAk255StoreHours;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255ReadStoreScheduleRequest is used to read the store
 * schedules for a ak255 device
 *
 */
public class BAk255ReadStoreScheduleRequest
  extends BAk255ReadRequest
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255ReadStoreScheduleRequest.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static String CMD_ACTION;
  /**
   * Only the one-argument constructor sets storeHours; without it toByteArray throws
   * NullPointerException.
   */
  private BAk255StoreHours storeHours;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BAk255ReadStoreScheduleRequest()
  {
  }

  public BAk255ReadStoreScheduleRequest(BAk255StoreHours storeHours)
  {
    this.storeHours = storeHours;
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
    // The target is the device that owns the store hours component.
    BAk255DeviceId devId = (BAk255DeviceId)storeHours.getDevice().getDeviceId();
    StringBuffer request = RequestHelper.getBaseRequest(devId);

    request.append(getCmdAction());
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
    // Both the 0xC2 and 0xB0 bytes are replaced with '-' before the stream is built.
    ParseUtil.replaceBytes(frameBytes, (byte)0xC2, (byte)0x2D);

    ByteArrayInputStream inputStream = new ByteArrayInputStream(frameBytes);
    // The storeHours component is passed on so the parsed schedule can be applied to it.
    BIDdfResponse response = new BAk255ReadStoreScheduleResponse(inputStream, storeHours);
               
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
    // time_format="1" sets the time layout the response parser receives, and compress="0" is sent
    // as well.
    CMD_ACTION = new StringBuffer("read_store_schedule\" time_format=\"1\" compress=\"0\"").toString();
  }
}

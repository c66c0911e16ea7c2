package com.tridium.ak255.comm.req;

import com.tridium.ak255.comm.rsp.BAk255ReadStoreHolidaysResponse;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.components.BAk255StoreHolidays;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255ReadStoreHolidaysRequest is used to read all the holidays from
 * a ak255 device
 *
 */
public class BAk255ReadStoreHolidaysRequest
  extends BAk255ReadRequest
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255ReadStoreHolidaysRequest.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static String CMD_ACTION;
  /**
   * Only the one-argument constructor sets storeHolidays; without it toByteArray throws
   * NullPointerException.
   */
  private BAk255StoreHolidays storeHolidays;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BAk255ReadStoreHolidaysRequest()
  {
  }

  public BAk255ReadStoreHolidaysRequest(BAk255StoreHolidays storeHolidays)
  {
    this.storeHolidays = storeHolidays;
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
    // The target is the device that owns the holiday component, not the request's own device id.
    BAk255DeviceId devId = (BAk255DeviceId)storeHolidays.getDevice().getDeviceId();
    StringBuffer request = RequestHelper.getBaseRequest(devId);

    request.append(getCmdAction());
    // The command is self-closing because the holiday read needs no arguments.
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
    // The degree-sign bytes are replaced in place in the frame array before parsing.
    ParseUtil.replaceBytes(frameBytes, (byte)0xC2, (byte)0x2D);

    ByteArrayInputStream inputStream = new ByteArrayInputStream(frameBytes);
    // The response receives the same holidays component, so the parsed holidays can be applied to
    // it.
    BIDdfResponse response = new BAk255ReadStoreHolidaysResponse(inputStream, storeHolidays);
               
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
    // date_format="0" and compress="0" are sent with the action; the response parser depends on
    // the date format the device returns.
    CMD_ACTION = new StringBuffer("read_holidays\" date_format=\"0\" compress=\"0\"").toString();
  }
}

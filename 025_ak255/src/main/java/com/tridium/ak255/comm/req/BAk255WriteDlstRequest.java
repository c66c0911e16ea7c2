/*
 * Sends daylight saving start and end rules to the AK255 and parses the reply. toByteArray turns
 * the spring and fall settings of the info object into two child elements with month, week, day,
 * hour and minute attributes. Both use the same conversions. The info object set by the
 * constructor is the only state this class adds, and the no-arg constructor leaves it null.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.comm.rsp.BAk255WriteDlstResponse;
import com.tridium.ak255.components.BAk255DayLightSavingsInfo;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ak255.identify.BAk255ReadParams;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.identify.BDdfIdParams;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BAk255WriteDlstRequest allows for posession of information relating
 *  to a requested set of DLST values that will be written to the AK255
 */
public class BAk255WriteDlstRequest extends BAk255WriteRequest
{
////////////////////////////////////////////////////////////////
// BAk255WriteDlstRequest
////////////////////////////////////////////////////////////////

  public BAk255WriteDlstRequest() {}
  
  /**
   * The device goes to the parent, whose device field toByteArray later reads for the base
   * request.
   */
  public BAk255WriteDlstRequest(BAk255Device device, BAk255DayLightSavingsInfo dlsInfo)
  {
    super(device);
    this.dlsInfo = dlsInfo;
  }


  /**
   * Method setReadParameters takes the read parameters but does not use them
   */
  public void setReadParameters(BDdfIdParams readParams)
  {
    // The parameter is cast and then dropped. The cast still rejects any non-null object of
    // another type with ClassCastException.
    BAk255ReadParams param = (BAk255ReadParams)readParams;
  }

  /**
   * Method toByteArray
   */
  public byte[] toByteArray()
  {
    // The month ordinal is zero-based, so ordinal 0 is sent as month 1 and ordinal 11 as month 12.
    int monthOfYear = dlsInfo.getSpringMonth().getOrdinal() + 1;
    // The week number is sent as stored, with no offset.
    int weekOfMonthNumber = dlsInfo.getSpringWeek();
    int hour = dlsInfo.getSpringTime().getHour();
    int min = dlsInfo.getSpringTime().getMinute();
    // Ordinals 1 to 6 are sent unchanged, so only ordinal 0 is remapped.
    int dayOfWeek = dlsInfo.getSpringDay().getOrdinal();
    // a day ordinal of zero is sent as 7 in the request string
    if (dayOfWeek == 0)
      dayOfWeek = 7;
    
    StringBuffer baseRqst = RequestHelper.getBaseRequest((BAk255DeviceId)device.getDeviceId());
    
    baseRqst.append(getCmdAction());
    baseRqst.append(new StringBuffer(" auth=\"").append(auth).
                    append("\" acct=\"").append(acct).append("\">").toString());
    
    // For month ordinal 2, week 2, day ordinal 0 and 02:00 this produces a spring element with
    // month="3" week="2" day="7" hour="2" minute="0". Values are not zero padded.
    baseRqst.append(new StringBuffer("\r\n  <spring month=\"").append(monthOfYear).
                    append("\" week=\"").append(weekOfMonthNumber).
                    append("\" day=\"").append(dayOfWeek).
                    append("\" hour=\"").append(hour).
                    append("\" minute=\"").append(min).
                    append("\"/>").toString());

    // The fall pass reassigns all five variables before they are used again, so no spring value
    // carries into the fall element.
    monthOfYear = dlsInfo.getFallMonth().getOrdinal() + 1;
    weekOfMonthNumber = dlsInfo.getFallWeek();
    hour = dlsInfo.getFallTime().getHour();
    min = dlsInfo.getFallTime().getMinute();
    dayOfWeek = dlsInfo.getFallDay().getOrdinal();
    // a day ordinal of zero is sent as 7 in the request string
    if (dayOfWeek == 0)
      dayOfWeek = 7;
    
    // The fall element uses the same attribute order and layout as the spring element, each on its
    // own CRLF-indented line.
    baseRqst.append(new StringBuffer("\r\n  <fall month=\"").append(monthOfYear).
                    append("\" week=\"").append(weekOfMonthNumber).
                    append("\" day=\"").append(dayOfWeek).
                    append("\" hour=\"").append(hour).
                    append("\" minute=\"").append(min).
                    append("\"/>").toString());
    
    // The opening element was closed with ">" after auth and acct, so this closing tag ends the
    // command body.
    baseRqst.append("\r\n</cmd>");

    return baseRqst.toString().getBytes();
  }

  /**
   * Method processReceive
   */
  public BIDdfResponse processReceive(IDdfDataFrame frame)
    throws DdfResponseException
  {
    ByteArrayInputStream inStream = new ByteArrayInputStream(frame.getFrameBytes());
    // The raw frame bytes are parsed as they are, with no byte substitution.
    return new BAk255WriteDlstResponse(inStream);
  }

  public String getCmdAction()
  {
    return CMD_ACTION;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  BAk255DayLightSavingsInfo dlsInfo;
  
////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////
  
  private static String CMD_ACTION = "set_store_time\"";
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255WriteDlstRequest.class);

}

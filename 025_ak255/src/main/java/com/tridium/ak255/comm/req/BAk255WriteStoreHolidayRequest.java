/*
 * Builds a write_holiday_sch command that creates or replaces a store holiday on an AK255 device.
 * The constructor takes the holiday id from the old holiday and the description, dates and times
 * from the new one. It computes the end day and month by adding the duration to the start date.
 * toByteArray writes these values as nested day, month, hour and minute elements after the
 * device's base request. processReceive parses the reply into a response object and does not touch
 * either holiday.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.comm.rsp.BAk255WriteHvacStageTargetResponse;
import com.tridium.ak255.components.BAk255StoreHoliday;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ak255.identify.BAk255ReadParams;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.identify.BDdfIdParams;

import java.io.ByteArrayInputStream;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XWriter;

public class BAk255WriteStoreHolidayRequest extends BAk255WriteRequest
{

////////////////////////////////////////////////////////////////
// Static field members and their accessors
////////////////////////////////////////////////////////////////

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  /** Type. */
  public static final Type TYPE = Sys.loadType(BAk255WriteStoreHolidayRequest.class);

  /**Get the <code>Type</code> instance that identifies this <code>BObject</code>'s class.*/
  @Override
  public Type getType() { return TYPE; }

  private static String CMD_ACTION = "write_holiday_sch\"";

  BAk255StoreHoliday oldHoliday;
  BAk255StoreHoliday newHoliday;

  /**
   * Id of the holiday being replaced, taken from oldHoliday; zero selects the new="1" form in
   * toByteArray.
   */
  int id;
  /**
   * Dates are kept as day of month and month number, derived once in the constructor.
   */
  int startDay;
  int startMonth;
  int endDay;
  int endMonth;


////////////////////////////////////////////////////////////////
// Setup
////////////////////////////////////////////////////////////////

  public void setReadParameters(BDdfIdParams params)
  {
    BAk255ReadParams readParams = (BAk255ReadParams)params;
  }

////////////////////////////////////////////////////////////////
// Command
////////////////////////////////////////////////////////////////

  public byte[] toByteArray()
  {
    StringBuffer sb = RequestHelper.getBaseRequest((BAk255DeviceId)device.getDeviceId()); //get default info

    sb.append(getCmdAction()); //cmd tag with attribute
    // An id of 0 asks for a new holiday; any other id, such as 5, is written as id="5" to target
    // that entry.
    if (id == 0)
      sb.append(" new=\"1\" ");
    else
      sb.append(" id=\"" + id + "\" ");

    sb.append("auth=\"").append(auth).append("\" acct=\"").append(acct).append("\">");

    // The descriptor is converted with XWriter.safeToString before going into the desc element.
    sb.append("\r\n" + "  <desc>").append(XWriter.safeToString(newHoliday.getDescriptor(), false)).append("</desc>");

    sb.append("\r\n" + "  <start>");
    sb.append("\r\n" + "    <day>").append(startDay).append("</day>");
    sb.append("\r\n" + "    <month>").append(startMonth).append("</month>");
    sb.append("\r\n" + "  </start>");

    sb.append("\r\n" + "  <end>");
    sb.append("\r\n" + "    <day>").append(endDay).append("</day>");
    sb.append("\r\n" + "    <month>").append(endMonth).append("</month>");
    sb.append("\r\n" + "  </end>");

    sb.append("\r\n" + "  <open>");
    // Open and close times are read from newHoliday while the frame is built, unlike the dates,
    // which were fixed in the constructor.
    sb.append("\r\n" + "    <hour>").append(newHoliday.getOpenTime().getHour()).append("</hour>");
    sb.append("\r\n" + "    <minute>").append(newHoliday.getOpenTime().getMinute()).append("</minute>");
    sb.append("\r\n" + "  </open>");

    sb.append("\r\n" + "  <close>");
    sb.append("\r\n" + "    <hour>").append(newHoliday.getCloseTime().getHour()).append("</hour>");
    sb.append("\r\n" + "    <minute>").append(newHoliday.getCloseTime().getMinute()).append("</minute>");
    sb.append("\r\n" + "  </close>");

    sb.append("\r\n" + "</cmd>");




    return sb.toString().getBytes();

  }


////////////////////////////////////////////////////////////////
// Response
////////////////////////////////////////////////////////////////

    public BIDdfResponse processReceive(IDdfDataFrame frame) throws DdfResponseException
    {
        // Create the response object using the byte array contained in the frame.
        ByteArrayInputStream in = new ByteArrayInputStream(frame.getFrameBytes());

        // Nothing is caught here, so any DdfResponseException while parsing goes to the caller and
        // no holiday status is updated.
        return new BAk255WriteHvacStageTargetResponse(in);
    }

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////
  public String getCmdAction()
  {
    return CMD_ACTION;
  }

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  public BAk255WriteStoreHolidayRequest()
  {
  }

  /** Constructor. */
  public BAk255WriteStoreHolidayRequest(BAk255Device device,
               BAk255StoreHoliday oldHoliday,
               BAk255StoreHoliday newHoliday)
  {
    super(device);

    this.oldHoliday = oldHoliday;
    // The id comes from the old holiday and every other value from the new one, so the new
    // settings are written onto the entry the old one names.
    this.id = oldHoliday.getId();
    this.newHoliday = newHoliday;
    this.startDay = newHoliday.getStartDate().getDay();
    this.startMonth = newHoliday.getStartDate().getMonth().getMonthOfYear();

    // The duration in days becomes hours added to the start: a start of 30 March with 3 days adds
    // 72 hours and ends on 2 April, giving endDay 2 and April's month number; a duration of 0
    // makes end equal start.
    BAbsTime endTime = newHoliday.getStartDate().add(BRelTime.makeHours(newHoliday.getDurationDays() * 24));
    this.endDay = endTime.getDay();
    this.endMonth = endTime.getMonth().getMonthOfYear();

  }

}

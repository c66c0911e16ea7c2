/*
 * Builds the same write_hvac_setback command, but with the full nightsetback element listing every
 * schedule entry of one setback. The caller's replacement entry stands in for any entry that has
 * the same schedule index. The constructor flattens the entries into parallel arrays by position,
 * and toByteArray loops over them to emit one schedule element each. The reply is decoded by the
 * same response type the offset write uses.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.comm.rsp.BAk255WriteHvacOffsetResponse;
import com.tridium.ak255.components.BAk255HvacNightSetback;
import com.tridium.ak255.components.BAk255HvacUnit;
import com.tridium.ak255.components.BAk255ScheduleEntry;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ak255.identify.BAk255ReadParams;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.identify.BDdfIdParams;

import java.io.ByteArrayInputStream;

import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255WriteHvacSetbackScheduleRequest writes the night setback schedules of an HVAC unit.
 */
public class BAk255WriteHvacSetbackScheduleRequest extends BAk255WriteRequest
{  
/*- BAk255WriteHvacSetbackScheduleRequest definitions -*/
////////////////////////////////////////////////////////////////
// Request interface
////////////////////////////////////////////////////////////////

  /*
  Payload written by this request:

  <nightsetback value="0 or 1" type="cooling or heating" offset="float" num_scheds="int">
    <schedule index="int" sch_type="int">
      <start>string</start>
      <stop>string</stop>
      <weekdays>string</weekdays>
      <holidays>string</holidays>
    </schedule>
  </nightsetback>

  @param BAk255Device device:  BAk255Device for this comm session
  @param BAk255ScheduleEntry schEntry:  schedule entry (parent nightsetback -> parent = hvac unit)
  @param BAk255ScheduleEntry entry to override the existing one with the same schedule index
  **/
  public BAk255WriteHvacSetbackScheduleRequest(BAk255Device device, BAk255ScheduleEntry schEntry, BAk255ScheduleEntry newEntry)
  {
    super(device);
    this.schEntry = schEntry;
    // The entry's parent must be a BAk255HvacNightSetback, and that setback's grandparent must be
    // a BAk255HvacUnit, or these casts throw ClassCastException.
    BAk255HvacNightSetback setback = (BAk255HvacNightSetback)schEntry.getParent();
    BComplex setbackParent = setback.getParent();
    String cirType = setbackParent.getName();
    this.ahindex = ((BAk255HvacUnit)setbackParent.getParent()).getUnitIndex();

    if (setback.getSetbackEnabled()) {
        this.value = 1;
    }
    else {
        this.value = 0;
    }
    // As in the offset request, only a circuit name starting with "cooling" selects cooling, and
    // everything else is sent as heating.
    if (cirType.startsWith("cooling"))
        this.typeString = "cooling";
    else
        this.typeString = "heating";
    // The offset is the setback's current value, not a parameter. Writing schedules therefore
    // resends the existing offset unchanged.
    this.offsetValue = Float.toString((float)setback.getOffset().getValue());
    // Only direct children of type BAk255ScheduleEntry are counted. Setting numSched to the array
    // length keeps num_scheds equal to the number of schedule elements emitted. With no children
    // it is "0", and an empty nightsetback element is sent.
    BAk255ScheduleEntry[] entryArray = (BAk255ScheduleEntry[])setback.getChildren(BAk255ScheduleEntry.class);
    int max = entryArray.length;
    numSched = max;
    this.index = new int[max];
    this.schType = new int[max];
    this.bcdOnValue = new String[max];
    this.bcdOffValue = new String[max];
    this.weekdays = new String[max];
    this.holidays = new String[max];
    // Positions follow the order getChildren returns. For children with indexes 1, 2 and 3 and a
    // new entry with index 2, position 1 takes the new entry's type, times, weekdays and holidays,
    // while positions 0 and 2 keep their own. If no child matches, the new entry is not sent at
    // all.
    for (int i = 0; i < entryArray.length; i++) {
        BAk255ScheduleEntry hvacSchEntry = entryArray[i];
        if (entryArray[i].getScheduleIndex() == newEntry.getScheduleIndex())
            hvacSchEntry = newEntry;            
        this.index[i] = hvacSchEntry.getScheduleIndex();
        // sch_type is written as the ordinal of the schedule type, not its name.
        this.schType[i] = hvacSchEntry.getScheduleType().getOrdinal();
        // Start, stop, weekday and holiday texts come from static helpers on BAk255ScheduleEntry.
        // They are stored as returned and later written between tags verbatim.
        this.bcdOnValue[i] = BAk255ScheduleEntry.getSetbackOnString(hvacSchEntry);
        this.bcdOffValue[i] = BAk255ScheduleEntry.getSetbackOffString(hvacSchEntry);
        this.weekdays[i] = BAk255ScheduleEntry.getSetbackWeekdayString(hvacSchEntry);
        this.holidays[i] = BAk255ScheduleEntry.getSetbackHolidayString(hvacSchEntry);
    }
  }

  /**
  * READ parameters not currently supported by write request.
  */
  public void setReadParameters(BDdfIdParams params)
  {
    BAk255ReadParams readParams = (BAk255ReadParams) params;
  }

  /**
  * @return byte[] containing request payload.
  */
  public byte[] toByteArray()
  {
    // The header matches the offset request's, but this element is left open with ">" instead of
    // "/>" so that schedule children can follow.
    StringBuffer buff = RequestHelper.getBaseRequest((BAk255DeviceId) device.getDeviceId())
      .append(getCmdAction())
      .append(new StringBuffer(" ahindex=\"").append(this.ahindex).append("\" auth=\"")
                .append(auth).append("\" acct=\"").append(acct).append("\">").toString())
      .append(new StringBuffer("\r\n").append("  <nightsetback value=\"").append(value).append("\" type=\"").append(this.typeString).append("\" offset=\"")
                .append(this.offsetValue).append("\" num_scheds=\"").append(this.numSched).append("\">").toString());
    // The loop is bounded by numSched, which equals every array's length. After the no-argument
    // constructor numSched is 0, so the null arrays are never read.
    for (int i = 0; i < numSched; i++) {
      buff.append(new StringBuffer("\r\n").append("    <schedule index=\"").append(index[i]).append("\" sch_type=\"").append(this.schType[i]).append("\">").toString())
          .append(new StringBuffer("\r\n").append("      <start>").append(this.bcdOnValue[i]).append("</start>").toString())
          .append(new StringBuffer("\r\n").append("      <stop>").append(this.bcdOffValue[i]).append("</stop>").toString())
          .append(new StringBuffer("\r\n").append("      <weekdays>").append(this.weekdays[i]).append("</weekdays>").toString())
          .append(new StringBuffer("\r\n").append("      <holidays>").append(this.holidays[i]).append("</holidays>").toString())
          .append("\r\n    </schedule>");
    }
    // The nightsetback element must be closed before cmd to keep the nesting of the header opened
    // above.
    buff.append("\r\n  </nightsetback>")
        .append("\r\n</cmd>");
    return buff.toString().getBytes();
  }

  public BIDdfResponse processReceive(IDdfDataFrame responseFrame)
      throws DdfResponseException
  {
    ByteArrayInputStream bais = new ByteArrayInputStream(responseFrame.getFrameBytes());
    // This write shares the offset write's response type, since both send the same command.
    return new BAk255WriteHvacOffsetResponse(bais);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255WriteHvacSetbackScheduleRequest.class);

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

  private static String CMD_ACTION = "write_hvac_setback\"";

  public String getCmdAction() { return CMD_ACTION; }

  /**
   * This is the entry the request was built from. Its parent chain located the setback and the
   * unit.
   */
  BAk255ScheduleEntry schEntry;
  BAk255ScheduleEntry newEntry;
  int numSched = 0;
  int ahindex = 0;
  String typeString = "";
  int value = 0;
  String offsetValue = "";
  /**
   * These six arrays are parallel, and element i of each describes the i-th schedule child.
   */
  int[] schType;
  int[] index;
  String[] bcdOnValue;
  String[] bcdOffValue;
  String[] weekdays;
  String[] holidays;

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public BAk255WriteHvacSetbackScheduleRequest()
  {
  }

}

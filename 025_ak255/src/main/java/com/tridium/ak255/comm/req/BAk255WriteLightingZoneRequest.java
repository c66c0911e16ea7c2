/*
 * Builds a write_lighting_zone command for one lighting zone of an AK255 device and records the
 * outcome on that zone. A constructor chooses what is sent: every BAk255ScheduleEntry child of the
 * zone, one given schedule, or no schedule elements at all. It copies the schedule data into
 * parallel arrays. toByteArray turns those arrays into command text after the device's base
 * request. processReceive polls the zone, parses the reply and writes a timestamped or failure
 * status onto the zone.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.comm.rsp.BAk255WriteGenericResponse;
import com.tridium.ak255.components.BAk255LightingZone;
import com.tridium.ak255.components.BAk255ScheduleEntry;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ak255.identify.BAk255ReadParams;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.identify.BDdfIdParams;

import java.io.ByteArrayInputStream;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAk255WriteLightingZoneRequest extends BAk255WriteRequest
{

////////////////////////////////////////////////////////////////
// Static field members and their accessors
////////////////////////////////////////////////////////////////

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  /** Type. */
  public static final Type TYPE = Sys.loadType(BAk255WriteLightingZoneRequest.class);

  /**Get the <code>Type</code> instance that identifies this <code>BObject</code>'s class.*/
  @Override
  public Type getType() { return TYPE; }

    /**
     * Ends with a double quote; the text appended after it starts with a space and the next
     * attribute, so the quote ends the command value in the output.
     */
    private static String CMD_ACTION     = "write_lighting_zone\"";

    boolean  isAddSchedule;
    int zoneId;
    int schIndex;
    /**
     * Schedule count sent as num_scheds; it is one more than the zone's current children when a
     * schedule is being added.
     */
    int numSched;
    /**
     * How many entries of the arrays below toByteArray emits; each array must hold at least this
     * many, and zero lets them stay null.
     */
    int numWriteSched;
    String typeString = "";
    BAk255LightingZone lightingZone;
    BAk255ScheduleEntry addSchedule;
    int value;
    String offsetValue = "";
    /**
     * Parallel arrays: entry i of each one describes the i-th schedule element written.
     */
    int[] schType;
    int[] index;
    String[] bcdOnValue;
    String[] bcdOffValue;
    String[] weekdays;
    String[] holidays;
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
    // zoneId goes into index and numSched into num_scheds; auth and acct come from the base class,
    // which fills them from the device.
    sb.append(" index=\"").append(zoneId).append("\" num_scheds=\"").append(numSched).
       append("\" auth=\"").append(auth).append("\" acct=\"").append(acct).append("\">");

    // Emits one schedule element per slot; numWriteSched 2 writes slots 0 and 1 with their start,
    // stop, weekdays and holidays strings, and 0 leaves only the opening and closing tags.
    for (int i = 0; i< numWriteSched; i++)
    {
      sb.append("\r\n" + "  <schedule index=\"").append(index[i]).append("\" sch_type=\"").append(schType[i]).append("\">");

      sb.append("\r\n    <start>").append(bcdOnValue[i]).append("</start>");
      sb.append("\r\n    <stop>").append(bcdOffValue[i]).append("</stop>");
      sb.append("\r\n    <weekdays>").append(weekdays[i]).append("</weekdays>");
      sb.append("\r\n    <holidays>").append(holidays[i]).append("</holidays>");
      sb.append("\r\n  </schedule>");
    }

    sb.append("\r\n" + "</cmd>");

    System.out.println("read " + getCmdAction() +" Request: \r\n" + sb.toString());

    return sb.toString().getBytes();
  }

////////////////////////////////////////////////////////////////
// Response
////////////////////////////////////////////////////////////////

  public BIDdfResponse processReceive(IDdfDataFrame frame) throws DdfResponseException
  {
    BAk255WriteGenericResponse response = null;
    // The zone is polled before the reply is parsed, so this happens whether the write succeeds or
    // not.
    if(lightingZone != null)
    lightingZone.poll();

    try
    {
      ByteArrayInputStream in = new ByteArrayInputStream(frame.getFrameBytes());
      // Constructing the response parses the frame bytes; a DdfResponseException from it goes to
      // the catch below.
      response = new BAk255WriteGenericResponse(in);

      // update properties
      lightingZone.setWriteStatus("Write OK " + BAbsTime.now());

    }
    catch (DdfResponseException dfre)
    {
      // On a parse failure the status records the exception message and null is returned instead
      // of rethrowing.
      lightingZone.setWriteStatus("Write fail - " + dfre.getLocalizedMessage());
      return null;
    }

    return response;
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

  public BAk255WriteLightingZoneRequest()
  {
  }

  //
  // Constructor for lightingZone where all schedules are written
  // auth and acct come from device parameters
  //
  public BAk255WriteLightingZoneRequest(BAk255Device device,
                            BAk255LightingZone lightingZone)
  {
    super(device);
    this.lightingZone = lightingZone;
    zoneId = this.lightingZone.getZoneId();

    // Every schedule child is written, so numSched and numWriteSched are equal; a zone with no
    // children sends num_scheds="0" and no schedule elements.
    BAk255ScheduleEntry[] children = (BAk255ScheduleEntry[])lightingZone.getChildren(BAk255ScheduleEntry.class);
    numSched = children.length;
    numWriteSched = children.length;
    index = new int[children.length];
    schType = new int[children.length];
    bcdOnValue = new String[children.length];
    bcdOffValue = new String[children.length];
    weekdays = new String[children.length];
    holidays = new String[children.length];

    for(int i = 0; i < children.length; i++)
    {
      BAk255ScheduleEntry source = children[i];

      children[i].getScheduleIndex();
      this.index[i] = source.getScheduleIndex();
      // The schedule type is sent as its enum ordinal.
      this.schType[i] = source.getScheduleType().getOrdinal();
      bcdOnValue[i] = source.getSetbackOnString(source);
      bcdOffValue[i] = source.getSetbackOffString(source);
      weekdays[i] = source.getSetbackWeekdayString(source);
      holidays[i] = source.getSetbackHolidayString(source);

    }
  }

  //Constructor that writes the given schedule only
  //numsched is the current count, plus 1 when isAddSchedule is set
  public BAk255WriteLightingZoneRequest(BAk255Device device,
          BAk255LightingZone lightingZone,
          BAk255ScheduleEntry sourceSchedule,
          boolean isAddSchedule)
{
    super(device);
    this.lightingZone = lightingZone;
    zoneId = lightingZone.getZoneId();
    this.addSchedule = sourceSchedule;
    this.isAddSchedule = isAddSchedule;

    // Counts the zone's existing schedule children, plus one when adding: 3 children with
    // isAddSchedule true sends num_scheds="4" with only the one given schedule.
    numSched = ((BAk255ScheduleEntry[])lightingZone.getChildren(BAk255ScheduleEntry.class)).length;
    if(this.isAddSchedule)
      numSched = numSched + 1;

    numWriteSched = 1;
    index = new int[1];
    schType = new int[1];
    bcdOnValue = new String[1];
    bcdOffValue = new String[1];
    weekdays = new String[1];
    holidays = new String[1];

    index[0] = addSchedule.getScheduleIndex();
    schType[0] = addSchedule.getScheduleType().getOrdinal();
    System.out.println("sourceSch.getScheduleType() = " + addSchedule.getScheduleType());
    System.out.println("schType[0]=" + schType[0]);

    bcdOnValue[0] = sourceSchedule.getSetbackOnString(addSchedule);
    bcdOffValue[0] = sourceSchedule.getSetbackOffString(addSchedule);
    weekdays[0] = sourceSchedule.getSetbackWeekdayString(addSchedule);
    holidays[0] = sourceSchedule.getSetbackHolidayString(addSchedule);

  }

    //////////////////////////////
    //This constructor writes no schedules, only the schedule count (plus 1 when isAddSchedule is set)
    public BAk255WriteLightingZoneRequest(BAk255Device device,
    BAk255LightingZone lightingZone,
            boolean isAddSchedule){
        super(device);       
        this.lightingZone = lightingZone;
        zoneId = lightingZone.getZoneId();

        BAk255ScheduleEntry[] children = (BAk255ScheduleEntry[])lightingZone.getChildren(BAk255ScheduleEntry.class);
        this.isAddSchedule = isAddSchedule;
        numSched = children.length;
        if(isAddSchedule)
            numSched = numSched + 1;
        
        // With zero, the loop in toByteArray does not run, so the array fields left null here are
        // never read; only index and num_scheds are sent.
        numWriteSched = 0;
                
    }

}

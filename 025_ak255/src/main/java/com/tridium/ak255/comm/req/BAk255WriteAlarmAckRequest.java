package com.tridium.ak255.comm.req;

import com.tridium.ak255.BAk255AlarmDeviceExt;
import com.tridium.ak255.comm.rsp.BAk255WriteGenericResponse;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BAk255WriteAlarmAckRequest allows for posession of information relating
 *  to acking the currentAlarms point on the AK255 and the response
 */
public class BAk255WriteAlarmAckRequest extends BAk255WriteRequest
{
////////////////////////////////////////////////////////////////
// BAk255WriteAlarmAckRequest
////////////////////////////////////////////////////////////////

  public BAk255WriteAlarmAckRequest() { initFields(); }
  /**
   * The device is taken from the alarm extension, so almExt must not be null.
   */
  public BAk255WriteAlarmAckRequest(BAk255AlarmDeviceExt almExt, boolean isAck, long ref)
  {
    super(almExt.getAk255Device());
    // initFields runs after super but before the arguments are assigned, so its defaults never
    // overwrite the values passed in.
    initFields();
    this.almExt = almExt;
    this.ref = ref;
    this.isAck = isAck;
  }
  
  private void initFields()
  {
    almExt = null;
    isAck = true;
  }

  /**
   * toByteArray
   *
   */
  public byte[] toByteArray()
  {
    StringBuffer baseRqst = RequestHelper.getBaseRequest((BAk255DeviceId)almExt.getAk255Device().getDeviceId());
    baseRqst.append(getCmdAction());
    // The attribute string begins with no leading space and relies on the trailing space in
    // CMD_ACTION; the element is closed by the "/>" below.
    baseRqst.append(new StringBuffer("ref=\"").append(ref).append("\" auth=\"").append(auth).
      append("\" acct=\"").append(acct).append("\"").toString());

    baseRqst.append("/>");
    
    return (baseRqst.toString()).getBytes();
  }

  /**
   * processReceive
   */
  public BIDdfResponse processReceive(IDdfDataFrame frame)
    throws DdfResponseException
  {
    ByteArrayInputStream inStream = new ByteArrayInputStream(frame.getFrameBytes());
    return new BAk255WriteGenericResponse(inStream);
  }

  /**
   *  getCmdAction - returns the ack command if isAck is set, else the clear command
   */
  public String getCmdAction()
  {
    // The no-argument constructor sets isAck true, so a default request sends the ack command.
    return (isAck ? CMD_ACTION_ACK : CMD_ACTION_CLEAR);
  }
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  BAk255AlarmDeviceExt almExt;
  /**
   * Sent exactly as given in the ref attribute.
   */
  long ref;
  boolean isAck;
  

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  private static String CMD_ACTION_ACK = "write_alarm_ack\" compress=\"0\" ";
  /**
   * Both commands end in a space, which separates them from the ref attribute.
   */
  private static String CMD_ACTION_CLEAR = "write_alarm_clear\" compress=\"0\" ";
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255WriteAlarmAckRequest.class);
}

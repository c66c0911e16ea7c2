/*
 * Writes one value to an AK255 condenser and records how the write went on that condenser. The
 * constructor captures the condenser, its rack id, an element tag and the value as text.
 * toByteArray wraps them in a cmd element with one child element. processReceive parses the
 * generic write reply and stamps a success or failure message into the condenser's write status.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.comm.rsp.BAk255WriteGenericResponse;
import com.tridium.ak255.components.BAk255Condenser;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ak255.identify.BAk255ReadParams;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.identify.BDdfIdParams;

import java.io.ByteArrayInputStream;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 *  BAk255WriteCondenserRequest allows for posession of information relating
 *  to writing data to a AK255 condenser
 */
public class BAk255WriteCondenserRequest extends BAk255WriteRequest
{
////////////////////////////////////////////////////////////////
// BAk255WriteCondenserRequest
////////////////////////////////////////////////////////////////

  public BAk255WriteCondenserRequest() { initFields(); }

  /**
   * set.toString() gives the text sent as the element body, and the rack id is read once here.
   * Later changes to the condenser's rack id do not change this request.
   */
  public BAk255WriteCondenserRequest(BAk255Device device, BAk255Condenser cond, String tag, BValue set)
  {
    super(device);
    // initFields runs before the assignments below, so its defaults only remain when the no-arg
    // constructor is used.
    initFields();
    condenser = cond;
    rackId = condenser.getRackId();
    element = tag;
    setValue = set.toString();
  }
  
  private void initFields()
  {
    rackId = 0;
    element = "";
    setValue = "";
  }

  /**
   * Method setReadParameters takes the read parameters but does not use them
   */
  public void setReadParameters(BDdfIdParams readParams)
  {
    // The value is never used, but the cast still throws ClassCastException for any non-null
    // parameter that is not a BAk255ReadParams.
    BAk255ReadParams param = (BAk255ReadParams)readParams;  
  }

  /**
   * Method toByteArray
   */
  public byte[] toByteArray()
  {
    StringBuffer baseRqst = RequestHelper.getBaseRequest((BAk255DeviceId)device.getDeviceId());
    
    baseRqst.append(getCmdAction());
    // With rack 2, tag x and value 5, the body built here and below is set_condenser" rack_id="2"
    // auth="…" acct="…">, a CRLF, two spaces, <x>5</x>, a CRLF, and then </cmd>.
    baseRqst.append(new StringBuffer(" rack_id=\"").append(rackId).
      append("\" auth=\"").append(auth).append("\" acct=\"").append(acct).
      append("\">").toString());

    baseRqst.append(new StringBuffer("\r\n  <").append(element).append('>').
      append(setValue).append("</").append(element).append('>').toString());
    
    // The element is opened with ">" above rather than self-closed, so this explicit closing tag
    // is needed.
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
    BAk255WriteGenericResponse rsp = null;
    try
    {
      rsp = new BAk255WriteGenericResponse(inStream);
      // The status is only set to OK after the response constructor returns without throwing. The
      // text joins "Write OK " with the current time.
      condenser.setWriteStatus(new StringBuffer("Write OK ").append(BAbsTime.now()).toString());
    }
    catch (DdfResponseException e)
    {
      // On an error, record the failure in the write status and return no response
      condenser.setWriteStatus(new StringBuffer("Write fail - ").append(e.getLocalizedMessage()).toString());
      // The exception is not rethrown. The caller gets null as the response, and the failure is
      // only visible through the condenser's write status.
      return null;
    }
    return rsp;
  }

  public String getCmdAction()
  {
    return CMD_ACTION;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  BAk255Condenser condenser;
  /**
   * Copied from the condenser in the constructor, and 0 when the no-arg constructor is used.
   */
  int rackId;
  /**
   * The tag name used for both the opening and the closing child tag, placed into the request as
   * given.
   */
  String element;
  /**
   * The value's string form placed as the child element's text. It is empty by default.
   */
  String setValue;
  
////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////
  
  private static String CMD_ACTION = "set_condenser\"";
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255WriteCondenserRequest.class);
}

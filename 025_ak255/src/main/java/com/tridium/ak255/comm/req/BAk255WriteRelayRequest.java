/*
 * Builds a write_digi_op command that sets the operating mode of one relay, addressed by node,
 * module and point numbers. It reports the result to the proxy extension that asked for the write.
 * The constructor captures the device, proxy, address and mode value, and setReadParameters can
 * overwrite the address from BAk255ReadParams. toByteArray emits a single relay element after the
 * device's base request. processReceive parses the reply and marks the proxy's write as succeeded
 * or failed.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.comm.rsp.BAk255WriteRelayResponse;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ak255.identify.BAk255ReadParams;
import com.tridium.ak255.point.BAk255ProxyExt;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.identify.BDdfIdParams;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAk255WriteRelayRequest extends BAk255WriteRequest
{

////////////////////////////////////////////////////////////////
// Static field members and their accessors
////////////////////////////////////////////////////////////////

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  /** Type. */
  public static final Type TYPE = Sys.loadType(BAk255WriteRelayRequest.class);

  /**Get the <code>Type</code> instance that identifies this <code>BObject</code>'s class.*/
  @Override
  public Type getType() { return TYPE; }

    /**
     * Ends with a double quote, like the lighting zone command, closing the value before the auth
     * attribute is appended.
     */
    private static String CMD_ACTION = "write_digi_op\"";

    BAk255ProxyExt proxy;
    int node;
    int mod;
    int point;
    /**
     * Mode value sent as the relay's op_mode attribute.
     */
    int value;

    ////////////////////////////////////////////////////////////////
    // Setup
    ////////////////////////////////////////////////////////////////

    public void setReadParameters(BDdfIdParams params)
    {
        BAk255ReadParams readParams = (BAk255ReadParams)params;
        // Replaces the node, module and point set by the constructor; the mode value is left as it
        // was.
        node = readParams.getIoNodeAddr();
        mod = readParams.getIoModuleAddr();
        point = readParams.getIoPointAddr();
    }

////////////////////////////////////////////////////////////////
// Command
////////////////////////////////////////////////////////////////

  public byte[] toByteArray()
  {
    StringBuffer sb = RequestHelper.getBaseRequest((BAk255DeviceId)device.getDeviceId()); //get default info

    sb.append(getCmdAction()); //cmd tag with attribute
    sb.append(" ").append("auth=\"").append(auth).append("\" acct=\"").append(acct).append("\">");
    sb.append("\r\n  <relays>");
    // For node 1, mod 2, point 3 and value 0 this yields <relay node="1" mod="2" point="3"
    // op_mode="0"/>.
    sb.append("\r\n    <relay node=\"").append(node).append("\" mod=\"").append(mod).
       append("\" point=\"").append(point).append("\" op_mode=\"").append(value).append("\"/>");
    sb.append("\r\n  </relays>");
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

        BAk255WriteRelayResponse response = null;
        try
        {
          // If parsing succeeds, the proxy is told the write worked, using its own
          // lastWriteStatusValue, and its status is then set to the results the response parsed.
          response = new BAk255WriteRelayResponse(in);

          // update properties
          proxy.writeOk(proxy.lastWriteStatusValue);
          proxy.setWriteStatus(response.getResults());
            
        }
        catch (DdfResponseException dfre)
        {
          proxy.setWriteStatus(dfre.getLocalizedMessage());
          proxy.writeFail(dfre.getLocalizedMessage());
          // The proxy is updated first, then the exception is rethrown so the caller also sees the
          // failure.
          throw dfre;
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

  /**
   * Returns the fixed name "relay"; toByteArray writes the relay element tag literally and does
   * not use this value.
   */
  public String getActionAttribute()
  {
    return "relay";
  }

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  public BAk255WriteRelayRequest(BAk255Device device, BAk255ProxyExt proxy, int node, int mod, int point, int value)
  {
    super(device);
    this.proxy = proxy;
    this.node = node;
    this.mod = mod;
    this.point = point;
    this.value = value;

  }

  public BAk255WriteRelayRequest(){}

}

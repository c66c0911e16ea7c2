/*
 * Base class for the AK255 write requests, holding the target device and the authorization and
 * account codes that subclasses place in their command text. The device constructor copies those
 * codes from the device, while the no-arg constructor keeps the defaults. Its own toByteArray
 * walks the writable sources and reads each proxy's raw value but builds no frame, so each
 * subclass shown overrides it. processReceive wraps the frame in a BAk255WriteResponse.
 */
package com.tridium.ak255.comm.req;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.comm.rsp.BAk255WriteResponse;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ak255.identify.BAk255PointId;
import com.tridium.ak255.identify.BAk255WriteParams;
import com.tridium.ak255.point.BAk255ProxyExt;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.BDdfWriteRequest;
import com.tridium.ddf.comm.req.IDdfWritable;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The default implementation of a writable DDF request.
 */

public class BAk255WriteRequest
    extends BDdfWriteRequest
{

////////////////////////////////////////////////////////////////
// Static field members and their accessors
////////////////////////////////////////////////////////////////

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  /** Type. */
  public static final Type TYPE = Sys.loadType(BAk255WriteRequest.class);

  /**Get the <code>Type</code> instance that identifies this <code>BObject</code>'s class.*/
  @Override
  public Type getType() { return TYPE; }

    /**
     * Set only by the device constructor; subclasses read it in toByteArray to get the base
     * request, and it stays null after the no-arg constructor.
     */
    protected BAk255Device device;
    protected String auth = "00000";
    protected String acct = "00";

////////////////////////////////////////////////////////////////
// Command
////////////////////////////////////////////////////////////////

  public byte[] toByteArray()
  {
    BAk255DeviceId id = (BAk255DeviceId)getDeviceId();
    BAk255WriteParams writeParams = (BAk255WriteParams)getWriteParameters();

    IDdfWritable[] writableSource = getWritableSource();

    for (int i=0; i < writableSource.length; i++)
    {
      // Only BAk255ProxyExt sources are visited; other writables are skipped.
      if (writableSource[i] instanceof BAk255ProxyExt)
      {
        BAk255ProxyExt proxy = (BAk255ProxyExt)writableSource[i];
        BAk255PointId pid = (BAk255PointId)proxy.getPointId();
        getRawValue(proxy);
      }
    }

    // no frame is built here; subclasses build their own
    return null;

  }

////////////////////////////////////////////////////////////////
// Response
////////////////////////////////////////////////////////////////

  public BIDdfResponse processReceive(IDdfDataFrame frame) throws DdfResponseException
  {
    // Wraps the frame itself, not a stream over its bytes as the subclasses do.
    return new BAk255WriteResponse(frame);
  }

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  public BAk255WriteRequest()
  {
  }

  public BAk255WriteRequest(BAk255Device device)
  {
    this.device = device;

    // The codes are read once here as strings, so later changes on the device do not reach an
    // already built request.
    this.auth = device.getWriteAuthorizatonCode().getString();
    this.acct = device.getWriteAccountCode().getString();
  }

}

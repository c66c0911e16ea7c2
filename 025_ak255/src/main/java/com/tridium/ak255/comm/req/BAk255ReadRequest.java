package com.tridium.ak255.comm.req;

import com.tridium.ak255.comm.rsp.BAk255ReadResponse;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ak255.identify.BAk255ReadParams;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.BDdfReadRequest;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAk255ReadRequest is the base class for ak255 read requests.
 *
 */
public abstract class BAk255ReadRequest
  extends BDdfReadRequest
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Each concrete subclass declares its own TYPE and getType; without them the framework would
   * treat it as this abstract type.
   */
  public static final Type TYPE = Sys.loadType(BAk255ReadRequest.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BAk255ReadRequest()
  {
  }

////////////////////////////////////////////////////////////////
// BDdfReadRequest implementation
////////////////////////////////////////////////////////////////

  /**
   * Returns a StringBuffer with base request command not actually getting the item.
   * This takes on a standard form that is appropriate for all ak255 methods.
   * @return a StringBuffer with the base request and command.
   */
  public StringBuffer getBaseRequest()
  {
    // The cast assumes the device id is a BAk255DeviceId; any other id type throws
    // ClassCastException here.
    BAk255DeviceId deviceId  = (BAk255DeviceId)getDeviceId();
    // Every AK255 request starts from this same base request, so changes in RequestHelper affect
    // all of them.
    return(RequestHelper.getBaseRequest(deviceId));
  }

  /////
//processReceive()
  /////
  /**
   * Returns a BIDdfResponse object appropriate for this request type.
   * @param df The data frame
   * @return The BIDdfResponse object.
   */
  public BIDdfResponse processReceive(IDdfDataFrame df)
    throws DdfResponseException
  {
    // The default response is built from the raw frame plus the read parameters; subclasses that
    // parse a stream override this.
    return(new BAk255ReadResponse(df, (BAk255ReadParams)getReadParameters()));
  }
////////////////////////////////////////////////////////////////
// Abstract
////////////////////////////////////////////////////////////////

  /**
   * Returns the proper cmd_action for this request.
   * @return The cmd_action string.
   */
  public abstract String getCmdAction();

  /**
   * Returns the buffer containing the cmd_args for this request.
   * If no cmd_args are necessary, an empty string should be returned.
   * @return The cmd_arg string.
   */
  public String getCmdArgs()
  {
    // The empty string, never null, stands for no arguments, so callers can append the result
    // without a null check.
    return("");
  }
}

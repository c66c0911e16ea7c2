package com.tridium.ddfVideoTest;

import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.BDdfPingRequest;
import com.tridium.ddf.comm.rsp.BDdfResponse;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The ping of a test camera: RTSP OPTIONS; an answer other than 200 is an error. */
public class BTestOptionsRequest
  extends BDdfPingRequest
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTestOptionsRequest.class);

  public byte[] toByteArray()
  {
    String url = "rtsp://" + ((BTestCameraId)getDeviceId()).getAddress() + "/";
    return ("OPTIONS " + url + " RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes();
  }

  public BIDdfResponse processReceive(IDdfDataFrame frame)
    throws DdfResponseException
  {
    // The frame is only the status line with CR and LF removed, e.g. "RTSP/1.0 200 OK". Any other
    // status fails the ping with that line as its message.
    String status = new String(frame.getFrameBytes());
    if (!status.startsWith("RTSP/1.0 200")) throw new DdfResponseException(status);
    return new BDdfResponse();
  }
}

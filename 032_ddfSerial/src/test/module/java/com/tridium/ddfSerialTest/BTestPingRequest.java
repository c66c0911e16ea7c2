package com.tridium.ddfSerialTest;

import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.BDdfPingRequest;
import com.tridium.ddf.comm.rsp.BDdfResponse;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The ping of a test device: STX, address, 'P', ETX; the device answers STX, address, 'p', ETX
 * (an answer of another address is an error).
 */
public class BTestPingRequest
  extends BDdfPingRequest
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTestPingRequest.class);

  int address() { return ((BTestSerialDeviceId)getDeviceId()).getAddress(); }

  /**
   * For address 5 the frame is 2, 5, 80, 3. The address is cast to one byte.
   */
  public byte[] toByteArray() { return new byte[] { 2, (byte)address(), 'P', 3 }; }

  public BIDdfResponse processReceive(IDdfDataFrame frame)
    throws DdfResponseException
  {
    byte[] b = frame.getFrameBytes();
    // The receiver has already checked STX, the length of four and ETX, so only the address and
    // 'p' are checked here.
    if (b[1] != address() || b[2] != 'p') throw new DdfResponseException("Not my answer: " + b[1] + " " + (char)b[2]);
    return new BDdfResponse();
  }
}

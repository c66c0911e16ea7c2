package com.tridium.ddfSerial.comm;

import com.tridium.ddf.comm.defaultComm.BDdfTransmitter;
import com.tridium.ddf.comm.req.BIDdfRequest;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.ByteArrayUtil;

/**
 * DDF serial transmitter
 * <p>
 * Performs serial transmit functionality.
 */
public class BDdfSerialTransmitter
  extends BDdfTransmitter
{
  @Override
  public void forceTransmit(BIDdfRequest request)
    throws Exception
  {
    // The request supplies the complete frame bytes; no framing is added here.
    byte[] data = request.toByteArray();

    /*
      Trace convenience
    */
    if (getDdfCommunicator().getLog().isTraceOn())
      trace(data);

    // Throws NullPointerException if the port is not open, because the output stream is null then.
    this.getSerialCommunicator().getSerialOutputStream().write(data);
  }

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Property "maxRetryCount"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code maxRetryCount} property.
   * @see #getMaxRetryCount
   * @see #setMaxRetryCount
   */
public static final Property maxRetryCount = newProperty(0, 2, BFacets.make("min", BInteger.make(0)));

  /**
   * Get the {@code maxRetryCount} property.
   * @see #maxRetryCount
   */
public int getMaxRetryCount() { return getInt(maxRetryCount); }

  /**
   * Set the {@code maxRetryCount} property.
   * @see #maxRetryCount
   */
public void setMaxRetryCount(int v) { setInt(maxRetryCount, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfSerialTransmitter.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/


  /*---------------------------------------------------------------------------
   * Public Methods
   *---------------------------------------------------------------------------*/

  public BDdfSerialCommunicator getSerialCommunicator()
  {
    return (BDdfSerialCommunicator)getDdfCommunicator();
  }
  
  /*---------------------------------------------------------------------------
   * Private Methods
   *---------------------------------------------------------------------------*/

  private final void trace(byte[] data)
  {
    // The dump is built in memory so it reaches the log as one trace entry.
    StringWriter sw = new StringWriter();
    PrintWriter out = new PrintWriter(sw);


    out.println("TX:");
    ByteArrayUtil.hexDump(out, data, 0, data.length);
    out.flush();
    out.close();
    getDdfCommunicator().getLog().trace(sw.toString());
  }
}

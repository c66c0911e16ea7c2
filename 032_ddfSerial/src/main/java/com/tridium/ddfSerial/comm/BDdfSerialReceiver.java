package com.tridium.ddfSerial.comm;

import com.tridium.ddf.comm.defaultComm.BDdfReceiver;

import java.io.InputStream;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Serial specific implementation of the default receiver
 * <p>
 * This defines the message reading routines for a serial network.
 */
public abstract class BDdfSerialReceiver
  extends BDdfReceiver
{
  public BDdfSerialReceiver()
  {
  }
  /*---------------------------------------------------------------------------
   * BDdfReceiver
   *---------------------------------------------------------------------------*/

  /**
   * Takes the input stream of the serial communicator before starting.
   */
  public void startReceiver()
  {
    // The stream is taken before super.startReceiver, which presumably starts reading, so the read
    // loop never sees a null stream.
    this.in = getSerialCommunicator().getSerialInputStream();
    super.startReceiver();
  }

  public void stopReceiver()
  {
    // Dropping the stream reference lets the closed port's stream be released; a readByte call
    // after this would throw NullPointerException.
    this.in = null;
    super.stopReceiver();
  }

  /**
   * Reads until the stream returns a byte other than -1.
   */
  protected int readByte()
    throws Exception
  {
    // With the receive timeout enabled in openSerialPort, read() returns -1 on timeout, so this
    // loop retries until a real byte arrives; it blocks for as long as the line is quiet.
    int next;

    do
    {
      next = this.in.read();
    }
    while (next == -1);

    return next;
  }

  /*---------------------------------------------------------------------------
   * Public Methods
   *---------------------------------------------------------------------------*/

  public BDdfSerialCommunicator getSerialCommunicator()
  {
    // The cast holds because this receiver is created as a child slot of BDdfSerialCommunicator.
    return (BDdfSerialCommunicator) getDdfCommunicator();
  }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType()
  { 
    return TYPE; 
  }

  public static final Type TYPE = Sys.loadType(BDdfSerialReceiver.class);

  /*---------------------------------------------------------------------------
   * Fields
   *---------------------------------------------------------------------------*/

  InputStream in;

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/
}

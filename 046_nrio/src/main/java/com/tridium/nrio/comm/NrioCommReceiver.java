/*
 * Assembles one framed message from the input stream with a byte-at-a-time state machine: it waits
 * for a start byte of 2, then reads a length byte, a transaction id byte and data bytes until the
 * length is used up. The finished frame, start byte included, is wrapped in a received message.
 * One buffer and one message object are kept and reused across calls, and receive() resets the
 * state itself, so it does not depend on initReceiveState() being called first.
 */
package com.tridium.nrio.comm;

import com.tridium.basicdriver.comm.CommReceiver;
import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;
import com.tridium.nrio.messages.NrioMessageConst;
import com.tridium.nrio.messages.NrioReceivedMessage;

import javax.baja.io.ByteBuffer;

/**
 * NrioCommReceiver receives a message from the input stream.
 *
 */
public class NrioCommReceiver extends CommReceiver implements NrioMessageConst
{

  //////////////////////////////////////////////////////////////////////////
  // State machine
  //////////////////////////////////////////////////////////////////////////

  /**
   * Reset the receive buffer and wait for the start of a new message.
   */
  public void initReceiveState(Message lastSend)
  {
    rcvBuffer.reset();
    state = WAIT_FOR_SOH;
  }

  /**
   * Read bytes from the input stream and parse them until
   * a complete message has been received.
   */
  protected ReceivedMessage receive()
    throws Exception
  {
    int c;
    boolean done = false;
    boolean gotData = false;

    state = WAIT_FOR_SOH;  // always initialize the state machine (to be safe)

    while (!done)
    {
      // End of stream (-1) is skipped without changing state, and the loop keeps reading until a
      // frame completes.
      c = getInputStream().read();
      gotData = (c != -1 ? true : false);
      // Masking happens after the end-of-stream check, so a real byte 0xff is not mistaken for -1.
      c = c & 0xff;

      if (gotData)
      {
        switch(state)
        {
          case WAIT_FOR_SOH:
            if (c == 2)
            {
              rcvBuffer.reset();
              rcvBuffer.write((byte)c);
              state = READ_LENGTH;
            }
            break;

          case READ_LENGTH:
            length = c;
            rcvBuffer.write((byte)c);
            state = READ_XID;
            break;

          case READ_XID:
            rcvBuffer.write((byte)c);
            transactionId = c;
            // The length byte counts the transaction id plus the data, e.g. length 3 gives the id
            // and two data bytes, a five-byte frame in all. A length of 0 or 1 still takes one
            // data byte before finishing.
            length--;               // already read one byte
            state = READ_DATA;
            break;

          case READ_DATA:
            rcvBuffer.write((byte)c);
            length--;
            if (length <= 0)
              done = true;
            break;
        } //switch
      }
    }

    Integer commInfo = new Integer(-1);

    // The same message object is created once, then refilled and returned by every later call.
    if (msg == null)
    {
      msg = new NrioReceivedMessage(rcvBuffer.getBytes(), rcvBuffer.getLength(), commInfo);
    }
    else
    {
      msg.setBytes(rcvBuffer.getBytes());
      msg.setLength(rcvBuffer.getLength());
      msg.setTag(commInfo);
    }
    
    state = WAIT_FOR_SOH;
    return msg;
  }

  private int transactionId;

  private int state;

  private int length;

  private ByteBuffer rcvBuffer;

  private  NrioReceivedMessage msg;

private final void initFields()
{
  transactionId = 0;
  // IDLE is only the starting value, since both receive() and initReceiveState() set WAIT_FOR_SOH.
  state = IDLE;
  length = 0;
  rcvBuffer = new ByteBuffer();
  msg = null;
}

  //////////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////////

  public NrioCommReceiver()
  {
    initFields();
  }
  
//////////////////////////////////////////////////////////////////
// Attribute intialization
//////////////////////////////////////////////////////////////////

  private static final int IDLE = 0;
  private static final int WAIT_FOR_SOH = 1;
  private static final int READ_LENGTH = 2;
  private static final int READ_XID = 3;
  private static final int READ_DATA = 4;

}

/*
 * Sends output configuration, type code 21, to a module: the power-up and comm-loss times followed
 * by the default output values from a BIOutputDefaultValues component, with isPrimary passed
 * through to toMessageBytes. The constructor captures the times and the component. getByteArray
 * assembles the payload each time it is called and then defers to the superclass encoding, and the
 * reply is decoded as a plain NrioMessage.
 */
package com.tridium.nrio.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;
import com.tridium.nrio.components.BIOutputDefaultValues;

/**
 * Write Output Configuration message.
 */
public class WriteOutputConfigMessage extends NrioMessage
  implements NrioMessageConst
{
  protected int    commLossTime;
  protected int    powerupTime;
  
  protected BIOutputDefaultValues defValueComp;
  protected boolean               isPrimary; 
    
  public byte[] getByteArray()
  {
    NrioOutputStream out = new NrioOutputStream();
    out.writeIntRev(powerupTime);
    out.writeIntRev(commLossTime);
    
    // When toMessageBytes throws, the trace is printed and data keeps only the two times already
    // written.
    try
    {
      out.write(defValueComp.toMessageBytes(isPrimary));
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }

    data = out.toByteArray();
    return super.getByteArray();
  }

  public Message toResponse(ReceivedMessage msg)
  {
    NrioReceivedMessage nrioMsg = (NrioReceivedMessage) msg;
    NrioMessage msgResp = new NrioMessage();
    msgResp.readResponse(nrioMsg);
    return msgResp;
  }
  
  
  private void initFields()
  {
    isPrimary = false;
  }
  
  public WriteOutputConfigMessage()
  {
    initFields();
  }

  public WriteOutputConfigMessage(int logicalAddress, int powerupTimeMillis, int commLossTimeMillis, 
                                  BIOutputDefaultValues defValueComp, boolean isPrimary)
  {
    initFields();

    this.address = logicalAddress;
    this.type = 21;
    this.status = 0;

    // Times are only sent when the matching defaults are enabled
    commLossTime = defValueComp.getEnableCommLossDefaults() ? commLossTimeMillis : 0;
    powerupTime  = defValueComp.getEnableStartupDefaults()  ? powerupTimeMillis  : 0;    
    
    this.defValueComp = defValueComp;
    this.isPrimary    = isPrimary;
  }
}

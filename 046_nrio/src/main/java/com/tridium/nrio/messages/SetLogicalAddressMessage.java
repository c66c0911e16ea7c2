/*
 * Assigns a logical address to a module picked out by its uid, always sending to the fixed address
 * 188 with type code 2. getByteArray lays out the uid, then the address to set, then optionally
 * the module type, and defers to the superclass encoding. The reply is decoded as a plain
 * NrioMessage.
 */
package com.tridium.nrio.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;

/**
 * Set Logical Address Message.
 * 
 */

public class SetLogicalAddressMessage  extends NrioMessage
  implements NrioMessageConst
{
  protected byte[] uid;          // ncm unique id
  protected int setAddress;      // the logical address to be set
  protected int moduleType;      // ncm type
 
  public byte[] getByteArray()
  {
    NrioOutputStream out = new NrioOutputStream();
    try { out.write(uid, 0, 6); } catch(Exception ex) {}
    out.write(setAddress);
    // The two-argument constructor always sets moduleType to 0, and a moduleType of 0 leaves the
    // field out, so that payload is one write shorter than when a type is given.
    if( moduleType != 0 )
      out.write(moduleType);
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
    uid = new byte[6];
  }

  public SetLogicalAddressMessage()
  {   
    initFields();
  }

  public SetLogicalAddressMessage(int setAddress, byte[] uid)
  {   
    initFields();
    this.address = 188;
    this.type = 2;
    this.status = 0;
    this.uid = uid;
    this.setAddress = setAddress;
    this.moduleType = 0;
  }
  
  public SetLogicalAddressMessage(int setAddress, byte[] uid, int moduleType)
  {
    initFields();
    this.address = 188;
    this.type = 2;
    this.status = 0;
    this.uid = uid;
    this.setAddress = setAddress;
    this.moduleType = moduleType;
  }
}

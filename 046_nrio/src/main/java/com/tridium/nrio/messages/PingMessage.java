/*
 * Builds the ping request for a module identified by uid and module type, and turns the reply into
 * a PingResponse. The constructors set the address, type code 3 and status 0. getByteArray then
 * places the uid and module type in the inherited data field before handing off to the superclass
 * encoding. toResponse decodes the reply, and its logical address is read only when the reply
 * status is 0.
 */
package com.tridium.nrio.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;
import com.tridium.nrio.enums.BNrioDeviceTypeEnum;

import java.io.OutputStream;

/**
 * Ping Message.
 * Ping an ncm.  Anything that answers can be ncm
 */

public class PingMessage extends NrioMessage
  implements NrioMessageConst
{
  protected byte[] uid;   // ncm unique id
  protected int moduleType;   // ncm type
 
  public byte[] getUid() { return uid; }
  public int    getModuleType()     { return moduleType; } 

  public void setUid(byte[] uid) 
    { this.uid = uid; } 
  
  public void setModuleType(int moduleType) 
    { this.moduleType = moduleType; } 
  
  public void write(OutputStream out)
  {
    try
    {
      out.write(getByteArray());
    }
    catch(Exception ex)
    {
    }
  }
  
  /**
   * Rebuilds data from the current uid and moduleType on every call, so setter calls made after
   * construction show up in the next encoding. Only the first six uid bytes are sent.
   */
  public byte[] getByteArray()
  {
    NrioOutputStream out = new NrioOutputStream();
    try { out.write(uid, 0, 6); } catch(Exception ex) {}
    out.write(moduleType);
      data = out.toByteArray();
    return super.getByteArray();
  }
  
  public Message toResponse(ReceivedMessage msg)
  {
    NrioReceivedMessage nrioMsg = (NrioReceivedMessage) msg;
    PingResponse response = new PingResponse();
    response.readResponse(nrioMsg);
    return response;
  } 
  
  private void initFields()
  {
    uid = new byte[6];

 
  }

  public PingMessage()
  {   
    initFields();
  }
  
  public PingMessage(int address, byte[] uid, int moduleType)
  {
    initFields();
    this.address = address;
    this.type = 3;
    this.status = 0;
    this.uid = uid;
    this.moduleType = moduleType;
  }
  public PingMessage(int address, byte[] uid, BNrioDeviceTypeEnum moduleType)
  {
    initFields();
    this.address = address;
    this.type = 3;
    this.status = 0;
    this.uid = uid;
    this.moduleType = moduleType.getRawInt();
  }
}

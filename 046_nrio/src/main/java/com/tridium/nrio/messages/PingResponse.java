package com.tridium.nrio.messages;

/**
 * Ping Response Message.
 * response to ping an ncm.  Anything that answers can be ncm
 */

public class PingResponse extends NrioMessage
  implements NrioMessageConst
{
  protected int logicalAddress;   // new logical address of ncm
  
  public int  getLogicalAddress()   { return logicalAddress; }

  public void setLogicalAddress(int logicalAddress) 
     { this.logicalAddress = logicalAddress; } 
  
  
  public NrioInputStream readResponse(NrioReceivedMessage in)
  {
    NrioInputStream data = super.readResponse(in);
    
    if (status == 0)
    {
      // The new logical address is read only when the reply status is zero; otherwise it keeps its
      // previous value.
      logicalAddress = data.read()& 0xFF;
    }
    return data;
  } 
}

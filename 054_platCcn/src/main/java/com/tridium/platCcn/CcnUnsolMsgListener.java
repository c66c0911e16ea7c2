/*
 * Callback through which received unsolicited messages are handed to observers.
 */
package com.tridium.platCcn;

public interface CcnUnsolMsgListener
{
  public void unsolicitedMessageReceived (CcnUnsolicitedMsg message);
}

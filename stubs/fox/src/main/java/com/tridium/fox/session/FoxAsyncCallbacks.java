// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.session;

import com.tridium.fox.message.FoxMessage;

/**
 * FoxAsyncCallbacks hears that data handed to a circuit to send later has gone out
 * (FoxCircuit.write).
 */
public interface FoxAsyncCallbacks
{
  /** The data went out on the session's circuit (message is null for raw bytes). */
  public void asyncMessageSent(FoxSession session, FoxMessage message);
}

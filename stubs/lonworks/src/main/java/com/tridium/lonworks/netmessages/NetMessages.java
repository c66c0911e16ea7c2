// Stands in for a part this project does not ship (com.tridium.lonworks.netmessages).
package com.tridium.lonworks.netmessages;

import com.tridium.lonworks.loncomm.NAppBuffer;

/**
 * NetMessages handles network messages that reach the local node.
 */
public interface NetMessages
{
  /** Answers and returns true when it handles the message; false leaves it to others. */
  public boolean receiveLonMessage(NAppBuffer buf);
}

// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.comm;

/**
 * IMessageFactory makes the message a received link message holds.
 */
public interface IMessageFactory
{
  public NMessage makeMessage(LinkMessage lm)
    throws Exception;
}

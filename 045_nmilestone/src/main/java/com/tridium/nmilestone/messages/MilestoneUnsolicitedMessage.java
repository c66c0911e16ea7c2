/*
 * Wraps a Milestone reply that makeMessage could not match to a connect or alarms response. The
 * reply stream is only stored in the public field in, and fromInputStream parses nothing.
 */
package com.tridium.nmilestone.messages;

import java.io.InputStream;

public class MilestoneUnsolicitedMessage
  extends MilestoneRsp
{
  //////////////////////////////////////////////////////////////
  // Member variables
  //////////////////////////////////////////////////////////////

  /** The stream of the received message. */
  public InputStream in;

  //////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////

  public MilestoneUnsolicitedMessage()
  {
  }

  public MilestoneUnsolicitedMessage(InputStream in)
  {
    this.in = in;
  }

  //////////////////////////////////////////////////////////////
  // Public methods
  //////////////////////////////////////////////////////////////

  public void fromInputStream(InputStream in)
    throws Exception
  {
    // nothing to parse
  }
     
  /**
   * This override returns false where MilestoneRsp returns true.
   */
  public boolean isResponse()
  {
    return false;
  }
}

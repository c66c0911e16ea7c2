package com.tridium.nmilestone.messages;

import java.io.InputStream;

/**
 * The image server's reply to an alarms request (MilestoneEventRefreshReq reads it).
 */
public class MilestoneEventRefreshAroundRsp
  extends MilestoneRsp
{
  /** The stream of the received reply, from its start. */
  public InputStream in;

  /**
   * in must be marked at the start of the reply. Otherwise reset throws an IOException and so does
   * this constructor.
   */
  public MilestoneEventRefreshAroundRsp(InputStream in)
    throws Exception
  {
    // the message factory read the reply to tell what it is
    in.reset();
    this.in = in;
  }

  public Object getTag()
  {
    return "EventRefresh";
  }

  /**
   * Empty on purpose: MilestoneEventRefreshReq reads the stream itself.
   */
  public void fromInputStream(InputStream in)
    throws Exception
  {
  }
}

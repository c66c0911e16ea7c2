package com.tridium.nmilestone.comm;

import com.tridium.ndriver.comm.LinkMessage;
import com.tridium.ndriver.comm.NComm;
import com.tridium.ndriver.datatypes.BNCommConfig;
import com.tridium.nmilestone.messages.MilestoneMessageFactory;
import com.tridium.nmilestone.messages.MilestoneTcpLinkMessage;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The TCP comm of the Milestone image server protocol: XML method calls, each reply read up to
 * its end (MilestoneTcpLinkMessage) and made a message by MilestoneMessageFactory.
 */
public class BMilestoneTcpCommConfig
  extends BNCommConfig
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMilestoneTcpCommConfig.class);

  protected Object makeComm()
  {
    return new NComm(new MilestoneMessageFactory())
    {
      // Each connection uses the Milestone link message, so that replies are read up to the
      // protocol's end of message.
      protected LinkMessage makeLinkMessage() { return new MilestoneTcpLinkMessage(0); }
    };
  }
}

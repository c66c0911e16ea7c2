/*
 * Supplies a recording server that does no work: polling and pinging do nothing, and it reports
 * neither a poll frequency nor a network type. Everything else comes from the inherited recording
 * server behaviour.
 */
package com.tridium.nvideo.recordingServer;

import javax.baja.driver.util.BPollFrequency;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNullVideoRecordingServer is a VRS that does nothing.
 */
public class BNullVideoRecordingServer
  extends BVideoRecordingServer
{

////////////////////////////////////////////////////////////////
// Definition
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BNullVideoRecordingServer.class);

  @Override
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

  public void doPoll() { }

  public BPollFrequency getPollFrequency()
  {
    // No poll frequency is defined for this server, so null is returned.
    return null;
  }

  public Type getNetworkType()
  {
    return null;
  }

  public void doPing() throws Exception { }
}

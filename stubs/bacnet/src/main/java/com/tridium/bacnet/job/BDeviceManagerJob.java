// Stands in for a part this project does not ship (com.tridium.bacnet.job).
package com.tridium.bacnet.job;

import com.tridium.bacnet.stack.client.BBacnetClientLayer;
import com.tridium.bacnet.stack.server.BBacnetServerLayer;

import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.job.BSimpleJob;
import javax.baja.log.Log;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDeviceManagerJob is a job of a BACnet network's device manager: its run uses the network's
 * client and server.
 */
public abstract class BDeviceManagerJob
  extends BSimpleJob
{
  public BDeviceManagerJob() {}

  public BDeviceManagerJob(BBacnetNetwork network) { this.bacnet = network; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceManagerJob.class);

  protected BBacnetClientLayer client() { return bacnet.getBacnetComm().getClient(); }

  protected BBacnetServerLayer server() { return bacnet.getBacnetComm().getServer(); }

  /** The network; null in a job not made by a network. */
  protected BBacnetNetwork bacnet;

  protected static final Log log = Log.getLog("bacnet.job");
}

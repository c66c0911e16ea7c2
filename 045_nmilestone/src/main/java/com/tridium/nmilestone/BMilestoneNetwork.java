/*
 * Configures a video network for Milestone recorders with a poll scheduler and two communication
 * configurations, one HTTP and one TCP. It names its device folder and device types so that
 * children of the right kinds are created. Callers reach the live communication objects through
 * hcomm and tcpcomm. The license feature it requires depends on whether it sits under a remote
 * video source.
 */
package com.tridium.nmilestone;

import com.tridium.ndriver.comm.NComm;
import com.tridium.ndriver.comm.http.HttpComm;
import com.tridium.ndriver.datatypes.BHttpCommConfig;
import com.tridium.ndriver.poll.BNPollScheduler;
import com.tridium.nmilestone.comm.BMilestoneTcpCommConfig;
import com.tridium.nmilestone.comm.MilestoneHttpListener;
import com.tridium.nvideo.BVideoNetwork;

import javax.baja.license.Feature;
import javax.baja.sys.BComplex;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMilestoneNetwork
   extends BVideoNetwork
{
  public BNPollScheduler getPoll() { return (BNPollScheduler)get(poll); }
  public void setPoll(BNPollScheduler v) { set(poll, v, null); }

  public BHttpCommConfig getHttpDvrConfig() { return (BHttpCommConfig)get(httpDvrConfig); }
  public void setHttpDvrConfig(BHttpCommConfig v) { set(httpDvrConfig, v, null); }

  public BMilestoneTcpCommConfig getTcpDvrConfig() { return (BMilestoneTcpCommConfig)get(tcpDvrConfig); }
  public void setTcpDvrConfig(BMilestoneTcpCommConfig v) { set(tcpDvrConfig, v, null); }

  public Type getType() { return TYPE; }



  public String getNetworkName() { return "milestone"; }

  public Type getDeviceFolderType() { return BMilestoneDeviceFolder.TYPE; }

  public Type getDeviceType() { return BMilestoneDvr.TYPE; }

  public final Feature getLicenseFeature()
  {
    BComplex parent = getParent();
    // The parent is matched by its fully qualified class name. Any other parent, or no parent,
    // falls through to the second feature.
    if (parent != null && parent.getClass().getName().equals("com.tridium.remoteVideo.BRemoteVideoSource"))
    {
      return Sys.getLicenseManager().getFeature("tridium", "remoteVideo");
    }
    else
    {
      return Sys.getLicenseManager().getFeature("tridium", "milestoneVideo");
    }
  }

  /**
   * Returns the comm object that the config built; a comm that is not an HttpComm would throw
   * ClassCastException here.
   */
  public HttpComm hcomm() {return (HttpComm) getHttpDvrConfig().comm(); }
  public NComm tcpcomm() {return (NComm) getTcpDvrConfig().comm(); }


  public static final Property poll = newProperty(0, new BNPollScheduler(), null);
  /**
   * The HTTP config is created with a Milestone listener attached.
   */
  public static final Property httpDvrConfig = newProperty(0, new BHttpCommConfig(new MilestoneHttpListener()), null);
  public static final Property tcpDvrConfig = newProperty(0, new BMilestoneTcpCommConfig(), null);


  public static final Type TYPE = Sys.loadType(BMilestoneNetwork.class);

}

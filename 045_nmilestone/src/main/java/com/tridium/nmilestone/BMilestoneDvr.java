package com.tridium.nmilestone;

import com.tridium.ndriver.comm.NComm;
import com.tridium.ndriver.comm.NMessage;
import com.tridium.ndriver.datatypes.BAddress;
import com.tridium.ndriver.datatypes.BIpAddress;
import com.tridium.ndriver.util.SfUtil;
import com.tridium.nmilestone.datatypes.BMilestoneIpAddress;
import com.tridium.nmilestone.util.BMilestoneImageServerUserNameAndPassword;
import com.tridium.nmilestone.util.MilestoneHttpUtil;
import com.tridium.nvideo.dvr.BVideoDvr;
import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.videoDriver.videoStream.BPlaybackParams;
import com.tridium.videoDriver.videoStream.IVideoDestination;
import com.tridium.videoDriver.videoStream.IVideoSession;
import com.tridium.videoDriver.videoStream.decoder.IVideoDecoder;

import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BFacets;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A Milestone server (its image server engine) recording the cameras under it: it is pinged by
 * reading its system info over HTTP with its credentials, its cameras are discovered from that
 * system info, and the image server protocol's requests go over TCP to the engine's image server
 * port: camera connects, PTZ, presets and alarms on the image server session, recording on the
 * control session.
 */
public class BMilestoneDvr
  extends BVideoDvr
{
  /** The server's address; its system info is read at its HTTP port. */
  public static final Property address = newProperty(0, new BMilestoneIpAddress(), SfUtil.incl("ed"));
  /**
   * These are the credentials that doPing's system info read uses.
   */
  public static final Property credentials = newProperty(0, new BUsernameAndPassword(), SfUtil.incl("ed"));
  /** The host of the image server engine; empty: the server's address. */
  public static final Property milestoneEngineIpAddress = newProperty(0, "", SfUtil.incl("ed.un"));
  /**
   * Default 80; the facets limit the port to 0 to 65535.
   */
  public static final Property milestoneImageServerPort = newProperty(0, 80, SfUtil.incl("ed.un", BFacets.makeInt(0, 65535)));
  public static final Property milestoneCentralCredentials = newProperty(0, new BMilestoneImageServerUserNameAndPassword(), null);
  public static final Property cameras = newProperty(0, new BMilestoneCameraDeviceExt(), null);

  public BUsernameAndPassword getCredentials() { return (BUsernameAndPassword)get(credentials); }
  public void setCredentials(BUsernameAndPassword v) { set(credentials, v, null); }

  public String getMilestoneEngineIpAddress()
  {
    String s = getString(milestoneEngineIpAddress);
    // An empty engine host falls back to the IP of the server's address, so the engine and the
    // HTTP server share a host unless one is set.
    return s.length() > 0 ? s : ((BMilestoneIpAddress)getAddress()).getIpAddress();
  }
  public void setMilestoneEngineIpAddress(String v) { setString(milestoneEngineIpAddress, v, null); }

  public int getMilestoneImageServerPort() { return getInt(milestoneImageServerPort); }
  public void setMilestoneImageServerPort(int v) { setInt(milestoneImageServerPort, v, null); }

  public BMilestoneImageServerUserNameAndPassword getMilestoneCentralCredentials() { return (BMilestoneImageServerUserNameAndPassword)get(milestoneCentralCredentials); }
  public void setMilestoneCentralCredentials(BMilestoneImageServerUserNameAndPassword v) { set(milestoneCentralCredentials, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMilestoneDvr.class);

  public Type getNetworkType() { return BMilestoneNetwork.TYPE; }

  public Type getVideoCameraType() { return BMilestoneCamera.TYPE; }

  /**
   * Each camera gives a single stream.
   */
  public boolean supportsMultistream() { return false; }

  public BMilestoneNetwork getMilestoneNetwork() { return (BMilestoneNetwork)getNetwork(); }

  /** The address the server's system info is read at. */
  public BIpAddress httpAddress() { return ((BMilestoneIpAddress)getAddress()).httpAddress(); }

  /** The address of the image server port of the engine. */
  public BAddress tcpAddress() { return new BIpAddress(getMilestoneEngineIpAddress(), getMilestoneImageServerPort()); }

  /** The image server session: camera connects, PTZ, presets and alarms. */
  public TcpSession getTcpIsSession() { return new TcpSession(tcpAddress()); }

  /** The control session: recording. */
  public TcpSession getTcpCpSession() { return new TcpSession(tcpAddress()); }

  /** Pinged by reading the server's system info, which must list cameras. */
  public void doPing()
  {
    try
    {
      // The status read is only for success or failure: any exception, including a server that
      // lists no cameras, marks the ping failed with its message.
      MilestoneHttpUtil.getDvrStatus(getMilestoneNetwork().hcomm(), httpAddress(), getCredentials());
      pingOk();
    }
    catch (Exception e)
    {
      pingFail(e.getLocalizedMessage());
    }
  }

  /** Streams the camera the parameters name (relative to this DVR). */
  public void streamToDestination(BPlaybackParams params, IVideoDestination destination)
  {
    source(params).streamToDestination(params, destination);
  }

  public void initPlaybackParams(BPlaybackParams params, IVideoSession session)
  {
    source(params).initPlaybackParams(params, session);
  }

  /** The decoder of the camera the parameters name. */
  public IVideoDecoder makeVideoDecoder(BPlaybackParams params)
  {
    return source(params).makeVideoDecoder(params);
  }

  /** The video source the parameters name, relative to this DVR. */
  private BIVideoSource source(BPlaybackParams params)
  {
    // The ord is resolved against this DVR, and anything that is not a video source at it throws.
    Object source = params.getVideoSourceOrd().get(this);
    if (!(source instanceof BIVideoSource)) throw new BajaRuntimeException("No video source at " + params.getVideoSourceOrd());
    return (BIVideoSource)source;
  }

  /**
   * A session of the image server protocol: its messages go over the network's TCP comm to the
   * session's address.
   */
  public class TcpSession
  {
    TcpSession(BAddress address) { this.address = address; }

    public NMessage sendRequest(NMessage req)
      throws Exception
    {
      // The session's address replaces any address the caller set on the message.
      req.setAddress(address);
      // Every session shares the network's one TCP comm.
      return getMilestoneNetwork().tcpcomm().sendRequest(req);
    }

    public void sendMessage(NMessage msg)
      throws Exception
    {
      msg.setAddress(address);
      getMilestoneNetwork().tcpcomm().sendMessage(msg);
    }

    private final BAddress address;
  }
}

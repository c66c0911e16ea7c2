package com.tridium.ddfVideoTest;

import com.tridium.ddf.comm.defaultComm.BDdfCommunicator;
import com.tridium.ddf.comm.defaultComm.BDdfReceiver;
import com.tridium.ddf.comm.defaultComm.BDdfTransmitter;
import com.tridium.ddfHttp.comm.BDdfHttpReceiver;
import com.tridium.ddfRtsp.comm.BIDdfRtspCommunicator;

import javax.baja.security.BPassword;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The communicator of a test camera: RTSP requests over TCP, and the settings of its live stream. */
public class BTestRtspCommunicator
  extends BDdfCommunicator
  implements BIDdfRtspCommunicator
{
  /**
   * Each request gets a new TCP connection to the host and port in the request's own url.
   */
  public static final Property transmitter = newProperty(0, new BTestRtspTransmitter(), null);
  public BDdfTransmitter getTransmitter() { return (BDdfTransmitter)get(transmitter); }
  public void setTransmitter(BDdfTransmitter v) { set(transmitter, v, null); }

  /**
   * The transmitter passes the answer's status line straight to this receiver's receive().
   */
  public static final Property receiver = newProperty(0, new BDdfHttpReceiver(), null);
  public BDdfReceiver getReceiver() { return (BDdfReceiver)get(receiver); }
  public void setReceiver(BDdfReceiver v) { set(receiver, v, null); }

  /**
   * hostName through rtspPassword are the live stream's settings under the RTSP communicator
   * interface. The ping does not use them; its address comes from the camera id.
   */
  public static final Property hostName = newProperty(0, "", null);
  public String getHostName() { return getString(hostName); }
  public void setHostName(String v) { setString(hostName, v, null); }

  public static final Property controlPort = newProperty(0, 0, null);
  public int getControlPort() { return getInt(controlPort); }
  public void setControlPort(int v) { setInt(controlPort, v, null); }

  public static final Property dataPort = newProperty(0, 0, null);
  public int getDataPort() { return getInt(dataPort); }
  public void setDataPort(int v) { setInt(dataPort, v, null); }

  public static final Property useTcpTransport = newProperty(0, false, null);
  public boolean getUseTcpTransport() { return getBoolean(useTcpTransport); }
  public void setUseTcpTransport(boolean v) { setBoolean(useTcpTransport, v, null); }

  public static final Property rtspUsername = newProperty(0, "", null);
  public String getRtspUsername() { return getString(rtspUsername); }
  public void setRtspUsername(String v) { setString(rtspUsername, v, null); }

  public static final Property rtspPassword = newProperty(0, BPassword.make(""), null);
  public BPassword getRtspPassword() { return (BPassword)get(rtspPassword); }
  public void setRtspPassword(BPassword v) { set(rtspPassword, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTestRtspCommunicator.class);
}

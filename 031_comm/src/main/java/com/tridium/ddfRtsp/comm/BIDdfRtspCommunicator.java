/*
 * Declares the connection settings a communicator exposes so an RTSP stream can be opened: whether
 * to use TCP transport, username and password, host name, and separate control and data ports.
 */
package com.tridium.ddfRtsp.comm;

import javax.baja.security.BPassword;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

// Basic Interface for each communicator which supports RTSP stream
public interface BIDdfRtspCommunicator extends BInterface
{
  public boolean getUseTcpTransport();
  
  public String getRtspUsername();
  
  public BPassword getRtspPassword();
  
  public String getHostName();
  
  public int getControlPort();
  
  public int getDataPort();
  
  public Type getType();
  
  public static final Type TYPE = Sys.loadType(BIDdfRtspCommunicator.class);
}

package com.tridium.ddfVideoTest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.comm.defaultComm.BDdfCommunicator;
import com.tridium.ddf.comm.defaultComm.BDdfTransmitter;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Sends an RTSP request to the host and port of its rtsp:// url; the status line of the answer
 * goes to the receiver as a frame.
 */
public class BTestRtspTransmitter
  extends BDdfTransmitter
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTestRtspTransmitter.class);

  public void forceTransmit(BIDdfRequest request)
    throws Exception
  {
    byte[] bytes = request.toByteArray();
    String text = new String(bytes);
    int at = text.indexOf("rtsp://") + 7;
    String[] hostPort = text.substring(at, text.indexOf('/', at)).split(":");
    try (Socket s = new Socket())
    {
      // Connecting waits at most 2000 ms.
      s.connect(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 2000);
      s.getOutputStream().write(bytes);
      InputStream in = s.getInputStream();
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      // Only the status line is read, with CR dropped; the rest of the answer goes when the socket
      // closes. If the stream ends before any byte, the frame is empty.
      for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') line.write(c);
      ((BDdfCommunicator)getDdfCommunicator()).getReceiver().receive(line.toByteArray());
    }
  }
}

// Stands in for a part this project does not ship (the Java communications API, javax.comm).
package javax.comm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SerialPort is an open serial device file: bytes go to and come from the file. The line
 * settings and the control lines are kept as set (a device file has no line to set them on);
 * the status lines read false.
 */
public class SerialPort
  extends CommPort
{
  SerialPort(CommPortIdentifier id, File device)
  {
    this.id = id;
    this.device = device;
  }

  public synchronized InputStream getInputStream() throws IOException
  {
    if (in == null) in = new FileInputStream(device);
    return in;
  }

  public synchronized OutputStream getOutputStream() throws IOException
  {
    if (out == null) out = new FileOutputStream(device, true);
    return out;
  }

  public synchronized void close()
  {
    try { if (in != null) in.close(); if (out != null) out.close(); } catch (IOException e) {}
    in = null;
    out = null;
    id.closed();
  }

  public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity)
    throws UnsupportedCommOperationException
  {
    if (baud <= 0) throw new UnsupportedCommOperationException("Baud rate " + baud);
    this.baud = baud; this.dataBits = dataBits; this.stopBits = stopBits; this.parity = parity;
  }

  public int getBaudRate() { return baud; }
  public int getDataBits() { return dataBits; }
  public int getStopBits() { return stopBits; }
  public int getParity() { return parity; }

  public void setFlowControlMode(int mode) throws UnsupportedCommOperationException { flowControl = mode; }
  public int getFlowControlMode() { return flowControl; }

  public void setDTR(boolean b) { dtr = b; }
  public boolean isDTR() { return dtr; }
  public void setRTS(boolean b) { rts = b; }
  public boolean isRTS() { return rts; }
  public boolean isCTS() { return false; }
  public boolean isDSR() { return false; }
  public boolean isRI() { return false; }
  public boolean isCD() { return false; }

  /**
   * Sends no break here; javax.comm holds the line in break for ms milliseconds.
   */
  public void sendBreak(int ms) {}

  private final CommPortIdentifier id;
  private final File device;
  private InputStream in;
  private OutputStream out;
  private int baud = 9600, dataBits = 8, stopBits = 1, parity = 0, flowControl = 0;
  private boolean dtr, rts;
}

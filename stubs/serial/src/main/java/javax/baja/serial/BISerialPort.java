// Stands in for a part this project does not ship (javax.baja.serial).
package javax.baja.serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BISerialPort is an open serial port, owned by whoever opened it through
 * the serial service until closed: its settings, modem lines, receive
 * threshold and timeout, and its streams.
 */
public interface BISerialPort
  extends BInterface
{
  public void close();
  public String getOsPortName();
  public String getOwner();
  public void sendBreak(int duration);

  public void setFlowControlMode(BSerialFlowControlMode mode) throws UnsupportedOperationException;
  public BSerialFlowControlMode getFlowControlMode();
  public BBaudRate getBaudRate();
  public BSerialDataBits getDataBits();
  public BSerialStopBits getStopBits();
  public BSerialParity getParity();
  public void setSerialPortParams(BBaudRate baudRate, BSerialDataBits dataBits, BSerialStopBits stopBits, BSerialParity parity)
    throws UnsupportedOperationException;

  public void setDTR(boolean state);
  public boolean isDTR();
  public void setRTS(boolean state);
  public boolean isRTS();
  public boolean isCTS();
  public boolean isDSR();
  public boolean isRI();
  public boolean isCD();

  public void enableReceiveThreshold(int frameSize) throws UnsupportedOperationException;
  public void disableReceiveThreshold();
  public boolean isReceiveThresholdEnabled();
  public int getReceiveThreshold() throws UnsupportedOperationException;
  /** Reads wait at most time milliseconds for data. */
  public void enableReceiveTimeout(int time) throws UnsupportedOperationException;
  public void disableReceiveTimeout();
  public boolean isReceiveTimeoutEnabled();
  public int getReceiveTimeout() throws UnsupportedOperationException;

  public InputStream getInputStream() throws IOException;
  public OutputStream getOutputStream() throws IOException;

  public static final Type TYPE = Sys.loadType(BISerialPort.class);
}

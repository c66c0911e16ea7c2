// Stands in for a part this project does not ship (javax.baja.serial).
package javax.baja.serial;

import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPairedSerialPort is the near end of a port pair of BSerialPortPairService,
 * opened by its owner: the line settings are kept as set; there are no modem
 * lines (all read false).
 */
public class BPairedSerialPort
  extends BObject
  implements BISerialPort
{
  BPairedSerialPort(BSerialPortPairService service, String name, String owner, BSerialPortPairService.End end)
  {
    this.service = service;
    this.name = name;
    this.owner = owner;
    this.end = end;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPairedSerialPort.class);

  public void close() { service.release(name); }
  public String getOsPortName() { return name; }
  public String getOwner() { return owner; }
  public void sendBreak(int duration) {}

  public void setFlowControlMode(BSerialFlowControlMode mode) { flow = mode; }
  public BSerialFlowControlMode getFlowControlMode() { return flow; }
  public BBaudRate getBaudRate() { return baud; }
  public BSerialDataBits getDataBits() { return dataBits; }
  public BSerialStopBits getStopBits() { return stopBits; }
  public BSerialParity getParity() { return parity; }
  public void setSerialPortParams(BBaudRate baudRate, BSerialDataBits dataBits, BSerialStopBits stopBits, BSerialParity parity)
  {
    this.baud = baudRate;
    this.dataBits = dataBits;
    this.stopBits = stopBits;
    this.parity = parity;
  }

  public void setDTR(boolean state) {}
  public boolean isDTR() { return false; }
  public void setRTS(boolean state) {}
  public boolean isRTS() { return false; }
  public boolean isCTS() { return false; }
  public boolean isDSR() { return false; }
  public boolean isRI() { return false; }
  public boolean isCD() { return false; }

  public void enableReceiveThreshold(int frameSize) { threshold = frameSize; }
  public void disableReceiveThreshold() { threshold = 0; }
  public boolean isReceiveThresholdEnabled() { return threshold > 0; }
  public int getReceiveThreshold() { return threshold; }
  public void enableReceiveTimeout(int time) { end.setReceiveTimeout(time); }
  public void disableReceiveTimeout() { end.setReceiveTimeout(0); }
  public boolean isReceiveTimeoutEnabled() { return end.getReceiveTimeout() > 0; }
  public int getReceiveTimeout() { return end.getReceiveTimeout(); }

  public InputStream getInputStream() { return end.getInputStream(); }
  public OutputStream getOutputStream() { return end.getOutputStream(); }

  private final BSerialPortPairService service;
  private final String name, owner;
  private final BSerialPortPairService.End end;
  private BSerialFlowControlMode flow = BSerialFlowControlMode.none;
  private BBaudRate baud;
  private BSerialDataBits dataBits;
  private BSerialStopBits stopBits;
  private BSerialParity parity;
  private int threshold;
}

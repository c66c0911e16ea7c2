package com.tridium.platSerial.win32;

import com.tridium.platSerial.BSerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.serial.BBaudRate;
import javax.baja.serial.BSerialBaudRate;
import javax.baja.serial.BSerialDataBits;
import javax.baja.serial.BSerialFlowControlMode;
import javax.baja.serial.BSerialParity;
import javax.baja.serial.BSerialStopBits;
import javax.baja.serial.PortDeniedException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

/**
 * BSerialPortWin32 implementation for Windows (Win32).
 *
 */
public class BSerialPortWin32
  extends BSerialPort
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BSerialPortWin32.class);
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Open port
////////////////////////////////////////////////////////////////

  /**
   * Open the serial port.
   *
   */
  protected void openPort()
    throws PortDeniedException
  {
    try
    {
      // The identifier must be non-null, so the no-args constructor cannot open a port. The wait
      // of 1000 ms is how long the library waits for the current owner to release the port before
      // throwing PortInUseException.
      this.port = (SerialPort) this.identifier.open(getName(), 1000);
    }
    catch (PortInUseException pue)
    {
      // The in-use condition is logged and then rethrown as the framework's denial exception, so
      // callers never see library types.
      log.error(pue.getMessage(), pue);
      throw new PortDeniedException(pue.getMessage());
    }
  }

  /**
   * Close the serial port.
   *
   */
  public void closePort()
  {
    // This requires openPort to have succeeded first, because port is null until then.
    this.port.close();
  }

////////////////////////////////////////////////////////////////
// Operations
////////////////////////////////////////////////////////////////

  /**
   * Enables the receive threshold.  i.e. a read on an InputStream
   * for this port will block until the threshold number of bytes
   * has been received.
   *
   */
  public void enableReceiveThreshold(int thresh)
    throws UnsupportedOperationException
  {
    try
    {
      // Every delegate in this class dereferences port, so these calls are only valid between
      // openPort and closePort.
      this.port.enableReceiveThreshold(thresh);
    }
    catch (UnsupportedCommOperationException e)
    {
      // The checked library exception is converted to an unchecked one so the method keeps the
      // base class signature.
      throw new UnsupportedOperationException(e.getMessage());
    }
  }

  /**
   * Disables the receive threshold.
   *
   */
  public void disableReceiveThreshold()
  {
    this.port.disableReceiveThreshold();
  }

  /**
   * Returns true if receive threshold is enabled.
   *
   */
  public boolean isReceiveThresholdEnabled()
  {
    return this.port.isReceiveThresholdEnabled();
  }

  /**
   * Returns the receive threshold.
   *
   */
  public int getReceiveThreshold()
    throws UnsupportedOperationException
  {
    // The threshold and timeout getters declare an unchecked exception, but they just pass through
    // whatever the library returns.
    return this.port.getReceiveThreshold();
  }

  /**
   * Enables the receive timeout in milliseconds.  i.e. a read on an
   * InputStream for this port will block until the threshold number
   * of bytes has been received or the timeout occurs.
   *
   */
  public void enableReceiveTimeout(int time)
    throws UnsupportedOperationException
  {
    try
    {
      this.port.enableReceiveTimeout(time);
    }
    catch (UnsupportedCommOperationException e)
    {
      // The checked library exception is converted to an unchecked one to match the base class
      // contract.
      throw new UnsupportedOperationException(e.getMessage());
    }
  }

  /**
   * Disables the receive timeout.
   *
   */
  public void disableReceiveTimeout()
  {
    this.port.disableReceiveTimeout();
  }

  /**
   * Returns true if receive timeout is enabled.
   *
   */
  public boolean isReceiveTimeoutEnabled()
  {
    return this.port.isReceiveTimeoutEnabled();
  }

  /**
   * Returns the receive timeout.
   *
   */
  public int getReceiveTimeout()
    throws UnsupportedOperationException
  {
    return this.port.getReceiveTimeout();
  }

  /**
   * Get the InputStream.
   *
   */
  public InputStream getInputStream()
    throws IOException
  {
    return this.port.getInputStream();
  }

  /**
   * Get the OutputStream.
   *
   */
  public OutputStream getOutputStream()
    throws IOException
  {
    return this.port.getOutputStream();
  }

  /**
   * Send a break signal on the line.
   *
   */
  public void sendBreak(int duration)
  {
    this.port.sendBreak(duration);
  }

////////////////////////////////////////////////////////////////
// Settings
////////////////////////////////////////////////////////////////

  /**
   * Set the flow control mode.
   *
   */
  public void setFlowControlMode(BSerialFlowControlMode mode)
    throws UnsupportedOperationException
  {
    try
    {
      // The mode's bit mask is passed straight to the library, so its bits must use the library's
      // flow-control encoding.
      this.port.setFlowControlMode(mode.getValue());
    }
    catch (UnsupportedCommOperationException e)
    {
      throw new UnsupportedOperationException(e.getMessage());
    }
  }

  /**
   * Return the flow control mode;
   *
   */
  public BSerialFlowControlMode getFlowControlMode()
  {
    // The library's bit mask is converted back into the framework enum.
    return BSerialFlowControlMode.make(this.port.getFlowControlMode());
  }

  /**
   * Return the BaudRate enum.
   *
   */
  public BBaudRate getBaudRate()
  {
    // This assumes the library reports the rate in the same form that BSerialBaudRate.make
    // expects.
    return BSerialBaudRate.make(this.port.getBaudRate());
  }

  /**
   * Return the DataBits enum.
   *
   */
  public BSerialDataBits getDataBits()
  {
    return BSerialDataBits.make(this.port.getDataBits());
  }

  /**
   * Return the StopBits enum.
   *
   */
  public BSerialStopBits getStopBits()
  {
    return BSerialStopBits.make(this.port.getStopBits());
  }

  /**
   * Return the BSerialParity enum.
   *
   */
  public BSerialParity getParity()
  {
    return BSerialParity.make(this.port.getParity());
  }

  /**
   * Set the serial port parameters.
   *
   */
  public void setSerialPortParams(BBaudRate baud,
                                  BSerialDataBits data,
                                  BSerialStopBits stop,
                                  BSerialParity parity)
  {
    try
    {
      // The ordinals are passed as the raw library values. This assumes each enum's ordinal equals
      // the numeric value the library expects, for example a baud ordinal that is the rate itself.
      this.port.setSerialPortParams(baud.getOrdinal(),
                                    data.getOrdinal(),
                                    stop.getOrdinal(),
                                    parity.getOrdinal());
    }
    catch (UnsupportedCommOperationException e)
    {
      // An unsupported parameter combination is surfaced as an unchecked exception.
      throw new UnsupportedOperationException(e.getMessage());
    }
  }

  /**
   * Set the data terminal ready (DTR) state.
   *
   */
  public void setDTR(boolean state)
  {
    this.port.setDTR(state);
  }

  /**
   * Return the data terminal ready (DTR) state.
   *
   */
  public boolean isDTR()
  {
    return this.port.isDTR();
  }

  /**
   * Set the request to send (RTS) state.
   *
   */
  public void setRTS(boolean state)
  {
    this.port.setRTS(state);
  }

  /**
   * Return the request to send (RTS) state.
   *
   */
  public boolean isRTS()
  {
    return this.port.isRTS();
  }

  /**
   * Return the clear to send (CTS) state.
   *
   */
  public boolean isCTS()
  {
    return this.port.isCTS();
  }

  /**
   * Return the data set ready (DSR) state.
   *
   */
  public boolean isDSR()
  {
    return this.port.isDSR();
  }

  /**
   * Return the ring indicator (RI) state.
   *
   */
  public boolean isRI()
  {
    return this.port.isRI();
  }

  /**
   * Return the carrier detect (CD) state.
   *
   */
  public boolean isCD()
  {
    return this.port.isCD();
  }

////////////////////////////////////////////////////////////////
// Private fields
////////////////////////////////////////////////////////////////

  private SerialPort            port;
  /**
   * The identifier is set once at construction and is used to open the port on demand.
   */
  private CommPortIdentifier    identifier;

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  /**
   * No args constructor.
   *
   */
  public BSerialPortWin32()
  {
    // This form exists for framework instantiation. Without an identifier the instance cannot open
    // a port.
    this.port = null;
    this.identifier = null;
  }

  /**
   * Constructor.
   *
   */
  public BSerialPortWin32(CommPortIdentifier identifier, int index)
  {
    this.port = null;
    this.identifier = identifier;
    // The raw OS name, for example "COM3", is kept separately from the slot name that the service
    // assigns.
    setOsPortName(identifier.getName());
    // The index matches this port's position in the sorted list built by the platform service.
    setPortIndex(index);
  }
}

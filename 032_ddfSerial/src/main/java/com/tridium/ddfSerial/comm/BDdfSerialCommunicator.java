package com.tridium.ddfSerial.comm;

import com.tridium.ddf.BDdfCommDevice;
import com.tridium.ddf.BDdfCommNetwork;
import com.tridium.ddf.comm.BIDdfCommunicating;
import com.tridium.ddf.comm.defaultComm.BDdfCommunicator;
import com.tridium.ddf.comm.defaultComm.BDdfReceiver;
import com.tridium.ddf.comm.defaultComm.BDdfTransmitter;
import com.tridium.ddfSerial.BDdfSerialNetwork;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.log.Log;
import javax.baja.serial.BISerialHelperParent;
import javax.baja.serial.BISerialPort;
import javax.baja.serial.BISerialService;
import javax.baja.serial.BSerialHelper;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Serial version of the default communicator.
 * <p>
 * This object handles the interaction with the serial port underneath the serial network.
 */
public class BDdfSerialCommunicator
        extends BDdfCommunicator implements BISerialHelperParent
{
  /**
   * Default size in bytes of the BufferedInputStream wrapped around the port input;
   * getSerialRxBufferSize may override it.
   */
  public final static int DEFAULT_SERIAL_RX_BUFFER_SIZE = 4096;

  public BDdfSerialCommunicator()
  {
    // A new communicator starts on COM1; the name "none" is treated by openSerialPort as no port
    // selected.
    getSerialPortParameters().setPortName("COM1");
  }

  protected void serialCommunicatorStarted()
  {
    // Derived classes can override this method
  }

  protected void serialCommunicatorStopped()
  {
    // Derived classes can override this method
  }

  /**
   * Only legal under a BDdfSerialNetwork.
   */
  @Override
  public boolean isParentLegal(BComponent comp)
  {
    // Restricting the parent makes the cast in getDdfSerialNetwork hold for any communicator
    // placed in a legal location.
    return comp instanceof BDdfSerialNetwork;
  }

  /**
   * Remembers the configured port name, then lets the superclass continue.
   */
  @Override
  public void descendantsStarted() throws Exception
  {
    // Captures the port name before startup, so getLog names the log after it and
    // updatePortSettings can compare it with a later name.
    portName = getSerialPortParameters().getPortName();
    super.descendantsStarted();
  }

  /**
   * Disables the communicating parent, closes and reopens the serial port,
   * restarts communication and enables the parent again.
   */
  public void reopenPort()
  {
    // The parent is disabled first so no polling runs while the port is torn down and reopened.
    BIDdfCommunicating comm = getDdfCommunicatingParent();
    if (comm instanceof BDdfCommNetwork)
      ((BDdfCommNetwork) comm).setEnabled(false);
    else if (comm instanceof BDdfCommDevice)
      ((BDdfCommDevice) comm).setEnabled(false);
    // Communication stops before the port closes so the receiver drops its stream before that
    // stream is closed.
    stopCommunicating();
    closeSerialPort();

    try
    {
      // openSerialPort reports most failures through configFail rather than throwing, so this
      // block can finish and re-enable the parent even when the open failed.
      openSerialPort();
      startCommunicating();
      // This runs after the reopen so the log severity follows the new port name before portName
      // is overwritten.
      updatePortSettings();
      if (comm instanceof BDdfCommNetwork)
        ((BDdfCommNetwork) comm).setEnabled(true);
      else if (comm instanceof BDdfCommDevice)
        ((BDdfCommDevice) comm).setEnabled(true);
    }
    catch (Exception e)
    {
      // On failure the parent stays disabled, so the user must re-enable it after correcting the
      // cause.
      getLog().error(DdfSerialDriverCommLexicon.reopenPortException(e));

      // Close the port in case it was opened before the failure, so the
      // next call to openSerialPort() really reopens it
      closeSerialPort();
    }
  }

  /**
   * Opens the serial port, then calls serialCommunicatorStarted().
   */
  @Override
  public final void communicatorStarted()
          throws Exception
  {
    try
    {
      // If serialCommunicatorStarted throws, the port is already open;
      // handleOpenSerialPortException closes it before the exception is rethrown.
      openSerialPort();
      serialCommunicatorStarted();
    }
    catch (Exception e)
    {
      handleOpenSerialPortException(e);
      throw e;
    }
  }

  /**
   * Closes the serial port, then calls serialCommunicatorStopped().
   */
  @Override
  public final void communicatorStopped()
          throws Exception
  {
    // The port is closed before the subclass hook, so overrides of serialCommunicatorStopped must
    // not use the streams.
    closeSerialPort();
    serialCommunicatorStopped();
  }

  /**
   * Get the log object named after my parent and port name.
   */
  public Log getLog()
  {
    // The log name depends on portName, which is null until descendantsStarted runs; before then
    // this gives "<parent>_null".
    return Log.getLog(getParent().getName() + '_' + portName);
  }

  /**
   * Return the parent DdfSerialNetwork of this communicator.
   */
  public BDdfSerialNetwork getDdfSerialNetwork()
  {
    // The cast relies on isParentLegal allowing only BDdfSerialNetwork parents.
    return (BDdfSerialNetwork) getParent();
  }

  /**
   * Get the input stream from the open serial port.  This is called from the serial receiver.
   */
  public InputStream getSerialInputStream()
  {
    // Null until a successful open and again after any close, so readers must take it after the
    // port has opened.
    return serialIn;
  }

  /**
   * Get the output stream to the open serial port.  This is called from the serial transmitter.
   */
  public OutputStream getSerialOutputStream()
  {
    return serialOut;
  }

  // ------------------------------------------------------------------------
  // Private Helpers
  // ------------------------------------------------------------------------

  /**
   * Reports a successful port open on the device or network, or logs it otherwise.
   */
  private final void _configOk(BComplex pathParent)
  {
    // Devices and networks get a status update; any other communicating parent only gets a log
    // entry.
    if (pathParent instanceof BDevice)
      ((BDevice) pathParent).configOk();
    else if (pathParent instanceof BDeviceNetwork)
      ((BDeviceNetwork) pathParent).configOk();
    else
      getLog().message(DdfSerialDriverCommLexicon.LEX.getText("OpenSerialPortSuccess"));
  }

  /**
   * Reports a configuration failure on the device or network, or logs it otherwise.
   */
  private final void _configFail(BComplex pathParent, String reason)
  {

    if (pathParent instanceof BDevice)
      ((BDevice) pathParent).configFail(reason);
    else if (pathParent instanceof BDeviceNetwork)
      ((BDeviceNetwork) pathParent).configFail(reason);
    else
      getLog().error(reason);
  }

  /**
   * Size of the buffer on the serial input stream.  Derived drivers may override this
   * to use a smaller input buffer.
   */
  protected int getSerialRxBufferSize()
  {
    // Example: with the default, reads from the port are buffered 4096 bytes at a time.
    return DEFAULT_SERIAL_RX_BUFFER_SIZE;
  }

  /**
   * Open the serial port after resolving the nearest BIDdfCommunicating ancestor.
   */
  protected void openSerialPort()
          throws Exception
  {
    // Walks up to the nearest BIDdfCommunicating ancestor, whose name is passed to open() and
    // whose status receives config results.
    BComplex pathParent = getParent();
    while (pathParent != null &&
            !(pathParent instanceof BIDdfCommunicating))
    {
      pathParent = pathParent.getParent();
    }
    // With no such ancestor, nothing opens and serialIn and serialOut are left as they were.
    if (pathParent == null)
    {
      getLog().error(DdfSerialDriverCommLexicon.LEX.getText("SerialCommunicatorNotUnderBIDdfCommunicating",
                                                            new Object[]{getSlotPath()}));
    }
    else if (getSerialPortParameters().getPortName().equals("none"))
    {
      // The literal "none" means no port selected; this is reported as a configuration failure,
      // not as an exception.
      _configFail(pathParent, DdfSerialDriverCommLexicon.noPortSelected);
    }
    else
    {
      try
      {
        BISerialService service = (BISerialService) Sys.getService(BISerialService.TYPE);
        // If open() throws, serialPort may still hold an earlier port, and the catch block closes
        // it.
        serialPort = getSerialPortParameters().open(pathParent.getName());
        // enable the receive timeout
        serialPort.enableReceiveTimeout(service.getMinTimeout());
        serialIn = new BufferedInputStream(serialPort.getInputStream(), getSerialRxBufferSize());
        serialOut = serialPort.getOutputStream();
        // The ancestor lookup is repeated here, although pathParent still points to the ancestor
        // found above.
        pathParent = getParent();
        while (pathParent != null &&
                !(pathParent instanceof BIDdfCommunicating))
        {
          pathParent = pathParent.getParent();
        }
        _configOk(pathParent);
      }
      catch (Exception e)
      {
        // Failures are reported rather than rethrown, so callers see a normal return with null
        // streams.
        _configFail(pathParent, DdfSerialDriverCommLexicon.errorOpeningSerialPort(e));
        serialIn = null;
        serialOut = null;
        if (serialPort != null)
        {
          try
          {
            serialPort.close();
          }
          finally
          {
            serialPort = null;
          }
        }

      }
    }
  }

  /**
   * Called when communicatorStarted() fails.  The default behavior is to
   * log the exception and close the serial port.
   */
  protected void handleOpenSerialPortException(Exception e)
  {
    // Runs only on the startup path; reopenPort logs its own error and closes the port itself.
    getLog().error(DdfSerialDriverCommLexicon.errorOpeningSerialPort(e));
    closeSerialPort();
  }

  /**
   * Close the serial input stream, logging any failure.
   */
  protected void closeSerialInputStream()
  {
    // Neither field is reset here; closeSerialPort does that.
    if (serialIn != null)
    {
      try
      {
        serialIn.close();
      }
      catch (Exception e)
      {
        getLog().error(DdfSerialDriverCommLexicon.unableToCloseSerialInputStream, e);
      }
    }
  }

  /**
   * Close the serial output stream, logging any failure.
   */
  protected void closeSerialOutputStream()
  {
    if (serialOut != null)
    {
      try
      {
        serialOut.close();
      }
      catch (Exception e)
      {
        getLog().error(DdfSerialDriverCommLexicon.unableToCloseSerialOutputStream, e);
      }
    }
  }

  /**
   * Close the serial port.
   */
  protected void closeSerialPort()
  {
    // Only the port is closed; the streams are dropped without closing.
    if (serialPort != null)
    {
      serialPort.close();
    }
    serialPort = null;
    serialIn = null;
    serialOut = null;
  }

  /**
   * Private method implementing rename log requirements when port name changes.
   */
  private final void updatePortSettings()
  {
    // Give the new port name log the severity level of the old port name log.
    String newName = getSerialPortParameters().getPortName();
    // When portName is null (descendantsStarted has not run), nothing is copied and portName stays
    // null.
    if (portName != null)
    {
      String oldName = portName;
      if (!oldName.equals(newName))
      {
        Log oldLog = Log.getLog(getParent().getName() + '_' + oldName);
        if (oldLog != null)
        {
          Log newLog = Log.getLog(getParent().getName() + '_' + newName);
          if (newLog != null)
          {
            // Only reset newLog severity level if the oldLog severity level is less
            if (newLog.getSeverity() > oldLog.getSeverity())
              newLog.setSeverity(oldLog.getSeverity());
          }
        }
      }
      portName = newName;
    }
  }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  ////////////////////////////////////////////////////////////////
// Property "serialPortParameters"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code serialPortParameters} property.
   *
   * @see #getSerialPortParameters
   * @see #setSerialPortParameters
   */
public static final Property serialPortParameters = newProperty(0, new BSerialHelper(), null);
  /**
   * Get the {@code serialPortParameters} property.
   *
   * @see #serialPortParameters
   */
public BSerialHelper getSerialPortParameters()
  {
    return (BSerialHelper) get(serialPortParameters);
  }

  /**
   * Set the {@code serialPortParameters} property.
   *
   * @see #serialPortParameters
   */
public void setSerialPortParameters(BSerialHelper v)
  {
    set(serialPortParameters, v, null);
  }

////////////////////////////////////////////////////////////////
// Property "transmitter"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code transmitter} property.
   *
   * @see #getTransmitter
   * @see #setTransmitter
   */
public static final Property transmitter = newProperty(0, new BDdfSerialTransmitter(), null);

  /**
   * Get the {@code transmitter} property.
   *
   * @see #transmitter
   */
public BDdfTransmitter getTransmitter()
  {
    return (BDdfTransmitter) get(transmitter);
  }

  /**
   * Set the {@code transmitter} property.
   *
   * @see #transmitter
   */
public void setTransmitter(BDdfTransmitter v)
  {
    set(transmitter, v, null);
  }

////////////////////////////////////////////////////////////////
// Property "receiver"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code receiver} property.
   *
   * @see #getReceiver
   * @see #setReceiver
   */
public static final Property receiver = newProperty(0, new BDdfSerialNullReceiver(), null);

  /**
   * Get the {@code receiver} property.
   *
   * @see #receiver
   */
public BDdfReceiver getReceiver()
  {
    return (BDdfReceiver) get(receiver);
  }

  /**
   * Set the {@code receiver} property.
   *
   * @see #receiver
   */
public void setReceiver(BDdfReceiver v)
  {
    set(receiver, v, null);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() 
  { 
    return TYPE; 
  }

  public static final Type TYPE = Sys.loadType(BDdfSerialCommunicator.class);

  /*---------------------------------------------------------------------------
   * Fields
   *---------------------------------------------------------------------------*/

  protected BISerialPort serialPort;
  /**
   * Buffered wrapper over the port input, replaced on each open and set to null on each close.
   */
  protected InputStream serialIn;
  protected OutputStream serialOut;
  /**
   * The port name last recorded, used to build the log name and to detect a port change on reopen.
   */
  private String portName;

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/
}

/*
 * Client-facing handle returned by the service's openPort. It wraps one BSerialPort and forwards
 * every BISerialPort call to it. Each call first runs validatePort, which throws
 * PortClosedException once the wrapped reference is null. close forwards to the port's close,
 * which releases the lock and closes the hardware, and then drops the reference. After that, every
 * call on this handle fails, while the port itself can be opened again through the service. A
 * handle built with the no-argument constructor starts out closed.
 */
package com.tridium.platSerial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.serial.BBaudRate;
import javax.baja.serial.BISerialPort;
import javax.baja.serial.BSerialDataBits;
import javax.baja.serial.BSerialFlowControlMode;
import javax.baja.serial.BSerialParity;
import javax.baja.serial.BSerialStopBits;
import javax.baja.serial.PortClosedException;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSerialPortHandle extends BObject implements BISerialPort {
    public static final Type TYPE = Sys.loadType(BSerialPortHandle.class);

    /**
     * A null value means this handle is closed; validatePort treats it that way.
     */
    private BSerialPort port;

    private final void initFields () {port = null;}
    public BSerialPortHandle () {initFields();}
    /**
     * Does not check its argument; passing null yields a handle that is already closed.
     */
    public BSerialPortHandle (BSerialPort port) {
        initFields();
        this.port = port;
    }

    public Type getType() {return BSerialPortHandle.TYPE;}

    /**
     * PortClosedException is thrown from methods that declare no checked exceptions, so it is
     * unchecked and reaches callers without a throws clause.
     */
    private final void validatePort () { if (port == null) throw new PortClosedException(); }

    /**
     * A second close on the same handle throws PortClosedException instead of doing nothing. The
     * reference is cleared even when the port logged a failure inside its own close.
     */
    public void close () {
        validatePort();
        port.close();
        port = null;
    }

    public String getOsPortName () { validatePort(); return port.getOsPortName(); }

    public String getOwner () { validatePort(); return port.getOwner(); }

    public void sendBreak(int duration) { validatePort(); port.sendBreak(duration); }

    /**
     * UnsupportedOperationException from the platform port passes through unchanged when it cannot
     * apply a mode.
     */
    public void setFlowControlMode(BSerialFlowControlMode flowCtrl)
            throws UnsupportedOperationException { validatePort(); port.setFlowControlMode(flowCtrl); }

    public BSerialFlowControlMode getFlowControlMode() { validatePort(); return port.getFlowControlMode(); }

    public BBaudRate getBaudRate() { validatePort(); return port.getBaudRate(); }

    public BSerialDataBits getDataBits() { validatePort(); return port.getDataBits(); }

    public BSerialStopBits getStopBits() { validatePort(); return port.getStopBits(); }

    public BSerialParity getParity() { validatePort(); return port.getParity(); }

    /**
     * Passes all four line settings in one call, so the port applies them together rather than one
     * at a time.
     */
    public void setSerialPortParams(BBaudRate baudRate, BSerialDataBits dataBits,
            BSerialStopBits stopBits, BSerialParity parity) throws UnsupportedOperationException {
        validatePort();
        port.setSerialPortParams(baudRate, dataBits, stopBits, parity);
    }

    public void setDTR(boolean state) { validatePort(); port.setDTR(state); }

    public boolean isDTR() { validatePort(); return port.isDTR(); }

    public void setRTS(boolean state) { validatePort(); port.setRTS(state); }

    public boolean isRTS() { validatePort(); return port.isRTS(); }

    public boolean isCTS() { validatePort(); return port.isCTS(); }

    public boolean isDSR() { validatePort(); return port.isDSR(); }

    public boolean isRI() { validatePort(); return port.isRI(); }

    public boolean isCD() { validatePort(); return port.isCD(); }

    /**
     * The frame size is forwarded unchecked; any range rules belong to the platform port.
     */
    public void enableReceiveThreshold(int frameSize) throws UnsupportedOperationException {
        validatePort();
        port.enableReceiveThreshold(frameSize);
    }

    public void disableReceiveThreshold() { validatePort(); port.disableReceiveThreshold(); }

    public boolean isReceiveThresholdEnabled() { validatePort(); return port.isReceiveThresholdEnabled(); }

    public int getReceiveThreshold() throws UnsupportedOperationException {
        validatePort();
        return port.getReceiveThreshold();
    }

    /**
     * The time value is forwarded unchanged; its unit and limits are set by the platform port.
     */
    public void enableReceiveTimeout(int time) throws UnsupportedOperationException {
        validatePort();
        port.enableReceiveTimeout(time);
    }

    public void disableReceiveTimeout() { validatePort(); port.disableReceiveTimeout(); }

    public boolean isReceiveTimeoutEnabled() { validatePort(); return port.isReceiveTimeoutEnabled(); }

    public int getReceiveTimeout() throws UnsupportedOperationException {
        validatePort();
        return port.getReceiveTimeout();
    }

    //////////////////////////////////////////////////////////////////////////
    // Streams
    //////////////////////////////////////////////////////////////////////////

    public InputStream getInputStream() throws IOException { validatePort(); return port.getInputStream(); }

    /**
     * Validation only guards obtaining the stream. The stream object comes directly from the port.
     */
    public OutputStream getOutputStream() throws IOException { validatePort(); return port.getOutputStream(); }
}

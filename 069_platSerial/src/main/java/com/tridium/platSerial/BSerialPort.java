/*
 * Abstract serial port component. A platform subclass supplies the hardware work: line settings,
 * modem signals, receive threshold and timeout, streams, and opening and closing. This base class
 * manages exclusive ownership. The owner property reads "none" while the port is free. lock stores
 * the caller's name and sets the locked flag, unlock clears both, and close unlocks before calling
 * closePort. lock and unlock are synchronized on the port, so concurrent lock calls run one at a
 * time and only the first can find the owner still "none".
 */
package com.tridium.platSerial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.log.Log;
import javax.baja.serial.BBaudRate;
import javax.baja.serial.BSerialDataBits;
import javax.baja.serial.BSerialFlowControlMode;
import javax.baja.serial.BSerialParity;
import javax.baja.serial.BSerialStopBits;
import javax.baja.serial.PortDeniedException;
import javax.baja.serial.PortNotFoundException;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This is the root serial port object.
 */
public abstract class BSerialPort extends BComponent {

    /**
     * Runs from the constructor. A new port starts with locked false, so calling unlock before any
     * lock throws PortDeniedException.
     */
    private final void initFields () { locked = false; }

    public String getOwner () { return getString(owner); }
    public void setOwner (String v) { setString(owner, v, null); }
    /**
     * The default "none" is the free-port sentinel that lock compares against and unlock writes
     * back.
     */
    public static final Property owner = newProperty(3, "none", null);

    public String getOsPortName () { return getString(osPortName); }
    public void setOsPortName (String v) { setString(osPortName, v, null); }
    public static final Property osPortName = newProperty(3, "", null);

    public int getPortIndex () { return getInt(portIndex); }
    public void setPortIndex (int v) { setInt(portIndex, v, null); }
    /**
     * Defaults to -1 until a subclass or configuration assigns an index.
     */
    public static final Property portIndex = newProperty(3, -1, null);

    ////////////////////////////////////////////////////////////////
    // BObject
    ////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BSerialPort.class);

    /**
     * Close this port.
     */
    public void close() {
        // The order matters. If unlock throws because the locked flag is false, closePort is
        // skipped.
        try {
            unlock();
            closePort();
        }
        catch (Exception e) {
            // Errors from either step are only logged, so callers of close never see an exception.
            log.error(e.getMessage(),e);
        }
    }

    /**
     * Calls the checkOwner hook first; it is empty here and a subclass may override it. Example:
     * lock("driverA") on a free port sets the owner to "driverA". A later lock("driverB") throws
     * "<name> is already owned by driverA" until unlock resets the owner to "none".
     */
    public synchronized void lock (String owner) throws PortNotFoundException, PortDeniedException {
        checkOwner();
        if (getOwner().equals("none")) {
            // lock the port
            // this member variable is used to know if we have locked the port
            //  even if if we are not the owner
            locked = true;
            setOwner(owner);
        }
        else {
            throw new PortDeniedException(getName() + " is already owned by " + getOwner());
        }
    }

    /**
     * Checks only the locked flag, not which owner is releasing. Any code holding this object can
     * free the port, and the owner goes back to "none".
     */
    public synchronized void unlock () throws PortDeniedException {
        if (!locked) throw new PortDeniedException(getName() + " does not have the port lock");
        setOwner("none");
        locked = false;
    }


    public abstract void sendBreak(int duration);

    public abstract void setFlowControlMode(BSerialFlowControlMode flowCtrl)
            throws UnsupportedOperationException;

    public abstract BSerialFlowControlMode getFlowControlMode();

    public abstract BBaudRate getBaudRate();

    public abstract BSerialDataBits getDataBits();

    public abstract BSerialStopBits getStopBits();

    public abstract BSerialParity getParity();

    public abstract void setSerialPortParams(BBaudRate baudRate, BSerialDataBits dataBits,
            BSerialStopBits stopBits, BSerialParity parity) throws UnsupportedOperationException;

    public abstract void setDTR(boolean state);

    public abstract boolean isDTR();

    public abstract void setRTS(boolean state);

    public abstract boolean isRTS();

    public abstract boolean isCTS();

    public abstract boolean isDSR();

    public abstract boolean isRI();

    public abstract boolean isCD();

    public abstract void enableReceiveThreshold(int frameSize) throws UnsupportedOperationException;

    public abstract void disableReceiveThreshold();

    public abstract boolean isReceiveThresholdEnabled();

    public abstract int getReceiveThreshold() throws UnsupportedOperationException;

    public abstract void enableReceiveTimeout(int time) throws UnsupportedOperationException;

    public abstract void disableReceiveTimeout();

    public abstract boolean isReceiveTimeoutEnabled();

    public abstract int getReceiveTimeout() throws UnsupportedOperationException;

    //////////////////////////////////////////////////////////////////////////
    // Package Interface
    //////////////////////////////////////////////////////////////////////////

    /**
     * Open this port.
     */
    protected abstract void openPort() throws PortDeniedException;

    /**
     * Close this port
     */
    protected abstract void closePort();

    //////////////////////////////////////////////////////////////////////////
    // Security Methods
    //////////////////////////////////////////////////////////////////////////

    public synchronized void checkOwner() { }

    //////////////////////////////////////////////////////////////////////////
    // Streams
    //////////////////////////////////////////////////////////////////////////

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    /**
     * Shares the "plat.serial" log name with the platform service.
     */
    public static Log log = Log.getLog("plat.serial");

// constructor
    public BSerialPort() {
        initFields();
    }

    /**
     * Set to true only by lock and to false only by unlock. close relies on it through unlock.
     */
    protected boolean locked;
}

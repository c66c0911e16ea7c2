/*
 * Platform service that keeps serial ports as named child components and hands out exclusive
 * access to them. loadPlatformServiceProperties fills the name array from the subclass's
 * loadPortIdentifiers, and getPortNames returns that array. openPort checks the serial license
 * once, finds the child port by name, locks it for the caller, opens the hardware and wraps the
 * port in a BSerialPortHandle. If opening fails, it releases the lock again. CommPortComparator
 * uses the portNamePrefix property to sort names such as COM2 before COM10.
 */
package com.tridium.platSerial;

import com.tridium.platform.BPlatformService;

import java.util.Comparator;

import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.log.Log;
import javax.baja.serial.BISerialPort;
import javax.baja.serial.BISerialService;
import javax.baja.serial.PortDeniedException;
import javax.baja.serial.PortNotFoundException;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The serial port subsystem for a platform. All shared serial port
 * platform capabilities should reside in this class.
 */
public abstract class BSerialPortPlatformService
    extends BPlatformService implements BISerialService
{

    /**
     * Runs from the constructor. The names array stays null until loadPlatformServiceProperties
     * runs, and the license has not been checked yet.
     */
    private final void initFields ()
    {
        initComplete = false;
        names = null;
        licenseChecked = false;
        licenseOk = false;
    }

    public int getMinTimeout () {return getInt(minTimeout);}

    public void setMinTimeout (int v) {setInt(minTimeout, v, null);}

    /**
     * Defaults to 10.
     */
    public static final Property minTimeout = newProperty(3, 10, null);

    public String getPortNamePrefix () {return getString(portNamePrefix);}

    public void setPortNamePrefix (String v) {setString(portNamePrefix, v, null);}

    /**
     * Defaults to "COM". CommPortComparator reads this property on every compare, so changing it
     * changes the sort order.
     */
    public static final Property portNamePrefix = newProperty(3, "COM", null);

    public int getPortNameBase () {return getInt(portNameBase);}

    public void setPortNameBase (int v) {setInt(portNameBase, v, null);}

    public static final Property portNameBase = newProperty(3, 1, null);

    /**
     * Runs doTestCommDriver through the action framework; the integer argument is not used.
     */
    public void testCommDriver (BInteger value) {invoke(testCommDriver, value, null);}

    public static final Action testCommDriver = newAction(0, BInteger.make(0), null);


    ////////////////////////////////////////////////////////////////
    // BObject
    ////////////////////////////////////////////////////////////////

    public Type getType () {return TYPE;}

    public static final Type TYPE = Sys.loadType(BSerialPortPlatformService.class);

    public BIcon getIcon () {return icon;}

    private static final BIcon icon = BIcon.std("serialPort.png");

    public static Log log = Log.getLog("plat.serial");

    ////////////////////////////////////////////////////////////////////////
    // BPlatformService
    ////////////////////////////////////////////////////////////////////////

    /**
     * Loads the available port names.
     */
    public void loadPlatformServiceProperties () {
        // Checked exceptions from the subclass are wrapped in BajaRuntimeException because this
        // method declares none. Runtime exceptions are rethrown as they are, so they are not
        // wrapped twice.
        try {
            names = loadPortIdentifiers();
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new BajaRuntimeException(e);
        }
    }

    protected abstract String[] loadPortIdentifiers()  throws Exception;

  ////////////////////////////////////////////////////////////////////////
  // Service Interface
  ////////////////////////////////////////////////////////////////////////

    public BISerialPort openPort(String portName, String owner) throws PortNotFoundException, PortDeniedException
    {
        {
        // licenseChecked is set before feature.check() runs. If the check throws, licenseOk stays
        // false, and every later open throws FeatureNotLicensedException without checking again. A
        // null feature counts as licensed.
        if (!licenseChecked)
        {
            licenseChecked = true;
            Feature feature = Sys.getLicenseManager().getFeature("tridium", "serial");
            if (feature != null)
                feature.check();
            licenseOk = true;
        }
        if (!licenseOk)
            throw new FeatureNotLicensedException("serial");
        }
        // Looks up the child slot named portName. A child that is not a BSerialPort fails the cast
        // with ClassCastException.
        BSerialPort port = (BSerialPort)get(portName);
        if (port == null) {
            throw new PortNotFoundException(portName + " is not a valid port");
    }
        // Locks before opening, so a second caller is refused before the hardware is touched. If
        // lock throws, nothing needs undoing.
        port.lock(owner);
        // Only PortDeniedException and runtime exceptions release the lock; each is rethrown after
        // the unlock.
        try {
            port.openPort();
            return new BSerialPortHandle(port);
        }
        catch (PortDeniedException e) {
            port.unlock();
            throw e;
        }
        catch (RuntimeException e) {
            port.unlock();
            throw e;
        }
    }

    /**
     * Returns the internal array itself, or null if it has not been loaded.
     */
    public String[] getPortNames() {
        return names;
    }

    /**
     * Runs the port's checkOwner hook before reporting its owner. A free port reports "none".
     */
    public String getCurrentOwner(String portName) throws PortNotFoundException {
        BSerialPort port = (BSerialPort)get(portName);
        if (port == null) throw new PortNotFoundException(portName + " is not a valid port");
        port.checkOwner();
        return port.getOwner();
    }

    /**
     * Closes the child named "COM1". Any Throwable, including a missing port, is caught and
     * logged, so the action never fails.
     */
    public void doTestCommDriver (BInteger ignore)
    {
        try
        {
            log.trace("doTestCommDriver [start]");
            // for now just try to close COM1
            BSerialPort port = (BSerialPort)get("COM1");
            port.close();
            log.trace("doTestCommDriver [end]");
        }
        catch(Throwable e)
        {
            log.error("Exception caught", e);
        }
    }


  ////////////////////////////////////////////////////////////////////////
  // Common
  ////////////////////////////////////////////////////////////////////////

    // orders port names numerically when both start with the port name prefix
    protected class CommPortComparator implements Comparator
    {
        /**
         * Both constructors ignore their arguments. As a non-static inner class, the comparator
         * reads the prefix from the service instance that created it.
         */
        public CommPortComparator() {}

        /** The comparator of the given service's port names (the service it is made in). */
        public CommPortComparator(BSerialPortPlatformService service) {}

        /**
         * Example with prefix "COM": for "COM2" and "COM10", len is 3, which parses to 2 and 10
         * and returns -1, while plain string order would put COM10 first. A prefixed name with a
         * non-numeric suffix throws NumberFormatException. Any pair where either name lacks the
         * prefix falls back to String.compareTo.
         */
        public int compare(Object o1, Object o2)
        {
            String p1 = (String)o1;
            String p2 = (String)o2;
            if (p1.indexOf(getPortNamePrefix()) == 0 && p2.indexOf(getPortNamePrefix()) == 0)
            {
                int len = getPortNamePrefix().length();
                int num1 = Integer.parseInt(p1.substring(len));
                int num2 = Integer.parseInt(p2.substring(len));

                if(num1 < num2) return -1;
                else if(num1 == num2) return 0;
                else return 1;
            }
            else return p1.compareTo(p2);
        }
    }

// constructor
    public BSerialPortPlatformService()
    {
        initFields();
        // The description text comes from the lexicon key SerialPortPlatformService.description
        // when the service is built.
        setPlatformServiceDescription(getLexicon().getText("SerialPortPlatformService.description"));
    }

    /**
     * Reports both its own type and the BISerialService interface type as service types.
     */
    public Type[] getServiceTypes () {return new Type[] { TYPE, BISerialService.TYPE };}

    boolean initComplete;

    String[] names;
    boolean licenseChecked;
    boolean licenseOk;
}

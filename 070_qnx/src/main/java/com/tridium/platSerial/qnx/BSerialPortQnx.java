/*
 * Drives a serial port through native calls on an integer descriptor, and keeps a record of who
 * owns the port in a small owner file. openPort stores the descriptor that open0 returns, and
 * every line, parameter and stream operation passes it back to a native method. When the
 * descriptor is zero or less, most of these return quietly or return false, while the stream
 * getters throw. lock, unlock, initOwner and checkOwner each build the same owner-file path from
 * the OS port name and port index, then read, write or delete that file to set the owner and
 * locked state. The two-argument constructor loads the native library and reads any owner file
 * already present.
 */
package com.tridium.platSerial.qnx;

import com.tridium.platSerial.BSerialPort;
import com.tridium.platform.NativePlatformLibraryTridium;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
import javax.baja.serial.PortNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSerialPortQnx extends BSerialPort
{
	/**
	 * Output stream bound to the enclosing port. Closing it only sets its own flag and leaves the
	 * descriptor open, so other streams from getOutputStream keep working.
	 */
	class SerialOutputStream
	    extends OutputStream
	{
		boolean closed;
		final BSerialPortQnx port;

		public void write(int b)
		    throws IOException
		{
			if(closed) {
				throw new IOException("Output stream has been closed.");
			} else {
				port.write0(port.fd, b);
				return;
			}
		}

		public void write(byte abyte0[])
		    throws IOException
		{
			write(abyte0, 0, abyte0.length);
		}

		/**
		 * Only the sum of offset and length is checked against the array: offset 4 with length 8
		 * on a 10-byte array gives 12 > 10, which throws before any native write.
		 */
		public void write(byte abyte0[], int i, int j)
		    throws IOException
		{
			if(closed) {
				throw new IOException("Output stream has been closed.");
			}
			if(j + i > abyte0.length) {
				throw new IOException((new StringBuffer()).append("write length(").append(j).append(") + offset(").append(i).append(") exceeds array length(").append(abyte0.length).append(')').toString());
			} else {
				port.write0(port.fd, abyte0, i, j);
				return;
			}
		}

		public void flush()
		    throws IOException
		{
			if(closed) {
				throw new IOException("Output stream has been closed.");
			} else {
				port.flush0(port.fd);
				return;
			}
		}

		public void close()
		    throws IOException
		{
			closed = true;
		}

		private final void init()
		{
			closed = false;
		}

		SerialOutputStream()
		{
			port = BSerialPortQnx.this;
			init();
		}
	}

	/**
	 * Input counterpart. Each read takes the port's timeout and threshold fields at call time, so
	 * changing them also affects streams already handed out.
	 */
	class SerialInputStream
	    extends InputStream
	{
		boolean closed;
		final BSerialPortQnx port;

		public int available()
		    throws IOException
		{
			if(closed)
				throw new IOException("Input stream has been closed.");
			// A negative count from the native call is treated as an error rather than returned.
			int i = port.available0(port.fd);
			if(i < 0)
				throw new IOException("Unable to read available bytes");
			else
				return i;
		}

		/**
		 * A single-byte read passes only the timeout, not the threshold.
		 */
		public int read()
		    throws IOException
		{
			if(closed)
				throw new IOException("Input stream has been closed.");
			else
				return port.read0(port.fd, port.rcvTimeout);
		}

		public int read(byte abyte0[])
		    throws IOException
		{
			return read(abyte0, 0, abyte0.length);
		}

		public int read(byte abyte0[], int i, int j)
		    throws IOException
		{
			if(closed)
				throw new IOException("Input stream has been closed.");
			if(i + j > abyte0.length) {
				throw new IOException((new StringBuffer()).append("read length(").append(j).append(") + offset(").append(i).append(") exceeds array length(").append(abyte0.length).append(')').toString());
			} else {
				// A bulk read passes both the timeout and the threshold, each -1 when disabled,
				// and returns whatever the native read reports.
				return port.read0(port.fd, port.rcvTimeout, port.rcvThreshold, abyte0, i, j);
			}
		}

		public void close()
		    throws IOException
		{
			closed = true;
		}

		private final void init()
		{
			closed = false;
		}

		SerialInputStream()
		{
			port = BSerialPortQnx.this;
			init();
		}
	}

	public static final Type TYPE;
	private static String STATION_PREFIX;
	/**
	 * Native descriptor: 0 means not open, and closePort sets it back to 0. Any value <= 0 is
	 * treated as unusable by the guards below.
	 */
	private int fd;
	private BBaudRate baudrate;
	private BSerialDataBits databits;
	private BSerialStopBits stopbits;
	private BSerialParity parity;
	private BSerialFlowControlMode flowControl;
	/**
	 * For both the threshold and the timeout, -1 means disabled; the values are handed unchanged
	 * to the native reads.
	 */
	private int rcvThreshold;
	private int rcvTimeout;
	
	public Type getType()
	{
		return TYPE;
	}

    public synchronized void lock(String stationName)
        throws PortNotFoundException, PortDeniedException
    {
		// Reloads the owner from the owner file first, so a port claimed by another process is
		// seen here. checkOwner stores the raw file contents, so a file written by lock holds the
		// prefix plus a name and never equals "none"; a second lock is therefore denied, even for
		// the same station.
		checkOwner();
		if(getOwner().equals("none"))
		{
			setOwner(stationName);
			locked = true;
		} else
		{
			throw new PortDeniedException(getName() + " is already owned by " + getOwner());
		}
		String ownerFileName;
		// Ports whose OS name contains "gprs" use a separate file name: port index 2 maps to
		// /dev/shmem/ser2.owner, or to /dev/shmem/sergprs2.owner for a gprs port.
		if(getOsPortName().indexOf("gprs") == -1)
		{
			ownerFileName = (new StringBuffer()).append("/dev/shmem/ser").append(Integer.toString(getPortIndex())).append(".owner").toString();
		} else
		{
			ownerFileName = (new StringBuffer()).append("/dev/shmem/sergprs").append(Integer.toString(getPortIndex())).append(".owner").toString();
		}
		try
		{
			FileOutputStream out = new FileOutputStream(ownerFileName);
			// The prefix marks the file as written by a station, which initOwner later uses to
			// tell station locks from other owners.
			out.write((new StringBuffer()).append(STATION_PREFIX).append(stationName).toString().getBytes());
			out.close();
		}
		catch(Exception ex)
		{
			// If the file cannot be written, the owner in memory is reset and the claim is
			// reported as denied.
			setOwner("none");
			throw new PortDeniedException((new StringBuffer()).append("Unable to create lock for ").append(getName()).append(": ").append(ex.getMessage()).toString());
		}
	}

    public synchronized void unlock()
        throws PortDeniedException
    {

        // Only the locked flag gates the release; the owner name is not compared with anything.
        if (!locked) throw new PortDeniedException(getName() + " does not have the port lock");

        String ownerFileName;
        if(getOsPortName().indexOf("gprs") == -1)
        {
            ownerFileName = (new StringBuffer()).append("/dev/shmem/ser").append(Integer.toString(getPortIndex())).append(".owner").toString();
        } else
        {
            ownerFileName = (new StringBuffer()).append("/dev/shmem/sergprs").append(Integer.toString(getPortIndex())).append(".owner").toString();
        }
        File fo = new File(ownerFileName);
        fo.delete();
        setOwner("none");
		locked = false;
    }
      
    /**
     * Runs from the two-argument constructor to pick up ownership at startup. File contents
     * without the station prefix are taken as an owner from outside a station and kept, with
     * locked set. A missing file leaves the port unowned, and any other read error is logged and
     * also leaves it unowned.
     */
    public synchronized void initOwner()
    {
    	String ownerFileName;
		if(getOsPortName().indexOf("gprs") == -1)
		{
			ownerFileName = (new StringBuffer()).append("/dev/shmem/ser").append(Integer.toString(getPortIndex())).append(".owner").toString();
		} else
		{
			ownerFileName = (new StringBuffer()).append("/dev/shmem/sergprs").append(Integer.toString(getPortIndex())).append(".owner").toString();
		}
		try
		{
			FileInputStream reader = new FileInputStream(ownerFileName);
			StringBuffer owner = new StringBuffer();
			// Reads one byte at a time and casts each to char, so the owner string is built from
			// single bytes with no charset decoding.
			for(int c = reader.read(); c != -1; c = reader.read())
				owner.append((char)c);

			reader.close();
			String contents = owner.toString();
			// A lock left by a station is stale at startup and gets removed
			if(contents.startsWith(STATION_PREFIX))
			{
				log.trace((new StringBuffer()).append("Cleaning up old lock file ").append(ownerFileName).append(" old owner: ").append(contents).toString());
				(new File(ownerFileName)).delete();
				setOwner("none");
				locked = false;
				return;
			}
			log.trace((new StringBuffer()).append("Port owned by ").append(contents).append(", lock file ").append(ownerFileName).toString());
			locked = true;
			setOwner(contents);
			return;
		}
		catch(FileNotFoundException e) { }
		catch(Exception e)
		{
			log.error((new StringBuffer()).append("Problem reading lock file for ").append(getName()).toString(), e);
		}
		setOwner("none");

    }
    
    /**
     * Unlike initOwner, keeps whatever file it finds, station-prefixed or not, and sets locked.
     * With no file it sets the owner to "none" but leaves locked as it was.
     */
    public synchronized void checkOwner()
    {
    	String ownerFileName;
		if(getOsPortName().indexOf("gprs") == -1)
		{
			ownerFileName = (new StringBuffer()).append("/dev/shmem/ser").append(Integer.toString(getPortIndex())).append(".owner").toString();
		} else
		{
			ownerFileName = (new StringBuffer()).append("/dev/shmem/sergprs").append(Integer.toString(getPortIndex())).append(".owner").toString();
		}
		try
		{
			FileInputStream reader = new FileInputStream(ownerFileName);
			StringBuffer owner = new StringBuffer();
			for(int c = reader.read(); c != -1; c = reader.read())
				owner.append((char)c);

			reader.close();
			locked = true;
			setOwner(owner.toString());
			return;
		}
		catch(FileNotFoundException e) { }
		catch(Exception e)
		{
			log.error((new StringBuffer()).append("Problem reading lock file for ").append(getName()).toString(), e);
		}
		setOwner("none");
		
	}

    protected void openPort()
    {
        // The returned value is stored as is; the fd guards in the other methods decide whether it
        // is usable.
        this.fd = open0(getOsPortName());
	}

	protected void closePort()
	{
		// Guarded so that a port never opened, or already closed, does not reach the native close.
		if(fd > 0)
		{
			close0(fd);
			fd = 0;
		}
	}

	/**
	 * Each call builds a new stream over the same descriptor.
	 */
	public InputStream getInputStream()
	    throws IOException
	{
		if(fd <= 0)
			throw new IOException("Invalid file descriptor");
		else
			return new SerialInputStream();
	}

	public OutputStream getOutputStream()
	    throws IOException
	{
		if(fd <= 0)
			throw new IOException("Invalid file descriptor");
		else
			return new SerialOutputStream();
	}

	public void enableReceiveThreshold(int threshold)
	    throws UnsupportedOperationException
	{
		// An enabled threshold must be at least 1; disabling goes through disableReceiveThreshold,
		// which stores -1.
		if(threshold <= 0)
			throw new UnsupportedOperationException("Threshold must be >= 1");
		rcvThreshold = threshold;
		
	}

	public void disableReceiveThreshold()
	{
		rcvThreshold = -1;
	}

	public boolean isReceiveThresholdEnabled()
	{
		boolean enableRT = false;
		if(rcvThreshold >= 0)
			enableRT = true;
		return enableRT;
	}

	public int getReceiveThreshold()
	{
		return rcvThreshold;
	}

	public void enableReceiveTimeout(int millis)
	    throws UnsupportedOperationException
	{
		// Any value is accepted. isReceiveTimeoutEnabled counts 0 and above as enabled and
		// negatives as disabled, so enableReceiveTimeout(-5) is still reported as disabled.
		rcvTimeout = millis;
	}

	public void disableReceiveTimeout()
	{
		rcvTimeout = -1;
	}

	public boolean isReceiveTimeoutEnabled()
	{
		boolean enableRT = false;
		if(rcvTimeout >= 0)
			enableRT = true;
		return enableRT;
	}

	public int getReceiveTimeout()
	{
		return rcvTimeout;
	}

	public BBaudRate getBaudRate()
	{
		return baudrate;
	}

	public BSerialDataBits getDataBits()
	{
		return databits;
	}

	public BSerialStopBits getStopBits()
	{
		return stopbits;
	}

	public BSerialParity getParity()
	{
		return parity;
	}

	public void sendBreak(int millis)
	{
		if(fd <= 0)
		{
			return;
		} else
		{
			sendBreak0(fd, millis);
			return;
		}
	}

	public void setFlowControlMode(BSerialFlowControlMode fcm)
	    throws UnsupportedOperationException
	{
		// The descriptor check comes before validation, so on a closed port even an unsupported
		// mode returns without error and the cached mode stays as it was.
		if(fd <= 0)
			return;
		else
		if(fcm != BSerialFlowControlMode.none &&
			fcm != BSerialFlowControlMode.rtsCtsOnInput &&
			fcm != BSerialFlowControlMode.rtsCtsOnOutput &&
			fcm != BSerialFlowControlMode.xonXoffOnInput &&
			fcm != BSerialFlowControlMode.xonXoffOnOutput)
		{
			throw new UnsupportedOperationException("Invalid flow control mode.");
		} else
		{
			// The mode's enum value goes to native code, and the cache is updated only after the
			// native call returns.
			setFlowControlMode0(fd, fcm.getValue());
			flowControl = fcm;
			return;
		}
	}

	public BSerialFlowControlMode getFlowControlMode()
	{
		return flowControl;
	}

	public void setSerialPortParams(BBaudRate baudRate, BSerialDataBits dataBits, BSerialStopBits stopBits, BSerialParity parity)
	    throws UnsupportedOperationException
	{
		// With no open descriptor nothing is applied or cached, so the getters keep returning the
		// previous values, which default to 9600 baud, 8 data bits, 1 stop bit and no parity.
		if(fd <= 0)
		{
			return;
		} else
		{
			// Native code receives the ordinal of each enum, not baud numbers or bit counts.
			setSerialPortParams0(fd, baudRate.getOrdinal(), dataBits.getOrdinal(), stopBits.getOrdinal(), parity.getOrdinal());
			baudrate = baudRate;
			databits = dataBits;
			stopbits = stopBits;
			this.parity = parity;
			return;
		}
	}

	public void setDTR(boolean on)
	{
		if(fd <= 0)
			return;
		else
			setDTR0(fd, on);
	}

	/**
	 * Line-status reads return false rather than failing when the port is not open.
	 */
	public boolean isDTR()
	{
		if(fd <= 0)
			return false;
		else
			return isDTR0(fd);
	}

	public void setRTS(boolean on)
	{
		if(fd <= 0)
			return;
		else
			setRTS0(fd, on);
	}

	public boolean isRTS()
	{
		if(fd <= 0)
			return false;
		else
			return isRTS0(fd);
	}

	public boolean isCTS()
	{
		if(fd <= 0)
			return false;
		else
			return isCTS0(fd);
	}

	public boolean isDSR()
	{
		if(fd <= 0)
			return false;
		else
			return isDSR0(fd);
	}

	public boolean isRI()
	{
		if(fd <= 0)
			return false;
		else
			return isRI0(fd);
	}

	public boolean isCD()
	{
		if(fd <= 0)
			return false;
		else
			return isCD0(fd);
	}

	/**
	 * Native entry points: apart from open0, each takes the descriptor that open0 returned as its
	 * first argument.
	 */
	private final native int open0(String s);

	private final native int available0(int i);

	private final native void close0(int i);

	private final native int read0(int i, int j);

	private final native int read0(int i, int j, int k, byte abyte0[], int l, int i1);

	private final native void write0(int i, int j);

	private final native void write0(int i, byte abyte0[], int j, int k);

	private final native void flush0(int i);

	private final native void setSerialPortParams0(int i, int j, int k, int l, int i1);

	private final native boolean isCD0(int i);

	private final native boolean isCTS0(int i);

	private final native boolean isDSR0(int i);

	private final native boolean isDTR0(int i);

	private final native boolean isRI0(int i);

	private final native boolean isRTS0(int i);

	private final native void setFlowControlMode0(int i, int j);

	private final native void setRTS0(int i, boolean flag);

	private final native void setDTR0(int i, boolean flag);

	private final native void sendBreak0(int i, int j);

	/**
	 * Shared by both constructors so every instance starts closed, at 9600 baud with 8 data bits,
	 * 1 stop bit, no parity and no flow control, and with both receive limits disabled.
	 */
	private final void initFields()
	{
		fd = 0;
		baudrate = BSerialBaudRate.baud9600;
		databits = BSerialDataBits.dataBits8;
		stopbits = BSerialStopBits.stopBit1;
		parity = BSerialParity.none;
		flowControl = BSerialFlowControlMode.none;
		rcvThreshold = -1;
		rcvTimeout = -1;
	}
	
	/**
	 * Leaves the OS port name and index unset, and neither loads the native library nor reads the
	 * owner file.
	 */
	public BSerialPortQnx()
	{
		initFields();
	}

	/**
	 * Loads the library before any native call can happen, and sets the name and index before
	 * initOwner because it builds the owner-file path from them.
	 */
	public BSerialPortQnx(String portName, int portIndex)
	{
		initFields();
		NativePlatformLibraryTridium.load();
		setOsPortName(portName);
		setPortIndex(portIndex);
		initOwner();
	}

	static 
	{
		TYPE = Sys.loadType(BSerialPortQnx.class);
		STATION_PREFIX = "station:";
	}
}

package com.tridium.platdialup;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Modem settings for QNX: an init string, a baud rate and a serial port. The defaults are "AT&F0",
 * 57600 and BDynamicEnum.DEFAULT. The default port enum carries no choice of real port, so a port
 * must be chosen before the modem can be used. baudRate is a plain int and this class does not
 * check it, so zero, negative or unsupported rates are accepted here.
 */
public class BQnxModem
  extends BModem

{

////////////////////////////////////////////////////////////////
// Property "initString"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code initString} property.
   * The init string to initialize the modem
   * @see com.tridium.platdialup.BQnxModem#getInitString
   * @see com.tridium.platdialup.BQnxModem#setInitString
   */
  public static final Property initString = newProperty(2, "AT&F0", null);

  /**
   * Get the {@code initString} property.
   * The init string to initialize the modem
   * @see com.tridium.platdialup.BQnxModem#initString
   */
  public String getInitString() { return getString(initString); }

  /**
   * Set the {@code initString} property.
   * The init string to initialize the modem
   * @see com.tridium.platdialup.BQnxModem#initString
   */
  public void setInitString(String v) { setString(initString, v, null); }

////////////////////////////////////////////////////////////////
// Property "baudRate"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code baudRate} property.
   * Baud rate of modem
   * @see com.tridium.platdialup.BQnxModem#getBaudRate
   * @see com.tridium.platdialup.BQnxModem#setBaudRate
   */
  public static final Property baudRate = newProperty(2, 57600, null);

  /**
   * Get the {@code baudRate} property.
   * Baud rate of modem
   * @see com.tridium.platdialup.BQnxModem#baudRate
   */
  public int getBaudRate() { return getInt(baudRate); }

  /**
   * Set the {@code baudRate} property.
   * Baud rate of modem
   * @see com.tridium.platdialup.BQnxModem#baudRate
   */
  public void setBaudRate(int v) { setInt(baudRate, v, null); }

////////////////////////////////////////////////////////////////
// Property "port"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code port} property.
   * Serial port
   * @see com.tridium.platdialup.BQnxModem#getPort
   * @see com.tridium.platdialup.BQnxModem#setPort
   */
  public static final Property port = newProperty(2, BDynamicEnum.DEFAULT, null);

  /**
   * Get the {@code port} property.
   * Serial port
   * @see com.tridium.platdialup.BQnxModem#port
   */
  public BDynamicEnum getPort() { return (BDynamicEnum)get(port); }

  /**
   * Set the {@code port} property.
   * Serial port
   * @see com.tridium.platdialup.BQnxModem#port
   */
  public void setPort(BDynamicEnum v) { set(port, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * The Type for this class, set once by the static initializer.
   */
  public static final Type TYPE;
  static { TYPE = Sys.loadType(BQnxModem.class); }

}

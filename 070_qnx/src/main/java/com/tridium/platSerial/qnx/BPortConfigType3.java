package com.tridium.platSerial.qnx;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Frozen enum for hosts where only COM1 is configurable, stored under the COM1 key of
 * port.properties.
 */
public final class BPortConfigType3
  extends BFrozenEnum
{
  public static final int	COM_1_232_COM_2_485	= 0;
  public static final int	COM_1_MODEM_COM_2_485	= 1;

  public static final BPortConfigType3
    com1_232_com2_485 = new BPortConfigType3(COM_1_232_COM_2_485);
  public static final BPortConfigType3
    com1_modem_com2_485 = new BPortConfigType3(COM_1_MODEM_COM_2_485);

  public static final Type TYPE = Sys.loadType(BPortConfigType3.class);

  public final Type getType() { return TYPE; }
  
  public static final BPortConfigType3 DEFAULT = com1_232_com2_485;

  /**
   * Get the configuration value by its ordinal.
   *
   * @param ordinal Integer ordinal value
   */
  public static final BPortConfigType3 make(int ordinal) {
    return (BPortConfigType3)com1_232_com2_485.getRange().get(ordinal, false);
  }

  /**
   * Get the configuration value by its tag.
   *
   * @param tag String tag value
   */
  public static final BPortConfigType3 make(String tag) {
    return (BPortConfigType3)com1_232_com2_485.getRange().get(tag);
  }

   /**
   * Retrieve the serial port properties.
   * <p>
   * By default the COM1 port will be RS-232.  If the 
   * properties file is not found, or any other error is
   * experienced, the defaults will be returned.
   */
  public final static BPortConfigType3 readPortProperties()
  {
    try
    {
      FileInputStream stream = new FileInputStream( "/niagara/lib/port.properties" );
      Properties     properties = new Properties();

      properties.load( stream );

      // A missing COM1 key reads as 232. A value other than 232 or modem falls through to the
      // default below.
      String com1 = properties.getProperty( COM1, RS232 );

      if( com1.equals( RS232 ) )
      {
        return com1_232_com2_485;
      }
      if( com1.equals( MODEM ) )
      {
        return com1_modem_com2_485;
      }
    }
    catch( FileNotFoundException e )
    {
    }
    catch( Exception e )
    {
    }
    // This is reached on an unknown value or on any exception, and no error is reported.
    return com1_232_com2_485;
  }

  /**
   * Write the serial port properties.
   */
  public final static void writePortProperties( BPortConfigType3 config )
  {
    try
    {
      Properties properties = new Properties();

      // Any config other than com1_232_com2_485, null included, is written as modem.
      if( config == com1_232_com2_485 )
      {
        properties.setProperty( COM1, RS232 );
      }
      else
      {
        properties.setProperty( COM1, MODEM );
      }
      // The file is rewritten with only the COM1 key, so a COM2 entry written by another type is
      // dropped.
      properties.store( new FileOutputStream( "/niagara/lib/port.properties", false ), null );
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }

  private static final String	RS232	= "232";
  private static final String	MODEM	= "modem";
  private static final String	COM1	= "COM1";
  
  /**
   * Ordinal constructor.
   */
  private BPortConfigType3(int ordinal) { super(ordinal); }
}

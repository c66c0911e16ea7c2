package com.tridium.platSerial.qnx;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Frozen enum for hosts whose COM2 is either RS-232 or RS-485, stored under the COM2 key of
 * port.properties.
 */
public final class BPortConfigType4
  extends BFrozenEnum
{
  public static final int	COM_1_232_COM_2_232	= 0;
  public static final int	COM_1_232_COM_2_485	= 1;

  public static final BPortConfigType4
    com1_232_com2_232 = new BPortConfigType4(COM_1_232_COM_2_232);
  public static final BPortConfigType4
    com1_232_com2_485 = new BPortConfigType4(COM_1_232_COM_2_485);

  public static final Type TYPE = Sys.loadType(BPortConfigType4.class);

  public final Type getType() { return TYPE; }
  
  public static final BPortConfigType4 DEFAULT = com1_232_com2_232;

  /**
   * Get the configuration value by its ordinal.
   *
   * @param ordinal Integer ordinal value
   */
  public static final BPortConfigType4 make(int ordinal) {
    return (BPortConfigType4)com1_232_com2_232.getRange().get(ordinal, false);
  }

  /**
   * Get the configuration value by its tag.
   *
   * @param tag String tag value
   */
  public static final BPortConfigType4 make(String tag) {
    return (BPortConfigType4)com1_232_com2_232.getRange().get(tag);
  }

   /**
   * Retrieve the serial port properties.
   * <p>
   * By default the COM2 port will be RS-232.  If the 
   * properties file is not found, or any other error is
   * experienced, the defaults will be returned.
   */
  public final static BPortConfigType4 readPortProperties()
  {
    try
    {
      FileInputStream stream = new FileInputStream( "/niagara/lib/port.properties" );
      Properties     properties = new Properties();

      properties.load( stream );

      // A missing COM2 key reads as 232. A value other than 232 or 485 falls through to the
      // default below.
      String com2 = properties.getProperty( COM2, RS232 );

      if( com2.equals( RS232 ) )
      {
        return com1_232_com2_232;
      }
      if( com2.equals( RS485 ) )
      {
        return com1_232_com2_485;
      }
    }
    catch( FileNotFoundException e )
    {
    }
    catch( Exception e )
    {
    }
    // This is reached on an unknown value or on any exception, and no error is reported.
    return com1_232_com2_232;
  }

  /**
   * Write the serial port properties.
   */
  public final static void writePortProperties( BPortConfigType4 config )
  {
    try
    {
      Properties properties = new Properties();

      // Any config other than com1_232_com2_232, null included, is written as 485.
      if( config == com1_232_com2_232 )
      {
        properties.setProperty( COM2, RS232 );
      }
      else
      {
        properties.setProperty( COM2, RS485 );
      }
      // The file is rewritten with only the COM2 key, so any other entries are dropped.
      properties.store( new FileOutputStream( "/niagara/lib/port.properties", false ), null );
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }

  private static final String	RS232	= "232";
  private static final String	RS485	= "485";
  private static final String	COM2	= "COM2";
  
  /**
   * Ordinal constructor.
   */
  private BPortConfigType4(int ordinal) { super(ordinal); }
}

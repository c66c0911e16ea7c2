package com.tridium.platSerial.qnx;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Frozen enum of the serial port layouts a host can select, stored as COM1 and COM2 values in the
 * shared port.properties file.
 */
public final class BPortConfigType1
  extends BFrozenEnum
{
  public static final int	COM_1_232_COM_2_485	= 0;
  public static final int	COM_1_232_COM_2_MODEM	= 1;
  public static final int	COM_1_485_COM_2_MODEM	= 2;

  public static final BPortConfigType1
    com1_232_com2_485 = new BPortConfigType1(COM_1_232_COM_2_485);
  public static final BPortConfigType1
    com1_232_com2_modem = new BPortConfigType1(COM_1_232_COM_2_MODEM);
  public static final BPortConfigType1
    com1_485_com2_modem = new BPortConfigType1(COM_1_485_COM_2_MODEM);

  public static final Type TYPE = Sys.loadType(BPortConfigType1.class);

  public final Type getType() { return TYPE; }
  
  /**
   * DEFAULT is also what readPortProperties falls back to on a missing, unreadable or unrecognised
   * file.
   */
  public static final BPortConfigType1 DEFAULT = com1_232_com2_485;

  /**
   * Get the configuration value by its ordinal.
   *
   * @param ordinal Integer ordinal value
   */
  public static final BPortConfigType1 make(int ordinal) {
    return (BPortConfigType1)com1_232_com2_485.getRange().get(ordinal, false);
  }

  /**
   * Get the configuration value by its tag.
   *
   * @param tag String tag value
   */
  public static final BPortConfigType1 make(String tag) {
    return (BPortConfigType1)com1_232_com2_485.getRange().get(tag);
  }

  /**
   * Retrieve the serial port properties.
   * <p>
   * By default the COM1 port will be RS-232 and COM2 port
   * will be RS-485.  If the properties file is not found
   * the defaults will be returned.  Any other error that is
   * experienced will have its stack trace printed and the
   * defaults will be returned.
   */
  public final static BPortConfigType1 readPortProperties()
  {
    try
    {
      FileInputStream stream = new FileInputStream( "/niagara/lib/port.properties" );
      Properties     properties = new Properties();

      properties.load( stream );

      String com1 = properties.getProperty( COM1, RS232 );
      String com2 = properties.getProperty( COM2, RS485 );

      // A missing key reads as COM1=232 and COM2=485, so an empty file maps to com1_232_com2_485.
      // Pairs not listed here, such as 485 with 485, fall through to the default.
      if( com1.equals( RS232 ) && com2.equals( RS485 ) )
      {
        return com1_232_com2_485;
      }
      if( com1.equals( RS232 ) && com2.equals( MODEM ) )
      {
        return com1_232_com2_modem;
      }
      if( com1.equals( RS485 ) && com2.equals( MODEM ) )
      {
        return com1_485_com2_modem;
      }
      return com1_232_com2_485;
    }
    catch( FileNotFoundException e )
    {
      return com1_232_com2_485;
    }
    catch( Exception e )
    {
      // Only failures other than a missing file print a stack trace. The caller still gets the
      // default and never sees the exception.
      e.printStackTrace();
      return com1_232_com2_485;
    }
  }

  /**
   * Write the serial port properties.
   */
  public final static void writePortProperties( BPortConfigType1 config )
  {
    try
    {
      Properties properties = new Properties();

      // Any config other than the first two, null included, is written as COM1=485 and COM2=modem.
      if( config == com1_232_com2_485 )
      {
        properties.setProperty( COM1, RS232 );
        properties.setProperty( COM2, RS485 );
      }
      else if( config == com1_232_com2_modem )
      {
        properties.setProperty( COM1, RS232 );
        properties.setProperty( COM2, MODEM );
      }
      else
      {
        properties.setProperty( COM1, RS485 );
        properties.setProperty( COM2, MODEM );
      }
      // The file is overwritten, not appended, so keys this type does not write are lost.
      properties.store( new FileOutputStream( "/niagara/lib/port.properties", false ), null );
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }

  private static final String	MODEM	= "modem";
  private static final String	RS232	= "232";
  private static final String	RS485	= "485";
  private static final String	COM1	= "COM1";
  private static final String	COM2	= "COM2";
  
  /**
   * Ordinal constructor.
   */
  private BPortConfigType1(int ordinal) { super(ordinal); }
}

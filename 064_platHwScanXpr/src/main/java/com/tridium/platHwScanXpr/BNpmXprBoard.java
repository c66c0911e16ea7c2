/*
 * Describes one board model to the hardware-scan service: two Ethernet ports, three baseboard
 * serial-type ports, one option slot, and factory-fitted cards found during a scan. autoConfig is
 * the entry point. It records whether the scan is simulated, names the standard ports and, on real
 * hardware, initializes their status. It then fills option slot 1 from info entries 0–1 and adds
 * factory cards from entries 4–7. getHardwareRefs then walks eight fixed reference numbers to
 * build references for ports, jumpers, factory cards and slot contents, so it reflects whatever
 * the last autoConfig produced.
 */
package com.tridium.platHwScanXpr;

import com.tridium.platHwScan.BBaseBoard;
import com.tridium.platHwScan.BHardwareScanService;
import com.tridium.platHwScan.enums.BHwScanStatusEnum;
import com.tridium.platHwScan.enums.BPortTypeEnum;
import com.tridium.platHwScan.optionCards.BOptionCard;
import com.tridium.platHwScan.optionCards.BOptionSlot;
import com.tridium.platHwScan.ports.BEthernetPort;
import com.tridium.platHwScan.ports.BPort;
import com.tridium.platHwScan.util.BHardwareRef;
import com.tridium.sys.Nre;

import java.util.Vector;

import javax.baja.nre.util.Array;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;

public class BNpmXprBoard
  extends BBaseBoard
{
////////////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////////////

  public BEthernetPort getLAN1() { return (BEthernetPort)get( LAN1 ); }
  public void          setLAN1( BEthernetPort v ) { set( LAN1, v, null ); }
  public static final Property LAN1
               = newProperty( 1, new BEthernetPort( "en0" ), null );

  public BEthernetPort getLAN2() { return (BEthernetPort)get( LAN2 ); }
  public void          setLAN2( BEthernetPort v ) { set( LAN2, v, null ); }
  public static final Property LAN2
               = newProperty( 1, new BEthernetPort( "en1" ), null );

  public BPort getCOM1() { return (BPort)get( COM1 ); }
  public void  setCOM1( BPort v ) { set( COM1, v, null ); }
  public static final Property COM1
               = newProperty( 1, new BPort( BPortTypeEnum.rs232, "tridium:serial", "COM" ), null );

  public BPort getCOM2() { return (BPort)get( COM2 ); }
  public void  setCOM2( BPort v ) { set( COM2, v, null ); }
  public static final Property COM2
               = newProperty( 1, new BPort( BPortTypeEnum.rs485, "tridium:serial", "COM" ), null );

  public BPort getCOM3() { return (BPort)get( COM3 ); }
  public void  setCOM3( BPort v ) { set( COM3, v, null ); }
  /**
   * Unlike the other default ports, COM3 is built with an explicit status, dedicated, as well as
   * its own type and prefix.
   */
  public static final Property COM3
               = newProperty( 1, new BPort( BPortTypeEnum.nrio, "tridium:nrio", "COM", BHwScanStatusEnum.dedicated ), null );

  public BOptionSlot getOptionSlot1() { return (BOptionSlot)get( optionSlot1 ); }
  public void        setOptionSlot1( BOptionSlot v ) { set( optionSlot1, v, null ); }
  public static final Property optionSlot1
               = newProperty( 1, new BOptionSlot( 1 ), null );
  
////////////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }
  
  public static final Type TYPE = Sys.loadType( BNpmXprBoard.class );

  public void autoConfig( Array info, boolean simulate )
  {
    // Must be set before initializeStandardPorts and configureOptionSlot, both of which skip
    // initOwnerAndStatus while simulating.
    simulation = simulate;
    // The host model is uppercased and used as a lexicon key, so the displayed model text comes
    // from the lexicon, not the raw host string.
    setProductModel( lex.getText( Nre.getHostModel().toUpperCase() ) );
    initializeStandardPorts();
    // The counters are reset on every scan before the slot is configured, so repeated autoConfig
    // calls start again from the same bases (serial 7, LON 1, LAN 3).
    nextSerialPort   = BASE_SERIAL_PORT;
    nextLonPort      = BASE_LON_PORT;
    nextLanPort      = BASE_LAN_PORT;
    
    // info must hold at least eight entries, because scanFactoryOptions reads up to index 7.
    configureOptionSlot( getOptionSlot1(), (String)info.get( 0 ), (String)info.get( 1 ) );

    scanFactoryOptions( info );
  }

  public String getBoardCode()
  {
    return BASE_BOARD_CODE;
  }

  public String getImagesDirectory()
  {
    return lex.getText( IMAGES_DIR );
  }

  public String getView( BObject obj )
  {
    return lex.getText( VIEW );
  }

  public void configureOptionSlot( BOptionSlot slot, String productCode, String hwCode )
  {
    // Clearing first drops any card from an earlier scan, so a slot that now reads "FF FF" ends up
    // empty and gets the empty marker below.
    slot.removeAll();

    // "FF FF" means no card is installed
    if( !( productCode.equalsIgnoreCase( "FF" ) && hwCode.equalsIgnoreCase( "FF" ) ) )
    {
      // The key is the product code, a space, then the hardware code: product "12" and hardware
      // "34" give "12 34".
      BOptionCard item = BOptionCard.lookup( productCode + ' ' + hwCode );
      if( item != null )
      {
        // The card is copied before it is added and renamed, so the object returned by lookup is
        // not changed here.
        item = (BOptionCard)item.newCopy( true );

        slot.addCard( item );

        BPort ports[] = item.getPorts();

        for( int i = 0; i < ports.length; i++ )
        {
          // Null entries are skipped, but i still counts them, so each port's name follows its
          // array position.
          if( ports[i       ] != null)
          {
          BPort port = ports[i];
          // A card sharing COM1 names its port prefix plus "1". If COM1 is the serial shell, the
          // card port is marked unavailable. Otherwise COM1 is marked unavailable and the card
          // port takes over.
          if( item.getUsesCom() )
          {
            item.rename( item.getProperty( "Port" + ( i + 1 ) ), port.getPrefix() + "1", null );
            if( getCOM1().getStatus().equals( BHwScanStatusEnum.serialShell ) )
            {
              port.setStatus( BHwScanStatusEnum.unavailable );
            }
            else
            {
              getCOM1().setStatus( BHwScanStatusEnum.unavailable );
              if( !simulation ) port.initOwnerAndStatus();
            }
          }
          else
          {
            // The 1-based position is passed on, so the second array entry (i = 1) is named with
            // index 2.
            item.rename( item.getProperty( "Port" + ( i + 1 ) ), makePortName( i + 1, port.getPrefix() ), null );
            if( !simulation ) port.initOwnerAndStatus();
          }
          }
        }
      }
      else
      {
        // Unknown codes still produce a placeholder card whose text includes both codes, so the
        // slot is not reported as empty.
        slot.addCard( new BOptionCard( BHardwareScanService.lex.getText( "unknownOptionCard",
              new Object[] { productCode, hwCode } ), productCode + ' ' + hwCode ) );
      }
    }

    if( slot.isEmpty() )
    {
      // Reached both for "FF FF" and when a known card was not added.
      slot.add( "Contents", BHwScanStatusEnum.empty, 3 );
    }
  }

  public Vector getHardwareRefs()
  {
    Vector refs = new Vector();

    // i is also the reference id, so the output order is fixed: LAN1, LAN2, jumpers, factory
    // options, COM3, slot 1, COM1, COM2.
    for( int i = 1; i <= HARDWARE_REF_COUNT; i++ )
    {
      switch( i )
      {
        case 1: // LAN1
        {
          refs.addElement( makeBaseboardCommRef( i, getLAN1() ) );
          break;
        }

        case 2: // LAN2
        {
          refs.addElement( makeBaseboardCommRef( i, getLAN2() ) );
          break;
        }

        case 3: // Jumpers
        {
          refs.addElement( makeJumperRef( i ) );
          break;
        }

        case 4: // Factory Ref
        {
          refs.addElement( new BHardwareRef( i, getBaseUnitText(), lex.getText( "HardwareRef.factoryOptions" ) ) );

          // Only cards held directly by the board are found here, which are the ones
          // scanFactoryOptions adds. The slot card sits under optionSlot1 and is handled in case
          // 6.
          BOptionCard[] cards = (BOptionCard[])getChildren( BOptionCard.class );
          for( int j = 1; j <= cards.length; j++ )
          {
            // The id appends a hex letter to the reference number: j = 1 gives forDigit(10, 16) =
            // 'a', so "4a", and j = 2 gives "4b".
            String refId = String.valueOf( i ) + Character.forDigit( 9 + j, 16 );

            BOptionCard card;
            refs.addElement( new BHardwareRef( refId, getBaseUnitText(), ( card = cards[j - 1] ).getDescription() ) );

            BPort[] ports = (BPort[])card.getChildren( BPort.class );
            for( int k = 0; k < ports.length; k++ )
            {
              refs.addElement( makePortRef( refId, k + 1, ports[k] ) );
            }
          }
          break;
        }

        case 5: // COM3
        {
          refs.addElement( makeBaseboardCommRef( i, getCOM3() ) );
          break;
        }

        case 6: // Base Unit Option Slot #1
        {
          BOptionSlot slot  = getOptionSlot1();

          refs.addElement( makeSlotRef( i, slot ) );
          
          if( !slot.isEmpty() )
          {
            BOptionCard card = (BOptionCard)slot.getContents();
            
            // The card is leased before its child ports are listed, so they are loaded when read.
            card.lease( 1 );
            
            BPort[] ports = (BPort[])card.getChildren( BPort.class );
            for( int j = 0; j < ports.length; j++ )
            {
              refs.addElement( makePortRef( i, j + 1, ports[j] ) );
            }
          }
          break;
        }

        case 7: // COM1
        {
          refs.addElement( makeBaseboardCommRef( i, getCOM1() ) );
          break;
        }

        case 8: // COM2
        {
          refs.addElement( makeBaseboardCommRef( i, getCOM2() ) );
          break;
        }
      }
    }
    
    return refs;
  }

////////////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////////////
  
  private final void initializeStandardPorts()
  {
    setDisplayName( COM1, BFormat.make( "COM".toUpperCase() + '1' ), null );
    setDisplayName( COM2, BFormat.make( "COM".toUpperCase() + '2' ), null );
    setDisplayName( COM3, BFormat.make( "COM".toUpperCase() + '3' ), null );

    setDisplayName( LAN1, BFormat.make( "LAN".toUpperCase() + '1' ), null );
    setDisplayName( LAN2, BFormat.make( "LAN".toUpperCase() + '2' ), null );
    
    // Display names are set even in simulation. Only owner and status checks touch the real ports.
    if( !simulation )
    {
      getCOM1().initOwnerAndStatus();
      getCOM2().initOwnerAndStatus();
      getCOM3().initOwnerAndStatus();

      getLAN1().initStatus();
      getLAN2().initStatus();
    }
  }

  public void scanFactoryOptions( Array info )
  {
    // Entries 4–5 hold the codes for the wireless card and entries 6–7 those for the GPRS card.
    // Each card is added only if its trigger code matches and lookup finds it.
    String productCode = (String)info.get( 4 );
    String hwCode      = (String)info.get( 5 );

    BOptionCard card;
    // The test uses the hardware code ("8A"), whereas the GPRS test below uses the product code
    // ("62").
    if( ( (String)info.get( 5 ) ).equalsIgnoreCase( "8A" ) )
    {
      card = BOptionCard.lookup( productCode + ' ' + hwCode );
      if( card != null )
      {
        card = (BOptionCard)card.newCopy( true );

        add( "WIRELESS8A", card );
        // The renamed port names continue after the baseboard ports: wireless gets COM4 and GPRS
        // gets COM5 and COM6.
        card.rename( card.getProperty( "Port1" ), "COM4", null );
      }
    }

    productCode = (String)info.get( 6 );
    hwCode      = (String)info.get( 7 );

    if( productCode.equalsIgnoreCase( "62" ) )
    {
      card = BOptionCard.lookup( productCode + ' ' + hwCode );
      if( card != null )
      {
        card = (BOptionCard)card.newCopy( true );

        add( "GPRS", card );
        card.rename( card.getProperty( "Port1" ), "COM5", null );
        card.rename( card.getProperty( "Port2" ), "COM6", null );
      }
    }
  }
  
////////////////////////////////////////////////////////////////////////
// Private data
////////////////////////////////////////////////////////////////////////
  
  private static final Lexicon lex = Lexicon.make( BNpmXprBoard.class );
  
  /**
   * Returned unchanged by getBoardCode. VIEW and IMAGES_DIR are lexicon keys, not the view or
   * directory themselves.
   */
  private static final String BASE_BOARD_CODE       = "05";
  private static final String VIEW                  = "pxView";
  private static final String IMAGES_DIR            = "imageDir";
  
  /**
   * Starting values copied into the port-numbering counters at the start of each autoConfig.
   */
  private static final int    BASE_LAN_PORT         = 3;
  private static final int    BASE_LON_PORT         = 1;
  private static final int    BASE_SERIAL_PORT      = 7;

  /**
   * Must equal the highest case in getHardwareRefs. A larger value adds no references, and a
   * smaller one drops the later cases.
   */
  private final static int HARDWARE_REF_COUNT = 8;
}

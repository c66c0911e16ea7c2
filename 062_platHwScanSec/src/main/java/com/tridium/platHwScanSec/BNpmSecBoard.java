package com.tridium.platHwScanSec;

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

/**
 * BNpmSecBoard defines a base unit representing a NPM-SEC board.
 */
public class BNpmSecBoard extends BBaseBoard
{     
  /**
   * Return the BEthernetPort in the property LAN1.
   */  
  public BEthernetPort getLAN1() { return (BEthernetPort)get(LAN1); }
	
	/**
   * Set the BEthernetPort into the property LAN1.
   */
  public void setLAN1(BEthernetPort v) { set(LAN1, v, null); }
	
	/**
   * Return the BEthernetPort in the property LAN2.
   */
  public BEthernetPort getLAN2() { return (BEthernetPort)get(LAN2); }
	
	/**
   * Set the BEthernetPort into the property LAN2.
   */
  public void setLAN2(BEthernetPort v) { set(LAN2, v, null); }
	
	/**
   * Return the BPort in the property COM1.
   */
  public BPort getCOM1() { return (BPort)get(COM1); }
	
	/**
   * Set the BPort into the property COM1.
   */
  public void setCOM1(BPort v) { set(COM1, v, null); }
	
	/**
   * Return the BPort in the property COM2.
   */
  public BPort getCOM2() { return (BPort)get(COM2); }

	/**
   * Set the BPort into the property COM2.
   */
  public void setCOM2(BPort v) { set(COM2, v, null); }
	
	/**
   * Return the BOptionSlot in the property optionSlot1.
   */
  public BOptionSlot getOptionSlot1() { return (BOptionSlot)get(optionSlot1); }
	
	/**
   * Set the BOptionSlot into the property optionSlot1.
   */
  public void setOptionSlot1(BOptionSlot v) { set(optionSlot1, v, null); }
	
	/**
   * Return the BOptionSlot in the property optionSlot2.
   */
  public BOptionSlot getOptionSlot2() { return (BOptionSlot)get(optionSlot2); }
	
	/**
   * Set the BOptionSlot into the property optionSlot2.
   */
  public void setOptionSlot2(BOptionSlot v) { set(optionSlot2, v, null); }

  /**
   * Return the type of this board.
   */
  @Override
  public Type getType() { return TYPE; }

  /**
   * Perform an auto-configuration of hardware for this type based on
   * the value of a String array passed in.
   */
  @Override
  public void autoConfig(Array autoConfigParams, boolean simulation)
  {
    // Set the initial value of simulation which may be overridden by other methods.
    this.simulation = simulation;

    // Configure the Product
    setProductModel(lex.getText(Nre.getHostModel().toUpperCase()));

    // Initialize the standard ports
    initializeStandardPorts();
    
    // Initialize values for port naming.
    nextSerialPort = BASE_SERIAL_PORT;
    // The counters are reset before the slots are configured, so repeated autoConfig calls start
    // port naming again from the base numbers.
    nextLonPort = BASE_LON_PORT;
    nextLanPort = BASE_LAN_PORT;

    /*
     * Note that the option slot configuration and port reassignment
     * needs to be done after the standard ports are already configured.
     */
    configureOptionSlot(getOptionSlot1(), (String)autoConfigParams.get(0), (String)autoConfigParams.get(1));
    // Each slot takes two consecutive entries, a board code then an SDM code, so autoConfigParams
    // must hold at least four Strings; fewer throws, and a non-String entry fails the cast.
    configureOptionSlot(getOptionSlot2(), (String)autoConfigParams.get(2), (String)autoConfigParams.get(3));
  }

  /**
   * Return the base board code.
   */    
  public String getBoardCode()
  {
    // This is the board's own code, separate from the per-slot option card codes.
    return BASE_BOARD_CODE;
  }  

  /**
   * Return a Vector of HardwareRef.
   * The HardwareRef objects are used in the client documents
   */
  public Vector getHardwareRefs()
  {
    Vector hardwareRefs = new Vector();
    
    // Refs are numbered 1 to 13, and each ref's number is the loop index, so the cases below fix
    // the numbering the client documents rely on.
    for (int i = 1; i <= HARDWARE_REF_COUNT; i++)
    {
      // Ensure some worker variables are allocated up front
      BPort[] ports = null;
      int portIndex = 0;      
      BOptionSlot slot = null;
      
      switch (i)
      {
        // The Option Slot Refs
        case 1:
        case 2:
          // Refs 1 and 2 map to option slots 1 and 2; a slot is leased before its contents are
          // read so that its card and ports are loaded.
          slot = i == 1 ? getOptionSlot1() : getOptionSlot2();          
          slot.lease(3);
          hardwareRefs.addElement(makeSlotRef(i, slot));
          
          // Add port refs to the option card
          if (!slot.isEmpty())
          {
            BOptionCard optionCard = (BOptionCard)slot.getContents();
            optionCard.lease(1);
            // Each card port's ref is numbered from 1 within its slot, carrying the slot's ref
            // number as well.
            ports = (BPort[])optionCard.getChildren(BPort.class);                
            for (portIndex = 0; portIndex < ports.length; portIndex++)
            {
              hardwareRefs.addElement(makePortRef(i, portIndex + 1, ports[portIndex]));
            }
          }
          break;      
   
        // The jumper ref        
        case 3:
          // The board is leased to depth 6 before the jumper ref is built, so the board's subtree
          // is loaded for it.
          lease(6);
          hardwareRefs.addElement(makeJumperRef(i));          
          break;

        // The Comm Refs
        case 4: // COM2
          hardwareRefs.addElement(makeBaseboardCommRef(i, getCOM2()));
          break;
        case 5: // LAN2
          hardwareRefs.addElement(makeBaseboardCommRef(i, getLAN2()));
          break;
        case 6: // LAN1
          hardwareRefs.addElement(makeBaseboardCommRef(i, getLAN1()));
          break;
        // COM1 takes ref number 9 rather than following the other comm refs, so the numbers keep
        // to the board layout and not to port order.
        case 9: // COM1
          hardwareRefs.addElement(makeBaseboardCommRef(i, getCOM1()));
          break;
          
        // The Digital Input Ref
        case 7:
          hardwareRefs.addElement(new BHardwareRef(i, getBaseUnitText(), 
              lex.getText("HardwareRef.digitalInputs")));
          break;  

        // The Supervised Inputs Ref
        case 8:
          hardwareRefs.addElement(new BHardwareRef(i, getBaseUnitText(), 
              lex.getText("HardwareRef.supervisedInputs")));
          break;  

        // The Power Connector Ref
        case 10:
          hardwareRefs.addElement(new BHardwareRef(i, getBaseUnitText(), 
              lex.getText("HardwareRef.powerConnector")));
          break;

        // The Relay Outputs Ref
        case 11:
          hardwareRefs.addElement(new BHardwareRef(i, getBaseUnitText(), 
              lex.getText("HardwareRef.relayOutputs")));
          break;

        // The Card Reader Refs 
        case 12:
        // Refs 12 and 13 become card readers 1 and 2 (i - 11).
        case 13:
          hardwareRefs.addElement(new BHardwareRef(i, getBaseUnitText(), 
              lex.getText("HardwareRef.cardReader", new Object[] {String.valueOf(i - 11)})));
          break;
      }
    }
    
    return hardwareRefs;    
  }


  /**
   * Return the images directory from the lexicon.
   */
  public String getImagesDirectory() { return lex.getText(IMAGES_DIR); }

  /**
   * Return the view for NpmSecBoard from the lexicon.
   */
  public String getView(BObject obj)
  {
    return lex.getText(VIEW);
  }    
  
  /**
   * The Slot to configure.
   * This method will update the slot passed in. 
   */
  public void configureOptionSlot(BOptionSlot slot, String boardCode, String sdmCode)
  {
    // Remove any existing contents
    slot.removeAll();

    // First determine if we have an empty slot
    if (!boardCode.equalsIgnoreCase("FF") || !sdmCode.equalsIgnoreCase("FF"))
    {
      // Add contents based on the board and sdm codes
      BOptionCard prototype = BOptionCard.lookup(boardCode + ' ' + sdmCode);          
      // A code pair with no registered prototype falls through to an unknown-card placeholder, so
      // the slot is never left empty for an unrecognised card.
      if (prototype != null)
      {
        // Add the contents
        BOptionCard optionCard = (BOptionCard)prototype.newCopy(true);
        // The card is added before its ports are renamed, because the renames go through the
        // card's own properties.
        slot.addCard(optionCard);

        // Rename the ports if it uses a com port
        BPort[] ports = optionCard.getPorts();
        for (int i = 0; i < ports.length; i++)
        {
          // Null entries in the card's port array are skipped, so port numbering in makePortName
          // still follows the array position (i + 1), gaps included.
          if (ports[i] == null) 
          {
            continue;
          }
          BPort port = ports[i];                 
          if (optionCard.getUsesCom())
          {
            // Rename the port with its prefix and the slot number.
            optionCard.rename(optionCard.getProperty(port.getName()), port.getPrefix() + slot.getSlotNumber(), null);
          
            // Re-define port status
            if (slot.getSlotNumber() == 1)
            {
              // First option slot uses COM1
              if (getCOM1().getStatus().equals(BHwScanStatusEnum.serialShell))
              {
                // Set the card port to unavailable if Shell is the existing use.
                port.setStatus(BHwScanStatusEnum.unavailable);
              }
              else
              {
                // Set COM1 to not available as the option card is in Slot 1
                getCOM1().setStatus(BHwScanStatusEnum.unavailable);                
                // COM1 is marked unavailable even in simulation; only the card port's owner and
                // status lookup is skipped when simulating.
                if (!simulation)
                {
                  port.initOwnerAndStatus();
                }              
              }          
            }
            else
            {
              // Second option slot uses COM2
              getCOM2().setStatus(BHwScanStatusEnum.unavailable);
              // Only a board code of exactly "81" marks the COM2-based card port incompatible; the
              // match is case-sensitive, unlike the "FF" empty-slot test.
              if (boardCode.equals("81"))
              {
                // Set as incompatible for board code 81.
                port.setStatus(BHwScanStatusEnum.incompatible);
              }
              else
              {
                if (!simulation)
                {
                  port.initOwnerAndStatus();
                }
              }
            }
          }
          else
          {
            
            // Since the card does not use com, rename it by its port number. 
            optionCard.rename(optionCard.getProperty(port.getName()), makePortName(i + 1, port.getPrefix()), null);
            if (!simulation)
            {
              port.initOwnerAndStatus();
            }
          }
        }
      }
      else
      {
        // Add a new unknown card with a status to indicate the unknown card.
        slot.addCard(new BOptionCard(BHardwareScanService.lex.getText("unknownOptionCard", 
          new Object[] {boardCode, sdmCode}), (boardCode + ' ' + sdmCode)));
      }
    }
   
    // Provide a name and status on the slot in case there is no external card
    if (slot.isEmpty())
    {
      // Reached when both codes are "FF" (in any case), or when the added card left the slot
      // empty; the slot then shows a single "Contents" entry with status empty.
      slot.add("Contents", BHwScanStatusEnum.empty, 3);  
    }
  }

  /**
   * Initialize the base ports.
   */
  private final void initializeStandardPorts()
  {               
    // Set up the COM and LAN display names.
    setDisplayName(COM1, BFormat.make("COM1".toUpperCase()), null);
    // The display names are fixed upper-case labels and do not depend on the lookups set up later.
    setDisplayName(COM2, BFormat.make("COM2".toUpperCase()), null);
    
    setDisplayName(LAN1, BFormat.make("LAN1".toUpperCase()), null);
    setDisplayName(LAN2, BFormat.make("LAN2".toUpperCase()), null);

    // Initialize owner and status when not simulating
    if (!simulation)
    {
      // Serial ports get both owner and status, while the Ethernet ports only get status.
      getCOM1().initOwnerAndStatus();
      getCOM2().initOwnerAndStatus();
      getLAN1().initStatus();
      getLAN2().initStatus();
    }
  }

  ////////////////////////////////////////////////////////////////
  // Property Initializations
  ////////////////////////////////////////////////////////////////
  
  // The LAN1 port
  public static final Property LAN1 = newProperty(1, new BEthernetPort("en0"), null);

  // The LAN2 port
  public static final Property LAN2 = newProperty(1, new BEthernetPort("en1"), null);

  // The COM1 port
  public static final Property COM1 = newProperty(1, new BPort(BPortTypeEnum.rs232, "tridium:serial", "COM"), null);
  
  // The COM2 port
  public static final Property COM2 = newProperty(1, new BPort(BPortTypeEnum.rs485, "tridium:serial", "COM"), null);

  // The Option slot #1
  public static final Property optionSlot1 = newProperty(1, new BOptionSlot(1), null);

  // The Option slot #2
  public static final Property optionSlot2 = newProperty(1, new BOptionSlot(2), null);

  /**
   * TYPE is loaded after the property declarations above, so those properties are defined before
   * the type is built.
   */
  public static final Type TYPE = Sys.loadType(BNpmSecBoard.class);
  
  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
    
  // Lexicon
  private static final Lexicon lex = Lexicon.make(BNpmSecBoard.class);
    
  /**
   * Values below are lexicon keys or starting numbers; the LAN and serial counters start at 3, and
   * the LON counter starts at 1.
   */
  private static final String BASE_BOARD_CODE = "02";
  private static final String VIEW = "pxView";
  private static final String IMAGES_DIR = "imageDir";
  private static final int BASE_LAN_PORT = 3;   
  private static final int BASE_LON_PORT = 1;   
  private static final int BASE_SERIAL_PORT = 3;
  /**
   * This must equal the highest case in getHardwareRefs, or refs past it are never produced.
   */
  private static final int HARDWARE_REF_COUNT = 13;
}

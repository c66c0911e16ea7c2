package com.tridium.platHwScanJ603;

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

public class BJ603Board	extends BBaseBoard
{
  static Class  portClass;

/*-
class BJ603Board
{
  properties
  {
    LAN1: BEthernetPort
    {
    }
    
    LAN2: BEthernetPort
    {
    }
    
    COM1: BPort
    {
      portType = B:rs232
      deviceType = "tridium:serial"
      prefix = "COM"
      flags = 1
    }
    
    COM2: BPort
    {
      portType = B:rs485
      deviceType = "tridium:serial"
      prefix = "COM"
      flags = 1
    }
    
    LON1: BPort
    {
      portType = B:lon
      deviceType = "tridium:lonworks"
      flags = 1
    }
    
    //  Slot 1 is the option card slot
    optionSlot1: BOptionSlot { flags = 1 }
  }
  
  actions {}
    
  topics {}
}
-*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "LAN1"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code LAN1} property.
   * @see com.tridium.platHwScanJ603.BJ603Board#getLAN1
   * @see com.tridium.platHwScanJ603.BJ603Board#setLAN1
   */
  public static final Property LAN1 = newProperty(1, new BEthernetPort("en0"),null);
  
  /**
   * Get the {@code LAN1} property.
   * @see com.tridium.platHwScanJ603.BJ603Board#LAN1
   */
  public BEthernetPort getLAN1() { return (BEthernetPort)get(LAN1); }
  
  /**
   * Set the {@code LAN1} property.
   * @see com.tridium.platHwScanJ603.BJ603Board#LAN1
   */
  public void setLAN1(BEthernetPort v) { set(LAN1,v,null); }
  
////////////////////////////////////////////////////////////////
// Property "LAN2"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code LAN2} property.
   * @see com.tridium.platHwScanJ603.BJ603Board#getLAN2
   * @see com.tridium.platHwScanJ603.BJ603Board#setLAN2
   */
  public static final Property LAN2 = newProperty(1, new BEthernetPort("en1"),null);
  
  /**
   * Get the {@code LAN2} property.
   * @see com.tridium.platHwScanJ603.BJ603Board#LAN2
   */
  public BEthernetPort getLAN2() { return (BEthernetPort)get(LAN2); }
  
  /**
   * Set the {@code LAN2} property.
   * @see com.tridium.platHwScanJ603.BJ603Board#LAN2
   */
  public void setLAN2(BEthernetPort v) { set(LAN2,v,null); }
  
////////////////////////////////////////////////////////////////
// Property "COM1"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code COM1} property.
   * @see com.tridium.platHwScanJ603.BJ603Board#getCOM1
   * @see com.tridium.platHwScanJ603.BJ603Board#setCOM1
   */
  public static final Property COM1 = newProperty(1, new BPort(BPortTypeEnum.rs232, "tridium:serial", "COM"),null);
  
  /**
   * Get the {@code COM1} property.
   * @see com.tridium.platHwScanJ603.BJ603Board#COM1
   */
  public BPort getCOM1() { return (BPort)get(COM1); }
  
  /**
   * Set the {@code COM1} property.
   * @see com.tridium.platHwScanJ603.BJ603Board#COM1
   */
  public void setCOM1(BPort v) { set(COM1,v,null); }
  
////////////////////////////////////////////////////////////////
// Property "COM2"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code COM2} property.
   * @see com.tridium.platHwScanJ603.BJ603Board#getCOM2
   * @see com.tridium.platHwScanJ603.BJ603Board#setCOM2
   */
  public static final Property COM2 = newProperty(1, new BPort(BPortTypeEnum.rs485, "tridium:serial", "COM"),null);
  
  /**
   * Get the {@code COM2} property.
   * @see com.tridium.platHwScanJ603.BJ603Board#COM2
   */
  public BPort getCOM2() { return (BPort)get(COM2); }
  
  /**
   * Set the {@code COM2} property.
   * @see com.tridium.platHwScanJ603.BJ603Board#COM2
   */
  public void setCOM2(BPort v) { set(COM2,v,null); }
  
////////////////////////////////////////////////////////////////
// Property "LON1"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code LON1} property.
   * @see com.tridium.platHwScanJ603.BJ603Board#getLON1
   * @see com.tridium.platHwScanJ603.BJ603Board#setLON1
   */
  public static final Property LON1 = newProperty(1, new BPort(BPortTypeEnum.lon, "tridium:lonworks"),null);
  
  /**
   * Get the {@code LON1} property.
   * @see com.tridium.platHwScanJ603.BJ603Board#LON1
   */
  public BPort getLON1() { return (BPort)get(LON1); }
  
  /**
   * Set the {@code LON1} property.
   * @see com.tridium.platHwScanJ603.BJ603Board#LON1
   */
  public void setLON1(BPort v) { set(LON1,v,null); }
  
////////////////////////////////////////////////////////////////
// Property "optionSlot1"
////////////////////////////////////////////////////////////////
  
  /**
   *  Slot 1 is the option card slot
   */
  public static final Property optionSlot1 = newProperty(1, new BOptionSlot(1),null);
  
  /**
   *  Slot 1 is the option card slot
   */
  public BOptionSlot getOptionSlot1() { return (BOptionSlot)get(optionSlot1); }
  
  /**
   *  Slot 1 is the option card slot
   */
  public void setOptionSlot1(BOptionSlot v) { set(optionSlot1,v,null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BJ603Board.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public void autoConfig(Array data, boolean simulation)
  {
    this.simulation = simulation;
    // The host model is uppercased before the lexicon lookup, so the lexicon keys must be in upper
    // case.
    setProductModel(lex.getText(Nre.getHostModel().toUpperCase()));

    // Standard ports are set up first, because configureOptionSlot reads COM1's status when it
    // decides whether a COM-using card may take over the serial line.
    initializeStandardPorts();
    // These counters are reset before the option slot is configured, so port numbering on each
    // autoConfig call starts from the same base (serial and LAN at 3, LON at 2) and does not
    // continue from a previous scan.
    nextSerialPort  = BASE_SERIAL_PORT;
    nextLonPort     = BASE_LON_PORT;
    nextLanPort     = BASE_LAN_PORT;
    // data must hold at least two Strings: index 0 is the option slot's major code and index 1 its
    // minor code; a shorter array or a non-String element throws here.
    String slot1MajorCode = (String)data.get(0);
    String slot1MinorCode = (String)data.get(1);
    configureOptionSlot(getOptionSlot1(), slot1MajorCode, slot1MinorCode);
  }

  /**
   * @return The base board code of this board.
   */
  public String getBoardCode() { return BASE_BOARD_CODE; }

  /**
   * The list of items that we should have on the hardware reference page.
   */
  public Vector getHardwareRefs()
  {
    Vector retval = new Vector();
    // Reference numbers 1 to HARDWARE_REF_COUNT are fixed positions; the order of the cases below
    // sets the order of entries on the reference page, and a number without a case adds nothing.
    for (int i = 1; i <= HARDWARE_REF_COUNT; i++)
    {
      switch(i)
      {
        case  1: retval.addElement(makeBaseboardCommRef(i, getLON1())); break;
        case  2: retval.addElement(new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.npm6eBoard"))); break;
        case  3: retval.addElement(makeBaseboardCommRef(i, getLAN2())); break;
        case  4: retval.addElement(makeBaseboardCommRef(i, getLAN1())); break;
        case  5: retval.addElement(makeBaseboardCommRef(i, getCOM1())); break;
        case  6: retval.addElement(makeBaseboardCommRef(i, getCOM2())); break;
        case  7: retval.addElement(new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.biasJumper"))); break;
        case  8: retval.addElement(new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.universalInputs"))); break;
        case  9: retval.addElement(new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.relayOutputs"))); break;
        case 10: retval.addElement(new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.relays"))); break;
        case 11: retval.addElement(new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.powerConnector"))); break;
        case 12: retval.addElement(makeJumperRef(i)); break;
        case 13: retval.addElement(new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.leds"))); break;
        case 14:
          BOptionSlot s1 = getOptionSlot1();
          retval.addElement(makeSlotRef(i, s1));
          if (!s1.isEmpty())
          {
            BOptionCard card = (BOptionCard)s1.getContents();
            // The card is leased so that its child ports are loaded before they are listed below.
            card.lease(1);
            BPort[] ports = (BPort[])card.getChildren((portClass==null ? (portClass=classFor("[Lcom.tridium.platHwScan.ports.BPort;",false)) : portClass));
            for(int j = 0; j < ports.length; j++)
            {
              // Card ports are numbered under reference 14 starting at 1, giving entries 14.1,
              // 14.2 and so on in the order of the card's children.
              retval.addElement(makePortRef(i, j + 1, ports[j]));
            }
          }
          break;
      }
    }

    return retval;
  }

  public String getImagesDirectory()
  {
    return lex.getText(IMAGES_DIR);
  }

  public String getView(BObject obj)
  {
    return lex.getText(VIEW);
  }

  /**
   * Fills the option slot with the card identified by the major and minor codes.
   */
  public void configureOptionSlot(BOptionSlot slot, String majorCode, String minorCode)
  {
    // remove any existing card(s) and ports
    slot.removeAll();

    // The card lookup runs unless both codes are "FF" (case-insensitive); a slot reported as "FF
    // FF" gets no card and falls through to the empty marker below.
    if(!majorCode.equalsIgnoreCase("FF") || !minorCode.equalsIgnoreCase("FF"))
    {
      // lookup the msc/lsc
      String key = majorCode + ' ' + minorCode;
      BOptionCard card = BOptionCard.lookup(key);
      if (card != null)
      {
        // make a copy of the card
        BOptionCard newCard = (BOptionCard)card.newCopy(true);

        // add it to the option card slot
        slot.addCard(newCard);

        // add the ports
        // NOTE: this assumes only 1 card
        BPort[] ports = newCard.getPorts();
        for(int i = 0; i < ports.length; i++)
        {
          if(ports[i] == null)
            continue;
          BPort port = ports[i];
          if (newCard.getUsesCom())
          {
            Property portProp = newCard.getProperty(port.getName());
            // A COM-using card's port is renamed from its prefix and the slot number, e.g. prefix
            // "COM" in slot 1 gives "COM1".
            newCard.rename(portProp, port.getPrefix()+slot.getSlotNumber(), null);
            // A COM-using card shares its line with COM1: if COM1 is held by the serial shell, the
            // card's port is marked unavailable; otherwise COM1 is given up to the card's port.
            if(getCOM1().getStatus().equals(BHwScanStatusEnum.serialShell))
              port.setStatus(BHwScanStatusEnum.unavailable);
            else
            {
              getCOM1().setStatus(BHwScanStatusEnum.unavailable);
              // In simulation no hardware is probed, so owner and status stay as they were copied
              // from the card template.
              if (!simulation)
                port.initOwnerAndStatus();
            }
          }
          else
          {
            Property portProp = newCard.getProperty(port.getName());
            // Ports on other cards are named by makePortName from their 1-based position in the
            // card's port array, so a null entry still uses up a position.
            newCard.rename(portProp, makePortName(i + 1, port.getPrefix()), null);
            if (!simulation)
              port.initOwnerAndStatus();
          }
        }
      }
      else // unknown option card
        slot.addCard(new BOptionCard(BHardwareScanService.lex.getText("unknownOptionCard", new Object[]{majorCode, minorCode}),
                majorCode + ' ' + minorCode));
    } // op card is not empty
    // Runs on every path, so a slot that ended up without a card (the "FF FF" code) always shows
    // an empty status entry and not a blank slot.
    if (slot.isEmpty())
      slot.add("Contents", BHwScanStatusEnum.empty, 3);
  }

  /**
   * Sets the display names of the standard ports and, unless simulating,
   * initializes their status.
   */
  private final void initializeStandardPorts()
  {
    // The display names are built from fixed text, so they do not change with the locale even when
    // the property names do.
    setDisplayName(COM1, BFormat.make("COM".toUpperCase() + '1'), null);
    setDisplayName(COM2, BFormat.make("COM".toUpperCase() + '2'), null);
    setDisplayName(LAN1, BFormat.make("LAN".toUpperCase() + '1'), null);
    setDisplayName(LAN2, BFormat.make("LAN".toUpperCase() + '2'), null);
    setDisplayName(LON1, BFormat.make("LON".toUpperCase() + '1'), null);

    if (!simulation)
    {
      // Serial and LON ports get an owner as well as a status, while the Ethernet ports get only a
      // status.
      getCOM1().initOwnerAndStatus();
      getCOM2().initOwnerAndStatus();
      getLAN1().initStatus();
      getLAN2().initStatus();
      getLON1().initOwnerAndStatus();
    }
  }

  /**
   * Loads the named array class; unless keepArray is set, returns its component type.
   */
  static Class classFor(String name, boolean keepArray)
  {
    try
    {
      // Loading the array form of the name and taking its component type gives the element class;
      // with keepArray the array class itself is returned.
      Class c = Class.forName(name);
      if (!keepArray)
        c = c.getComponentType();
      return c;
    }
    catch (ClassNotFoundException e)
    {
      // A missing class is treated as a linkage failure, so the port lookup stops with an Error
      // and not a checked exception.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private static final Lexicon lex = Lexicon.make(BJ603Board.class);
  private static final String VIEW = "pxView";
  private static final String BASE_BOARD_CODE = "07";
  private static final String IMAGES_DIR = "imageDir";

  private static final int BASE_LAN_PORT = 3;
  private static final int BASE_SERIAL_PORT = 3;
  private static final int BASE_LON_PORT = 2;

  // number of entries on the hardware reference page
  private static final int HARDWARE_REF_COUNT = 14;

}

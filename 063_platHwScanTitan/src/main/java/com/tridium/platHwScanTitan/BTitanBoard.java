/*
 * Models a four-slot controller board as component properties: two Ethernet ports, two RS-485
 * serial ports and four option slots. autoConfig records the simulation flag, names and
 * initializes the standard ports, then fills each slot from a flat list of module codes, two per
 * slot, through configureOptionSlot. configureOptionSlot turns a code pair into a copied option
 * card with renumbered ports, a placeholder card for unknown codes, or an empty-status marker.
 * getHardwareRefs numbers the base-unit items, onboard ports and slot contents from 1 to 11 for
 * the hardware view. started makes the parent service's scan action visible whenever this board
 * sits under a hardware scan service.
 */
package com.tridium.platHwScanTitan;

import com.tridium.platHwScan.BBaseBoard;
import com.tridium.platHwScan.BHardwareScanService;
import com.tridium.platHwScan.enums.BHwScanStatusEnum;
import com.tridium.platHwScan.enums.BPortTypeEnum;
import com.tridium.platHwScan.optionCards.BOptionCard;
import com.tridium.platHwScan.optionCards.BOptionSlot;
import com.tridium.platHwScan.ports.BEthernetPort;
import com.tridium.platHwScan.ports.BPort;
import com.tridium.platHwScan.util.BHardwareRef;

import java.util.Vector;

import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;

/**
 * The model representation of a JACE-8000.
 *
 */
public class BTitanBoard
    extends BBaseBoard
{
  
  ///////////////////////////////////////////////////////////////
  // Properties
  ///////////////////////////////////////////////////////////////
  
  public BEthernetPort getLAN1() {
    return (BEthernetPort)get(LAN1);
  }

  public void setLAN1(BEthernetPort value) {
    set(LAN1, value, null);
  }

  public BEthernetPort getLAN2() {
    return (BEthernetPort)get(LAN2);
  }

  public void setLAN2(BEthernetPort value) {
    set(LAN2, value, null);
  }

  public BPort getCOM1() {
    return (BPort)get(COM1);
  }

  public void setCOM1(BPort value) {
    set(COM1, value, null);
  }

  public BPort getCOM2() {
    return (BPort)get(COM2);
  }

  public void setCOM2(BPort value) {
    set(COM2, value, null);
  }

  public BOptionSlot getOptionSlot1() {
    return (BOptionSlot)get(optionSlot1);
  }

  public void setOptionSlot1(BOptionSlot value) {
    set(optionSlot1, value, null);
  }

  public BOptionSlot getOptionSlot2() {
    return (BOptionSlot)get(optionSlot2);
  }

  public void setOptionSlot2(BOptionSlot value) {
    set(optionSlot2, value, null);
  }

  public BOptionSlot getOptionSlot3() {
    return (BOptionSlot)get(optionSlot3);
  }

  public void setOptionSlot3(BOptionSlot value) {
    set(optionSlot3, value, null);
  }

  public BOptionSlot getOptionSlot4() {
    return (BOptionSlot)get(optionSlot4);
  }

  public void setOptionSlot4(BOptionSlot value) {
    set(optionSlot4, value, null);
  }

  //*************************************************************************
  // Type
  //*************************************************************************

  @Override
  public Type getType() { return TYPE; }
  
  @Override
  public void started() throws Exception {
    // remove the hidden flag from the service's scan action for this board type
    BComplex parent = getParent();
    if ( parent instanceof BHardwareScanService )  {
       BHardwareScanService service = (BHardwareScanService) parent;
       Action scanAction = service.getAction("scan");
       // Round-trips the flags through their string form so that deleting every "h" character
       // clears that one flag and leaves the others as they were.
       int  shrunkenFlags = Flags.decodeFromString( TextUtil.replace( Flags.encodeToString( service.getFlags( scanAction )), "h", "") );
       service.setFlags( scanAction, shrunkenFlags );
    }
    // The superclass start runs only after the service flags have been changed.
    super.started();
  }

  ///////////////////////////////////////////////////////////////
  // Config
  ///////////////////////////////////////////////////////////////

  @Override
  public void autoConfig(Array module, boolean sim) 
  {
    // Must be set first, because initializeStandardPorts and configureOptionSlot read it to skip
    // real status initialization in simulation.
    simulation = sim;
    setProductModel("JACE-8000");
    initializeStandardPorts();
    // Port counters restart on every autoConfig: serial and LAN at 3, LON at 1.
    nextSerialPort = BASE_SERIAL_PORT;
    nextLonPort    = BASE_LON_PORT;
    nextLanPort    = BASE_LAN_PORT;

    for (int i=1; i<=4; ++i)
    {                                                                           
      // The name must match the optionSlot1 to optionSlot4 properties declared below.
      BOptionSlot slot = (BOptionSlot)get("optionSlot" + i);
      
      // each slot takes two module codes; slots without codes are configured as empty ("FF")
      if ( module.size() >= (i*2)-1 ) {
         // Slot i reads its codes at indices 2i-2 and 2i-1, so slot 2 uses entries 2 and 3 and
         // slot 4 uses entries 6 and 7.
         configureOptionSlot(slot, (String)module.get((i*2)-2), (String)module.get((i*2)-1));
      } else {
         configureOptionSlot(slot, "FF", "FF");
      }

    }
  }
  
  public String getBoardCode()
  {
    return BASE_BOARD_CODE;
  }

  /**
   * Builds the references in numbering order, so each slot's reference is followed directly by the
   * references of its card's ports.
   */
  public Vector getHardwareRefs()
  {
    Vector refs = new Vector();
    for(int i = 1; i <= HARDWARE_REF_COUNT; ++i)
    {
      switch(i)
      {
        case 1:
          // Numbers 1 to 3 describe the base unit itself, with 2 and 3 both labelled as power
          // connectors.
          refs.addElement(new BHardwareRef(i,    getBaseUnitText(),                  lex.getText("HardwareRef.electricalGround")));
          break;
        case 2:           
          refs.addElement(new BHardwareRef(i,    getBaseUnitText(),                  lex.getText("HardwareRef.powerConnector"  )));
          break;
        case 3:                                              
          refs.addElement(new BHardwareRef(i,    getBaseUnitText(),                  lex.getText("HardwareRef.powerConnector"  )));
          break;
        case 4:                              
          refs.addElement(makeBaseboardCommRef(i,getCOM1()));
          break;               
        case 5:
          refs.addElement(makeBaseboardCommRef(i,getCOM2()));
          break;
        case 6:
          // LAN2 takes number 6 and LAN1 number 7, the reverse of their name order.
          refs.addElement(makeBaseboardCommRef(i,getLAN2()));
          break;
        case 7:
          refs.addElement(makeBaseboardCommRef(i,getLAN1()));
          break;
        case 8:
        case 9:
        case 10:
        case 11:                    
          // Numbers 8 to 11 map to slots 1 to 4 by subtracting 7, so number 9 is optionSlot2.
          BOptionSlot slot = (BOptionSlot)get("optionSlot" + (i-7));
          refs.addElement(makeSlotRef(i,slot));                                  
          if( !slot.isEmpty() )
          {
            BOptionCard card = (BOptionCard)slot.getContents(); 
            // Leases the card one level deep before its port children are listed.
            card.lease(1);
            BPort[] ports = (BPort[])card.getChildren(BPort.class);
            for(int j = 0; j < ports.length; ++j)
            {
               // Port sub-numbers follow child order starting at 1, under the slot's main number.
               refs.addElement(makePortRef(i,j+1,ports[j]));
            }
          }     
          break;       
      }
    }       
    return refs;  
  }
  
  ///////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////
  
  public String getImagesDirectory()
  {            
    // Both the images directory and the view name come from the module lexicon keys, not from
    // code.
    return lex.getText(IMAGES_DIR);
  }  
  
  public String getView(BObject widget)
  {
    return lex.getText(VIEW);
  }     
    
  ///////////////////////////////////////////////////////////////
  // Option Slots
  ///////////////////////////////////////////////////////////////

  public void configureOptionSlot(BOptionSlot slot, String module1, String module2)
  {
    // Clearing first makes a repeated autoConfig replace a slot's card instead of adding a second
    // one.
    slot.removeAll();   
    // Only a pair that is "FF" in both codes (any case) means empty; a single "FF" still takes
    // part in a lookup.
    if (!(module1.equalsIgnoreCase("FF") && module2.equalsIgnoreCase("FF")))
    {                           
      String descriptor = module1+" "+module2;  
      // The descriptor joins both codes with a space, so codes "A1" and "B2" are looked up as "A1
      // B2".
      BOptionCard card = BOptionCard.lookup(descriptor);
      if (card != null)
      {
        // The slot receives a deep copy, not the card returned by lookup.
        card = (BOptionCard)card.newCopy(true); 
        slot.addCard(card);

        BPort[] ports = card.getPorts();              
        for (int i = 0; i < ports.length; ++i)
        {
          if (ports[i] != null)
          {
            BPort port = ports[i];                        
            // Each port is renamed by its position in getPorts plus one; null entries are skipped
            // but still use up a position.
            card.rename(card.getProperty(port.getName()), makePortName(i + 1 , port.getPrefix()), null); 

            if (!simulation)
            {
              port.initOwnerAndStatus();
            }
          }
        }                      
      }
      else
      {
        // Unknown code pairs still yield a card, carrying both codes in its text and the
        // descriptor.
        card = new BOptionCard(BHardwareScanService.lex.getText("unknownOptionCard", new Object[]{module1, module2}), descriptor);
        slot.addCard(card);
      }                
    }
    // Covers the both-"FF" case and any card that leaves the slot empty; the marker is added with
    // flags value 3.
    if (slot.isEmpty())
    {                       
      slot.add("Contents", BHwScanStatusEnum.empty, 3);
    }
  }    
  
  /**
   * "COM".toUpperCase() + 1 yields "COM1"; the same pattern yields COM2, LAN1 and LAN2.
   */
  private final void initializeStandardPorts()
  {                                                                      
    setDisplayName(COM1,
                   BFormat.make("COM".toUpperCase() + 1),
                   null);                
    setDisplayName(COM2,
                   BFormat.make("COM".toUpperCase() + 2),
                   null);
    setDisplayName(LAN1,
                   BFormat.make("LAN".toUpperCase() + 1),
                   null);
    setDisplayName(LAN2,
                   BFormat.make("LAN".toUpperCase() + 2),
                   null);          
    if (!simulation)
    {
      // Serial ports get owner and status initialization, Ethernet ports only status.
      getCOM1().initOwnerAndStatus();
      getCOM2().initOwnerAndStatus();
      getLAN1().initStatus();
      getLAN2().initStatus();
    }
  }    
  
  ///////////////////////////////////////////////////////////////
  // Properties
  ///////////////////////////////////////////////////////////////
      
  public static final Property LAN1 = newProperty(1, new BEthernetPort("en0"), null);  
  /**
   * LAN2 is bound to interface "en2", not "en1".
   */
  public static final Property LAN2 = newProperty(1, new BEthernetPort("en2"), null);  

  /**
   * Both serial ports share the same defaults and prefix; only their display names set in
   * initializeStandardPorts tell them apart.
   */
  public static final Property COM1 = newProperty(1, new BPort(BPortTypeEnum.rs485, "tridium:serial", "COM"), null);                       
  public static final Property COM2 = newProperty(1, new BPort(BPortTypeEnum.rs485, "tridium:serial", "COM"), null); 

  /**
   * Slot numbers 1 to 4 match the name suffixes used by the "optionSlot" + i lookups.
   */
  public static final Property optionSlot1  = newProperty(1, new BOptionSlot(1), null);  
  public static final Property optionSlot2  = newProperty(1, new BOptionSlot(2), null);  
  public static final Property optionSlot3  = newProperty(1, new BOptionSlot(3), null);  
  public static final Property optionSlot4  = newProperty(1, new BOptionSlot(4), null);  

  ///////////////////////////////////////////////////////////////
  // Fields 
  ///////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BTitanBoard.class);

  private static final Lexicon lex = Lexicon.make(BTitanBoard.class);
  
  private static final String BASE_BOARD_CODE   = "TITAN";
   
  private static final String VIEW              = "pxView";
  private static final String IMAGES_DIR        = "imageDir";
    
  private static final int BASE_LAN_PORT        = 1 + 2;
  private static final int BASE_LON_PORT        = 1;
  private static final int BASE_SERIAL_PORT     = 1 + 2;   
  
  /**
   * Must equal the highest case in getHardwareRefs; numbers past 11 would add nothing.
   */
  public static final int HARDWARE_REF_COUNT    = 11;  

}

/*
 * Models the NPM base board as a component holding fixed read-only properties for two Ethernet
 * ports, two serial ports, an NDIO port and two option slots, and reports them as numbered
 * hardware references. autoConfig is the entry point: it stores the simulation flag, sets the
 * product model from the host model text, initializes the standard ports, resets the next-port
 * counters, then fills each slot from a pair of card codes. configureOptionSlot reads and
 * overrides COM1 and COM2 status, so it has to run after the standard ports are initialized.
 * getHardwareRefs later reads the resulting state to list ten fixed positions.
 */
package com.tridium.platHwScanNpm;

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
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;

/**
 * BNpmBoard represents the electronics board within an NPM base device.
 */
public class BNpmBoard
   extends BBaseBoard
{
   public BEthernetPort getLAN1()
   { return (BEthernetPort)get(LAN1); }
   public void setLAN1(BEthernetPort P)
   { set(LAN1,P,null); }
   /**
    * The default LAN1 port is built with the interface string en0, and LAN2 with en1; READONLY
    * stops users from editing them.
    */
   public static final Property LAN1 =
         newProperty(Flags.READONLY, new BEthernetPort("en0"), null);
   
   public BEthernetPort getLAN2()
   { return (BEthernetPort)get(LAN2); }
   public void setLAN2(BEthernetPort P)
   { set(LAN2,P,null); }
   public static final Property LAN2 =
         newProperty(Flags.READONLY, new BEthernetPort("en1"), null);
   
   public BPort getCOM1()
   { return (BPort)get(COM1); }
   public void setCOM1(BPort port)
   { set(COM1,port,null); }
   /**
    * COM1 defaults to an rs232 port and COM2 to an rs485 port; option cards in slot 1 or 2 can
    * later mark these unavailable.
    */
   public static final Property COM1 =
         newProperty(Flags.READONLY, new BPort(BPortTypeEnum.rs232, "tridium:serial", "COM"), null);
   
   public BPort getCOM2()
   { return (BPort)get(COM2); }
   public void setCOM2(BPort P)
   { set(COM2,P,null); }
   public static final Property COM2 =
         newProperty(Flags.READONLY, new BPort(BPortTypeEnum.rs485, "tridium:serial", "COM"), null);
   
   public BPort getNDIO()
   { return (BPort)get(NDIO); }
   public void setNDIO(BPort P)
   { set(NDIO,P,null); }
   public static final Property NDIO =
         newProperty(Flags.READONLY, new BPort(BPortTypeEnum.ndio, "tridium:ndio"), null);
   
   //Option Slot 1
   public BOptionSlot getOptionSlot1()
   { return (BOptionSlot)get(optionSlot1); }
   public void setOptionSlot1(BOptionSlot OptionSlot1)
   { set(optionSlot1,OptionSlot1,null); }
   /**
    * The number passed here becomes the slot number that configureOptionSlot tests to decide
    * whether a COM card displaces COM1 or COM2.
    */
   public static final Property optionSlot1 =
        newProperty(Flags.READONLY, new BOptionSlot(1), null);
   
   //Option Slot 2
   public BOptionSlot getOptionSlot2()
   { return (BOptionSlot)get(optionSlot2); }
   public void setOptionSlot2(BOptionSlot OptionSlot2)
   { set(optionSlot2,OptionSlot2,null); }
   public static final Property optionSlot2 =
        newProperty(Flags.READONLY, new BOptionSlot(2), null);
         
   ///////////////////////////////////////////////////////////////////////////
   // BObject 
   ///////////////////////////////////////////////////////////////////////////
   
   /**
    * type
    */
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BNpmBoard.class);

   ////////////////////////////////////////////////////////////////
   //Attribute
   ////////////////////////////////////////////////////////////////
   private static final Lexicon lex = Lexicon.make(BNpmBoard.class);

   /////////////////////////////////////////////////////////////////////////
   //Base class abstract methods
   /////////////////////////////////////////////////////////////////////////
   public void autoConfig(Array cards, boolean sim)
   {
      // Set first because initializeStandardPorts and configureOptionSlot skip real port
      // initialization when simulation is true.
      simulation = sim;

      // The upper-cased host model is used as the lexicon key for the product model text.
      String modelString = Nre.getHostModel().toUpperCase();
      setProductModel(lex.getText(modelString));

      // Runs before the slots are configured so that the unavailable status a COM card puts on
      // COM1 or COM2 is not then reset by initOwnerAndStatus.
      initializeStandardPorts();

      // Counters are reset on every call, so a repeated autoConfig numbers ports from the same
      // starting values again.
      nextSerialPort = BASE_SERIAL_PORT;
      nextLonPort    = BASE_LON_PORT;
      nextLanPort    = BASE_LAN_PORT;

      // cards must hold at least four String codes: entries 0 and 1 describe slot 1, entries 2 and
      // 3 describe slot 2.
      configureOptionSlot(getOptionSlot1(), (String)cards.get(0), (String)cards.get(1));
      configureOptionSlot(getOptionSlot2(), (String)cards.get(2), (String)cards.get(3));
   }

   public String getBoardCode()
   {
      return BASE_BOARD_CODE;
   }

   public Vector getHardwareRefs()
   {
      Vector refs = new Vector();

      // Always have the correct number of refs returned
      // regardless of whether or not there are option cards inserted
      for (int i = 1; i <= HARDWARE_REF_COUNT; i++)
      {
         // Each of the ten positions always adds one ref, but a filled slot also adds one ref per
         // card port, so the vector can exceed ten entries; a two-port card in slot 1 yields three
         // entries for position 1.
         switch (i)
         {
            case 1: //Option Slot 1
            case 2: //Option Slot 2
               BOptionSlot slot = (i == 1) ? getOptionSlot1() : getOptionSlot2();
               refs.addElement(makeSlotRef(i,slot));

               if (!slot.isEmpty())
               {
                  BOptionCard card = (BOptionCard)slot.getContents();
                  // The card is leased one level deep before its child ports are read.
                  card.lease(1);

                  // Card ports get 1-based numbers in the order getChildren returns them.
                  BPort[] ports = (BPort[])card.getChildren(BPort.class);
                  for (int p = 0; p < ports.length; p++)
                     refs.addElement(makePortRef(i,p+1,ports[p]));
               }
               break;

            case 3:
               refs.addElement(makeJumperRef(i));
               break;
            
            case 4: //NDIO     
               BPort  ndio = getNDIO();
               // NDIO is built directly rather than through makeBaseboardCommRef, labelled as I/O
               // and power modules and carrying the port's type and status.
               refs.addElement(new BHardwareRef(i,
                                                getBaseUnitText(),
                                                lex.getText("HardwareRef.IoAndPowerModules"),
                                                ndio.getPortType(),
                                                ndio.getStatus()
                                                ));
               break;
            
            case 5: //LAN2
               // Position 5 is LAN2 and position 6 is LAN1, so the order of refs does not follow
               // the port numbering.
               BEthernetPort lan2 = getLAN2();
               refs.addElement(makeBaseboardCommRef(i,lan2));
               break;

            case 6:  //LAN1
               BEthernetPort lan1 = getLAN1();
               refs.addElement(makeBaseboardCommRef(i,lan1));
               break;

            case 7: //COM1
               BPort com1 = getCOM1();
               refs.addElement(makeBaseboardCommRef(i,com1));
               break;

            case 8:  //COM2
               BPort com2 = getCOM2();
               refs.addElement(makeBaseboardCommRef(i, com2));
               break;

            case 9:
               // The power connector and ground refs carry only text, with no port type or status.
               refs.addElement(new BHardwareRef(i,getBaseUnitText(),lex.getText("HardwareRef.powerConnector")));
               break;

            case 10: //Electrical ground
                  refs.addElement(new BHardwareRef(i, getBaseUnitText(),lex.getText("HardwareRef.electricalGround")));
                  break;
            // Not reached while HARDWARE_REF_COUNT is 10, since positions run from 1 to 10.
            default:
               break;
            
         }
      }

      return refs;
   }

   public String getImagesDirectory()
   {
      // Both the images directory and the view come from lexicon keys; getView ignores its
      // argument, so every hardware ref shares one view.
      return lex.getText(IMAGES_DIR);
   }

   public String getView(BObject hardwareRef)
   {
      return lex.getText(VIEW);
   }

   ////////////////////////////////////////////////////////////////
   // Utility methods
   ////////////////////////////////////////////////////////////////

   /**
    * Configure the Option card
    * @param slot slot object
    * @param code1 first part of the option card code
    * @param code2 second part of the option card code
    */
   public void configureOptionSlot(BOptionSlot slot, String code1, String code2)
   {
      // Make sure empty
      slot.removeAll();

      // A card is looked up when either code differs from FF, so the pair FF and 01 is still
      // looked up as "FF 01".
      String code1RemoveOption = "FF";
      String code2RemoveOption = "FF";

      // Both codes "FF" means no card
      if (!code1.equalsIgnoreCase(code1RemoveOption) || !code2.equalsIgnoreCase(code2RemoveOption))
      {
         // Something is there
         BOptionCard card = BOptionCard.lookup(code1 + ' ' + code2);
         // The lookup key is the two codes joined by a single space.
         if (card != null)
         {
            // Add a copy of the card
            card = (BOptionCard)card.newCopy(true);
            slot.addCard(card);
            // Name the card's ports relative to the slot it's in.
            BPort[] ports = card.getPorts();
            // Null entries in the port array are skipped.
            for (int i=0; i<ports.length; i++)
               if (ports[i] != null)
               {
                  BPort port = ports[i];
                  // A COM card's port is renamed to its prefix plus the slot number; prefix COM in
                  // slot 2 gives COM2.
                  if (card.getUsesCom())
                  {
                     // Configure ports and points.
                     card.rename(card.getProperty(port.getName()), port.getPrefix() + String.valueOf(slot.getSlotNumber()), null);

                     if (slot.getSlotNumber() == 1)
                     {
                        // If COM1 is already in serialShell status, COM1 keeps that status and the
                        // card port is marked unavailable instead; otherwise COM1 is marked
                        // unavailable and the card port is initialized unless simulating.
                        if (getCOM1().getStatus().equals(BHwScanStatusEnum.serialShell))
                        {
                           port.setStatus(BHwScanStatusEnum.unavailable);
                        }
                        else
                        {
                           getCOM1().setStatus(BHwScanStatusEnum.unavailable);
                           if (!simulation)
                              port.initOwnerAndStatus();
                        }
                     }
                     else // slot 2
                     {
                        // Slot 2 always makes COM2 unavailable, and a card whose first code is 81
                        // is marked incompatible there without being initialized.
                        getCOM2().setStatus(BHwScanStatusEnum.unavailable);
                        if (code1.equals("81"))
                           port.setStatus(BHwScanStatusEnum.incompatible);
                        else if (!simulation)
                           port.initOwnerAndStatus();
                     }
                  }
                  else
                  {
                     // Ports of cards that do not use COM are named by makePortName from their
                     // 1-based position and prefix.
                     card.rename(card.getProperty(port.getName()), makePortName(i+1, port.getPrefix()), null);
                     if (!simulation)
                        port.initOwnerAndStatus();
                  }
               }
         }
         else
         {
            // Unknown codes still produce a placeholder card named from both codes, so the slot is
            // not reported empty.
            slot.addCard(new BOptionCard(BHardwareScanService.lex.getText("unknownOptionCard", new Object[] {code1, code2}), code1 + ' ' + code2));
         }
      }

      // If the slot is empty, add dummy item to slot
      if (slot.isEmpty())
         slot.add("Contents", BHwScanStatusEnum.empty, 3);
   }

   /**
    * Sets display names for the five base ports, then, only outside simulation, initializes owner
    * and status of the serial ports and status of the LAN ports.
    */
   private final void initializeStandardPorts()
   {
      //Text names for Base Board ports
      BFormat com1 = BFormat.make("COM".toUpperCase()+'1');
      BFormat com2 = BFormat.make("COM".toUpperCase()+'2');
      BFormat lan1 = BFormat.make("LAN".toUpperCase()+'1');
      BFormat lan2 = BFormat.make("LAN".toUpperCase()+'2');
      BFormat ndio = BFormat.make("NDIO".toUpperCase());

      setDisplayName(COM1, com1, null);
      setDisplayName(COM2, com2, null);

      setDisplayName(LAN1, lan1, null);
      setDisplayName(LAN2, lan2, null);
      setDisplayName(NDIO, ndio, null);

      // initialize serial ports
      if (!simulation)
      {
         // Serial ports get both owner and status initialized, while LAN ports below get status
         // only.
         getCOM1().initOwnerAndStatus();
         getCOM2().initOwnerAndStatus();
      }

      // initialize LAN ports
      if (!simulation)
      {
         getLAN1().initStatus();
         getLAN2().initStatus();
      }
   }

   /////////////////////////////////////////////////////////////////////////
   // Private Data
   /////////////////////////////////////////////////////////////////////////
   
   private static final String BASE_BOARD_CODE = "01";
   /**
    * VIEW and IMAGES_DIR are lexicon keys, not the view or directory values themselves.
    */
   private static final String VIEW = "pxView";
   private static final String IMAGES_DIR = "imageDir";
   
   // numbers of first control port for the platform after the standard ones.
   private static final int BASE_LAN_PORT    = 3;
   /**
    * First numbers handed out to ports after the standard ones: LAN and serial start at 3, LON at
    * 1.
    */
   private static final int BASE_LON_PORT    = 1;
   private static final int BASE_SERIAL_PORT = 3;

   /**
    * Number of fixed positions getHardwareRefs walks, whether or not the slots hold cards.
    */
   private static final int HARDWARE_REF_COUNT = 10;
}

/*
 * Represents a numbered card slot whose card is stored as the child named Contents. addCard fills
 * in the card's top and side image names before adding it. When the card gives no image, it
 * chooses a lexicon default from the card's connector count.
 */
package com.tridium.platHwScan.optionCards;

import com.tridium.platHwScan.BCardSlot;
import com.tridium.platHwScan.BHardwareScanService;

import javax.baja.naming.BOrd;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOptionSlot holds an BOptionCard, and the card contains the port info.
 *
 */

public class BOptionSlot extends BCardSlot {

  ///////////////////////////////////////////////////////////////
  // Properties
  ///////////////////////////////////////////////////////////////

  public static final Property slotNumber = newProperty(Flags.READONLY, 0, null);
  
  public int getSlotNumber() { return getInt(slotNumber); }
  public void setSlotNumber(int v) { setInt(slotNumber, v, null); }
  
  ///////////////////////////////////////////////////////////////
  // Type
  ///////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BOptionSlot.class);

  public Type getType() { return TYPE; }

  public BOptionSlot() {}

  public BOptionSlot(int slotNumber) {
    setSlotNumber(slotNumber);
  }

  public BOptionSlot(int slotNumber, BOptionCard card) {
    setSlotNumber(slotNumber);
    addCard(card);
  }
  
  ///////////////////////////////////////////////////////////////
  // Card Methods
  ///////////////////////////////////////////////////////////////

  private final static String NO_PORT_IMAGE = "OptionCardWidget.noPortImage";
  private final static String ONE_PORT_IMAGE = "OptionCardWidget.onePortImage";
  private final static String TWO_PORT_IMAGE = "OptionCardWidget.twoPortImage";
  private final static String UNKNOWN_CARD_PORTS_IMAGE = "OptionCardWidget.unknownCardPortsImage";

  private final static String NO_PORT_TOP_IMAGE = "OptionCardWidget.noPortTopImage";
  private final static String ONE_PORT_TOP_IMAGE = "OptionCardWidget.onePortTopImage";
  private final static String TWO_PORT_TOP_IMAGE = "OptionCardWidget.twoPortTopImage";

  /**
   * Add a BOptionCard to the BOptionSlot, and set the appropriate images.
   */
  public void addCard(BOptionCard card) {
    // A slot mounted in a station session must find this service there; a slot not yet mounted,
    // as the two-argument constructor makes, skips the lookup.
    if (getOrdInSession() != null) {
      BHardwareScanService baseService = (BHardwareScanService)
                               BOrd.make(getOrdInSession(), "service:platHwScan:HardwareScanService").get();

      baseService.getBaseBoardType().getImagesDirectory();
    }
    // The default image follows the connector count, not portCount, so a card whose port elements
    // all lack connectors shows the no-port image.
    int ports = card.getConnectors();

    String topView = card.getTopViewImage();
    // A top image already set on the card is kept. Otherwise 1 connector picks the one-port image,
    // 2 picks the two-port image, and 0 or 3 and more pick the no-port image.
    if (topView.equals("")) {
      if (ports == 1) {
        topView = BHardwareScanService.lex.getText(ONE_PORT_TOP_IMAGE);
      } else if (ports == 2) {
        topView = BHardwareScanService.lex.getText(TWO_PORT_TOP_IMAGE);
      } else {
        topView = BHardwareScanService.lex.getText(NO_PORT_TOP_IMAGE);
      }
    }
    // The chosen images are written back to the card itself, so the card is changed before it is
    // added.
    card.setTopViewImage(topView);

    String sideView;
    // Unknown card types always get the unknown-card image, even if a side image was set; known
    // ones follow the same fallback as the top view.
    if (card.getUnknownCardType()) {
      sideView = BHardwareScanService.lex.getText(UNKNOWN_CARD_PORTS_IMAGE);
    } else {
      sideView = card.getSideViewImage();
      if (sideView.equals("")) {
        if (ports == 1) {
          sideView = BHardwareScanService.lex.getText(ONE_PORT_IMAGE);
        } else if (ports == 2) {
          sideView = BHardwareScanService.lex.getText(TWO_PORT_IMAGE);
         } else {
          sideView = BHardwareScanService.lex.getText(NO_PORT_IMAGE);
        }
      }
    }
    card.setSideViewImage(sideView);

    add("Contents", card);
  }
}

/*
 * Holds one option card type as a component: its description, option code string, image names and
 * BPort children. It also keeps a static catalog of all known card types keyed by option codes.
 * The catalog is built lazily on the first lookup or getCardCatalog call by parsing each entry of
 * cardFiles in order, and a card from a later file replaces one with the same codes, with a
 * warning. parseCardFile turns each optionCard or optionModule element into a card, adding a BPort
 * child per real port and counting ports and connectors.
 */
package com.tridium.platHwScan.optionCards;

import com.tridium.platHwScan.BHardwareScanService;
import com.tridium.platHwScan.enums.BHwScanStatusEnum;
import com.tridium.platHwScan.enums.BPortTypeEnum;
import com.tridium.platHwScan.ports.BPort;

import java.io.EOFException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BOptionCard is used for configuration data that defines the possible
 * options when a particular card type is plugged into a baseboard slot.
 * <p>
 * The card definitions are read from the platHwScanOptionCards.xml files
 * listed in the card files.
 *
 */

public class BOptionCard extends BComponent {

  ///////////////////////////////////////////////////////////////
  // Properties
  ///////////////////////////////////////////////////////////////

  public static final Property description = newProperty(Flags.READONLY, "", null);
  /**
   * The option code string is the catalog key; parsed cards copy it from the optionCodes
   * attribute.
   */
  public static final Property optionCodes = newProperty(Flags.READONLY, "FF FF", null);
  public static final Property usesCom = newProperty(Flags.READONLY, false, null);
  /**
   * Starts true, so cards made by the constructors count as unknown types. The parser sets it
   * false for every card read from a file, and BOptionSlot shows the unknown-card side image while
   * it is true.
   */
  public static final Property unknownCardType = newProperty(Flags.READONLY | Flags.HIDDEN, true, null);
  /**
   * portCount counts only real ports added as children, while connectors counts every port element
   * whose hasConnector is true, including future and noPort ones.
   */
  public static final Property portCount = newProperty(Flags.READONLY | Flags.HIDDEN, 0, null);
  public static final Property connectors = newProperty(Flags.READONLY | Flags.HIDDEN, 0, null);

  // Card images
  public static final Property sideViewImage = newProperty(Flags.READONLY, "", null);
  public static final Property topViewImage = newProperty(Flags.READONLY, "", null);

  public String getDescription() { return getString(description); }
  public void setDescription(String v) { setString(description, v, null); }

  public String getOptionCodes() {  return getString(optionCodes); }
  public void setOptionCodes(String v) {  setString(optionCodes, v, null); }

  public boolean getUsesCom() { return getBoolean(usesCom); }
  public void setUsesCom(boolean v) {
    setBoolean(usesCom, v, null);
  }

  public boolean getUnknownCardType() { return getBoolean(unknownCardType); }
  public void setUnknownCardType(boolean v) { setBoolean(unknownCardType, v, null); }

  public int getPortCount() { return getInt(portCount); }
  public void setPortCount(int v) { setInt(portCount, v, null); }

  public int getConnectors() { return getInt(connectors); }
  public void setConnectors(int v) { setInt(connectors, v, null); }

  public String getSideViewImage() { return getString(sideViewImage); }
  public void setSideViewImage(String image) { setString(sideViewImage, image, null); }

  public String getTopViewImage() { return getString(topViewImage); }
  public void setTopViewImage(String image) { setString(topViewImage, image, null); }

  ///////////////////////////////////////////////////////////////
  // Type
  ///////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BOptionCard.class);

  public Type getType() { return TYPE; }

  public BOptionCard() {}

  public BOptionCard(String desc) {
    setDescription(desc);
  }

  public BOptionCard(String desc, String codes) {
    setDescription(desc);
    setOptionCodes(codes);
  }

  ///////////////////////////////////////////////////////////////
  // Option card list building
  ///////////////////////////////////////////////////////////////
  
  private static Hashtable cardCatalog = null;
  /**
   * Parsed in this order, so an entry in the lib file overrides a module entry with the same
   * option codes.
   */
  private static String[] cardFiles = {
    "module://platHwScan/rc/platHwScanOptionCards.xml",
    "file:!lib/platHwScanOptionCards.xml"
  };
  
  /**
   * Return card files used by BOptionCard
   * @return filenames
   */
  public static String[] getCardFiles() { return cardFiles; }
  
  /**
   * Get the key for a particular BOptionCard.  Used to look-up
   * a card in the card catalog (option code string)
   * @return key String representing a Option Card type
   */
  protected String getCardKey() {
    // Same value the catalog uses as its key.
    return getOptionCodes();
  }
  
  /**
   * Add a reference for a particular card (type) to the catalog.
   * @param card optionCard
   */
  public static void addOptionCardReference(BOptionCard card) throws Exception
  {
    // Cards with an empty option code string are not cataloged; otherwise an existing entry with
    // the same codes is replaced. The catalog must already exist, so call getCardCatalog or lookup
    // first.
    if (!card.getOptionCodes().equals(""))
    {
      cardCatalog.put(card.getOptionCodes(), card);
    }

  }
  
  /**
   * Build the option card catalog
   */
  public static void buildCardCatalog()
  {
    Hashtable table = null;
    
    // A rebuild starts from an empty table, so references added earlier through
    // addOptionCardReference are dropped.
    cardCatalog = new Hashtable();
    for (int i = 0; i < cardFiles.length; i++)
    {
      try
      {
        table = parseCardFile(cardFiles[i]);
        if (table != null)
        {
          Enumeration e = table.keys();
          String key;

          while (e.hasMoreElements())
          {
            key = (String)e.nextElement();
            // When a later file has the same codes, log a warning and let the later card win.
            if (cardCatalog.get(key) != null)
            {
              BHardwareScanService.log.warning(BHardwareScanService.lex.getText("OptionCard.duplicateOptCode", new Object[]{key}));
            }
            cardCatalog.put(key, table.get(key));
          }
        }
      }
      catch (Exception e)
      {
        // A failure in one file is logged at trace level, and the loop goes on to the next file.
        BHardwareScanService.log.trace(BHardwareScanService.lex.getText("parsingError", new Object[]{e.getClass().getName(), cardFiles[i]}));
      }
    }
  }
  
  /**
   * Return the current card catalog
   * @return card catalog
   */
  public static Hashtable getCardCatalog()
  {
    if (cardCatalog == null)
    {
      buildCardCatalog();
    }

    return cardCatalog;
  }
  
  /**
   * Look the card up by key (option code string)
   * @param key card lookup identifier (String)
   * @return BOptionCard if found, else return null
   */
  public static BOptionCard lookup(String key)
  {
    if (cardCatalog == null)
    {
      buildCardCatalog();
    }
    
    // Hashtable rejects a null key, so key must not be null; an unknown key gives null.
    Object card = cardCatalog.get(key);
    if (card == null)
    {
      return null;
    }
    else
    {
      return (BOptionCard)card;
    }
  }
  
  /**
   * Parse a single card catalog file into separate BOptionCard instances
   * keyed by their option codes.
   * @param fileName ord of the card file
   * @return the parsed cards, or null if the file is missing or malformed
   * @throws Exception if the file could not be read
   */
  protected static Hashtable parseCardFile(String fileName) throws Exception
  {
    BHardwareScanService.log.trace(BHardwareScanService.lex.getText("parsingNotification", new Object[]{fileName}));

    XElem xElem = null;
    try
    {
      // The file name is an ord string that is resolved to a file and parsed as XML.
      javax.baja.naming.BOrd ord = BOrd.make(fileName);
      BIFile f = (BIFile)ord.get();
      XParser xParser = XParser.make(f.getInputStream());
      xElem = xParser.parse();
    }
    catch (Exception e)
    {
      // A missing file returns null at trace level, and a truncated one returns null with an
      // error; buildCardCatalog treats null as a file with no cards.
      if (e instanceof UnresolvedException)
      {
        BHardwareScanService.log.trace(BHardwareScanService.lex.getText("fileDoesNotExist", new Object[]{fileName}));
        return null;
      }
      else if (e instanceof EOFException)
      {
        BHardwareScanService.log.error(BHardwareScanService.lex.getText("unexpectedEof", new Object[]{fileName}));
        return null;
      }
      else
      {
        throw e;  // Rethrow so the caller logs the failure for this file
      }
    }
    

    XElem[] xElems = null;
    XElem optionXElem = null;
    XElem child = null;
    String childName = null;

    // The root element must be optionCards, compared ignoring case, or the whole file is rejected.
    if (!xElem.name().equalsIgnoreCase("optionCards"))
    {
      BHardwareScanService.log.error(BHardwareScanService.lex.getText("fileFormatError", new Object[]{fileName, xElem.name(), "optionCards"}));
      return null;
    }

    Hashtable cards = new Hashtable();
    
    xElems = xElem.elems();
    for (int i = 0; i < xElems.length; i++)
    {
      child = xElems[i];
      childName = child.name();
      // Elements with other names are skipped; optionModule gives a BOptionModule and optionCard a
      // plain BOptionCard.
      if (childName.equalsIgnoreCase("optionCard") || childName.equalsIgnoreCase("optionModule"))
      {
        try
        {
          BOptionCard optionCard;
          if (childName.equalsIgnoreCase("optionModule"))
          {
            optionCard = new BOptionModule();
          }
          else
          {
            optionCard = new BOptionCard();
          }
          // The description attribute is a lexicon key, translated here.
          optionCard.setDescription(BHardwareScanService.lex.getText(child.get("description")));
          optionCard.setOptionCodes(child.get("optionCodes"));
          optionCard.setUsesCom(child.getb("usesCom", false));
          optionCard.setUnknownCardType(false);

          int portCount = 0;
          int connectorCount = 0;
          XElem[] optionXElems = child.elems();
          int length = optionXElems.length;

          for (int j = 0; j < length; j++)
          {
            optionXElem = optionXElems[j];
            if (optionXElem.name().equalsIgnoreCase("port"))
            {
              BPort port = new BPort();
              // A missing portType gives noPort, and a missing hasConnector counts as true; any
              // other hasConnector text except true, in any case, is false. Example: ports
              // ethernet, rs485 and future, none with hasConnector, give connectors 3 and
              // portCount 2.
              port.setPortType(BPortTypeEnum.make(optionXElem.get("portType", BPortTypeEnum.noPort.getTag())));
              port.setHasConnector(optionXElem.get("hasConnector", "true").equalsIgnoreCase("true"));
              
              if (port.getHasConnector())
              {
                connectorCount++;
              }
              
              if (!port.getPortType().equals(BPortTypeEnum.future) &&
                  !port.getPortType().equals(BPortTypeEnum.noPort))
              {
                port.setRequiredFeatures(optionXElem.get("requiredFeatures"));
                port.setPrefix(optionXElem.get("prefix"));
                port.setStatus(BHwScanStatusEnum.make(optionXElem.get("status", BHwScanStatusEnum.available.getTag())));
                // The card images are read only after a real port is seen, so a card with no real
                // ports keeps empty images and BOptionSlot picks defaults.
                optionCard.setSideViewImage(child.get("sideViewImage", new String()));
                optionCard.setTopViewImage(child.get("topViewImage", new String()));
                port.checkLicense();
                // The index attribute becomes both the hidden portIndex that getPort matches and
                // the child name, so index 2 gives Port2.
                port.add("portIndex", BInteger.make(optionXElem.get("index")), Flags.READONLY | Flags.HIDDEN);
                optionCard.add("Port" + optionXElem.get("index"), port);
                portCount++;
              }
            }
          }
          optionCard.setPortCount(portCount);
          optionCard.setConnectors(connectorCount);
          // Within one file, a later card with the same codes replaces an earlier one without a
          // warning.
          cards.put(optionCard.getOptionCodes(), optionCard);
        }
        catch (Exception e)
        {
          // A failure on one card logs an error and drops only that card; the rest of the file is
          // still parsed.
          BHardwareScanService.log.error(BHardwareScanService.lex.getText("parsingError", new Object[]{e.getClass().getName(), child.toString()}));
        }
      }
    }
    
    return cards;
  }

  /**
   * Retrieves all ports defined on the option card
   */
  public BPort[] getPorts()
  {
    return (BPort[])getChildren(BPort.class);
  }

  /**
   * Returns the port with the specified port index
   */
  public BPort getPort(int portIndex)
  {
    BPort[] ports = getPorts();
    BInteger index;

    for (int i = 0; i < ports.length; i++)
    {
      // Matches on the hidden portIndex, not on the child name. Ports without it are skipped, and
      // null is returned when no port matches.
      if ((index = (BInteger)ports[i].get("portIndex")) != null)
      {
        if (index.getInt() == portIndex)
        {
          return ports[i];
        }
      }
    }

    return null;
  }
}

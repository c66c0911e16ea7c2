/*
 * Builds and serves a static catalog of PCI card descriptions, keyed by locator string.
 * getCardCatalog builds the catalog lazily on first use by parsing each XML file in cardFiles in
 * order. parseCardFile turns every pciCard element under a pciCards root into a read-only BPciCard
 * component. Because files are merged in order, a card in a later file replaces one with the same
 * locator from an earlier file, with a warning. addPciCardReference puts a card into that same
 * static table.
 */
package com.tridium.platHwScan.pciCards;

import com.tridium.platHwScan.BHardwareScanService;

import java.io.EOFException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class BPciCard extends BComponent
{
//////////////////////////////////////////////////////////////////////////
// Properties
//////////////////////////////////////////////////////////////////////////

  public String getDescription()                  { return getString(description); }
  public void   setDescription(String v)          {       setString(description,v,null); }
  /**
   * Read-only text shown for the card; when loaded from a file it is the lexicon text for the
   * file's description attribute, not the raw attribute value.
   */
  public static final Property description        = newProperty(Flags.READONLY,"",null);

  public String getLocator()                      { return getString(locator); }
  public void   setLocator(String v)              {       setString(locator,v,null); }
  /**
   * Identifies where the card sits and is its catalog key; an empty locator keeps
   * addPciCardReference from cataloguing the card.
   */
  public static final Property locator            = newProperty(Flags.READONLY,"",null);

  public String getSideViewImage()                 { return getString(sideViewImage); }
  public void   setSideViewImage(String v)         {       setString(sideViewImage,v,null); }
  /**
   * Image references read from the card file; they are empty strings when the attribute is absent.
   */
  public static final Property sideViewImage       = newProperty(Flags.READONLY,"",null);

  public String getTopViewImage()                  { return getString(topViewImage); }
  public void   setTopViewImage(String v)         {       setString(topViewImage,v,null); }
  public static final Property topViewImage       = newProperty(Flags.READONLY,"",null);

////////////////////////////////////////////////////////////////
// Type Info
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPciCard.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
  public BPciCard()
  {
  }

  public BPciCard(String description)
  {
    this.setDescription(description);
  }

  public BPciCard(String description, String locator)
  {
    this.setDescription(description);
    this.setLocator(locator);
  }


////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  public static String[] getCardFiles()
  {
    // Returns the internal array itself, so changing its entries changes which files
    // buildCardCatalog reads.
    return cardFiles;
  }

  /**
  *  Key under which this card is catalogued (its locator).
  */
  protected String getCardKey()
  {
    // Matches the key used by addPciCardReference and parseCardFile, so a card can be found in the
    // catalog by this value.
    return getLocator();
  }

  /**
   * Add or reference this card in the static card catalog
   * @param card                        The object to reference
   * @throws Exception                  Any exception generated
   */
  public static void addPciCardReference(BPciCard card) throws Exception
  {
    // Cards with an empty locator are not catalogued; an existing entry with the same locator is
    // replaced without a warning.
    if (!(card.getLocator().equals("")))
      cardCatalog.put(card.getLocator(), card);
  }

  //--------------------------------------------------------------------------
  // buildCardCatalog
  //--------------------------------------------------------------------------

  public static void buildCardCatalog ()
  {
    // Each call starts from a new table, so cards added earlier through addPciCardReference are
    // dropped on a rebuild.
    cardCatalog = new Hashtable();

    for ( int i = 0 ; i < cardFiles.length ; i++ )
    {
      try
      {
        // A null result means the file was missing, was truncated or had the wrong root element;
        // that file is skipped.
        Hashtable fileCards = parseCardFile(cardFiles[i]);

        if (fileCards != null)
        {
          Enumeration keys = fileCards.keys();

          while( keys.hasMoreElements() )
          {
            String cardName = (String)keys.nextElement();

            // Files are read in array order, so the second file wins: a locator present in both
            // files logs one duplicateLocator warning and keeps the second file's card.
            if (cardCatalog.get(cardName) != null)
              BHardwareScanService.log.warning(BHardwareScanService.lex.getText("PciCard.duplicateLocator", new Object[] {cardName}));

            cardCatalog.put(cardName, fileCards.get(cardName) );
          }
        }
      }
      catch ( Exception e )
      {
        // Any other failure for one file is logged with the exception class and file name, and the
        // loop moves on to the next file.
        BHardwareScanService.log.error( BHardwareScanService.lex.getText( "parsingError", new Object[] { e.getClass().getName(), cardFiles[i] } ) );
      }
    }
  }

  //--------------------------------------------------------------------------
  // getCardCatalog
  //--------------------------------------------------------------------------

  public static Hashtable getCardCatalog ()
  {
    // Builds on the first call; later calls return the same table until buildCardCatalog is called
    // again.
    if ( cardCatalog == null ) buildCardCatalog();

    return cardCatalog;
  }

  //--------------------------------------------------------------------------
  // parseCardFile
  //--------------------------------------------------------------------------

  protected static Hashtable parseCardFile (String filename) throws Exception
  {
    BHardwareScanService.log.trace(BHardwareScanService.lex.getText("parsingNotification",new Object[] {filename}));
    Hashtable hash = null;
    XElem root;

    try
    {
      // The ord names either a module resource or a file path; one that cannot be resolved raises
      // UnresolvedException, which is handled below as a missing file.
      BIFile file = (BIFile)BOrd.make(filename).get();
      XParser parser = XParser.make(file.getInputStream());
      root = parser.parse();

      root = XParser.make(file.getInputStream()).parse();
    }
    catch (Exception e)
    {
      // A missing file is only traced and truncated XML is logged as an error; both return null so
      // the caller skips the file, while other exceptions propagate to buildCardCatalog.
      if (e instanceof UnresolvedException)
      {
        BHardwareScanService.log.trace(BHardwareScanService.lex.getText("fileDoesNotExist", new Object[] {filename}));
        return null;
      }
      else if (e instanceof java.io.EOFException)
      {
        BHardwareScanService.log.error(BHardwareScanService.lex.getText("unexpectedEof", new Object[] {filename}));
        return null;
      }
      else throw e;
    }

    // The root name is compared case-insensitively; any other root yields null and a
    // fileFormatError naming the expected root.
    if (root.name().equalsIgnoreCase("pciCards"))
    {
      hash = new Hashtable();

      XElem[] elems = root.elems();
      for (int i = 0; i < elems.length; i++)
      {
        XElem elem = elems[i];

        // Child elements with other names are ignored without logging.
        if (elem.name().equalsIgnoreCase("pciCard"))
        {
          try
          {
            BPciCard newDevice = new BPciCard();
            // The description attribute is used as a lexicon key, and the looked-up text is what
            // is stored.
            newDevice.setDescription(BHardwareScanService.lex.getText(elem.get("description")));
            newDevice.setLocator(elem.get("locator"));
            newDevice.setSideViewImage(elem.get("sideViewImage", new String()));
            newDevice.setTopViewImage(elem.get("topViewImage", new String()));
            // Within one file, a later card with the same locator replaces an earlier one without
            // a warning.
            hash.put(newDevice.getLocator(), newDevice);
          }
          catch (Exception e)
          {
            // A failure on one card is logged with the element text and that card is skipped; the
            // other cards in the file are still read.
            BHardwareScanService.log.error(BHardwareScanService.lex.getText("parsingError", new Object[] { e.getClass().getName(), elem.toString() }));
          }
        }
      }
    }
    else
    {
      hash = null;
      BHardwareScanService.log.error(BHardwareScanService.lex.getText("fileFormatError", new Object[] {filename, root.name(), "pciCards"}));
    }

    return hash;
  }


  private static Hashtable cardCatalog = null;

  /**
   * Order matters: entries from later files override earlier ones in buildCardCatalog.
   */
  private static String[] cardFiles = { "module://platHwScan/rc/platHwScanPciCards.xml",
                                        "file:!lib/platHwScanPciCards.xml" };
}

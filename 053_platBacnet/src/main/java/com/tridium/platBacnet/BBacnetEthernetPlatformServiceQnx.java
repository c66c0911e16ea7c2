package com.tridium.platBacnet;

import com.tridium.platform.BOperatingSystemEnum;
import com.tridium.sys.NreLib;

import java.io.File;
import java.util.Vector;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BACnet/Ethernet PlatformService for QNX.
 */
public class BBacnetEthernetPlatformServiceQnx extends BBacnetEthernetPlatformService
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor. 
   */
  public BBacnetEthernetPlatformServiceQnx() {}
    
////////////////////////////////////////////////////////////////
// BObject Overrides
////////////////////////////////////////////////////////////////

  /**
   * Return this object's Baja runtime type.
   *
   * @return this object's Baja Runtime Type.
   */  
  public Type getType() { return TYPE; }
  
////////////////////////////////////////////////////////////////
// BPlatformService Overrides
////////////////////////////////////////////////////////////////
  
  /**
   * Return true if running on a valid platform.
   */
  public boolean isValidPlatform()
  {
    // Only valid when the host OS reports as QNX.
    return BOperatingSystemEnum.isOS(BOperatingSystemEnum.qnx);
  }
  
////////////////////////////////////////////////////////////////
//BBacnetEthernetPlatformService Overrides
//////////////////////////////////////////////////////////////// 
  
  protected void loadLibraries()
  {
    log.trace("Loading libbacnet.so...");
    System.loadLibrary("bacnet");
  }
  
  /**
   * Open the specified adapter. 
   */
  public BacnetEthernetAdapter openAdapter(String adapterName)
  {
    // The choice is fixed once at class load by whether /dev/socket/bn/ exists, so adding or
    // removing that directory needs a restart.
    if (useLegacyEthernet())
      return new BacnetEthernetAdapterLegacyQnx(adapterName);
    else
      return new BacnetEthernetAdapterQnx(adapterName);
  }

  /**
   * Get the list of names for all available BACnet compatible adapters on
   * this machine.
   */
  protected void queryForAdapters(Vector names, Vector descriptions, Vector identifiers)
  {
    if (useLegacyEthernet())
    {
      queryForAdapters("/dev/socket/bn/",names, descriptions, identifiers);
    }
    else
    {
      // The device directory depends on the host model. A TITAN host lists adapters under
      // /dev/bn-, and any other non-legacy host lists them under /dev/io-net/.
      boolean isTitan = NreLib.getHostModel().equalsIgnoreCase("TITAN");
      if (!isTitan)
      {
        //Non-Titan network ID listing
        queryForAdapters("/dev/io-net/",names, descriptions, identifiers);
      }
      else
      {
        //Titan network ID listing
        queryForAdapters("/dev/bn-",names, descriptions, identifiers);
      }
    }
  }

  /**
   * Add every NIU found under the given path prefix, counting from 0,
   * to the names, descriptions and identifiers lists.
   */
  private final void queryForAdapters(String prefixPath, Vector names, Vector descriptions, Vector identifiers) 
  {
    int niuCount = 0;

    // Numbering starts at 0 and stops at the first index with neither an en nor a dm file, so a
    // gap such as en0 then en2 hides en2 and every index after it.
    while (true)
    {
      String niuName = new StringBuffer("en").append(niuCount).toString();
      File niuFile = new File (prefixPath+niuName);
      
      // At each index the en name wins, and dm is tried only when en is absent.
      if (!niuFile.exists())
      {
        // Try known dm names
        niuName = new StringBuffer("dm").append(niuCount).toString();
        niuFile = new File (prefixPath+niuName);
      }
      
      if (niuFile.exists())
      {
        // The display name uses the counter and not the device name, so en1 and dm1 both show as
        // "Ethernet NET1". The identifier keeps the real device name.
        names.addElement(new StringBuffer().append(TITLE).append(niuCount).toString());
        descriptions.addElement(DESC);
        identifiers.addElement(niuName);
      }
      else
        break;
      niuCount++;
    }
  }
  
////////////////////////////////////////////////////////////////
// QNX Specific
////////////////////////////////////////////////////////////////

  /**
   * Do we use the legacy Ethernet interfaces?
   */
  protected static final boolean useLegacyEthernet()
  {
    return LEGACY_ETHERNET;
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BBacnetEthernetPlatformServiceQnx.class);
  private static final String TITLE = "Ethernet NET";
  private static final String DESC = "QNX BACnet Ethernet support";
  protected static final String QNX6_3_2_ETHERNET = "/dev/socket/bn/";
  /**
   * This is evaluated once when the class loads. Both the service and the legacy adapter depend on
   * this path.
   */
  private static final boolean LEGACY_ETHERNET = new File(QNX6_3_2_ETHERNET).exists();
}
